package app.tasks;

import java.io.Closeable;
import java.util.List;

import download.DownloadRequest;

/**
 * Extends Closeable, so whoever owns a scheduler is expected to close it.
 */
public interface JobScheduler extends Closeable {

  // Enqueue
  void enqueue(DownloadRequest request);

  List enqueueAll(List request);

  //Pause
  boolean pause(boolean restart);

  //Resume
  void resumeAll();

  // Cancel
  List cancelAll();

   void update(DownloadRequest downloadRequest, boolean restart, boolean isForegroundWorkRequest);
}
