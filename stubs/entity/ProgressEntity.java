// Stand-in for an Engage SDK entity with reading progress (e.g. an e-book entity of
// com.google.android.engage), which the code names entity.ProgressEntity.
package entity;

import android.net.Uri;

import cluster.ImageSpec;

public final class ProgressEntity {
    private final String title;
    private final ImageSpec image;
    private final String appName;
    private final Uri actionUri;
    private final int progressPercent;

    private ProgressEntity(Builder b) {
        this.title = b.title;
        this.image = b.image;
        this.appName = b.appName;
        this.actionUri = b.actionUri;
        this.progressPercent = b.progressPercent;
    }

    public static final class Builder {
        private String title;
        private ImageSpec image;
        private String appName;
        private Uri actionUri;
        private int progressPercent;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setImage(ImageSpec image) {
            this.image = image;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setActionUri(Uri actionUri) {
            this.actionUri = actionUri;
            return this;
        }

        public Builder setProgressPercent(int progressPercent) {
            this.progressPercent = progressPercent;
            return this;
        }

        public ProgressEntity build() {
            if (title == null || actionUri == null) {
                throw new IllegalStateException("Title and action URI are required");
            }
            return new ProgressEntity(this);
        }
    }
}
