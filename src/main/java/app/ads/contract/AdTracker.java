package app.ads.contract;

/**
 * The ad tracker an AdProvider supplies.
 */
public interface AdTracker {
}
