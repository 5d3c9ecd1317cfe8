package coroutine;

import nc.a_2;
import oc.c_2;
import app.coroutines.j_2;
import app.coroutines.k_2;

public interface Interceptor extends c_2 {
   c_2 interceptCall(j_2 context, int capacity, a_2 mode);

   public abstract static class Defaults {
      /**
       * Each set mask bit replaces one argument with its default: 1 context, 2 capacity, 4 mode.
       */
      public static c_2 interceptCall$default(Interceptor interceptor, j_2 context, int capacity, a_2 mode, int mask, Object superCall) {
         // A non-null superCall is always rejected before any default is applied.
         if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
         } else {
            if ((mask & 1) != 0) {
               context = k_2.a;
            }

            if ((mask & 2) != 0) {
               capacity = -3;
            }

            if ((mask & 4) != 0) {
               mode = a_2.SUSPEND;
            }

            return interceptor.interceptCall(context, capacity, mode);
         }
      }
   }
}
