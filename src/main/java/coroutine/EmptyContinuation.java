package coroutine;

import app.coroutines.f_2;
import app.coroutines.j_2;
import app.coroutines.k_2;

/**
 * Singleton whose context is always k_2.a and which discards every value passed to resumeWith.
 */
final class EmptyContinuation implements f_2 {
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final j_2 CONTEXT;

   private EmptyContinuation() {
   }

   @Override
   public j_2 getContext() {
      return CONTEXT;
   }

   @Override
   public void resumeWith(Object o) {
      // This class ignores any resumption.
   }

   static {
      CONTEXT = k_2.a;
   }
}
