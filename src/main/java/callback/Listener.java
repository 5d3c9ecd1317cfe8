package callback;

import java.util.List;

/**
 * Implementers receive a raw List in onResult, so elements need casting.
 */
public interface Listener {
    void onStart();
    void onResult(List resolveInfoList);
    void onStop();
    Handler2 getHandler();
    State getState();
}
