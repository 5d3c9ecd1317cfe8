// Stand-in for com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    /** Load timeout in milliseconds; the stand-in answers at once. */
    public void setTimeout(int timeout) {
    }
}
