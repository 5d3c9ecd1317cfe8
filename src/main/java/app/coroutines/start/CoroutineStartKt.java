package app.coroutines.start;

import nb.j0_2;
import nb.t_2;

import results.ResultUtils;

import dispatch.ContinuationDispatcher;

import intrinsics.CoroutineIntrinsics;

import functions.ReceiverBlock;

import app.coroutines.Continuation;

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
         t_2.a_2 companion = t_2.b;
         runnable.resumeWith(t_2.b(ResultUtils.createFailure(thrown)));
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
         Continuation completion = CoroutineIntrinsics.intercepted(block);
         t_2.a_2 companion = t_2.b;
         ContinuationDispatcher.resume(completion, t_2.b(j0_2.a));
      } catch (Throwable cause) {
         // A failure while starting goes to parent as a failure result and then propagates out of
         // this method.
         resumeWithException(parent, cause);

      }
   }

   public static final void startCoroutineWithReceiver(ReceiverBlock block, Object receiver, Continuation parent) {

      try {
         Continuation completion = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutineUnintercepted(block, receiver, parent));
         t_2.a_2 companion = t_2.b;
         ContinuationDispatcher.resume(completion, t_2.b(j0_2.a));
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
