package app.model;

/**
 * The ad configuration an AdConfigSource supplies.
 */
public interface AdConfig {
}
