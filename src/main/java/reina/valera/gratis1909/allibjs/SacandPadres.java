/*
 * Shows the user's saved verse notes in a list and lets each entry be acted on. onCreate sets up
 * the edge-to-edge toolbar, inset padding, loading overlay and title header, then runs loadNotes
 * on a single background thread. loadNotes hands the primary and optional secondary-realm lists to
 * showNotes on the UI thread, which builds a header-plus-results ConcatAdapter. Tapping or
 * long-pressing a row stores its holder in contextHolder before the context menu opens; the menu
 * callbacks then load the verse's flags into currentNote, from HighlightCache or the repository,
 * and act on them. Highlighting goes through showColorPicker, which writes the verse to
 * SharedPreferences for cquerranNetopha to read back by key, and onNewIntent and onResume keep the
 * list in line with notes saved or deleted elsewhere.
 */
package reina.valera.gratis1909.allibjs;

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
import android.app.AlertDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;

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

import app.backup.ui.VerseActionDialog;

import androidx.core.graphics.Insets;

import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.adapters.ResultAdapter;
import app.adapters.SingleViewAdapter;

import listeners.VerseSelectionListener;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.activities.FavoritesActivity;

import app.model.ChapterInfo;
import app.model.Meaning;
import app.model.Verse;

import app.core.HighlightCache;
import app.core.HtmlDialog;
import app.core.ReaderViewFactory;
import app.core.SnackbarHelper;

/**
 * Lifecycle callbacks, menu handlers and the bottom-sheet handler share state through the fields
 * below. contextHolder and currentNote always describe the verse whose menu was opened last, so
 * any handler acting on a verse depends on a menu having been built for it first.
 */
public class SacandPadres extends BaseActivity implements VerseSelectionListener {

    // ─── Executor y utilidades ────────────────────────────────────────────────
    private final SnackbarHelper snackbar = SnackbarHelper.INSTANCE;
    /**
     * Only loadNotes is ever submitted here, and only from onCreate. A single thread means loads
     * run one after another. onDestroy shuts it down, and onCreate checks isShutdown before
     * submitting.
     */
    private final ExecutorService    executor = Executors.newSingleThreadExecutor();

    // ─── Vistas y adaptadores ─────────────────────────────────────────────────
    private LinearLayoutManager      layoutManager;
    /**
     * Overlay added to contentRoot in onCreate. It is VISIBLE while loading, INVISIBLE when the
     * loaded list is empty, and GONE once the adapter is attached.
     */
    private RelativeLayout           loadingLayout;
    private TextView                 titleView;
    /**
     * Stays null until showNotes receives a non-empty list, which is why every later use checks
     * for null first.
     */
    private ResultAdapter            adapter;
    /**
     * Wraps titleView as a one-view section that showNotes places ahead of the results in
     * concatAdapter.
     */
    private SingleViewAdapter        headerAdapter;
    private ConcatAdapter            concatAdapter;
    /**
     * Set by showItemMenu or openItemMenu just before the context menu opens. Its languageId,
     * number and categoryId are read as book, chapter and verse, and its bound position locates
     * the row to refresh. Cleared in onDestroy.
     */
    private ResultAdapter.ResultViewHolder contextHolder;
    /**
     * Holds the text dialog opened from the showText menu item so that onPause and onDestroy can
     * dismiss it.
     */
    private AlertDialog              alertDialog;
    /**
     * Recreated on every showColorPicker call. It is closed and nulled by cquerranNetopha, onPause
     * and onDestroy.
     */
    private BottomSheetDialog        bottomSheet;
    private AppCompatActivity        activity;

    // ─── Datos usados durante la sesión ───────────────────────────────────────
    private int                      themeColor;
    /**
     * Plain row background colour. A row whose ColorDrawable background differs from it counts as
     * highlighted when the menu picks its title, and it is the fallback old colour passed to the
     * picker.
     */
    private int                      defaultColor;
    /**
     * Taken from the "Ver" extra: 1 if extras exist without that key, 0 if there are no extras at
     * all. A value of 0 skips both scroll posts.
     */
    private int                      verseNumber;
    private Typeface                 typeface;
    private String                   fontName;
    /**
     * Flags of the verse whose context menu is open, filled from the cache or the repository on
     * every menu build and item selection. cquerranNetopha changes its colour and favourite state
     * in place, so cached entries change with it.
     */
    private Meaning              currentNote;
    /**
     * Loaded notes; every element is cast to ChapterInfo when matched by book, chapter and verse.
     * Every removal from it is followed by a notifyItemRemoved at the same index so the adapter
     * stays in step.
     */
    private ArrayList notes;
    /**
     * Receives the second list produced by loadNotes, the secondary-realm notes, or null when that
     * realm is absent.
     */
    private ArrayList               noteColors;

    // Estado del scroll que se conserva entre resume/pause
    private Parcelable               savedLayoutState;

    /**
     * android.R.id.content: hosts the loading overlay and anchors every snackbar.
     */
    private ViewGroup   contentRoot;
    /**
     * Locale-aware context passed to the adapter factory. It is refreshed in onResume and falls
     * back to appContext when null.
     */
    private Context     baseContext;

    // ─────────────────────────────────────────────────────────────────────────
    // Ciclo de vida
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the activity is already finishing after the base setup, nothing below runs, so no
        // views, listeners or background load are created.
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        // Contenido de borde a borde
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Layout set before any findViewById below; the window no longer pads for system bars, so
        // the three inset listeners further down supply that padding themselves.
        setContentView(LayoutIds.activityList);
        activity = this;
        baseContext = getLocaleContext();
        // The base preferences are only created here if they were not already set.
        if (defaultPrefs == null)
            defaultPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        // The font name is kept so onResume can detect a later font change.
        fontName = appHelper.getFontName(this);

        // Toolbar + barra de acción
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null)
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            // The action bar's own title is hidden; the custom toolbar_title view shows the notes
            // title instead.
            ab.setDisplayShowTitleEnabled(false);
            TextView acTitle = findViewById(ViewIds.toolbar_title);
            if (acTitle != null) acTitle.setText(getResources().getString(StringIds.notesTitle));
        }

        // Analytics
        if (analyticsLogger != null) analyticsLogger.trackScreen(this, "Notes");

        // Color del tema y aspecto
        themeColor = appHelper.getIntSetting (this, "cfundiciViniese");
        // The secondary colour is only used below to style the app bar together with themeColor.
        final int secondaryColor = appHelper.getIntSetting(this, "chonrareProferi");
        defaultColor = ContextCompat.getColor(appContext, ColorIds.listRowBackground);
        contentRoot = findViewById(android.R.id.content);
        typeface = appHelper.loadTypeface(appContext);

        // Intent extras
        Bundle extras = getIntent().getExtras();
        // getInt falls back to 1 when "Ver" is absent. With no extras at all verseNumber keeps its
        // default 0.
        if (extras != null) verseNumber = extras.getInt("Ver", 1);

        // RecyclerView
        recyclerView = findViewById(ViewIds.itemList);
        appHelper.tintRecyclerView(recyclerView, themeColor);

        // -------- Insets dinámicos --------
        CoordinatorLayout root   = findViewById(ViewIds.coordinator);
        AppBarLayout      appBar = findViewById(ViewIds.app_bar);


        // Horizontal padding is the larger of the navigation-bar and cutout insets on each side.
        // For example, nav left 0 with cutout left 48 gives a left padding of 48. Insets are
        // returned unchanged so they still reach the children below.
        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets cutout     = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int left  = Math.max(systemBars.left, cutout.left);
                int right = Math.max(systemBars.right, cutout.right);

                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }

        /* padding inferior para barra de gestos */
        if (recyclerView != null) {
            // Only the navigation-bar inset is used here, since the root already handles left and
            // right.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // Each inset dispatch replaces the bottom padding with bars.bottom instead of adding to
                // it.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                        v.getPaddingRight(), bars.bottom);
                // Consuming the insets keeps anything inside the list from applying the
                // navigation-bar inset a second time.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        /* padding superior para status bar */
        if (appBar != null) {
            appHelper.styleAppBar(appBar, themeColor, secondaryColor);
            // Only the top padding follows the status bar, e.g. a 63 px status bar gives 63 px top
            // padding, so the toolbar sits below it.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                // Each inset dispatch replaces only the top padding with statusBar.top.
                v.setPadding(v.getPaddingLeft(), statusBar.top,
                        v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }
        /* ----------------------------- */

        // Vista de loading / snackbar
        loadingLayout = appHelper.createLoadingOverlay(appContext, activity);
        // activity was set to this above. The overlay is only attached while the activity is
        // alive, yet it is still made VISIBLE below either way.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            contentRoot.addView(loadingLayout);

        // Cabecera con el título
        titleView = appHelper.createTitleView(appContext, appContext.getResources().getString(StringIds.notesTitle), 10);
        if (titleView != null) titleView.setTypeface(typeface);
        // The header is built before the load starts so showNotes can put it in front of the
        // results as soon as data arrives.
        headerAdapter = new SingleViewAdapter(titleView);

        // Overlay shown until showNotes hides it; with an empty list it becomes INVISIBLE instead.
        loadingLayout.setVisibility(View.VISIBLE);

        // Carga datos en background
        if (!executor.isShutdown()) {
            // The load runs on the executor thread and its result returns through runOnUiThread,
            // so everything after this line runs before any notes arrive. Registering the list for
            // context menus below is what lets showItemMenu and openItemMenu open one. The scroll
            // posted below may run before an adapter exists; showNotes posts it again.
            executor.execute(this::loadNotes);

            // Fallback so the adapter factory in showNotes never gets a null context.
            if (baseContext == null) baseContext = appContext;

            // Context-menu en RecyclerView
            registerForContextMenu(recyclerView);

            // Scroll a versículo si llega por intent
            if (verseNumber != 0)
                recyclerView.post(this::scrollToVerse);

            // Botón atrás
            androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
                // Back presses go to appHelper.finishActivity instead of the default. The toolbar
                // up button reaches this callback too, because onOptionsItemSelected forwards
                // android.R.id.home to the dispatcher.
                @Override public void handleOnBackPressed() {
                    appHelper.finishActivity(SacandPadres.this);
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);

            // Campo de búsqueda
            ImageView         search   = findViewById(ViewIds.search_button);
            // Search field; onResume later attaches its suggestion adapter and item-click handler.
            searchInput = findViewById(ViewIds.searchInput);

            if (searchInput != null) {
                searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action is handled. Other actions return false so the
                        // default editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The query is trimmed before the search. An empty field is still
                            // passed on, and the dropdown is then closed.
                            String q = String.valueOf(searchInput.getText()).trim();
                            appHelper.searchVerses(appContext, q);
                            searchInput.dismissDropDown();
                            return true;
                        }
                        return false;
                    }
                });
            }
            if (search != null) {
                // The search icon uses the theme colour and runs the same trimmed-text search as
                // the IME action, without closing the dropdown.
                search.setImageTintList(ColorStateList.valueOf(themeColor));
                search.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String q = String.valueOf(searchInput.getText()).trim();
                        appHelper.searchVerses(appContext, q);
                    }
                });
            }
        }
    }

    /** Muestra las notas en el hilo UI. */
    private void showNotes(ArrayList favorites,
                           ArrayList colors) {
        // Runs on the UI thread after the background load and returns if the activity went away
        // meanwhile.
        if (isFinishing() || isDestroyed()) return;

        // favorites is the primary-realm list and colors the secondary-realm list or null, as
        // passed by loadNotes.
        notes = favorites;
        noteColors = colors;

        // With no notes, no layout manager or adapter is installed. adapter and layoutManager
        // therefore stay null, which onPause, onResume and the menu handlers allow for, and the
        // overlay is only made INVISIBLE.
        if (notes.isEmpty()) {
            snackbar.showSnackbar(
                    appContext, contentRoot,
                    String.valueOf(getResources().getText(StringIds.notesEmpty)),
                    "LONG", 0);
            loadingLayout.setVisibility(View.INVISIBLE);
            return;
        }

        // A fresh layout manager is created per call; onPause saves its scroll state and onResume
        // restores it.
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);

        final SacandPadres self = this;
        // The factory builds the result adapter from both lists and the overlay, tagged "Note".
        adapter = ReaderViewFactory.INSTANCE.
                createAdapter(baseContext, notes, noteColors,
                        loadingLayout, "Note");
        // Tap opens the context menu through the list, long-press through the pressed row, and the
        // row's action hook opens the note dialog. Each goes through self, the activity captured
        // above.
        adapter.setItemClickListener(((position, view, holder) -> {
            self.showItemMenu(position, view, holder);
        }));
        adapter.setLongClickListener(((position, view, holder) -> {
            return self.openItemMenu(position, view, holder);
        }));
        adapter.setActionListener(((position, bookNumber, chapter, verseIdx) -> {
            self.openNoteEditor(position, bookNumber, chapter, verseIdx);
        }));

        // Header section first, then the notes, so the title scrolls with the list. Once this
        // adapter is set, the scroll to verseNumber is posted again, because the post from
        // onCreate may have run on an empty list, and the overlay is hidden with GONE.
        concatAdapter = new ConcatAdapter(headerAdapter, adapter);
        recyclerView.setAdapter(concatAdapter);

        // Scroll a versículo si llega por intent, una vez que la lista tiene adaptador
        if (verseNumber != 0)
            recyclerView.post(this::scrollToVerse);

        // Mostrar
        loadingLayout.setVisibility(View.GONE);
    }

    // Carga las notas desde la BD (hilo de fondo)
    private void loadNotes() {
        // Runs on the executor thread. Without appContext nothing is posted back, so showNotes
        // never runs for this load.
        if (appContext == null) return;
        // Primary notes are loaded with an empty realm name. The second call uses the
        // secondary_realm_name string and only runs when ApartRecibio.hasSecondaryRealm is set.
        ArrayList notasPrimer    =
                verseRepository.loadNotes(appContext, "");
        ArrayList notasSegundo =ApartRecibio.hasSecondaryRealm  ? verseRepository.loadNotes(appContext, appContext.getResources().getString(StringIds.secondary_realm_name))
                : null;

        // Final copies captured by the UI-thread lambda below.
        final SacandPadres self   = this;
        final ArrayList favs  = notasPrimer;
        final ArrayList list = notasSegundo;

        // Mostrar
        runOnUiThread(() -> {
            // showNotes must run on the UI thread because it touches views and adapters.
            self.showNotes(favs, list);
        });
    }

    // ── Scroll a verse ───────────────────────────────────────────────────────
    private void scrollToVerse() {
        // verseNumber is passed directly as a position in the combined header-plus-notes list.
        recyclerView.scrollToPosition(verseNumber);
    }

    private void onSuggestionSelected(AdapterView parent, View view, int pos, long id) {
        // The chosen suggestion is cast to String and searched exactly as stored, without
        // trimming.
        String sel = (String) parent.getItemAtPosition(pos);
        appHelper.searchVerses(appContext, sel);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Menú contextual sobre un versículo
    private void showItemMenu(int position, View view, ResultAdapter.ResultViewHolder holder) {
        // The holder must be stored before the menu opens, because onCreateContextMenu reads
        // contextHolder to choose titles and items.
        contextHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * Same as showItemMenu, but the menu is anchored on the pressed row. Returning true consumes
     * the long-press.
     */
    private boolean openItemMenu(int position, View view, ResultAdapter.ResultViewHolder holder) {
        contextHolder = holder;
        openContextMenu(view);
        return true;
    }

    private void openNoteEditor(int position, int bookNumber, int chapter, int verseIdx) {
        // Opens the verse options dialog in "Note" mode for the row's book, chapter and verse. The
        // row position is not needed for this.
        VerseActionDialog.INSTANCE.
                showVerseOptions(appContext, bookNumber, chapter, verseIdx, "Note");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Selección de color
    private void showColorPicker(final int screenPos, final int oldColor,
                                 final int verseIdx, final String verseText,
                                 final String verseName, final int chapter,
                                 final int bookNumber) {
        // Posted to the UI thread so the sheet can be inflated and shown whichever thread calls
        // this.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Guarda todos los datos en SharedPreferences para la hoja inferior
                SharedPreferences.Editor editor = prefs.edit();
                // screenPos is the row's bound adapter position, later used to refresh that row;
                // verseIdx is the verse number used for repository calls.
                editor.putInt("ver_position_color",  screenPos);
                editor.putInt("ver_prior_color",     oldColor);
                editor.putInt("ver_capitulo",        chapter);
                editor.putInt("wclamoEdificber",    verseIdx);
                editor.putString("ver_text",         verseText);
                editor.putString("ver_nombre_libro", verseName);
                editor.putInt("jerusalemEntendimiColores",       bookNumber);
                // The chapter is stored under two keys. The reader uses this one for repository
                // calls and "ver_capitulo" for the share text and the image.
                editor.putInt("vestidurVoluntarColores",   chapter);
                // apply updates the in-memory preferences at once, so a read in cquerranNetopha
                // right after sees these values even before the disk write ends.
                editor.apply();

                // Inflar la hoja inferior y mostrarla
                final int layoutId = LayoutIds.verse_bottom_sheet;
                // Inflated without a parent, since the BottomSheetDialog supplies its own
                // container.
                View sheetView = getLayoutInflater().
                        inflate(layoutId, null);

                // A new dialog replaces any earlier reference. The sheet is only shown while the
                // activity is not finishing.
                bottomSheet = new BottomSheetDialog(SacandPadres.this);
                bottomSheet.setContentView(sheetView);

                if (activity != null && !activity.isFinishing())
                    bottomSheet.show();
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Listener de botones internos (colores y acciones)
    public void cquerranNetopha(View view) {
        // Cierra el bottom-sheet de color si está abierto
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Datos del versículo actual
        final int screenPos = prefs.getInt("ver_position_color", 0);
        final int verseIdx  = prefs.getInt("wclamoEdificber",    1);
        final int bookNumber= prefs.getInt("jerusalemEntendimiColores",       1);
        final int chapter   = prefs.getInt("vestidurVoluntarColores",   1);
        final String verseText = prefs.getString("ver_text",         "");
        final String verseName = prefs.getString("ver_nombre_libro", "");
        final int savedChapter = prefs.getInt("ver_capitulo",        0);
        final Verse bookInfo   = verseRepository.getBookInfoByNumber(appContext, bookNumber);
        // If the repository has no entry for the book, book number 1 is used for the image and
        // chapter count.
        final int bookId       = (bookInfo != null) ? bookInfo.getBookNumber() : 1;

        // Texto a compartir
        String sharedText = appHelper.buildShareText(appContext, "Other", verseName, String.valueOf(savedChapter), String.valueOf(verseIdx), verseText);

        // --- Selector de color ---------------------------------------------
        int colorId = view.getId();
        // A non-null key means the tapped view is one of the colour buttons; every other id falls
        // through to the action branches below.
        String keyName = appChecker.getColorKeyById(colorId);

        if (keyName != null) {
            // currentNote comes from the last context-menu lookup; without it a colour tap changes
            // nothing.
            if (currentNote != null) {
                // Example: key index 3 on a note whose colour is 0 writes 3 to the repository and
                // 3 to the note, then shows the snackbar. On a note already coloured 5, the
                // repository gets 3 while the note is set to 0, and no snackbar appears.
                int newColor = appChecker.getColorIndex(keyName);
                int finalColor;

                // Color nuevo solo si el versículo no tenía ninguno
                finalColor = (currentNote.getColor() == 0) ? newColor : 0;

                verseRepository.setVerseColor(bookNumber, chapter, verseIdx, newColor);
                currentNote.setColor(finalColor);

                // The row at the stored adapter position is redrawn so its background shows the
                // new colour.
                if (adapter != null) adapter.refreshItem(screenPos);

                if (finalColor != 0) {
                    snackbar.showSnackbar(
                            appContext, contentRoot,
                            String.valueOf(getResources().getText(StringIds.highlighted)),
                            "SHORT", 3);
                }
            }
        }
        // --- Acciones varias (favoritos, compartir, etc.) -------------------
        else if (colorId == ViewIds.favoriteIcon || colorId == ViewIds.favoriteLabel) {
            // Marcar / desmarcar favorito
            if (currentNote != null) {
                // The old state is read before toggling. The note gets the inverse value, and the
                // message follows the old state: added when it was false, removed when it was
                // true.
                boolean old = currentNote.isFavorite();
                verseRepository.toggleFavorite(bookNumber, chapter, verseIdx);
                currentNote.setFavorite(!old);

                if (!old)
                    snackbar.showSnackbar(appContext, contentRoot, getString(StringIds.addedFavorite), "SHORT", 1);
                else
                    snackbar.showSnackbar(appContext, contentRoot, getString(StringIds.removedFavorite), "SHORT", 1);

                // Row refreshed at the position saved by showColorPicker.
                if (adapter != null) adapter.notifyItemChanged(screenPos);
            }

        } else if (colorId == ViewIds.noteIcon || colorId == ViewIds.noteLabel) {
            // Añadir / editar nota
            VerseActionDialog.INSTANCE.showVerseOptions(appContext, bookNumber, chapter, verseIdx, "Note");

        } else if (colorId == ViewIds.copyIcon || colorId == ViewIds.copyLabel) {
            // Copiar al portapapeles
            ClipData clip;
            // Only the stored verse text is copied, not the formatted reference. A missing
            // clipboard service skips the copy silently.
            try {
                ClipboardManager cb =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cb != null) {
                    clip = ClipData.newPlainText(
                            getResources().getText(StringIds.clipLabel), verseText);
                    cb.setPrimaryClip(clip);
                    snackbar.showSnackbar(appContext, contentRoot,
                            String.valueOf(getResources().getText(StringIds.copied)),
                            "SHORT", 0);
                }
            } catch (NullPointerException ignored) { }

        } else if (colorId == ViewIds.shareIcon || colorId == ViewIds.shareLabel) {
            // Compartir
            try {
                // The share text was built above from book name, saved chapter, verse number and
                // verse text in the "Other" format. The chooser lets the user pick any app that
                // takes plain text, and a missing handler is ignored.
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.shareVerseSubject));
                share.putExtra(Intent.EXTRA_TEXT, sharedText);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(StringIds.shareVerseTitle)));
            } catch (ActivityNotFoundException ignored) { }

        } else if (colorId == ViewIds.shareImageIcon || colorId == ViewIds.shareImageLabel) {
            // The image screen needs the book's chapter count; the background image is picked at
            // random on each call.
            int totalChap = verseRepository.getChapterCount(appContext, bookId);
            appHelper.openVerseImage(appContext, "Verse", totalChap, verseText, verseName,
                    verseIdx, savedChapter, bookId,
                    imageHelper.pickRandomImageId(appContext));
        }

        // Marks the tapped view as selected whichever branch ran.
        view.setSelected(true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Requerido por la interfaz; sin uso aquí
    @Override
    public void onVerseChanged(int v, String book, String text) {}

    // ─────────────────────────────────────────────────────────────────────────
    // Menú gestual largo (context-menu)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without a stored holder there is no verse to act on, so the item goes to the default
        // handling.
        if (contextHolder == null)
            return super.onContextItemSelected(item);

        int itemId    = item.getItemId();
        // Row position as bound by the result adapter, used only to refresh that row. It is
        // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
        final int verseIdx = contextHolder.getBindingAdapterPosition();

        // The holder's languageId, number and categoryId are treated as book, chapter and verse
        // for every cache and repository call below.
        final int bookNumber = contextHolder.languageId;
        final int chapter    = contextHolder.number;
        final int verseId    = contextHolder.categoryId;
        // Cache first, repository on a miss. A null result is not cached, so the next open queries
        // the repository again.
        if (HighlightCache.INSTANCE.contains(bookNumber, chapter, verseId)) {
            currentNote = HighlightCache.INSTANCE.get(bookNumber, chapter, verseId);
        } else {
            currentNote =
                    verseRepository.getVerseFlags(bookNumber, chapter, verseId);
            if (currentNote != null) {
                HighlightCache.INSTANCE.put(
                        bookNumber, chapter, verseId, currentNote);
            }
        }

        // Text pieces used by the share branches. catStr is the chapter as text with any ':'
        // removed, e.g. chapter 3 becomes "3". titleStr is the row's verse text, nameStr its book
        // name, and noteStr is empty when no note flags exist.
        String verseIdStr = String.valueOf(contextHolder.categoryId);
        String catStr     = String.valueOf(chapter).replace(":", "");
        String titleStr   = String.valueOf(contextHolder.titleView.getText());
        String nameStr    = String.valueOf(contextHolder.categoryView.getText());
        String noteStr    = currentNote != null ? String.valueOf(currentNote.getNote()) : "";

        // --- Favoritos ---------------------------------------------------------
        if (itemId == ViewIds.favorites) {
            // Same toggle as in cquerranNetopha: read, toggle in the repository, store the
            // inverse, then message by the old state.
            if (currentNote != null) {
                boolean old = currentNote.isFavorite();
                verseRepository.toggleFavorite(bookNumber, chapter, verseId);
                currentNote.setFavorite(!old);

                if (!old)
                    snackbar.showSnackbar(appContext, contentRoot, getString(StringIds.addedFavorite), "SHORT", 1);
                else
                    snackbar.showSnackbar(appContext, contentRoot, getString(StringIds.removedFavorite), "SHORT", 1);

                // verseIdx here is the bound adapter position, not the verse number.
                if (adapter != null) adapter.notifyItemChanged(verseIdx);
            }
            return true;

            // --- Compartir ---------------------------------------------------------
        } else if (itemId == ViewIds.share) {
            // Plain-text share of the formatted reference in the "Other" format, offered through a
            // chooser.
            try {
                String share = appHelper.buildShareText(appContext, "Other", nameStr, catStr, verseIdStr, titleStr);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.shareVerseSubject));
                i.putExtra(Intent.EXTRA_TEXT, share);
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, getResources().getString(StringIds.shareVerseTitle)));
            } catch (Resources.NotFoundException e) {
                // Only a missing string resource is caught; it is reported to Crashlytics without
                // stopping the activity.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;

            // --- WhatsApp ----------------------------------------------------------
        } else if (itemId == ViewIds.whatsapp) {
            // When WhatsApp is not installed the item is still consumed and nothing happens;
            // onCreateContextMenu also hides the item in that case.
            if (appChecker.hasWhatsApp(appContext)) {
                try {
                    String share = appHelper.buildShareText(appContext, "WA", nameStr, catStr, verseIdStr, titleStr);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    // Restricting the intent to the WhatsApp package skips the chooser. A missing
                    // activity is reported to Crashlytics.
                    i.setPackage("com.whatsapp");
                    i.putExtra(Intent.EXTRA_TEXT, share);
                    i.setType("text/plain");
                    appHelper.startScreen(this, i);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return true;

            // --- Facebook ----------------------------------------------------------
        } else if (itemId == ViewIds.facebook) {
            try {
                String share = appHelper.buildShareText(appContext, "FB", nameStr, catStr, verseIdStr, titleStr);

                // Facebook share with the formatted text as quote. The content URL is this
                // package's store page with a referrer query naming the app, the medium and the
                // package.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(share)
                        .setContentUrl(Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + getPackageName() +"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content);

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e); // registra fallo sin abortar la app
            }
            return true;

            // --- Nota --------------------------------------------------------------
        } else if (itemId == ViewIds.verseNote) {
            // Opens the same note dialog as the row's action hook, keyed by book, chapter and
            // verse.
            VerseActionDialog.INSTANCE.showVerseOptions(appContext, bookNumber, chapter, verseId, "Note");
            return true;

            // --- Copiar ------------------------------------------------------------
        } else if (itemId == ViewIds.copy) {
            // Copies the full formatted reference, unlike the copy in cquerranNetopha, which
            // copies only the verse text.
            ClipboardManager cb =
                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String full = appHelper.buildShareText(appContext, "Other", nameStr, catStr, verseIdStr, titleStr);
            if (cb != null) {
                ClipData clip = ClipData.newPlainText(
                        getResources().getText(StringIds.clipLabel), full);
                cb.setPrimaryClip(clip);
                snackbar.showSnackbar(appContext, contentRoot,
                        String.valueOf(getResources().getText(StringIds.copied)),
                        "SHORT", 0);
            }
            return true;

            // --- Copiar solo nota --------------------------------------------------
        } else if (itemId == 3575) {
            // 3575 is the id that onCreateContextMenu gives the copy-note item it adds when the
            // note is non-empty; both places must use the same number. This copies only the note
            // text.
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb != null) {
                ClipData clip = ClipData.newPlainText( getResources().getText(StringIds.clipLabel), noteStr);
                cb.setPrimaryClip(clip);
                snackbar.showSnackbar(appContext, contentRoot,
                        String.valueOf(getResources().getText(StringIds.copied)),
                        "SHORT", 0);
            }
            return true;

            // --- Subrayar / quitar subrayado ---------------------------------------
        } else if (itemId == ViewIds.highlight) {
            // The current row colour is read from its background and is only known when that is a
            // ColorDrawable; otherwise defaultColor is assumed.
            int oldColor = defaultColor;
            android.graphics.drawable.Drawable bg = contextHolder.itemView.getBackground();
            if (bg instanceof ColorDrawable)
                oldColor = ((ColorDrawable) bg).getColor();

            // Whether to highlight or remove is decided by the note's stored colour, not by the
            // background checked for the menu title.
            int noteColor = (currentNote != null) ? currentNote.getColor() : 0;

            // Colour 0 opens the picker, passing the bound position for the later refresh, the
            // verse number and the chapter parsed back from catStr (falling back to 1). Any other
            // colour clears it to 0 in the repository.
            if (noteColor == 0) {
                // Subrayar: abre la selección de color
                showColorPicker(verseIdx, oldColor, verseId, titleStr, nameStr,
                        appHelper.parseIntOr(catStr, 1), bookNumber);
            } else {
                // Quitar subrayado
                verseRepository.setVerseColor(bookNumber, chapter, verseId, 0);
                // The in-memory note and its row are only updated when flags were found; the
                // repository write above happens either way.
                if (currentNote != null) {
                    currentNote.setColor(0);
                    if (adapter != null) adapter.refreshItem(verseIdx);
                    snackbar.showSnackbar(appContext, contentRoot,
                            String.valueOf(getResources().getText(StringIds.highlight_removed)),
                            "SHORT", 3);
                }
            }
            return true;

            // --- Diálogo con el texto ------------------------------------------------
        } else if (itemId == ViewIds.showText) {
            // The dialog is kept so onPause and onDestroy can close it.
            alertDialog = HtmlDialog.INSTANCE.
                    showHtmlDialog(appContext, activity, titleStr, typeface);
            return true;

            // --- Versículo --------------------------------------------------------
        } else if (itemId == ViewIds.share_image) {
            // Book number falls back to 1 if the repository has no entry. Verse and chapter are
            // parsed back from their strings with 1 as the fallback.
            Verse bOrg = verseRepository.getBookInfoByNumber(appContext, bookNumber);
            int bookNo = (bOrg != null) ? bOrg.getBookNumber() : 1;

            int totalChap = verseRepository.getChapterCount(appContext, bookNo);
            appHelper.openVerseImage(appContext, "Verse", totalChap,titleStr, nameStr,
                    appHelper.parseIntOr(verseIdStr, 1), appHelper.parseIntOr(catStr, 1), bookNo,
                    imageHelper.pickRandomImageId(appContext));
            return true;

            // --- Por defecto --------------------------------------------------------
        } else {
            // Items this screen does not handle go to the default implementation.
            return super.onContextItemSelected(item);
        }
    }

    //-------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The verse menu is inflated fresh on each open, then trimmed and retitled for the stored
        // verse.
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.verseListContext, menu);

        MenuItem itemFavorite = menu.findItem(ViewIds.favorites);
        MenuItem itemSubrayar = menu.findItem(ViewIds.highlight);
        MenuItem itemWhatsapp = menu.findItem(ViewIds.whatsapp);
        MenuItem itemNote = menu.findItem(ViewIds.verseNote);
        MenuItem bible = menu.findItem(ViewIds.hiddenBible);
        MenuItem tablet = menu.findItem(ViewIds.hiddenTablet);

        // Validación inicial por nulidad
        if (contextHolder == null) {
            // Without a holder the menu is left exactly as inflated, and no item is hidden or
            // retitled.
            return;
        }

        // Same cache-then-repository lookup as in onContextItemSelected, so both see the same
        // flags object for a cached verse.
        int bookNumber = contextHolder.languageId;
        int chapter    = contextHolder.number;
        int verseId    = contextHolder.categoryId;

        // Caché de subrayados
        if (HighlightCache.INSTANCE.contains(bookNumber, chapter, verseId)) {
            currentNote = HighlightCache.INSTANCE.get(bookNumber, chapter, verseId);
        } else {
            currentNote = verseRepository.getVerseFlags(bookNumber, chapter, verseId);
            if (currentNote != null) {
                HighlightCache.INSTANCE.put(contextHolder.languageId, contextHolder.number, contextHolder.categoryId, currentNote);
            }
        }

        // An empty string stands in when there are no flags, so the emptiness check below never
        // meets null.
        String getNote = (currentNote != null) ? currentNote.getNote() : "";

        // Ocultar secciones innecesarias
        tablet.setVisible(false);
        // The hidden Bible and tablet items are always hidden on this screen.
        bible.setVisible(false);

        // Control de visibilidad según recurso
        if (getResources().getString(StringIds.notes_edit_enabled).equals("0")) {
            // A notes_edit_enabled value of "0" hides the note item. Otherwise a non-empty note
            // renames the item to edit and adds the copy-note item, id 3575, at order 9 in group
            // 0.
            itemNote.setVisible(false);
        } else {
            if (!getNote.isEmpty()) {
                itemNote.setTitle(getResources().getText(StringIds.edit_note));
                menu.add(0, 3575, 9, appContext.getResources().getText(StringIds.copyNote));
            }
        }

        // WhatsApp is offered only when the app is installed.
        itemWhatsapp.setVisible(appChecker.hasWhatsApp(appContext));

        // Cambiar texto de item según si es favorito
        if (currentNote != null) {
            // The favourite title follows the current state; without flags it keeps the inflated
            // title.
            if (currentNote.isFavorite()) {
                itemFavorite.setTitle(getResources().getText(StringIds.removeFromFavorites));
            } else {
                itemFavorite.setTitle(getResources().getText(StringIds.addToFavorites));
            }
        }

        // Subrayados
        int oldColor = defaultColor;
        // The highlight title is chosen from the row's background colour compared with
        // defaultColor; a non-ColorDrawable background counts as not highlighted.
        android.graphics.drawable.Drawable drawable = contextHolder.itemView.getBackground();

        if (drawable instanceof ColorDrawable) {
            oldColor = ((ColorDrawable) drawable).getColor();
        }

        if (oldColor == defaultColor) {
            itemSubrayar.setTitle(getResources().getText(StringIds.highlight));
        } else {
            itemSubrayar.setTitle(getResources().getText(StringIds.remove_highlight));
        }
    }

    //-------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers separate the option groups of the inflated menu.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuIds.verseListOptions, menu);

        MenuItem quitAd   = menu.findItem(ViewIds.notes_list);
        MenuItem shopItem     = menu.findItem(ViewIds.store);
        MenuItem videoItem    = menu.findItem(ViewIds.video);
        // Store and video items only show when their feature flags "str" and "vid" are enabled,
        // and the notes_list item is always hidden on this screen.
        if (!appChecker.isFeatureEnabled(appContext, "str")) {
            shopItem.setVisible(false);
        }
        if (!appChecker.isFeatureEnabled(appContext, "vid")) {
            videoItem.setVisible(false);
        }
        quitAd.setVisible(false);

        // Returning true lets the options menu be displayed.
        return true;
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the executor, drop the adapter, then close any dialogs.
        super.onDestroy();

        // Cerrar executor si aún está activo
        if (executor != null && !executor.isShutdown()) {
            // shutdown lets an already running load finish. Its result then reaches showNotes,
            // which returns early because the activity is destroyed.
            executor.shutdown();
        }

        // Limpieza del adaptador principal
        if (adapter != null) {
            adapter = null;
        }

        // Desconectar adaptador del RecyclerView
        if (recyclerView != null) {
            // Detaching the adapter from the list frees the rows it holds.
            recyclerView.setAdapter(null);
        }

        // Liberar holder de menú contextual
        if (contextHolder != null) {
            contextHolder = null;
        }

        // Cerrar cualquier AlertDialog abierto
        if (alertDialog != null) {
            // Dismissing can throw if the window is already gone, so failures are ignored and the
            // reference is dropped either way.
            try {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog.cancel();
                }
            } catch (Exception ignored) {}
            alertDialog = null;
        }

        // Cerrar BottomSheet si está activo
        if (bottomSheet != null) {
            // Same guarded dismissal as the alert dialog, so a failure on one does not skip the
            // other.
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {}
            bottomSheet = null;
        }
    }

    //-------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent.
        super.onNewIntent(intent);
        // Actualiza el intent recibido
        setIntent(intent);

        // Recibe el intent para evaluar y colocar los valores nuevos
        Bundle extras = intent.getExtras();
        // "ahenosDesatar" picks the mode: 1 updates a note, 2 removes one, any other value does
        // nothing. The verse is identified by book ("jerusalemEntendimiColores"), "Chap" and
        // "Ver", each defaulting to 1.
        if (extras != null) {
            int getFrom  = extras.getInt("ahenosDesatar", 0);
            int langId   = extras.getInt("jerusalemEntendimiColores", 1);
            int chapter  = extras.getInt("Chap", 1);
            int verseIdx = extras.getInt("Ver", 1);
            int screenPos = 0;

            // A cached entry gets the new text; otherwise update creates the cache entry with that
            // note text, so later lookups find it.
            if (getFrom == 1) {
                String noteText = extras.getString("dhumillSamson", "");

                // Agrega la nota en la caché global de subrayados
                Meaning cachedNote = HighlightCache.INSTANCE.get(langId, chapter, verseIdx);
                if (cachedNote != null) {
                    cachedNote.setNote(noteText);
                } else {
                    HighlightCache.INSTANCE.update(langId, chapter, verseIdx, 0, true, noteText, "");
                }

                // Agrega la nota en el listado mostrado
                if (notes != null) {
                    // Linear search for the first row matching book, chapter and verse. Its index
                    // is both the list index and the adapter position refreshed. With no match the
                    // list is untouched, but the saved message still shows.
                    int last = notes.size();
                    for (int i = 0; i < last; i++) {
                        ChapterInfo verse = (ChapterInfo) notes.get(i);
                        int langTmp   = verse.getBook();
                        int chapTmp   = verse.getChapter();
                        int verseTmp  = verse.getVerse();

                        if (verseTmp == verseIdx && chapTmp == chapter && langTmp == langId) {
                            screenPos = i;

                            // Añade la nota y refresca la vista
                            verse.setNote(noteText);
                            if (adapter != null) adapter.notifyItemChanged(screenPos);
                            break;
                        }
                    }
                }

                // Muestra mensaje exitoso
                snackbar.showSnackbar(appContext, contentRoot,
                        String.valueOf(getResources().getText(StringIds.noteSaved)), "LONG", 2);

            } else if (getFrom == 2) {
                // Removes the first matching row from the list, the adapter and the cache. The
                // deleted message shows even when no row matched.
                if (notes != null) {
                    int last = notes.size();
                    for (int i = 0; i < last; i++) {
                        ChapterInfo verse = (ChapterInfo) notes.get(i);
                        int langTmp   = verse.getBook();
                        int chapTmp   = verse.getChapter();
                        int verseTmp  = verse.getVerse();

                        if (verseTmp == verseIdx && chapTmp == chapter && langTmp == langId) {
                            screenPos = i;

                            // Remueve la nota del listado y notifica
                            notes.remove(screenPos);
                            if (adapter != null) adapter.notifyItemRemoved(screenPos);

                            // Remueve subrayado del caché global
                            HighlightCache.INSTANCE.remove(langId, chapter, verseIdx);
                            break;
                        }
                    }
                }

                // Muestra mensaje de eliminación
                snackbar.showSnackbar(appContext, contentRoot,
                        String.valueOf(getResources().getText(StringIds.noteDeleted)), "LONG", 2);
            }
        }
    }

    //-------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch logs an analytics event when a logger exists, then navigates.
        int id = item.getItemId();

        if (id == ViewIds.favorites) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Favorites");
            }
            Intent intent = new Intent(this, FavoritesActivity.class);
            appHelper.startScreen(this, intent);
        } else if (id == ViewIds.highlight) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Marked");
            }
            Intent intent = new Intent(this, PuestosTrabada.class);
            appHelper.startScreen(this, intent);
        } else if (id == ViewIds.feedback) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Feedback");
            }
            try {
                Intent em = new Intent(Intent.ACTION_SEND);
                String[] dirs = {getResources().getString(StringIds.feedback_email)};
                em.putExtra(Intent.EXTRA_EMAIL, dirs);
                em.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.feedback_subject) + ": " + getPackageName());
                em.setType("message/rfc822");
                startActivity(Intent.createChooser(em, getResources().getString(StringIds.feedbackChooser)));
            } catch (android.content.ActivityNotFoundException ignored) {
            }
        } else if (id == ViewIds.settings) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Settings");
            }
            Intent intent = new Intent(this, PalomiPrado.class);
            appHelper.startScreen(this, intent);
        } else if (id == ViewIds.store) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Store");
            }
            appHelper.openSection(appContext, "str");
        } else if (id == ViewIds.video) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Video");
            }
            appHelper.openSection(appContext, "vid");
        } else if (id == ViewIds.search_screen) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Home menu", "Click", "Search");
            }
            Intent intent = new Intent(this, SacrifXpibr.class);
            // The shared search text is cleared before the search screen opens, so it starts with
            // an empty query.
            ApartRecibio.searchText = "";
            appHelper.startScreen(this, intent);
        } else if (id == ViewIds.remove_ads) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Remove ads");
            }
            // The remove-ads screen only opens when that resource string is non-empty; otherwise
            // the item does nothing.
            String idAddAd = appContext.getResources().getString(StringIds.c);
            if (!idAddAd.isEmpty()) {
                Intent intent = new Intent(this, RecompVeintid.class);
                appHelper.startScreen(this, intent);
            }
        } else if (id == ViewIds.home) {
            if (analyticsLogger != null) {
                analyticsLogger.logEvent("Note menu", "Click", "Home");
            }
            Intent intent = new Intent(this, HomeActivity.class);
            appHelper.startScreen(this, intent);
        } else if (id == android.R.id.home) {
            // Routed through the dispatcher so the callback registered in onCreate runs
            // appHelper.finishActivity.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Every branch handled above reports the item as consumed.
        return true;
    }

    @Override
    public void onPause() {
        // Scroll state is saved and dialogs closed so nothing stays attached while the activity is
        // paused.
        super.onPause();

        // Guarda el estado del scroll del RecyclerView
        if (layoutManager != null) {
            // layoutManager is null when the list was empty, so then nothing is saved.
            savedLayoutState = layoutManager.onSaveInstanceState();
        }

        // Cierra el AlertDialog si está activo
        if (alertDialog != null && alertDialog.isShowing()) {
            // Both dialogs are dropped after dismissal; a dialog that is already hidden keeps its
            // reference until onDestroy.
            alertDialog.dismiss();
            alertDialog.cancel();
            alertDialog = null;
        }

        // Cierra el BottomSheet si está activo
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    //-------------------------------------------------
    @Override
    public void onResume() {
        // Refreshes the locale context and search suggestions, reacts to font and theme changes,
        // restores the scroll position, then drops notes emptied elsewhere.
        super.onResume();

        // Obtiene el contexto con el idioma actual
        baseContext = getLocaleContext();

        // Configura el adaptador de sugerencias en el campo de búsqueda si hay preferencias
        if (prefs != null) {
            // The stored set is copied before converting it to an array, so the set returned by
            // the preferences is never modified. The array order follows that set's iteration
            // order.
            Set<String> raw = prefs.getStringSet("aservicDiecis",
                    new LinkedHashSet<>());
            String[] data = new LinkedHashSet<>(raw)
                    .toArray(new String[0]);

            int layoutId = android.R.layout.simple_dropdown_item_1line;
            ArrayAdapter<String> suggestionsAdapter =
                    new ArrayAdapter<>(this, layoutId, data);

            if (searchInput != null) {
                // The suggestion adapter and click handler are replaced on every resume, so new
                // search history shows up.
                searchInput.setAdapter(suggestionsAdapter);
                searchInput.setOnItemClickListener(
                        (parent, view, pos, id) ->
                                onSuggestionSelected(parent, view, pos, id));
            }

            // Limpia el valor guardado
            prefs.edit().putString("wbkmuoXdgoa", "").apply();

            // Inicializa defaultPrefs si la opción está activa y aún no existe
            boolean delete = prefs.getBoolean("btrescEncomie", false);
            // The base preferences are only created when the flag is set and they do not exist
            // yet.
            if (delete && defaultPrefs == null) {
                defaultPrefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            }
        }

        // Verifica si la fuente elegida cambió y actualiza vistas si es necesario
        String currentFont = appHelper.getFontName(appContext);
        // The typeface is only reloaded when the font name changed. The adapter only receives a
        // non-null typeface, while the title receives whatever was loaded.
        if (!currentFont.equals(fontName)) {
            fontName = currentFont;
            Typeface newTypeface = appHelper.loadTypeface(fontName);

            // Aplica el nuevo typeface al adaptador y al título
            if (adapter != null && newTypeface != null) {
                adapter.setTypeface(newTypeface);
            }
            if (titleView != null) {
                titleView.setTypeface(newTypeface);
            }
        }

        // Verifica si el color de tema cambió; si es así, reinicia la actividad
        int currentThemeColor = appHelper.getIntSetting(this, "cfundiciViniese");
        // A changed theme colour rebuilds the whole activity so toolbar, tints and list pick up
        // the new colour.
        if (currentThemeColor != themeColor) {
            recreate();
        }

        // Restaura la posición de scroll guardada
        if (layoutManager != null && savedLayoutState != null) {
            // Restores the position saved in onPause; both are null if the list was never shown.
            layoutManager.onRestoreInstanceState(savedLayoutState);
        }

        // Quita del listado las notas que quedaron vacías en caché
        if (notes != null && !notes.isEmpty()) {
            // Walking from the end keeps indices valid while removing. With three rows where rows
            // 0 and 2 were emptied, index 2 is removed first, then index 0, and each
            // notifyItemRemoved uses the same index as the list.
            int last = notes.size();
            for (int i = last - 1; i >= 0; --i) {
                ChapterInfo verse = (ChapterInfo) notes.get(i);
                int langTmp  = verse.getBook();
                int chapTmp  = verse.getChapter();
                int verseTmp = verse.getVerse();

                // Only verses with a cache entry are checked. An entry whose note is null or empty
                // is removed from the list, the adapter and the cache, which is how a note deleted
                // on another screen disappears here.
                if (HighlightCache.INSTANCE.contains(langTmp, chapTmp, verseTmp)) {
                    Meaning getVerse = HighlightCache.INSTANCE.get(langTmp, chapTmp, verseTmp);
                    if (getVerse != null) {
                        String getNote = getVerse.getNote();

                        // Si la nota fue eliminada, remueve del listado
                        if (getNote == null || getNote.isEmpty()) {
                            notes.remove(i);
                            if (adapter != null) adapter.notifyItemRemoved(i);
                            HighlightCache.INSTANCE.remove(langTmp, chapTmp, verseTmp);
                        }
                    }
                }
            }

            // Muestra mensaje si ya no hay notas en la lista
            if (notes.isEmpty()) {
                // After removals leave the list empty, the same empty-notes message as in
                // showNotes is shown.
                snackbar.showSnackbar(appContext, contentRoot,
                        String.valueOf(getResources().getText(StringIds.notesEmpty)), "LONG", 0);
            }
        }
    }

    //-------------------------------------------------
    @Override
    public void onStop() {
        // Nothing beyond the default stop handling.
        super.onStop();
    }

    //-------------------------------------------------
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window gains focus, the status bar is set to its non-light appearance
        // again. Any exception from the controller is ignored.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Ajusta la apariencia de las barras del sistema
            WindowInsetsControllerCompat w = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                w.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }

}
