// Stand-in for com.tonyodev.fetch2.FetchConfiguration (Fetch2 download manager).
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

public class FetchConfiguration {
    /**
     * The context is kept, but nothing in the queue reads it; real Fetch uses it for its download
     * database and network state.
     */
    final Context appContext;
    final int concurrentLimit;
    final Downloader downloader;
    final boolean retryOnNetworkGain;

    private FetchConfiguration(Builder b) {
        this.appContext = b.context;
        this.concurrentLimit = b.concurrentLimit;
        this.downloader = b.downloader;
        this.retryOnNetworkGain = b.retryOnNetworkGain;
    }

    public static class Builder {
        private final Context context;
        private int concurrentLimit = 1;
        private Downloader downloader = new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.SEQUENTIAL);
        private boolean retryOnNetworkGain;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** With it, a download whose connection fails is tried again (up to two more times). */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            this.retryOnNetworkGain = enabled;
            return this;
        }

        public Builder setHttpDownloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /** How many downloads run at once. */
        public Builder setDownloadConcurrentLimit(int limit) {
            if (limit < 0) throw new IllegalArgumentException("Concurrent limit cannot be less than 0");
            this.concurrentLimit = limit;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
