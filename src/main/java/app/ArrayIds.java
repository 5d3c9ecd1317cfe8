package app;

/**
 * Separate public, non-final ints, not a sequence; the gaps between values carry no meaning in
 * code.
 */
public abstract class ArrayIds {

    public static int a = 2130903040;
    public static int b = 2130903041;
    public static int c = 2130903043;
    public static int d = 2130903044;
    public static int e = 2130903050;
    public static int f = 2130903053;
    public static int g = 2130903054;
    public static int h = 2130903056;
    public static int i = 2130903057;
    public static int j = 2130903061;
    public static int k = 2130903062;
}
