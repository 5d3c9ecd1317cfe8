/*
 * Loads and shows Pangle app-open ads from a singleton that works alongside AppOpenAdManager.
 * loadAd requests an ad with a 10-second timeout unless ads are off, there is no network, an
 * app-open request from either manager is pending, or a fresh ad is already held. A loaded ad is
 * kept only if setActivity last pointed at a live splash activity. showAd displays the held ad on
 * the given activity. The interaction listener attached at load time releases state on dismiss and
 * clears any AdMob app-open ad once this one shows.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;
import app.core.AnalyticsLogger;

public class PangleAppOpenManager {
    /**
     * Guards overlapping showAd calls; it stays set after a show until onAdDismissed, onError or
     * clearAd resets it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final AtomicReference<PAGAppOpenAd> adRef = new AtomicReference<>(null);
    /**
     * Only setActivity assigns this and clearAd nulls it, so after an ad is dropped later loads
     * are also dropped until setActivity is called again.
     */
    private WeakReference<Activity> activityRef;
    private PangleAppOpenManager() {}
    public static PangleAppOpenManager getInstance(){return PangleHolder.getInstance();}

    private boolean hasFreshAd() {
        return adRef.get() != null && AppHelper.INSTANCE.isWithinHours(4, ApartRecibio.pangleOpenLoadedAt);
    }

    public void loadAd(Context context){
        // A null context falls back to the application context; if that is also null, nothing is
        // loaded.
        Context appContext = context == null ? ApartRecibio.getAppContext() : context;
        if(appContext == null) return;
        boolean canLoadAd = AppUtils.INSTANCE.isNetworkAvailable(appContext) && ApartRecibio.adsAllowed;
        if(!canLoadAd) return;
        // This flag is shared with AppOpenAdManager and cleared in both of this request's
        // callbacks.
        if(ApartRecibio.appOpenLoading) return;
        if(hasFreshAd()) {ApartRecibio.appOpenReady = true;return;}
        ApartRecibio.appOpenLoading = true;
        PAGAppOpenRequest request = new PAGAppOpenRequest();
        request.setTimeout(10000);
        PAGAppOpenAd.loadAd(appContext.getResources().getString(StringIds.pangleAppOpenUnit), request, new PAGAppOpenAdLoadListener() {
                    @Override
                    public void onAdLoaded(PAGAppOpenAd ad) {
                        ApartRecibio.appOpenLoading = false;
                        Activity curActivity = activityRef != null ? activityRef.get() : null;
                        Activity act = curActivity;
                        // The ad is only kept while the splash activity is still in front
                        if (act == null || act.isFinishing() || act.isDestroyed() || !act.getClass().getSimpleName().equals("SplashActivity")) {adRef.set(ad);clearAd();return;}
                        adRef.set(ad);
                        // The timestamp starts the freshness window; onAdDismissed resets it to 0.
                        ApartRecibio.pangleOpenLoadedAt = new java.util.Date().getTime();
                        ApartRecibio.appOpenReady = true;
                        ad.setAdInteractionListener(new PAGAppOpenAdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                AnalyticsLogger.INSTANCE.logAd("openapp", "clicked", "pangle", 0, "", null);
                            }
                            @Override
                            public void onAdDismissed() {
                                adRef.set(null);
                                loading.set(false);
                                ApartRecibio.notifyPending = true;
                                ApartRecibio.appOpenReady = false;
                                ApartRecibio.pangleOpenLoadedAt = 0;
                                AnalyticsLogger.INSTANCE.logAd("openapp", "closed", "pangle", 0, "", null);
                            }
                            @Override
                            public void onAdShowed() {
                                ApartRecibio.notifyPending = true;
                                ApartRecibio.appOpenReady = false;
                                // Only one app-open ad is kept, so any held AdMob ad is released.
                                AppOpenAdManager.getInstance().clearAd();
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {
                        // Unlike the AdMob failure path, an error marks appOpenReady true even
                        // though no ad is held.
                        adRef.set(null);loading.set(false);ApartRecibio.appOpenLoading = false;ApartRecibio.appOpenReady = true;
                        AnalyticsLogger.INSTANCE.logAd("openapp", "failed", "pangle", i, s, null);
                    }
                });
    }
    public void showAd(Activity activity){
        // An unusable activity is ignored without changing any state.
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        boolean canShowAd = !ApartRecibio.skipAppOpen;
        // When skipping, the held ad is discarded.
        if(!canShowAd) {clearAd();return;}
        if(!loading.compareAndSet(false,true)) return;
        PAGAppOpenAd ad = adRef.get();
        boolean canDisplayAd = ad != null && hasFreshAd();
        // The guard is released only when nothing is shown; after ad.show it stays set until
        // dismissal.
        if(!canDisplayAd) {loading.set(false);return;}
        ad.show(activity);
    }
    public void clearAd() {
        PAGAppOpenAd ad = adRef.getAndSet(null);
        // Detaching the listener stops a discarded ad's events from changing shared flags.
        if (ad != null) ad.setAdInteractionListener(null);
        loading.set(false);
        activityRef = null;
    }
    public void setActivity(Activity activity){activityRef = new WeakReference<>(activity);}
    /**
     * Holder class that creates the single instance on first access.
     */
    private static abstract class PangleHolder { private static final PangleAppOpenManager INSTANCE = new PangleAppOpenManager(); static PangleAppOpenManager getInstance(){return INSTANCE;} }
}
