/*
 * Opens URLs in a custom tab tied to one browser package, with a plain-browser fallback, and
 * connects to that browser's custom tabs service ahead of time. warmUpCustomTabs binds the service
 * once per process on the main thread. Once connected, a worker thread warms the browser and
 * stores a new session in CustomTabsHolder. openUrl later reads that session, builds or reuses a
 * styled CustomTabsIntent through buildCustomTabsIntent, and posts launchInCustomTab to the main
 * looper. Both public entry points stop early when ApartRecibio.lowMemory and
 * ApartRecibio.featureEnabled are both set; openUrl still dismisses the loading indicator first.
 */
package app.ads;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.CustomTabsHolder;

public enum CustomTabLauncher {
    INSTANCE;
    /** Same object as INSTANCE, under the name other classes use. */
    public static final CustomTabLauncher instance = INSTANCE;

    private final AppHelper helper = AppHelper.INSTANCE;

    /**
     * Cache of the last built intent, reused only while customTabsSession still refers to the same
     * session object.
     */
    private volatile CustomTabsIntent customTabsClient = null;

    /**
     * Session the cached intent was built with. It is compared by identity, so a null session also
     * matches an intent cached without one.
     */
    private volatile CustomTabsSession customTabsSession = null;

    /** Connection bound on the main thread by warmUpCustomTabs; bound once for the process. */
    private CustomTabsServiceConnection boundConnection = null;

    /**
     * Returns the cached intent when it was built for this exact session. Otherwise it builds a
     * new one with the named colors, a hiding URL bar, the page title, instant apps on and sharing
     * off, pins it to the browser package, and caches it. Colors and animation settings therefore
     * stay as first built until the session object changes.
     */
    private CustomTabsIntent buildCustomTabsIntent( final Context context,  final CustomTabsSession session) {
        if (customTabsClient != null && customTabsSession == session) {
            return customTabsClient;
        }
        int toolbarColor = helper.getColorByName(context, "cfundiciViniese");
        int navigationBarColor = helper.getColorByName(context, "wdenuncWrah");
        // A null session, before or without warm-up, gives an intent that is not tied to any
        // session.
        CustomTabsIntent.Builder intentBuilder = session != null
                ? new CustomTabsIntent.Builder(session)
                : new CustomTabsIntent.Builder();
        CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(toolbarColor)
                .setToolbarColor(toolbarColor)
                .setSecondaryToolbarColor(toolbarColor)
                .setNavigationBarDividerColor(navigationBarColor)
                .build();
        // Zero animation resources turn off the enter and exit transitions while
        // ApartRecibio.lowMemory is set.
        if (ApartRecibio.lowMemory) {
            intentBuilder.setStartAnimations(context, 0, 0);
            intentBuilder.setExitAnimations(context, 0, 0);
        }
        intentBuilder.setDefaultColorSchemeParams(colorSchemeParams);
        intentBuilder.setUrlBarHidingEnabled(true);
        intentBuilder.setShowTitle(true);
        intentBuilder.setInstantAppsEnabled(true);
        intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        final CustomTabsIntent builtIntent = intentBuilder.build();
        // Pinning the package makes launchUrl throw ActivityNotFoundException when that browser
        // cannot take the intent, which launchInCustomTab catches.
        builtIntent.intent.setPackage("com.android.chrome");
        // NEW_TASK lets the intent start from a non-Activity context such as the application
        // context. EXCLUDE_FROM_RECENTS keeps the tab out of the recents list.
        builtIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builtIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        customTabsClient = builtIntent;
        customTabsSession = session;
        return builtIntent;
    }

    /**
     * Shows a status message, launches the tab and dismisses the loading indicator. If the pinned
     * package is missing, the failure is recorded and logged, and the same full URL is handed to
     * helper.openInBrowser instead, so loading is dismissed on both paths.
     */
    private void launchInCustomTab( Context context,  CustomTabsIntent customTabsIntent,  Uri uri,  String url) {
        try {
            helper.showMessage(context, context.getString(StringIds.OPENING_CHROME), 0, 17);
            customTabsIntent.launchUrl(context, uri);
            helper.dismissLoading();
        } catch (ActivityNotFoundException exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            AnalyticsLogger.INSTANCE.logAd("customtab", "failed", "chrome", 0, exception.getMessage(), null);
            helper.openInBrowser(context, url);
            helper.dismissLoading();
        }
    }

    /**
     * Needs a non-null context and the browser package reported by AppUtils.hasChrome. Otherwise
     * it returns without binding.
     */
    public void warmUpCustomTabs( final Context context) {
        if (ApartRecibio.lowMemory && ApartRecibio.featureEnabled) {
            return;
        }
        if (context == null) {
            return;
        }
        // The application context is captured for binding and for reading strings later on the
        // worker thread.
        final Context appContext = context.getApplicationContext();
        // One-slot array so the anonymous callbacks can share and overwrite the client reference,
        // which a captured local variable could not.
        final CustomTabsClient[] customTabsClientHolder = new CustomTabsClient[1];
        boolean chromeAvailable = AppUtils.INSTANCE.hasChrome(context);
        if (!chromeAvailable) {
            return;
        }
        try {
            CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected( ComponentName componentName,  CustomTabsClient client) {
                    customTabsClientHolder[0] = client;
                    // warmup and newSession run on a new thread because service connection
                    // callbacks are delivered on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                customTabsClientHolder[0].warmup(0L);
                                CustomTabsSession session = customTabsClientHolder[0].newSession(new CustomTabsCallback());
                                // Stored even when null, so openUrl then falls back to an intent
                                // with no session.
                                CustomTabsHolder.INSTANCE.setSession(session);
                                if (session != null) {
                                    // mayLaunchUrl hints BASE_URL plus r/ as the likely URL, with
                                    // BASE_URL plus p/ and a second fixed URL as extra candidates.
                                    // Each extra URL goes in its own Bundle under the library's
                                    // URL key.
                                    List<Bundle> otherUrls = new ArrayList<>();
                                    Bundle partnerBundle = new Bundle();
                                    partnerBundle.putParcelable("android.support.customtabs.otherurls.URL", Uri.parse(appContext.getString(StringIds.BASE_URL) + "p/"));
                                    otherUrls.add(partnerBundle);
                                    Bundle developerBundle = new Bundle();
                                    developerBundle.putParcelable("android.support.customtabs.otherurls.URL", Uri.parse("https://play.google.com/store/apps/dev"));
                                    otherUrls.add(developerBundle);
                                    session.mayLaunchUrl(Uri.parse(appContext.getString(StringIds.BASE_URL) + "r/"), null, otherUrls);
                                }
                            } catch (Exception throwable) {
                                // A failure here is only recorded; the binding stays in place.
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
                            }
                        }
                    }).start();
                }

                @Override
                public void onServiceDisconnected( ComponentName componentName) {
                    // Clears the shared session so later openUrl calls build intents without it.
                    // boundConnection is left set, so no rebind follows.
                    customTabsClientHolder[0] = null;
                    CustomTabsHolder.INSTANCE.setSession(null);
                }
            };
            // Both the check and the assignment of boundConnection run on the main looper, so
            // repeated calls from any thread bind at most once. A failed bind leaves it null, and
            // a later call tries again.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (boundConnection != null) {
                        return;
                    }
                    if (CustomTabsClient.bindCustomTabsService(appContext, "com.android.chrome", serviceConnection)) {
                        boundConnection = serviceConnection;
                    }
                } catch (RuntimeException exception) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
                    AnalyticsLogger.INSTANCE.logAd("customtab", "failed", "chrome", 0, exception.getMessage(), null);
                }
            });
        } catch (RuntimeException exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            AnalyticsLogger.INSTANCE.logAd("customtab", "failed", "chrome", 0, exception.getMessage(), null);
        }
    }

    public void openUrl( final Context context,  String urlParam) {
        if (ApartRecibio.lowMemory && ApartRecibio.featureEnabled) {
            helper.dismissLoading();
            return;
        }
        if (context == null) {
            return;
        }
        // A null or empty URL falls back to BASE_URL plus r/.
        String urlToOpen = urlParam == null ? "" : urlParam;
        urlToOpen = urlToOpen.isEmpty()
                ? (context.getString(StringIds.BASE_URL) + "r/")
                : urlToOpen;
        // The tracking query goes after a slash. A URL ending in /r/ becomes …/r/?i= followed by
        // AppUtils.getTrackingParams, and one ending in /x becomes …/x/?i= followed by the same.
        final String fullUrl = urlToOpen + (urlToOpen.endsWith("/") ? "?i=" : "/?i=") + AppUtils.INSTANCE.getTrackingParams(context);
        final Uri uriToOpen = Uri.parse(fullUrl);
        // Without a network the call opens nothing.
        if (!AppUtils.INSTANCE.isNetworkAvailable(context)) {
            helper.dismissLoading();
            return;
        }
        if (AppUtils.INSTANCE.hasChrome(context)) {
            // Built on the calling thread with whatever session warm-up has stored so far, which
            // may still be null.
            final CustomTabsIntent customTabsIntent =
                    buildCustomTabsIntent(context, CustomTabsHolder.getSession());
            try {
                // The launch is posted to the main looper, so it runs there even when openUrl is
                // called from another thread.
                new Handler(Looper.getMainLooper()).post(() -> launchInCustomTab(context, customTabsIntent, uriToOpen, fullUrl));
            } catch (Exception exception) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            }
        } else {
            // Without the browser package, the URL goes straight to helper.openInBrowser on the
            // calling thread.
            helper.openInBrowser(context, fullUrl);
            helper.dismissLoading();
        }
    }
}
