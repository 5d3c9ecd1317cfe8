package app;

/**
 * Public, non-final ints; reassigning one changes every later lookup.
 */
public abstract class LayoutIds {

    public static int a = 2131165275;
    public static int b = 2131165364;
    public static int c = 2131166307;
}
