/*
 * Coordinates banner, native and interstitial ads for the app's screens. It keeps weak references
 * to the current banner container, WebView and native ad view, plus a strong AdView, and passes
 * the resume, pause and destroy lifecycle events on to them. handleInterstitialShow counts screen
 * visits in a shared counter and, using intervals read from SharedPreferences with remote
 * defaults, decides when to call InterstitialController.showInterstitial. startAdLoading and the
 * two schedule methods start SDK initialization on single-thread scheduled executors, after delays
 * chosen from the app version, low-memory and access flags. destroy detaches and clears every held
 * view, so it belongs at the end of the owning activity's life.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import app.StringIds;
import app.core.AppHelper;
import app.core.InterstitialAdManager2;

import reina.valera.gratis1909.ApartRecibio;

/**
 * Singleton that holds the banner container, WebView and native ad view only through weak
 * references, so an activity's views can be collected without this object pinning them. The AdView
 * is held strongly until destroy or setAdView replaces it.
 */
public class BannerAdManager {
    /**
     * Wall-clock time in ms of the previous handleInterstitialShow call. It starts at 0, so the
     * first call's difference is far above the 3-second debounce window.
     */
    private long lastShowTime = 0;
    private WeakReference<FrameLayout> layoutRef;
    private WeakReference<WebView> webViewRef;
    /**
     * Runnable that other code posts on the banner layout. pause and destroy remove it from that
     * layout's message queue.
     */
    private Runnable removeCallback;
    private AdView adView;
    /**
     * Layout resource id that InterstitialController.showBanner picks for each screen.
     */
    private int mode;
    private WeakReference<NativeAdView> nativeAdRef;

    // Lazy initialization of instance
    public static BannerAdManager getInstance() {
        // The holder class is initialized on first use, and JVM class initialization makes the
        // creation of the single instance thread-safe.
        return BannerHolder.getInstance();
    }

    /**
     * Stores the placeholder as the current banner container. It empties the placeholder only when
     * the network is down, clearOnShow is set and the activity is neither finishing nor destroyed;
     * when online, the container is left for a later load.
     */
    public void attachLayout(Context ctx, Activity activity, boolean clearOnShow, FrameLayout placeholder) {
        if (ctx == null) return;

        layoutRef = new WeakReference<>(placeholder);

        if (!AppUtils.instance.isNetworkAvailable(ctx)) {
            if (clearOnShow && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (layoutRef != null) {
                    layoutRef.get().removeAllViews();
                }
            }
        }
    }

    /**
     * The AdView is resumed whether or not the network is up. The WebView is resumed only when
     * online, matching the condition used in pause.
     */
    public void resume(Context ctx) {
        if (ctx == null) return;

        if (adView != null) {
            adView.resume();
        }

        if (AppUtils.instance.isNetworkAvailable(ctx)) {
            WebView webView = webViewRef != null ? webViewRef.get() : null;
            if (webView != null) {
                webView.onResume();
            }
        }
    }

    /**
     * Visit number at which the first interstitial is due. The stored "first_inter" pref wins over
     * the remote int keyed by the string resource; both fall back to 3, and a null context gives
     * 0.
     */
    public int getFirstInterInterval(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx);
        int defaultValue = 3;
        int interval;
        if (prefs != null) {
            defaultValue = AppHelper.instance.getIntValue(ctx.getString(StringIds.firstInterKey), 3);
            interval = prefs.getInt("first_inter", defaultValue);
        } else {
            interval = defaultValue;
        }
        return interval;
    }

    /**
     * Runs on each screen show. hasClick true skips SDK preloading and every show path.
     */
    public void handleInterstitialShow(Context ctx, AppCompatActivity activity, boolean hasClick,
                                       InterstitialController interstitialController, AdController adController, AdManager adManager) {
        if (ctx == null) return;

        if (!hasClick && ApartRecibio.adsAllowed) {
            // Both schedulers return early once their SDK is started or loading, so calling them
            // on every visit is cheap.
            scheduleBannerLoad(ctx, 50);
            if (!ApartRecibio.lowMemory) scheduleAdLoad(ctx, ApartRecibio.timeoutMs);
        }

        // The timestamp is updated even on calls that are then skipped, so calls arriving every 2
        // s keep being skipped. For example, a previous call at 10000 ms and this one at 12000 ms
        // give a difference of 2000, which returns. A difference of exactly 0 is not skipped.
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastShowTime;
        lastShowTime = currentTime;

        // Skip if within 3 seconds of last show
        if (timeDiff < 3000 && timeDiff > 0) return;

        // Only visits that pass the debounce are counted.
        ApartRecibio.activityCount.incrementAndGet();

        String showInter = ctx.getString(StringIds.interMode);
        int interCount = getInterstitialCount(ctx);
        int firstInter = getFirstInterInterval(ctx);
        int otherInter = getOtherInterInterval(ctx);

        if (AppUtils.instance.isNetworkAvailable(ctx) && ApartRecibio.consentReady && ApartRecibio.noticeEnabled) {
            if (!hasClick) {
                // With firstInter 3 and otherInter 3, (count - 2) % 3 is 0 at counts 2, 5, 8, and
                // so on. An otherInter of 0 makes this modulo throw ArithmeticException.
                if ((ApartRecibio.activityCount.get() - (firstInter - 1)) % otherInter != 0) {
                    // Not time for this ad type
                } else {
                    // An interCount of 2 shows an app-open ad, using the unit id from resources.
                    // An interCount of 1 configures the AdManager SDK instead. Any other value
                    // does nothing here.
                    switch (interCount) {
                        case 2:
                            adController.showAppOpen(ctx, ctx.getResources().getString(StringIds.appOpenUnit));
                            break;

                        case 1:
                            AdManager.configureSdk(ctx);
                            break;
                    }
                }
            }
        }

        // An interCount of 0 turns off every interstitial path below.
        if (interCount != 0 && !hasClick) {
            // In interstitial mode "1", the first interstitial needs an ad already loaded in
            // InterstitialAdManager2. It is shown as type 2 when useLoadedInter is set, otherwise
            // as type 4, and then only on the very first counted visit. Setting firstInterShown
            // sends later calls to the regular cadence.
            if (showInter.equals("1") && !ApartRecibio.firstInterShown) {
                if (InterstitialAdManager2.getLoadedAd() != null) {
                    if (ApartRecibio.useLoadedInter) {
                        ApartRecibio.firstInterShown = true;
                        interstitialController.showInterstitial(hasClick, 2, ctx, activity);
                    } else if (ApartRecibio.activityCount.get() == 1) {
                        ApartRecibio.firstInterShown = true;
                        interstitialController.showInterstitial(hasClick, 4, ctx, activity);
                    }
                }
            } else {
                // On the first entry into the regular branch, the counter is reset to the first
                // interval, so the activityCount == firstInter test below matches right away.
                // notifyPending keeps the reset from happening again.
                if (!ApartRecibio.notifyPending) {
                    ApartRecibio.activityCount.set(getFirstInterInterval(ctx));
                    ApartRecibio.notifyPending = true;
                }

                // showInterstitial sets noticeShown, so while it stays set, every call that gets
                // past the debounce shows an interstitial.
                if (ApartRecibio.noticeShown) {
                    interstitialController.showInterstitial(hasClick, interCount, ctx, activity);
                    ApartRecibio.fallbackSuppressed = false;
                } else if (ApartRecibio.activityCount.get() == firstInter) {
                    interstitialController.showInterstitial(hasClick, interCount, ctx, activity);
                } else if ((ApartRecibio.activityCount.get() - firstInter) % otherInter == 0) {
                    interstitialController.showInterstitial(hasClick, interCount, ctx, activity);
                }
            }
        }
    }

    /**
     * Converts the screen width from pixels to dp for the anchored adaptive size. For example,
     * 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    public AdSize getAdaptiveBannerSize(Context ctx, Activity activity) {
        if (ctx == null || activity == null) return null;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth);
    }

    /**
     * Hides the banner container when the "noBanner" or "finnumStjkn" pref is true, then zeroes
     * the padding of ll2 or rl depending on the page name. page is compared with equals, so it
     * must not be null.
     */
    public void hideBannerIfDisabled(Context ctx, LinearLayout ll2, RelativeLayout rl, String page) {
        if (ctx == null) return;

        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx);
        boolean noBanner = false;
        boolean premium = false;

        if (prefs != null) {
            noBanner = prefs.getBoolean("noBanner", false);
            premium = prefs.getBoolean("finnumStjkn", false);
        }

        if (noBanner || premium) {
            if (layoutRef != null && layoutRef.get() != null) {
                layoutRef.get().setVisibility(View.GONE);
            }

            if (page.equals("DefiePerdon")) {
                ll2.setPadding(0, 0, 0, 0);
            } else if (page.equals("EsforzMurio")) {
                rl.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Spacing in visits between later interstitials, read from the "other_inter" pref over the
     * remote default. It returns 3 when the context or prefs are null.
     */
    public int getOtherInterInterval(Context ctx) {
        if (ctx == null) return 3;
        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx);
        int defaultValue = 3;
        int interval;
        if (prefs != null) {
            defaultValue = AppHelper.instance.getIntValue(ctx.getString(StringIds.otherInterKey), 3);
            interval = prefs.getInt("other_inter", defaultValue);
        } else {
            interval = defaultValue;
        }
        return interval;
    }

    /**
     * Value of the "inters" pref, default 2. handleInterstitialShow uses it as the interstitial
     * type passed to showInterstitial and to choose the app-open branch.
     */
    public int getInterstitialCount(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx);
        int defaultValue = 2;
        int count;
        if (prefs != null) {
            defaultValue = AppHelper.instance.getIntValue(ctx.getString(StringIds.intersKey), 2);
            count = prefs.getInt("inters", defaultValue);
        } else {
            count = defaultValue;
        }
        return count;
    }

    /**
     * An app version below 91 counts as lowRam. networkError comes from the cached flag when one
     * is cached, otherwise from verifyAccess.
     */
    public void startAdLoading(Context ctx) {
        if (ctx == null) return;

        int versionNumber = AppUtils.INSTANCE.getAppVersion(ctx);
        boolean lowRam = true;
        boolean networkError = false;

        if (versionNumber >= 91) {
            lowRam = false;
        }

        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx.getApplicationContext());
        if (prefs != null) {
            networkError = (ApartRecibio.flagCached) ? ApartRecibio.cachedFlag : AppHelper.instance.verifyAccess(ctx, prefs, false);
        }

        // Delayed start unless the flag is set or neither low memory nor an old version applies
        boolean shouldDelay = !(!ApartRecibio.lowMemory && !lowRam || networkError);

        // For example, version 95 with lowMemory false gives shouldDelay false and a 50 ms start.
        // Version 80 with the access flag false gives a 10-second start.
        if (shouldDelay) {
            scheduleBannerLoad(ctx, 10000);
        } else {
            scheduleBannerLoad(ctx, 50);
        }

        // Delayed starts get a 60-second timeout. A start that skips the delay only because of the
        // access flag, while low memory or an old version applies, gets 40 seconds. In every other
        // case the existing timeoutMs is kept.
        if (shouldDelay) {
            ApartRecibio.timeoutMs = 60000;
        } else if (ApartRecibio.lowMemory || lowRam) {
            ApartRecibio.timeoutMs = 40000;
        }

        // The timeout doubles as the delay before AdManager initialization.
        scheduleAdLoad(ctx, ApartRecibio.timeoutMs);

        // The delayed path posts the Facebook SDK settings to the main thread after 15 seconds.
        // Otherwise they are applied at once on the calling thread.
        if (shouldDelay) {
            try {
                java.util.concurrent.ScheduledExecutorService executor =
                        java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> {
                    runOnMainAndShutdown(executor);
                }, 15, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            initSdkSettings();
        }
    }

    /**
     * Skipped when low memory and featureEnabled are both set, when AdManager is already loading
     * or loaded, or when offline. The flags are checked at scheduling time, so two calls made
     * before loading starts each schedule a task. Each call creates its own executor thread, which
     * is shut down after the task runs.
     */
    public void scheduleAdLoad(Context ctx, int delay) {
        if (ctx == null) return;
        if ((ApartRecibio.lowMemory && ApartRecibio.featureEnabled) || ApartRecibio.adManagerLoading || ApartRecibio.adManagerLoaded) return;
        if (!AppUtils.instance.isNetworkAvailable(ctx)) return;

        try {
            java.util.concurrent.ScheduledExecutorService executor =
                    java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> {
                // Passes the application context to initSdk rather than the caller's context.
                AdManager.getInstance().initSdk(ctx.getApplicationContext());
                executor.shutdown();
            }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Needs featureEnabled, and does nothing once AdController reports it is ready or has started.
     * The finally block shuts the executor down even if initialize throws.
     */
    public void scheduleBannerLoad(Context ctx, int delay) {
        if (ctx == null) return;
        if (!ApartRecibio.featureEnabled) return;
        if (AdController.sdkReady.get() || AdController.initStarted.get()) return;
        if (!AppUtils.instance.isNetworkAvailable(ctx)) return;

        try {
            java.util.concurrent.ScheduledExecutorService executor =
                    java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> {
                try {
                    AdController.getInstance().initialize(ctx.getApplicationContext());
                } finally {
                    executor.shutdown();
                }
            }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Applies the settings only while the Facebook SDK is not yet initialized: it turns on
     * auto-init, fully initializes, and enables automatic event logging and advertiser-ID
     * collection.
     */
    private void initSdkSettings() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }
    }

    /**
     * Mirrors resume: the WebView is paused only when the network is up, using the application
     * context, because this method takes no context.
     */
    public void pause() {
        if (AppUtils.instance.isNetworkAvailable(ApartRecibio.getAppContext())) {
            WebView webView = webViewRef != null ? webViewRef.get() : null;
            if (webView != null) {
                webView.onPause();
            }
        }

        // Removes the pending removeCallback so it cannot run while the screen is paused.
        if (layoutRef != null && layoutRef.get() != null && removeCallback != null) {
            layoutRef.get().removeCallbacks(removeCallback);
        }

        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The controllers release first, then the AdManager banner, then this object's AdView, native
     * view, layout and WebView. Views are detached from their parents only while the activity is
     * still alive, but the AdView and WebView are destroyed in every case.
     */
    public void destroy(Activity activity, AdController adController, AdManager adManager, BannerAdManager bannerAdManager) {
        adController.release(bannerAdManager, activity);
        adManager.release();

        // Clean up banner ads
        if (adManager.getBannerAd() != null) {
            try {
                adManager.getBannerAd().destroy();
            } catch (Throwable ignored) {}
            adManager.setBannerAd(null);
        }

        if (adView != null) {
            // An empty listener replaces the old one, so any callbacks that arrive during or after
            // destroy hit a no-op.
            adView.setAdListener(new AdListener() {});
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ViewParent parent = adView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(adView);
                }
            }
            adView.destroy();
            adView.removeAllViews();
            adView = null;
        }

        // Clean up native ads
        NativeAdView nativeAd = (nativeAdRef != null) ? nativeAdRef.get() : null;
        if (nativeAd != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            ViewParent parent = nativeAd.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(nativeAd);
            }
            nativeAd.removeAllViews();
        }

        if (nativeAdRef != null) {
            nativeAdRef.clear();
        }
        nativeAdRef = null;

        // Clean up layout
        if (layoutRef != null && removeCallback != null) {
            FrameLayout layout = layoutRef.get();
            if (layout != null) {
                layout.removeCallbacks(removeCallback);
            }
            removeCallback = null;
        }

        if (layoutRef != null) {
            FrameLayout layout = layoutRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (layout != null) {
                    layout.removeAllViews();
                }
            }
            // Clearing and dropping the reference makes getLayout return null until a new layout
            // is set.
            layoutRef.clear();
            layoutRef = null;
        }

        // Clean up WebView
        WebView webView = (webViewRef != null) ? webViewRef.get() : null;
        if (webView != null) {
            try {
                // A blank page is loaded before destroy; any failure doing so is ignored so
                // teardown can continue.
                webView.loadUrl("about:blank");
            } catch (Throwable ignored) {}

            ViewParent parent = webView.getParent();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.removeAllViews();
            }
            webView.destroy();
        }

        if (webViewRef != null) {
            webViewRef.clear();
            webViewRef = null;
        }
    }

    // Getters and setters
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns null when no layout was set or the referent has been collected.
     */
    public FrameLayout getLayout() {
        return layoutRef != null ? layoutRef.get() : null;
    }

    public void setLayout(FrameLayout layout) {
        this.layoutRef = new WeakReference<>(layout);
    }

    /**
     * Held strongly, so the AdView stays reachable until destroy or the next setAdView call.
     */
    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    public AdView getAdView() {
        return adView;
    }

    public NativeAdView getNativeAdView() {
        return nativeAdRef != null ? nativeAdRef.get() : null;
    }

    public void setNativeAdView(NativeAdView view) {
        this.nativeAdRef = new WeakReference<>(view);
    }

    /**
     * Value of the "nat" pref, with a remote default of 1. It returns 0 for a null context.
     */
    public int getNatCount(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx);
        int defaultValue = 1;
        int count;
        if (prefs != null) {
            defaultValue = AppHelper.instance.getIntValue(ctx.getString(StringIds.natKey), 1);
            count = prefs.getInt("nat", defaultValue);
        } else {
            count = defaultValue;
        }
        return count;
    }

    /**
     * Value of the "natives" pref, default 2. showBanner switches on it: 0 hides the slot, 1
     * requests a native ad from AdManager, 2 prefers native, 3 uses the web loader, and 4 prefers
     * a banner.
     */
    public int getNativesCount(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences prefs = AppHelper.instance.getPrefs(ctx);
        int defaultValue = 2;
        int count;
        if (prefs != null) {
            defaultValue = AppHelper.instance.getIntValue(ctx.getString(StringIds.nativesKey), 2);
            count = prefs.getInt("natives", defaultValue);
        } else {
            count = defaultValue;
        }
        return count;
    }

    /**
     * Repeats the native-view part of destroy: it detaches the view only while the activity is
     * alive, but clears the reference in every case.
     */
    public void destroyNativeAd(Activity activity) {
        NativeAdView nativeAd = getNativeAdView();
        if (nativeAd != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            ViewParent parent = nativeAd.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(nativeAd);
            }
            nativeAd.removeAllViews();
        }
        if (nativeAdRef != null) {
            nativeAdRef.clear();
            nativeAdRef = null;
        }
    }

    /**
     * Returns its argument so the caller can store and post the runnable in one expression.
     */
    public Runnable setRemoveCallback(Runnable callback) {
        this.removeCallback = callback;
        return callback;
    }

    /**
     * Maps the activity's local class name to a one-letter code, and any other class keeps its
     * full name. For example, "HomeActivity" gives ".banner.html?f=m". A null activity gives "".
     */
    public String getBannerPageSuffix(Activity activity) {
        if (activity == null) return "";

        String className = activity.getLocalClassName();
        switch (className) {
            case "HomeActivity":
                className = "m";
                break;
            case "allibjs.EsforzMurio":
                className = "d";
                break;
            case "allibjs.DefiePerdon":
                className = "v";
                break;
        }
        return ".banner.html?f=" + className;
    }

    // Lazy initialization holder
    private BannerAdManager() {}

    private abstract static class BannerHolder {
        private static final BannerAdManager INSTANCE = new BannerAdManager();

        static BannerAdManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Posts the SDK settings to the main looper, then shuts down the executor whose thread is
     * running this method.
     */
    private void runOnMainAndShutdown(java.util.concurrent.ScheduledExecutorService executor) {
        new Handler(Looper.getMainLooper()).post(() -> initSdkSettings());
        executor.shutdown();
    }
}
