// Stand-in for com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.open;

public interface PAGAppOpenAdInteractionListener {
    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
