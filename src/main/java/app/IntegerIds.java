package app;

/**
 * Public, non-final int; reassigning it changes every later lookup.
 */
public abstract class IntegerIds {

    public static int a = 2132082698;
}
