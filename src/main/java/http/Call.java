/*
 * A request handle that runs synchronously or by enqueue, supports cancellation, and is created by
 * Factory.
 */
package http;

import okhttp3.Request;
import okhttp3.Response;

public interface Call extends Cloneable {

  Response execute();

  void enqueue(Callback responseCallback);

  void cancel();

  boolean isCanceled();

  interface Factory {
    Call newCall(Request request);
  }
}
