/*
 * Holds nine int identifiers in ascending order as public, non-final static fields. Any class can
 * read or overwrite them.
 */
package app.res;

public abstract class DrawableIds {
    public static int drawable0 = 0x7f0800c2;
    public static int drawable1 = 0x7f080118;
    public static int drawable2 = 0x7f08011a;
    public static int drawable3 = 0x7f080124;
    public static int drawable4 = 0x7f080125;
    public static int drawable5 = 0x7f080126;
    public static int drawable6 = 0x7f08012f;
    public static int drawable7 = 0x7f080132;
    public static int drawable8 = 0x7f080149;
}
