/*
 * Processing step handed a Chain holding the request, proceed and the call.
 */
package http;

import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {
  Response intercept(Chain chain);


  interface Chain {
    Request request();

    Response proceed(Request request);

    Call call();
  }
}
