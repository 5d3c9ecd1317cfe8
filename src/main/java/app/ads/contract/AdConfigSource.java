/*
 * Config source contract that also exposes an ad configuration and an ad loader.
 */
package app.ads.contract;

import app.model.AdConfig;
import app.model.AdLoader;
import app.model.ConfigSource;

public interface AdConfigSource extends ConfigSource {
    AdConfig  getConfig();
    AdLoader getLoader();
}
