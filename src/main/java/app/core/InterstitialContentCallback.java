/*
 * Handles display events of one loaded interstitial and feeds them back into
 * InterstitialAdManager2's static state. Dismiss, show failure and click release the showing flag
 * taken in showAd. Dismiss and show failure also clear the stored ad and swap the ad's callback
 * for the manager's empty one, so later events from that ad change no state. Show failures use the
 * same 2-minute failure window as loads, and they retry through loadAd with the context and unit
 * id held by the load callback.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.ads.AdManager;

import reina.valera.gratis1909.ApartRecibio;

class InterstitialContentCallback extends FullScreenContentCallback {
    /**
     * Supplies context and adUnitId for the retries after a failed show.
     */
    final InterstitialLoadCallback loadCallback;
    final InterstitialAd ad;

    InterstitialContentCallback(InterstitialLoadCallback loadCallback, InterstitialAd ad) {
        this.loadCallback = loadCallback;
        this.ad = ad;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Dismissal frees loading but schedules no new load; the next ad needs a fresh loadAd
        // call.
        ad.setFullScreenContentCallback(InterstitialAdManager2.getContentCallback());
        InterstitialAdManager2.setAd(null);
        ApartRecibio.interstitialReady = false;
        InterstitialAdManager2.getLoading().set(false);
        InterstitialAdManager2.getShowing().set(false);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        ad.setFullScreenContentCallback(InterstitialAdManager2.getContentCallback());
        InterstitialAdManager2.setAd(null);
        ApartRecibio.interstitialReady = false;
        InterstitialAdManager2.getShowing().set(false);

        long now = System.currentTimeMillis();
        if (now - InterstitialAdManager2.getLastFailTime() > 120_000) {     // 2 min
            InterstitialAdManager2.setFailCount(0);                       // reset si pasaron 2min
            InterstitialAdManager2.setLastFailTime(now);
        }
        InterstitialAdManager2.setFailCount(InterstitialAdManager2.getFailCount() + 1);

        if (InterstitialAdManager2.getFailCount() <= 2) {
            InterstitialAdManager2.getLoading().set(false);                              // permite un nuevo intento
            InterstitialAdManager2.clearPending();                                     // cancela cualquier retry anterior
            InterstitialAdManager2.setRetryHandler(new Handler(Looper.getMainLooper()));
            InterstitialAdManager2.setRetryRunnable(() -> InterstitialAdManager2.loadAd(loadCallback.context, loadCallback.adUnitId));
            // Retries 10 s after the first failure in the window and 15 s after the second; a
            // third failure within 2 minutes gets no retry. For example, a first failure with
            // lastFailTime at 0 resets the window, the count becomes 1, and the retry runs after
            // 10 s.
            long delay = (InterstitialAdManager2.getFailCount() == 1) ? 10_000L : 15_000L; // 10s luego 15s
            InterstitialAdManager2.getRetryHandler().postDelayed(InterstitialAdManager2.getRetryRunnable(), delay);
            // Solo en el primer fallo
            if (InterstitialAdManager2.getFailCount() == 1) {
                AdManager.configureSdk(loadCallback.context.getApplicationContext());
            }
        } else {
            // Beyond two failures only loading is freed, so a later loadAd call can still start.
            InterstitialAdManager2.getLoading().set(false);
        }

        AnalyticsLogger.INSTANCE.logAd(
                "interstitial",
                "failed",
                "admob",
                adError.getCode(),
                adError.getMessage(),
                null
        );
    }

    @Override
    public void onAdShowedFullScreenContent() {
        AppHelper.INSTANCE.onInterstitialShown();
    }

    /**
     * A click frees both flags and marks the ad not ready, but leaves the stored ad and its
     * callback in place.
     */
    @Override
    public void onAdClicked() {
        AnalyticsLogger.INSTANCE.logAd("interstitial", "clicked",
                "admob", 0, "", null);
        ApartRecibio.interstitialReady = false;
        InterstitialAdManager2.getLoading().set(false);
        InterstitialAdManager2.getShowing().set(false);
    }
}
