package coroutine;

import app.coroutines.f_2;

public abstract class Resolver {
   /**
    * Implementations test each element here, then resolveAll returns every match for one resume
    * value.
    */
   public abstract boolean matches(Object element);

   public abstract f_2[] resolveAll(Object resumeValue);
}
