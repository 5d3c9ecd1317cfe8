/*
 * Shows the user's highlighted verses as a scrolling list and offers per-verse actions from a
 * context menu. onCreate sets up the toolbar, window insets, a loading overlay and a header row,
 * then runs loadBookmarks on a single background thread; that method reads highlights through
 * verseRepository and hands them to onBookmarksLoaded on the UI thread, which builds a
 * ResultAdapter behind the header in a ConcatAdapter. A tap or long press stores the row's holder
 * in selectedHolder before the context menu opens, and both onCreateContextMenu and
 * onContextItemSelected resolve that row's Meaning through HighlightCache, falling back to the
 * repository. onNewIntent applies note saves and deletions for rows already shown. onResume drops
 * rows whose cached color has become 0 and reapplies font and accent changes, while onPause saves
 * the scroll position and closes any open preview dialog.
 */
package reina.valera.gratis1909.allibjs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.BaseActivity;
import app.ColorIds;
import app.LayoutIds;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.adapters.ResultAdapter;
import app.adapters.SingleViewAdapter;

import app.backup.ui.VerseActionDialog;

import app.core.HighlightCache;
import app.core.HtmlDialog;
import app.core.ReaderViewFactory;
import app.core.SnackbarHelper;

import listeners.VerseSelectionListener;

import app.model.ChapterInfo;
import app.model.Meaning;
import app.model.Verse;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.activities.FavoritesActivity;

public class PuestosTrabada extends BaseActivity implements VerseSelectionListener {

    /* ---------------------------------------------------------
     * Fields
     * --------------------------------------------------------- */

    private AppCompatActivity activity;

    /**
     * Every message on this screen goes through this shared helper, anchored to rootView, with a
     * duration name ("SHORT" or "LONG") and an int argument passed as is.
     */
    private final SnackbarHelper snackbars = SnackbarHelper.INSTANCE;
    /**
     * Runs only the initial loadBookmarks call, off the UI thread; onCreate skips the load if it
     * is already shut down, and onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Locale-aware context from getLocaleContext, replaced by appContext when null;
     * onBookmarksLoaded hands it to the adapter factory and onResume refreshes it.
     */
    private Context context;
    /**
     * Name of the font last applied; onResume compares it with the current setting to decide
     * whether the adapter and header need a new typeface.
     */
    private String fontName;

    /**
     * Read from the "Ver" extra; 0 means no initial scroll, and any other value is used directly
     * as a list position by scrollToVerse.
     */
    private int verseVersion;
    /**
     * Accent color read from an int setting in onCreate; onResume recreates the activity when the
     * stored value no longer matches this one.
     */
    private int accentColor;
    /**
     * Holds the listRowBackground color, not a text color; onCreateContextMenu compares a row's
     * background with it to choose the title of the highlight item.
     */
    private int defaultTextColor;

    /**
     * Header row shown above the verses through headerAdapter; it receives the loaded typeface and
     * any new one picked up in onResume.
     */
    private TextView titleView;
    /**
     * Loading overlay added to rootView: VISIBLE while loading, GONE once rows are shown, and
     * INVISIBLE when there is nothing to show.
     */
    private RelativeLayout emptyView;

    /**
     * Raw list of ChapterInfo entries, cast on every read; a removal from it is always followed by
     * an adapter notify call at the same index.
     */
    private ArrayList bookmarks;
    /**
     * Highlights from the secondary realm, or null when ApartRecibio.hasSecondaryRealm is false;
     * passed to the adapter factory next to bookmarks.
     */
    private ArrayList bookmarkKeys;


    /**
     * The window's content frame (android.R.id.content); the overlay is added here and all
     * snackbars are anchored here.
     */
    private ViewGroup rootView;
    private ResultAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Scroll state taken from layoutManager in onPause and given back to it in onResume.
     */
    private Parcelable listState;

    /**
     * Preview dialog from HtmlDialog; kept so onPause and onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    private Typeface typeface;
    /**
     * Row the context menu is about; the click handlers set it before opening the menu, and both
     * menu callbacks read it, falling back to the default handling when it is null.
     */
    private ResultAdapter.ResultViewHolder selectedHolder;
    /**
     * Flags of the selected row (favorite, color, note), resolved again in each menu callback from
     * HighlightCache or the repository.
     */
    private Meaning selectedItem;

    /**
     * Wraps titleView as a single-row adapter so the header scrolls with the list and sits before
     * the verse rows.
     */
    private SingleViewAdapter headerAdapter;
    private ConcatAdapter concatAdapter;

    /* ---------------------------------------------------------
     * Context Menu Helpers
     * --------------------------------------------------------- */
    private void showContextMenuFor(int position, View v, ResultAdapter.ResultViewHolder holder) {
        // The holder must be stored before the menu opens, since onCreateContextMenu reads it; the
        // menu is shown on recyclerView, which onCreate registered for context menus.
        selectedHolder = holder;
        recyclerView.showContextMenu();
    }

    private boolean openContextMenuFor(int position, View v, ResultAdapter.ResultViewHolder holder) {
        // Long-press path: stores the holder the same way and returns true so the long click
        // counts as handled.
        selectedHolder = holder;
        openContextMenu(v);
        return true;
    }

    /**
     * Posted from the background load, so it may run after the user has left; returning when
     * finishing or destroyed keeps it from touching views that are gone.
     */
    private void onBookmarksLoaded(ArrayList bookmarks, ArrayList bookmarkKeys) {
        if (isFinishing() || isDestroyed()) return;

        this.bookmarks = bookmarks;
        this.bookmarkKeys = bookmarkKeys;

        // With no highlights, no adapter is attached: the user gets a snackbar and the overlay is
        // hidden with INVISIBLE rather than GONE.
        if (bookmarks.isEmpty()) {
            snackbars.showSnackbar(appContext,rootView,String.valueOf(getResources().getText(StringIds.highlightsEmpty)),"LONG",0);
            emptyView.setVisibility(View.INVISIBLE);
            return;
        }

        // A fresh layout manager on each load; it is also the object whose state onPause saves and
        // onResume restores.
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);

        // "Mark" selects the adapter's highlight mode; the same string is passed to
        // VerseActionDialog when editing a note.
        adapter = ReaderViewFactory.INSTANCE.createAdapter(
                context,
                this.bookmarks,
                this.bookmarkKeys,
                emptyView,
                "Mark"
        );
        adapter.setItemClickListener((pos, v, holder) -> showContextMenuFor(pos, v, holder));
        adapter.setLongClickListener((pos, v, holder) -> openContextMenuFor(pos, v, holder));

        // The header adapter comes first, so the header is the first row and verse rows follow it
        // in bookmark order.
        concatAdapter = new ConcatAdapter(headerAdapter, adapter);

        recyclerView.setAdapter(concatAdapter);

        // Scrolls again now that rows exist, because the post from onCreate can run before the
        // background load has produced any data.
        if (verseVersion != 0) {
            scrollToVerse();
        }

        emptyView.setVisibility(View.GONE);
    }


    /**
     * Runs on the executor thread. Without appContext nothing is posted, so the overlay stays
     * visible and no list is built.
     */
    private void loadBookmarks() {
        if (appContext == null) {
            return;
        }

        // The empty realm name reads the primary highlight store; a second read with the secondary
        // realm name from resources happens only when ApartRecibio.hasSecondaryRealm is set.
        final ArrayList bookmarks =
                verseRepository.loadHighlights(appContext, "");

        final ArrayList bookmarkKeys =
                ApartRecibio.hasSecondaryRealm
                        ? verseRepository.loadHighlights(
                        appContext,
                        appContext.getResources().getString(StringIds.secondary_realm_name)
                )
                        : null;

        // Results go back to the UI thread because onBookmarksLoaded changes views and adapters.
        runOnUiThread(() -> onBookmarksLoaded(bookmarks, bookmarkKeys));
    }

    private void scrollToVerse() {
        // verseVersion counts positions in the whole concatenated list, header row included.
        recyclerView.scrollToPosition(verseVersion);
    }

    /**
     * Required by VerseSelectionListener; this screen takes no action when the verse changes.
     */
    @Override
    public void onVerseChanged(int languageId, String key, String version) {
    }

    private void onSearchItemClicked(AdapterView p, View v,
                                     int position, long id) {
        // The clicked entry comes from the search-history dropdown that onResume attaches to
        // searchInput, and is searched as is.
        String selectedList = (String) p.getItemAtPosition(position);
        appHelper.performSearch(
                appContext,
                selectedList
        );
    }


    /* ---------------------------------------------------------
     * Context Menu
     * --------------------------------------------------------- */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        // Without a selected row there is nothing to act on, so the item goes to the default
        // handler.
        if (selectedHolder == null) {
            return super.onContextItemSelected(item);
        }

        // getBindingAdapterPosition counts within ResultAdapter alone, not the ConcatAdapter with
        // its header, so it is the index into bookmarks used for removal and the notify calls
        // below.
        Integer position = selectedHolder.getBindingAdapterPosition();
        int languageId = selectedHolder.languageId;
        int number = selectedHolder.number;
        int categoryId = selectedHolder.categoryId;

        // Cache first, then the repository; a repository result is put into the cache so later
        // menus and onResume see the same Meaning object. A failure is reported to Crashlytics,
        // and the actions that use selectedItem check it for null.
        HighlightCache cache = HighlightCache.INSTANCE;
        if (cache.contains(languageId, number, categoryId)) {
            selectedItem = cache.get(languageId, number, categoryId);
        } else {
            try {
                selectedItem = verseRepository.getVerseFlags(languageId, number, categoryId);
                if (selectedItem != null) {
                    cache.put(languageId, number, categoryId, selectedItem);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        // The holder's categoryId becomes bookText; it goes into the share text and is parsed
        // again as the chapter number for the verse image.
        String book = String.valueOf(selectedHolder.categoryId);

        TextView chapter = selectedHolder.titleView;
        TextView verse = selectedHolder.categoryView;

        String cleanNumber = String.valueOf(selectedHolder.number).replace(":", "");

        String chapterText = String.valueOf(chapter.getText());
        String verseText = String.valueOf(verse.getText());
        String bookText = book;

        // An empty note stands in when no Meaning could be resolved.
        String note = selectedItem != null ? selectedItem.getNote() : "";

        int itemId = item.getItemId();

        /* ---------------- FAVORITE ---------------- */
        if (itemId == ViewIds.favorites) {

            // The repository toggle is mirrored on the in-memory Meaning so the cached flags
            // match; the message uses the old value, so a verse that was not a favorite shows
            // "added".
            if (selectedItem != null) {
                boolean isFavorite = selectedItem.isFavorite();

                verseRepository.toggleFavorite(languageId, number, categoryId);
                selectedItem.setFavorite(!isFavorite);
                int message;

                if (!isFavorite) {
                    message = StringIds.addedFavorite;
                } else {
                    message = StringIds.removedFavorite;
                }
                snackbars.showSnackbar(appContext,rootView,getString(message),"SHORT",1);
                // Redraws the row at the ResultAdapter index, which matches position because it
                // was taken relative to this adapter.
                if (adapter != null) adapter.notifyItemChanged(position);
            }

            return true;
        }

        /* ---------------- SHARE ---------------- */
        if (itemId == ViewIds.share) {

            try {
            // "Other" selects the generic share-text format; the same format is used for copying
            // to the clipboard.
            String shareText = appHelper.buildShareText(
                    appContext,
                    "Other",
                    verseText,
                    cleanNumber,
                    bookText,
                    chapterText
            );

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.shareVerseSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");

                startActivity(Intent.createChooser(sendIntent,
                        getResources().getString(StringIds.shareVerseTitle)));

            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return true;
        }
        /* ---------------- WHATSAPP ---------------- */
        if (itemId == ViewIds.whatsapp) {

            // Shares only when a network is available; otherwise the item is still consumed and
            // nothing happens. setPackage limits the intent to the WhatsApp app, and
            // startIntentSafely launches it.
            if (featureHelper.isNetworkAvailable(appContext)) {
                try {
            String shareText = appHelper.buildShareText(
                    appContext,
                    "WA",
                    verseText,
                    cleanNumber,
                    bookText,
                    chapterText
            );

                    Intent waIntent = new Intent();
                    waIntent.setAction(Intent.ACTION_SEND);
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    waIntent.setType("text/plain");
                    appHelper.startIntentSafely(this, waIntent);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return true;
        }
        /* ---------------- FACEBOOK ---------------- */

        if (itemId == ViewIds.facebook) {
            try {
            // The quote is the verse text in the "FB" format, and the link is the app's store
            // listing built from the package name with a referrer query; any failure in building
            // or showing the dialog is only reported.
            String shareText = appHelper.buildShareText(
                    appContext,
                    "FB",
                    verseText,
                    cleanNumber,
                    bookText,
                    chapterText
            );

                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(shareText)
                        .setContentUrl(Uri.parse(
                                "https://play.google.com/store/apps/details?id="
                                        + getPackageName()
                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                        + getPackageName()))
                        .build();

                new ShareDialog(PuestosTrabada.this).show(content);
            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);

            }
            return true;
        }
        /* ---------------- EDIT / OPTIONS ---------------- */
        if (itemId == ViewIds.verseNote) {

            // Opens the note and options dialog for this verse in the same "Mark" mode the adapter
            // was built with.
            VerseActionDialog.INSTANCE.showVerseOptions(appContext, languageId, number,
                    categoryId,
                    "Mark");
            return true;
        }
        /* ---------------- COPY VERSE ---------------- */
        if (itemId == ViewIds.copy) {

            // The snackbar is shown only when the clipboard service exists; the copied text
            // matches what the generic share sends.
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);

            String shareText = appHelper.buildShareText(
                    appContext,
                    "Other",
                    verseText,
                    cleanNumber,
                    bookText,
                    chapterText
            );
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(
                        getResources().getText(StringIds.clipLabel), shareText);

                clipboard.setPrimaryClip(clip);

                snackbars.showSnackbar(appContext,rootView,String.valueOf(getResources().getText(StringIds.copied)),"SHORT",0);
            }

            return true;
        }

        /* ---------------- COPY NOTE ---------------- */
        if (itemId == 6286) {

            // Copies the note resolved above; onCreateContextMenu adds this item only when that
            // note is non-empty.
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);

            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(
                        getResources().getText(StringIds.clipLabel), note);

                clipboard.setPrimaryClip(clip);

                snackbars.showSnackbar(appContext,rootView,String.valueOf(getResources().getText(StringIds.copied)),"SHORT",0);
            }

            return true;
        }

        /* ---------------- UNMARK ---------------- */
        if (itemId == ViewIds.highlight) {

            // Acts only on a verse that still has a color: sets color 0 in the repository and on
            // the cached Meaning, then drops the row. remove(position.intValue()) removes by
            // index; passing the Integer itself would call remove(Object) instead. For example,
            // position 2 removes bookmarks[2] and notifies removal at index 2.
            if (selectedItem != null && selectedItem.getColor() != 0) {

                verseRepository.setVerseColor(languageId, number, categoryId, 0);
                selectedItem.setColor(0);

                snackbars.showSnackbar(appContext,rootView,String.valueOf(getResources().getText(StringIds.highlight_removed)),"SHORT",3);

                bookmarks.remove(position.intValue());
                if (adapter != null) adapter.notifyItemRemoved(position);

                // When the last row is removed the overlay is hidden, and the list is left with
                // only the header.
                if (bookmarks.isEmpty()) {
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }

            return true;
        }

        /* ---------------- PREVIEW ---------------- */
        if (itemId == ViewIds.showText) {

            // Shows chapterText, the text of the row's titleView, in an HTML dialog; the dialog is
            // kept so it can be dismissed in onPause or onDestroy.
            dialog = HtmlDialog.INSTANCE.showHtmlDialog(appContext, activity, chapterText, typeface);
            return true;
        }
        /* ---------------- OPEN VERSE ---------------- */
        if (itemId == ViewIds.share_image) {

            // Looks up a Verse by languageId and takes its getColor value as the book number,
            // defaulting to 1 when nothing is found; the chapter count for that book bounds the
            // image screen.
            Verse book_info = verseRepository.getBookInfoByNumber(appContext, languageId);
            int bookNumber = 1;
            if (book_info != null) {
                bookNumber = book_info.getColor();
            }

            int maxChap = verseRepository.getChapterCount(appContext, bookNumber);

            // Both strings come from ints, so they parse; for example categoryId 3 gives bookText
            // "3" and chapterNumber 3, and the default of 1 applies only when parsing fails.
            Integer chapterNumber = appHelper.parseIntOrDefault(bookText, 1);
            Integer verseNumber = appHelper.parseIntOrDefault(cleanNumber, 1);

            // Picks a random background image for the verse image screen.
            int theme = imageHelper.pickRandomImageId(appContext);

            appHelper.openVerseImage(
                    appContext,
                    "Verse",
                    maxChap,
                    chapterText,
                    verseText,
                    chapterNumber,
                    verseNumber,
                    bookNumber,
                    theme
            );

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /* ---------------------------------------------------------
     * Lifecycle
     * --------------------------------------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stops setup when the activity is already finishing, so no views, listeners or background
        // load are created.
        if (isFinishing()) return;
        // Draws behind the system bars; the inset listeners below give back only the padding each
        // view needs.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        activity = this;
        setContentView(LayoutIds.activityList);
        context = getLocaleContext();

        // Fills the base class's default preferences when they are not set yet.
        if (defaultPreferences == null) {
            defaultPreferences=PreferenceManager.getDefaultSharedPreferences(this);
        }

        fontName = appHelper.getFontName(this);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        // The overflow icon is tinted white, and the toolbar's own title is turned off in favor of
        // the toolbar_title text view.
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            TextView txtTitle = findViewById(ViewIds.toolbar_title);
            if (txtTitle != null) {
                txtTitle.setText(appContext.getResources().getString(StringIds.highlightsTitle));
            }
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Highlighted");
        }

        // Both colors are read from int settings under these keys; onResume reads the accent key
        // again to spot a change.
        accentColor = appHelper.getIntSetting(this,"cfundiciViniese");
        int appBarColor = appHelper.getIntSetting(this,"chonrareProferi");



        defaultTextColor = ContextCompat.getColor(appContext, ColorIds.listRowBackground);

        rootView = (ViewGroup) findViewById(android.R.id.content);
        typeface = appHelper.loadTypeface(appContext);

        // With no extras, verseVersion stays 0 and no scroll happens.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            verseVersion = b.getInt("Ver", 0);
        }

        recyclerView = findViewById(ViewIds.itemList);
        appHelper.tintRecyclerView(recyclerView, accentColor);

        CoordinatorLayout mainCoord = findViewById(ViewIds.coordinator);

        AppBarLayout appLayout = findViewById(ViewIds.app_bar);

        if (mainCoord != null) {
            // Left and right padding take the larger of the system-bar and cutout insets; for
            // example a bar inset of 0 and a cutout of 80 on the left give 80. The insets are
            // returned unconsumed so child views still get them.
            ViewCompat.setOnApplyWindowInsetsListener(mainCoord, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int leftPadding = Math.max(systemBars.left, displayCutout.left);
                int rightPadding = Math.max(systemBars.right, displayCutout.right);

                v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
                return windowInsets;
            });
        }

        if (recyclerView != null) {
            // Bottom padding equal to the navigation bar lets the last row scroll clear of it;
            // returning CONSUMED stops the insets from reaching the list's children.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {

                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        bars.bottom
                );

                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appLayout != null) {
            appHelper.styleAppBar(appLayout, accentColor, appBarColor);
            // The app bar is styled with the accent and app-bar colors, then padded at the top by
            // the status-bar height.
            ViewCompat.setOnApplyWindowInsetsListener(appLayout, (v, insets) -> {

                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                v.setPadding(
                        v.getPaddingLeft(),
                        bars.top,          // ← altura real de la statusbar
                        v.getPaddingRight(),
                        v.getPaddingBottom()
                );

                return insets; // no lo consumas
            });
        }

        // The overlay is attached only while the activity is alive.
        emptyView = appHelper.createLoadingOverlay(appContext, activity);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            rootView.addView(emptyView);
        }
        titleView = appHelper.createTitleView(
                appContext,
                getResources().getString(StringIds.highlightsTitle),
                10
        );

        if (titleView != null) {
            titleView.setTypeface(typeface);
        }

        // The header adapter is ready before the load starts, since onBookmarksLoaded puts it in
        // front of the verse adapter.
        headerAdapter = new SingleViewAdapter(titleView);

        // Stays visible until onBookmarksLoaded shows the list or finds it empty.
        emptyView.setVisibility(View.VISIBLE);

        // A shut-down executor also skips the rest of onCreate: context-menu registration, back
        // handling and the search wiring.
        if (executor.isShutdown()) {
            return;
        }

        // Background read of the highlights; its UI-thread callback is queued behind onCreate, so
        // everything below runs first.
        executor.execute(this::loadBookmarks);

        // Because the load's callback runs only after onCreate returns, this fallback is in place
        // before the adapter factory reads context.
        if (context == null) {
            context = appContext;
        }

        registerForContextMenu(recyclerView);

        if (verseVersion != 0) {
            // Runs after the first layout pass; onBookmarksLoaded scrolls again once data exists.
            recyclerView.post(this::scrollToVerse);
        }

        // Back presses, including the toolbar's up button routed through the dispatcher in
        // onOptionsItemSelected, all finish through appHelper.finishActivity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                appHelper.finishActivity(PuestosTrabada.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        ImageView searchButton = findViewById(ViewIds.search_button);
        // searchInput is a base-class field; the search key on the soft keyboard runs a trimmed
        // search and closes the suggestion dropdown.
        searchInput = findViewById(ViewIds.searchInput);
        if (searchInput != null) {
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String query = String.valueOf(searchInput.getText()).trim();
                        appHelper.performSearch(
                                appContext,
                                query
                        );
                        searchInput.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        if (searchButton != null) {
            searchButton.setImageTintList(ColorStateList.valueOf(accentColor));
            // The search button is tinted with the accent color and runs the same trimmed search
            // as the keyboard action.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String query = String.valueOf(searchInput.getText()).trim();
                    appHelper.performSearch(
                            appContext,
                            query
                    );
                }
            });
        }

    }

    /**
     * Receives results for an activity already on screen; setIntent makes getIntent return the
     * latest one. The three int extras are used in order as the cache key and compared with each
     * entry's book, chapter and verse, so extras 5, 3 and 16 match the entry for book 5, chapter
     * 3, verse 16.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // A type of 1 saves a note and 2 deletes one; the default 0 matches neither branch and
        // changes nothing.
        int typeExtra = extras.getInt("ahenosDesatar", 0);
        int color = extras.getInt("jerusalemEntendimiColores", 1);
        int book = extras.getInt("Chap", 1);
        int chapter = extras.getInt("Ver", 1);

        if (typeExtra == 1) {
            String newNote = extras.getString("dhumillSamson", "");

            // Updates the note on an existing cached Meaning, or creates a cache entry carrying
            // the new note.
            HighlightCache cache = HighlightCache.INSTANCE;
            Meaning mf = cache.get(color, book, chapter);
            if (mf != null) {
                mf.setNote(newNote);
            } else {
                cache.update(color, book, chapter, 0, true, newNote, "");
            }

            // Only the first matching row is updated; notifyItemChanged gets the bookmarks index,
            // which is also the ResultAdapter index.
            if (bookmarks != null) {
                for (int i = 0; i < bookmarks.size(); i++) {
                    ChapterInfo b = (ChapterInfo) bookmarks.get(i);
                    int bookNum = b.getBook();
                    int chapNum = b.getChapter();
                    int verseNum = b.getVerse();

                    if (bookNum == color && chapNum == book && verseNum == chapter) {
                        b.setNote(newNote);
                        if (adapter != null) {
                            adapter.notifyItemChanged(i);
                        }
                        break;
                    }
                }
            }

            snackbars.showSnackbar(appContext,rootView, String.valueOf(getResources().getText(StringIds.noteSaved)),"LONG",2);

            return;
        }

        // Deletion clears the note on the matching list entry only; HighlightCache is not changed
        // in this branch.
        if (typeExtra == 2) {

            if (bookmarks != null) {
                for (int i = 0; i < bookmarks.size(); i++) {
                    ChapterInfo b = (ChapterInfo) bookmarks.get(i);
                    int bookNum = b.getBook();
                    int chapNum = b.getChapter();
                    int verseNum = b.getVerse();

                    if (bookNum == color && chapNum == book && verseNum == chapter) {
                        b.setNote("");
                        if (adapter != null) {
                            adapter.notifyItemChanged(i);
                        }
                        break;
                    }
                }
            }

            snackbars.showSnackbar(appContext,rootView, String.valueOf(getResources().getText(StringIds.noteDeleted)),"LONG",2);

        }
    }

    /**
     * Builds the menu for selectedHolder and refreshes selectedItem with the same
     * cache-then-repository lookup as onContextItemSelected. When no row is selected, the inflated
     * menu is shown unchanged.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.verseListContext, menu);


        MenuItem favItem = menu.findItem(ViewIds.favorites);
        MenuItem yellow = menu.findItem(ViewIds.highlight);
        MenuItem wa = menu.findItem(ViewIds.whatsapp);
        MenuItem edt = menu.findItem(ViewIds.verseNote);
        MenuItem su1 = menu.findItem(ViewIds.hiddenBible);
        MenuItem su3 = menu.findItem(ViewIds.hiddenTablet);


        if (selectedHolder != null) {
            HighlightCache cache = HighlightCache.INSTANCE;
            if (cache.contains(selectedHolder.languageId, selectedHolder.number, selectedHolder.categoryId)) {
                selectedItem = cache.get(selectedHolder.languageId, selectedHolder.number, selectedHolder.categoryId);
            } else {
                try {
                    selectedItem = verseRepository.getVerseFlags(selectedHolder.languageId, selectedHolder.number, selectedHolder.categoryId);
                    if (selectedItem != null) {
                        cache.put(selectedHolder.languageId, selectedHolder.number, selectedHolder.categoryId, selectedItem);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            String note = selectedItem != null ? selectedItem.getNote() : "";

            // These two inflated items are never shown on this screen.
            su3.setVisible(false);
            su1.setVisible(false);

            // When the StringIds.notes_edit_enabled resource is "0", the edit item is hidden and no copy-note item
            // is added.
            if (getResources().getString(StringIds.notes_edit_enabled).equals("0")) {
                edt.setVisible(false);
            } else {
                if (!note.isEmpty() && !note.contentEquals(appContext.getResources().getText(StringIds.empty_note))) {
                    edt.setTitle(getResources().getText(StringIds.edit_note));
                    // Id 6286 must match the literal checked in onContextItemSelected; the item is
                    // added only when the note is non-empty and differs from the StringIds.empty_note text.
                    menu.add(0, 6286, 9, appContext.getResources().getText(StringIds.copyNote));
                }
            }

            // WhatsApp is offered only while a network is available, matching the check in
            // onContextItemSelected.
            wa.setVisible(featureHelper.isNetworkAvailable(appContext));

            // The favorite title depends on the resolved flags and stays as inflated when no
            // Meaning was found.
            if (selectedItem != null) {
                if (selectedItem.isFavorite()) {
                    favItem.setTitle(getResources().getText(StringIds.removeFromFavorites));
                } else {
                    favItem.setTitle(getResources().getText(StringIds.addToFavorites));
                }
            }

            // A row whose background is a ColorDrawable with a color other than listRowBackground
            // is treated as highlighted; any other background drawable counts as the default,
            // which gives the plain "highlight" title.
            int defaultColor = defaultTextColor;
            int bgColor = defaultColor;

            Drawable bg = selectedHolder.itemView.getBackground();
            if (bg instanceof ColorDrawable) {
                bgColor = ((ColorDrawable) bg).getColor();
            }

            if (bgColor == defaultColor) {
                yellow.setTitle(getResources().getText(StringIds.highlight));
            } else {
                yellow.setTitle(getResources().getText(StringIds.remove_highlight));
            }
        }
    }


    /**
     * Group dividers are turned on before inflating; the store and video entries are hidden when
     * their feature flags are off, and the highlight entry is always hidden in this menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.verseListOptions, menu);


        MenuItem yellow = menu.findItem(ViewIds.highlight);
        MenuItem str = menu.findItem(ViewIds.store);
        MenuItem video = menu.findItem(ViewIds.video);

        if (!featureHelper.isFeatureEnabled(appContext, "str")) {
            str.setVisible(false);
        }
        if (!featureHelper.isFeatureEnabled(appContext, "vid")) {
            video.setVisible(false);
        }
        yellow.setVisible(false);

        return true;
    }

    /**
     * shutdown lets a queued load still finish, which is why onBookmarksLoaded checks isDestroyed.
     * The adapter is detached from the list, and errors while dismissing the dialog are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        if (adapter != null) {
            adapter = null;
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (selectedHolder != null) {
            selectedHolder = null;
        }

        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    /**
     * Each navigation entry starts its screen through startIntentSafely; the search screen first
     * clears ApartRecibio.pendingText. The remove-ads screen opens only when StringIds.c is
     * non-empty, and the up button goes through the back dispatcher. Handled ids return true,
     * others go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.favorites) {
            Intent intent = new Intent(this, FavoritesActivity.class);
            appHelper.startIntentSafely(this,intent);
        }  else if (id == ViewIds.notes_list) {
            Intent intent = new Intent(this, SacandPadres.class);
            appHelper.startIntentSafely(this,intent);
        } else if(id== ViewIds.feedback){

            try {
                // Sends feedback by email through a chooser, using the message/rfc822 type, with
                // the package name appended to the subject.
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{ getResources().getString(StringIds.feedback_email)});
                Email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.feedback_subject)+": "+getPackageName());
                Email.setType("message/rfc822");
                startActivity(Intent.createChooser(Email,getResources().getString(StringIds.feedbackChooser)));
            } catch (ActivityNotFoundException e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }else if (id == ViewIds.search_screen) {
            Intent intent = new Intent(this, SacrifXpibr.class);
            ApartRecibio.pendingText="";
            appHelper.startIntentSafely(this,intent);
        }else if(id== ViewIds.settings){
            Intent intent = new Intent(this, PalomiPrado.class);
            appHelper.startIntentSafely(this,intent);
        }else if(id==ViewIds.store){
            appHelper.openSection(
                    appContext,
                    "str"
            );
        }else if(id==ViewIds.video){
            appHelper.openSection(
                    appContext,
                    "vid"
            );
        }else if (id==ViewIds.remove_ads) {
            if (analytics != null) {
                analytics.logEvent(
                        "High menu",
                        "Click",
                        "Remove ads"
                );
            }
            if (!appContext.getResources().getString(StringIds.c).isEmpty()) {
                Intent intent = new Intent(this, RecompVeintid.class);
                appHelper.startIntentSafely(this,intent);
            }
        } else if (id==ViewIds.home) {
            Intent intent = new Intent(this, HomeActivity.class);
            appHelper.startIntentSafely(this,intent);
        } else if(id== android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else{
            return super.onOptionsItemSelected(item);
        }
        return true;
    }



    /**
     * Keeps the scroll position for onResume and closes the preview so it is not left attached to
     * a window that is going away.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Refreshes the locale context, search history, font and accent, restores the scroll position,
     * then prunes highlights that were removed while this screen was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        context = getLocaleContext();


        if (preferences != null) {
            // The history set is copied before use, since the set returned by getStringSet must
            // not be changed; the LinkedHashSet keeps the order in which the source set iterates.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    new LinkedHashSet<>(
                            preferences.getStringSet("aservicDiecis", new LinkedHashSet<>())
                    ).toArray(new String[0])
            );

            if (searchInput != null) {
                searchInput.setAdapter(adapter);
                searchInput.setOnItemClickListener(this::onSearchItemClicked);
            }
            // Clears this string preference on every resume.
            preferences.edit()
                    .putString("wbkmuoXdgoa", "")
                    .apply();
            if (preferences.getBoolean("btrescEncomie", false)) {
                if (defaultPreferences == null) {
                    defaultPreferences=PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }

        String newFont =
                appHelper.getFontName(appContext);

        // Only a changed font name triggers a reload; the new typeface goes to the adapter (when
        // one loaded) and to the header.
        if (!newFont.equals(fontName)) {

            fontName = newFont;

            Typeface tfRecycler =
                    appHelper.loadTypeface(newFont);

            if (adapter != null && tfRecycler != null) {
                adapter.setTypeface(tfRecycler);
            }

            if (titleView != null) {
                titleView.setTypeface(tfRecycler);
            }
        }
        // A changed accent color recreates the activity, so every view built in onCreate picks up
        // the new color.
        if (appHelper.getIntSetting(this,"cfundiciViniese") != accentColor) {
            recreate();
        }
        if (layoutManager != null) {
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
            }
        }


        if (bookmarks != null && !bookmarks.isEmpty()) {

            // Iterates backward so removing index i does not shift the entries still to be
            // checked; with three rows, removing index 2 leaves indexes 1 and 0 unchanged. Only
            // cached entries whose color is 0 are dropped, and verses missing from the cache are
            // kept.
            for (int i = bookmarks.size() - 1; i >= 0; i--) {

                ChapterInfo vw = (ChapterInfo) bookmarks.get(i);

                int book = vw.getBook();
                int chapter = vw.getChapter();
                int verse = vw.getVerse();

                HighlightCache cache = HighlightCache.INSTANCE;

                if (cache.contains(book, chapter, verse)) {

                    Meaning mf = cache.get(book, chapter, verse);

                    if (mf != null) {

                        int color = mf.getColor();

                        if (color == 0) {
                            bookmarks.remove(i);

                            if (adapter != null) {
                                adapter.notifyItemRemoved(i);
                            }
                        }
                    }
                }
            }

            // Shown only when this pass emptied a list that had entries.
            if (bookmarks.isEmpty()) {
                snackbars.showSnackbar(appContext,rootView,String.valueOf(getResources().getText(StringIds.highlightsEmpty)),"LONG",0);
            }
        }

    }


    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window gains focus, light status-bar appearance is turned off so the
        // status bar icons are drawn light; errors from the controller are ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                windowInsetsController.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }
}
