// Stand-in for com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.nativeAd;

/** The assets of a native ad. */
public interface PAGNativeAdData {
    String getTitle();

    String getDescription();

    String getButtonText();

    PAGImageItem getIcon();

    PAGMediaView getMediaView();
}
