/*
 * Holds six ascending int identifiers as public static fields. Because they are not final, any
 * class can reassign them.
 */
package app.res;

public abstract class AnimatorIds {
    public static int animator0 = 0x7f060074;
    public static int animator1 = 0x7f060394;
    public static int animator2 = 0x7f0603ad;
    public static int animator3 = 0x7f0603c8;
    public static int animator4 = 0x7f0603c9;
    public static int animator5 = 0x7f0603cc;
}
