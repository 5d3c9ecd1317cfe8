package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Singleton whose context is always EmptyCoroutineContext.INSTANCE and which discards every value passed to resumeWith.
 */
final class EmptyContinuation implements Continuation {
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final CoroutineContext CONTEXT;

   private EmptyContinuation() {
   }

   @Override
   public CoroutineContext getContext() {
      return CONTEXT;
   }

   @Override
   public void resumeWith(Object o) {
      // This class ignores any resumption.
   }

   static {
      CONTEXT = EmptyCoroutineContext.INSTANCE;
   }
}
