package app.download;

import com.tonyodev.fetch2.Download;

import java.io.Closeable;

/**
 * Control hooks exposed by the download pipeline.
 */
public interface DownloadController extends Closeable {

    /**
     * Tasks are addressed by integer id here and by Download object in delete().
     */
    boolean cancel(int taskId);

    boolean delete(Download download);

    boolean isEmpty();

    boolean contains(int taskId);

    void cancelAll();
}
