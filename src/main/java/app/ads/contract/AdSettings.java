package app.ads.contract;

/**
 * The ad settings an AdProvider supplies.
 */
public interface AdSettings {
}
