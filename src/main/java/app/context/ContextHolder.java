package app.context;

import app.coroutines.AppContext;

/**
 * Implemented by types that hand out their AppContext through one getter.
 */
public interface ContextHolder {
  AppContext getContext();
}
