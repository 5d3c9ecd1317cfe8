// Stand-in for com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {
    private int timeout = 3500;

    /** Load timeout in milliseconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
