/*
 * Holds int copies of the app's view, menu-item and menu-group ids, each read from the imported R
 * when the class initializes, with many ids reachable under two to four names. Because the fields
 * are not final they are not constant expressions, so Java cannot use them as switch case labels,
 * and code matching ids must compare them with ==.
 */
package app;

import reina.valera.gratis1909.R;

/**
 * View, menu-item and menu-group ids, looked up by name. Each field takes its value from the
 * generated R; several names that stand for one view point at one id. Public, static and not
 * final, like the other holders.
 */
public abstract class ViewIds {

    // Screen frame
    public static int coordinator = R.id.coordinator;
    /**
     * root_layout, mainContent and coordinatorLayout copy the same id as coordinator, so all four
     * find one view; retargeting one line changes only that name.
     */
    public static int root_layout = R.id.coordinator;
    public static int mainContent = R.id.coordinator;
    public static int coordinatorLayout = R.id.coordinator;
    /**
     * app_bar, appBar and appBarLayout share R.id.app_bar.
     */
    public static int app_bar = R.id.app_bar;
    public static int appBar = R.id.app_bar;
    public static int appBarLayout = R.id.app_bar;
    public static int toolbar = R.id.toolbar;
    /**
     * The two toolbar-title names, and below them the two search-button names, share one id each.
     */
    public static int toolbar_title = R.id.toolbar_title;
    public static int toolbarTitle = R.id.toolbar_title;
    public static int searchButton = R.id.search_button;
    public static int search_button = R.id.search_button;
    /**
     * searchInput and search_text both copy R.id.search_input; no separate search_text id is used.
     */
    public static int searchInput = R.id.search_input;
    public static int search_text = R.id.search_input;
    public static int bookTabs = R.id.book_tabs;
    public static int bookList = R.id.book_list;
    /**
     * itemList, favoritesList and recycler all copy R.id.item_list, so any of them finds the view
     * that carries that id.
     */
    public static int itemList = R.id.item_list;
    public static int favoritesList = R.id.item_list;
    public static int recycler = R.id.item_list;

    // Subscription
    public static int subscribeButton = R.id.subscribe_button;
    public static int accentText = R.id.accent_text;
    public static int priceText = R.id.price_text;
    public static int manageSubscription = R.id.manage_subscription;
    public static int purchaseOkButton = R.id.purchase_ok_button;

    // Settings
    public static int nestedScrollView = R.id.nested_scroll;
    public static int settingsContainer = R.id.settings_container;

    // Search
    public static int main_linear = R.id.main_linear;
    /**
     * These fields keep the id's own name; prev_page and next_page differ from the reader's
     * prev_button and next_button.
     */
    public static int result_info = R.id.result_info;
    public static int radio_exact = R.id.radio_exact;
    public static int radio_any = R.id.radio_any;
    public static int navigation_row = R.id.navigation_row;
    public static int prev_page = R.id.prev_page;
    public static int next_page = R.id.next_page;
    public static int search_icon = R.id.search_icon;
    /**
     * nav_back, nav_forward and scroll_top are three further ids, distinct from the page and
     * footer buttons.
     */
    public static int nav_back = R.id.nav_back;
    public static int nav_forward = R.id.nav_forward;
    public static int scroll_top = R.id.scroll_top;

    // Reader
    public static int content_frame = R.id.content_frame;
    /**
     * contentLayout copies R.id.content_frame, the same value as content_frame.
     */
    public static int contentLayout = R.id.content_frame;
    /**
     * ad_frame and native_ad_container are two different ids, and both differ from
     * R.id.ad_container further down.
     */
    public static int ad_frame = R.id.ad_frame;
    public static int native_ad_container = R.id.native_ad_container;
    public static int verses_list = R.id.verses_list;
    public static int navigation_bar = R.id.navigation_bar;
    public static int home_button = R.id.home_button;
    public static int menu_button = R.id.menu_button;
    public static int speak_button = R.id.speak_button;
    public static int prev_button = R.id.prev_button;
    public static int next_button = R.id.next_button;
    /**
     * footer_prev, footer_next and footer_top differ from prev_button, next_button and scroll_top,
     * so a check against one set never matches the other.
     */
    public static int footer_prev = R.id.footer_prev;
    public static int footer_next = R.id.footer_next;
    public static int footer_top = R.id.footer_top;
    public static int more_button = R.id.more_button;
    public static int verse_comment = R.id.verse_comment;
    public static int verse_comment_divider = R.id.verse_comment_divider;

    // Verse image screen + notification
    public static int rootLayout = R.id.verse_image_root;
    /**
     * adContainer and ad_container share one id; rootLayout above copies R.id.verse_image_root, so
     * it and root_layout give different ids.
     */
    public static int adContainer = R.id.ad_container;
    public static int ad_container = R.id.ad_container;
    public static int verseText = R.id.verse_text;
    public static int verseReference = R.id.verse_reference;
    public static int verseImage = R.id.verse_image;
    public static int packageNameText = R.id.package_name_text;
    public static int bottomBar = R.id.bottom_bar;
    public static int shareBar = R.id.share_bar;
    public static int refreshIcon = R.id.refresh_icon;
    public static int refreshLabel = R.id.refresh_label;
    public static int openIcon = R.id.open_icon;
    public static int openLabel = R.id.open_label;
    public static int shareAllIcon = R.id.share_all_icon;
    public static int shareAllLabel = R.id.share_all_label;
    public static int shareFacebookIcon = R.id.share_facebook_icon;
    public static int shareFacebookLabel = R.id.share_facebook_label;
    public static int shareWhatsappIcon = R.id.share_whatsapp_icon;
    public static int shareWhatsappLabel = R.id.share_whatsapp_label;
    public static int shareInstagramIcon = R.id.share_instagram_icon;
    public static int shareInstagramLabel = R.id.share_instagram_label;

    // Native ads (one set of views for both ad loaders)
    public static int adMedia = R.id.ad_media;
    /**
     * Each native ad view has a camelCase and a snake_case name on one id; ad_title copies
     * R.id.ad_headline and ad_description copies R.id.ad_body.
     */
    public static int ad_media = R.id.ad_media;
    public static int adHeadline = R.id.ad_headline;
    public static int ad_title = R.id.ad_headline;
    public static int adBody = R.id.ad_body;
    public static int ad_description = R.id.ad_body;
    public static int adCallToAction = R.id.ad_call_to_action;
    public static int ad_call_to_action = R.id.ad_call_to_action;
    public static int adIcon = R.id.ad_icon;
    public static int ad_icon = R.id.ad_icon;

    // Verse sheets
    public static int themeOption1 = R.id.theme_option_1;
    /**
     * The ten theme options are separate fields numbered 1 to 10; nothing here maps an index to
     * them, so an eleventh needs its own line.
     */
    public static int themeOption2 = R.id.theme_option_2;
    public static int themeOption3 = R.id.theme_option_3;
    public static int themeOption4 = R.id.theme_option_4;
    public static int themeOption5 = R.id.theme_option_5;
    public static int themeOption6 = R.id.theme_option_6;
    public static int themeOption7 = R.id.theme_option_7;
    public static int themeOption8 = R.id.theme_option_8;
    public static int themeOption9 = R.id.theme_option_9;
    public static int themeOption10 = R.id.theme_option_10;
    public static int favoriteIcon = R.id.favorite_icon;
    /**
     * Each sheet icon and label has a camelCase name and a sheet_ name on one id, e.g.
     * favoriteIcon and sheet_favorite both copy R.id.favorite_icon.
     */
    public static int sheet_favorite = R.id.favorite_icon;
    public static int favoriteLabel = R.id.favorite_label;
    public static int sheet_favorite_label = R.id.favorite_label;
    public static int noteIcon = R.id.note_icon;
    public static int sheet_notes = R.id.note_icon;
    public static int noteLabel = R.id.note_label;
    public static int sheet_notes_label = R.id.note_label;
    public static int copyIcon = R.id.copy_icon;
    public static int sheet_copy = R.id.copy_icon;
    public static int copyLabel = R.id.copy_label;
    public static int sheet_copy_label = R.id.copy_label;
    public static int shareIcon = R.id.share_icon;
    public static int sheet_share = R.id.share_icon;
    public static int shareLabel = R.id.share_label;
    public static int sheet_share_label = R.id.share_label;
    public static int shareImageIcon = R.id.share_image_icon;
    public static int sheet_share_image = R.id.share_image_icon;
    public static int shareImageLabel = R.id.share_image_label;
    public static int sheet_share_image_label = R.id.share_image_label;
    /**
     * detailsIcon and detailsLabel have no sheet_ alias.
     */
    public static int detailsIcon = R.id.details_icon;
    public static int detailsLabel = R.id.details_label;

    // Dialogs
    public static int exitButton = R.id.exit_button;
    public static int moreAppsButton = R.id.more_apps_button;
    public static int removeAdsButton = R.id.remove_ads_button;
    /**
     * closeButton, iv_close, image_close and btn_close are four names for R.id.close_button.
     */
    public static int closeButton = R.id.close_button;
    public static int iv_close = R.id.close_button;
    public static int image_close = R.id.close_button;
    public static int btn_close = R.id.close_button;
    /**
     * tv_title, text_title and title share the title id read from the imported R, not from
     * android.R.
     */
    public static int tv_title = R.id.title;
    public static int text_title = R.id.title;
    public static int title = R.id.title;
    /**
     * tv_message copies R.id.message_text; the name and language fields below each pair a tv_ and
     * a text_ name on one id.
     */
    public static int tv_message = R.id.message_text;
    public static int tv_name = R.id.name_text;
    public static int text_name = R.id.name_text;
    public static int tv_language = R.id.language_text;
    public static int text_language = R.id.language_text;
    public static int tv_progress = R.id.progress_text;
    /**
     * btn_cancel, button_cancel and cancelButton share R.id.cancel_button, while btn_accept
     * through btn_delete keep one name each.
     */
    public static int btn_cancel = R.id.cancel_button;
    public static int button_cancel = R.id.cancel_button;
    public static int cancelButton = R.id.cancel_button;
    public static int btn_accept = R.id.btn_accept;
    public static int btn_neutral = R.id.btn_neutral;
    public static int btn_open = R.id.btn_open;
    public static int btn_stop = R.id.btn_stop;
    public static int btn_hide = R.id.btn_hide;
    public static int btn_save = R.id.btn_save;
    public static int btn_delete = R.id.btn_delete;
    public static int progress_bar = R.id.progress_bar;
    public static int button_download = R.id.button_download;
    public static int button_update = R.id.button_update;
    public static int button_rate = R.id.button_rate;
    public static int button_no = R.id.button_no;
    public static int button_later = R.id.button_later;
    public static int text_rate = R.id.text_rate;
    public static int image_stars = R.id.image_stars;
    /**
     * recycler_books and recycler_numbers are separate from R.id.item_list and its aliases above.
     */
    public static int recycler_books = R.id.recycler_books;
    public static int recycler_numbers = R.id.recycler_numbers;
    public static int chapter_title = R.id.chapter_title;
    public static int verse_number = R.id.verse_number;
    public static int chapter_number = R.id.chapter_number;
    public static int book_name = R.id.book_name;
    public static int mark_type = R.id.mark_type;
    public static int note_input = R.id.note_input;
    public static int hoursLabel = R.id.hours_label;
    public static int minutesLabel = R.id.minutes_label;
    public static int hoursSpinner = R.id.hours_spinner;
    public static int minutesSpinner = R.id.minutes_spinner;
    public static int amPmSpinner = R.id.am_pm_spinner;
    public static int verifyButton = R.id.verify_button;

    // Rows
    public static int index = R.id.index;
    /**
     * Row fields use the id's own name one to one, except extraTitle and rowLayout, which give
     * snake_case ids camelCase names.
     */
    public static int category = R.id.category;
    public static int number = R.id.number;
    public static int extra = R.id.extra;
    public static int example = R.id.example;
    public static int note = R.id.note;
    public static int label = R.id.label;
    public static int subtitle = R.id.subtitle;
    public static int icon = R.id.icon;
    public static int container = R.id.container;
    public static int text = R.id.text;
    public static int tag = R.id.tag;
    public static int header = R.id.header;
    public static int footer = R.id.footer;
    public static int item_text = R.id.item_text;
    public static int item_icon = R.id.item_icon;
    public static int number_text = R.id.number_text;
    public static int color_circle = R.id.color_circle;
    public static int check_mark = R.id.check_mark;
    public static int language_name = R.id.language_name;
    public static int radio = R.id.radio;
    public static int radio_group = R.id.radio_group;
    public static int action_icon = R.id.action_icon;
    public static int color_preview = R.id.color_preview;
    public static int extraTitle = R.id.extra_title;
    public static int rowLayout = R.id.row_layout;

    // Menu items and groups
    public static int nightMode = R.id.night_mode;
    /**
     * home, menu_home and menuHome copy the imported R's home id, not android.R.id.home.
     */
    public static int home = R.id.home;
    public static int menu_home = R.id.home;
    public static int menuHome = R.id.home;
    public static int store = R.id.store;
    /**
     * actionStr is one of four names for R.id.store, and actionVid below joins three others on
     * R.id.video.
     */
    public static int actionStr = R.id.store;
    public static int menu_store = R.id.store;
    public static int menuStore = R.id.store;
    public static int video = R.id.video;
    public static int actionVid = R.id.video;
    public static int menu_video = R.id.video;
    public static int menuVideo = R.id.video;
    public static int favorites = R.id.favorites;
    /**
     * The favorites and remove_ads items each carry four names on one id, and the search item
     * three, all on R.id.search_screen.
     */
    public static int actionFavorite = R.id.favorites;
    public static int menu_favorites = R.id.favorites;
    public static int menuFavorites = R.id.favorites;
    public static int actionSearch = R.id.search_screen;
    public static int menu_search = R.id.search_screen;
    public static int search_screen = R.id.search_screen;
    public static int remove_ads = R.id.remove_ads;
    public static int actionRemoveAds = R.id.remove_ads;
    public static int menu_remove_ads = R.id.remove_ads;
    public static int menuRemoveAds = R.id.remove_ads;
    public static int highlight = R.id.highlight;
    public static int actionHighlight = R.id.highlight;
    /**
     * menu_marked and menuHighlights copy R.id.highlight rather than ids of their own.
     */
    public static int menu_marked = R.id.highlight;
    public static int menuHighlights = R.id.highlight;
    public static int notes_list = R.id.notes_list;
    /**
     * menu_notes and menuNotes copy R.id.notes_list, while notes and actionNote copy
     * R.id.verse_note, so notes and menu_notes give different ids.
     */
    public static int menu_notes = R.id.notes_list;
    public static int menuNotes = R.id.notes_list;
    public static int verseNote = R.id.verse_note;
    public static int notes = R.id.verse_note;
    public static int actionNote = R.id.verse_note;
    public static int random = R.id.random;
    public static int daily = R.id.daily;
    public static int share = R.id.share;
    public static int actionShare = R.id.share;
    public static int rate = R.id.rate;
    public static int feedback = R.id.feedback;
    /**
     * actionContact copies R.id.feedback, sharing it with menu_feedback and menuFeedback.
     */
    public static int actionContact = R.id.feedback;
    public static int menu_feedback = R.id.feedback;
    public static int menuFeedback = R.id.feedback;
    public static int settings = R.id.settings;
    public static int menu_settings = R.id.settings;
    /**
     * moreApps and actionMoreApps share R.id.more_apps, separate from the dialog's
     * R.id.more_apps_button.
     */
    public static int moreApps = R.id.more_apps;
    public static int actionMoreApps = R.id.more_apps;
    public static int whatsapp = R.id.whatsapp;
    public static int actionWhatsapp = R.id.whatsapp;
    public static int facebook = R.id.facebook;
    public static int actionFacebook = R.id.facebook;
    /**
     * copy/actionCopy and showText/actionShowText are pairs on one id each; share_image is a menu
     * id apart from R.id.share_image_icon.
     */
    public static int copy = R.id.copy;
    public static int actionCopy = R.id.copy;
    public static int showText = R.id.show_text;
    public static int actionShowText = R.id.show_text;
    public static int share_image = R.id.share_image;
    public static int hiddenBible = R.id.hidden_bible;
    public static int hiddenTablet = R.id.hidden_tablet;
    public static int menuHidden = R.id.menu_hidden;
    /**
     * Only text_size has a second name among these; history, read, details and text_align have one
     * each.
     */
    public static int actionHistory = R.id.history;
    public static int actionRead = R.id.read;
    public static int actionDetails = R.id.details;
    public static int actionTextSize = R.id.text_size;
    public static int text_size = R.id.text_size;
    public static int actionTextAlign = R.id.text_align;
    public static int menuBackup = R.id.backup;
    /**
     * listen and read_text are two different ids, as are show_comments, show_notes and
     * show_numbers.
     */
    public static int listen = R.id.listen;
    public static int read_text = R.id.read_text;
    public static int copy_commentary = R.id.copy_commentary;
    public static int chapters = R.id.chapters;
    public static int show_comments = R.id.show_comments;
    public static int show_notes = R.id.show_notes;
    public static int show_numbers = R.id.show_numbers;
    public static int switch_mode = R.id.switch_mode;
    /**
     * The group_ fields hold menu-group ids, one name per group.
     */
    public static int group_main = R.id.group_main;
    public static int group_navigation = R.id.group_navigation;
    public static int group_display = R.id.group_display;
    public static int group_extra = R.id.group_extra;
    /**
     * search_item is its own id, apart from search_screen, search_button and search_input.
     */
    public static int search_item = R.id.search_item;
}
