package coroutine;

import nb.j0_2;
import nc.w_2;
import oc.d_2;
import app.coroutines.f_2;
import sb.b_2;

public final class SuspendAdapter implements d_2 {
   private final w_2 delegate;

   public SuspendAdapter(w_2 delegate) {
      this.delegate = delegate;
   }

   @Override
   public Object b(Object value, f_2 continuation) {
      Object result = delegate.d(value, continuation);
      // The suspension marker passes through unchanged; any other result collapses to j0_2.a.
      if (result == b_2.f()) {
         return result;
      }
      return j0_2.a;
   }
}
