/*
 * Loads and shows one AdMob app-open ad from a lazily created singleton. The constructor registers
 * the manager for activity lifecycle callbacks, so activityRef follows the latest created, started
 * or resumed activity. That activity decides whether a loaded ad is kept, and the ad is shown on
 * it. loadAdFor requests an ad only when ads are allowed, the network is up, no fresh ad is held
 * and the cooldown has passed. showAd displays the ad only while it is fresh and the cooldown is
 * over. State is shared with other code through ApartRecibio static flags and a preference that
 * stores the last show time.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;
import app.core.AnalyticsLogger;

public class AppOpenAdManager implements Application.ActivityLifecycleCallbacks {
    /**
     * No-op listener put on an ad that is being dropped, so later SDK events no longer reach this
     * manager's handlers.
     */
    private static final FullScreenContentCallback emptyCallback = new FullScreenContentCallback() {};
    private final AppHelper timeUtil;
    /**
     * Despite its name, this guards overlapping show attempts: showAd sets it, and dismiss, show
     * failure or clearAd clear it. Load requests are guarded by ApartRecibio.appOpenLoading
     * instead.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final AtomicReference<AppOpenAd> adRef = new AtomicReference<>(null);
    private final String adUnitId;
    private final Context appContext;
    private final Application application;
    private final SharedPreferences prefs;
    /**
     * Held weakly so a finished activity is not kept alive; the lifecycle callbacks and loadAdFor
     * overwrite it.
     */
    private WeakReference<Activity> activityRef;
    private AppOpenAdManager() {
        this.timeUtil = AppHelper.INSTANCE;
        this.application = ApartRecibio.getApplication();
        this.appContext = application.getApplicationContext();
        // Registration happens once, because the holder creates exactly one instance.
        application.registerActivityLifecycleCallbacks(this);
        ApartRecibio.appOpenManagerCreated = true;
        this.adUnitId = appContext.getResources().getString(StringIds.admobAppOpenUnit);
        this.prefs = timeUtil.getPreferences(appContext);
    }

    /**
     * The holder class is initialised on the first call, and JVM class initialisation makes
     * creating the instance thread-safe.
     */
    public static AppOpenAdManager getInstance() {
        return AppOpenHolder.getInstance();
    }
    private AdRequest buildRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // The request gives up after 10000 ms, which is 10 seconds.
        adRequestBuilder.setHttpTimeoutMillis(10000);
        adRequestBuilder.addKeyword(this.appContext.getResources().getString(StringIds.appOpenKeyword));
        adRequestBuilder.setContentUrl(this.appContext.getResources().getString(StringIds.appOpenContentUrl));
        return adRequestBuilder.build();
    }
    private boolean canShow() {return hasFreshAd() && isCooldownOver();}
    /**
     * Drops the held ad and resets the show guard, but leaves appOpenReady and appOpenLoading as
     * they are.
     */
    public void clearAd() {
        AppOpenAd app = adRef.getAndSet(null);
        if(app != null) try{app.setFullScreenContentCallback(emptyCallback);}catch(Throwable ignored){}
        loading.set(false);
    }
    private AppOpenAd.AppOpenAdLoadCallback createLoadCallback(){
        return new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // Cleared before the splash check, so a later loadAdFor can request again whether
                // or not this ad is kept.
                ApartRecibio.appOpenLoading = false;
                Activity curActivity = activityRef != null ? activityRef.get() : null;
                Activity act = curActivity;
                // The ad is only kept while the splash activity is still in front
                if(act == null || act.isFinishing() || act.isDestroyed() || !act.getClass().getSimpleName().equals("SplashActivity")){adRef.set(ad);clearAd();return;}
                // The timestamp starts the freshness window that hasFreshAd checks.
                adRef.set(ad);
                ApartRecibio.admobOpenLoadedAt = new java.util.Date().getTime();ApartRecibio.appOpenReady = true;
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError){
                // On failure appOpenReady is left unchanged here.
                adRef.set(null);loading.set(false);ApartRecibio.appOpenLoading = false;
                AnalyticsLogger.INSTANCE.logAd("openapp", "failed", "admob", loadAdError.getCode(), loadAdError.getMessage(), null);
            }
        };
    }
    public interface DismissCallback{void onComplete();}
    private static abstract class AppOpenHolder{
        private static final AppOpenAdManager INSTANCE = new AppOpenAdManager();
        static AppOpenAdManager getInstance(){
            return INSTANCE;
        }
    }
    // Minimum time between two shown app-open ads
    private boolean isCooldownOver(){
        // Without preferences no last show time is known, so the cooldown counts as over.
        if(prefs == null) return true;
        long last = prefs.getLong("kdefraudRetin", 0L);
        // The gap is 120 minutes (7,200,000 ms), or 180 minutes (10,800,000 ms) when lowMemory is
        // set. If no show was ever recorded, last is 0 and the check passes.
        int min = ApartRecibio.lowMemory ? 180 : 120;
        long thr = (long)min*60*1000;long elapsed = System.currentTimeMillis() - last;
        return elapsed >= thr;
    }
    private boolean hasFreshAd(){
        // The age is checked against admobOpenLoadedAt, which onAdDismissedFullScreenContent
        // resets to 0.
        return adRef.get() != null && timeUtil.isWithinHours(4, ApartRecibio.admobOpenLoadedAt);
    }
    public void loadAdFor(final Activity activity){
        // A null activity keeps the previously tracked reference.
        if(activity != null) activityRef = new WeakReference<>(activity);
        boolean canLoadAd = ApartRecibio.adsAllowed && AppUtils.INSTANCE.isNetworkAvailable(this.appContext);
        if(!canLoadAd) return;
        if(hasFreshAd()) {ApartRecibio.appOpenReady = true;return;}
        // Readiness is reported without a request, and during the cooldown no ad is held at all.
        if(!isCooldownOver()) {ApartRecibio.appOpenReady = true;return;}
        // PangleAppOpenManager checks the same static flag, so at most one app-open request from
        // either network is in flight.
        if(!ApartRecibio.appOpenLoading){
            ApartRecibio.appOpenLoading = true;
            AdRequest request = buildRequest();
            AppOpenAd.load(application, adUnitId, request, createLoadCallback());
        }
    }
    public void show(final DismissCallback callback){showAd(callback);}
    private void showAd(final DismissCallback callback){
        // When skipping, the completion is posted to the main thread and the ad is discarded.
        if(ApartRecibio.skipAppOpen){new Handler(Looper.getMainLooper()).post(callback::onComplete);clearAd();return;}
        // A second concurrent call returns without ever running its callback.
        if(!loading.compareAndSet(false,true)) return;
        // The guard is released here so a later call can try again.
        if(!canShow()){new Handler(Looper.getMainLooper()).post(callback::onComplete);loading.set(false);return;}
        // The callback is held weakly; if it has been collected, no completion runs.
        final AppOpenAd ad = adRef.get();final Activity activity = getActivityRef();final WeakReference<DismissCallback> callbackRef = new WeakReference<>(callback);
        ad.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdDismissedFullScreenContent(){
                try{ad.setFullScreenContentCallback(emptyCallback);}catch(Throwable ignored){}
                adRef.set(null);loading.set(false);ApartRecibio.notifyPending = true;ApartRecibio.appOpenReady = false;
                DismissCallback cb = callbackRef.get();if(cb!=null) cb.onComplete();
                // This runs after the callback, so the next hasFreshAd sees no loaded time.
                ApartRecibio.admobOpenLoadedAt = 0;
                AnalyticsLogger.INSTANCE.logAd("openapp", "closed", "admob", 0, "", null);
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError){
                try{ad.setFullScreenContentCallback(emptyCallback);}catch(Throwable ignored){}
                adRef.set(null);loading.set(false);ApartRecibio.appOpenReady = false;
                DismissCallback cb = callbackRef.get();if(cb!=null) cb.onComplete();
                AnalyticsLogger.INSTANCE.logAd("openapp", "failed", "admob", adError.getCode(), adError.getMessage(), null);
            }
            @Override
            public void onAdShowedFullScreenContent(){
                ApartRecibio.notifyPending = true;ApartRecibio.appOpenReady = false;
                // Recording the show time starts the cooldown that isCooldownOver measures.
                if(prefs != null) prefs.edit().putLong("kdefraudRetin", System.currentTimeMillis()).apply();
            }
            @Override
            public void onAdClicked() {
                AnalyticsLogger.INSTANCE.logAd("openapp", "clicked", "admob", 0, "", null);
            }
        });
        // The ad is shown on whichever activity the lifecycle callbacks tracked last.
        if(activity != null){ad.show(activity);}
        else{
            // With no activity the ad is dropped and the caller is still completed.
            DismissCallback cb = callbackRef.get();
            if(cb != null){ new Handler(Looper.getMainLooper()).post(() -> cb.onComplete());}
            clearAd();
        }
    }
    private Activity getActivityRef(){return activityRef != null ? activityRef.get() : null;}
    @Override
    public void onActivityCreated(Activity activity,Bundle b){activityRef = new WeakReference<>(activity);}
    @Override
    public void onActivityDestroyed(Activity activity){if(activityRef != null && activityRef.get() == activity) activityRef = null;}
    @Override
    public void onActivityPaused(Activity activity){}
    @Override
    public void onActivityResumed(Activity activity){activityRef = new WeakReference<>(activity);}
    @Override
    public void onActivitySaveInstanceState(Activity activity,Bundle b){}
    @Override
    public void onActivityStarted(Activity activity){activityRef = new WeakReference<>(activity);}
    @Override
    public void onActivityStopped(Activity activity){}
}
