// Stand-in for com.tonyodev.fetch2.Request as the in-tree copy of Fetch2's queue interface
// (app.tasks.JobScheduler) names it: download.DownloadRequest, one request of that queue.
package download;

import com.tonyodev.fetch2.Request;

public class DownloadRequest extends Request {
    public DownloadRequest(String url, String file) {
        super(url, file);
    }
}
