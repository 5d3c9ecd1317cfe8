/*
 * Holds twenty-six int identifiers as public, non-final static fields. The values rise strictly
 * from menu0 to menu25, but with uneven gaps, so callers cannot derive one field from another by
 * adding an offset.
 */
package app.res;

public abstract class MenuIds {
    /**
     * menu0 to menu4 are consecutive values, and the first gap follows at menu5.
     */
    public static int menu0 = 0x7f0c0030;
    public static int menu1 = 0x7f0c0031;
    public static int menu2 = 0x7f0c0032;
    public static int menu3 = 0x7f0c0033;
    public static int menu4 = 0x7f0c0034;
    public static int menu5 = 0x7f0c003b;
    public static int menu6 = 0x7f0c003c;
    public static int menu7 = 0x7f0c003d;
    public static int menu8 = 0x7f0c0061;
    public static int menu9 = 0x7f0c0062;
    public static int menu10 = 0x7f0c0063;
    public static int menu11 = 0x7f0c0065;
    public static int menu12 = 0x7f0c0066;
    public static int menu13 = 0x7f0c0067;
    public static int menu14 = 0x7f0c0068;
    public static int menu15 = 0x7f0c0072;
    public static int menu16 = 0x7f0c0073;
    public static int menu17 = 0x7f0c0074;
    public static int menu18 = 0x7f0c0076;
    public static int menu19 = 0x7f0c0078;
    public static int menu20 = 0x7f0c007b;
    public static int menu21 = 0x7f0c007c;
    public static int menu22 = 0x7f0c007d;
    public static int menu23 = 0x7f0c007e;
    public static int menu24 = 0x7f0c0081;
    public static int menu25 = 0x7f0c0082;
}
