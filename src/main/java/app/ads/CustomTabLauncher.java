package app.ads;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.b_2;
import androidx.browser.customtabs.c_2;
import androidx.browser.customtabs.e_2;

import java.util.ArrayList;
import java.util.List;

import app.StringIds;

import reina.valera.gratis1909.App;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.CustomTabsHolder;

public enum CustomTabLauncher {
    INSTANCE;

    private final AppHelper helper = AppHelper.INSTANCE;

    private volatile androidx.browser.customtabs.d_2 customTabsClient = null;

    private volatile androidx.browser.customtabs.f_2 customTabsSession = null;

    /**
     * Reuses the cached result when the session is the same instance as last time; a different or
     * cleared session rebuilds it.
     */
    private androidx.browser.customtabs.d_2 buildCustomTabsIntent( final Context context,  final androidx.browser.customtabs.f_2 session) {
        if (customTabsClient != null && customTabsSession == session) {
            return customTabsClient;
        }
        int toolbarColor = helper.getColorByName(context, "cfundiciViniese");
        int navigationBarColor = helper.getColorByName(context, "wdenuncWrah");
        androidx.browser.customtabs.d_2.e_2 intentBuilder = session != null
                ? new androidx.browser.customtabs.d_2.e_2(session)
                : new androidx.browser.customtabs.d_2.e_2();
        androidx.browser.customtabs.a_2 colorSchemeParams = new androidx.browser.customtabs.a_2.a_3()
                .b(toolbarColor)
                .e(toolbarColor)
                .d(toolbarColor)
                .c(navigationBarColor)
                .a();
        // Under low memory both animation pairs are set to 0.
        if (App.lowMemory) {
            intentBuilder.o(context, 0, 0);
            intentBuilder.f(context, 0, 0);
        }
        intentBuilder.e(colorSchemeParams);
        intentBuilder.p(true);
        intentBuilder.n(true);
        intentBuilder.i(true);
        intentBuilder.m(2);
        final androidx.browser.customtabs.d_2 builtIntent = intentBuilder.a();
        // Pinned to Chrome; if Chrome cannot handle it, launchInCustomTab falls back to the
        // default browser.
        builtIntent.a.setPackage("com.android.chrome");
        builtIntent.a.addFlags(268435456);
        builtIntent.a.addFlags(8388608);
        customTabsClient = builtIntent;
        customTabsSession = session;
        return builtIntent;
    }

    /**
     * Runs on the main thread. On ActivityNotFoundException the URL opens in another browser, and
     * loading is dismissed either way.
     */
    private void launchInCustomTab( Context context,  androidx.browser.customtabs.d_2 customTabsIntent,  Uri uri,  String url) {
        try {
            helper.showMessage(context, context.getString(StringIds.OPENING_CHROME), 0, 17);
            customTabsIntent.b(context, uri);
            helper.dismissLoading();
        } catch (ActivityNotFoundException exception) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            AnalyticsLogger.INSTANCE.logAd("customtab", "failed", "chrome", 0, exception.getMessage(), null);
            helper.openInBrowser(context, url);
            helper.dismissLoading();
        }
    }

    public void warmUpCustomTabs( final Context context) {
        // Skipped only when both flags are set, matching the check in openUrl.
        if (App.lowMemory && App.featureEnabled) {
            return;
        }
        if (context == null) {
            return;
        }
        final c_2[] customTabsClientHolder = new c_2[1];
        boolean chromeAvailable = AppUtils.INSTANCE.hasChrome(context);
        if (!chromeAvailable) {
            return;
        }
        try {
            e_2 serviceConnection = new e_2() {
                @Override
                public void onCustomTabsServiceConnected( ComponentName componentName,  c_2 client) {
                    customTabsClientHolder[0] = client;
                    // Work after connecting runs on a new thread, not the callback thread; any
                    // failure is only recorded.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                customTabsClientHolder[0].g(0L);
                                androidx.browser.customtabs.f_2 session = customTabsClientHolder[0].e(new b_2());
                                // Stored even when null, so openUrl then builds without a session.
                                CustomTabsHolder.INSTANCE.setSession(session);
                                if (session != null) {
                                    // Each extra URL goes in its own Bundle under the
                                    // "otherurls.URL" key.
                                    List<Bundle> otherUrls = new ArrayList<>();
                                    Bundle partnerBundle = new Bundle();
                                    partnerBundle.putParcelable("android.support.customtabs.otherurls.URL", Uri.parse(context.getString(StringIds.BASE_URL) + "p/"));
                                    otherUrls.add(partnerBundle);
                                    Bundle developerBundle = new Bundle();
                                    developerBundle.putParcelable("android.support.customtabs.otherurls.URL", Uri.parse("https://play.google.com/store/apps/dev"));
                                    otherUrls.add(developerBundle);
                                    session.g(Uri.parse(context.getString(StringIds.BASE_URL) + "r/"), null, otherUrls);
                                }
                            } catch (Exception throwable) {
                                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
                            }
                        }
                    }).start();
                }

                @Override
                public void onServiceDisconnected( ComponentName componentName) {
                    customTabsClientHolder[0] = null;
                    // Cleared on disconnect so later launches do not use the stale session.
                    CustomTabsHolder.INSTANCE.setSession(null);
                }
            };
            // Binding is posted to the main looper, so this method returns before the connection
            // exists.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    c_2.a(context, "com.android.chrome", serviceConnection);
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

    /**
     * Opens the URL with tracking parameters in a Chrome custom tab when Chrome is installed,
     * otherwise in the default browser. A null or empty URL opens BASE_URL + "r/".
     */
    public void openUrl( final Context context,  String urlParam) {
        if (App.lowMemory && App.featureEnabled) {
            helper.dismissLoading();
            return;
        }
        if (context == null) {
            return;
        }
        String urlToOpen = urlParam == null ? "" : urlParam;
        urlToOpen = urlToOpen.isEmpty()
                ? (context.getString(StringIds.BASE_URL) + "r/")
                : urlToOpen;
        final String fullUrl = urlToOpen + "/?i=" + AppUtils.INSTANCE.getTrackingParams(context);
        final Uri uriToOpen = Uri.parse(fullUrl);
        // Without a network the call returns silently and opens nothing.
        if (!AppUtils.INSTANCE.isNetworkAvailable(context)) {
            return;
        }
        if (AppUtils.INSTANCE.hasChrome(context)) {
            final androidx.browser.customtabs.d_2 customTabsIntent =
                    buildCustomTabsIntent(context, CustomTabsHolder.getSession());
            try {
                // Launch is posted to the main thread so this method can be called from any
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> launchInCustomTab(context, customTabsIntent, uriToOpen, fullUrl));
            } catch (Exception exception) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(exception);
            }
        } else {
            helper.openInBrowser(context, fullUrl);
            helper.dismissLoading();
        }
    }
}
