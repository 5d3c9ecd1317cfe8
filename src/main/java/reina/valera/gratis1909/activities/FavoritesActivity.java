/*
 * Shows the user's favorite verses as a scrolling list and offers per-verse actions from a context
 * menu. onCreate builds the screen and queues loadFavorites on a single background thread.
 * loadFavorites posts its lists to showFavorites, which attaches a ConcatAdapter of a title header
 * followed by the verse rows. A tap or long press stores the row in contextHolder and opens the
 * menu; onCreateContextMenu and onContextItemSelected resolve that row's flags into bookmark. The
 * highlight action writes the verse into prefs before showing a bottom sheet, and onItemAction
 * reads those prefs back, so showHighlightSheet must run before onItemAction. onNewIntent applies
 * note changes, and onResume drops rows that HighlightCache marks as no longer favorite.
 */
package reina.valera.gratis1909.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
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
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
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
import listeners.VerseSelectionListener;
import app.core.HighlightCache;
import app.core.HtmlDialog;
import app.core.ReaderViewFactory;
import app.core.SnackbarHelper;
import app.model.ChapterInfo;
import app.model.Meaning;
import app.model.Verse;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.allibjs.PalomiPrado;
import reina.valera.gratis1909.allibjs.PuestosTrabada;
import reina.valera.gratis1909.allibjs.RecompVeintid;
import reina.valera.gratis1909.allibjs.SacandPadres;
import reina.valera.gratis1909.allibjs.SacrifXpibr;

/**
 * Implements VerseSelectionListener only to satisfy the interface; its one callback,
 * onVerseChanged, is empty here.
 */
public class FavoritesActivity extends BaseActivity implements VerseSelectionListener {
    private final SnackbarHelper snackbarHelper = SnackbarHelper.INSTANCE;
    /**
     * The highlight sheet currently on screen, if any. showHighlightSheet replaces it on each
     * call, and onItemAction, onPause and onDestroy dismiss it and set it back to null.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Stays null until showFavorites finds at least one favorite. Most uses check it for null
     * first.
     */
    private ResultAdapter verseAdapter;
    private Typeface typeface;
    private TextView titleView;
    private SingleViewAdapter headerAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * Rows of the primary list, cast to ChapterInfo when read. The same list object is handed to
     * createAdapter, and each removal here is paired with notifyItemRemoved at the same index so
     * list and adapter positions stay aligned.
     */
    private ArrayList favorites;
    /**
     * Secondary list from loadFavorites; it is null unless ApartRecibio.hasSecondaryRealm is set.
     */
    private ArrayList favoriteIds;
    private ViewGroup rootView;
    /**
     * Position to scroll to after loading. It stays 0, meaning no scroll, when the intent has no
     * extras, and becomes 1 when extras exist without a "Ver" key.
     */
    private int startVerse;
    /**
     * Holds the loading overlay from createLoadingOverlay. It is VISIBLE while loading, INVISIBLE
     * when the list is empty, and GONE once rows are shown.
     */
    private RelativeLayout emptyView;
    private AlertDialog alertDialog;
    /**
     * A single thread, so loadFavorites runs off the UI thread and never overlaps with itself.
     * onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The row that last opened the context menu. Both context-menu callbacks read from it, and
     * onDestroy clears it.
     */
    private ResultAdapter.ResultViewHolder contextHolder;
    private AppCompatActivity activity;
    /**
     * Flags (favorite, highlight, note) of the row whose menu was opened last. onItemAction
     * changes this object after the highlight sheet is used.
     */
    private Meaning bookmark;
    /**
     * Default row background color. A row whose ColorDrawable background differs from it is
     * treated as highlighted.
     */
    private int selectedColor;
    /**
     * Text color captured in onCreate. onResume compares it with the current preference and
     * recreates the activity when they differ.
     */
    private int textColor;
    /**
     * Font name captured at creation. onResume compares it to reload the typeface only when the
     * font has changed.
     */
    private String fontName;
    private LinearLayoutManager layoutManager;
    /**
     * Scroll state saved in onPause and restored in onResume.
     */
    private Parcelable layoutState;
    /**
     * Locale-aware context passed to the adapter factory. onResume refreshes it.
     */
    private Context baseContext;

    /**
     * This accessor and the two below let the anonymous Runnable in showHighlightSheet read and
     * replace the private sheet and activity fields.
     */
    static AppCompatActivity getActivity(FavoritesActivity owner) {
        return owner.activity;
    }

    static BottomSheetDialog getBottomSheet(FavoritesActivity owner) {
        return owner.bottomSheet;
    }

    static void setBottomSheet(FavoritesActivity owner, BottomSheetDialog sheet) {
        owner.bottomSheet = sheet;
    }

    /**
     * A plain tap stores the row and opens the context menu for the whole list, so
     * onCreateContextMenu can build the menu from contextHolder.
     */
    private void onItemClicked(int pos, View v, ResultAdapter.ResultViewHolder holder) {
        contextHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * A long press opens the menu for the pressed row. Returning true consumes the event so no
     * normal click follows.
     */
    private boolean onItemLongClicked(int pos, View v, ResultAdapter.ResultViewHolder holder) {
        contextHolder = holder;
        openContextMenu(v);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the activity is already finishing after super.onCreate.
        if (isFinishing()) {
            return;
        }
        // Draws behind the system bars. The inset listeners below then pad each view by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.activityFavorites);
        activity = this;
        // Used as the adapter's context. If it is null, the background branch below falls back to
        // context.
        baseContext = getLocaleContext();
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        fontName = appHelper.getFontName(this);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            // Makes the toolbar's overflow (three-dot) icon white so it shows on the colored app
            // bar.
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Hides the built-in title; the text goes into the custom toolbarTitle view instead.
            actionBar.setDisplayShowTitleEnabled(false);
            TextView customTitle = findViewById(ViewIds.toolbarTitle);
            if (customTitle != null) {
                customTitle.setText(context.getResources().getString(StringIds.favoritesTitle));
            }
        }
        if (analyticsLogger != null) {
            analyticsLogger.trackScreen(this, "Favorites");
        }
        // Read under a fixed preference key. onResume reads the same key again to detect a change.
        textColor = appHelper.getColorPref(this, "cfundiciViniese");
        int appBarColor = appHelper.getColorPref(this, "chonrareProferi");
        // Serves as the baseline color when deciding whether a row is highlighted.
        selectedColor = ContextCompat.getColor(context, ColorIds.itemBackground);
        rootView = findViewById(android.R.id.content);
        typeface = appHelper.loadTypeface(context);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "Ver" extra sets the scroll target; it defaults to 1 when the key is missing.
            startVerse = extras.getInt("Ver", 1);
        }
        RecyclerView recyclerView2 = findViewById(ViewIds.favoritesList);
        // Stored into the shared recyclerView field that the menu, scroll and adapter code all
        // use.
        recyclerView = recyclerView2;
        appHelper.tintRecyclerView(recyclerView2, textColor);
        CoordinatorLayout mainContent = findViewById(ViewIds.mainContent);
        AppBarLayout appBarLayout = findViewById(ViewIds.appBar);
        if (mainContent != null) {
            // Pads each side by the larger of the navigation-bar and cutout insets. For example, a
            // left navigation inset of 0 and a left cutout of 48 give a left padding of 48.
            ViewCompat.setOnApplyWindowInsetsListener(mainContent, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int leftPadding = Math.max(systemBars.left, cutout.left);
                int rightPadding = Math.max(systemBars.right, cutout.right);
                v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
                return insets;
            });
        }
        if (recyclerView != null) {
            // Adds bottom padding equal to the navigation-bar height so the last row can scroll
            // clear of it. Returns CONSUMED so the list's children get no further insets.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        if (appBarLayout != null) {
            appHelper.styleAppBar(appBarLayout, textColor, appBarColor);
            // Pushes the app bar content below the status bar by padding its top with the
            // status-bar height.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }
        // The overlay is attached to the content root only while the activity is still alive.
        emptyView = appHelper.createLoadingOverlay(context, activity);
        AppCompatActivity appCompatActivity = activity;
        if (appCompatActivity != null && !appCompatActivity.isFinishing() && !activity.isDestroyed()) {
            rootView.addView(emptyView);
        }
        String message = context.getResources().getString(StringIds.favoritesTitle);
        // This title view becomes the list header, at position 0 of the combined list.
        titleView = appHelper.createTitleView(context, message, 10);
        if (titleView != null) {
            titleView.setTypeface(typeface);
        }
        // Comes first in the ConcatAdapter, so every verse row sits one position later in the
        // RecyclerView than in verseAdapter.
        headerAdapter = new SingleViewAdapter(titleView);
        emptyView.setVisibility(View.VISIBLE);
        if (!executor.isShutdown()) {
            // Loading runs on the executor. The isShutdown guard keeps a stopped executor from
            // rejecting the task.
            executor.execute(this::loadFavorites);
            if (baseContext == null) {
                baseContext = context;
            }
            // Registering is required before showContextMenu and openContextMenu can raise
            // onCreateContextMenu for the list.
            registerForContextMenu(recyclerView);
            if (startVerse != 0) {
                // This early post can run before any adapter is attached. showFavorites posts the
                // scroll again once the adapter is in place.
                recyclerView.post(() -> scrollToStartVerse());
            }
            // Back presses close through appHelper.finishActivity. The home button in
            // onOptionsItemSelected dispatches a back press, so it ends up here too.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    appHelper.finishActivity(FavoritesActivity.this);
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
            ImageView searchIcon = findViewById(ViewIds.searchButton);
            searchInput = findViewById(ViewIds.searchInput);
            if (searchInput != null) {
                searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // 3 is the keyboard's search action
                        if (actionId != 3) {
                            return false;
                        }
                        // Opens the search screen with the trimmed text and closes the suggestion
                        // dropdown.
                        String query = String.valueOf(searchInput.getText()).trim();
                        appHelper.openSearch(context, query);
                        searchInput.dismissDropDown();
                        return true;
                    }
                });
            }
            if (searchIcon != null) {
                // Tints the search icon with the user's text color.
                searchIcon.setImageTintList(ColorStateList.valueOf(textColor));
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same search as the keyboard action, but the dropdown is left as it is.
                        String query = String.valueOf(searchInput.getText()).trim();
                        appHelper.openSearch(context, query);
                    }
                });
            }
        }
    }

    /**
     * Runs on the executor. It loads the primary list and, only when ApartRecibio.hasSecondaryRealm
     * is set, a second list keyed by the secondaryTag string. It then hands both lists to the UI
     * thread.
     */
    private void loadFavorites() {
        // Without a context nothing loads, so the overlay set VISIBLE in onCreate stays up.
        if (context == null) {
            return;
        }
        ArrayList favToShow = verseRepository.loadFavorites(context, "");
        ArrayList secondaryFavToShow = null;
        if (ApartRecibio.hasSecondaryRealm) {
            // Loaded only when the secondary flag is set; the call passes the secondaryTag string.
            secondaryFavToShow = verseRepository.loadFavorites(context, context.getResources().getString(StringIds.secondaryTag));
        }
        // Copied into a variable assigned once, so the lambda below can capture it.
        ArrayList arrayList = secondaryFavToShow;
        runOnUiThread(() -> showFavorites(favToShow, arrayList));
    }

    private void showFavorites(ArrayList primaryFav, ArrayList secondaryFav) {
        // The load can finish after the user has left. Touching views then is skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        favorites = primaryFav;
        favoriteIds = secondaryFav;
        // With no primary favorites, no adapter is attached and verseAdapter stays null. Only a
        // snackbar is shown and the overlay is hidden.
        if (favorites.isEmpty()) {
            snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.noFavorites)), "LONG", 0);
            emptyView.setVisibility(View.INVISIBLE);
            return;
        }
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The factory receives both lists, the overlay and the "Fav" tag.
        verseAdapter = ReaderViewFactory.INSTANCE.createAdapter(baseContext, favorites, favoriteIds, emptyView, "Fav");
        verseAdapter.setItemClickListener((pos, view, holder) -> onItemClicked(pos, view, holder));
        verseAdapter.setLongClickListener((pos, view, holder) -> onItemLongClicked(pos, view, holder));
        // Header first, then verses. This order creates the one-position offset between
        // RecyclerView positions and verseAdapter positions.
        RecyclerView.Adapter[] adapters = {headerAdapter, verseAdapter};
        concatAdapter = new ConcatAdapter(adapters);
        if (recyclerView != null) {
            recyclerView.setAdapter(concatAdapter);
            if (startVerse != 0) {
                // Scrolls again now that rows exist, since the post in onCreate may have run
                // against an empty list.
                recyclerView.post(() -> scrollToStartVerse());
            }
        }
        // Hides the overlay only after the adapter is attached.
        emptyView.setVisibility(View.GONE);
    }

    private void scrollToStartVerse() {
        // Uses combined-list positions. For example, startVerse 3 lands on verseAdapter index 2,
        // the third favorite, because the header holds position 0.
        recyclerView.scrollToPosition(startVerse);
    }

    private void onSearchItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a recent-search suggestion searches for its text directly.
        appHelper.openSearch(context, (String) parent.getItemAtPosition(position));
    }

    /**
     * Saves the chosen verse into prefs before showing the highlight sheet, because onItemAction
     * later reads these keys back instead of taking arguments. Chapter is written under both
     * "ver_capitulo" and "vestidurVoluntarColores"; onItemAction reads the latter.
     */
    private void showHighlightSheet(int versePosition, int verseColor, int verse, String verseText, String bookName, int chapter, int book) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ver_position_color", versePosition);
                editor.putInt("ver_prior_color", verseColor);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("jerusalemEntendimiColores", book);
                editor.putInt("vestidurVoluntarColores", chapter);
                editor.putInt("wclamoEdificber", verse);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bookName);
                // apply writes to disk in the background. Reads through the same prefs object
                // already see the new values.
                editor.apply();
                int layoutId = LayoutIds.highlightSheet;
                View bookView = getLayoutInflater().inflate(layoutId, null);
                // Each call creates a new sheet and overwrites the field, so only the newest sheet
                // can be dismissed through it.
                setBottomSheet(FavoritesActivity.this, new BottomSheetDialog(FavoritesActivity.this));
                getBottomSheet(FavoritesActivity.this).setContentView(bookView);
                // Shows the sheet only while the activity is still running.
                if (getActivity(FavoritesActivity.this) != null && !getActivity(FavoritesActivity.this).isFinishing()) {
                    getBottomSheet(FavoritesActivity.this).show();
                }
            }
        });
    }

    /**
     * Handles a tap on an action view, with the view's id choosing the action. The verse comes
     * from the prefs written by showHighlightSheet, and its flags come from bookmark as set by the
     * last context-menu call.
     */
    public void onItemAction(View v) {
        int newColor;
        // Closes the highlight sheet first so it does not stay open over the result of the action.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // Missing keys fall back to book, chapter and verse 1, and to position 0.
        int verse = prefs.getInt("wclamoEdificber", 1);
        int book = prefs.getInt("jerusalemEntendimiColores", 1);
        int chapter = prefs.getInt("vestidurVoluntarColores", 1);
        Verse bookInfo = verseRepository.getBookInfoByNumber(context, book);
        // Book name falls back to "" when the repository has no entry for the book.
        String bookName = bookInfo != null ? bookInfo.getName() : "";
        String verseText = prefs.getString("ver_text", "");
        int versePosition = prefs.getInt("ver_position_color", 0);
        // Share text is built once up front, although only the share branch uses it.
        String shareMessage = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapter), String.valueOf(verse), verseText);
        int id = v.getId();
        // A non-null key means the tapped view is one of the color swatches.
        String colorKey = viewHelper.getColorKeyById(id);
        if (colorKey != null) {
            if (bookmark != null) {
                int colorCode = viewHelper.getColorIndex(colorKey);
                // Tapping a swatch toggles the highlight. An existing highlight sets the in-memory
                // color to 0; otherwise it becomes colorCode, e.g. highlight 0 and colorCode 2
                // give newColor 2 and a snackbar. The repository call receives colorCode in both
                // cases.
                if (bookmark.getHighlightColor() != 0) {
                    newColor = 0;
                } else {
                    newColor = colorCode;
                }
                verseRepository.setVerseColor(book, chapter, verse, colorCode);
                bookmark.setHighlightColor(newColor);
                if (verseAdapter != null) {
                    // versePosition is a verseAdapter index, saved from getBindingAdapterPosition.
                    verseAdapter.refreshItem(versePosition);
                }
                if (newColor != 0) {
                    snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.highlightAdded)), "SHORT", 3);
                }
            }
        } else if (id == ViewIds.favoriteIcon || id == ViewIds.favoriteLabel) {
            if (bookmark != null) {
                boolean isCurrentlyFavorite = bookmark.isFavorite();
                // Flips the stored favorite state and mirrors it on the cached bookmark. onResume
                // later drops the row if the cached entry is no longer a favorite.
                verseRepository.toggleFavorite(book, chapter, verse);
                bookmark.setFavorite(!isCurrentlyFavorite);
                if (!isCurrentlyFavorite) {
                    snackbarHelper.showSnackbar(context, rootView, getString(StringIds.favoriteAdded), "SHORT", 1);
                } else {
                    snackbarHelper.showSnackbar(context, rootView, getString(StringIds.favoriteRemoved), "SHORT", 1);
                }
                if (verseAdapter != null) {
                    verseAdapter.notifyItemChanged(versePosition);
                }
            }
        } else if (id == ViewIds.noteIcon || id == ViewIds.noteLabel) {
            // Opens the note editor for this verse. The result comes back through onNewIntent.
            VerseActionDialog.INSTANCE.showVerseOptions(context, book, chapter, verse, "Fav");
        } else if (id == ViewIds.copyIcon || id == ViewIds.copyLabel) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the raw verse text, unlike the context-menu copy, which copies the formatted
            // share text.
            ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), verseText);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
        } else if (id == ViewIds.shareIcon || id == ViewIds.shareLabel) {
            Intent shareIntent = new Intent();
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.SUBJECT", getString(StringIds.shareSubject));
            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
            shareIntent.setType("text/plain");
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(shareIntent, context.getResources().getString(StringIds.shareWith)));
        } else if (id == ViewIds.detailsIcon || id == ViewIds.detailsLabel) {
            if (bookInfo != null) {
                // Passes the book's chapter count and a randomly picked image id to the verse
                // image screen. Nothing opens when the book is unknown.
                appHelper.openVerseImage(context, "Verse", verseRepository.getChapterCount(context, bookInfo.getBookNumber()), verseText, bookName, verse, chapter, bookInfo.getBookNumber(), imageHelper.pickRandomImageId(context));
            }
        }
        // Marks the tapped view as selected after any action.
        v.setSelected(true);
    }

    @Override
    public void onVerseChanged(int position, String text, String part2) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // With no stored row, the item goes to the default handling.
        if (contextHolder == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Binding position is the index inside verseAdapter, matching the index in favorites.
        int adapterPosition = contextHolder.getBindingAdapterPosition();
        ResultAdapter.ResultViewHolder holder = contextHolder;
        int languageId = holder.languageId;
        int number = holder.number;
        int categoryId = holder.categoryId;
        // Checks the shared cache first and falls back to the repository. Only non-null results
        // are cached. If the lookup throws, the exception is recorded and bookmark keeps its
        // previous value.
        HighlightCache cache = HighlightCache.INSTANCE;
        if (cache.contains(languageId, number, categoryId)) {
            bookmark = cache.get(languageId, number, categoryId);
        } else {
            try {
                bookmark = verseRepository.getVerseFlags(languageId, number, categoryId);
                if (bookmark != null) {
                    cache.put(languageId, number, categoryId, bookmark);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        String categoryIdStr = String.valueOf(holder.categoryId);
        TextView titleView2 = holder.titleView;
        TextView exampleView = holder.exampleView;
        TextView categoryView = holder.categoryView;
        // The holder's number as text. It feeds buildShareText and parseIntOrDefault below.
        String replace = String.valueOf(number).replace(":", "");
        String title = String.valueOf(titleView2.getText());
        String category = String.valueOf(categoryView.getText());
        String example = String.valueOf(exampleView.getText());
        int id = menuItem.getItemId();
        if (id == ViewIds.actionFavorite) {
            // Removing a favorite also deletes the row at once. The repository toggle, list
            // removal and adapter notification all use the same verse and index.
            verseRepository.toggleFavorite(languageId, number, categoryId);
            snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.favoriteRemoved)), "SHORT", 1);
            favorites.remove(adapterPosition);
            verseAdapter.notifyItemRemoved(adapterPosition);
            if (favorites.isEmpty()) {
                // Once the last row is gone, the overlay is set INVISIBLE.
                emptyView.setVisibility(View.INVISIBLE);
            }
            return true;
        } else if (id == ViewIds.actionShare) {
            try {
                String shareMessage = appHelper.buildShareText(context, "Other", category, replace, categoryIdStr, title);
                Intent shareIntent = new Intent();
                shareIntent.setAction("android.intent.action.SEND");
                shareIntent.putExtra("android.intent.extra.SUBJECT", getString(StringIds.shareSubject));
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, context.getResources().getString(StringIds.shareWith)));
            } catch (Resources.NotFoundException e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
            }
            return true;
        } else if (id == ViewIds.actionWhatsapp) {
            // Shown and acted on only when WhatsApp is installed. setPackage sends the intent
            // straight to that app without a chooser.
            if (viewHelper.hasWhatsApp(context)) {
                try {
                    String shareMessage2 = appHelper.buildShareText(context, "WA", category, replace, categoryIdStr, title);
                    Intent waIntent = new Intent();
                    waIntent.setAction("android.intent.action.SEND");
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra("android.intent.extra.TEXT", shareMessage2);
                    waIntent.setType("text/plain");
                    appHelper.startIntent(this, waIntent);
                } catch (ActivityNotFoundException e3) {
                    FirebaseCrashlytics.getInstance().recordException(e3);
                }
            }
            return true;
        } else if (id == ViewIds.actionFacebook) {
            try {
                String shareMessage3 = appHelper.buildShareText(context, "FB", category, replace, categoryIdStr, title);
                // Shares through the Facebook SDK with the verse text as the quote and a store
                // link carrying this package name and a referrer. Any failure is recorded.
                ShareLinkContent content = new ShareLinkContent.Builder().setQuote(shareMessage3).setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=" + "utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                new ShareDialog(this).show(content);
            } catch (Exception e4) {
                FirebaseCrashlytics.getInstance().recordException(e4);
            }
            return true;
        } else if (id == ViewIds.actionNote) {
            VerseActionDialog.INSTANCE.showVerseOptions(context, languageId, number, categoryId, "Fav");
            return true;
        } else if (id == ViewIds.actionCopy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the formatted share text, not only the raw title text.
            String shareMessage4 = appHelper.buildShareText(context, "Other", category, replace, categoryIdStr, title);
            ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), shareMessage4);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
            return true;
        } else if (id == 6561) {
            // Item added in onCreateContextMenu: copies the note text
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getResources().getText(StringIds.clipLabel), example);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.copied)), "SHORT", 0);
            }
            return true;
        } else if (id == ViewIds.actionHighlight) {
            // The row counts as highlighted when its ColorDrawable background differs from
            // selectedColor. Any other background keeps selectedColor.
            int currentColor = selectedColor;
            Drawable background = contextHolder.itemView.getBackground();
            if (background instanceof ColorDrawable) {
                currentColor = ((ColorDrawable) background).getColor();
            }
            int existingHighlight = bookmark != null ? bookmark.getHighlightColor() : 0;
            if (existingHighlight == 0) {
                // No highlight yet opens the color sheet. The arguments fill showHighlightSheet's
                // slots as position, color, verse (categoryId), text (title), book name
                // (category), chapter (number parsed, default 1) and book (languageId).
                showHighlightSheet(adapterPosition, currentColor, categoryId, title, category, appHelper.parseIntOrDefault(replace, 1), languageId);
            } else {
                // An existing highlight is cleared directly: color 0 in the repository and on the
                // bookmark, then the row is redrawn.
                verseRepository.setVerseColor(languageId, number, categoryId, 0);
                if (bookmark != null) {
                    bookmark.setHighlightColor(0);
                    if (verseAdapter != null) {
                        verseAdapter.refreshItem(adapterPosition);
                    }
                    snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.highlightRemoved)), "SHORT", 3);
                }
            }
            return true;
        } else if (id == ViewIds.actionShowText) {
            // Kept in a field so onPause and onDestroy can close the dialog.
            alertDialog = HtmlDialog.INSTANCE.showHtmlDialog(context, activity, title, typeface);
            return true;
        } else if (id == ViewIds.actionDetails) {
            Verse bookInfo = verseRepository.getBookInfoByNumber(context, languageId);
            // Falls back to book number 1 when the book lookup fails.
            int bookNumber = bookInfo != null ? bookInfo.getBookNumber() : 1;
            appHelper.openVerseImage(context, "Verse", verseRepository.getChapterCount(context, bookNumber), title, category, appHelper.parseIntOrDefault(categoryIdStr, 1), appHelper.parseIntOrDefault(replace, 1), bookNumber, imageHelper.pickRandomImageId(context));
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the row menu from the shared verse menu. Text size and alignment are hidden, and
        // the note, favorite and highlight titles are adjusted to the row's current state.
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(MenuIds.verseContext, menu);
        MenuItem favItem = menu.findItem(ViewIds.actionFavorite);
        MenuItem hlightItem = menu.findItem(ViewIds.actionHighlight);
        MenuItem waItem = menu.findItem(ViewIds.actionWhatsapp);
        MenuItem noteItem = menu.findItem(ViewIds.actionNote);
        MenuItem textSizeItem = menu.findItem(ViewIds.actionTextSize);
        MenuItem textAlignItem = menu.findItem(ViewIds.actionTextAlign);
        if (contextHolder != null) {
            // Starts as "" so the checks below work when no bookmark is found.
            String savedNote = "";
            HighlightCache cache = HighlightCache.INSTANCE;
            // Same cache-first lookup as onContextItemSelected, so bookmark is already current
            // when an item is picked.
            if (cache.contains(contextHolder.languageId, contextHolder.number, contextHolder.categoryId)) {
                bookmark = cache.get(contextHolder.languageId, contextHolder.number, contextHolder.categoryId);
            } else {
                try {
                    bookmark = verseRepository.getVerseFlags(contextHolder.languageId, contextHolder.number, contextHolder.categoryId);
                    if (bookmark != null) {
                        cache.put(contextHolder.languageId, contextHolder.number, contextHolder.categoryId, bookmark);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (bookmark != null) {
                savedNote = bookmark.getNote();
            }
            textAlignItem.setVisible(false);
            textSizeItem.setVisible(false);
            // A notesEnabled value of "0" hides notes. Otherwise a real note, one that is neither
            // empty nor the emptyNote placeholder, turns the item into an edit action and adds a
            // copy-note item at order 9.
            if (context.getResources().getString(StringIds.notesEnabled).equals("0")) {
                noteItem.setVisible(false);
            } else if (!savedNote.isEmpty() && !savedNote.contentEquals(context.getResources().getText(StringIds.emptyNote))) {
                noteItem.setTitle(getResources().getText(StringIds.editNote));
                // Extra item for copying the note, handled in onContextItemSelected
                menu.add(0, 6561, 9, context.getResources().getText(StringIds.copyNote));
            }
            // The WhatsApp item is visible only when the app is installed.
            waItem.setVisible(viewHelper.hasWhatsApp(context));
            if (bookmark != null && bookmark.isFavorite()) {
                // On this screen the favorite item usually removes the favorite, so its title says
                // so when the flag is set.
                favItem.setTitle(getResources().getText(StringIds.removeFavorite));
            }
            int backgroundColor = selectedColor;
            Drawable background = contextHolder.itemView.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
            // Uses the same background test as the highlight action, so the title matches what
            // that action will do.
            if (backgroundColor == selectedColor) {
                hlightItem.setTitle(getResources().getText(StringIds.highlight));
            } else {
                hlightItem.setTitle(getResources().getText(StringIds.removeHighlight));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuIds.favoritesOptions, menu);
        MenuItem editItem = menu.findItem(ViewIds.actionFavorite);
        MenuItem str = menu.findItem(ViewIds.actionStr);
        MenuItem vid = menu.findItem(ViewIds.actionVid);
        boolean showStr = viewHelper.isFeatureEnabled(context, "str");
        if (!showStr) {
            str.setVisible(false);
        }
        boolean showVid = viewHelper.isFeatureEnabled(context, "vid");
        if (!showVid) {
            vid.setVisible(false);
        }
        editItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets a running loadFavorites finish. showFavorites then
        // returns early because the activity is destroyed.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (verseAdapter != null) {
            verseAdapter = null;
        }
        if (recyclerView != null) {
            // Detaching the adapter lets the list release its rows.
            recyclerView.setAdapter(null);
        }
        if (contextHolder != null) {
            contextHolder = null;
        }
        if (alertDialog != null) {
            // Errors while closing the dialog are ignored. The field is cleared either way.
            try {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog.cancel();
                }
            } catch (Exception e) {
            }
            alertDialog = null;
        }
        if (bottomSheet != null) {
            // Same handling for the highlight sheet.
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception e2) {
            }
            bottomSheet = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        Bundle result = intent.getExtras();
        if (result != null) {
            int actionType = result.getInt("ahenosDesatar", 0);
            int book = result.getInt("jerusalemEntendimiColores", 1);
            int chapter = result.getInt("Chap", 1);
            int verse = result.getInt("Ver", 1);
            if (actionType == 1) {
                String note = result.getString("dhumillSamson", "");
                HighlightCache cache = HighlightCache.INSTANCE;
                // Updates the note on the cached entry if there is one; otherwise adds an entry
                // holding the note with highlight 0.
                Meaning m = cache.get(book, chapter, verse);
                if (m != null) {
                    m.setNote(note);
                } else {
                    cache.update(book, chapter, verse, 0, true, note, "");
                }
                if (favorites != null) {
                    // A linear search finds the first row for this book, chapter and verse,
                    // updates its note and redraws only that row.
                    int i = 0;
                    while (true) {
                        if (i >= favorites.size()) {
                            break;
                        }
                        ChapterInfo info = (ChapterInfo) favorites.get(i);
                        if (info.getBook() == book && info.getChapter() == chapter && info.getVerse() == verse) {
                            info.setNote(note);
                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                }
                // The saved-note snackbar shows even when no matching row is in the list.
                snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.noteSaved)), "LONG", 2);
            } else if (actionType == 2) {
                if (favorites != null) {
                    int i2 = 0;
                    while (true) {
                        if (i2 >= favorites.size()) {
                            break;
                        }
                        ChapterInfo info2 = (ChapterInfo) favorites.get(i2);
                        if (info2.getBook() == book && info2.getChapter() == chapter && info2.getVerse() == verse) {
                            // In the delete case only the list row is cleared; HighlightCache is
                            // not changed in this branch.
                            info2.setNote("");
                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i2);
                            }
                            break;
                        } else {
                            i2++;
                        }
                    }
                }
                snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.noteDeleted)), "LONG", 2);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.actionHistory) {
            Intent historialIntent = new Intent(this, SacandPadres.class);
            appHelper.startIntent(this, historialIntent);
        } else if (id == ViewIds.actionHighlight) {
            Intent colorIntent = new Intent(this, PuestosTrabada.class);
            appHelper.startIntent(this, colorIntent);
        } else if (id == ViewIds.actionContact) {
            try {
                // Builds an email with the contact address and a subject that includes the package
                // name. A missing email app is recorded.
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{context.getResources().getString(StringIds.contactEmail)});
                emailIntent.putExtra("android.intent.extra.SUBJECT", context.getResources().getString(StringIds.contactSubject) + ": " + getPackageName());
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, context.getResources().getString(StringIds.sendEmail)));
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (id == ViewIds.actionMoreApps) {
            Intent appIntent = new Intent(this, PalomiPrado.class);
            appHelper.startIntent(this, appIntent);
        } else if (id == ViewIds.actionStr) {
            appHelper.openSection(context, "str");
        } else if (id == ViewIds.actionVid) {
            appHelper.openSection(context, "vid");
        } else if (id == ViewIds.actionSearch) {
            Intent searchIntent = new Intent(this, SacrifXpibr.class);
            // Clears the shared search query so the search screen starts empty.
            ApartRecibio.searchQuery = "";
            appHelper.startIntent(this, searchIntent);
        } else if (id == ViewIds.actionRemoveAds) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Fav menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when the removeAdsKey string is non-empty; the
            // click is logged either way.
            if (!context.getResources().getString(StringIds.removeAdsKey).isEmpty()) {
                Intent removeIntent = new Intent(this, RecompVeintid.class);
                appHelper.startIntent(this, removeIntent);
            }
        } else if (id == ViewIds.actionRead) {
            Intent leerIntent = new Intent(this, HomeActivity.class);
            appHelper.startIntent(this, leerIntent);
        } else if (id == android.R.id.home) {
            // Sends the home button through the back dispatcher, so it follows the same finish
            // path as Back.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Saves the scroll position and closes both dialogs, since they belong to this window.
        super.onPause();
        if (layoutManager != null) {
            layoutState = layoutManager.onSaveInstanceState();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog.cancel();
            alertDialog = null;
        }
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the locale context, which may have changed while the screen was hidden.
        baseContext = getLocaleContext();
        if (prefs != null) {
            SharedPreferences sharedPreferences = prefs;
            Set<String> emptySet = new LinkedHashSet<>();
            // The recent-search set is copied, because a set from getStringSet must not be
            // modified. A missing key gives an empty dropdown.
            Set<String> searches = sharedPreferences.getStringSet("aservicDiecis", emptySet);
            LinkedHashSet<String> searchSet = new LinkedHashSet<>(searches);
            ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, searchSet.toArray(new String[0]));
            if (searchInput != null) {
                searchInput.setAdapter(searchAdapter);
                searchInput.setOnItemClickListener((parent, view, position, id) -> onSearchItemClicked(parent, view, position, id));
            }
            // Resets this key to "" each time the screen resumes.
            prefs.edit().putString("wbkmuoXdgoa", "").apply();
            if (prefs.getBoolean("btrescEncomie", false) && defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }
        String currentFont = appHelper.getFontName(context);
        // Reloads the typeface only when the font name has changed, then applies it to the rows
        // and the header.
        if (!currentFont.equals(fontName)) {
            fontName = currentFont;
            Typeface newTypeface = appHelper.loadTypeface(currentFont);
            if (verseAdapter != null && newTypeface != null) {
                verseAdapter.setTypeface(newTypeface);
            }
            if (titleView != null) {
                titleView.setTypeface(newTypeface);
            }
        }
        boolean colorChanged = textColor != appHelper.getColorPref(this, "cfundiciViniese");
        // Any change to the text color rebuilds the activity so every view picks up the new color.
        if (colorChanged) {
            recreate();
        }
        if (layoutManager != null && layoutState != null) {
            // Restores the scroll position saved in onPause.
            layoutManager.onRestoreInstanceState(layoutState);
        }
        if (favorites != null && !favorites.isEmpty()) {
            // Walks backward so removing a row does not shift the indices still to be visited. For
            // example, with 3 rows, removing index 2 and then 0 leaves index 1 valid. Rows missing
            // from the cache are kept.
            for (int i = favorites.size() - 1; i >= 0; i--) {
                ChapterInfo info = (ChapterInfo) favorites.get(i);
                int book = info.getBook();
                int chapter = info.getChapter();
                int verse = info.getVerse();
                HighlightCache cache = HighlightCache.INSTANCE;
                if (cache.contains(book, chapter, verse)) {
                    Meaning m = cache.get(book, chapter, verse);
                    if (m != null && !m.isFavorite()) {
                        favorites.remove(i);
                        if (verseAdapter != null) {
                            verseAdapter.notifyItemRemoved(i);
                        }
                    }
                }
            }
            // Shows the empty-list message after the last row is dropped; the overlay is left as
            // it is.
            if (favorites.isEmpty()) {
                snackbarHelper.showSnackbar(context, rootView, String.valueOf(getResources().getText(StringIds.noFavorites)), "LONG", 0);
            }
        }
    }

    @Override
    public void onStop() {
        // Only defers to the base class.
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, it asks for a status bar that is not in light
        // appearance. Any failure is ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                windowInsetsController.setAppearanceLightStatusBars(false);
            } catch (Exception e) {
            }
        }
    }
}
