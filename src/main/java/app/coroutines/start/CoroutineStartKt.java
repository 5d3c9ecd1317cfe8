package app.coroutines.start;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

/**
 * Coroutine start helpers.
 */
public abstract class CoroutineStartKt {
   /**
    * Resumes the continuation with the failure and rethrows it.
    *
    * @param runnable continuation to resume
    * @param thrown failure to deliver
    */
   private static final void resumeWithException(Continuation runnable, Throwable thrown) {
      try {
         Result.Companion companion = Result.Companion;
         // A Result is its value boxed as it is, so the failure object is passed directly.
         runnable.resumeWith(ResultKt.createFailure(thrown));
         // After parent has been resumed with the failure, the same throwable is rethrown so the
         // caller still sees it.
         throw thrown;
      } catch (Throwable undeclared) {
         // Passed through sneakyThrow so the method needs no throws clause.
         throw sneakyThrow(undeclared);
      }
   }

   public static final void startCoroutine(Continuation block, Continuation parent) {
      try {
         // Resumes the intercepted continuation, not block directly, so its interceptor applies.
         Continuation completion = IntrinsicsKt.intercepted(block);
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(completion, Unit.INSTANCE, null);
      } catch (Throwable cause) {
         // A failure while starting goes to parent as a failure result and then propagates out of
         // this method.
         resumeWithException(parent, cause);

      }
   }

   public static final void startCoroutineWithReceiver(Function2 block, Object receiver, Continuation parent) {

      try {
         Continuation completion = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, parent));
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(completion, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(parent, e);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Because of erasure the cast is unchecked, so any Throwable passes unchanged. The return
      // type only lets callers write "throw sneakyThrow(...)".
      throw (T) thrown;
   }

}
