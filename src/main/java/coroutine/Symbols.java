/*
 * Three shared marker constants, each a Symbol labeled with its own name.
 */
package coroutine;

import kotlinx.coroutines.internal.Symbol;

public abstract class Symbols {
   public static final Symbol NULL = new Symbol("NULL");
   public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");
   public static final Symbol DONE = new Symbol("DONE");
}
