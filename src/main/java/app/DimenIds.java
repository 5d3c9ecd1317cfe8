package app;

/**
 * Public, non-final ints; reassigning one changes every later lookup.
 */
public abstract class DimenIds {

    public static int a = 2131952925;
    public static int b = 2131952928;
}
