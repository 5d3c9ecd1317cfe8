/*
 * Receives an enqueued Call's outcome, either a response or an IOException.
 */
package http;

import java.io.IOException;

import okhttp3.Response;

public interface Callback {

  void onResponse(Call call, Response response);

  void onFailure(Call call, IOException e);
}
