/*
 * Receives the outcome of the InterstitialAd.load call started in loadAd. Its loaded flag is the
 * same object as loadAd's completed flag, which the 20-second timeout also uses, so only the first
 * of load success, load failure or timeout acts. Success publishes the ad, its load time and its
 * readiness, clears pending work and failure history, and attaches an InterstitialContentCallback
 * that keeps a reference back to this object. Failure counts toward the 2-minute window and may
 * schedule a retry.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import app.ads.AdManager;

import reina.valera.gratis1909.ApartRecibio;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    final AtomicBoolean loaded;
    /**
     * May be the application context, when loadAd replaced a finishing activity.
     */
    final Context context;
    final String adUnitId;

    InterstitialLoadCallback(AtomicBoolean loaded, Context context, String adUnitId) {
        this.loaded = loaded;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        // Does nothing if the timeout already fired, so a late ad is dropped.
        if (loaded.compareAndSet(false, true)) {
            // ✅ intentar cancelar timeout con seguridad
            if (InterstitialAdManager2.getTimeoutHandler() != null && InterstitialAdManager2.getTimeoutRunnable() != null) {
                // Cancels the timeout so it cannot clear the ad about to be stored.
                InterstitialAdManager2.getTimeoutHandler().removeCallbacks(InterstitialAdManager2.getTimeoutRunnable());
            }

            ApartRecibio.interstitialReady = true;
            ApartRecibio.interstitialLoadedAt = System.currentTimeMillis();
            InterstitialAdManager2.getLoading().set(false);
            InterstitialAdManager2.setAd(ad);
            InterstitialAdManager2.clearPending();
            // Also sets lastFailTime to 0, so the next failure starts a new window, because now
            // minus 0 is above 120,000 ms.
            InterstitialAdManager2.setFailCount(0);
            InterstitialAdManager2.setLastFailTime(0L);

            // Passing this lets retries after a failed show reuse context and adUnitId.
            ad.setFullScreenContentCallback(new InterstitialContentCallback(this, ad)
                    );
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        if (loaded.compareAndSet(false, true)) {
            // ✅ intentar cancelar timeout con seguridad
            if (InterstitialAdManager2.getTimeoutHandler() != null && InterstitialAdManager2.getTimeoutRunnable() != null) {
                InterstitialAdManager2.getTimeoutHandler().removeCallbacks(InterstitialAdManager2.getTimeoutRunnable());
            }

            InterstitialAdManager2.setAd(null);
            ApartRecibio.interstitialReady = false;

            long now = System.currentTimeMillis();
            if (now - InterstitialAdManager2.getLastFailTime() > 120_000) {
                InterstitialAdManager2.setFailCount(0);
                InterstitialAdManager2.setLastFailTime(now);
            }
            InterstitialAdManager2.setFailCount(InterstitialAdManager2.getFailCount() + 1);

            // Retries after 10 s, then after 15 s, and reconfigures the SDK only on the first
            // failure. A third failure within the window is logged with no retry.
            if (InterstitialAdManager2.getFailCount() <= 2) {
                InterstitialAdManager2.getLoading().set(false);
                InterstitialAdManager2.clearPending();
                InterstitialAdManager2.setRetryHandler(new Handler(Looper.getMainLooper()));
                InterstitialAdManager2.setRetryRunnable(() -> InterstitialAdManager2.loadAd(context, adUnitId));
                long delay = (InterstitialAdManager2.getFailCount() == 1) ? 10_000L : 15_000L;
                InterstitialAdManager2.getRetryHandler().postDelayed(InterstitialAdManager2.getRetryRunnable(), delay);
                if (InterstitialAdManager2.getFailCount() == 1) {
                    AdManager.configureSdk(context.getApplicationContext());
                }
            } else {
                // loading is freed in both branches so a later loadAd call can go ahead.
                InterstitialAdManager2.getLoading().set(false);
            }

            AnalyticsLogger.INSTANCE.logAd(
                    "interstitial",
                    "failed",
                    "admob",
                    error.getCode(),
                    error.getMessage(),
                    null
            );
        }
    }
}
