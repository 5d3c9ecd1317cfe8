/*
 * Adapts a SendChannel into a FlowCollector: each emitted value is sent to the delegate channel,
 * passing along the caller's continuation.
 */
package coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class SuspendAdapter implements FlowCollector {
   private final SendChannel delegate;

   public SuspendAdapter(SendChannel delegate) {
      this.delegate = delegate;
   }

   @Override
   public Object emit(Object value, Continuation continuation) {
      // send may suspend; the continuation lets the channel resume the emitter later.
      Object result = delegate.send(value, continuation);
      // The suspension marker passes through unchanged; any other result collapses to Unit.INSTANCE.
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         return result;
      }
      return Unit.INSTANCE;
   }
}
