package app;

/**
 * Public, non-final ints; reassigning one changes every later lookup.
 */
public abstract class AttrIds {

    public static int a = 2130771997;
    public static int b = 2130771999;
}
