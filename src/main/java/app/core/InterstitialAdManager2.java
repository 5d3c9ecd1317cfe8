/*
 * Keeps one process-wide interstitial ad and its lifecycle in static state: the loaded ad, a
 * loading flag allowing one load at a time, a showing flag allowing one show at a time, a pending
 * retry, a pending timeout, and a failure counter with its window start. loadAd requests an ad on
 * the main looper and arms a 20-second timeout. InterstitialLoadCallback and
 * InterstitialContentCallback update the same state through the package-level accessors here.
 * showAd either opens a link or shows the loaded ad. Load failures, timeouts and show failures all
 * feed one counter.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicBoolean;

import app.StringIds;
import app.ads.AdController;
import app.ads.AdManager;
import app.ads.CustomTabLauncher;
import app.ads.AppUtils;

import reina.valera.gratis1909.ApartRecibio;

public abstract class InterstitialAdManager2 {

    // ──────────────────────────────────────────────────────────────────────
    // Estado
    // ──────────────────────────────────────────────────────────────────────

    private static volatile InterstitialAd loadedAd;
    /**
     * Set by the call that wins compareAndSet in loadAd, and cleared by the load result, the
     * timeout or the content callback.
     */
    private static final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Taken in showAd. It is released there when nothing is shown, and otherwise on dismiss, show
     * failure or click.
     */
    private static final AtomicBoolean showing = new AtomicBoolean(false);

    /**
     * Handler and runnable are kept together so cancelPending can remove a scheduled retry; both
     * are null when no retry is pending.
     */
    private static Handler retryHandler;
    private static Runnable retryRunnable;

    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;

    /**
     * Counts failures since lastFailTime, which marks the start of a 2-minute window; a value of 0
     * means no window has begun.
     */
    private static int failCount = 0;
    private static long lastFailTime = 0;

    // FullScreenContentCallback vacío que reemplaza al del anuncio al terminar
    private static final FullScreenContentCallback contentCallback = new FullScreenContentCallback() {
    };

    /**
     * These package-level getters and setters let the two callback classes read and change this
     * state without making it public.
     */
    static Handler getTimeoutHandler() {
        return timeoutHandler;
    }

    static AtomicBoolean getShowing() {
        return showing;
    }

    static Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }

    static long getLastFailTime() {
        return lastFailTime;
    }

    static int getFailCount() {
        return failCount;
    }

    static AtomicBoolean getLoading() {
        return loading;
    }

    static Handler getRetryHandler() {
        return retryHandler;
    }

    static FullScreenContentCallback getContentCallback() {
        return contentCallback;
    }

    static Runnable getRetryRunnable() {
        return retryRunnable;
    }

    static void setLastFailTime(long l) {
        lastFailTime = l;
    }

    static void setFailCount(int i) {
        failCount = i;
    }

    static void setRetryHandler(Handler handler) {
        retryHandler = handler;
    }

    static void setRetryRunnable(Runnable runnable) {
        retryRunnable = runnable;
    }

    static void setAd(InterstitialAd ad) {
        setLoadedAd(ad);
    }

    static void clearPending() {
        cancelPending();
    }

    /**
     * Starts one asynchronous load unless another is already running. The outcome is handled by
     * whichever of the load callback and the timeout first sets the shared completed flag.
     */
    public static void loadAd(Context context, String unitId) {
        // Resolver Activity válida para LOAD
        if (context == null) context = ApartRecibio.getAppContext();
        if (context == null) return;

        // A finishing or destroyed activity is replaced by the application context, so the load is
        // not tied to an activity that is going away.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                context = context.getApplicationContext();
            }
        }

        // Returns before taking the loading flag, so a skipped call leaves no state behind.
        if (!ApartRecibio.networkAvailable || !ApartRecibio.noticeEnabled) return;
        // Only the caller that flips loading from false to true continues; any other caller
        // returns at once.
        if (!loading.compareAndSet(false, true)) return;

        // Shared by the load callback and the timeout runnable. The first one to set it handles
        // the outcome, and the other does nothing.
        final AtomicBoolean completed = new AtomicBoolean(false);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Crear callback de carga
        InterstitialAdLoadCallback callback = new InterstitialLoadCallback(completed, context, unitId);

        final Context appContext = context;

        // Posted to the main looper so InterstitialAd.load runs on the main thread, whatever
        // thread called loadAd.
        new Handler(Looper.getMainLooper()).post(() ->
                InterstitialAd.load(appContext, unitId, adRequest, callback)
        );

        // Removes a timeout left from an earlier load before the handler and runnable are
        // replaced, so the old timer cannot fire.
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (completed.compareAndSet(false, true)) {
                    getLoading().set(false);
                    AnalyticsLogger.INSTANCE.logAd("interstitial", "timeout",
                            "admob", 0, "Timeout 20s", null);
                    setAd(null);
                    ApartRecibio.interstitialReady = false;

                    long now = System.currentTimeMillis();
                    // The window counts from its first failure. With lastFailTime at 0, the first
                    // timeout resets the count and stores now, so the count becomes 1. A second
                    // timeout within 2 minutes makes it 2, and a third makes it 3 with no retry,
                    // until a failure arrives more than 2 minutes after the window began.
                    if (now - getLastFailTime() > 120_000) {
                        // reset si pasaron 2min
                        // y luego sumar por timeout
                        setFailCount(0);
                        setLastFailTime(now);
                    }
                    setFailCount(getFailCount() + 1);
                    if (getFailCount() <= 2) {
                        // Removes any earlier retry and the timeout handles before a new retry is
                        // scheduled.
                        clearPending();
                        setRetryHandler(new Handler(Looper.getMainLooper()));
                        setRetryRunnable(() -> loadAd(appContext, unitId));
                        // Retries after 15 s on the first failure in the window and after 20 s on
                        // the second.
                        long delay = (getFailCount() == 1) ? 15_000L : 20_000L;
                        getRetryHandler().postDelayed(getRetryRunnable(), delay);
                        // Solo en el primer fallo (usamos appContext)
                        if (getFailCount() == 1) {
                            AdManager.configureSdk(appContext.getApplicationContext());
                        }
                    }
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 20_000L);
    }

    private static void setLoadedAd(InterstitialAd ad) {
        loadedAd = ad;
    }

    /**
     * Returns true when a link was opened or when ad.show was called without throwing.
     */
    public static boolean showAd(Context context, AppCompatActivity oActivity) {
        if (context == null) return false;

        // Whoever wins this flag must release it. That happens here when no interstitial is shown,
        // and otherwise in InterstitialContentCallback.
        if (!showing.compareAndSet(false, true)) return false;
        boolean didShow = false;

        try {
            // The link path counts as shown but releases showing at once, because no content
            // callback will release it.
            if (AppHelper.INSTANCE.shouldOpenLink(context)) {
                CustomTabLauncher.INSTANCE.openUrl(context, "");
                didShow = true;
                showing.set(false);
            } else {
                // When isWithinHours(1, interstitialLoadedAt) is false, the stored ad is dropped
                // and an app-open ad is requested. The check below then finds no ad, so didShow
                // stays false and finally releases the flag.
                if (!AppHelper.INSTANCE.isWithinHours(1, ApartRecibio.interstitialLoadedAt)) {
                    ApartRecibio.interstitialReady = false;
                    setLoadedAd(null);
                    AdController.getInstance().showAppOpen(context, context.getResources().getString(StringIds.appOpenAdUnitId));
                }

                InterstitialAd ad = getLoadedAd();
                // Needs both a stored ad and interstitialReady; a stored ad with interstitialReady
                // false is not shown.
                if (ad != null && ApartRecibio.interstitialReady) {
                    try {
                        ad.show(oActivity);
                        didShow = true;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        ApartRecibio.interstitialReady = false;
                        setLoadedAd(null);
                    }
                }
            }
        } finally {
            if (!didShow) showing.set(false);
        }

        return didShow;
    }

    /**
     * Cancels and nulls both the scheduled retry and the timeout. It runs before a new retry is
     * scheduled and after a successful load.
     */
    private static void cancelPending() {
        if (retryHandler != null && retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
            retryRunnable = null;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    public static InterstitialAd getLoadedAd() {
        return loadedAd;
    }
}
