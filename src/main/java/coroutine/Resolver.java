/*
 * Abstract matcher that yields the continuations to resume for a value.
 */
package coroutine;

import kotlin.coroutines.Continuation;

public abstract class Resolver {
   public abstract boolean matches(Object element);

   public abstract Continuation[] resolveAll(Object resumeValue);
}
