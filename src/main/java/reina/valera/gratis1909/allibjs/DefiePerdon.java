/*
 * Shows one chapter as a verse list with chapter navigation, search, verse actions and speech.
 * onCreate reads intent extras and preferences and posts setupViews, which builds the header and
 * footer adapters and calls loadChapter; that reads Realm on a new thread and passes the results
 * to onChapterLoaded on the UI thread, which rebuilds the adapter, scrolls, and updates navigation
 * and ads. navigate and the selection callbacks change book and chapter state and reload the same
 * way. Speech queues named utterances, and their completions are counted to scroll along and
 * continue into the next chapter. Long-click handlers record the selected row before opening
 * context menus.
 */
package reina.valera.gratis1909.allibjs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.OnBackPressedCallback;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.realm.Realm;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.AnimIds;
import app.ArrayIds;
import app.BaseActivity;
import app.ColorIds;
import app.DimenIds;
import app.DrawableIds;
import app.LayoutIds;
import app.MenuIds;
import app.StringIds;
import app.StyleIds;
import app.ViewIds;

import com.skydoves.powermenu.AbstractPowerMenu;
import com.skydoves.powermenu.CustomPowerMenu;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import app.backup.ui.TextSizeDialog;
import app.backup.ui.VerseActionDialog;
import app.backup.ui.VerseDialog;

import listeners.ChapterSelectionListener;
import oe.VerseSelectionListener;

import app.adapters.IconTextAdapter;
import app.adapters.MessageAdapter;
import app.adapters.SingleViewAdapter;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.splash.SplashActivity;

import app.model.Verse;
import app.model.ChapterInfo;
import app.model.Meaning;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.HighlightCache;
import app.core.HtmlDialog;
import app.core.IconLabel;
import app.core.SnackbarHelper;
import app.core.VerseRepository;

import app.ads.AdController;
import app.ads.AdManager;
import app.ads.BannerAdManager;
import app.ads.InterstitialController;

/**
 * Activity that is also the SearchView query listener and receives chapter picks, verse picks, ad
 * refresh requests and app-level refreshes through the listed interfaces. Those callbacks reload
 * the chapter, scroll the list, or reload the banner, all through the shared state fields below.
 */
public class DefiePerdon extends BaseActivity implements SearchView.OnQueryTextListener, ChapterSelectionListener,
        VerseSelectionListener, listeners.VerseSelectionListener, AdController.RefreshListener, ApartRecibio.Refreshable {

    /**
     * Static, so the engine outlives one activity instance and is shared by every instance.
     * Because it is a SoftReference, every use rechecks get() for null. initTts stops and shuts
     * down any old engine before storing a new one, and shutdownTts nulls the field before
     * shutting the engine down on another thread.
     */
    private static SoftReference ttsRef;
    /**
     * Filled once by loadSearchableInfo on a background thread started in onCreate.
     * buildOptionsMenu attaches it to the SearchView only if both statics are already set when the
     * menu is built; otherwise the SearchView has no searchable info for that activity instance.
     */
    private static SearchableInfo searchableInfo;
    private static SearchManager searchManager;
    /**
     * Realm name used when the "qsjnBendije" preference is absent; onCreate loads it from a string
     * resource before setupViews runs loadChapter.
     */
    private static String defaultRealmName;
    /**
     * Completions seen by the utterance listener's onDone. speakChapter zeroes it together with
     * utteranceCount, and onChapterFinished is posted when the two become equal.
     */
    private int utterancesDone;
    private AlertDialog htmlDialog;
    /**
     * Number of speak and playSilentUtterance calls that speakChapter queued, one per call.
     * Example: the title, the opening silence and three verses with no headings or comments give 2
     * + 3 × 2 = 8.
     */
    private int utteranceCount;
    private UtteranceProgressListener utteranceListener;
    /**
     * Row being read aloud. It grows by one on each finished "SilenceVerse" utterance, and
     * scrolling uses max(0, index - 1) with offset 0, so the row before it sits at the top of the
     * list. Example: index 4 places row 3 at the top.
     */
    private int currentVerseIndex;
    // ── Estado de datos ───────────────────────────────────────────────────────
    private ArrayList verseItems;
    /**
     * Extra entries from loadUserVerses, loaded only when ApartRecibio.extrasEnabled is set;
     * otherwise null, and the adapter receives that null through setNotes.
     */
    private ArrayList extraItems;
    /**
     * Verse model behind the current action. Each handler recomputes it from a 1-based verse
     * number as verseItems.get(verse - 1), or sets null when the number is 0, negative or past the
     * end of the list. Verse 3 maps to index 2.
     */
    private ChapterInfo selectedVerse;
    /**
     * Dropdown built by buildPowerMenu. The next showPowerMenu rebuilds it whenever
     * menuNeedsRebuild is true, and onConfigurationChanged rebuilds a showing menu at once so its
     * width fits the new orientation.
     */
    private CustomPowerMenu powerMenu;
    // ── Audio ─────────────────────────────────────────────────────────────────
    private double speechRate;
    private double speechPitch;
    /**
     * Name of the current book, used in titles, search hints, share text, spoken headers and the
     * "last" + bookName preference key that navigate writes.
     */
    private String bookName;
    /**
     * Locale code from "pref_audio_lang". onTtsInit overwrites it with a fallback when the engine
     * reports anything other than LANG_AVAILABLE for it.
     */
    private String audioLanguage;
    /**
     * Voice description from "pref_audio_voices". When it holds no semicolon, onTtsInit stores the
     * engine's current voice under that key in the same form; a later initTts reads it back and
     * onTtsInit rebuilds the Voice from it.
     */
    private String audioVoiceSpec;
    /**
     * Raw HTML chapter intro, or empty or null. speakChapter converts it with Html.fromHtml and
     * trims it before reading.
     */
    private String chapterIntro;
    /**
     * Raw HTML book intro. loadChapterData asks for it only when chapterNumber is 1, so on every
     * other chapter it is the empty string.
     */
    private String bookIntro;
    /**
     * Tag for how the screen was reached. navigate sets "Verse"; "Remember" and "lcienciAnatho"
     * make back open MuchosAlguna; "lcienciAnatho" also restores the saved scroll position;
     * "After", "Daily" and "Remember" suppress the interstitial in onChapterLoaded.
     */
    private String navigationSource;
    /**
     * Most recently posted delayed task. Each post overwrites it, so onPause and onDestroy can
     * remove only the latest one.
     */
    private Runnable pendingRunnable;
    /**
     * Font name from appHelper; onResume compares it with the current setting to detect a font
     * change and apply the new typeface to the adapter and header.
     */
    private String fontName;
    // ── SearchView ────────────────────────────────────────────────────────────
    private SearchView searchView;
    /**
     * Set by a successful onTtsInit; cleared on engine errors and in onResume when "btrescEncomie"
     * is set, so the next listen request goes through initTts again and picks up changed audio
     * settings.
     */
    private boolean ttsReady;
    private MenuItem searchMenuItem;
    /**
     * True once onQueryTextChange sees non-empty text; speakVerse shows the error toast instead of
     * speaking while it is set. Only an empty query clears it.
     */
    private boolean searching;
    private Toolbar toolbar;
    private Typeface typeface;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    private boolean showExtras;
    private boolean adsRemoved;
    /**
     * Set when the activity is recreated from a bundle, after an orientation change, or on a new
     * intent. While true, onChapterLoaded skips the interstitial; navigate clears it.
     */
    private boolean restored;
    /**
     * Set with restored on recreation so the next onChapterLoaded scrolls to the position onPause
     * saved under "sterriVinien"; cleared once used.
     */
    private boolean restoreScrollPending;
    /**
     * Chapter reading in progress. Prev and next keep it through stopSpeaking(1), so
     * onChapterLoaded starts speakChapter again on the new chapter.
     */
    private boolean readingChapter;
    /**
     * Single-verse reading in progress; the listener clears it when the "SilenceFinalVerse"
     * utterance completes.
     */
    private boolean readingVerse;
    private boolean noBanner;
    // ── Selección ─────────────────────────────────────────────────────────────
    private boolean contextOnComment;
    private boolean contextOnAltText;
    private boolean contextOnChapterIntro;
    private boolean contextOnBookIntro;
    /**
     * When true, onVerseSelected scrolls even to a verse equal to the previous one; it is reset
     * there after use.
     */
    private boolean forceScroll;
    /**
     * Set when a specific verse should come into view after the next load; onChapterLoaded
     * consumes it on the first load that has a verse list.
     */
    private boolean pendingVerseScroll;
    // ── Ad state ──────────────────────────────────────────────────────────────
    private BannerAdManager bannerAdManager;
    private InterstitialController interstitialController;
    private AdController adController;
    private AdManager adManager;
    /**
     * Title row placed above the verses. onChapterLoaded sets it to the book name and chapter
     * number, and onResume reapplies the font when it changes.
     */
    private TextView headerTitleView;
    private TextView toolbarTitle;
    /**
     * Shown when a search returns nothing; toggleDisplayOption hides it again before rebuilding
     * the list.
     */
    private TextView emptyView;
    // ── Adaptadores ───────────────────────────────────────────────────────────
    private SingleViewAdapter headerAdapter;
    private SingleViewAdapter footerAdapter;
    /**
     * Speak button whose tint marks state: speakingColor while reading, accentColor otherwise.
     */
    private ImageView speakButton;
    /**
     * Plain-text book intro given to the adapter and used for speech; speakChapter overwrites it
     * with the trimmed text of bookIntro.
     */
    private CharSequence bookIntroText;
    private ImageView prevButton;
    private CharSequence chapterIntroText;
    private ImageView nextButton;
    // ── Numeric state ─────────────────────────────────────────────────────────
    private int bookNumber;
    private ImageView footerPrevButton;
    /**
     * Current 1-based chapter. navigate moves it within 1..chapterCount and crosses into the
     * neighbouring book at either end.
     */
    private int chapterNumber;
    private ImageView footerNextButton;
    /**
     * Number of chapters in the current book, which is also its last chapter number.
     */
    private int chapterCount;
    private ImageView menuButton;
    /**
     * Repository id of the current book, looked up from bookNumber with getBookInfo.
     * loadChapterData and searches query by it, so it must be updated before loadChapter whenever
     * the book changes.
     */
    private int bookId;
    private RecyclerView versesList;
    /**
     * Target verse from the intent or a picker, defaulting to 1 from the intent; it drives the
     * scroll after loading.
     */
    private int verseNumber;
    private MessageAdapter versesAdapter;
    /**
     * 1 when opened as the daily chapter; onCreate then saves the position and cancels a
     * notification, and navigate resets it to 0.
     */
    private int dailyFlag;
    /**
     * Row last long-pressed; onCreateContextMenu and onContextItemSelected read its book, chapter,
     * verse number and text views.
     */
    private MessageAdapter.ViewHolder selectedHolder;
    /**
     * Speech start point; speakChapter queues the title and intros only while it is 0, and initTts
     * and speech errors reset it to 0.
     */
    private int ttsResumeIndex;
    // ── Referencia a la actividad ─────────────────────────────────────────────
    private AppCompatActivity activity;
    /**
     * Number of books from the "bookTotal" preference, default 0. It marks the last book: with 0
     * the next buttons are never disabled and navigate never crosses into another book going
     * forward.
     */
    private int bookTotal;
    // ── Menú de la toolbar ────────────────────────────────────────────────────
    private Menu optionsMenu;
    /**
     * Theme color read under "cfundiciViniese"; onResume recreates the activity when the theme now
     * yields a different value.
     */
    private int accentColor;
    /**
     * Overlay added to rootView in onCreate and hidden each time createAdapter builds an adapter,
     * so it stays visible if loading fails before any adapter is made.
     */
    private RelativeLayout loadingOverlay;
    /**
     * Default verse background. In onCreateContextMenu a row whose background color differs from
     * it and from accentColor counts as highlighted.
     */
    private int backgroundColor;
    /**
     * Bar shown by animateChapterChange and by the scroll-to-top button.
     */
    private LinearLayout navigationBar;
    private int speakingColor;
    /**
     * Verse action sheet, inflated asynchronously at most once; null until onBottomSheetInflated
     * runs.
     */
    private BottomSheetDialog bottomSheet;
    private int disabledColor;
    private FrameLayout adFrame;
    /**
     * Background image index for shared verse images; picked at random on first use and reused for
     * the rest of this activity's life.
     */
    private int shareImageIndex;
    private ViewGroup rootView;
    /**
     * Display mode from "modType", default 1; the value 2 switches the mode item's icon and label.
     */
    private int modType;
    /**
     * Current orientation; buildPowerMenu uses it to size the menu.
     */
    private int orientation;
    /**
     * Milliseconds between banner reloads: 60000, or 90000 on slow devices.
     */
    private int adRefreshDelay;
    // ── TTS ───────────────────────────────────────────────────────────────────
    private AlertDialog ttsDialog;
    /**
     * Starts true so the first showPowerMenu builds the menu; toggleDisplayOption sets it again
     * after changing labels and icons.
     */
    private boolean menuNeedsRebuild = true;
    /**
     * Drawables cached by resource id. Access is synchronized because preloadDrawablesInBackground
     * fills it from a plain thread while the UI thread also reads it.
     */
    private final SparseArray drawableCache = new SparseArray<>();
    private final SnackbarHelper snackbar = SnackbarHelper.INSTANCE;
    private final HtmlDialog htmlDialogHelper = HtmlDialog.INSTANCE;
    /**
     * Main-looper handler that carries the banner refresh loop and delayed intent messages.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Executor para trabajo en segundo plano
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps power menu positions to actions in the order buildPowerMenu adds items: chapters, text
     * size, mode, notes, numbers, then comments when available, then extras. Items whose drawable
     * is null are skipped, which shifts every later position.
     */
    private final OnMenuItemClickListener menuClickListener = new OnMenuItemClickListener() {
        @Override
        public void onItemClick(int i, Object o) {
            onMenuItemClick(i, (IconLabel) o);
        }

        // Dismisses the menu first, then dispatches on position. Positions 3 and 4 toggle notes
        // and numbers, position 5 toggles comments only when both comment flags are set, and every
        // other position falls through to extras. Example: with comments unavailable the extras
        // item sits at position 5 and reaches the last call.
        public void onMenuItemClick(int position, IconLabel item) {
            if (powerMenu != null && powerMenu.isShowing()) {
                powerMenu.dismiss();
            }
            if (position == 0) {
                VerseDialog.INSTANCE.showVersePicker(context, bookNumber, bookName);
                return;
            }
            if (position == 1) {
                TextSizeDialog.INSTANCE.show(context, verseNumber, bookNumber, chapterNumber, chapterCount, bookName,
                        dailyFlag, "DefiePerdon");
                return;
            }
            if (position == 2) {
                appHelper.toggleNightMode(context, modType, "Verses");
                return;
            }
            if (position == 3) {
                toggleDisplayOption(2);
                return;
            }
            if (position == 4) {
                toggleDisplayOption(3);
                return;
            }
            if (position == 5 && ApartRecibio.commentsAvailable && ApartRecibio.extraEntriesEnabled) {
                toggleDisplayOption(1);
                return;
            }
            toggleDisplayOption(4);
        }
    };
    /**
     * Adds no behaviour of its own; onCreate registers it on the verse list.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {};
    // Recarga periódica del banner mientras la pantalla está activa
    private final Runnable adRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reposts itself only while every condition holds; once any fails it stops,
            // and only scheduleAdRefresh starts it again.
            if (!DefiePerdon.this.isFinishing() && !DefiePerdon.this.isDestroyed()
                    && adFrame != null && !noBanner
                    && !adsRemoved && interstitialController != null) {
                interstitialController.showBanner(context.getApplicationContext(), activity, true, adFrame, bannerAdManager,
                        adController, adManager);
                mainHandler.postDelayed(this, adRefreshDelay);
            }
        }
    };

    /**
     * Opens the per-verse options dialog; the adapter's scroll listener routes here with the row's
     * book, chapter and verse.
     */
    private void openNotes(int book, int chapter, int verse) {
        VerseActionDialog.INSTANCE.showVerseOptions(context, book, chapter, verse, "Vers");
    }

    /**
     * Marks which intro was pressed so onContextItemSelected reads the book or chapter intro text,
     * then opens the context menu on the view; returning true consumes the long press.
     */
    private boolean onIntroLongClick(View view, boolean isBookIntro, MessageAdapter.ViewHolder holder) {
        this.selectedHolder = holder;
        if (isBookIntro) {
            contextOnBookIntro = true;
        } else {
            contextOnChapterIntro = true;
        }
        openContextMenu(view);
        return true;
    }

    /**
     * Sets contextOnComment so the read-text item shows the comment instead of the verse when the
     * comment is non-empty.
     */
    private boolean onCommentLongClick(View view, MessageAdapter.ViewHolder holder) {
        this.selectedHolder = holder;
        contextOnComment = true;
        openContextMenu(view);
        return true;
    }

    /**
     * Turns off the light status bar appearance so icons draw light; any exception from the
     * controller is ignored. onConfigurationChanged posts this after each change.
     */
    private void applyStatusBarAppearance() {
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        try {
            controller.setAppearanceLightStatusBars(false);
        } catch (Exception e) {}
    }

    /**
     * Reloads the banner with the flag set to false, where loadBannerNow and onRefresh pass true;
     * skipped once the activity is finishing or destroyed.
     */
    private void reloadBanner() {
        if (!isFinishing() && !isDestroyed()) {
            interstitialController.showBanner(context.getApplicationContext(), activity, false, adFrame, bannerAdManager, adController,
                    adManager);
        }
    }

    /**
     * "search" is the SEARCH_SERVICE name. Runs on a background thread; an exception leaves the
     * statics as they were.
     */
    private void loadSearchableInfo() {
        try {
            SearchManager manager = (SearchManager) getSystemService("search");
            searchManager = manager;
            if (manager != null) {
                searchableInfo = manager.getSearchableInfo(getComponentName());
            }
        } catch (Exception e) {}
    }

    /**
     * The view argument is not used for anchoring; the menu drops down from menuButton, shifted
     * 370 px to the left.
     */
    private void showPowerMenu(View view) {
        if (powerMenu == null || menuNeedsRebuild) {
            powerMenu = buildPowerMenu();
            menuNeedsRebuild = false;
        }
        powerMenu.showAsDropDown(menuButton, -370, 0);
    }

    /**
     * Runs one main-loop turn after onCreate. headerAdapter and footerAdapter are created here
     * before loadChapter, since attachAdapter attaches nothing while either is null.
     */
    private void setupViews(ImageView homeButton) {
        if (noBanner || !adsRemoved) {
            Activity current = this.activity;
            if (current != null && !current.isFinishing() && !this.activity.isDestroyed()) {
                if (adFrame != null) {
                    adFrame.removeAllViews();
                }
            }
        }
        // The frame is handed to attachLayout with the adsRemoved flag and then painted in the
        // accent color.
        FrameLayout frame = this.adFrame;
        if (frame != null) {
            bannerAdManager.attachLayout(context, this.activity, adsRemoved, frame);
            this.adFrame.setBackgroundColor(accentColor);
        }
        // bookId must be set before loadChapter below, because loadChapterData queries verses by
        // it.
        Verse info = repository.getBookInfo(context, bookNumber);
        if (info != null) {
            bookId = info.getId();
        }
        // The intent default for "Ver" is 1, so a verse scroll is normally pending after the first
        // load.
        if (verseNumber != 0) {
            pendingVerseScroll = true;
        }
        if (homeButton != null) {
            homeButton.setOnClickListener(v -> onHomeClick(v));
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(v -> onPrevClick(v));
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> onNextClick(v));
        }
        if (speakButton != null) {
            speakButton.setOnClickListener(v -> onSpeakClick(v));
        }
        if (toolbarTitle != null) {
            toolbarTitle.setOnClickListener(v -> onTitleClick(v));
        }
        if (versesList != null) {
            versesList.setOnTouchListener(new ChapterSwipeListener(this, context));
        }
        // Title row above the verses; onChapterLoaded replaces the empty text.
        TextView header = appHelper.createHeaderView(context, "", 10);
        this.headerTitleView = header;
        if (header != null) {
            header.setTypeface(typeface);
        }
        // "layout_inflater" is LAYOUT_INFLATER_SERVICE. The footer holds its own prev, next and
        // top buttons, which setupFooter wires.
        View footer = ((LayoutInflater) getSystemService("layout_inflater")).inflate(LayoutIds.chapter_footer, null, false);
        setupFooter(footer);
        TextView headerView = this.headerTitleView;
        if (headerView != null) {
            headerAdapter = new SingleViewAdapter(headerView);
        }
        footerAdapter = new SingleViewAdapter(footer);
        // Back handling, the chapter load, sheet inflation and icon preloading start here; until
        // preloading finishes, showPowerMenu builds the menu itself.
        registerBackHandler();
        loadChapter();
        inflateBottomSheet();
        preloadDrawables(context);
        if (menuButton != null) {
            menuButton.setOnClickListener(v -> showPowerMenu(v));
        }
    }

    /**
     * Keeps the ad frame above the navigation bar; the insets are returned unconsumed so other
     * views still receive them.
     */
    private WindowInsetsCompat applyAdFrameInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The bottom margin is the bottom inset plus 2 dp. Example at density 3:
        // 48 + 6 = 54 px.
        layoutParams.bottomMargin = bars.bottom + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, getResources().getDisplayMetrics());
        view.setLayoutParams(layoutParams);
        return insets;
    }

    /**
     * Places the content below the status bar and app bar and above the navigation bar.
     */
    private WindowInsetsCompat applyContentInsets(View view, WindowInsetsCompat insets) {
        Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets topInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        TypedValue value = new TypedValue();
        // Alto de la action bar más un pequeño margen según la orientación
        int offset = (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) : 0)
                + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 10 : 5,
                getResources().getDisplayMetrics());
        // Example at density 3 in portrait with a 72 px status bar and a 56 dp action bar: 72 +
        // 168 + 15 = 255 px top margin.
        layoutParams.topMargin = topInsets.top + offset;
        layoutParams.bottomMargin = bottomInsets.bottom;
        view.setLayoutParams(layoutParams);
        return insets;
    }

    /**
     * stopSpeaking(0) ends chapter reading before leaving, unlike prev and next.
     */
    private void onHomeClick(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        stopSpeaking(0);
        appHelper.launch(this, intent);
    }

    /**
     * stopSpeaking(1) stops the engine but keeps readingChapter, so onChapterLoaded reads the new
     * chapter aloud when a chapter was being read.
     */
    private void onPrevClick(View view) {
        stopSpeaking(1);
        navigate("prev");
    }

    private void onNextClick(View view) {
        stopSpeaking(1);
        navigate("next");
    }

    /**
     * Toggles reading. A speaking engine is stopped and the first row refreshed; otherwise the
     * chapter is read at once when the engine is ready, or initTts with mode 1 sets it up and
     * onTtsInit starts reading after a successful init.
     */
    private void onSpeakClick(View view) {
        SoftReference reference = ttsRef;
        if (reference != null && reference.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
            ((TextToSpeech) ttsRef.get()).stop();
            readingChapter = false;
            readingVerse = false;
            speakButton.setColorFilter(accentColor);
            MessageAdapter adapter = this.versesAdapter;
            if (adapter != null) {
                adapter.setSelectionEnabled(false);
                this.versesAdapter.notifyItemChanged(0);
            }
            return;
        }
        if (ttsReady) {
            speakChapter(verseItems);
            return;
        }
        initTts(1, "", "");
    }

    private void onTitleClick(View view) {
        VerseDialog.INSTANCE.showVersePicker(context, bookNumber, bookName);
    }

    /**
     * Runs one main-loop turn after onCreateOptionsMenu. It adds the search item with its
     * SearchView and the "more" item whose action view opens the top context menu.
     */
    private void buildOptionsMenu(Menu menu) {
        if (!isFinishing() && !isDestroyed()) {
            MenuCompat.setGroupDividerEnabled(menu, true);
            (searchMenuItem = menu.add(0, ViewIds.search_item, 0, StringIds.search)).setIcon(DrawableIds.ic_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            if (toolbar != null) {
                SearchView view = searchView = new SearchView(toolbar.getContext());
                searchMenuItem.setActionView(view);
            }
            SearchView view = searchView;
            if (view != null) {
                // The hint names the book and chapter current when the menu is built.
                view.setQueryHint(getString(StringIds.search_in) + " " + bookName + " " + chapterNumber + "...");
                if (searchManager != null) {
                    if (searchableInfo != null) {
                        searchView.setSearchableInfo(searchableInfo);
                    }
                }
                searchView.setSubmitButtonEnabled(true);
                searchView.setOnQueryTextListener(this);
                // Item id 3 with a custom action view. Clicking the view calls openContextMenu on
                // it, and onCreateContextMenu inflates the top menu when the clicked view's id is
                // more_button.
                MenuItem moreItem = menu.add(0, 3, 0, StringIds.more);
                moreItem.setActionView(LayoutIds.more_action);
                moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                View actionView = moreItem.getActionView();
                if (actionView != null) {
                    registerForContextMenu(actionView);
                    actionView.setOnClickListener(this::openContextMenu);
                }
                searchMenuItem.setOnActionExpandListener(new SearchExpandListener(this));
            }
        }
    }

    /**
     * Message requested by onNewIntent, shown as a long snackbar.
     */
    private void showIntentMessage(int resId) {
        snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(resId)), "LONG", 2);
    }

    /**
     * Runs on backgroundExecutor from onPause.
     */
    private void saveState() {
        alarmScheduler.scheduleRemember(context, false);
    }

    /**
     * Called on the UI thread with search results or, for an empty query, the full chapter. An
     * empty list hides the list and shows emptyView; either way a new adapter is built and
     * attached, which also hides the loading overlay.
     */
    private void showSearchResults(ArrayList list) {
        if (!isFinishing() && !isDestroyed()) {
            if (list.isEmpty()) {
                appHelper.setVisibilityAnimated(versesList, 8, 0L);
                appHelper.setVisibilityAnimated(emptyView, 0, 0L);
            } else {
                appHelper.setVisibilityAnimated(versesList, 0, 0L);
                appHelper.setVisibilityAnimated(emptyView, 8, 0L);
            }
            versesAdapter = createAdapter(showComments, showNotes, showNumbers, showExtras, list);
            attachAdapter();
        }
    }

    /**
     * Runs on a new thread per query. Results are shown only if the SearchView still holds the
     * same text, so an older search that finishes late is dropped. Example: after "amo" then
     * "amor", results for "amo" arriving last are discarded because the box reads "amor".
     */
    private void searchVerses(String query) {
        ArrayList list = repository.loadVerses(context, bookId, chapterNumber, query, null, null, null);
        // A null result from the repository is treated as no matches.
        ArrayList results = list == null ? new ArrayList<>() : list;
        runOnUiThread(() -> {
            if (searchView != null && query.equals(searchView.getQuery().toString())) {
                showSearchResults(results);
            }
        });
    }

    /**
     * Loads only when the frame is attached to a window, shown on screen and reload is true; it
     * then clears ApartRecibio.adReloadPending and restarts the refresh timer.
     */
    private void reloadAdIfVisible(FrameLayout layout, boolean reload) {
        if (layout.getWindowToken() != null && layout.isShown() && reload) {
            ApartRecibio.adReloadPending = false;
            scheduleAdRefresh();
            interstitialController.showBanner(getApplicationContext(), this, false, layout, bannerAdManager, adController, adManager);
        }
    }

    /**
     * Decides after a short delay whether the banner frame needs a reload, so it can run after the
     * frame is laid out.
     */
    private void checkAdFrame(FrameLayout layout) {
        int childCount = layout.getChildCount();
        boolean reload = true;
        int empty;
        if (childCount == 0) {
            empty = 1;
        } else {
            empty = 0;
        }
        // Example: a frame holding one NativeAdView with a headline and no pending flag gives
        // reload false; an empty frame gives true.
        boolean needsReload = ApartRecibio.adReloadPending || empty != 0;
        View childAt;
        // Un anuncio nativo sin titular se considera incompleto y se recarga
        if (empty != 0 || layout.getChildCount() <= 0 || !((childAt = layout.getChildAt(0)) instanceof NativeAdView)
                || ((NativeAdView) childAt).getHeadlineView() != null) {
            reload = needsReload;
        }
        // Slow devices wait 2000 ms instead of 500 ms before the visibility check.
        int delay = ApartRecibio.slowDevice ? 2000 : 500;
        boolean finalReload = reload;
        layout.postDelayed(() -> reloadAdIfVisible(layout, finalReload), delay);
    }

    /**
     * Engine init callback; status 0 is TextToSpeech.SUCCESS and -1 is ERROR. On success it sets
     * language, pitch, rate and voice, marks the engine ready, keeps the screen on, then continues
     * with mode 1 for the chapter or 2 for one verse.
     */
    private void onTtsInit(int mode, String text, String verse, int status) {
        if (status == 0) {
            try {
                SoftReference reference = ttsRef;
                if (reference != null && reference.get() != null) {
                    // Any result other than LANG_AVAILABLE (0) triggers the fallback: "tl" becomes
                    // "fil", "gu" becomes "gu_IN", and any other code the default language
                    // resource.
                    if (((TextToSpeech) ttsRef.get()).isLanguageAvailable(new Locale(audioLanguage)) != 0) {
                        if (audioLanguage.equals("tl")) {
                            audioLanguage = "fil";
                        } else if (audioLanguage.equals("gu")) {
                            audioLanguage = "gu_IN";
                        } else {
                            audioLanguage = context.getResources().getString(StringIds.default_tts_language);
                        }
                    }
                    Locale locale = new Locale(audioLanguage);
                    ((TextToSpeech) ttsRef.get()).setLanguage(locale);
                    ((TextToSpeech) ttsRef.get()).setPitch((float) speechPitch);
                    ((TextToSpeech) ttsRef.get()).setSpeechRate((float) speechRate);
                    // Without a saved spec, the engine's current voice is written to the
                    // preference in the same semicolon form, which a later initTts reads back.
                    String spec = audioVoiceSpec;
                    if (spec == null || !spec.contains(";")) {
                        Voice voice = ((TextToSpeech) ttsRef.get()).getVoice();
                        if (voice != null) {
                            String voiceSpec = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";"
                                    + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";"
                                    + voice.getFeatures();
                            appHelper.setPreferenceValue(defaultPrefs, voiceSpec, "pref_audio_voices");
                        }
                    }
                }
                String spec = audioVoiceSpec;
                if (spec != null && spec.contains(";") && audioVoiceSpec.length() > 1) {
                    // Formato: nombre;locale;calidad;latencia;red;[características]
                    String[] parts = audioVoiceSpec.split(";");
                    // Needs all six fields; shorter specs leave the engine's own voice in place.
                    if (parts.length >= 6) {
                        // The locale field must contain "_": "es_ES" gives language "es" and
                        // country "ES", and a locale with no country skips setVoice.
                        String[] localeParts = parts[1].split("_");
                        String features = parts[5];
                        // Drops the first and last characters, the brackets of a Set's toString,
                        // before splitting the features on commas.
                        String[] featureList = features.substring(1, features.length() - 1).split(",");
                        if (localeParts.length > 1 && featureList.length > 0) {
                            Set set = new HashSet<>(Arrays.asList(featureList));
                            // The gender feature comes from the voice name; "female" is tested
                            // first because "female" also contains "male".
                            if (parts[0].contains("female")) {
                                set.add("female");
                            } else if (parts[0].contains("male")) {
                                set.add("male");
                            }
                            Voice voice = new Voice(parts[0], new Locale(localeParts[0], localeParts[1]),
                                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                                    Boolean.parseBoolean(parts[4]), set);
                            SoftReference reference1 = ttsRef;
                            if (reference1 != null && reference1.get() != null) {
                                ((TextToSpeech) ttsRef.get()).setVoice(voice);
                            }
                        }
                    }
                }
                ttsReady = true;
                // stopSpeaking clears it.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Any other mode only dismisses the progress dialog.
                if (mode == 1) {
                    speakChapter(verseItems);
                    return;
                }
                if (mode == 2) {
                    speakVerse(text, verse);
                    return;
                }
                Dialog dialog = this.ttsDialog;
                if (dialog != null && dialog.isShowing()) {
                    this.ttsDialog.dismiss();
                    return;
                }
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        } else if (status == -1) {
            ttsReady = false;
            Dialog dialog = this.ttsDialog;
            if (dialog != null && dialog.isShowing()) {
                this.ttsDialog.dismiss();
            }
            appHelper.showToast(this.activity, getResources().getStringArray(ArrayIds.tts_errors)[0], 1, 17);
            readingVerse = false;
            speakButton.setColorFilter(accentColor);
        }
    }

    /**
     * Footer counterpart of the toolbar prev button, with the same stopSpeaking(1) rule.
     */
    private void onFooterPrevClick(View view) {
        stopSpeaking(1);
        navigate("prev");
    }

    private void onFooterNextClick(View view) {
        stopSpeaking(1);
        navigate("next");
    }

    /**
     * Exceptions from revealView are recorded rather than rethrown.
     */
    private void revealNavigationBar() {
        try {
            appHelper.revealView(navigationBar, 0);
            return;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
    }

    /**
     * Jumps to the top, then reveals the navigation bar 200 ms later.
     */
    private void onScrollTopClick(View view) {
        versesList.scrollToPosition(0);
        versesList.postDelayed(pendingRunnable = () -> revealNavigationBar(), 200L);
    }

    /**
     * Queues the whole chapter on the engine and records the event. When the engine is not ready
     * only an error toast appears.
     */
    private void speakChapter(ArrayList list) {
        AnalyticsLogger logger = analytics;
        if (logger != null) {
            logger.logEvent("Chapter", "TTS", bookName);
        }
        if (ttsReady) {
            // Comments and intros are read only when the "pref_audio_comments" preference and
            // showComments are both true.
            boolean readComments = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("pref_audio_comments", false);
            SoftReference reference = ttsRef;
            if (reference != null && reference.get() != null) {
                int missingHeadings;
                // Labeled block: missingHeadings becomes 1 at the first verse with a null or empty
                // heading; a null or fully headed list gives 0.
                found: {
                    if (list != null) {
                        int size = list.size();
                        int index = 0;
                        while (index < size) {
                            Object o = list.get(index);
                            index++;
                            String heading = ((ChapterInfo) o).getHeading();
                            if (heading == null || heading.isEmpty()) {
                                missingHeadings = 1;
                                break found;
                            }
                        }
                    }
                    missingHeadings = 0;
                }
                // Los títulos que faltan se cargan en segundo plano
                Future future;
                // Missing headings are fetched on the single background thread while the intro
                // utterances are queued; nothing is submitted once the executor is shut down.
                if (missingHeadings != 0 && !backgroundExecutor.isShutdown()) {
                    future = backgroundExecutor.submit(() -> loadHeadings());
                } else {
                    future = null;
                }
                if (utils.isTtsHintEnabled(context)) {
                    snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.tts_loading)),
                            "SHORT", 4);
                }
                speakButton.setColorFilter(speakingColor);
                // Both counters restart so the completion check in onDone compares against this
                // chapter's queue only.
                utterancesDone = 0;
                utteranceCount = 0;
                // Queue mode 1 is QUEUE_ADD, so each call appends after the previous one; the
                // title and intro block is queued only from the start of a chapter.
                if (ttsResumeIndex == 0) {
                    ((TextToSpeech) ttsRef.get()).speak(bookName + " " + chapterNumber, 1, null, "Titulo");
                    utteranceCount++;
                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, 1, "Silence");
                    utteranceCount++;
                    // Reset here; its starting value is set after queueing, from whether an intro
                    // was read.
                    currentVerseIndex = 0;
                    if (readComments && showComments) {
                        String intro = bookIntro;
                        if (intro != null && !intro.isEmpty()
                                && (bookIntroText = Html.fromHtml(bookIntro).toString().trim()).length() > 0) {
                            ((TextToSpeech) ttsRef.get()).speak(bookIntroText.toString(), 1, null, "Header");
                            utteranceCount++;
                            String chapterText = chapterIntro;
                            // The book intro's trailing silence is "SilenceVerse" only when no
                            // chapter intro follows, so the intros together advance the row
                            // exactly once.
                            if (chapterText != null && !chapterText.isEmpty()) {
                                ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, 1, "Silence");
                            } else {
                                ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, 1, "SilenceVerse");
                            }
                            utteranceCount++;
                        }
                        String chapterText = chapterIntro;
                        if (chapterText != null && !chapterText.isEmpty()
                                && (chapterIntroText = Html.fromHtml(chapterIntro).toString().trim()).length() > 0) {
                            ((TextToSpeech) ttsRef.get()).speak(chapterIntroText.toString(), 1, null, "Header");
                            utteranceCount++;
                            ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, 1, "SilenceVerse");
                            utteranceCount++;
                        }
                    }
                }
                // Waits up to 500 ms for fetched headings; a timeout or failure leaves headings
                // null and those verses are read without one.
                if (list != null) {
                    Map headings;
                    if (missingHeadings != 0 && future != null) {
                        try {
                            headings = (Map) future.get(500L, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            headings = null;
                        }
                    } else {
                        headings = null;
                    }
                    int size = list.size();
                    int index = 0;
                    while (index < size) {
                        Object o = list.get(index);
                        index++;
                        ChapterInfo verse = (ChapterInfo) o;
                        String heading = verse.getHeading();
                        // Fetched headings are looked up by verse number and used only where the
                        // verse's own heading is empty.
                        if ((heading == null || heading.isEmpty()) && headings != null) {
                            heading = (String) headings.get(verse.getVerseNumber());
                        }
                        if (heading != null && !heading.isEmpty()) {
                            ((TextToSpeech) ttsRef.get()).speak(heading, 1, null, "Header");
                            utteranceCount++;
                            ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, 1, "Silence");
                            utteranceCount++;
                        }
                        String text = verse.getText();
                        // Verse text is lowercased before speaking; an empty verse queues nothing,
                        // not even a silence, so it does not advance the row.
                        if (text != null && !text.isEmpty()) {
                            ((TextToSpeech) ttsRef.get()).speak(text.toLowerCase(), 1, null, "Chapter");
                            utteranceCount++;
                            // When comments are read, a verse with a comment ends with a silence,
                            // the comment and "SilenceVerse"; when they are not read, the short
                            // "SilenceVerse" follows the verse directly.
                            if (readComments && showComments) {
                                CharSequence comment = verse.getComment();
                                if (comment != null && comment.length() > 0) {
                                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(800L, 1, "Silence");
                                    utteranceCount++;
                                    ((TextToSpeech) ttsRef.get()).speak(comment.toString(), 1, null, "Header");
                                    utteranceCount++;
                                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, 1, "SilenceVerse");
                                    utteranceCount++;
                                }
                            } else {
                                ((TextToSpeech) ttsRef.get()).playSilentUtterance(800L, 1, "SilenceVerse");
                                utteranceCount++;
                            }
                        }
                    }
                    // introSpoken is 1 when comments are read and at least one of the two intro
                    // strings is non-empty.
                    int introSpoken;
                    if (readComments && showComments) {
                        String intro = bookIntro;
                        if (intro == null || intro.isEmpty()) {
                            String chapterText = chapterIntro;
                            if (chapterText == null || chapterText.isEmpty()) {
                                introSpoken = 0;
                            } else {
                                introSpoken = 1;
                            }
                        } else {
                            introSpoken = 1;
                        }
                    } else {
                        introSpoken = 0;
                    }
                    // XOR with 1 flips it: no intro gives 1, an intro gives 0, and after the
                    // intro's "SilenceVerse" it is 1 too, so the first verse is row 1 in both
                    // cases.
                    currentVerseIndex = introSpoken ^ 1;
                    readingChapter = true;
                    // prepareSpeechView runs after this method returns, scrolling to the starting
                    // row and hiding comment views that are not being read.
                    versesList.post(pendingRunnable = () -> prepareSpeechView(readComments));
                    ((TextToSpeech) ttsRef.get()).speak(null, 0, null, "Chapter");
                }
            }
            return;
        }
        // The toast is posted to the UI thread through the activity.
        this.activity.runOnUiThread(() -> showTtsError());
    }

    /**
     * Loads the menu icons on a plain thread and then builds the menu on the UI thread.
     */
    private void preloadDrawables(Context context) {
        new Thread(() -> preloadDrawablesInBackground()).start();
    }

    /**
     * Every chapter change ends here. It records the read time, hides the keyboard and starts
     * loadChapterData on a new thread with the realm name from "qsjnBendije", falling back to
     * defaultRealmName.
     */
    private void loadChapter() {
        ApartRecibio.lastReadTime = appHelper.currentTime();
        if (versesList != null) {
            versesList.requestFocus();
        }
        appHelper.hideKeyboard(this);
        String realmName = prefs.getString("qsjnBendije", defaultRealmName);
        new Thread(() -> loadChapterData(realmName)).start();
    }

    /**
     * Builds a fresh adapter over a list; callers attach it with attachAdapter.
     */
    private MessageAdapter createAdapter(boolean comments, boolean notes, boolean numbers, boolean extras,
            ArrayList list) {
        MessageAdapter adapter = new MessageAdapter(getLocaleContext(), this, list);
        // configure receives the display flags, reading state and intro texts of this moment, so
        // toggles take effect by building a new adapter, as toggleDisplayOption does.
        adapter.configure(comments, notes, numbers, extras, dailyFlag, verseNumber, modType, navigationSource,
                readingChapter, bookIntroText, chapterIntroText);
        adapter.setNotes(extraItems);
        adapter.setRowClickListener((position, view, holder) -> onVerseClick(position, view, holder));
        adapter.setRowLongClickFilter((position, view, holder) -> onVerseLongClick(position, view, holder));
        adapter.setLinkListener((view, holder) -> onTextLongClick(view, holder));
        adapter.setScrollListener((book, chapter, verse) -> openNotes(book, chapter, verse));
        // Row action: a verse with no highlight opens the highlight sheet; a highlighted verse has
        // its stored and shown highlight cleared. The position passed on is one more than the
        // adapter position.
        adapter.setRowLongClickListener(new MessageAdapter.RowActionListener() {
            @Override
            public void onRowAction(int position, View view, int book, int chapter, int verse, String text) {
                int color = backgroundColor;
                Drawable background = view.getBackground();
                // The prior color is the row's ColorDrawable color, falling back to
                // backgroundColor for other backgrounds.
                int priorColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : color;
                int index;
                if (verseItems != null && verse > 0
                        && (index = verse - 1) < verseItems.size()) {
                    selectedVerse = (ChapterInfo) verseItems.get(index);
                } else {
                    selectedVerse = null;
                }
                if ((selectedVerse != null ? selectedVerse.getHighlightColor() : 0) == 0) {
                    showHighlightSheet(book, chapter, position + 1, priorColor, verse, text);
                    return;
                }
                repository.setVerseColor(book, chapter, verse, 0);
                if (selectedVerse != null) {
                    selectedVerse.setHighlightColor(0);
                    if (versesAdapter != null) {
                        versesAdapter.notifyItemChanged(position);
                        versesAdapter.refreshItem(verse, selectedVerse);
                    }
                }
                snackbar.showSnackbar(context, rootView,
                        String.valueOf(DefiePerdon.this.getResources().getText(StringIds.highlight_removed)), "SHORT", 3);
            }

            @Override
            public boolean onRowLongClick(View view, MessageAdapter.ViewHolder holder) {
                // Setting contextOnAltText makes onContextItemSelected use noteView and makes
                // onVerseClick ignore the click that follows.
                selectedHolder = holder;
                contextOnAltText = true;
                DefiePerdon.this.openContextMenu(view);
                return true;
            }
        });
        adapter.setHeaderListener((view, isBookIntro, holder) -> onIntroLongClick(view, isBookIntro, holder));
        adapter.setContextListener((view, holder) -> onCommentLongClick(view, holder));
        // Every new adapter hides the loading overlay, including adapters built for search results.
        loadingOverlay.setVisibility(View.INVISIBLE);
        return adapter;
    }

    /**
     * Inflation runs off the UI thread and finishes in onBottomSheetInflated; nothing happens once
     * the sheet exists.
     */
    private void inflateBottomSheet() {
        if (bottomSheet != null) {
            return;
        }
        new AsyncLayoutInflater(this).inflate(LayoutIds.verse_bottom_sheet, null,
                (view, resId, parent) -> onBottomSheetInflated(view, resId, parent));
    }

    /**
     * Prev is disabled only at book 1 chapter 1, next only at the last chapter of book bookTotal;
     * onChapterFinished uses next's enabled state to decide whether speech continues into the next
     * chapter.
     */
    private void updateNavigationButtons() {
        if (bookNumber == 1 && chapterNumber == 1) {
            prevButton.setColorFilter(disabledColor);
            prevButton.setEnabled(false);
            footerPrevButton.setColorFilter(disabledColor);
            footerPrevButton.setEnabled(false);
        } else {
            prevButton.setColorFilter(accentColor);
            prevButton.setEnabled(true);
            footerPrevButton.setColorFilter(accentColor);
            footerPrevButton.setEnabled(true);
        }
        if (bookNumber == bookTotal && chapterNumber == chapterCount) {
            nextButton.setColorFilter(disabledColor);
            nextButton.setEnabled(false);
            footerNextButton.setColorFilter(disabledColor);
            footerNextButton.setEnabled(false);
            return;
        }
        nextButton.setColorFilter(accentColor);
        nextButton.setEnabled(true);
        footerNextButton.setColorFilter(accentColor);
        footerNextButton.setEnabled(true);
    }

    /**
     * Shows a banner either whenever alwaysShowAds is set, or when the chapter counter is a
     * multiple of the "sfractuSubiend" frequency or isWithinHours(1, lastAdTime) is false.
     * Example: with frequency 5, counter 10 loads, while counter 11 loads only by the time rule.
     */
    private void maybeLoadAd() {
        if (ApartRecibio.alwaysShowAds) {
            if (utils.canShowAds(context) && !noBanner && !adsRemoved) {
                scheduleAdRefresh();
                interstitialController.showBanner(context.getApplicationContext(), this.activity, true, this.adFrame, bannerAdManager,
                        adController, adManager);
                return;
            }
        } else if (ApartRecibio.chapterCounter.get() % prefs.getInt("sfractuSubiend",
                appHelper.parseInt(context.getResources().getString(StringIds.ad_frequency), 5)) == 0
                || !appHelper.isWithinHours(1, ApartRecibio.lastAdTime)) {
            if (utils.canShowAds(context) && !noBanner && !adsRemoved) {
                scheduleAdRefresh();
                interstitialController.showBanner(context.getApplicationContext(), this.activity, true, this.adFrame, bannerAdManager,
                        adController, adManager);
                return;
            }
            // When ads cannot be shown, the frame is emptied so no old banner stays on screen.
            if (!utils.canShowAds(context)) {
                Activity current = this.activity;
                if (current != null && !current.isFinishing() && !this.activity.isDestroyed()) {
                    if (adFrame != null) {
                        adFrame.removeAllViews();
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog, reads the audio preferences, replaces any existing engine and
     * attaches the progress listener; speaking starts later in onTtsInit, which receives mode,
     * text and verse unchanged.
     */
    private void initTts(int mode, String text, String verse) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        ProgressBar bar = new ProgressBar(context);
        bar.setPadding(0, 50, 0, 50);
        bar.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
        layout.addView(bar);
        if (utils.isTtsHintEnabled(context)) {
            TextView view = new TextView(context);
            view.setPadding(0, 30, 0, 0);
            view.setGravity(Gravity.CENTER);
            view.setText(getResources().getString(StringIds.tts_loading));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(DimenIds.dialog_text_size));
            view.setTypeface(view.getTypeface(), 1);
            layout.addView(view);
        }
        // A non-empty verse label selects the single-verse title, otherwise the chapter title.
        String title = verse != null && !verse.isEmpty() ? getResources().getString(StringIds.listen_verse)
                : getResources().getString(StringIds.listen_chapter);
        ttsDialog = new AlertDialog.Builder(context, StyleIds.dialog_theme).setTitle(title)
                .setMessage(getResources().getString(StringIds.please_wait))
                .setView(layout).setCancelable(true).create();
        Activity current = this.activity;
        if (current != null && !current.isFinishing()) {
            ttsDialog.show();
        }
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        audioLanguage = defaultPrefs.getString("pref_audio_lang", getString(StringIds.default_tts_language));
        audioVoiceSpec = defaultPrefs.getString("pref_audio_voices", null);
        speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
        double pitch = defaultPrefs.getInt("pref_audio_voice", 0);
        speechPitch = pitch;
        double rate = speechRate;
        // Example: stored speed 0 gives 1.1 and stored 15 gives 1.5; stored pitch 0 gives 0.8 and
        // stored 10 gives 1.0.
        if (rate == 0.0) {
            speechRate = 1.1;
        } else {
            speechRate = (float) rate / 10.0F;
        }
        if (pitch == 0.0) {
            speechPitch = 0.8;
        } else {
            speechPitch = (float) pitch / 10.0F;
        }
        // The previous engine is stopped and shut down before a new one replaces it in the static
        // reference.
        SoftReference oldRef = ttsRef;
        if (oldRef != null && oldRef.get() != null) {
            TextToSpeech oldSpeech = (TextToSpeech) oldRef.get();
            oldSpeech.stop();
            oldSpeech.shutdown();
        }
        // The engine is built on the application context, so it does not hold this activity, and
        // init completion goes to onTtsInit.
        if ((ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(),
                status -> onTtsInit(mode, text, verse, status), "com.google.android.tts"))).get() != null) {
            // If the soft reference is already empty here, no listener is attached.
            ttsResumeIndex = 0;
            ((TextToSpeech) ttsRef.get()).setOnUtteranceProgressListener(utteranceListener = new UtteranceProgressListener() {
                // The listener's callbacks may arrive off the UI thread, so view work is posted
                // with runOnUiThread or the list's postDelayed; resetSpeakButton is one such
                // posted step.
                private void resetSpeakButton() {
                    speakButton.setColorFilter(accentColor);
                }

                // Places the row before currentVerseIndex at the top; failures are recorded.
                private void scrollToCurrentVerse() {
                    try {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) versesList.getLayoutManager();
                        if (layoutManager != null) {
                            layoutManager.scrollToPositionWithOffset(Math.max(0, currentVerseIndex - 1), 0);
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }
                }

                // Al terminar el capítulo se pasa al siguiente si es posible
                private void onChapterFinished() {
                    // readingChapter is set before navigate so onChapterLoaded reads the next
                    // chapter; at the last chapter of the last book reading ends.
                    try {
                        if (nextButton.isEnabled()) {
                            readingChapter = true;
                            navigate("next");
                            return;
                        }
                        readingChapter = false;
                        speakButton.setColorFilter(accentColor);
                        return;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }
                }

                // Runs on the UI thread after an utterance error; clearing ttsReady makes the next
                // request reinitialise the engine.
                private void onSpeechError() {
                    ttsResumeIndex = 0;
                    ttsReady = false;
                    if (ttsDialog != null && ttsDialog.isShowing()) {
                        ttsDialog.dismiss();
                    }
                    appHelper.showToast(activity, DefiePerdon.this.getResources().getStringArray(ArrayIds.tts_errors)[0],
                            1, 17);
                    readingVerse = false;
                    speakButton.setColorFilter(accentColor);
                }

                @Override
                public void onDone(String utteranceId) {
                    // "SilenceFinalVerse" ends a single-verse reading queued by speakVerse.
                    if (utteranceId.equals("SilenceFinalVerse")) {
                        readingVerse = false;
                        activity.runOnUiThread(() -> resetSpeakButton());
                    }
                    utterancesDone = utterancesDone + 1;
                    // Each "SilenceVerse" completion advances one row and scrolls there after 150
                    // ms.
                    if (utteranceId.equals("SilenceVerse")) {
                        currentVerseIndex = currentVerseIndex + 1;
                        View list = versesList;
                        Runnable runnable = () -> scrollToCurrentVerse();
                        pendingRunnable = runnable;
                        list.postDelayed(runnable, 150L);
                    }
                    if (ttsDialog != null && ttsDialog.isShowing()) {
                        ttsDialog.dismiss();
                    }
                    // When every utterance queued by speakChapter has finished, onChapterFinished
                    // runs 3 s later. speakVerse leaves both counters alone, so its completions
                    // only add to utterancesDone.
                    if (utterancesDone == utteranceCount) {
                        View list = versesList;
                        Runnable runnable = () -> onChapterFinished();
                        pendingRunnable = runnable;
                        list.postDelayed(runnable, 3000L);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // Errors are passed on only while the activity is still alive.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(() -> onSpeechError());
                    }
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    // The first progress from the engine closes the waiting dialog.
                    if (ttsDialog != null && ttsDialog.isShowing()) {
                        ttsDialog.dismiss();
                    }
                }

                @Override
                public void onStart(String utteranceId) {
                    if (ttsDialog != null && ttsDialog.isShowing()) {
                        ttsDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Toggles one option by code: 1 comments, 2 notes, 3 numbers, 4 extras. The new value is saved
     * to preferences and the options menu item retitled, then a new adapter is built and faded in
     * and the power menu marked for rebuild.
     */
    private void toggleDisplayOption(int option) {
        AbstractPowerMenu menu = powerMenu;
        if (menu != null && menu.isShowing()) {
            powerMenu.dismiss();
        }
        appHelper.setVisibilityAnimated(emptyView, 8, 300L);
        Menu options = this.optionsMenu;
        MenuItem commentsItem;
        MenuItem notesItem;
        MenuItem numbersItem;
        if (options != null) {
            commentsItem = options.findItem(ViewIds.show_comments);
            notesItem = this.optionsMenu.findItem(ViewIds.show_notes);
            numbersItem = this.optionsMenu.findItem(ViewIds.show_numbers);
        } else {
            commentsItem = null;
            notesItem = null;
            numbersItem = null;
        }
        if (option != 1) {
            if (option != 2) {
                if (option != 3) {
                    if (option == 4) {
                        showExtras ^= true;
                        prefs.edit().putBoolean("mcabelloPondran", showExtras).apply();
                    }
                } else {
                    if (showNumbers) {
                        showNumbers = false;
                        if (numbersItem != null) {
                            numbersItem.setTitle(getResources().getString(StringIds.show_numbers));
                        }
                    } else {
                        showNumbers = true;
                        if (numbersItem != null) {
                            numbersItem.setTitle(getResources().getString(StringIds.hide_numbers));
                        }
                    }
                    prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                }
            } else if (!repository.hasUserData()) {
                snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.notes_unavailable)),
                        "LONG", 2);
            } else {
                if (showNotes) {
                    showNotes = false;
                    if (notesItem != null) {
                        notesItem.setTitle(getResources().getString(StringIds.show_notes));
                    }
                } else {
                    showNotes = true;
                    if (notesItem != null) {
                        notesItem.setTitle(getResources().getString(StringIds.hide_notes));
                    }
                }
                prefs.edit().putBoolean("showNotes", showNotes).apply();
            }
        } else {
            if (showComments) {
                showComments = false;
                if (commentsItem != null) {
                    commentsItem.setTitle(getResources().getString(StringIds.show_comments));
                }
            } else {
                showComments = true;
                if (commentsItem != null) {
                    commentsItem.setTitle(getResources().getString(StringIds.hide_comments));
                }
            }
            prefs.edit().putBoolean("showComments", showComments).apply();
        }
        versesAdapter = createAdapter(showComments, showNotes, showNumbers, showExtras, verseItems);
        attachAdapter();
        appHelper.fadeIn(versesList, 650);
        menuNeedsRebuild = true;
    }

    /**
     * Stores the target verse, row position, prior color and text in preferences for
     * cquerranNetopha to read back, then shows the sheet.
     */
    private void showHighlightSheet(int book, int chapter, int position, int priorColor, int verse, String text) {
        SharedPreferences preferences = prefs;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ver_position_color", position);
            editor.putInt("ver_prior_color", priorColor);
            editor.putInt("jerusalemEntendimiColores", book);
            editor.putInt("vestidurVoluntarColores", chapter);
            editor.putInt("wclamoEdificber", verse);
            editor.putString("ver_text", text);
            editor.apply();
        }
        // If the sheet is still null, this call only starts inflation and shows nothing; a later
        // request finds the sheet ready.
        if (bottomSheet == null) {
            inflateBottomSheet();
            return;
        }
        Activity current = this.activity;
        if (current != null && !current.isFinishing()) {
            bottomSheet.show();
        }
    }

    /**
     * Reads one verse: "book chapter verse", a pause, the heading if any, the lowercased verse,
     * then "SilenceFinalVerse", whose completion clears readingVerse.
     */
    private void speakVerse(String text, String verse) {
        AnalyticsLogger logger = analytics;
        if (logger != null) {
            logger.logEvent("Chapter", "TTS", bookName + " " + chapterNumber);
        }
        if (ttsReady && !searching) {
            SoftReference reference = ttsRef;
            if (reference != null && reference.get() != null) {
                if (utils.isTtsHintEnabled(context)) {
                    snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.tts_loading)),
                            "SHORT", 4);
                }
                speakButton.setColorFilter(speakingColor);
                ((TextToSpeech) ttsRef.get()).speak(bookName + " " + chapterNumber + " " + verse, 1, null, "Header");
                ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, 1, "Silence");
                int index;
                String heading;
                // The label is parsed with default 1, so "7" gives index 6; a label outside the
                // list gives an empty heading, which then falls back to the repository's extra
                // text.
                if (verseItems != null && (index = appHelper.parseInt(verse, 1) - 1) >= 0 && index < verseItems.size()) {
                    heading = ((ChapterInfo) verseItems.get(index)).getHeading();
                } else {
                    heading = "";
                }
                if (heading == null || heading.isEmpty()) {
                    heading = repository.getExtraText(bookId, chapterNumber, appHelper.parseInt(verse, 1));
                }
                if (heading != null && !heading.isEmpty()) {
                    ((TextToSpeech) ttsRef.get()).speak(heading, 1, null, "Header");
                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, 1, "Silence");
                }
                readingVerse = true;
                ((TextToSpeech) ttsRef.get()).speak(text.toLowerCase(), 1, null, "Verse");
                ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, 1, "SilenceFinalVerse");
                return;
            }
        }
        // Reached when the engine is not ready, a search is active, or the reference is empty.
        appHelper.showToast(this.activity, getResources().getStringArray(ArrayIds.tts_errors)[0], 1, 17);
    }

    /**
     * Footer buttons are tinted and wired only when present in the inflated layout.
     */
    private void setupFooter(View view) {
        this.footerPrevButton = (ImageView) view.findViewById(ViewIds.footer_prev);
        this.footerNextButton = (ImageView) view.findViewById(ViewIds.footer_next);
        ImageView topButton = (ImageView) view.findViewById(ViewIds.footer_top);
        ImageView prev = this.footerPrevButton;
        if (prev != null) {
            prev.setColorFilter(accentColor);
            this.footerPrevButton.setOnClickListener(v -> onFooterPrevClick(v));
        }
        ImageView next = this.footerNextButton;
        if (next != null) {
            next.setColorFilter(accentColor);
            this.footerNextButton.setOnClickListener(v -> onFooterNextClick(v));
        }
        if (topButton != null) {
            topButton.setColorFilter(accentColor);
            topButton.setOnClickListener(v -> onScrollTopClick(v));
        }
    }

    /**
     * Builds a new ConcatAdapter each call, with header, verses and footer in that order; nothing
     * is attached while any part is missing.
     */
    private void attachAdapter() {
        SingleViewAdapter header = this.headerAdapter;
        if (header != null) {
            SingleViewAdapter footer = footerAdapter;
            if (footer != null) {
                MessageAdapter adapter = this.versesAdapter;
                if (adapter != null) {
                    ConcatAdapter concatAdapter = new ConcatAdapter(header, adapter, footer);
                    if (versesList != null) {
                        versesList.setAdapter(concatAdapter);
                    }
                }
            }
        }
    }

    /**
     * The static reference is cleared before the engine stops, so paths that check it no longer
     * reach an engine being shut down; stop and shutdown run on a new thread.
     */
    private void shutdownTts() {
        SoftReference reference = ttsRef;
        if (reference != null && reference.get() != null) {
            TextToSpeech speech = (TextToSpeech) ttsRef.get();
            ttsRef = null;
            readingChapter = false;
            readingVerse = false;
            new Thread(() -> {
                speech.stop();
                speech.shutdown();
            }).start();
        }
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (speakButton != null) {
            speakButton.setColorFilter(accentColor);
        }
    }

    /**
     * Moves one chapter in the given direction, crossing book boundaries, saves the new position
     * and reloads. The ad check and sheet dismissal happen first.
     */
    void navigate(String direction) {
        ApartRecibio.chapterVisible = true;
        maybeLoadAd();
        if (dailyFlag == 1) {
            dailyFlag = 0;
        }
        Dialog sheet = this.bottomSheet;
        if (sheet != null && sheet.isShowing()) {
            this.bottomSheet.dismiss();
        }
        SharedPreferences preferences = prefs;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            boolean isNext = direction.equals("next");
            String name = "";
            // Example for "prev": at book 5 chapter 1, book 4 is loaded and chapterNumber and
            // chapterCount both become its chapter count. At book 1 chapter 1 nothing changes, but
            // the chapter still reloads.
            if (!isNext) {
                if (direction.equals("prev")) {
                    restored = false;
                    if (chapterNumber != 1) {
                        editor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
                        chapterNumber--;
                        navigationSource = "Verse";
                    } else {
                        // Primer capítulo: se salta al último capítulo del libro anterior
                        int book = bookNumber - 1;
                        if (book != 0) {
                            Verse info = repository.getBookInfo(context, book);
                            if (info != null) {
                                name = info.getName();
                                bookId = info.getId();
                            }
                            int count = repository.getChapterCount(context, book);
                            editor.putInt("lastBook", book);
                            editor.putString("last" + name, String.valueOf(count));
                            bookNumber = book;
                            chapterNumber = count;
                            chapterCount = count;
                            bookName = name;
                            navigationSource = "Verse";
                        }
                    }
                }
            } else {
                restored = false;
                if (chapterNumber != chapterCount) {
                    // The chapter is stored as a string under "last" plus the book name; a book
                    // change also stores "lastBook".
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
                    chapterNumber++;
                    navigationSource = "Verse";
                } else {
                    // Último capítulo: se salta al primer capítulo del libro siguiente
                    int book = bookNumber + 1;
                    if (book <= bookTotal) {
                        Verse info = repository.getBookInfo(context, book);
                        if (info != null) {
                            name = info.getName();
                            bookId = info.getId();
                        }
                        int count = repository.getChapterCount(context, book);
                        editor.putInt("lastBook", book);
                        editor.putString("last" + name, String.valueOf(1));
                        bookNumber = book;
                        chapterNumber = 1;
                        chapterCount = count;
                        bookName = name;
                        navigationSource = "Verse";
                    }
                }
            }
            editor.apply();
        }
        loadChapter();
        animateChapterChange();
    }

    /**
     * Returns the same Drawable object to every later caller, so a tint set in buildPowerMenu
     * stays on the cached instance. A null load is retried on the next call, since get returns
     * null for a missing key too.
     */
    private Drawable getCachedDrawable(int resId) {
        synchronized (drawableCache) {
            Drawable drawable = (Drawable) drawableCache.get(resId);
            if (drawable != null) {
                return drawable;
            }
            Drawable loaded = ContextCompat.getDrawable(context, resId);
            drawableCache.put(resId, loaded);
            return loaded;
        }
    }

    /**
     * Back first closes an open power menu. Otherwise, for the "Remember" and "lcienciAnatho"
     * sources it opens MuchosAlguna with the book, and in every case it then finishes this
     * activity.
     */
    private void registerBackHandler() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (powerMenu != null && powerMenu.isShowing()) {
                    powerMenu.dismiss();
                    return;
                }
                if (DefiePerdon.this.isFinishing()) {
                    shutdownTts();
                }
                if (navigationSource != null && (navigationSource.equals("Remember")
                        || navigationSource.equals("lcienciAnatho"))) {
                    Intent intent = new Intent(DefiePerdon.this, MuchosAlguna.class);
                    intent.putExtra("Book", bookNumber);
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("ahenosDesatar", "Remember");
                    BaseActivity base = DefiePerdon.this;
                    base.appHelper.launch(base, intent);
                }
                BaseActivity base = DefiePerdon.this;
                base.appHelper.finishActivity(base);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Removing before posting keeps at most one pending refresh on the handler.
     */
    private void scheduleAdRefresh() {
        if (mainHandler != null && adRefreshRunnable != null) {
            if (adRefreshDelay == 0) {
                adRefreshDelay = ApartRecibio.slowDevice ? 90000 : 60000;
            }
            mainHandler.removeCallbacks(adRefreshRunnable);
            mainHandler.postDelayed(adRefreshRunnable, adRefreshDelay);
        }
    }

    /**
     * A plain scroll followed by an offset scroll leaves the row before the target at the top;
     * failures are recorded.
     */
    private void scrollToVerse(int position) {
        versesList.scrollToPosition(position);
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) versesList.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(Math.max(0, position - 1), 0);
                return;
            }
            return;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
    }

    /**
     * Shows the navigation bar and slides the list in for the new chapter.
     */
    private void animateChapterChange() {
        if (navigationBar != null) {
            appHelper.setVisibilityAnimated(navigationBar, 0, 300L);
        }
        Animation animation = AnimationUtils.loadAnimation(context, AnimIds.slide_in);
        versesList.startAnimation(animation);
    }

    /**
     * Puts the row before the saved position at the top, matching scrollToVerse.
     */
    private void restoreScrollPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) versesList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(Math.max(0, position - 1), 0);
        }
    }

    /**
     * Builds the dropdown; item order must match menuClickListener. Icons for options that are on
     * get the accent tint, while "off" variants keep their own colors.
     */
    private CustomPowerMenu buildPowerMenu() {
        Drawable chaptersIcon = getCachedDrawable(DrawableIds.ic_chapters);
        Drawable textSizeIcon = getCachedDrawable(DrawableIds.ic_text_size);
        Drawable notesIcon = getCachedDrawable(DrawableIds.ic_notes_on);
        Drawable numbersIcon = getCachedDrawable(DrawableIds.ic_numbers_on);
        Drawable modeIcon = getCachedDrawable(DrawableIds.ic_reading_mode);
        String modeLabel = getString(StringIds.reading_mode);
        if (modType == 2) {
            modeIcon = getCachedDrawable(DrawableIds.ic_default_mode);
            modeLabel = getString(StringIds.default_mode);
        }
        String notesLabel = getString(StringIds.hide_notes);
        String numbersLabel = getString(StringIds.hide_numbers);
        IconLabel notesItem = null;
        IconLabel chaptersItem;
        if (chaptersIcon != null) {
            chaptersIcon.setTint(accentColor);
            chaptersItem = new IconLabel(chaptersIcon, getString(StringIds.chapters));
        } else {
            chaptersItem = null;
        }
        IconLabel textSizeItem;
        if (textSizeIcon != null) {
            textSizeIcon.setTint(accentColor);
            textSizeItem = new IconLabel(textSizeIcon, getString(StringIds.text_size));
        } else {
            textSizeItem = null;
        }
        IconLabel modeItem;
        if (modeIcon != null) {
            modeIcon.setTint(accentColor);
            modeItem = new IconLabel(modeIcon, modeLabel);
        } else {
            modeItem = null;
        }
        if (!showNumbers) {
            numbersIcon = getCachedDrawable(DrawableIds.ic_numbers_off);
            numbersLabel = getString(StringIds.show_numbers);
        }
        IconLabel numbersItem;
        if (numbersIcon != null) {
            if (showNumbers) {
                numbersIcon.setTint(accentColor);
            }
            numbersItem = new IconLabel(numbersIcon, numbersLabel);
        } else {
            numbersItem = null;
        }
        if (!showNotes) {
            notesIcon = getCachedDrawable(DrawableIds.ic_notes_off);
            notesLabel = getString(StringIds.show_notes);
        }
        if (notesIcon != null) {
            if (showNotes) {
                notesIcon.setTint(accentColor);
            }
            notesItem = new IconLabel(notesIcon, notesLabel);
        }
        // Width comes from the full screen: widthPixels / 2.8 × 2.4 in portrait, × 1.2 otherwise.
        // Example: 1080 px wide in portrait gives 925 px.
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        double base;
        double factor;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            base = widthPixels / 2.8;
            factor = 2.4;
        } else {
            base = widthPixels / 2.8;
            factor = 1.2;
        }
        int menuWidth = (int) (base * factor);
        int padding = appHelper.dpToPx(context, 4.0F);
        CustomPowerMenu.Builder builder = new CustomPowerMenu.Builder(context, new IconTextAdapter());
        if (chaptersItem != null) {
            builder.addItem(chaptersItem);
        }
        if (textSizeItem != null) {
            builder.addItem(textSizeItem);
        }
        if (modeItem != null) {
            builder.addItem(modeItem);
        }
        if (notesItem != null) {
            builder.addItem(notesItem);
        }
        if (numbersItem != null) {
            builder.addItem(numbersItem);
        }
        builder.setPadding(padding);
        builder.setOnMenuItemClickListener(menuClickListener);
        builder.setAnimation(MenuAnimation.DROP_DOWN);
        builder.setMenuRadius(30.0F);
        builder.setMenuShadow(10.0F);
        builder.setAutoDismiss(true);
        builder.setWidth(menuWidth);
        builder.setBackgroundColor(backgroundColor);
        // The comments item appears only when both comment flags are set, matching the position 5
        // check in menuClickListener.
        if (ApartRecibio.commentsAvailable && ApartRecibio.extraEntriesEnabled) {
            Drawable commentsIcon = getCachedDrawable(DrawableIds.ic_comments_on);
            String commentsLabel = getString(StringIds.hide_comments);
            if (!showComments) {
                commentsIcon = getCachedDrawable(DrawableIds.ic_comments_off);
                commentsLabel = getString(StringIds.show_comments);
            } else if (commentsIcon != null) {
                commentsIcon.setTint(accentColor);
            }
            if (commentsIcon != null) {
                builder.addItem(new IconLabel(commentsIcon, commentsLabel));
            }
        }
        if (ApartRecibio.extrasEnabled) {
            Drawable extrasIcon = getCachedDrawable(DrawableIds.ic_extras_on);
            String extrasLabel = getString(StringIds.hide_extras);
            if (!showExtras) {
                extrasIcon = getCachedDrawable(DrawableIds.ic_extras_off);
                extrasLabel = getString(StringIds.show_extras);
            } else if (extrasIcon != null) {
                extrasIcon.setTint(accentColor);
            }
            if (extrasIcon != null) {
                builder.addItem(new IconLabel(extrasIcon, extrasLabel));
            }
        }
        CustomPowerMenu menu = builder.build();
        menu.setBackgroundColor(-16777216);
        return menu;
    }

    /**
     * Runs on the UI thread after loadChapterData; does nothing once the activity is finishing or
     * destroyed.
     */
    private void onChapterLoaded(ArrayList list, String chapterIntro, String bookIntro, CharSequence bookIntroText,
            CharSequence chapterIntroText, ArrayList extras) {
        if (!isFinishing() && !isDestroyed()) {
            verseItems = list;
            this.chapterIntro = chapterIntro;
            this.bookIntro = bookIntro;
            this.bookIntroText = bookIntroText;
            this.chapterIntroText = chapterIntroText;
            extraItems = extras;
            String title = bookName + " " + chapterNumber;
            if (toolbarTitle != null) {
                toolbarTitle.setText(title);
            }
            TextView header = this.headerTitleView;
            if (header != null) {
                header.setText(title);
            }
            ArrayList items = verseItems;
            if (items != null) {
                versesAdapter = createAdapter(showComments, showNotes, showNumbers, showExtras, items);
                attachAdapter();
                if (pendingVerseScroll) {
                    pendingVerseScroll = false;
                    // Verse 1 with a chapter intro scrolls to position 0; otherwise the verse
                    // number is used as the list position, 200 ms later.
                    int position = this.chapterIntro != null && verseNumber == 1 ? 0 : verseNumber;
                    if (versesList != null) {
                        versesList.postDelayed(() -> scrollToVerse(position), 200L);
                    }
                } else if (restoreScrollPending || "lcienciAnatho".equals(navigationSource)) {
                    restoreScrollPending = false;
                    int position = prefs.getInt("sterriVinien", 0);
                    if (position > 0) {
                        if (versesList != null) {
                            versesList.post(() -> restoreScrollPosition(position));
                        }
                    }
                }
            }
            // A chapter reading in progress, from prev, next or the end of the last chapter,
            // continues on the new chapter.
            if (readingChapter) {
                stopSpeaking(0);
                speakChapter(verseItems);
            } else {
                speakButton.setColorFilter(accentColor);
            }
            updateNavigationButtons();
            bannerAdManager.attachLayout(context, this.activity, adsRemoved, adFrame);
            String source = navigationSource;
            // An interstitial is tried only for a fresh load whose source is set and is not
            // "After", "Daily" or "Remember", with ads not removed and no chapter being read.
            if (source != null && !restored && !source.equals("After") && !navigationSource.equals("Daily")
                    && !navigationSource.equals("Remember")) {
                boolean removed = adsRemoved;
                if (!removed && !readingChapter) {
                    bannerAdManager.handleInterstitialShow(context, this.activity, removed, interstitialController, adController,
                            adManager);
                }
            }
        }
    }

    /**
     * Runs on a plain thread. It opens three Realm instances there and closes all of them in
     * finally; results reach onChapterLoaded through runOnUiThread. An exception is recorded and
     * no UI update follows, so the overlay stays up.
     */
    private void loadChapterData(String realmName) {
        Realm realm = null;
        Realm extrasRealm = null;
        Realm userRealm = null;
        ArrayList extras = null;
        try {
            if (repository == null) {
                repository = VerseRepository.INSTANCE;
            }
            realm = ApartRecibio.getRealm(realmName);
            extrasRealm = ApartRecibio.getRealm("extras");
            userRealm = ApartRecibio.getRealm("user");
            ArrayList verses = repository.loadVerses(this.context, bookId, chapterNumber, "DefiePerdon", realm,
                    extrasRealm, userRealm);
            String chapterText = repository.getDefaultExtra(bookId, chapterNumber, extrasRealm);
            // Book text comes from entry 0 and only on chapter 1; the chapter intro is dropped
            // when it equals the book text, so chapter 1 does not show the same intro twice.
            String bookText = chapterNumber == 1 ? repository.getDefaultExtra(bookId, 0, extrasRealm) : "";
            // Los enlaces de las introducciones se muestran en negrita
            CharSequence chapterSpanned = chapterText != null && !chapterText.isEmpty() && !chapterText.equals(bookText)
                    ? Html.fromHtml(chapterText.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;
            CharSequence bookSpanned = bookText != null && !bookText.isEmpty()
                    ? Html.fromHtml(bookText.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>")) : null;
            // Extras use the language from the extras_language resource.
            if (ApartRecibio.extrasEnabled) {
                VerseRepository verseRepository = repository;
                Context context = this.context;
                extras = verseRepository.loadUserVerses(context, bookId, chapterNumber,
                        context.getResources().getString(StringIds.extras_language), realm);
            }
            ArrayList extraList = extras;
            runOnUiThread(() -> onChapterLoaded(verses, chapterText, bookText, bookSpanned, chapterSpanned, extraList));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (extrasRealm != null) {
                extrasRealm.close();
            }
            if (userRealm != null) {
                userRealm.close();
            }
        }
    }

    private void onBottomSheetInflated(View view, int resId, ViewGroup parent) {
        // The null check guards against a second inflation finishing after the first; every sheet
        // icon found is tinted with the accent color.
        if (bottomSheet == null && !isFinishing() && !isDestroyed()) {
            (bottomSheet = new BottomSheetDialog(this)).setContentView(view);
            ColorStateList list = ColorStateList.valueOf(accentColor);
            ImageView favoriteIcon = (ImageView) view.findViewById(ViewIds.sheet_favorite);
            ImageView copyIcon = (ImageView) view.findViewById(ViewIds.sheet_copy);
            ImageView notesIcon = (ImageView) view.findViewById(ViewIds.sheet_notes);
            ImageView shareIcon = (ImageView) view.findViewById(ViewIds.sheet_share);
            ImageView shareImageIcon = (ImageView) view.findViewById(ViewIds.sheet_share_image);
            if (favoriteIcon != null) {
                favoriteIcon.setImageTintList(list);
            }
            if (copyIcon != null) {
                copyIcon.setImageTintList(list);
            }
            if (notesIcon != null) {
                notesIcon.setImageTintList(list);
            }
            if (shareIcon != null) {
                shareIcon.setImageTintList(list);
            }
            if (shareImageIcon != null) {
                shareImageIcon.setImageTintList(list);
            }
        }
    }

    /**
     * Target of the callback that refresh registers before the ad SDK is ready.
     */
    private void loadBannerNow() {
        if (!isFinishing() && !isDestroyed()) {
            scheduleAdRefresh();
            interstitialController.showBanner(context.getApplicationContext(), activity, true, adFrame, bannerAdManager, adController,
                    adManager);
        }
    }

    /**
     * Executor task for speakChapter; returns headings keyed by verse number.
     */
    private Map loadHeadings() {
        return repository.loadVerseLinks(bookId, chapterNumber, null);
    }

    /**
     * getChildAt indexes the currently attached rows, not adapter positions. When comments are not
     * read, that row's comment and divider are hidden, then the list scrolls to the reading row.
     */
    private void prepareSpeechView(boolean readComments) {
        View childAt = versesList.getChildAt(currentVerseIndex);
        if (childAt != null && (!readComments || !showComments)) {
            View comment = childAt.findViewById(ViewIds.verse_comment);
            if (comment != null) {
                comment.setVisibility(View.GONE);
            }
            View divider = childAt.findViewById(ViewIds.verse_comment_divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) versesList.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(Math.max(0, currentVerseIndex - 1), 0);
        }
    }

    private void showTtsError() {
        appHelper.showToast(activity, getResources().getStringArray(ArrayIds.tts_errors)[0], 1, 17);
    }

    /**
     * Builds the menu only when none exists yet, on the UI thread after preloading.
     */
    private void createPowerMenuIfNeeded() {
        if (powerMenu == null && !isFinishing() && !isDestroyed()) {
            powerMenu = buildPowerMenu();
            menuNeedsRebuild = false;
        }
    }

    /**
     * Loads every icon buildPowerMenu may need so later builds read from the cache.
     */
    private void preloadDrawablesInBackground() {
        getCachedDrawable(DrawableIds.ic_chapters);
        getCachedDrawable(DrawableIds.ic_text_size);
        getCachedDrawable(DrawableIds.ic_notes_on);
        getCachedDrawable(DrawableIds.ic_notes_off);
        getCachedDrawable(DrawableIds.ic_numbers_on);
        getCachedDrawable(DrawableIds.ic_numbers_off);
        getCachedDrawable(DrawableIds.ic_default_mode);
        getCachedDrawable(DrawableIds.ic_reading_mode);
        getCachedDrawable(DrawableIds.ic_comments_on);
        getCachedDrawable(DrawableIds.ic_comments_off);
        getCachedDrawable(DrawableIds.ic_extras_on);
        getCachedDrawable(DrawableIds.ic_extras_off);
        runOnUiThread(() -> createPowerMenuIfNeeded());
    }

    /**
     * A plain click toggles the verse's highlight: an unhighlighted verse opens the sheet to pick
     * a color, a highlighted one is cleared.
     */
    private void onVerseClick(int position, View view, MessageAdapter.ViewHolder holder) {
        // Un clic justo después de una pulsación larga se ignora
        if (contextOnAltText) {
            contextOnAltText = false;
            return;
        }
        String text = String.valueOf(holder.textView.getText());
        int book = holder.book;
        int chapter = holder.chapter;
        int verse = holder.number;
        ArrayList list = verseItems;
        int index;
        if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
            selectedVerse = (ChapterInfo) verseItems.get(index);
        } else {
            selectedVerse = null;
        }
        ChapterInfo current = selectedVerse;
        int highlight = current != null ? current.getHighlightColor() : 0;
        int priorColor = this.backgroundColor;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            priorColor = ((ColorDrawable) background).getColor();
        }
        if (highlight == 0) {
            showHighlightSheet(book, chapter, position + 1, priorColor, verse, text);
            return;
        }
        repository.setVerseColor(book, chapter, verse, 0);
        ChapterInfo highlighted = selectedVerse;
        if (highlighted != null) {
            highlighted.setHighlightColor(0);
            RecyclerView.Adapter adapter = this.versesAdapter;
            if (adapter != null) {
                adapter.notifyItemChanged(position);
                this.versesAdapter.refreshItem(verse, selectedVerse);
            }
        }
        snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.highlight_removed)), "SHORT", 3);
    }

    /**
     * Records the row so the context menu acts on this verse.
     */
    private boolean onVerseLongClick(int position, View view, MessageAdapter.ViewHolder holder) {
        this.selectedHolder = holder;
        openContextMenu(view);
        return true;
    }

    private void onTextLongClick(View view, MessageAdapter.ViewHolder holder) {
        this.selectedHolder = holder;
        openContextMenu(view);
    }

    /**
     * Ad controller refresh: restarts the timer and reloads the banner when the frame exists.
     */
    @Override
    public void onRefresh() {
        if (!isFinishing() && !isDestroyed() && adFrame != null) {
            scheduleAdRefresh();
            interstitialController.showBanner(context.getApplicationContext(), activity, true, adFrame, bannerAdManager, adController,
                    adManager);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        appHelper.finishActivity(this);
        return true;
    }

    /**
     * Chapter within the current book; chapter reading continues on it because stopSpeaking(1)
     * keeps readingChapter.
     */
    @Override
    public void onChapterSelected(int chapterNumber) {
        stopSpeaking(1);
        this.chapterNumber = chapterNumber;
        animateChapterChange();
        loadChapter();
    }

    /**
     * Mode 0 also ends chapter reading; mode 1 keeps readingChapter so the next loaded chapter is
     * read. 128 is FLAG_KEEP_SCREEN_ON, set in onTtsInit. Nothing happens when neither reading
     * flag is set.
     */
    public void stopSpeaking(int mode) {
        if (readingVerse || readingChapter) {
            SoftReference reference = ttsRef;
            if (reference != null) {
                if (reference.get() != null) {
                    ((TextToSpeech) ttsRef.get()).stop();
                    getWindow().clearFlags(128);
                    if (mode == 0) {
                        readingChapter = false;
                    }
                    readingVerse = false;
                }
                speakButton.setColorFilter(accentColor);
                speakButton.setEnabled(true);
            }
        }
    }

    /**
     * Handles clicks from the highlight sheet. It reads the book, chapter, verse and text stored
     * by showHighlightSheet and dispatches on the clicked view id: a color swatch known to utils,
     * favorite, notes, copy, share or share-as-image, each reached by its icon or label id.
     */
    public void cquerranNetopha(View view) {
        if (prefs != null && repository != null) {
            Dialog sheet = this.bottomSheet;
            if (sheet != null && sheet.isShowing()) {
                this.bottomSheet.dismiss();
            }
            int verse = prefs.getInt("wclamoEdificber", 1);
            int book = prefs.getInt("jerusalemEntendimiColores", 1);
            int chapter = prefs.getInt("vestidurVoluntarColores", 1);
            ArrayList list = verseItems;
            int index;
            if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
                selectedVerse = (ChapterInfo) verseItems.get(index);
            } else {
                selectedVerse = null;
            }
            String text = prefs.getString("ver_text", "");
            SharedPreferences preferences = prefs;
            int newColor = 0;
            preferences.getInt("ver_position_color", 0);
            String shareText = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber),
                    String.valueOf(verse), text);
            int id = view.getId();
            String colorName = utils.getColorKeyById(id);
            // A non-null color key marks a swatch; the chosen color is written to the repository
            // and the row refreshed.
            if (colorName != null) {
                if (selectedVerse != null) {
                    int color = utils.getColorIndex(colorName);
                    if (selectedVerse.getHighlightColor() == 0) {
                        newColor = color;
                    }
                    repository.setVerseColor(book, chapter, verse, color);
                    selectedVerse.setHighlightColor(newColor);
                    if (versesAdapter != null) {
                        versesAdapter.refreshItem(verse, selectedVerse);
                    }
                    if (newColor != 0) {
                        snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.highlighted)),
                                "SHORT", 3);
                    }
                }
            } else if (id != ViewIds.sheet_favorite && id != ViewIds.sheet_favorite_label) {
                if (id != ViewIds.sheet_notes && id != ViewIds.sheet_notes_label) {
                    if (id != ViewIds.sheet_copy && id != ViewIds.sheet_copy_label) {
                        if (id != ViewIds.sheet_share && id != ViewIds.sheet_share_label) {
                            if (id == ViewIds.sheet_share_image || id == ViewIds.sheet_share_image_label) {
                                AnalyticsLogger logger = analytics;
                                if (logger != null) {
                                    logger.logEvent("Chapter", "Menu", "Share as img");
                                }
                                stopSpeaking(0);
                                if (shareImageIndex == 0) {
                                    shareImageIndex = imageHelper.pickRandomImageId(context);
                                }
                                appHelper.openVerseImage(context, "Verse", chapterCount, text, bookName, verse,
                                        chapterNumber, bookNumber, shareImageIndex);
                            }
                        } else {
                            AnalyticsLogger logger = analytics;
                            if (logger != null) {
                                logger.logEvent("Chapter", "Menu", "Share");
                            }
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.SEND");
                            intent.putExtra("android.intent.extra.SUBJECT", getString(StringIds.app_name));
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                            intent.setType("text/plain");
                            stopSpeaking(0);
                            startActivity(Intent.createChooser(intent, getResources().getString(StringIds.share_with)));
                        }
                    } else {
                        AnalyticsLogger logger = analytics;
                        if (logger != null) {
                            logger.logEvent("Chapter", "Menu", "Copy");
                        }
                        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                                .getSystemService("clipboard");
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipboard_label),
                                    text));
                            snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)),
                                    "SHORT", 0);
                        }
                    }
                } else {
                    AnalyticsLogger logger = analytics;
                    if (logger != null) {
                        logger.logEvent("Chapter", "Bottom menu", "Notes");
                    }
                    VerseActionDialog.INSTANCE.showVerseOptions(context, bookId, chapterNumber, verse, "Vers");
                }
            } else {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Bottom menu", "Favorites");
                }
                ChapterInfo current = selectedVerse;
                if (current != null) {
                    boolean favorite = current.isFavorite();
                    repository.toggleFavorite(book, chapter, verse);
                    selectedVerse.setFavorite(!favorite);
                    if (!favorite) {
                        snackbar.showSnackbar(context, rootView, getString(StringIds.added_to_favorites), "SHORT", 1);
                    } else {
                        snackbar.showSnackbar(context, rootView, getString(StringIds.removed_from_favorites), "SHORT", 1);
                    }
                    if (versesAdapter != null) {
                        versesAdapter.refreshItem(verse, selectedVerse);
                    }
                }
            }
            // Marks the clicked control as selected after its action.
            view.setSelected(true);
        }
    }

    /**
     * Note update from elsewhere: stores the note on the matching verse and refreshes its row.
     */
    @Override
    public void onVerseChanged(int verse, String note, String extra) {
        ArrayList list = verseItems;
        int index;
        if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
            selectedVerse = (ChapterInfo) verseItems.get(index);
        } else {
            selectedVerse = null;
        }
        if (selectedVerse != null) {
            selectedVerse.setNote(note);
        }
        if (versesAdapter != null) {
            versesAdapter.refreshItem(verse, selectedVerse);
        }
    }

    /**
     * Empty text restores the full chapter and clears searching. A null query becomes empty text
     * in the other branch, so nothing happens and searching stays set; one or two characters
     * likewise start no search. Example: "ab" does nothing, "abc" starts searchVerses.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        searching = true;
        if (query != null && query.isEmpty()) {
            showSearchResults(verseItems);
            searching = false;
        } else {
            if (query == null) {
                query = "";
            }
            if (query.length() >= 3) {
                String text = query;
                new Thread(() -> searchVerses(text)).start();
            }
        }
        return true;
    }

    /**
     * Rebuilds a showing power menu for the new width, reapplies the status bar look, restarts the
     * ad timer and reloads the banner.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getWindow().getDecorView().post(() -> applyStatusBarAppearance());
        orientation = configuration.orientation;
        AbstractPowerMenu menu = powerMenu;
        if (menu != null && menu.isShowing()) {
            powerMenu.dismiss();
            CustomPowerMenu rebuilt = powerMenu = buildPowerMenu();
            menuNeedsRebuild = false;
            rebuilt.showAsDropDown(menuButton, -370, 0);
        }
        scheduleAdRefresh();
        new Handler(Looper.getMainLooper()).post(() -> reloadBanner());
    }

    /**
     * Items in the four top-menu groups are handled at the end; any other item acts on the row in
     * selectedHolder, and with no row it goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (groupId != ViewIds.group_main && groupId != ViewIds.group_navigation && groupId != ViewIds.group_display
                && groupId != ViewIds.group_extra) {
            MessageAdapter.ViewHolder holder = this.selectedHolder;
            if (holder == null) {
                return super.onContextItemSelected(item);
            }
            int bindingAdapterPosition = holder.getBindingAdapterPosition();
            int book = holder.book;
            int chapter = holder.chapter;
            int verse = holder.number;
            ArrayList list = verseItems;
            int index;
            if (list != null && verse > 0 && (index = verse - 1) < list.size()) {
                selectedVerse = (ChapterInfo) verseItems.get(index);
            } else {
                selectedVerse = null;
            }
            // contextOnAltText makes the note view's text the target instead of the verse text.
            TextView textView = contextOnAltText ? holder.noteView : holder.textView;
            TextView commentView = holder.extraView;
            TextView rawTextView = holder.headerView;
            TextView chapterIntroView = holder.footerView;
            TextView bookIntroView = holder.labelView;
            String verseLabel = String.valueOf(holder.number);
            String text = String.valueOf(textView.getText());
            String comment = String.valueOf(commentView.getText());
            String rawText = String.valueOf(rawTextView.getText());
            // Toggles the favorite in the repository, flips the model and refreshes the row.
            if (itemId == ViewIds.favorites) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Favorites");
                }
                ChapterInfo current = selectedVerse;
                if (current != null) {
                    boolean favorite = current.isFavorite();
                    repository.toggleFavorite(book, chapter, verse);
                    selectedVerse.setFavorite(!favorite);
                    if (!favorite) {
                        snackbar.showSnackbar(context, rootView, getString(StringIds.added_to_favorites), "SHORT", 1);
                    } else {
                        snackbar.showSnackbar(context, rootView, getString(StringIds.removed_from_favorites), "SHORT", 1);
                    }
                    if (versesAdapter != null) {
                        versesAdapter.refreshItem(verse, selectedVerse);
                    }
                }
                return true;
            }
            // Same highlight toggle as onVerseClick, using the holder's adapter position.
            if (itemId == ViewIds.highlight) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Mark");
                }
                int color = this.backgroundColor;
                Drawable background = holder.itemView.getBackground();
                int priorColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : color;
                ChapterInfo current = selectedVerse;
                if ((current != null ? current.getHighlightColor() : 0) == 0) {
                    showHighlightSheet(book, chapter, bindingAdapterPosition, priorColor, verse, text);
                } else {
                    repository.setVerseColor(book, chapter, verse, 0);
                    ChapterInfo highlighted = selectedVerse;
                    if (highlighted != null) {
                        highlighted.setHighlightColor(0);
                        if (versesAdapter != null) {
                            versesAdapter.notifyItemChanged(bindingAdapterPosition);
                        }
                    }
                    snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.highlight_removed)),
                            "SHORT", 3);
                }
                if (versesAdapter != null) {
                    versesAdapter.refreshItem(verse, selectedVerse);
                }
                return true;
            }
            // Text priority: book intro, then chapter intro, then the comment when a comment was
            // pressed and is non-empty, otherwise the verse text.
            if (itemId == ViewIds.read_text) {
                String intro;
                if (contextOnBookIntro && (intro = bookIntro) != null && !intro.isEmpty()) {
                    comment = bookIntro;
                } else {
                    String chapterText;
                    if (this.contextOnChapterIntro && (chapterText = chapterIntro) != null && !chapterText.isEmpty()) {
                        comment = chapterIntro;
                    } else if (!contextOnComment || comment.isEmpty()) {
                        comment = text;
                    }
                }
                if (!comment.isEmpty()) {
                    htmlDialog = htmlDialogHelper.showHtmlDialog(context, this.activity, comment, typeface);
                }
                return true;
            }
            // Stops any speech, or reads this verse once the engine is ready through initTts with
            // mode 2.
            if (itemId == ViewIds.listen) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Listen");
                }
                SoftReference reference = ttsRef;
                if (reference != null && reference.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                    ((TextToSpeech) ttsRef.get()).stop();
                    readingVerse = false;
                    readingChapter = false;
                    speakButton.setColorFilter(accentColor);
                } else if (ttsReady) {
                    speakVerse(text, verseLabel);
                } else {
                    initTts(2, text, verseLabel);
                }
                return true;
            }
            if (itemId == ViewIds.notes) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Notes");
                }
                VerseActionDialog.INSTANCE.showVerseOptions(context, bookId, chapterNumber, appHelper.parseInt(verseLabel, 1), "Vers");
                return true;
            }
            // This item copies rawText, the holder's headerView text, as it stands, while the copy
            // item copies share-formatted text.
            if (itemId == 1185) {
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                        .getSystemService("clipboard");
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipboard_label),
                            rawText));
                    snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
                }
                return true;
            }
            // Offered only when utils.hasWhatsApp is true; the text goes to that package, and a
            // missing activity is recorded.
            if (itemId == ViewIds.whatsapp) {
                if (utils.hasWhatsApp(context)) {
                    try {
                        AnalyticsLogger logger = analytics;
                        if (logger != null) {
                            logger.logEvent("Chapter", "Menu", "Whatsapp");
                        }
                        String shareText = appHelper.buildShareText(context, "WA", bookName,
                                String.valueOf(chapterNumber), verseLabel, text);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.SEND");
                        intent.setPackage("com.whatsapp");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                        intent.setType("text/plain");
                        stopSpeaking(0);
                        appHelper.launch(this, intent);
                    } catch (ActivityNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                return true;
            }
            if (itemId == ViewIds.share) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Share");
                }
                String shareText = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber),
                        verseLabel, text);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.SUBJECT", getString(StringIds.app_name));
                intent.putExtra("android.intent.extra.TEXT", shareText);
                intent.setType("text/plain");
                stopSpeaking(0);
                startActivity(Intent.createChooser(intent, getResources().getString(StringIds.share_with)));
                return true;
            }
            // Shares the formatted text as the quote of a link through ShareDialog; failures are
            // recorded.
            if (itemId == ViewIds.facebook) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Facebook");
                }
                String shareText = appHelper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber),
                        verseLabel, text);
                try {
                    ShareLinkContent content = new ShareLinkContent.Builder().setQuote(shareText)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                            + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                    new ShareDialog(this).show(content);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            }
            if (itemId == ViewIds.copy) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                        .getSystemService("clipboard");
                String shareText = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber),
                        verseLabel, text);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipboard_label),
                            shareText));
                    snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
                }
                return true;
            }
            if (itemId == ViewIds.copy_commentary) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Copy commentary");
                }
                // The pressed intro's view text replaces the comment text before copying.
                if (this.contextOnChapterIntro) {
                    comment = String.valueOf(chapterIntroView.getText());
                } else if (contextOnBookIntro) {
                    comment = String.valueOf(bookIntroView.getText());
                }
                if (!comment.isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                            .getSystemService("clipboard");
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(StringIds.clipboard_label),
                                comment));
                        snackbar.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)),
                                "SHORT", 0);
                    }
                }
                return true;
            }
            if (itemId == ViewIds.share_image) {
                AnalyticsLogger logger = analytics;
                if (logger != null) {
                    logger.logEvent("Chapter", "Menu", "Share with img");
                }
                stopSpeaking(0);
                if (shareImageIndex == 0) {
                    shareImageIndex = imageHelper.pickRandomImageId(context);
                }
                AppHelper helper = appHelper;
                helper.openVerseImage(context, "Verse", chapterCount, text, bookName, helper.parseInt(verseLabel, 1),
                        chapterNumber, bookNumber, shareImageIndex);
                return true;
            }
            return super.onContextItemSelected(item);
        }
        // Top menu items; navigation items stop speech with mode 0 before launching.
        if (itemId == ViewIds.home) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Home");
            }
            Intent intent = new Intent(this, HomeActivity.class);
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.favorites) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Favorites");
            }
            Intent intent = new Intent(this, FavoritesActivity.class);
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.notes_list) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Notes");
            }
            Intent intent = new Intent(this, SacandPadres.class);
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.highlight) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Highlighted");
            }
            Intent intent = new Intent(this, PuestosTrabada.class);
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.chapters) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Chap modal");
            }
            VerseDialog.INSTANCE.showVersePicker(context, bookNumber, bookName);
        } else if (itemId == ViewIds.search_screen) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Home menu", "Click", "Search");
            }
            Intent intent = new Intent(this, SacrifXpibr.class);
            stopSpeaking(0);
            ApartRecibio.searchQuery = "";
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.listen) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Listen");
            }
            // Same toggle as the speak button; the item title is updated after the change.
            SoftReference reference = ttsRef;
            if (reference != null && reference.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                ((TextToSpeech) ttsRef.get()).stop();
                readingChapter = false;
                readingVerse = false;
                speakButton.setColorFilter(accentColor);
                item.setTitle(getResources().getString(StringIds.stop_listening));
            } else {
                if (ttsReady) {
                    speakChapter(verseItems);
                } else {
                    initTts(1, "", "");
                }
                item.setTitle(getResources().getString(StringIds.listen_chapter));
            }
        } else if (itemId == ViewIds.show_comments) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Show comments");
            }
            toggleDisplayOption(1);
        } else if (itemId == ViewIds.show_notes) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Show notes");
            }
            toggleDisplayOption(2);
        } else if (itemId == ViewIds.show_numbers) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Show numbers");
            }
            toggleDisplayOption(3);
        } else if (itemId == ViewIds.daily) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Daily");
            }
            // Needs at least 8 entries: 0 chapter count, 1 text, 2 book, 3 book name, 4 verse, 5
            // chapter, 7 image id; numbers default to 1 and the image to 0.
            ArrayList list = appHelper.getStringList(context, "vjysgvSknoa");
            if (list.size() >= 8) {
                int dailyChapterCount = appHelper.parseInt((String) list.get(0), 1);
                int dailyBook = appHelper.parseInt((String) list.get(2), 1);
                int dailyVerse = appHelper.parseInt((String) list.get(4), 1);
                int dailyChapter = appHelper.parseInt((String) list.get(5), 1);
                int dailyImage = appHelper.parseInt((String) list.get(7), 0);
                String dailyText = (String) list.get(1);
                String dailyBookName = (String) list.get(3);
                stopSpeaking(0);
                appHelper.openVerseImage(context, "Verse", dailyChapterCount, dailyText, dailyBookName, dailyVerse,
                        dailyChapter, dailyBook, dailyImage);
            }
        } else if (itemId == ViewIds.random) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Random");
            }
            Intent intent = new Intent(this, EsforzMurio.class);
            intent.putExtra("ahenosDesatar", "Random");
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.text_size) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Text size");
            }
            TextSizeDialog.INSTANCE.show(context, verseNumber, bookNumber, chapterNumber, chapterCount, bookName,
                    dailyFlag, getClass().getSimpleName());
        } else if (itemId == ViewIds.remove_ads) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Remove ads");
            }
            Intent intent = new Intent(this, RecompVeintid.class);
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else if (itemId == ViewIds.settings) {
            AnalyticsLogger logger = analytics;
            if (logger != null) {
                logger.logEvent("Chapter", "Top Menu", "Settings");
            }
            Intent intent = new Intent(this, PalomiPrado.class);
            stopSpeaking(0);
            appHelper.launch(this, intent);
        } else {
            // switch_mode toggles night mode; android.R.id.home finishes the activity before
            // passing the item to super.
            if (itemId != ViewIds.switch_mode) {
                if (itemId == android.R.id.home) {
                    appHelper.finishActivity(this);
                    return super.onContextItemSelected(item);
                }
                return super.onContextItemSelected(item);
            }
            appHelper.toggleNightMode(context, modType, "Verses");
        }
        return true;
    }

    /**
     * Resets the context flags so the next menu starts with verse text.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextOnAltText = false;
        contextOnChapterIntro = false;
        contextOnBookIntro = false;
        contextOnComment = false;
    }

    /**
     * Builds the screen; setupViews is posted at the end so the rest of setup runs after onCreate
     * returns.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (isFinishing()) {
            return;
        }
        // A saved bundle marks the activity as restored and asks for the saved scroll position.
        if (bundle != null) {
            restored = true;
            restoreScrollPending = true;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        try {
            controller.setAppearanceLightStatusBars(false);
        } catch (Exception e) {}
        setContentView(LayoutIds.activity_chapter);
        orientation = getResources().getConfiguration().orientation;
        // Until the app is initialized the splash screen is opened and this activity finished.
        if (!ApartRecibio.appInitialized) {
            Intent intent = new Intent(this, SplashActivity.class);
            appHelper.launch(this, intent);
            appHelper.finishActivity(this);
            return;
        }
        // The static lastOrientation lets a new instance see that the orientation changed since
        // the previous one and treat the load as restored.
        if (ApartRecibio.lastOrientation == 0) {
            ApartRecibio.lastOrientation = orientation;
        } else {
            int lastOrientation = ApartRecibio.lastOrientation;
            int currentOrientation = orientation;
            if (lastOrientation != currentOrientation) {
                restored = true;
                ApartRecibio.lastOrientation = currentOrientation;
            }
        }
        this.activity = this;
        defaultRealmName = getResources().getString(StringIds.default_database);
        if (searchableInfo == null || searchManager == null) {
            new Thread(() -> loadSearchableInfo()).start();
        }
        if (bannerAdManager == null) {
            bannerAdManager = BannerAdManager.getInstance();
        }
        if (interstitialController == null) {
            interstitialController = InterstitialController.getInstance();
        }
        if (adController == null) {
            adController = AdController.getInstance();
        }
        if (adManager == null) {
            adManager = AdManager.getInstance();
        }
        // Colors and the refresh delay are read before any view is tinted.
        adRefreshDelay = ApartRecibio.slowDevice ? 90000 : 60000;
        backgroundColor = ContextCompat.getColor(context, ColorIds.verse_background);
        speakingColor = ContextCompat.getColor(context, ColorIds.speaking);
        accentColor = appHelper.getThemeColor(this, "cfundiciViniese");
        int appBarColor = appHelper.getThemeColor(this, "chonrareProferi");
        disabledColor = ContextCompat.getColor(context, ColorIds.disabled);
        rootView = (ViewGroup) findViewById(android.R.id.content);
        navigationBar = (LinearLayout) findViewById(ViewIds.navigation_bar);
        this.emptyView = (TextView) findViewById(android.R.id.empty);
        this.adFrame = (FrameLayout) findViewById(ViewIds.ad_frame);
        if (emptyView != null) {
            emptyView.setTextColor(accentColor);
        }
        setSupportActionBar(toolbar = (Toolbar) findViewById(ViewIds.toolbar));
        Toolbar bar = toolbar;
        if (bar != null && bar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toolbarTitle = (TextView) findViewById(ViewIds.toolbar_title);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // Display flags default to shown; ApartRecibio.commentsDisabled then overrides comments.
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        showExtras = prefs.getBoolean("mcabelloPondran", true);
        noBanner = prefs.getBoolean("noBanner", false);
        modType = prefs.getInt("modType", 1);
        adsRemoved = prefs.getBoolean("finnumStjkn", false);
        fontName = appHelper.getFontName(this);
        typeface = appHelper.loadTypeface(this);
        if (ApartRecibio.commentsDisabled) {
            showComments = false;
        }
        AnalyticsLogger logger = analytics;
        if (logger != null) {
            logger.trackScreen(this, "Verses");
        }
        LinearLayout nativeContainer = (LinearLayout) findViewById(ViewIds.native_ad_container);
        bannerAdManager.hideBannerIfDisabled(context, nativeContainer, null, "DefiePerdon");
        ApartRecibio.chapterVisible = true;
        BaseBundle extras = getIntent().getExtras();
        // Intent extras default to book 1, chapter 1, one chapter and verse 1.
        if (extras != null) {
            bookNumber = extras.getInt("Book", 1);
            chapterNumber = extras.getInt("Chap", 1);
            dailyFlag = extras.getInt("Daily", 0);
            chapterCount = extras.getInt("ChapQuant", 1);
            bookName = extras.getString("BookName", "");
            verseNumber = extras.getInt("Ver", 1);
            String source = extras.getString("ahenosDesatar", "");
            navigationSource = source;
            if (source != null && (source.equals("Daily") || navigationSource.equals("Remember"))) {
                ApartRecibio.openedFromNotification = true;
            }
            // A daily open saves the position and cancels the notification with the id used here.
            if (dailyFlag == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber));
                editor.putInt("lastBook", bookNumber);
                editor.apply();
                NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                        .getSystemService("notification");
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
        }
        CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(ViewIds.coordinator);
        AppBarLayout appBar = (AppBarLayout) findViewById(ViewIds.app_bar);
        View content = findViewById(ViewIds.content_frame);
        RecyclerView list = this.versesList = (RecyclerView) findViewById(ViewIds.verses_list);
        appHelper.tintRecyclerView(list, accentColor);
        // Slow devices skip change animations on the list.
        if (ApartRecibio.slowDevice) {
            RecyclerView.ItemAnimator itemAnimator = this.versesList.getItemAnimator();
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
        }
        if (coordinator != null) {
            // Horizontal padding uses the larger of navigation bar and cutout insets on each side.
            ViewCompat.setOnApplyWindowInsetsListener(coordinator, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(bars.left, cutout.left);
                int right = Math.max(bars.right, cutout.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }
        RecyclerView verses = this.versesList;
        if (verses != null) {
            verses.setLayoutManager(new LinearLayoutManager(this));
            this.versesList.addOnScrollListener(scrollListener);
        }
        if (appBar != null) {
            appHelper.styleAppBar(appBar, accentColor, appBarColor);
            // The app bar takes the status bar height as top padding.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                Insets top = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), top.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }
        if (adFrame != null) {
            ViewCompat.setOnApplyWindowInsetsListener(adFrame, (v, insets) -> applyAdFrameInsets(v, insets));
        }
        if (content != null) {
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> applyContentInsets(v, insets));
        }
        // The overlay covers the screen until createAdapter hides it.
        loadingOverlay = appHelper.createLoadingOverlay(context, this.activity);
        Activity current = this.activity;
        if (current != null && !current.isFinishing() && !this.activity.isDestroyed()) {
            rootView.addView(loadingOverlay);
        }
        ImageView homeButton = (ImageView) findViewById(ViewIds.home_button);
        this.menuButton = (ImageView) findViewById(ViewIds.menu_button);
        speakButton = (ImageView) findViewById(ViewIds.speak_button);
        if (homeButton != null) {
            homeButton.setColorFilter(accentColor);
        }
        if (menuButton != null) {
            menuButton.setColorFilter(accentColor);
        }
        this.prevButton = (ImageView) findViewById(ViewIds.prev_button);
        nextButton = (ImageView) findViewById(ViewIds.next_button);
        new Handler(Looper.getMainLooper()).post(() -> setupViews(homeButton));
    }

    /**
     * The more_button view gets the top menu; any other view gets the verse menu, titled from
     * selectedHolder and selectedVerse.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        MenuInflater menuInflater = getMenuInflater();
        if (view.getId() == ViewIds.more_button) {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                menuInflater.inflate(MenuIds.chapter_top, menu);
                MenuItem commentsItem = menu.findItem(ViewIds.show_comments);
                MenuItem notesItem = menu.findItem(ViewIds.show_notes);
                MenuItem numbersItem = menu.findItem(ViewIds.show_numbers);
                MenuItem modeItem = menu.findItem(ViewIds.switch_mode);
                if (showComments) {
                    commentsItem.setTitle(getResources().getString(StringIds.hide_comments));
                }
                if (showNotes) {
                    notesItem.setTitle(getResources().getString(StringIds.hide_notes));
                }
                if (showNumbers) {
                    numbersItem.setTitle(getResources().getString(StringIds.hide_numbers));
                }
                // The mode title is set last, so returning here leaves every other title already
                // set.
                if (modType == 2) {
                    modeItem.setTitle(getResources().getString(StringIds.default_mode));
                    return;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                menuInflater.inflate(MenuIds.verse_context, menu);
                MenuItem favoriteItem = menu.findItem(ViewIds.favorites);
                MenuItem highlightItem = menu.findItem(ViewIds.highlight);
                MenuItem whatsappItem = menu.findItem(ViewIds.whatsapp);
                MenuItem notesItem = menu.findItem(ViewIds.notes);
                MenuItem copyCommentaryItem = menu.findItem(ViewIds.copy_commentary);
                MenuItem listenItem = menu.findItem(ViewIds.listen);
                MessageAdapter.ViewHolder holder = this.selectedHolder;
                if (holder != null) {
                    ArrayList list = verseItems;
                    int verse;
                    if (list != null && (verse = holder.number) > 0 && verse - 1 < list.size()) {
                        selectedVerse = (ChapterInfo) verseItems.get(holder.number - 1);
                    } else {
                        selectedVerse = null;
                    }
                    String comment = String.valueOf(holder.extraView.getText());
                    String note = "";
                    if (selectedVerse != null) {
                        note = selectedVerse.getNote();
                    }
                    // Copy commentary is hidden when the resource string is "0", or when the
                    // comment is empty or equals the copied text.
                    if (getResources().getString(StringIds.copy_commentary_enabled).equals("0")) {
                        copyCommentaryItem.setVisible(false);
                    }
                    if (comment.isEmpty() || comment.contentEquals(context.getResources().getText(StringIds.copied))) {
                        copyCommentaryItem.setVisible(false);
                    }
                    if (selectedVerse != null) {
                        // "Edit" is shown only when editing is enabled and the note is neither
                        // empty nor the empty-note text.
                        if (context.getResources().getString(StringIds.notes_edit_enabled).equals("1") && note != null
                                && !note.isEmpty()
                                && !note.equals(context.getResources().getString(StringIds.empty_note))) {
                            notesItem.setTitle(getResources().getText(StringIds.edit_note));
                        } else {
                            notesItem.setTitle(getResources().getText(StringIds.add_note));
                        }
                    }
                    whatsappItem.setVisible(utils.hasWhatsApp(context));
                    ChapterInfo favorite = selectedVerse;
                    if (favorite != null) {
                        if (favorite.isFavorite()) {
                            favoriteItem.setTitle(getResources().getText(StringIds.remove_favorite));
                        } else {
                            favoriteItem.setTitle(getResources().getText(StringIds.add_favorite));
                        }
                    }
                    int color = this.backgroundColor;
                    Drawable background = holder.itemView.getBackground();
                    if (background instanceof ColorDrawable) {
                        color = ((ColorDrawable) background).getColor();
                    }
                    // The highlight title is chosen from the row's background color, not from the
                    // model.
                    if (color != this.backgroundColor && color != accentColor) {
                        highlightItem.setTitle(getResources().getText(StringIds.remove_highlight));
                    } else {
                        highlightItem.setTitle(getResources().getText(StringIds.highlight));
                    }
                    if (!readingChapter && !readingVerse) {
                        listenItem.setTitle(getResources().getText(StringIds.listen_verse));
                        return;
                    }
                    listenItem.setTitle(getResources().getText(StringIds.stop_listening));
                    return;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Items are added one main-loop turn later by buildOptionsMenu; returning true lets the menu
     * show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        new Handler(Looper.getMainLooper()).post(() -> buildOptionsMenu(menu));
        return true;
    }

    /**
     * Releases executor, ads, speech, adapters, dialogs and menus before super.
     */
    @Override
    public void onDestroy() {
        ExecutorService service = backgroundExecutor;
        if (service != null && !service.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        AdController.unregister(this);
        // Ads and speech are torn down only when finishing, so a destroy for a configuration
        // change keeps the static engine for the next instance.
        if (isFinishing()) {
            if (bannerAdManager != null) {
                bannerAdManager.destroy(activity, adController, adManager, bannerAdManager);
            }
        }
        if (isFinishing()) {
            shutdownTts();
        }
        if (versesList != null) {
            versesList.setAdapter(null);
        }
        View listView = this.versesList;
        if (listView != null) {
            if (pendingRunnable != null) {
                listView.removeCallbacks(pendingRunnable);
            }
        }
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacks(adRefreshRunnable);
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
            }
        }
        if (selectedHolder != null) {
            selectedHolder = null;
        }
        if (versesAdapter != null) {
            versesAdapter = null;
        }
        Dialog dialog = htmlDialog;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    htmlDialog.dismiss();
                    htmlDialog.cancel();
                }
            } catch (Exception e) {}
            htmlDialog = null;
        }
        Dialog tts = this.ttsDialog;
        if (tts != null) {
            try {
                if (tts.isShowing()) {
                    this.ttsDialog.dismiss();
                    this.ttsDialog.cancel();
                }
            } catch (Exception e) {}
            this.ttsDialog = null;
        }
        Dialog sheet = this.bottomSheet;
        if (sheet != null) {
            try {
                if (sheet.isShowing()) {
                    this.bottomSheet.dismiss();
                    this.bottomSheet.cancel();
                }
            } catch (Exception e) {}
            this.bottomSheet = null;
        }
        // skipVisibilityReset is one-shot: it spares chapterVisible once and is cleared.
        if (ApartRecibio.skipVisibilityReset) {
            ApartRecibio.skipVisibilityReset = false;
        } else {
            ApartRecibio.chapterVisible = false;
        }
        AbstractPowerMenu menu = powerMenu;
        if (menu != null) {
            try {
                if (menu.isShowing()) {
                    powerMenu.dismiss();
                }
            } catch (Exception e) {}
        }
        super.onDestroy();
    }

    /**
     * Marks the load as restored, then reads the message type from the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        restored = true;
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            // Read as an int; a string under that key, as onCreate expects, makes Bundle return
            // the default 0, so no message is shown.
            int messageType = extras.getInt("ahenosDesatar", 0);
            if (messageType != 0) {
                int message = messageType == 1 ? StringIds.intent_message_primary : StringIds.intent_message_secondary;
                mainHandler.postDelayed(pendingRunnable = () -> showIntentMessage(message), 300L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible position, pauses ads and cancels pending tasks.
     */
    @Override
    public void onPause() {
        ApartRecibio.removeListener(this);
        View listView = this.versesList;
        if (listView != null) {
            listView.clearAnimation();
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.versesList.getLayoutManager();
            if (layoutManager != null) {
                SharedPreferences preferences = prefs;
                if (preferences != null) {
                    // Stored under "sterriVinien" for onChapterLoaded to restore.
                    preferences.edit().putInt("sterriVinien", layoutManager.findFirstVisibleItemPosition()).apply();
                }
            }
        }
        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.execute(() -> saveState());
        }
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
        ApartRecibio.chapterVisible = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (speakButton != null && !readingChapter && !readingVerse) {
            speakButton.setColorFilter(accentColor);
        }
        Handler handler = mainHandler;
        if (handler != null) {
            handler.removeCallbacks(adRefreshRunnable);
            if (pendingRunnable != null) {
                mainHandler.removeCallbacks(pendingRunnable);
            }
        }
        Dialog sheet = this.bottomSheet;
        if (sheet != null) {
            try {
                if (sheet.isShowing()) {
                    this.bottomSheet.dismiss();
                }
            } catch (Exception e) {}
        }
        AbstractPowerMenu menu = powerMenu;
        if (menu != null) {
            try {
                if (menu.isShowing()) {
                    powerMenu.dismiss();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Reapplies changes made on other screens, then rechecks font, theme and the ad frame.
     */
    @Override
    public void onResume() {
        super.onResume();
        ApartRecibio.addListener(this);
        if (bannerAdManager != null) {
            bannerAdManager.resume(this);
        }
        if (readingChapter || readingVerse) {
            speakButton.setColorFilter(speakingColor);
        }
        // Aplica los cambios hechos en otras pantallas (notas, colores, favoritos)
        if (this.versesAdapter != null && verseItems != null && HighlightCache.INSTANCE.consumeChanged()) {
            ArrayList list = verseItems;
            int size = list.size();
            int index = 0;
            while (index < size) {
                Object o = list.get(index);
                index++;
                ChapterInfo verse = (ChapterInfo) o;
                Meaning update = HighlightCache.INSTANCE.get(verse.getBookNumber(), verse.getChapterNumber(),
                        verse.getVerseNumber());
                if (update != null) {
                    verse.setNote(update.getNote());
                    verse.setHighlightColor(update.getHighlightColor());
                    verse.setFavorite(update.isFavorite());
                    verse.setTag(update.getTag());
                }
            }
            this.versesAdapter.notifyDataSetChanged();
        }
        try {
            // "btrescEncomie" reloads the audio settings and forces a new engine init on the next
            // listen.
            if (prefs.getBoolean("btrescEncomie", false)) {
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
                audioLanguage = defaultPrefs.getString("pref_audio_lang", getString(StringIds.default_tts_language));
                audioVoiceSpec = defaultPrefs.getString("pref_audio_voices", null);
                showExtras = prefs.getBoolean("mcabelloPondran", true);
                ttsReady = false;
            }
        } finally {
            // The flag is cleared in finally, so it is consumed even if reading the preferences
            // throws.
            prefs.edit().putBoolean("btrescEncomie", false).apply();
        }
        String font = appHelper.getFontName(context);
        if (!font.equals(fontName)) {
            fontName = font;
            Typeface newTypeface = appHelper.loadTypeface(font);
            if (versesAdapter != null && newTypeface != null) {
                versesAdapter.setTypeface(newTypeface);
            }
            if (headerTitleView != null) {
                headerTitleView.setTypeface(newTypeface);
            }
        }
        // A changed accent color recreates the activity, and the rest of resume is skipped.
        if (appHelper.getThemeColor(this, "cfundiciViniese") != accentColor) {
            recreate();
            return;
        }
        ApartRecibio.chapterVisible = true;
        Dialog sheet = this.bottomSheet;
        if (sheet != null && sheet.isShowing()) {
            this.bottomSheet.dismiss();
        }
        if (this.adFrame == null) {
            this.adFrame = (FrameLayout) findViewById(ViewIds.ad_frame);
        }
        FrameLayout frame = this.adFrame;
        if (frame != null) {
            // The check is posted so it runs after the frame is laid out.
            frame.post(() -> checkAdFrame(frame));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Speech is shut down only when finishing; otherwise the button is only reset.
     */
    @Override
    protected void onStop() {
        if (isFinishing()) {
            shutdownTts();
        }
        if (!ApartRecibio.skipVisibilityReset) {
            ApartRecibio.chapterVisible = false;
        }
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (speakButton != null) {
            speakButton.setColorFilter(accentColor);
        }
        super.onStop();
        AbstractPowerMenu menu = powerMenu;
        if (menu != null && menu.isShowing()) {
            powerMenu.dismiss();
        }
    }

    /**
     * Returning false leaves submission to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * A verse from another chapter shows an interstitial, updates state and reloads with a pending
     * scroll.
     */
    @Override
    public void onVerseSelected(String bookName, int chapterNumber, int bookNumber, int verseNumber, int chapterCount,
            int dailyFlag, String source) {
        this.bookName = bookName;
        int previousVerse = this.verseNumber;
        this.verseNumber = verseNumber;
        this.dailyFlag = dailyFlag;
        if (this.bookNumber != bookNumber || this.chapterNumber != chapterNumber) {
            bannerAdManager.handleInterstitialShow(context, this.activity, adsRemoved, interstitialController, adController, adManager);
            this.chapterNumber = chapterNumber;
            this.bookNumber = bookNumber;
            this.chapterCount = chapterCount;
            navigationSource = source;
            Verse info = repository.getBookInfo(context, bookNumber);
            if (info != null) {
                bookId = info.getId();
            }
            pendingVerseScroll = true;
            loadChapter();
            animateChapterChange();
        }
        // previousVerse holds the value from before the argument was stored, so the same verse
        // returns here unless forceScroll is set.
        if (previousVerse == verseNumber && !forceScroll) {
            return;
        }
        this.verseNumber = verseNumber;
        this.dailyFlag = dailyFlag;
        forceScroll = false;
        versesList.smoothScrollToPosition(verseNumber);
        versesList.scrollToPosition(verseNumber);
    }

    /**
     * Before the ad SDK is ready the load is deferred through AdController.register.
     */
    @Override
    public void refresh() {
        // Loads only while the frame exists, banners are allowed and ads are not removed.
        if (!isFinishing() && !isDestroyed() && adFrame != null && !noBanner && !adsRemoved) {
            if (AdController.IS_SDK_READY.get()) {
                scheduleAdRefresh();
                interstitialController.showBanner(context.getApplicationContext(), activity, true, adFrame, bannerAdManager, adController,
                        adManager);
                return;
            }
            AdController.register(() -> loadBannerNow());
        }
    }
}
