/*
 * Receives a loaded native ad from the AdLoader built in AdController.requestNative and shows it
 * in the slot. It first claims the request's shared flag, so a result after the timeout or a
 * failure is ignored, and it cancels the timeout. It then drops the ad if the activity or slot is
 * no longer usable. Otherwise it destroys the previous ad, inflates and tints a NativeAdView,
 * moves the attach listener onto it, fills it through populateNativeAd and swaps it into the
 * layout.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ViewIds;

/**
 * These fields keep the request's state as it was at load time; AttachStateListener reads
 * activity, bannerManager and controller back through its outer reference.
 */
class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    final AdController controller;
    final AtomicBoolean loading;
final Activity activity;
final FrameLayout layout;
final BannerAdManager bannerManager;
final Context context;
final boolean withMedia;

    NativeAdLoadedListener(AdController controller, AtomicBoolean loading, Activity activity,
                           FrameLayout layout, BannerAdManager bannerManager, Context context, boolean withMedia) {

        this.controller = controller;
        this.loading = loading;
        this.activity = activity;
        this.layout = layout;
        this.bannerManager = bannerManager;
        this.context = context;
        this.withMedia = withMedia;


    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        // loading is the per-request handled flag, not the controller's global loading flag, which
        // is cleared separately below.
        if (!this.loading.compareAndSet(false, true)) return;

        if (AdController.getNativeHandler(this.controller) != null
                && AdController.getNativeTimeoutTask(this.controller) != null) {
            AdController.getNativeHandler(this.controller).removeCallbacks(AdController.getNativeTimeoutTask(this.controller));
        }

        AdController.getNativeLoading().set(false);

        // The ad is destroyed, with no fallback, when the activity is ending, changing
        // configuration or unfocused, or when the slot has no window.
        if (this.activity.isDestroyed()
                || this.activity.isFinishing()
                || this.activity.isChangingConfigurations()
                || this.layout.getWindowToken() == null
                || !this.layout.isAttachedToWindow()
                || !this.activity.hasWindowFocus()) {
            nativeAd.destroy();
            return;
        }

        // The previous ad is destroyed before the reference is replaced with the new one.
        NativeAd previous = AdController.getNativeAdRef(this.controller).get();
        if (previous != null) previous.destroy();
        AdController.setNativeAdRef(this.controller, new WeakReference<>(nativeAd));

        // bannerManager.getMode() supplies the layout resource to inflate, and the theme color is
        // applied per activity below.
        NativeAdView adView = (NativeAdView) this.activity.getLayoutInflater()
                .inflate(this.bannerManager.getMode(), null);
        int color = AdController.getSettings(this.controller)
                .getThemeColor(this.context, "cfundiciViniese");
        LinearLayout ll = adView.findViewById(ViewIds.adContainer);
        Button cta = adView.findViewById(ViewIds.adCallToAction);
        TextView hl = adView.findViewById(ViewIds.adHeadline);
        if (this.activity.getLocalClassName().equals("allibjs.DefiePerdon")) {
            if (ll != null) ll.setBackgroundColor(color);
            if (cta != null) cta.setTextColor(color);
        } else if (this.activity.getLocalClassName().equals("allibjs.EsforzMurio")
                || this.activity.getLocalClassName().equals("HomeActivity")) {
            if (cta != null) {
                cta.setBackgroundTintList(ColorStateList.valueOf(color));
                cta.setTextColor(Color.WHITE);
            }
            if (hl != null) hl.setTextColor(color);
        }

        // The old attach listener is removed from the previous view first, when that view is
        // attached, so its later detach cannot release the new ad.
        if (AdController.getAttachListener(this.controller) != null
                && this.bannerManager.getNativeAdView() != null) {
            View current = this.bannerManager.getNativeAdView();
            if (current.isAttachedToWindow()) {
                try {
                    current.removeOnAttachStateChangeListener(AdController.getAttachListener(this.controller));
                } catch (Exception ignored) {
                }
            }
        }

        AdController.setAttachListener(this.controller, new AttachStateListener(this));
        adView.addOnAttachStateChangeListener(AdController.getAttachListener(this.controller));
        // The view is stored in bannerManager before populateNativeAd runs, because that call
        // reads it back from there.
        this.bannerManager.setNativeAdView(adView);
        this.controller.populateNativeAd(nativeAd, this.bannerManager.getNativeAdView(), this.withMedia);
        this.bannerManager.setLayout(this.layout);
        // Adding the view is skipped without window focus, even though the ad is already bound to
        // it.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed() && this.activity.hasWindowFocus()) {
            ViewGroup parent = this.bannerManager.getLayout();
            if (parent != null) {
                parent.removeAllViews();
                parent.addView(adView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
        }

        // A successful load clears the failure count that routes requests to the web ad.
        AdController.nativeAdFailures = 0;
        AdController.nativeAdLastFailTime = 0;

    }
}
