package app.context;

import kotlin.coroutines.CoroutineContext;

/**
 * Implemented by types that hand out their CoroutineContext through one getter.
 */
public interface ContextHolder {
  CoroutineContext getContext();
}
