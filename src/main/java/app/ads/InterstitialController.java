/*
 * Carries out interstitial and banner display decisions, using global flags in ApartRecibio.
 * showInterstitial takes a type number from BannerAdManager.handleInterstitialShow. It either
 * stops under one of its gating conditions, tries InterstitialAdManager and InterstitialAdManager2
 * in an order set by the type, or falls back to opening the "r/" path under the base-URL string in
 * a custom tab. showBanner throttles repeat requests per activity class, picks a native layout
 * mode on BannerAdManager per screen, resets ad failure counters after 30 s, and dispatches on the
 * natives count to AdManager, AdController or AdWebLoader.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Date;

import app.StringIds;
import app.ViewIds;
import app.LayoutIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;
import app.core.InterstitialAdManager;
import app.core.InterstitialAdManager2;
import app.core.SpeedProbe;

public class InterstitialController {
    /**
     * Maps an activity's local class name to the time in ms of its last SDK-path banner request.
     * It is a raw map, so values are cast back to Long on read.
     */
    private final ConcurrentHashMap lastShownTimes = new ConcurrentHashMap();

    // Lazy initialization of instance
    public static InterstitialController getInstance() {
        return ControllerHolder.getInstance();
    }

    /**
     * A set skipNextInter consumes exactly one call and is then cleared.
     */
    public void showInterstitial(boolean hasClick, int interType, Context ctx, AppCompatActivity activity) {
        if (ctx == null) return;

        if (ApartRecibio.skipNextInter) {
            ApartRecibio.skipNextInter = false;
            return;
        }

        AppUtils appUtils = AppUtils.instance;
        // noticeShown is set before the gating checks, so even a call that shows nothing puts
        // handleInterstitialShow into its show-on-every-call branch.
        ApartRecibio.noticeShown = true;
        String urlPath = ctx.getString(StringIds.baseUrl) + "r/";

        // On any gating condition, the process exits if AppUtils reports the app is exiting.
        // Otherwise the "ShowInter" event is logged only while resumeCount is 0.
        if (!appUtils.isNetworkAvailable(ctx) || !ApartRecibio.consentAdsStarted || !ApartRecibio.consentReady ||
                hasClick || !ApartRecibio.adsAllowed || ApartRecibio.interBlocked) {
            if (appUtils.isExitingApp(ctx)) {
                System.exit(0);
            }
            if (ApartRecibio.resumeCount.get() == 0) {
                AppHelper.instance.logEvent(ctx, "ShowInter");
            }
            return;
        }

        BannerAdManager bannerAdManager = BannerAdManager.getInstance();

        // Type 0 behaves like the gated path. Type 4 goes straight to the URL. Type 1 tries
        // InterstitialAdManager before InterstitialAdManager2. Type 2 tries them the other way
        // round. Any other type opens the URL. fallbackSuppressed blocks every URL fallback.
        switch (interType) {
            case 0:
                if (appUtils.isExitingApp(ctx)) {
                    System.exit(0);
                }
                if (ApartRecibio.resumeCount.get() == 0) {
                    AppHelper.instance.logEvent(ctx, "ShowInter");
                }
                break;
            case 4:
                if (!ApartRecibio.fallbackSuppressed) {
                    CustomTabLauncher.INSTANCE.openUrl(ctx, urlPath);
                }
                break;
            case 1:
                if (!ApartRecibio.adManagerLoading && appUtils.isNetworkAvailable(ctx)) {
                    // Schedules AdManager loading 20 s later unless it is already loading.
                    bannerAdManager.scheduleAdLoad(ctx, 20000);
                }
                if (!InterstitialAdManager.showAd(ctx, activity) && !InterstitialAdManager2.showAd(ctx, activity)
                        && !ApartRecibio.fallbackSuppressed) {
                    CustomTabLauncher.instance.openUrl(ctx, urlPath);
                }
                break;
            case 2:
                if (!ApartRecibio.featureEnabled && appUtils.isNetworkAvailable(ctx)) {
                    bannerAdManager.scheduleBannerLoad(ctx, 50);
                }
                if (InterstitialAdManager2.showAd(ctx, activity)) {
                    return;
                }
                if (InterstitialAdManager.showAd(ctx, activity)) {
                    return;
                }
                if (!ApartRecibio.fallbackSuppressed) {
                    CustomTabLauncher.instance.openUrl(ctx, urlPath);
                }
                break;
            default:
                if (!ApartRecibio.fallbackSuppressed) {
                    CustomTabLauncher.instance.openUrl(ctx, urlPath);
                }
                break;
        }
    }

    /**
     * Requires a non-null layout, context and activity.
     */
    public void showBanner(Context ctx, AppCompatActivity activity, boolean clearOnShow, FrameLayout layout,
                           BannerAdManager bannerAdManager, AdController adController, AdManager adManager) {
        if (layout == null || ctx == null || activity == null) return;

        String className = activity.getLocalClassName();
        long currentTime = System.currentTimeMillis();

        // For example, a request at 1000 ms followed by one at 4000 ms for the same screen differ
        // by 3000, so the web loader is used. The stored time is not updated on this path, so the
        // window counts from the last SDK-path request.
        Long lastShownTime = (Long) lastShownTimes.get(className);
        if (lastShownTime != null && currentTime - lastShownTime < 5000) {
            AdWebLoader.instance.showAd(ctx, activity, layout);
            return;
        }

        if (!AppUtils.instance.isNetworkAvailable(ctx) || !ApartRecibio.consentReady || !ApartRecibio.adsAllowed) {
            return;
        }

        // A lastRttMs of 0 means no measurement, so only a measured round trip above 5000 ms, with
        // the notice disabled, switches to the web loader.
        if (SpeedProbe.lastRttMs != 0 && !ApartRecibio.noticeEnabled && SpeedProbe.lastRttMs > 5000) {
            AdWebLoader.instance.showAd(ctx, activity, layout);
            return;
        }

        // The time is recorded only after the network, consent and ads-allowed checks pass.
        lastShownTimes.put(className, System.currentTimeMillis());
        ApartRecibio.bannerRequested = true;

        // Determine layout mode based on activity
        if (className.equals("allibjs.DefiePerdon")) {
            bannerAdManager.setMode(LayoutIds.nativeDetail);
        } else if (className.equals("HomeActivity")) {
            // A mainLayoutMode of 1 selects the large layout, and every other value selects the
            // main layout.
            if (ApartRecibio.mainLayoutMode == 1) {
                bannerAdManager.setMode(LayoutIds.nativeLarge);
            } else if (ApartRecibio.mainLayoutMode == 2) {
                bannerAdManager.setMode(LayoutIds.nativeMain);
            } else {
                bannerAdManager.setMode(LayoutIds.nativeMain);
            }
        } else if (className.equals("allibjs.EsforzMurio")) {
            // Takes the first threshold that screenSize does not exceed. For example, 300 is above
            // 250 but within 320, so it gets nativeMedium.
            if (ApartRecibio.screenSize <= 160) {
                bannerAdManager.setMode(LayoutIds.nativeTiny);
            } else if (ApartRecibio.screenSize <= 210) {
                bannerAdManager.setMode(LayoutIds.nativeSmall);
            } else if (ApartRecibio.screenSize <= 250) {
                bannerAdManager.setMode(LayoutIds.nativeCompact);
            } else if (ApartRecibio.screenSize <= 320) {
                bannerAdManager.setMode(LayoutIds.nativeMedium);
            } else if (ApartRecibio.screenSize <= 450) {
                bannerAdManager.setMode(LayoutIds.nativeLarge);
            } else if (ApartRecibio.screenSize <= 650) {
                bannerAdManager.setMode(LayoutIds.nativeTall);
            } else {
                bannerAdManager.setMode(LayoutIds.nativeFull);
            }
        }

        // clearOnShow is stored on the shared AdWebLoader instance, so it applies to that loader's
        // later shows too.
        AdWebLoader.instance.clearOnShow = clearOnShow;
        int natCount = bannerAdManager.getNativesCount(ctx);
        bannerAdManager.setLayout(layout);

        // Check if enough time has passed since last failure
        if (System.currentTimeMillis() - AdController.nativeAdLastFailTime > 30000) {
            // A failure time of 0 makes the difference huge, so the reset runs on every call until
            // a failure is recorded. A failure 31 s ago re-enables native ads.
            AdController.nativeAdFailures = 0;
            AdController.nativeAdLastFailTime = 0;
            ApartRecibio.nativeAllowed = true;
        }

        if (System.currentTimeMillis() - AdController.bannerAdLastFailTime > 30000) {
            AdController.bannerAdFailures = 0;
            AdController.bannerAdLastFailTime = 0;
            ApartRecibio.bannerAllowed = true;
        }

        // Values other than 0 to 4 request nothing, but the banner time is still recorded below.
        switch (natCount) {
            case 0:
                // Banner disabled: remove it
                if (bannerAdManager.getLayout() != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    bannerAdManager.getLayout().removeAllViews();
                    bannerAdManager.getLayout().setVisibility(View.GONE);
                }
                if (activity.getLocalClassName().equals("allibjs.DefiePerdon")) {
                    // On the DefiePerdon screen, the content layout's padding is zeroed along with
                    // the hidden banner.
                    LinearLayout ll = (LinearLayout) activity.findViewById(ViewIds.contentLayout);
                    if (ll != null) {
                        ll.setPadding(0, 0, 0, 0);
                    }
                }
                break;
            case 1:
                try {
                    adManager.requestNative(ctx, activity, layout, bannerAdManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 2:
                if (ApartRecibio.nativeAllowed) {
                    adController.requestNative(ctx, activity, layout, adManager, bannerAdManager);
                } else if (ApartRecibio.bannerAllowed) {
                    adController.requestBanner(ctx, activity, layout, adManager, bannerAdManager);
                } else {
                    // When both native and banner are blocked by recent failures, AdManager's
                    // native request is the fallback.
                    adManager.requestNative(ctx, activity, layout, bannerAdManager);
                }
                break;
            case 3:
                AdWebLoader.instance.showAd(ctx, activity, layout);
                break;
            case 4:
                if (ApartRecibio.bannerAllowed) {
                    adController.requestBanner(ctx, activity, layout, adManager, bannerAdManager);
                } else if (ApartRecibio.nativeAllowed) {
                    adController.requestNative(ctx, activity, layout, adManager, bannerAdManager);
                } else {
                    adManager.requestNative(ctx, activity, layout, bannerAdManager);
                }
                break;
        }

        ApartRecibio.lastBannerTime = new Date().getTime();
    }

    // Lazy initialization holder
    private InterstitialController() {}

    private abstract static class ControllerHolder {
        /**
         * The holder class creates the single instance when it is first used.
         */
        private static final InterstitialController INSTANCE = new InterstitialController();

        static InterstitialController getInstance() {
            return INSTANCE;
        }
    }
}
