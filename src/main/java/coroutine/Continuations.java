/*
 * Holds one shared zero-length Continuation array for reuse.
 */
package coroutine;

import kotlin.coroutines.Continuation;

public abstract class Continuations {
   public static final Continuation[] EMPTY_ARRAY = new Continuation[0];
}
