// Stand-in for com.tonyodev.fetch2.database.DownloadInfo (Fetch2 download manager): the Download
// the queue keeps and updates while it transfers.
package com.tonyodev.fetch2.database;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Request;

/**
 * Only progress, total and error are kept, in memory; real Fetch's DownloadInfo is a stored
 * database row with many more fields.
 */
public class DownloadInfo implements Download {
    private final Request request;
    private volatile long downloaded;
    private volatile long total = -1;
    private volatile Error error = Error.NONE;

    public DownloadInfo(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    @Override
    public int getId() {
        return request.getId();
    }

    @Override
    public String getUrl() {
        return request.getUrl();
    }

    @Override
    public String getFile() {
        return request.getFile();
    }

    @Override
    public int getProgress() {
        if (total > 0) return (int) Math.min(100, downloaded * 100 / total);
        return total == 0 ? 100 : -1;
    }

    @Override
    public Error getError() {
        return error;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
