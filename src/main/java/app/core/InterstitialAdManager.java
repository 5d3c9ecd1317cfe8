/*
 * Loads, times out, retries and shows one Pangle interstitial ad, keeping all state in static
 * fields shared by showAd, loadAd and the SDK callbacks. loadingFlag admits one load at a time and
 * showingFlag one show at a time. A per-request done flag lets only the first of the load
 * callback, the error callback and a 20-second timeout act. Failures inside a 120-second window
 * are retried at most twice on the main looper, and a successful load clears the count and all
 * pending runnables.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;

import java.util.concurrent.atomic.AtomicBoolean;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.ads.AppUtils;
import app.ads.CustomTabLauncher;

public abstract class InterstitialAdManager {
    private static final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * Failures counted since lastFailureTime; reset when a failure comes more than 120 s after
     * that time, or when a load succeeds.
     */
    private static int failureCount = 0;

    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;
    private static long lastFailureTime;
    private static Handler retryHandler;
    private static Runnable retryRunnable;

    private static final AtomicBoolean showingFlag = new AtomicBoolean(false);

    static Handler getRetryHandler() {return retryHandler;}

    static AtomicBoolean getShowingFlag() {return showingFlag;}

    static AtomicBoolean getLoadingFlag() {return loadingFlag;}

    static Runnable getRetryRunnable() {return retryRunnable;}

    static long getLastFailureTime() {return lastFailureTime;}

    static Handler getTimeoutHandler() {return timeoutHandler;}

    static Runnable getTimeoutRunnable() {return timeoutRunnable;}

    static int getFailureCount() {return failureCount;}

    static void setLastFailureTime(long lastFailureTime) {InterstitialAdManager.lastFailureTime = lastFailureTime;}

    static void setTimeoutHandler(Handler timeoutHandler) {InterstitialAdManager.timeoutHandler = timeoutHandler;}

    static void setTimeoutRunnable(Runnable timeoutRunnable) {InterstitialAdManager.timeoutRunnable = timeoutRunnable;}

    static void setFailureCount(int failureCount) {InterstitialAdManager.failureCount = failureCount;}

     static void cancelTimers() {clearCallbacks();}

    /**
     * Returns true when a link was opened instead, or when show was called on the ad. After a
     * show, showingFlag stays set until the ad's clicked or dismissed callback clears it; every
     * other path clears it in the finally block.
     */
    public static boolean showAd(Context context, AppCompatActivity activity) {
        if (context == null) return false;

        // A second call while a show is in progress returns false at once.
        if (!showingFlag.compareAndSet(false, true)) return false;

        boolean shown = false;
        try {
            if (AppHelper.INSTANCE.shouldOpenLink(context)) {
                CustomTabLauncher.INSTANCE.openUrl(context, "");
                showingFlag.set(false);
                return true;
            }

            // When isWithinHours(1, interstitialLoadTime) is false, the cached ad is dropped and a
            // new load starts. The load is asynchronous, so this call then finds no ad and returns
            // false.
            if (!AppHelper.INSTANCE.isWithinHours(1, ApartRecibio.interstitialLoadTime) ) {
                ApartRecibio.adLoaded = false;
                setAd(null);
                loadAd(context.getResources().getString(StringIds.interstitialAdUnitId));
            }

            if (getAd() != null && ApartRecibio.adLoaded) {
                shown = true;
                getAd().show(activity);
            }
            return shown;
        } finally {
            if (!shown) {
                showingFlag.set(false);
            }
        }
    }


  /**
   * Removes the posted timeoutRunnable and retryRunnable and clears both pairs; each pair is
   * touched only when its handler and runnable are both non-null.
   */
  private static void clearCallbacks() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        if (retryHandler != null && retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
            retryRunnable = null;
        }
    }

    private static volatile PAGInterstitialAd ad;

    public static PAGInterstitialAd getAd() { return ad; }

    public static void setAd(PAGInterstitialAd ad) { InterstitialAdManager.ad = ad; }

    /**
     * Starts a request only when consentReady and noticeEnabled are set and no other load holds
     * loadingFlag; otherwise the call does nothing.
     */
    public static void loadAd(String adUnitId) {
        if (ApartRecibio.consentReady && ApartRecibio.noticeEnabled && loadingFlag.compareAndSet(false, true)) {

            // Shared by the three outcome paths of this one request: whichever sets it first acts
            // and the others do nothing, so an SDK callback arriving after the 20-second timeout
            // is ignored.
            final AtomicBoolean done = new AtomicBoolean(false);

            PAGInterstitialAd.loadAd(adUnitId, new PAGInterstitialRequest(), new PAGInterstitialAdLoadListener() {
                @Override public void onAdLoaded(PAGInterstitialAd interstitial) {
                    if (done.compareAndSet(false, true)) {
                        // Stops this request's 20-second timeout now that the SDK has answered.
                        if (getRetryHandler() != null && getRetryRunnable() != null) {
                            getRetryHandler().removeCallbacks(getRetryRunnable());
                        }
         ApartRecibio.adLoaded = true;
         ApartRecibio.interstitialLoadTime = System.currentTimeMillis();
                        getLoadingFlag().set(false);
                        setAd(interstitial);
                        cancelTimers();
                        // With lastFailureTime at zero, the next failure is always more than 120 s
                        // past it and opens a fresh window.
                        setFailureCount(0);
                        setLastFailureTime(0L);

                        interstitial.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                            @Override public void onAdShowed() {
                                AppHelper.INSTANCE.onInterstitialShown();
                            }
                            @Override public void onAdClicked() {
                                AnalyticsLogger.INSTANCE.logEvent("Pangle", "Interstitial", "Clicked");
                                // The ad object is kept, but adLoaded is false, so showAd will not
                                // show it again.
                                ApartRecibio.adLoaded = false;
                                getLoadingFlag().set(false);
                                getShowingFlag().set(false);
                            }
                            // Drops the ad and frees both flags, so later showAd and loadAd calls
                            // are no longer blocked.
                            @Override public void onAdDismissed() {
                                setAd(null);
                                ApartRecibio.adLoaded = false;
                                getLoadingFlag().set(false);
                                getShowingFlag().set(false);
                            }
                        });
                    }
                }

                @Override public void onError(int code, String message) {
                    if (done.compareAndSet(false, true)) {
                        if (getRetryHandler() != null && getRetryRunnable() != null) {
                            getRetryHandler().removeCallbacks(getRetryRunnable());
                        }
                        setAd(null);
                        ApartRecibio.adLoaded = false;

                        long now = System.currentTimeMillis();
                        // Example: failures at 0 s and 10 s give counts 1 and 2, with retries
                        // after 10 s and 15 s; a third failure at 25 s gives count 3 and no retry.
                        // A failure more than 120 s after the window start resets the count, so it
                        // becomes 1.
                        if (now - getLastFailureTime() > 120_000L) {
                            setFailureCount(0);
                            setLastFailureTime(now);
                        }
                        setFailureCount(getFailureCount() + 1);

                        if (getFailureCount() <= 2) {
                            // The flag is freed before the retry is posted, so the retried loadAd
                            // can pass its compareAndSet.
                            getLoadingFlag().set(false);
                            cancelTimers();

                            setTimeoutHandler(new Handler(Looper.getMainLooper()));
                            setTimeoutRunnable(() -> loadAd(adUnitId));

                            long delay = (getFailureCount() == 1) ? 10_000L : 15_000L;
                            getTimeoutHandler().postDelayed(getTimeoutRunnable(), delay);
                        } else {
                            getLoadingFlag().set(false);
                        }

                        AnalyticsLogger.INSTANCE.logEvent("Pangle", "Interstitial", "Failed: " + message);
                    }
                }
            });

            // Removes a timeout left over from an earlier request before this request's own
            // 20-second timeout is posted.
            if (retryHandler != null && retryRunnable != null) {
                retryHandler.removeCallbacks(retryRunnable);
            }
            retryHandler = new Handler(Looper.getMainLooper());
            // Fires 20 s after the request if neither SDK callback has claimed done. It counts as
            // a failure in the same window as onError, but retries after 15 s and then 20 s.
            retryRunnable = new Runnable() {
                @Override public void run() {
                    if (done.compareAndSet(false, true)) {
                        getLoadingFlag().set(false);

                        AnalyticsLogger.INSTANCE.logAd("interstitial", "timeout", "pangle", 0, "Timeout 20s", null);

                        setAd(null);
                        ApartRecibio.adLoaded = false;

                        long now = System.currentTimeMillis();
                        if (now - getLastFailureTime() > 120_000L) {
                            setFailureCount(0);
                            setLastFailureTime(now);
                        }
                        setFailureCount(getFailureCount() + 1);

                        if (getFailureCount() <= 2) {
                            cancelTimers();
                            setTimeoutHandler(new Handler(Looper.getMainLooper()));
                            setTimeoutRunnable(() -> loadAd(adUnitId));

                            long delay = (getFailureCount() == 1) ? 15_000L : 20_000L;
                            getTimeoutHandler().postDelayed(getTimeoutRunnable(), delay);
                        }
                    }
                }
            };
            retryHandler.postDelayed(retryRunnable, 20_000L);
        }
    }


}
