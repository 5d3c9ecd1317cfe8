/*
 * Holds four consecutive, ascending int identifiers as mutable public static fields.
 */
package app.res;

public abstract class AttrIdsGroupA {
    public static int attrGroup0 = 0x7f010021;
    public static int attrGroup1 = 0x7f010022;
    public static int attrGroup2 = 0x7f010023;
    public static int attrGroup3 = 0x7f010024;
}
