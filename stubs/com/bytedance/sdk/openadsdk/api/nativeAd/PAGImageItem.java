// Stand-in for com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGImageItem {
    private final int width;
    private final int height;
    private final String imageUrl;

    public PAGImageItem(int width, int height, String imageUrl) {
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
