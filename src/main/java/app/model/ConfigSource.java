package app.model;

/**
 * A source of ad configuration (extended by app.ads.contract.AdConfigSource, which supplies the
 * config and its loader).
 */
public interface ConfigSource {
}
