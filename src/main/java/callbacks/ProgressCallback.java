package callbacks;

/**
 * Follows the first-start database install: progress with a message, an error message, and the
 * end of the whole initialisation.
 */
public interface ProgressCallback {
    void onProgress(int progress, String message);

    void onError(String message);

    void onComplete();
}
