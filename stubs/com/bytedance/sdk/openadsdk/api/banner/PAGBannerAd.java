// Stand-in for com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.banner;

import android.view.View;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

/** The stand-in network has no banners: every load reports no fill on the main thread. */
public abstract class PAGBannerAd {
    public static void loadAd(String placementId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        PAGSdk.post(() -> listener.onError(PAGSdk.NO_FILL, "No fill"));
    }

    public abstract View getBannerView();

    public abstract void setAdInteractionListener(PAGBannerAdInteractionListener listener);

    public abstract void destroy();
}
