package app;

import reina.valera.gratis1909.R;

/**
 * Dialog themes looked up by name. Each field takes its value from the generated R. Public,
 * static and not final, like the other holders.
 */
public abstract class StyleIds {

    public static int dialog_theme = R.style.AppDialog;
    public static int color_picker_dialog = R.style.ColorPickerDialog;
}
