/*
 * Declares a closeable scheduler for fetch2 Request objects that can be enqueued one by one or in
 * bulk, paused, resumed, cancelled and updated.
 */
package app.tasks;

import java.io.Closeable;
import java.util.List;

import com.tonyodev.fetch2.Request;

public interface JobScheduler extends Closeable {

  // Enqueue
  void enqueue(Request request);

  List enqueueAll(List request);

  //Pause
  boolean pause(boolean restart);

  //Resume
  void resumeAll();

  // Cancel
  List cancelAll();

   void update(Request downloadRequest, boolean restart, boolean isForegroundWorkRequest);
}
