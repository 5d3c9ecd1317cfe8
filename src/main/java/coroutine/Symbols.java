package coroutine;

import qc.d0_2;

/**
 * Each marker is created once here, so holders can compare them by reference.
 */
public abstract class Symbols {
   public static final d0_2 NULL = new d0_2("NULL");
   public static final d0_2 UNINITIALIZED = new d0_2("UNINITIALIZED");
   public static final d0_2 DONE = new d0_2("DONE");
}
