/*
 * Contract for a Runnable download task that exposes its Download, carries waiting and interrupted
 * flags set from outside, and reports lifecycle events to a DownloadListener registered through
 * setListener. The listener also supplies a DownloadInfo through getDownloadInfo.
 */
package app.download;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.database.DownloadInfo;
import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/**
 * Worker contract that performs download operations.
 */
public interface DownloadWorker extends Runnable {

    /**
     * Receives callbacks from download workers.
     */
    interface DownloadListener {

        /**
         * downloadBlocks is a raw List, and totalBlocks is passed beside it as a separate count.
         */
        void onQueued(Download download, List downloadBlocks, int totalBlocks);
        void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond);
        void onError(Download download, com.tonyodev.fetch2.Error error, Throwable throwable);

        void onCompleted(Download download);
        void onBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);
        void onStarted(Download download);

        DownloadInfo getDownloadInfo();
    }

    Download getDownload();

    boolean isInterrupted();

    void setListener(DownloadListener listener);

    void setWaiting(boolean waiting);

    void setInterrupted(boolean interrupted);

}
