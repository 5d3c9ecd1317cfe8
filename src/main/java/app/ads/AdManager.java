/*
 * Shows an ad in a caller-supplied FrameLayout. It tries a Pangle native ad first, then a Pangle
 * banner, and uses AdWebLoader's ad as the last fallback. On each Pangle path a load is guarded by
 * an AtomicBoolean and a timeout is posted to the main thread, and whichever of timeout, error or
 * load fires first handles the outcome. Per-kind failure counters and timestamps send callers
 * straight to the fallback after repeated failures, until a minute has passed. initSdk sets the
 * ApartRecibio flags that configureSdk and both request paths check, and release cancels pending
 * timeouts and frees the banner that both paths share.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGMediaView;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.StringIds;
import app.ViewIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.InterstitialAdManager;
import app.core.AppHelper;
import app.core.AnalyticsLogger;

import com.android.volley.toolbox.ImageLoader;

public class AdManager {
  /**
   * True while a native load is in flight. requestNative sets it by compareAndSet, and it is
   * cleared on timeout, error, load and release, so a second request made during a load returns
   * without doing anything.
   */
  private final AtomicBoolean nativeLoading = new AtomicBoolean(false);
  /**
   * Banner counterpart of nativeLoading. requestBanner also clears it on each path that falls back
   * or gives up before loading, so a later request is not blocked.
   */
  private final AtomicBoolean bannerLoading = new AtomicBoolean(false);
  /**
   * Most recent Pangle banner. requestBanner and requestNative destroy and clear it before
   * starting a new load, and release destroys it.
   */
  private PAGBannerAd bannerAd;
  /**
   * Kept in fields so that a newer request, the load listener or release can cancel the pending
   * native timeout.
   */
  private Handler nativeHandler;
  private Runnable nativeTimeoutTask;
  /**
   * Kept in fields so that a newer banner load, its listener or release can cancel the pending
   * banner timeout.
   */
  private Handler bannerHandler;
  private Runnable bannerTimeoutTask;
  /**
   * Failure count and time of the latest failure for each ad kind. A count above 3 routes requests
   * to the fallback, and a successful load sets both the count and the time back to 0.
   */
  private int nativeFailCount = 0;
  private int bannerFailCount = 0;
  private long nativeLastFailTime = 0;
  private long bannerLastFailTime = 0;

  /**
   * Holder idiom: class initialization creates the single AdManager the first time getInstance
   * reads INSTANCE.
   */
  private abstract static class InstanceHolder {
    private static final AdManager INSTANCE = new AdManager();
  }

  public static AdManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Builds the Pangle init config from the string resource app id and the package name, with debug
   * logging on. It uses the app context when given null, and returns null if neither context is
   * available.
   */
  private static PAGConfig buildConfig(Context context) {
    if (context == null) {
      context = ApartRecibio.getAppContext();
    }
    if (context == null) {
      return null;
    }
    return new PAGConfig.Builder()
      .appId(context.getResources().getString(StringIds.pangle_app_id))
      .setPackageName(context.getPackageName())
      .debugLog(true)
      .build();
  }

  /**
   * Starts an interstitial load only after Pangle init has both started and succeeded, and only
   * while ApartRecibio.interstitialLoaded is false, so repeated calls after a load do nothing.
   */
  public static void configureSdk(Context context) {
    if (context == null) {
      context = ApartRecibio.getAppContext();
    }
    if (
      context == null || !ApartRecibio.pangleInitStarted || !ApartRecibio.pangleInitialized || ApartRecibio.interstitialLoaded
    ) {
      return;
    }

    // An empty interstitial id in resources means no interstitial is requested.
    if (!context.getResources().getString(StringIds.pangle_interstitial_id).isEmpty()) {
      InterstitialAdManager.loadAd(context.getResources().getString(StringIds.pangle_interstitial_id));
    }
  }

  /**
   * Starts Pangle init once. It returns early if init already started or finished, if there is no
   * network, or if the app id resource is empty; the callback then records the result in
   * ApartRecibio.
   */
  public void initSdk(Context context) {
    if (context == null) {
      context = ApartRecibio.getAppContext();
    }
    if (
      context == null ||
        ApartRecibio.pangleInitStarted ||
        ApartRecibio.pangleInitialized ||
        !AppUtils.instance.isNetworkAvailable(context) ||
        context.getResources().getString(StringIds.pangle_app_id).isEmpty()
    ) {
      return;
    }
    // Set before the asynchronous init so that calls made while init is running return early.
    ApartRecibio.pangleInitStarted = true;
    PAGSdk.init(
      context,
      buildConfig(context),
      new PAGSdk.PAGInitCallback() {
        @Override
        public void success() {
          ApartRecibio.pangleInitialized = true;
        }

        @Override
        public void fail(int code, String msg) {
          // pangleInitStarted stays true here, so a later initSdk call still returns early after a
          // failed init.
          ApartRecibio.pangleInitialized = false;
          FirebaseCrashlytics.getInstance().recordException(
            new Exception("Pangle init fail: " + code)
          );
        }
      }
    );
  }

  /**
   * Loads a Pangle banner sized for the calling activity, or shows AdWebLoader's ad when failures
   * are too frequent, init has not started or a banner id resource is empty. Unrecognised
   * activities and a null activity get nothing.
   */
  public void requestBanner(
    Context context,
    Activity activity,
    FrameLayout layout,
    BannerAdManager bannerAdManager
  ) {
    if (context == null) {
      return;
    }
    // After more than 3 failures fall back for a minute before trying Pangle again
    if (bannerFailCount > 3) {
      // Example: the 4th failure at time t makes the count 4. A call at t+30s shows the web ad; a
      // call at t+61s resets both fields but still shows the web ad; the call after that tries
      // Pangle again.
      if (System.currentTimeMillis() - bannerLastFailTime > 60000) {
        {
          bannerFailCount = 0;
          bannerLastFailTime = 0;
        }
      }
      bannerLoading.set(false);
      AdWebLoader.instance.showAd(context, activity, layout);
      return;
    }

    // Both banner ids are required here, even though each branch below uses only one of them.
    if (
      !ApartRecibio.pangleInitStarted ||
        context.getResources().getString(StringIds.pangle_small_banner_id).isEmpty() ||
        context.getResources().getString(StringIds.pangle_banner_id).isEmpty()
    ) {
      bannerLoading.set(false);
      AdWebLoader.instance.showAd(context, activity, layout);
      return;
    }

    // Only one banner load at a time; a concurrent call is dropped without any fallback.
    if (!bannerLoading.compareAndSet(false, true)) {
      return;
    }

    // Frees the previous banner before replacing it, so its view does not stay attached alongside
    // the new one.
    if (getBannerAd() != null) {
      getBannerAd().destroy();
      setBannerAd(null);
    }
    bannerAdManager.setLayout(layout);
    if (
      activity != null &&
        !activity.isFinishing() &&
        !activity.isDestroyed() &&
        bannerAdManager.getLayout() != null
    ) {
      // The container is cleared only while the activity is alive, which avoids touching the views
      // of a finishing activity.
      bannerAdManager.getLayout().removeAllViews();
    }
    // Read now and captured by the posted runnable, so the size choice uses the orientation from
    // the time of the request.
    int configuration = context.getResources().getConfiguration().orientation;
    if (
      activity != null && activity.getLocalClassName().equals("allibjs.EsforzMurio")
    ) {
      if (bannerAdManager.getLayout() != null) {
        // Measure the container once it is laid out, then pick the banner size
        bannerAdManager
          .getLayout()
          .post(
            bannerAdManager.setRemoveCallback(
              () -> {
                // Fallback values used if the container is gone when the runnable runs; the layout
                // is re-read because it can change before the post executes.
                int adHeight = 200;
                int adWidth = 300;

                if (bannerAdManager.getLayout() != null) {
                  adHeight =
                    AppHelper.instance.toDp(
                      context,
                      bannerAdManager.getLayout().getHeight()
                    );
                }
                if (bannerAdManager.getLayout() != null) {
                  adWidth =
                    AppHelper.instance.toDp(
                      context,
                      bannerAdManager.getLayout().getWidth()
                    );
                }

                // The status bar height is converted to dp so it can be subtracted from dp
                // container sizes.
                int adStatusBarBanner =
                  AppHelper.instance.toDp(
                    context,
                    AppHelper.instance.getStatusBarHeight(context)
                  );
                int fullHeight = adHeight;
                adHeight -= adStatusBarBanner;
                if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
                  // In landscape the height is taken without subtracting the status bar
                  adHeight = fullHeight - 70;
                  adWidth -= adStatusBarBanner;
                  adWidth -= 30;
                } else {
                  if (configuration == Configuration.ORIENTATION_PORTRAIT) {
                    adHeight -= 10;
                    adWidth -= 70;
                  }
                }
                // Example in portrait: a container of 320x260 dp with a 24 dp status bar gives
                // height 260-24-10=226 and width 320-70=250, both positive, so the size is
                // 300x250. Example in landscape: a container 60 dp tall gives 60-70=-10, so the
                // size is 728x90.
                PAGBannerSize size;
                if (adWidth > 0 && adHeight > 0) {
                  size = PAGBannerSize.BANNER_W_300_H_250;
                } else {
                  size = PAGBannerSize.BANNER_W_728_H_90;
                }
                loadBanner(
                  context,
                  activity,
                  size,
                  layout,
                  context.getResources().getString(StringIds.pangle_banner_id),
                  bannerAdManager
                );
              }
            )
          );
      } else {
        // With no container there is nothing to measure, so the flag is released and nothing is
        // shown.
        bannerLoading.set(false);
      }
    } else if (
      activity != null && activity.getLocalClassName().equals("HomeActivity")
    ) {
      // HomeActivity gets 300x250 in portrait; every other orientation value gets 728x90.
      PAGBannerSize size;
      if (configuration == Configuration.ORIENTATION_PORTRAIT) {
        size = PAGBannerSize.BANNER_W_300_H_250;
      } else if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
        size = PAGBannerSize.BANNER_W_728_H_90;
      } else {
        size = PAGBannerSize.BANNER_W_728_H_90;
      }
      loadBanner(
        context,
        activity,
        size,
        layout,
        context.getResources().getString(StringIds.pangle_banner_id),
        bannerAdManager
      );
    } else if (
      activity != null && activity.getLocalClassName().equals("allibjs.DefiePerdon")
    ) {
      PAGBannerSize size;
      String adUnitId;
      // allibjs.DefiePerdon uses the small banner id at 320x50 in portrait, and the regular banner
      // id at 728x90 otherwise.
      if (configuration == Configuration.ORIENTATION_PORTRAIT) {
        adUnitId = context.getResources().getString(StringIds.pangle_small_banner_id);
        size = PAGBannerSize.BANNER_W_320_H_50;
      } else if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
        adUnitId = context.getResources().getString(StringIds.pangle_banner_id);
        size = PAGBannerSize.BANNER_W_728_H_90;
      } else {
        adUnitId = context.getResources().getString(StringIds.pangle_banner_id);
        size = PAGBannerSize.BANNER_W_728_H_90;
      }
      loadBanner(context, activity, size, layout, adUnitId, bannerAdManager);
    } else {
      // Activities not matched above load no banner; the flag is released so later requests can
      // still run.
      bannerLoading.set(false);
    }
  }

  /**
   * Issues one Pangle banner load with a 10-second timeout. The first of timeout, error or success
   * wins through the local completed flag; the two failure outcomes count a failure and show
   * AdWebLoader's ad.
   */
  private void loadBanner(
    Context context,
    Activity activity,
    PAGBannerSize size,
    FrameLayout layout,
    String adUnitId,
    BannerAdManager bannerAdManager
  ) {
    if (context == null) {
      return;
    }
    // Ensures only one of timeout, error or load handles the request
    AtomicBoolean completed = new AtomicBoolean(false);
    // Checked again because this can run later from the posted runnable, by which time the state
    // may differ from when the request began.
    if (
      !ApartRecibio.pangleInitStarted ||
        context.getResources().getString(StringIds.pangle_small_banner_id).isEmpty() ||
        context.getResources().getString(StringIds.pangle_banner_id).isEmpty()
    ) {
      bannerLoading.set(false);
      try {
        AdWebLoader.instance.showAd(context, activity, layout);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      return;
    }

    // Cancels the timeout of any earlier load before this method overwrites the shared fields with
    // a new handler and task.
    if (bannerHandler != null && bannerTimeoutTask != null) {
      bannerHandler.removeCallbacks(bannerTimeoutTask);
    }

    bannerHandler = new Handler(Looper.getMainLooper());

    // If no result arrives within 10 seconds, the load counts as a failure and the fallback ad is
    // shown; a result arriving later is discarded by the completed check.
    bannerTimeoutTask =
      new Runnable() {
        @Override
        public void run() {
          if (!completed.compareAndSet(false, true)) {
            return;
          }
          bannerLoading.set(false);
          bannerFailCount++;
          bannerLastFailTime = System.currentTimeMillis();
          try {
            AdWebLoader.instance.showAd(context, activity, layout);
          } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
          }
        }
      };
    bannerHandler.postDelayed(bannerTimeoutTask, 10000L);
    PAGBannerRequest bannerRequest = new PAGBannerRequest(size);
    PAGBannerAd.loadAd(
      adUnitId,
      bannerRequest,
      new PAGBannerAdLoadListener() {
        @Override
        public void onAdLoaded(PAGBannerAd ad) {
          // A banner that arrives after the timeout or an error has already won is destroyed
          // rather than shown.
          if (!completed.compareAndSet(false, true)) {
            ad.destroy();
            return;
          }
          if (bannerHandler != null && bannerTimeoutTask != null) {
            bannerHandler.removeCallbacks(bannerTimeoutTask);
          }
          // Stored so that the next request or release can destroy it.
          setBannerAd(ad);
          bannerLoading.set(false);
          getBannerAd()
            .setAdInteractionListener(
              new PAGBannerAdInteractionListener() {
                @Override
                public void onAdShowed() {
                  // Clears the shared waiting flag once the banner is actually displayed.
                  ApartRecibio.waitingForAd = false;
                }

                @Override
                public void onAdClicked() {
                  AnalyticsLogger.instance.logAd(
                    "banner",
                    "clicked",
                    "pangle",
                    0,
                    "",
                    null
                  );
                }

                @Override
                public void onAdDismissed() {
                  AnalyticsLogger.instance.logAd(
                    "banner",
                    "closed",
                    "pangle",
                    0,
                    "",
                    null
                  );
                }
              }
            );

          bannerAdManager.setLayout(layout);

          FrameLayout.LayoutParams paramsBanner = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
          );
          // The banner view is attached only to a live activity; otherwise the ad stays stored
          // until the next request or release destroys it.
          if (
            activity != null &&
              !activity.isFinishing() &&
              !activity.isDestroyed() &&
              bannerAdManager.getLayout() != null
          ) {
            bannerAdManager
              .getLayout()
              .addView(getBannerAd().getBannerView(), paramsBanner);
          }
          // Counters reset on any successful load, whether or not the view was attached.
          bannerFailCount = 0;
          bannerLastFailTime = 0;
        }

        @Override
        public void onError(int code, String message) {
          // Error path: it records the failure, then falls back to AdWebLoader.
          if (!completed.compareAndSet(false, true)) return;
          if (bannerHandler != null && bannerTimeoutTask != null) {
            bannerHandler.removeCallbacks(bannerTimeoutTask);
          }
          bannerLoading.set(false);
          AnalyticsLogger.instance.logAd(
            "banner",
            "failed",
            "pangle",
            0,
            message,
            null
          );
          bannerFailCount++;
          bannerLastFailTime = System.currentTimeMillis();
          try {
            AdWebLoader.instance.showAd(context, activity, layout);
          } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
          }
        }
      }
    );
  }

  /**
   * Loads a Pangle native ad into the container with a 15-second timeout. Any failure, whether
   * timeout, error, missing init or id, or an exception while attaching, counts a native failure
   * and then calls requestBanner, which has its own fallback to the web ad.
   */
  public void requestNative(
    Context context,
    Activity activity,
    FrameLayout layout,
    BannerAdManager bannerAdManager
  ) {
    if (context == null || activity == null) {
      return;
    }
    // Ensures only one of timeout, error or load handles the request
    AtomicBoolean completed = new AtomicBoolean(false);
    // After more than 3 failures fall back for a minute before trying Pangle again
    if (nativeFailCount > 3) {
      // Same one-minute window as the banner path, but the web ad is shown directly and
      // requestBanner is skipped.
      if (System.currentTimeMillis() - nativeLastFailTime > 60000) {
        {
          nativeFailCount = 0;
          nativeLastFailTime = 0;
        }
      }

      AdWebLoader.instance.showAd(context, activity, layout);
      return;
    }
    // Missing init or an empty native id is counted as a native failure, and the banner path is
    // tried instead.
    if (
      !ApartRecibio.pangleInitStarted ||
        context.getResources().getString(StringIds.pangle_native_id).isEmpty()
    ) {
      nativeFailCount++;
      nativeLastFailTime = System.currentTimeMillis();
      try {
        requestBanner(context, activity, layout, bannerAdManager);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
      return;
    }

    // Only one native load at a time; a concurrent call returns without any fallback.
    if (!nativeLoading.compareAndSet(false, true)) {
      return;
    }

    // The native ad will replace the container contents, so any current banner is destroyed first.
    if (getBannerAd() != null) {
      getBannerAd().destroy();
      setBannerAd(null);
    }

    if (nativeHandler != null && nativeTimeoutTask != null) {
      nativeHandler.removeCallbacks(nativeTimeoutTask);
    }

    nativeHandler = new Handler(Looper.getMainLooper());

    // After 15 seconds without a result, the load logs a timeout, counts a failure and hands over
    // to requestBanner.
    nativeTimeoutTask =
      new Runnable() {
        @Override
        public void run() {
          if (!completed.compareAndSet(false, true)) {
            return;
          }
          nativeLoading.set(false);
          AnalyticsLogger.instance.logAd(
            "native",
            "timeout",
            "pangle",
            0,
            "Timeout 15s",
            null
          );

          nativeFailCount++;
          nativeLastFailTime = System.currentTimeMillis();
          requestBanner(context, activity, layout, bannerAdManager);
        }
      };
    nativeHandler.postDelayed(nativeTimeoutTask, 15000L);

    // The Pangle media view is skipped for allibjs.DefiePerdon, and for HomeActivity when
    // ApartRecibio.layoutMode is 2.
    boolean isMediaView = true;

    if (activity.getLocalClassName().equals("allibjs.DefiePerdon")) {
      isMediaView = false;
    } else {
      if (
        activity.getLocalClassName().equals("HomeActivity") &&
          ApartRecibio.layoutMode == 2
      ) {
        isMediaView = false;
      }
    }

    PAGNativeRequest request = new PAGNativeRequest();

    final boolean showMediaView = isMediaView;
    // The same completed flag is shared by this listener and the timeout, so only one of them
    // acts.
    PAGNativeAd.loadAd(
      context.getResources().getString(StringIds.pangle_native_id),
      request,
      new PAGNativeAdLoadListener() {
        @Override
        public void onAdLoaded(PAGNativeAd ad) {
          if (!completed.compareAndSet(false, true)) return;
          if (nativeHandler != null && nativeTimeoutTask != null) {
            nativeHandler.removeCallbacks(nativeTimeoutTask);
          }
          nativeLoading.set(false);
          ApartRecibio.waitingForAd = false;
          // If the ad carries no data, nothing is shown and the failure counters stay as they
          // were.
          PAGNativeAdData data = ad.getNativeAdData();
          if (data != null) {
            // bannerAdManager.getMode() supplies the layout resource that is inflated for the ad
            // view.
            int modeResource = bannerAdManager.getMode();
            View nativeAdView = activity
              .getLayoutInflater()
              .inflate(modeResource, null);
            AppHelper app = AppHelper.instance;
            // The color is looked up by resource name through AppHelper and then applied according
            // to the calling activity below.
            int sectionColor = app.getColorByName(context, "cfundiciViniese");
            LinearLayout containerColor = nativeAdView.findViewById(
              ViewIds.ad_container
            );
            Button ctaDesImage = nativeAdView.findViewById(ViewIds.ad_call_to_action);
            TextView titleDesImage = nativeAdView.findViewById(ViewIds.ad_title);
            // allibjs.DefiePerdon colors the container and the CTA text. allibjs.EsforzMurio and
            // HomeActivity tint the CTA background, use white CTA text and color the title.
            if (activity.getLocalClassName().equals("allibjs.DefiePerdon")) {
              if (containerColor != null) {
                containerColor.setBackgroundColor(sectionColor);
              }

              if (ctaDesImage != null) {
                ctaDesImage.setTextColor(sectionColor);
              }
            } else {
              if (
                activity.getLocalClassName().equals("allibjs.EsforzMurio") ||
                  activity.getLocalClassName().equals("HomeActivity")
              ) {
                if (ctaDesImage != null) {
                  ctaDesImage.setBackgroundTintList(
                    ColorStateList.valueOf(sectionColor)
                  );
                  ctaDesImage.setTextColor(Color.WHITE);
                }

                if (titleDesImage != null) {
                  titleDesImage.setTextColor(sectionColor);
                }
              }
            }
            TextView textDes = nativeAdView.findViewById(ViewIds.ad_description);
            ImageView imgIcon = nativeAdView.findViewById(ViewIds.ad_icon);
            if (data.getTitle() != null && titleDesImage != null) {
              titleDesImage.setText(data.getTitle());
            }
            if (data.getDescription() != null) {
              textDes.setText(data.getDescription());
            }
            PAGImageItem icon = data.getIcon();
            // The icon is fetched through Volley's ImageLoader into imgIcon, with 0 as the default
            // and error resources, so no placeholder is shown.
            if (icon != null && icon.getImageUrl() != null) {
              ImageLoader imageLoader = app.getImageLoader();
              if (imageLoader != null) {
                imageLoader.get(
                  icon.getImageUrl(),
                  ImageLoader.getImageListener(imgIcon, 0, 0)
                );
              }
            }
            // An empty button text from the ad is replaced by the ad_default_button string.
            if (ctaDesImage != null) {
              String btnText = data.getButtonText();
              if (TextUtils.isEmpty(btnText)) {
                btnText = context.getString(StringIds.ad_default_button);
              }
              ctaDesImage.setText(btnText);
            }
            // The same list is passed as both the clickable views and the creative views when the
            // ad is registered.
            List<View> clickViews = new ArrayList<>();
            clickViews.add(titleDesImage);
            clickViews.add(textDes);
            clickViews.add(imgIcon);
            clickViews.add(ctaDesImage);

            ad.registerViewForInteraction(
              (ViewGroup) nativeAdView,
              clickViews,
              clickViews,
              null,
              new PAGNativeAdInteractionListener() {
                @Override
                public void onAdShowed() {}

                @Override
                public void onAdClicked() {
                  AnalyticsLogger.instance.logAd(
                    "native",
                    "clicked",
                    "pangle",
                    0,
                    "",
                    null
                  );
                }

                @Override
                public void onAdDismissed() {
                  AnalyticsLogger.instance.logAd(
                    "native",
                    "closed",
                    "pangle",
                    0,
                    "",
                    null
                  );
                }
              }
            );
            // showMediaView is false for allibjs.DefiePerdon, and for HomeActivity when layoutMode
            // is 2.
            if (showMediaView) {
              MediaView mediaView = nativeAdView.findViewById(ViewIds.ad_media);
              PAGMediaView mediaViewPang = data.getMediaView();

              if (
                !activity.isFinishing() &&
                  !activity.isDestroyed() &&
                  mediaView != null &&
                  mediaViewPang != null
              ) {
                mediaView.removeAllViews();
                mediaView.addView(mediaViewPang);
              }
            }
            FrameLayout.LayoutParams paramsNative = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT,
              Gravity.CENTER
            );
            // Attaching inside try means any exception from the container counts as a native
            // failure and moves on to the banner path.
            try {
              if (!activity.isFinishing() && !activity.isDestroyed()) {
                bannerAdManager.setLayout(layout);
                bannerAdManager.getLayout().removeAllViews();
                bannerAdManager.getLayout().addView(nativeAdView, paramsNative);
              }
              nativeFailCount = 0;
              nativeLastFailTime = 0;
            } catch (Exception f) {
              nativeFailCount++;
              nativeLastFailTime = System.currentTimeMillis();
              try {
                requestBanner(context, activity, layout, bannerAdManager);
              } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }
          }
        }

        @Override
        public void onError(int code, String message) {
          // Error path: it cancels the timeout, clears the loading flag and removes any earlier
          // native view before falling back to the banner.
          if (!completed.compareAndSet(false, true)) return;
          if (nativeHandler != null && nativeTimeoutTask != null) {
            nativeHandler.removeCallbacks(nativeTimeoutTask);
          }
          nativeLoading.set(false);
          // Rebinding the container first ensures that getLayout refers to the container of this
          // request when the old native view is removed.
          bannerAdManager.setLayout(layout);
          if (
            !activity.isFinishing() &&
              !activity.isDestroyed() &&
              bannerAdManager.getNativeAdView() != null
          ) {
            bannerAdManager
              .getLayout()
              .removeView(bannerAdManager.getNativeAdView());
          }
          AnalyticsLogger.instance.logAd(
            "native",
            "failed",
            "pangle",
            0,
            message,
            null
          );
          nativeFailCount++;
          nativeLastFailTime = System.currentTimeMillis();
          // requestBanner applies its own failure window and fallback, so the chain ends at
          // AdWebLoader if the banner also fails.
          requestBanner(context, activity, layout, bannerAdManager);
        }
      }
    );
  }

  /**
   * Shared by both request paths and by release; replacing the ad here does not destroy the
   * previous one.
   */
  public void setBannerAd(PAGBannerAd ad) {
    this.bannerAd = ad;
  }

  public PAGBannerAd getBannerAd() {
    return bannerAd;
  }

  /**
   * Cancels both pending timeouts, destroys the stored banner while ignoring errors from destroy,
   * and clears both loading flags so the next request can start. A timeout is cancelled only when
   * both its handler and its task are set.
   */
  public void release() {
    if (nativeHandler != null && nativeTimeoutTask != null) {
      nativeHandler.removeCallbacks(nativeTimeoutTask);
      nativeHandler = null;
      nativeTimeoutTask = null;
    }

    if (bannerHandler != null && bannerTimeoutTask != null) {
      bannerHandler.removeCallbacks(bannerTimeoutTask);
      bannerHandler = null;
      bannerTimeoutTask = null;
    }

    if (getBannerAd() != null) {
      try {
        getBannerAd().destroy();
      } catch (Exception ignored) {}
      setBannerAd(null);
    }

    nativeLoading.set(false);
    bannerLoading.set(false);
  }

  /**
   * Private so that the only instance is the one created by InstanceHolder.
   */
  private AdManager() {}
}
