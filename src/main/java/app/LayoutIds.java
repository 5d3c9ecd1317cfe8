/*
 * Maps layout names used by the code to resource ids in mutable public static ints, grouped as
 * screens, dialogs and sheets, list rows, native ad layouts and notification layouts. Three
 * letter-named fields hold literal ids, and the rest come from the generated R class. Because the
 * fields are not final, any code can reassign them, and they cannot be used as switch labels.
 */
package app;

import reina.valera.gratis1909.R;

public abstract class LayoutIds {

    public static int a = 2131165275;
    public static int b = 2131165364;
    public static int c = 2131166307;

    public static int activityList = R.layout.activity_list;
    public static int activity_chapter = R.layout.activity_chapter;
    public static int chapter_footer = R.layout.chapter_footer;
    public static int more_action = R.layout.more_action;
    public static int color_widget = R.layout.color_widget;
    /**
     * verse_bottom_sheet and u both point at sheet_verse_actions, while highlightSheet uses the
     * separate sheet_favorite_actions layout.
     */
    public static int verse_bottom_sheet = R.layout.sheet_verse_actions;

    // Named here by the code but read as dimensions (getDimensionPixelSize / getDimension).
    public static int grid_item_size = R.dimen.grid_item_size;
    public static int htmlDialogTextSize = R.dimen.html_dialog_text_size;

    // Screens
    public static int activityHome = R.layout.activity_home;
    /**
     * This is the same activity_list layout as activityList, so a change to that layout affects
     * both screens.
     */
    public static int activityFavorites = R.layout.activity_list;
    public static int activitySubscription = R.layout.activity_subscription;
    public static int activity_search = R.layout.activity_search;
    public static int verseImageScreen = R.layout.activity_verse_image;
    public static int activitySettings = R.layout.activity_settings;

    // Dialogs and sheets
    public static int dialogExit = R.layout.dialog_exit;
    public static int dialogPurchaseDone = R.layout.dialog_purchase_done;
    public static int u = R.layout.sheet_verse_actions;
    public static int highlightSheet = R.layout.sheet_favorite_actions;
    public static int dialogTime = R.layout.dialog_time;
    public static int dialog_confirm = R.layout.dialog_confirm;
    public static int dialog_download = R.layout.dialog_download;
    public static int dialog_install = R.layout.dialog_install;
    public static int dialog_pack = R.layout.dialog_pack;
    public static int dialog_rate = R.layout.dialog_rate;
    public static int dialog_book_picker = R.layout.dialog_book_picker;
    public static int dialog_verse_picker = R.layout.dialog_verse_picker;
    public static int dialog_verse_actions = R.layout.dialog_verse_actions;

    // Rows
    public static int search_navigation = R.layout.search_navigation;
    public static int resultItem = R.layout.item_result;
    public static int messageRow = R.layout.item_verse;
    public static int item_theme = R.layout.item_theme;
    public static int item_number = R.layout.item_number;
    public static int item_icon_text = R.layout.item_icon_text;
    public static int item_color_swatch = R.layout.item_color_swatch;
    public static int item_language = R.layout.item_language;
    /**
     * spinnerItem and language_item share text_row, and choice_item and fontChoiceRow share
     * choice_row, so editing either layout changes both of its uses.
     */
    public static int spinnerItem = R.layout.text_row;
    public static int language_item = R.layout.text_row;
    public static int choice_item = R.layout.choice_row;
    public static int fontChoiceRow = R.layout.choice_row;

    // Native ads, one per screen and screen size
    public static int nativeDetail = R.layout.native_detail;
    public static int nativeMain = R.layout.native_main;
    public static int nativeLarge = R.layout.native_large;
    public static int nativeTiny = R.layout.native_tiny;
    public static int nativeSmall = R.layout.native_small;
    public static int nativeCompact = R.layout.native_compact;
    public static int nativeMedium = R.layout.native_medium;
    public static int nativeTall = R.layout.native_tall;
    public static int nativeFull = R.layout.native_full;

    // Daily-verse notification (RemoteViews)
    public static int notificationDetail = R.layout.notification_detail;
    /**
     * The compact notification also has a separate legacy layout, notificationCompactLegacy.
     */
    public static int notificationCompact = R.layout.notification_compact;
    public static int notificationCompactLegacy = R.layout.notification_compact_legacy;
}
