// Stand-in for com.bytedance.sdk.openadsdk.api.init.PAGSdk (Pangle ads SDK): initialization
// succeeds when an app id is given (fails with 4000 otherwise); the ad formats then answer "no fill".
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PAGSdk {
    /** The error code the stand-in network gives every ad load. */
    public static final int NO_FILL = 20001;

    private PAGSdk() {
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        final boolean ok = context != null && config != null && config.getAppId() != null && !config.getAppId().isEmpty();
        post(() -> {
            if (callback == null) return;
            if (ok) callback.success();
            else callback.fail(4000, "app id is empty");
        });
    }

    /** Posts a callback to the main thread, as the SDK does. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}
