package app;

import reina.valera.gratis1909.R;

/**
 * Public, non-final ints; reassigning one changes every later lookup.
 */
public abstract class LayoutIds {

    public static int a = 2131165275;
    public static int b = 2131165364;
    public static int c = 2131166307;

    public static int C = R.layout.activity_list;
    public static int activity_chapter = R.layout.activity_chapter;
    public static int chapter_footer = R.layout.chapter_footer;
    public static int more_action = R.layout.more_action;
    public static int color_widget = R.layout.color_widget;
    public static int verse_bottom_sheet = R.layout.sheet_verse_actions;

    // Named here by the code but read as dimensions (getDimensionPixelSize / getDimension).
    public static int grid_item_size = R.dimen.grid_item_size;
    public static int htmlDialogTextSize = R.dimen.html_dialog_text_size;
}
