package coroutine;

import app.coroutines.j_2;
import zb.p_2;

/**
 * Carries a failure beside a context; every lookup and combination goes unchanged to the wrapped
 * context.
 */
public final class FailedContext implements j_2 {
   private final j_2 context;
   public final Throwable failure;

   public FailedContext(Throwable failure, j_2 context) {
      this.context = context;
      this.failure = failure;
   }

   @Override
   public j_2 d1(j_2.c_2 key) {
      return context.d1(key);
   }

   @Override
   public j_2.b_2 g(j_2.c_2 key) {
      return context.g(key);
   }

   @Override
   public Object q1(Object initial, p_2 operation) {
      return context.q1(initial, operation);
   }

   @Override
   public j_2 z1(j_2 context) {
      // The result comes from the wrapped context alone, so the failure is not carried into it.
      return this.context.z1(context);
   }
}
