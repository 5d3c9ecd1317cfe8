/*
 * Holds sixty-three int identifiers, layout0 to layout62, as public static fields read directly by
 * callers. None is final, so the values are shared mutable state rather than compile-time
 * constants. They are read at each use instead of being inlined, and they cannot be switch case
 * labels. A write from any class changes what all later readers get.
 */
package app.res;

public abstract class LayoutIds {
    /**
     * layout0 to layout25 ascend, yet the low-numbered fields do not hold the smallest values.
     */
    public static int layout0 = 0x7f070344;
    public static int layout1 = 0x7f070349;
    public static int layout2 = 0x7f07034a;
    public static int layout3 = 0x7f07034b;
    public static int layout4 = 0x7f07034c;
    public static int layout5 = 0x7f07034d;
    public static int layout6 = 0x7f07034e;
    public static int layout7 = 0x7f07034f;
    public static int layout8 = 0x7f070350;
    public static int layout9 = 0x7f070351;
    public static int layout10 = 0x7f070352;
    public static int layout11 = 0x7f070357;
    public static int layout12 = 0x7f070358;
    public static int layout13 = 0x7f07035e;
    public static int layout14 = 0x7f07035f;
    public static int layout15 = 0x7f070361;
    public static int layout16 = 0x7f070387;
    public static int layout17 = 0x7f070388;
    public static int layout18 = 0x7f07038a;
    public static int layout19 = 0x7f07038e;
    public static int layout20 = 0x7f07038f;
    public static int layout21 = 0x7f070390;
    public static int layout22 = 0x7f07039c;
    public static int layout23 = 0x7f07039d;
    public static int layout24 = 0x7f07039e;
    public static int layout25 = 0x7f07039f;
    /**
     * From layout26 to layout48 the fields alternate. Even-numbered ones follow one low ascending
     * run, and odd-numbered ones follow a much higher one, layout27 to layout47.
     */
    public static int layout26 = 0x7f070077;
    public static int layout27 = 0x7f0703a0;
    public static int layout28 = 0x7f070086;
    public static int layout29 = 0x7f0703b5;
    public static int layout30 = 0x7f070090;
    public static int layout31 = 0x7f0703b7;
    public static int layout32 = 0x7f07009f;
    public static int layout33 = 0x7f0703d4;
    public static int layout34 = 0x7f0700a0;
    public static int layout35 = 0x7f0703f3;
    public static int layout36 = 0x7f0700a3;
    public static int layout37 = 0x7f0703f6;
    public static int layout38 = 0x7f0700a5;
    public static int layout39 = 0x7f070403;
    public static int layout40 = 0x7f0700a6;
    public static int layout41 = 0x7f070410;
    public static int layout42 = 0x7f0700dc;
    public static int layout43 = 0x7f070411;
    public static int layout44 = 0x7f0700dd;
    public static int layout45 = 0x7f070412;
    public static int layout46 = 0x7f0700e0;
    public static int layout47 = 0x7f070413;
    public static int layout48 = 0x7f0700e1;
    /**
     * From layout49 the values ascend again through layout62, which stays below layout0. Sorting
     * by value therefore does not match sorting by field name.
     */
    public static int layout49 = 0x7f0700e2;
    public static int layout50 = 0x7f0700e5;
    public static int layout51 = 0x7f0700e9;
    public static int layout52 = 0x7f0700eb;
    public static int layout53 = 0x7f07011e;
    public static int layout54 = 0x7f070120;
    public static int layout55 = 0x7f070122;
    public static int layout56 = 0x7f070123;
    public static int layout57 = 0x7f0701f1;
    public static int layout58 = 0x7f0702a7;
    public static int layout59 = 0x7f070339;
    public static int layout60 = 0x7f07033a;
    public static int layout61 = 0x7f07033b;
    public static int layout62 = 0x7f070341;
}
