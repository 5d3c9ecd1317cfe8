/*
 * Holds thirty-nine int identifiers, string0 to string38, as public static fields that any class
 * reads or reassigns directly. Being non-final, they are not compile-time constants and cannot be
 * switch case labels.
 */
package app.res;

public abstract class StringIds {
    /**
     * string0 to string12 ascend. Then string13 drops to the smallest value, and the rest ascend
     * up to string38, which sits just below string0. The whole list is one ascending run started
     * partway through.
     */
    public static int string0 = 0x7f12019d;
    public static int string1 = 0x7f1201a2;
    public static int string2 = 0x7f1201a3;
    public static int string3 = 0x7f1201ab;
    public static int string4 = 0x7f1201b2;
    public static int string5 = 0x7f1201b3;
    public static int string6 = 0x7f1201b4;
    public static int string7 = 0x7f1201b5;
    public static int string8 = 0x7f1201b6;
    public static int string9 = 0x7f1201b7;
    public static int string10 = 0x7f1201b8;
    public static int string11 = 0x7f1201f4;
    public static int string12 = 0x7f12023f;
    /**
     * Code that needs these values in ascending order must begin at string13 and wrap around to
     * string0 after string38.
     */
    public static int string13 = 0x7f120037;
    public static int string14 = 0x7f120046;
    public static int string15 = 0x7f120047;
    public static int string16 = 0x7f120048;
    public static int string17 = 0x7f12004a;
    public static int string18 = 0x7f120098;
    public static int string19 = 0x7f12009d;
    public static int string20 = 0x7f1200ed;
    public static int string21 = 0x7f120114;
    public static int string22 = 0x7f120161;
    public static int string23 = 0x7f120162;
    public static int string24 = 0x7f120163;
    public static int string25 = 0x7f120164;
    public static int string26 = 0x7f120165;
    public static int string27 = 0x7f12016f;
    public static int string28 = 0x7f120170;
    public static int string29 = 0x7f120171;
    public static int string30 = 0x7f120174;
    public static int string31 = 0x7f120181;
    public static int string32 = 0x7f12018c;
    public static int string33 = 0x7f12018d;
    public static int string34 = 0x7f12018e;
    public static int string35 = 0x7f12018f;
    public static int string36 = 0x7f120190;
    public static int string37 = 0x7f120191;
    public static int string38 = 0x7f12019c;
}
