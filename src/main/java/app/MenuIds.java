package app;

import reina.valera.gratis1909.R;

/**
 * Menu ids, looked up by name. Each field takes its value from the generated R. Public, static
 * and not final, like the other holders.
 */
public abstract class MenuIds {

    public static int homeOptions = R.menu.home_options;
    public static int verseListContext = R.menu.verse_list_context;
    public static int verseListOptions = R.menu.verse_list_options;
    public static int chapter_top = R.menu.chapter_top;
    public static int verse_context = R.menu.verse_context;
    public static int verseContext = R.menu.favorites_context;
    public static int favoritesOptions = R.menu.favorites_options;
    public static int search_menu = R.menu.search_options;
    public static int settingsMenu = R.menu.settings_options;
}
