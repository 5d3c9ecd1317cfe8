package app;

import reina.valera.gratis1909.R;

/**
 * Public, non-final ints; reassigning one changes every later lookup.
 */
public abstract class DimenIds {

    public static int a = 2131952925;
    public static int b = 2131952928;

    // Dimensions and dialog styles the code names; values come from the generated R.
    public static int gridItemSize = R.dimen.grid_item_size;
    public static int dialog_text_size = R.dimen.dialog_text_size;
    public static int dialog_theme = R.style.AppDialog;
    public static int dialogTheme = R.style.AppDialog;
    public static int timePickerTheme = R.style.TimePicker;
}
