// Stand-in for com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.banner;

public interface PAGBannerAdLoadListener {
    void onAdLoaded(PAGBannerAd ad);

    void onError(int code, String message);
}
