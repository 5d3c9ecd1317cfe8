/*
 * Chooses and loads the ad shown in a FrameLayout slot, switching between a native ad, a banner
 * and a web ad from AdWebLoader. initialize starts the mobile ads SDK once and sets a ready flag,
 * then calls registered RefreshListener callbacks. requestNative and requestBanner both need that
 * flag, and otherwise hand off to each other or to AdManager.requestNative. Each load arms a
 * main-thread timeout, and a per-request AtomicBoolean lets only the first of loaded, failed or
 * timed out act. Static failure counters and loading flags are shared by every call, and release
 * cancels timeouts, detaches listeners and destroys the current native ad.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ColorIds;
import app.StringIds;
import app.ViewIds;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.InterstitialAdManager2;

import reina.valera.gratis1909.ApartRecibio;

import com.android.volley.toolbox.ImageLoader;

/**
 * One shared instance comes from getInstance. Its fields hold the current native ad, its attach
 * listener and the pending timeout and cleanup tasks, which the package-private static accessors
 * below expose to NativeAdLoadedListener and AttachStateListener.
 */
public class AdController {
    /**
     * Set while a native or banner load is in flight, so a second request returns early; the
     * load's outcome paths set it back to false.
     */
    private static final AtomicBoolean isNativeAdLoading = new AtomicBoolean(false);
    private static final AtomicBoolean isBannerAdLoading = new AtomicBoolean(false);
    /**
     * IS_INIT_STARTED guards MobileAds.initialize and is never reset here, so initialization
     * starts at most once per process. IS_SDK_READY flips once in notifyListeners and is checked
     * by requestNative, requestBanner and showAppOpen.
     */
    public static final AtomicBoolean IS_INIT_STARTED = new AtomicBoolean(false);
    public static final AtomicBoolean IS_SDK_READY = new AtomicBoolean(false);
    /** The same two flags under the names other classes read them by. */
    public static final AtomicBoolean initStarted = IS_INIT_STARTED;
    public static final AtomicBoolean sdkReady = IS_SDK_READY;

    /**
     * These hold consecutive failure counts and the time of the last failure in milliseconds. More
     * than 3 failures sends requests to the web ad, and a loaded ad or an impression resets them
     * to 0.
     */
    public static int nativeAdFailures = 0;
    public static int bannerAdFailures = 0;
    public static long nativeAdLastFailTime = 0;
    public static long bannerAdLastFailTime = 0;

    /**
     * The reference is weak so this singleton does not keep the ad alive. release and
     * NativeAdLoadedListener destroy the referenced ad before dropping or replacing it.
     */
    private WeakReference<NativeAd> nativeAdRef = new WeakReference<>(null);
    /**
     * Runs the delayed detach cleanup that AttachStateListener posts; release removes that task
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View.OnAttachStateChangeListener attachListener;
    private Runnable detachRetryTask;
    /**
     * Each new load removes the previous timeout runnable before replacing both the handler and
     * the runnable, so only the latest request can time out.
     */
    private Handler nativeAdTimeoutHandler;
    private Runnable nativeAdTimeoutRunnable;
    private Handler bannerAdTimeoutHandler;
    private Runnable bannerAdTimeoutRunnable;

    /**
     * Weak references let a registered screen be collected. Entries are called only once, when the
     * SDK becomes ready, and the list is then cleared.
     */
    private static final List<WeakReference<RefreshListener>> listeners = new ArrayList<>();

    private final AppHelper settings = AppHelper.INSTANCE;

    private AdController() {
    }

    public static AdController getInstance() {
        return InstanceHolder.get();
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Duplicates are not checked, so a listener registered twice is called twice on readiness.
     */
    public static void register(RefreshListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * This also prunes entries whose listener has been collected; with a null argument, only those
     * collected entries are removed.
     */
    public static void unregister(RefreshListener listener) {
        listeners.removeIf(ref -> isStaleOrSame(listener, ref));
    }

    public static boolean isStaleOrSame(RefreshListener listener, WeakReference<RefreshListener> ref) {
        RefreshListener existing = ref.get();
        return existing == null || existing == listener;
    }

    static WeakReference<NativeAd> getNativeAdRef(AdController controller) {
        return controller.nativeAdRef;
    }

    static void setNativeAdRef(AdController controller, WeakReference<NativeAd> ref) {
        controller.nativeAdRef = ref;
    }

    static Handler getNativeHandler(AdController controller) {
        return controller.nativeAdTimeoutHandler;
    }

    static Runnable getNativeTimeoutTask(AdController controller) {
        return controller.nativeAdTimeoutRunnable;
    }

    static Handler getMainHandler(AdController controller) {
        return controller.mainHandler;
    }

    static View.OnAttachStateChangeListener getAttachListener(AdController controller) {
        return controller.attachListener;
    }

    static void setAttachListener(AdController controller, View.OnAttachStateChangeListener listener) {
        controller.attachListener = listener;
    }

    static AppHelper getSettings(AdController controller) {
        return controller.settings;
    }

    static Runnable getDetachRetryTask(AdController controller) {
        return controller.detachRetryTask;
    }

    static void setDetachRetryTask(AdController controller, Runnable task) {
        controller.detachRetryTask = task;
    }

    static AtomicBoolean getNativeLoading() {
        return isNativeAdLoading;
    }

    /**
     * A null context falls back to the application context. If the feature flag is off, the SDK is
     * already ready or there is no network, it returns before marking the start, so a later call
     * can try again. The compareAndSet then lets only the first caller start initialization.
     */
    public void initialize(Context context) {
        Context appContext = context != null ? context : ApartRecibio.getAppContext();
        if (appContext == null) return;
        // Verificar featureEnabled antes de inicializar
        if (!ApartRecibio.featureEnabled || IS_SDK_READY.get()) return;
        if (!AppUtils.INSTANCE.isNetworkAvailable(appContext)) return;
        if (IS_INIT_STARTED.compareAndSet(false, true)) {
            // Marks the SDK ready after 3 seconds even if initialization has not reported
            // completion yet. Whichever of this task and the completion callback runs first wins
            // inside notifyListeners.
            new Handler(Looper.getMainLooper()).postDelayed(this::notifyListenersLater, 3000);
            MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus status) {
                    notifyListeners();
                }
            });
        }
    }

    private void notifyListenersLater() {
        notifyListeners();
    }

    /**
     * Returns false when the ready flag was already set, so the second of the two triggers does
     * nothing. Listeners run on the main thread from a copy, so a callback that registers or
     * unregisters does not disturb the loop. Listeners added during those callbacks are dropped by
     * the clear that follows.
     */
    private boolean notifyListeners() {
        if (!IS_SDK_READY.compareAndSet(false, true)) return false;
        if (!listeners.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                List<WeakReference<RefreshListener>> copy = new ArrayList<>(listeners);
                for (WeakReference<RefreshListener> ref : copy) {
                    RefreshListener l = ref.get();
                    if (l != null) l.onRefresh();
                }
                listeners.clear();
            });
        }
        return true;
    }

    /**
     * Timeouts are cancelled first so a pending one cannot start a banner request afterwards. The
     * attach listener is removed before the native view is destroyed, so later detaches do not
     * re-enter release through AttachStateListener. Both loading flags end false, so the next
     * request can start.
     */
    public void release(BannerAdManager bam, Activity activity) {
        if (nativeAdTimeoutHandler != null && nativeAdTimeoutRunnable != null) {
            nativeAdTimeoutHandler.removeCallbacks(nativeAdTimeoutRunnable);
            nativeAdTimeoutHandler = null;
            nativeAdTimeoutRunnable = null;
        }
        if (bannerAdTimeoutHandler != null && bannerAdTimeoutRunnable != null) {
            bannerAdTimeoutHandler.removeCallbacks(bannerAdTimeoutRunnable);
            bannerAdTimeoutHandler = null;
            bannerAdTimeoutRunnable = null;
        }
        if (detachRetryTask != null) {
            mainHandler.removeCallbacks(detachRetryTask);
            detachRetryTask = null;
        }
        NativeAdView currentNativeAdView = bam.getNativeAdView();
        if (currentNativeAdView != null && attachListener != null) {
            try {
                currentNativeAdView.removeOnAttachStateChangeListener(attachListener);
            } catch (Exception ignored) {
            }
        }
        attachListener = null;

        // The weak reference may already be empty. Clearing it means the next
        // NativeAdLoadedListener finds no previous ad to destroy.
        NativeAd nativeAd = nativeAdRef.get();
        if (nativeAd != null) nativeAd.destroy();
        nativeAdRef.clear();

        if (bam.getNativeAdView() != null) bam.destroyNativeAd(activity);

        // Views are removed only while the activity is alive, but listenersReady is set whenever
        // the slot's first child was a native ad view.
        if (bam.getLayout() != null && bam.getLayout().getChildAt(0) instanceof NativeAdView) {
            if (activity != null
                    && !activity.isFinishing()
                    && !activity.isDestroyed()) {
                bam.getLayout().removeAllViews();
            }
            ApartRecibio.listenersReady = true;
        }
        isNativeAdLoading.set(false);
        isBannerAdLoading.set(false);
    }

    // Solicita un banner con el tamaño según la pantalla actual
    public void requestBanner(Context context, Activity activity, FrameLayout layout,
                              AdManager am, BannerAdManager bam) {
        if (context == null) return;

        // The counters reset only here, once 30 s have passed since the last failure, and that
        // call still shows the web ad. For example, with 4 failures and the last one 31000 ms ago,
        // both reset to 0 and AdWebLoader shows an ad; the next call then tries AdMob again.
        if (!ApartRecibio.useAdmob || bannerAdFailures > 3) {
            if (System.currentTimeMillis() - bannerAdLastFailTime > 30000L) {
                bannerAdFailures = 0;
                bannerAdLastFailTime = 0;
            }
            isBannerAdLoading.set(false);
            AdWebLoader.INSTANCE.showAd(context, activity, layout);
            return;
        }

        // EsforzMurio uses the alternate banner unit and every other activity uses the default
        // one. An empty id falls through to AdManager.requestNative below.
        String bannerId = activity.getLocalClassName().equals("allibjs.EsforzMurio")
                ? context.getResources().getString(StringIds.bannerUnitIdAlt)
                : context.getResources().getString(StringIds.bannerUnitId);

        // Verificar featureEnabled antes de cargar banner
        if (!ApartRecibio.featureEnabled || bannerId.isEmpty() || !IS_SDK_READY.get()) {
            isBannerAdLoading.set(false);
            am.requestNative(context, activity, layout, bam);
            return;
        }

        // Only one banner load runs at a time; a concurrent call returns with no fallback.
        if (!isBannerAdLoading.compareAndSet(false, true)) return;

        bam.setLayout(layout);
        if (!activity.isFinishing()
                && !activity.isDestroyed()
                && bam.getLayout() != null) {
            bam.getLayout().removeAllViews();
        }

        // The orientation is read now and captured by the posted runnable, so a rotation before
        // that runnable runs does not change the size chosen for this request.
        int orientation = context.getResources().getConfiguration().orientation;

        // The runnable is posted to the layout's queue so the slot's size is read on a later
        // main-thread pass rather than now. It is passed through bam.setRemoveCallback, and that
        // call's return value is what gets posted.
        if (activity.getLocalClassName().equals("allibjs.EsforzMurio")) {
            if (bam.getLayout() != null) {
                bam.getLayout().post(bam.setRemoveCallback(new Runnable() {
                    @Override
                    public void run() {
                        // 200 and 300 dp are fallbacks for when the layout was cleared before the
                        // runnable ran.
                        int heightDp = bam.getLayout() != null
                                ? settings.toDp(context, bam.getLayout().getHeight())
                                : 200;
                        int widthDp = bam.getLayout() != null
                                ? settings.toDp(context, bam.getLayout().getWidth())
                                : 300;
                        int barHeightDp = settings.toDp(context, settings.getBarHeight(context));
                        int finalHeight = heightDp - barHeightDp;
                        int finalWidth = widthDp;
                        // Portrait example: a slot 400 dp high and 360 dp wide with a 24 dp bar
                        // gives a height of 400 - 24 - 10 = 366 and a width of 360 - 70 = 290.
                        // Landscape subtracts the bar from the width instead: 300 dp high and 700
                        // dp wide gives a height of 300 - 70 = 230 and a width of 700 - (24 + 30)
                        // = 646.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            finalHeight = heightDp - 70;
                            finalWidth -= barHeightDp + 30;
                        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            finalHeight -= 10;
                            finalWidth -= 70;
                        }

                        // If either size is 0 or below, a full-width, auto-height size is used
                        // instead.
                        AdSize adSize = (finalWidth > 0 && finalHeight > 0)
                                ? new AdSize(finalWidth, finalHeight)
                                : new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);

                        loadBannerAd(context, activity, adSize, layout, bannerId, am, bam);
                    }
                }));
            } else {
                isBannerAdLoading.set(false);
            }
        } else if (activity.getLocalClassName().equals("HomeActivity")) {
            AdSize adSize;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                adSize = AdSize.MEDIUM_RECTANGLE;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adSize = AdSize.FULL_BANNER;
            } else {
                adSize = AdSize.BANNER;
            }
            loadBannerAd(context, activity, adSize, layout, bannerId, am, bam);
        } else if (activity.getLocalClassName().equals("allibjs.DefiePerdon")) {
            AdSize adSize = null;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                adSize = new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adSize = bam.getAdaptiveBannerSize(context, activity);
            } else {
                adSize = AdSize.BANNER;
            }
            loadBannerAd(context, activity, adSize, layout, bannerId, am, bam);
        } else {
            isBannerAdLoading.set(false);
        }
    }

    // Carga el banner con timeout de 10s
    private void loadBannerAd(final Context context, final Activity activity, AdSize bannerSize,
                              FrameLayout layout, String bannerId,
                              AdManager am, BannerAdManager bam) {
        if (context == null) return;

        // A slot with no window, or one that is not shown, is skipped with no fallback; only the
        // loading flag is released.
        if (layout == null
                || layout.getWindowToken() == null
                || !layout.isShown()) {
            isBannerAdLoading.set(false);
            return;
        }

        // Verificar flags antes de iniciar
        if (!ApartRecibio.featureEnabled
                || !ApartRecibio.useAdmob
                || bannerId.isEmpty()) {
            // The flags are checked again because the EsforzMurio path calls this method later,
            // from a posted runnable.
            isBannerAdLoading.set(false);
            try {
                am.requestNative(context, activity, layout, bam);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // Cancelar timeout anterior
        if (bannerAdTimeoutHandler != null && bannerAdTimeoutRunnable != null) {
            bannerAdTimeoutHandler.removeCallbacks(bannerAdTimeoutRunnable);
        }
        // A new handler is made for each load. bannerHandled is local to this request, so its
        // timeout, onAdLoaded and onAdFailedToLoad race only with each other, and the first to set
        // the flag decides the outcome.
        bannerAdTimeoutHandler = new Handler(Looper.getMainLooper());
        AtomicBoolean bannerHandled = new AtomicBoolean(false);

        // Timeout de 10s para carga de banner
        bannerAdTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // After 10 s with no result, this counts as a failure and falls back to
                // AdManager.requestNative. A load result that arrives later finds the flag set and
                // is ignored, so that AdView is never added.
                if (bannerHandled.compareAndSet(false, true)) {
                    isBannerAdLoading.set(false);
                    bannerAdFailures++;
                    bannerAdLastFailTime = System.currentTimeMillis();
                    try {
                        am.requestNative(context, activity, layout, bam);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        };
        bannerAdTimeoutHandler.postDelayed(bannerAdTimeoutRunnable, 10000L);

        // The AdView is stored in bam before it is configured, and the listener callbacks read it
        // back from bam.
        AdView adView = new AdView(activity);
        bam.setAdView(adView);
        bam.getAdView().setAdSize(bannerSize);
        bam.getAdView().setAdUnitId(bannerId);

        AdRequest adRequest = new AdRequest.Builder().build();
        bam.setLayout(layout);

        // Only HomeActivity and EsforzMurio get the ad background color behind the banner.
        if (!activity.isFinishing()
                && !activity.isDestroyed()
                && (activity.getLocalClassName().equals("HomeActivity")
                || activity.getLocalClassName().equals("allibjs.EsforzMurio"))) {
            int color = activity.getColor(ColorIds.adBackground);
            bam.getLayout().setBackgroundColor(color);
        }

        bam.getAdView().loadAd(adRequest);
        bam.getAdView().setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner is added centered and filling the slot. The failure counters reset
                // here on load as well as on impression.
                if (bannerHandled.compareAndSet(false, true)) {
                    if (bannerAdTimeoutHandler != null) {
                        bannerAdTimeoutHandler.removeCallbacks(bannerAdTimeoutRunnable);
                    }
                    isBannerAdLoading.set(false);
                    bam.setLayout(layout);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER);

                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        bam.getLayout().addView(bam.getAdView(), params);
                    }
                    ApartRecibio.adShown = true;
                    bannerAdFailures = 0;
                    bannerAdLastFailTime = 0;
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Removes the AdView from the slot when present, logs the SDK error code and
                // message, counts the failure, clears bannerShown and hands over to
                // AdManager.requestNative.
                if (bannerHandled.compareAndSet(false, true)) {
                    if (bannerAdTimeoutHandler != null) {
                        bannerAdTimeoutHandler.removeCallbacks(bannerAdTimeoutRunnable);
                    }
                    isBannerAdLoading.set(false);
                    bam.setLayout(layout);
                    if (!activity.isFinishing()
                            && !activity.isDestroyed()
                            && bam.getAdView() != null) {
                        bam.getLayout().removeView(bam.getAdView());
                    }
                    AnalyticsLogger.INSTANCE.logAd("banner", "failed", "admob",
                            loadAdError.getCode(), loadAdError.getMessage(), null);
                    bannerAdFailures++;
                    bannerAdLastFailTime = System.currentTimeMillis();
                    ApartRecibio.bannerShown = false;
                    try {
                        am.requestNative(context, activity, layout, bam);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                // Impressions are not filtered by bannerHandled, so each one resets the counters
                // and the shown flags.
                bannerAdFailures = 0;
                bannerAdLastFailTime = 0;
                ApartRecibio.adShown = true;
                ApartRecibio.bannerShown = true;
                ApartRecibio.noAdShown = false;
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
                AnalyticsLogger.INSTANCE.logAd("banner", "clicked", "admob", 0, "", null);
            }

            @Override
            public void onAdClosed() {
                AnalyticsLogger.INSTANCE.logAd("banner", "closed", "admob", 0, "", null);
            }
        });
    }

    // Carga un anuncio nativo; si no es posible, recurre al banner
    public void requestNative(Context context, Activity activity, FrameLayout layout,
                              AdManager am, BannerAdManager bam) {
        if (context == null) return;
        // This flag is shared by the timeout, the failure listener and NativeAdLoadedListener,
        // which receives it as loading; the first of them to set it owns the outcome.
        final AtomicBoolean isDefaultAdHandled = new AtomicBoolean(false);

        // Once more than 3 native failures are counted, calls go to the web ad until a loaded
        // native ad or an impression resets the counter.
        if (!ApartRecibio.useAdmob || nativeAdFailures > 3) {
            AdWebLoader.INSTANCE.showAd(context, activity, layout);
            return;
        }

        // nativeId is only tested for emptiness here; the unit actually loaded is picked below by
        // activity and displayMode.
        String nativeId = activity.getLocalClassName().equals("allibjs.EsforzMurio")
                ? context.getResources().getString(StringIds.nativeUnitIdAlt)
                : context.getResources().getString(StringIds.nativeUnitId);

        // Verificar featureEnabled + sdk ready antes de cargar native
        if (!ApartRecibio.featureEnabled || nativeId.isEmpty() || !IS_SDK_READY.get()) {
            // This counts as a failure and tries the banner, and requestBanner may in turn call
            // AdManager.requestNative if the SDK is still not ready.
            isNativeAdLoading.set(false);
            if (nativeAdTimeoutHandler != null && nativeAdTimeoutRunnable != null) {
                nativeAdTimeoutHandler.removeCallbacks(nativeAdTimeoutRunnable);
            }
            nativeAdFailures++;
            nativeAdLastFailTime = System.currentTimeMillis();
            try {
                requestBanner(context, activity, layout, am, bam);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        if (!isNativeAdLoading.compareAndSet(false, true)) return;

        // Cancelar timeout anterior
        if (nativeAdTimeoutHandler != null && nativeAdTimeoutRunnable != null) {
            nativeAdTimeoutHandler.removeCallbacks(nativeAdTimeoutRunnable);
        }
        // A result that arrives after this 15 s timeout finds isDefaultAdHandled already set and
        // is ignored by NativeAdLoadedListener.
        nativeAdTimeoutHandler = new Handler(Looper.getMainLooper());

        nativeAdTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDefaultAdHandled.compareAndSet(false, true)) {
                    isNativeAdLoading.set(false);

                    AnalyticsLogger.INSTANCE.logAd("native", "timeout", "admob", 0, "Timeout 15s", null);

                    nativeAdFailures++;
                    nativeAdLastFailTime = System.currentTimeMillis();
                    ApartRecibio.adShown = false;
                    requestBanner(context, activity, layout, am, bam);
                }
            }
        };
        nativeAdTimeoutHandler.postDelayed(nativeAdTimeoutRunnable, 15_000);

        // Native ads are tried only when bam.getNatCount returns 1; any other value goes straight
        // to the banner request at the end.
        if (bam.getNatCount(context) == 1) {
            // A slot that is detached, not visible or in a finishing activity gets nothing: the
            // timeout is cancelled and no fallback runs.
            if (layout == null
                    || !layout.isAttachedToWindow()
                    || layout.getVisibility() != View.VISIBLE
                    || activity.isFinishing()) {
                isNativeAdLoading.set(false);
                if (nativeAdTimeoutHandler != null && nativeAdTimeoutRunnable != null) {
                    nativeAdTimeoutHandler.removeCallbacks(nativeAdTimeoutRunnable);
                }
                return;
            }

            AdLoader.Builder nativeAdLoaderBuilder;
            boolean mediaContent = true;

            // DefiePerdon, and HomeActivity in displayMode 2, use the default unit without media.
            // All others use the alternate unit with media.
            if (activity.getLocalClassName().equals("allibjs.DefiePerdon")
                    || (activity.getLocalClassName().equals("HomeActivity")
                    && ApartRecibio.displayMode == 2)) {
                nativeAdLoaderBuilder = new AdLoader.Builder(activity,
                        context.getResources().getString(StringIds.nativeUnitId));
                mediaContent = false;
            } else {
                nativeAdLoaderBuilder = new AdLoader.Builder(activity,
                        context.getResources().getString(StringIds.nativeUnitIdAlt));
            }

            // mediaContent is passed on so that populateNativeAd binds a MediaView only for the
            // alternate unit.
            nativeAdLoaderBuilder.forNativeAd(new NativeAdLoadedListener(this, isDefaultAdHandled, activity,
                    layout, bam, context, mediaContent));

            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions).build();
            nativeAdLoaderBuilder.withNativeAdOptions(adOptions);
            AdRequest.Builder adRequest = new AdRequest.Builder();

            nativeAdLoaderBuilder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Counts the failure the same way the timeout does, but also logs the SDK
                    // error code and message.
                    if (isDefaultAdHandled.compareAndSet(false, true)) {
                        if (nativeAdTimeoutHandler != null && nativeAdTimeoutRunnable != null) {
                            nativeAdTimeoutHandler.removeCallbacks(nativeAdTimeoutRunnable);
                        }
                        isNativeAdLoading.set(false);

                        AnalyticsLogger.INSTANCE.logAd("native", "failed", "admob",
                                loadAdError.getCode(), loadAdError.getMessage(), null);

                        nativeAdFailures++;
                        nativeAdLastFailTime = System.currentTimeMillis();
                        ApartRecibio.adShown = false;
                        requestBanner(context, activity, layout, am, bam);
                    }
                }

                @Override
                public void onAdImpression() {
                    // Reinicia los fallos al registrarse una impresión
                    nativeAdFailures = 0;
                    nativeAdLastFailTime = 0;
                    ApartRecibio.adShown = true;
                    ApartRecibio.noAdShown = false;
                }

                @Override
                public void onAdClicked() {
                    AnalyticsLogger.INSTANCE.logAd("native", "clicked", "admob", 0, "", null);
                }

                @Override
                public void onAdClosed() {
                    AnalyticsLogger.INSTANCE.logAd("native", "closed", "admob", 0, "", null);
                }
            }).build().loadAd(adRequest.build());
        } else {
            // Releases the flag and the timeout armed above, then requests a banner instead.
            isNativeAdLoading.set(false);
            if (nativeAdTimeoutHandler != null && nativeAdTimeoutRunnable != null) {
                nativeAdTimeoutHandler.removeCallbacks(nativeAdTimeoutRunnable);
            }
            requestBanner(context, activity, layout, am, bam);
        }
    }

    // Rellena la vista nativa y llama setNativeAd() al final
    public void populateNativeAd(NativeAd nativeAd, NativeAdView adView, boolean mediaContent) {
        if (nativeAd == null || adView == null) return;

        // The MediaView is bound only when media is requested and screenHeightDp is above 250, and
        // it is hidden when the ad has no media content. Otherwise it is left as inflated.
        if (mediaContent && ApartRecibio.screenHeightDp > 250) {
            MediaView mediaView = adView.findViewById(ViewIds.adMedia);
            if (mediaView != null) adView.setMediaView(mediaView);
            if (nativeAd.getMediaContent() != null) {
                if (mediaView != null) {
                    mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                    mediaView.setMediaContent(nativeAd.getMediaContent());
                }
            } else {
                if (mediaView != null) mediaView.setVisibility(View.GONE);
            }
        }

        // Asset views are registered on the NativeAdView before setNativeAd, which the SDK needs
        // in order to track clicks and impressions on them.
        TextView headlineView = adView.findViewById(ViewIds.adHeadline);
        adView.setHeadlineView(headlineView);

        TextView bodyView = adView.findViewById(ViewIds.adBody);
        adView.setBodyView(bodyView);

        Button ctaView = adView.findViewById(ViewIds.adCallToAction);
        adView.setCallToActionView(ctaView);

        ImageView icon = adView.findViewById(ViewIds.adIcon);
        adView.setIconView(icon);

        // --- ICONO ---
        ImageView iconView = (ImageView) adView.getIconView();
        // Icon sources are tried in this order: the icon's drawable, then its URI. Without an
        // icon, the first image's drawable is used, then that image's URI. With no images, the
        // icon is hidden.
        if (iconView != null) {
            if (nativeAd.getIcon() == null) {
                List<NativeAd.Image> images = nativeAd.getImages();
                if (!images.isEmpty() && images.get(0) != null) {
                    Drawable drawable = images.get(0).getDrawable();
                    if (drawable != null) {
                        iconView.setImageDrawable(drawable);
                    } else {
                        loadImageInto(images.get(0).getUri(), iconView); // usando helper
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                Drawable drawable = nativeAd.getIcon().getDrawable();
                if (drawable != null) {
                    iconView.setImageDrawable(drawable);
                    adView.getIconView().setVisibility(View.VISIBLE);
                } else {
                    loadImageInto(nativeAd.getIcon().getUri(), iconView); // usando helper
                }
            }
        }

        // --- HEADLINE ---
        headlineView = (TextView) adView.getHeadlineView();
        String headline = nativeAd.getHeadline();
        if (headlineView != null && headline != null) {
            headlineView.setText(headline);
        }

        // --- BODY ---
        bodyView = (TextView) adView.getBodyView();
        String body = nativeAd.getBody();
        String advertiser = nativeAd.getAdvertiser();
        // The body falls back to the advertiser and then to the headline. For example, an empty
        // body and a null advertiser show the headline in both views.
        if (bodyView != null) {
            bodyView.setVisibility(View.VISIBLE);
            if (body != null && !body.isEmpty()) {
                bodyView.setText(body);
            } else if (advertiser != null && !advertiser.isEmpty()) {
                bodyView.setText(advertiser);
            } else if (headline != null) {
                bodyView.setText(headline);
            }
        }

        // --- CTA ---
        ctaView = (Button) adView.getCallToActionView();
        String callToAction = nativeAd.getCallToAction();
        Context context = ApartRecibio.getAppContext();
        // A missing or empty call to action uses the default string resource, when an app context
        // is available.
        if (ctaView != null) {
            ctaView.setVisibility(View.VISIBLE);
            if (callToAction != null && !callToAction.isEmpty()) {
                ctaView.setText(callToAction);
            } else if (context != null) {
                ctaView.setText(context.getResources().getString(StringIds.defaultCallToAction));
            }
        }

        adView.setNativeAd(nativeAd);
    }

    // Carga imágenes desde Uri o URL
    private void loadImageInto(Uri uri, ImageView target) {
        // The target is hidden for a null URI, a URI without a scheme, or any scheme other than
        // file, content, http or https.
        if (uri == null) {
            target.setVisibility(View.GONE);
            return;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            target.setVisibility(View.GONE);
            return;
        }
        switch (scheme) {
            case "file":
            case "content":
                try {
                    target.setImageURI(uri);
                    target.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    target.setVisibility(View.GONE);
                }
                break;
            case "http":
            case "https":
                // Remote images go through the Volley ImageLoader from settings, with 0 as both
                // the default and the error resource. The view is made visible at once, before the
                // image arrives.
                ImageLoader loader = settings.getImageLoader();
                if (loader != null) {
                    loader.get(uri.toString(), ImageLoader.getImageListener(target, 0, 0));
                    target.setVisibility(View.VISIBLE);
                } else {
                    target.setVisibility(View.GONE);
                }
                break;
            default:
                target.setVisibility(View.GONE);
        }
    }

    /**
     * If any gate fails, AdManager.configureSdk runs instead of the load. Otherwise the app-open
     * ad is loaded through InterstitialAdManager2 with the application context.
     */
    public void showAppOpen(Context context, String appOpenId) {
        Context ctx = context != null ? context : ApartRecibio.getAppContext();
        if (ctx == null) return;

        if (!ApartRecibio.featureEnabled
                || !IS_SDK_READY.get()
                || ApartRecibio.skipAppOpen
                || appOpenId.isEmpty()) {
            AdManager.configureSdk(ctx);
            return;
        }
        InterstitialAdManager2.loadAd(ctx.getApplicationContext(), appOpenId);
    }

    /**
     * Holder idiom: the instance is created on the first call to get, and JVM class initialization
     * makes that happen only once, even across threads.
     */
    private abstract static class InstanceHolder {
        private static final AdController instance = new AdController();

        static AdController get() {
            return instance;
        }
    }
}
