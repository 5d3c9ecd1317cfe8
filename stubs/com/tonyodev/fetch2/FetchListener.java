// Stand-in for com.tonyodev.fetch2.FetchListener (Fetch2 download manager). All events are called on
// the main thread, in this order for one download: onAdded, onQueued (the flag says whether it
// waits for a network), onStarted (the transfer starts, with its blocks), then
// onDownloadBlockUpdated and onProgress while bytes arrive, and one of onCompleted, onError,
// onCancelled. onWaitingNetwork, onPaused, onResumed, onRemoved and onDeleted belong to network
// waits and pause/resume/remove/delete, which the stand-in queue does not have, so they are not called.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

public interface FetchListener {
    void onAdded(Download download);

    void onQueued(Download download, boolean waitingOnNetwork);

    void onWaitingNetwork(Download download);

    void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);

    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);

    void onCancelled(Download download);

    void onPaused(Download download);

    void onResumed(Download download);

    void onRemoved(Download download);

    void onDeleted(Download download);
}
