/*
 * Flow type with an interceptCall operation taking a context, capacity and overflow mode. A static
 * helper fills omitted arguments with defaults selected by a bit mask.
 */
package coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface Interceptor extends Flow {
   Flow interceptCall(CoroutineContext context, int capacity, BufferOverflow mode);

   public abstract static class Defaults {
      public static Flow interceptCall$default(Interceptor interceptor, CoroutineContext context, int capacity, BufferOverflow mode, int mask, Object superCall) {
         if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
         } else {
            // Each mask bit selects a default for one argument: bit 1 the context, bit 2 the
            // capacity, bit 4 the mode. For example, mask 6 keeps the given context but uses -3
            // and SUSPEND.
            if ((mask & 1) != 0) {
               context = EmptyCoroutineContext.INSTANCE;
            }

            if ((mask & 2) != 0) {
               capacity = -3;
            }

            if ((mask & 4) != 0) {
               mode = BufferOverflow.SUSPEND;
            }

            return interceptor.interceptCall(context, capacity, mode);
         }
      }
   }
}
