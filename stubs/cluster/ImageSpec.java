// Stand-in for the Engage SDK image (com.google.android.engage.common.datamodel.Image), which the
// code names cluster.ImageSpec: an image URI with its size.
package cluster;

import android.net.Uri;

public final class ImageSpec {
    private final Uri uri;
    private final int width;
    private final int height;

    private ImageSpec(Builder b) {
        this.uri = b.uri;
        this.width = b.width;
        this.height = b.height;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static final class Builder {
        private Uri uri;
        private int width;
        private int height;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public ImageSpec build() {
            if (uri == null) throw new IllegalStateException("Image URI is required");
            return new ImageSpec(this);
        }
    }
}
