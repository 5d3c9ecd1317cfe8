package http;

public interface Call extends Cloneable {

  Response execute();

  /**
   * Reports through the callback instead of returning a Response like execute.
   */
  void enqueue(Callback responseCallback);

  void cancel();

  boolean isCanceled();

  interface Factory {
    Call newCall(Request request);
  }
}
