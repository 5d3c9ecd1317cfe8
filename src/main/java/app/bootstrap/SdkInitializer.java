/*
 * Runs a fixed sequence of SDK component setups at most once per instance, guarded by a boolean
 * flag, and then starts a background lookup of the default WebView user agent. initialize rejects
 * a null context, returns early if the flag is set, sets the flag, and then calls the cache,
 * event, service, provider, component, network, crash and log setups in that order.
 */
package app.bootstrap;

import sdkutils.ComponentSetup;
import sdkutils.Logger;
import sdkutils.Preconditions;
import sdkutils.ProviderSetup;
import sdkutils.ServiceSetup;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdkcomponents.CacheSetup;
import sdkcomponents.CrashSetup;
import sdkcomponents.EventSetup;
import sdkcomponents.LogSetup;
import sdkcomponents.NetworkSetup;

/**
 * Coordinates Android component bootstrapping for the SDK.
 */
public class SdkInitializer {

    private boolean initialized;

    private void requireContext(final Context context) {
        Preconditions.checkNotNull(context, "Application Context cannot be null");
    }

    // Queries the default WebView user agent on a background thread.
    private void fetchUserAgent(final Context context) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned string is not kept, and any Throwable, including Errors, is
                    // logged and dropped so the background thread ends normally.
                    WebSettings.getDefaultUserAgent(context);
                } catch (Throwable ignored) {
                    Logger.warn("Ignoring failure while retrieving default WebView user agent");
                }
            }
        });
        // shutdown lets the task already submitted finish and then lets the single thread end; it
        // does not wait for the task.
        executor.shutdown();
    }

    void initialize(Context context) {
        requireContext(context);

        if (isInitialized()) {
            return;
        }

        // The flag is set before any setup runs, so if a setup throws, the instance still reports
        // initialized and a later call returns at once.
        setInitialized(true);

        CacheSetup.getInstance().init(context);
        EventSetup.getInstance().init(context);
        ServiceSetup.setup(context);
        ProviderSetup.setup(context);
        ComponentSetup.setup(context);
        NetworkSetup.getInstance().init(context);
        CrashSetup.getInstance().init(context);
        LogSetup.getInstance().init(context);
        fetchUserAgent(context);
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return initialized;
    }
}
