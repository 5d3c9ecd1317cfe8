package app;

/**
 * Public, non-final ints looked up by name only. Reassigning one changes every later lookup, and
 * code must not step from one value to the next.
 */
public abstract class ColorIds {

    public static int a = 2131099702;
    public static int b = 2131099703;
    public static int c = 2131099704;
    public static int d = 2131099705;
    public static int e = 2131099735;
    public static int f = 2131099783;
    public static int g = 2131099786;
    public static int h = 2131099787;
    public static int i = 2131099790;
    public static int j = 2131099791;
    public static int k = 2131099794;
    public static int l = 2131099795;
    public static int m = 2131100632;
    public static int n = 2131100644;
    public static int o = 2131100649;
    public static int p = 2131100654;
    public static int q = 2131100657;
    public static int r = 2131100667;
    public static int s = 2131100686;
    public static int t = 2131100707;
    public static int u = 2131100709;
}
