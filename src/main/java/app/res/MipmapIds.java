/*
 * Holds one int identifier as a mutable public static field.
 */
package app.res;

public abstract class MipmapIds {
    public static int mipmap0 = 0x7f100000;
}
