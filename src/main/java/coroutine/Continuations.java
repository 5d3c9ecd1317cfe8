package coroutine;

import app.coroutines.f_2;

public abstract class Continuations {
   /**
    * Shared zero-length array, so callers with no results need not allocate one.
    */
   public static final f_2[] EMPTY_ARRAY = new f_2[0];
}
