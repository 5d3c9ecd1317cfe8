// Stand-in for com.bytedance.sdk.openadsdk.api.nativeAd.PAGMediaView (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view that shows a native ad's media. */
public class PAGMediaView extends FrameLayout {
    public PAGMediaView(Context context) {
        super(context);
    }

    public PAGMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
