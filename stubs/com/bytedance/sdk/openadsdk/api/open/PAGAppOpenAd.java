// Stand-in for com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

/** The stand-in network has no app-open ads: every load reports no fill on the main thread. */
public abstract class PAGAppOpenAd {
    public static void loadAd(String placementId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        PAGSdk.post(() -> listener.onError(PAGSdk.NO_FILL, "No fill"));
    }

    public abstract void setAdInteractionListener(PAGAppOpenAdInteractionListener listener);

    public abstract void show(Activity activity);
}
