/*
 * Maps drawable names used by the code to drawable resource ids in mutable public static ints. The
 * letter-named fields hold literal ids, and the named ones come from the generated R class.
 * Because the fields are not final, they are not compile-time constants: they cannot be switch
 * labels, and any code can reassign them.
 */
package app;

import reina.valera.gratis1909.R;

public abstract class DrawableIds {

    public static int A = 2131230978;
    public static int B = 2131230981;
    public static int C = 2131231010;
    public static int D = 2131231073;
    public static int E = 2131231074;
    public static int F = 2131231080;
    public static int G = 2131231085;
    public static int H = 2131231089;
    public static int I = 2131231091;
    public static int J = 2131231092;
    public static int K = 2131231111;
    public static int L = 2131231112;
    public static int M = 2131231113;
    public static int N = 2131231115;
    public static int O = 2131231116;
    public static int P = 2131231118;
    public static int Q = 2131231230;
    public static int a = 2131230839;
    public static int b = 2131230843;
    public static int c = 2131230844;
    public static int d = 2131230846;
    public static int e = 2131230847;
    public static int f = 2131230848;
    public static int g = 2131230849;
    public static int h = 2131230850;
    public static int i = 2131230852;
    public static int j = 2131230856;
    public static int k = 2131230866;
    public static int l = 2131230867;
    public static int m = 2131230909;
    public static int n = 2131230910;
    public static int o = 2131230917;
    public static int p = 2131230918;
    public static int q = 2131230923;
    public static int r = 2131230928;
    public static int s = 2131230929;
    public static int t = 2131230935;
    public static int u = 2131230936;
    public static int v = 2131230937;
    public static int w = 2131230938;
    public static int x = 2131230944;
    public static int y = 2131230947;
    public static int z = 2131230963;

    // Drawables the code names; values come from the generated R.
    public static int PLACEHOLDER = R.drawable.placeholder_background;
    public static int dailyIcon = R.drawable.ic_daily;
    public static int ic_chapters = R.drawable.ic_chapters;
    public static int ic_text_size = R.drawable.ic_text_size;
    /**
     * The notes, numbers, comments and extras toggles each have an on and an off icon, while the
     * reading mode and the default mode have one icon each.
     */
    public static int ic_notes_on = R.drawable.ic_notes_on;
    public static int ic_notes_off = R.drawable.ic_notes_off;
    public static int ic_numbers_on = R.drawable.ic_numbers_on;
    public static int ic_numbers_off = R.drawable.ic_numbers_off;
    public static int ic_reading_mode = R.drawable.ic_reading_mode;
    public static int ic_default_mode = R.drawable.ic_default_mode;
    public static int ic_comments_on = R.drawable.ic_comments_on;
    public static int ic_comments_off = R.drawable.ic_comments_off;
    public static int ic_extras_on = R.drawable.ic_extras_on;
    public static int ic_extras_off = R.drawable.ic_extras_off;
    public static int ic_search = R.drawable.ic_search;
    /**
     * Item backgrounds, item icons and number backgrounds each come as a plain drawable and a
     * _selected drawable.
     */
    public static int item_background = R.drawable.item_background;
    public static int item_background_selected = R.drawable.item_background_selected;
    public static int item_icon = R.drawable.item_icon;
    public static int item_icon_selected = R.drawable.item_icon_selected;
    public static int number_background = R.drawable.number_background;
    public static int number_background_selected = R.drawable.number_background_selected;
    public static int snackbarBackground = R.drawable.snackbar_background;
    /**
     * notificationIcon and notificationSmallIcon are two names for ic_notification, and largeIcon
     * and notificationLargeIcon are two names for app_icon, so changing either resource affects
     * both of its names.
     */
    public static int notificationIcon = R.drawable.ic_notification;
    public static int notificationSmallIcon = R.drawable.ic_notification;
    public static int largeIcon = R.drawable.app_icon;
    public static int notificationLargeIcon = R.drawable.app_icon;
}
