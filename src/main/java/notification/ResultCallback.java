package notification;

/**
 * The answer of the push registration: the server's reply, or the error.
 */
public interface ResultCallback {
    void onSuccess(String response);

    void onError(String error);
}
