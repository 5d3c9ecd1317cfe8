/*
 * Maps colour names used by the code to colour resource ids in mutable public static ints. Most
 * values come from the generated R class, and the rest are literal ids. Because the fields are not
 * final, they are not compile-time constants, and any code can reassign them, which changes the
 * colour every later reader gets.
 */
package app;

import reina.valera.gratis1909.R;

public abstract class ColorIds {

    public static int a = 2131099702;
    public static int b = 2131099703;
    public static int c = 2131099704;
    public static int d = 2131099705;
    public static int e = 2131099735;
    public static int f = 2131099783;
    public static int loadingOverlay = 2131099786;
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
    public static int listRowBackground = 2131100686;
    public static int t = 2131100707;
    public static int u = 2131100709;

    // Colours the code names; several names for one meaning share one colour.
    public static int adBackground = R.color.ad_background;
    /**
     * background, defaultBackground, verse_background, highlight_background and itemBackground all
     * resolve to row_background, so editing that one resource recolours all five uses.
     */
    public static int background = R.color.row_background;
    public static int defaultBackground = R.color.row_background;
    public static int verse_background = R.color.row_background;
    public static int highlight_background = R.color.row_background;
    public static int itemBackground = R.color.row_background;
    /**
     * text and text_normal both resolve to row_text.
     */
    public static int text = R.color.row_text;
    public static int text_normal = R.color.row_text;
    public static int selected = R.color.row_selected;
    public static int secondaryText = R.color.secondary_text;
    public static int highlight = R.color.search_highlight;
    public static int speaking = R.color.speaking;
    public static int disabled = R.color.disabled;
    /**
     * disabled and icon_disabled share the disabled colour, while disabled_text is a separate
     * resource.
     */
    public static int icon_disabled = R.color.disabled;
    public static int disabled_text = R.color.disabled_text;
    public static int text_selected = R.color.text_selected;
    public static int button_text = R.color.button_text;
    public static int unchecked_tint = R.color.unchecked_tint;
    public static int default_color = R.color.default_color;
    public static int snackbarText = R.color.snackbar_text;
    public static int snackbarActionText = R.color.snackbar_action_text;
    /**
     * The alternate snackbar action colour is its own resource, snackbar_action_text_night,
     * distinct from the one behind snackbarActionText.
     */
    public static int snackbarActionTextAlt = R.color.snackbar_action_text_night;
    /**
     * The eleven numbered theme colours point at resources whose names are used as they stand;
     * themeColorDefault is a separate default colour resource.
     */
    public static int themeColor1 = R.color.llenoTyran;
    public static int themeColor2 = R.color.zehsTransi;
    public static int themeColor3 = R.color.hreptileOchen;
    public static int themeColor4 = R.color.kjericoTgdz;
    public static int themeColor5 = R.color.fmichaiaMfbi;
    public static int themeColor6 = R.color.bmontePueblos;
    public static int themeColor7 = R.color.xcedroProdi;
    public static int themeColor8 = R.color.wllegaraCwmru;
    public static int themeColor9 = R.color.yfalsameApelli;
    public static int themeColor10 = R.color.ndijerVinimo;
    public static int themeColor11 = R.color.apreserAbsue;
    public static int themeColorDefault = R.color.theme_color_default;
}
