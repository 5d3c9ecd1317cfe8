// Stand-in for com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGNativeRequest {
}
