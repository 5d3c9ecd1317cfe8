package app.coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * A continuation that can be resumed with a result.
 */

public interface Continuation {

   /**
    * Returns the context of this continuation.
    */
   CoroutineContext getContext();


   /**
    * Continues execution with the provided result.
    *
    * @param result the result to resume with
    */
   void resumeWith(Object result);
}
