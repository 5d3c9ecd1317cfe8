/*
 * Holds two int identifiers as public, non-final static fields shared program-wide.
 */
package app.res;

public abstract class AnimIds {
    public static int anim0 = 0x7f0a0002;
    public static int anim1 = 0x7f0a0038;
}
