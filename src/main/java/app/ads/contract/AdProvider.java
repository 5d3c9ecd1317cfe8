/*
 * Contract for any component that supplies both ad settings and an ad tracker.
 */
package app.ads.contract;

public interface AdProvider {
    AdSettings getSettings();
    AdTracker getTracker();
}
