/*
 * Holds twenty-eight int identifiers, style0 to style27, as public, non-final static fields shared
 * across the program.
 */
package app.res;

public abstract class StyleIds {
    /**
     * style0 and style1 hold the two largest values. From style2 the values ascend through
     * style27, which falls just below style0.
     */
    public static int style0 = 0x7f130501;
    public static int style1 = 0x7f130509;
    /**
     * Because none of these fields is final, code that branches on them has to compare with
     * if-else, since case labels need constants.
     */
    public static int style2 = 0x7f13014e;
    public static int style3 = 0x7f1301bd;
    public static int style4 = 0x7f130234;
    public static int style5 = 0x7f130277;
    public static int style6 = 0x7f1302a4;
    public static int style7 = 0x7f1303bd;
    public static int style8 = 0x7f1303bf;
    public static int style9 = 0x7f1303c5;
    public static int style10 = 0x7f1303c6;
    public static int style11 = 0x7f1303c7;
    public static int style12 = 0x7f130439;
    public static int style13 = 0x7f13046e;
    public static int style14 = 0x7f13049c;
    public static int style15 = 0x7f13049d;
    public static int style16 = 0x7f1304a5;
    public static int style17 = 0x7f1304b1;
    public static int style18 = 0x7f1304b3;
    public static int style19 = 0x7f1304bd;
    public static int style20 = 0x7f1304be;
    public static int style21 = 0x7f1304c1;
    public static int style22 = 0x7f1304c4;
    public static int style23 = 0x7f1304c5;
    public static int style24 = 0x7f1304c6;
    public static int style25 = 0x7f1304de;
    public static int style26 = 0x7f1304e9;
    public static int style27 = 0x7f1304ff;
}
