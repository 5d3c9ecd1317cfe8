/*
 * Wraps a coroutine context together with a failure Throwable. Each CoroutineContext method
 * delegates to the wrapped context, so the failure is reachable only through the public field.
 */
package coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class FailedContext implements CoroutineContext {
   private final CoroutineContext context;
   public final Throwable failure;

   public FailedContext(Throwable failure, CoroutineContext context) {
      this.context = context;
      this.failure = failure;
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return context.minusKey(key);
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return context.get(key);
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return context.fold(initial, operation);
   }

   @Override
   public CoroutineContext plus(CoroutineContext context) {
      // The result is the wrapped context combined with the argument, so neither the wrapper nor
      // its failure carries over.
      return this.context.plus(context);
   }
}
