// Stand-in for com.tonyodev.fetch2core.DownloadBlock (Fetch2 download manager): one byte range of
// a download. The stand-in downloads each file as a single block.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
    int getDownloadId();

    int getBlockPosition();

    long getDownloadedBytes();
}
