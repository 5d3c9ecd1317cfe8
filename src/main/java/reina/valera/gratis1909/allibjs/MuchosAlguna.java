/*
 * Shows a grid of numbered chapters for one book and opens the reading screen for the chapter the
 * user taps. onCreate reads the book number, name and chapter count from the launching intent,
 * looking the count up in the book repository when the intent carries 0, then builds the grid
 * through setupChapterList and posts listener setup and preference/consent loading to the main
 * looper. The book can later change through setBook, onNewIntent or the stored "lastBook"
 * preference checked in onResume, and each of these paths rebuilds the grid and restores the
 * highlighted chapter from the per-book key. initConsent sets static flags on ApartRecibio that
 * decide whether and how ads start. Menu actions open other screens and log each click to
 * analytics when it is present.
 */
package reina.valera.gratis1909.allibjs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.BaseActivity;
import app.DimenIds;
import app.LayoutIds;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.adapters.NumberGridAdapter;

import app.ads.AdController;
import app.ads.AdManager;
import app.ads.BannerAdManager;
import app.ads.ShortcutCreator;

import app.backup.ui.BookPickerDialog;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.ConsentManager;
import app.core.ExtrasSummaryTask;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.settings.AutoFitGridLayoutManager;
import reina.valera.gratis1909.splash.SplashActivity;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

import app.model.Verse;

/**
 * Pantalla de capítulos de un libro: rejilla de capítulos numerados.
 */
public class MuchosAlguna extends BaseActivity {

    /**
     * Stays null when the launching intent has no extras, and setupChapterList returns early while
     * it is null.
     */
    private RecyclerView      recyclerView;
    /**
     * Replaced with a new instance on every grid rebuild; onDestroy detaches it from the list and
     * drops the reference.
     */
    private NumberGridAdapter chapterAdapter;
    /**
     * Assigned only when the support action bar exists, so every title update checks it for null
     * first.
     */
    private TextView          titleView;

    /**
     * Book currently shown; taken from the "Book" extra with a default of 1, and compared with
     * incoming numbers to decide whether the grid must be rebuilt.
     */
    private int  bookNumber;

    private String               bookName;
    /**
     * Taken from the "Daily" extra; any nonzero value makes openChapter finish this screen before
     * the reader starts.
     */
    private int                  dailyFlag;
    /**
     * Number of cells in the grid; 0 means unknown, and setupChapterList draws nothing while it is
     * 0.
     */
    private int                  chapterCount;
    /**
     * Chapter text stored for the current book; it is parsed with a fallback of 1 when the grid
     * restores its selection.
     */
    private String               lastChapter;
    /**
     * Font chosen when the screen was built; onResume compares it with the current preference to
     * detect a change.
     */
    private String               fontName;
    /**
     * Read from "modType" with a default of 1; the value 2 makes the night-mode menu item show the
     * day-mode title.
     */
    private int                  modType;
    /**
     * Read from "finnumStjkn" on the main looper just before initConsent; when true, the consent
     * callback returns before any ad setup.
     */
    private boolean              adsDisabled;
    /**
     * Color from "cfundiciViniese"; onResume recreates the activity when the stored value no
     * longer matches.
     */
    private int                  tintColor;
    /**
     * Value of the "ahenosDesatar" extra; "Main" can trigger trackAppOpen and "Remember" changes
     * how back is handled.
     */
    private String    launchSource;
    private ConsentManager       consentManager;
    /**
     * Single worker used only for trackAppOpen; onDestroy shuts it down, and onCreate checks
     * isShutdown before submitting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Lee las preferencias y pide el consentimiento
    private void loadPrefsAndConsent() {
        // This runs from a posted runnable, so the activity may already be closing; in that case
        // consent is skipped, but the screen is still tracked below.
        if (!isFinishing() && !isDestroyed()) {
            adsDisabled = prefs.getBoolean("finnumStjkn", false);
            consentManager = ConsentManager.getInstance();
            initConsent();
        }

        // Copying into a local makes the null check and the call use the same reference.
        AnalyticsLogger logger = analytics;
        if (logger != null) {
            logger.trackScreen(this, "Chapters");
        }
    }

    // Regenera los datos si el número de libros no coincide con lo guardado
    private void verifyData() {
        // Runs on a plain background thread started in onCreate. With no stored value the summary
        // task always runs.
        String data = prefs.getString("pojwsAsiento", null);
        if (data == null) {
            new ExtrasSummaryTask().execute();
            return;
        }
        // The stored value is split on '@' and its second part is read as a count; for example
        // "x@12" with 12 extra keys leaves it alone, while 13 keys starts the task again. A value
        // without '@' or with a non-numeric second part makes the split or parse throw on this
        // thread.
        int count = helper.getExtraKeys().size();
        int parts = Integer.parseInt(data.split("@")[1]);
        if (count != parts) {
            new ExtrasSummaryTask().execute();
        }
    }

    /**
     * Runs on the executor, and only when launched from "Main" while featureFlags reports the app
     * as exiting; it clears that exiting state.
     */
    private void trackAppOpen() {
        utils.setExitingApp(false, context);
    }

    private void showShortcutPrompt() {
        // Posted from onCreate, so the activity may have closed before this runs.
        if (isFinishing() || isDestroyed()) return;
        ShortcutCreator.INSTANCE.createShortcut(context);
    }

    /**
     * Posted from onCreate with the search button found there, which may be null; each listener is
     * attached only when its view exists.
     */
    private void setupListeners(ImageView v) {
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    // Reads bookNumber at tap time, so the picker opens at whichever book is shown
                    // after later changes.
                    BookPickerDialog.INSTANCE.showBookPicker(context, bookNumber);
                }
            });
        }

        // When opened from "Remember", this callback starts HomeActivity with the same source
        // instead of just finishing this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (launchSource != null && launchSource.equals("Remember")) {
                    Intent intent = new Intent(MuchosAlguna.this, HomeActivity.class);
                    intent.putExtra("ahenosDesatar", "Remember");
                    helper.startActivitySafely(MuchosAlguna.this, intent);
                    return;
                }
                helper.finishActivity(MuchosAlguna.this);
            }
        });

        // searchView is assigned in onCreate before this posted method runs.
        if (searchView != null) {
            searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                    // Action id 3 is the IME search action; returning true consumes it, and the
                    // dropdown is dismissed so stale suggestions do not stay over the screen.
                    if (actionId == 3) {
                        String text = String.valueOf(searchView.getText()).trim();
                        helper.openSearch(context, text);
                        searchView.dismissDropDown();
                        return true;
                    }
                    return false;
                }
            });
        }

        // The button is tinted with the stored color, and a click runs the same trimmed-text
        // search as the keyboard action without dismissing the dropdown.
        if (v != null) {
            v.setImageTintList(ColorStateList.valueOf(tintColor));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = String.valueOf(searchView.getText()).trim();
                    helper.openSearch(context, text);
                }
            });
        }
    }

    private void onSuggestionClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from the String array adapter built in onResume from the "aservicDiecis" set,
        // so the cast to String holds.
        String selection = (String) parent.getItemAtPosition(position);
        helper.openSearch(context, selection);
    }

    private void showDelayedMessage(AdController adController, ScheduledExecutorService scheduler) {
        // Runs on the scheduler's thread five seconds after scheduleAdCheck; the feature flag and
        // SDK readiness are checked again because either may have changed during the wait.
        if (context != null && ApartRecibio.featureEnabled && AdController.IS_SDK_READY.get()) {
            adController.showAppOpen(context.getApplicationContext(), context.getResources().getString(StringIds.appOpenAdUnit));
        }
        // The scheduler exists for this one task, so it is shut down whether or not the ad was
        // shown.
        scheduler.shutdown();
    }

    // --- Lógica de negocio ---

    // Abre el DefiePerdon sobre el capítulo elegido
    private void openChapter(int bookNumber, int position, int chapter) {
        // The chapter is saved under "last" plus the book name; for example, book "Génesis" and
        // chapter 3 store "3" under "lastGénesis".
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("last" + bookName, String.valueOf(chapter));
            ed.apply();
        }
        // Highlights the tapped cell right away, so it is already marked when the user comes back.
        chapterAdapter.setSelectedValue(chapter);

        Intent intent = new Intent(this, DefiePerdon.class);
        intent.putExtra("Book", bookNumber);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("ahenosDesatar", "Chap");
        // With a nonzero daily flag this screen finishes before the reader starts, so back from
        // the reader does not return here.
        if (dailyFlag != 0) {
            helper.finishActivity(this);
        }
        // Set just before the reader starts so that onRestart, on return, keeps this instance
        // instead of finishing and relaunching it.
        ApartRecibio.internalNavigation = true;
        helper.startActivitySafely(this, intent);
    }

    // Desplaza el RV al capítulo elegido
    private void scrollToChapter(int chapter) {
        // Chapters are numbered from 1 and list positions from 0, so chapter 5 scrolls to position
        // 4; Math.max keeps chapter 0 at position 0. The cast relies on the grid manager set in
        // onCreate.
        GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
        if (lm != null) lm.scrollToPositionWithOffset(Math.max(0, chapter - 1), 0);
    }

    // Muestra el anuncio, o lo programa con retardo (5s) cuando el SDK aún no está listo
    private void scheduleAdCheck(AdManager adManager) {
        // Works only while the secondary ad unit string is non-empty and the app-open ad has not
        // been handled. When the SDK is ready the ad is shown at once; otherwise one check is
        // scheduled five seconds later on a new scheduler, and any exception while scheduling is
        // recorded to Crashlytics.
        if (!context.getResources().getString(StringIds.secondaryAdUnit).isEmpty() && !ApartRecibio.appOpenHandled) {
            AdController adController = AdController.getInstance();
            if (ApartRecibio.featureEnabled && AdController.IS_SDK_READY.get()) {
                adController.showAppOpen(context.getApplicationContext(),
                        context.getResources().getString(StringIds.appOpenAdUnit));
            } else {
                try {
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(() -> showDelayedMessage(adController, scheduler),
                            5L, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } else if (context.getResources().getString(StringIds.secondaryAdUnit).isEmpty()) {
            ApartRecibio.appOpenHandled = false;
        }
    }

    // Pide el consentimiento; después prepara los anuncios salvo que estén desactivados
    // o no se esté en el proceso principal.
    private void initConsent() {
        // An error only logs an analytics event and leaves every ad flag unchanged.
        consentManager.requestConsent(this, new ConsentManager.ConsentCallback() {
            @Override
            public void onError(String error) {
                analytics.logEvent("Consent", "Error", error);
            }

            @Override
            public void onSuccess() {
                // Two paths: when AppHelper reports ready, the consent status is read and ads
                // start only for statuses 1 or 3; otherwise consent is assumed and a shorter setup
                // runs.
                if (AppHelper.isReady(context)) {
                    int status = consentManager.getConsentStatus();
                    analytics.logEvent("Consent", "Result",
                            consentManager.canRequestAds() ? "Yes" : "No");
                    // Statuses other than 1 and 3 clear adConsent and start nothing.
                    if (status == 3 || status == 1) {
                        ApartRecibio.adConsent = consentManager.canRequestAds();
                        String process = ApartRecibio.getCurrentProcessName(
                                context.getApplicationContext());
                        // Ads start only in the app's main process, whose name equals the package
                        // name, and only when the user has not disabled them.
                        if (process == null || !process.equals(context.getPackageName())
                                || adsDisabled) {
                            return;
                        }
                        ApartRecibio.adsAllowed = true;
                        BannerAdManager bannerAdManager = BannerAdManager.getInstance();
                        bannerAdManager.startAdLoading(context);
                        // notifyPending is set as the block begins, so it runs at most once while
                        // that flag stays true.
                        if (featureFlags.canShowAds(context) && !ApartRecibio.notifyPending) {
                            ApartRecibio.notifyPending = true;
                            ApartRecibio.noticeShown = false;
                            ApartRecibio.activityCount.set(2);
                            ApartRecibio.consentAdsStarted = true;
                            ApartRecibio.consentAdsPending = true;
                            AdManager adManager = AdManager.getInstance();
                            // Mode 1 configures the SDK only if it was already initialized and
                            // otherwise marks ads not ready; mode 2 goes through scheduleAdCheck;
                            // any other value starts no full-screen ad.
                            int mode = bannerAdManager.getInterstitialCount(context);
                            if (mode == 1) {
                                if (ApartRecibio.pangleInitialized) {
                                    AdManager.configureSdk(context.getApplicationContext());
                                } else {
                                    ApartRecibio.adsReady = false;
                                }
                            } else if (mode == 2) {
                                scheduleAdCheck(adManager);
                            }
                        }
                    } else {
                        ApartRecibio.adConsent = false;
                    }
                } else {
                    // This path sets adConsent without reading a status and does not set
                    // adsAllowed, start banner loading or set the consentAdsStarted flags.
                    ApartRecibio.adConsent = true;
                    if (adsDisabled) return;
                    if (featureFlags.canShowAds(context) && !ApartRecibio.notifyPending) {
                        ApartRecibio.notifyPending = true;
                        ApartRecibio.noticeShown = false;
                        ApartRecibio.activityCount.set(2);
                        BannerAdManager bannerAdManager = BannerAdManager.getInstance();
                        AdManager adManager = AdManager.getInstance();
                        int mode = bannerAdManager.getInterstitialCount(context);
                        if (mode == 1) {
                            if (ApartRecibio.pangleInitialized) {
                                AdManager.configureSdk(context.getApplicationContext());
                            } else {
                                ApartRecibio.adsReady = false;
                            }
                        } else if (mode == 2) {
                            scheduleAdCheck(adManager);
                        }
                    }
                }
            }
        });
    }

    // Cambia al libro dado y actualiza el título
    public void setBook(int number, String name) {
        // The grid is rebuilt only for a different book number; the same number refreshes the
        // title alone.
        if (bookNumber != number) {
            bookNumber = number;
            bookName = name;
            lastChapter = helper.getBookKey(context, name);
            // If the repository has no entry for the new number, chapterCount keeps the previous
            // book's value.
            Verse book = bookRepo.getBookInfoByNumber(context, number);
            if (book != null) {
                chapterCount = book.getChapterCount();
            }
            setupChapterList(context, number);
        }
        if (titleView != null && name != null) {
            titleView.setText(name);
        }
    }

    // Muestra la rejilla de capítulos para el book dado
    public void setupChapterList(Context context, int bookNumber) {
        // Builds the values 1 through chapterCount, so a count of 50 gives cells 1 to 50; a count
        // of 0 leaves the current adapter in place.
        if (context == null || chapterCount == 0 || recyclerView == null) return;

        ArrayList<Integer> items = new ArrayList<>();
        for (int i = 1; i <= chapterCount; i++) {
            items.add(i);
        }

        chapterAdapter = new NumberGridAdapter(getLocaleContext(), items);
        // The listener captures the bookNumber argument, so taps open the book this grid was built
        // for.
        chapterAdapter.setListener((position, chapter) -> openChapter(bookNumber, position, chapter));
        if (recyclerView != null && chapterAdapter != null) {
            recyclerView.setAdapter(chapterAdapter);
        }
        // Restores the saved chapter; for example, "12" highlights cell 12 and scrolls to position
        // 11, while non-numeric text falls back to chapter 1.
        if (lastChapter != null && !lastChapter.isEmpty()) {
            int target = AppHelper.instance.parseIntOr(lastChapter, 1);
            chapterAdapter.setSelectedValue(target);
            // Posted so the scroll runs after the new adapter has been attached and laid out.
            recyclerView.post(() -> scrollToChapter(target));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity during super.onCreate, and in that
        // case nothing is set up.
        if (isFinishing()) return;
        // Draws behind the system bars; the inset listeners registered below apply the matching
        // padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.activityList);

        // Until the app is initialized, control passes to SplashActivity and none of the setup
        // below runs.
        if (!ApartRecibio.appInitialized) {
            Intent i = new Intent(this, SplashActivity.class);
            helper.startActivitySafely(this, i);
            helper.finishActivity(this);
            return;
        }

        // Posted so consent and screen tracking start after onCreate has returned.
        new Handler(Looper.getMainLooper()).post(this::loadPrefsAndConsent);

        tintColor = helper.getIntPref(this, "cfundiciViniese");
        int accentColor = helper.getIntPref(this, "chonrareProferi");
        ImageView searchButton = findViewById(ViewIds.search_button);
        searchView = findViewById(ViewIds.searchInput);

        // The data check runs on a raw thread that is not tied to this activity's lifecycle.
        new Thread(this::verifyData).start();

        Bundle srcExtras = getIntent().getExtras();
        // Without extras, the toolbar, grid and insets are never set up, but listeners are still
        // posted and the comments lookup still runs.
        if (srcExtras != null) {
            bookNumber = srcExtras.getInt("Book", 1);
            bookName = srcExtras.getString("BookName", "");
            dailyFlag = srcExtras.getInt("Daily", 0);
            launchSource = srcExtras.getString("ahenosDesatar", "");
            chapterCount = srcExtras.getInt("ChapQuant", 0);
            // A count of 0 means the intent did not carry one, so the repository is asked instead.
            if (chapterCount == 0) {
                Verse book = bookRepo.getBookInfoByNumber(context, bookNumber);
                if (book != null) chapterCount = book.getChapterCount();
            }

            lastChapter = helper.getBookKey(context, bookName);
            // Filled only when the base class has not set it already.
            if (preferenceHelper == null) {
                preferenceHelper = PreferenceManager.getDefaultSharedPreferences(this);
            }

            modType = prefs.getInt("modType", 1);
            fontName = helper.getFontName(this);
            int shortcutState = prefs.getInt("shorcutInstalled", 0);
            int runCount = prefs.getInt("numRun", 0);

            // Only a "Main" launch while the app is flagged as exiting queues trackAppOpen on the
            // executor.
            if (launchSource != null && launchSource.equals("Main")) {
                if (featureFlags.isExitingApp(context)) {
                    if (!executor.isShutdown()) {
                        executor.execute(this::trackAppOpen);
                    }
                }
            }

            // The prompt is considered only on even run counts from 2 upward (2, 4, 6, and so on).
            // It is skipped once the static flag is set or the stored state equals the current
            // app version (ShortcutCreator stores it under "shorcutInstalled").
            if (runCount >= 2 && !ApartRecibio.shortcutPromptShown && runCount % 2 == 0
                    && shortcutState != featureFlags.getAppVersion(context)) {
                // Even when the run-count rules pass, the prompt is posted only if ShortcutCreator
                // reports shortcuts as enabled.
                if (ShortcutCreator.INSTANCE.isShortcutEnabled(context)) {
                    new Handler(Looper.getMainLooper()).post(this::showShortcutPrompt);
                }
            }

            Toolbar toolbar = findViewById(ViewIds.toolbar);
            setSupportActionBar(toolbar);
            // The overflow icon is tinted white only when both the toolbar and its icon exist.
            if (toolbar != null && toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                titleView = findViewById(ViewIds.toolbar_title);
                // The default title is hidden because the book name goes into the custom
                // toolbar_title view, which setupListeners also makes tappable.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                if (titleView != null) {
                    titleView.setText(bookName);
                }
            }

            recyclerView = findViewById(ViewIds.itemList);
            // Tinted before the layout manager is attached below.
            helper.tintRecyclerView(recyclerView, tintColor);

            CoordinatorLayout coordinator = findViewById(ViewIds.coordinator);
            AppBarLayout appBarLayout = findViewById(ViewIds.app_bar);
            if (coordinator != null) {
                // Side padding is the larger of the navigation-bar and cutout insets; for example,
                // a 0 px bar with an 80 px cutout gives 80 px. The insets are returned unconsumed
                // so child views still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(coordinator, (v, insets) -> {
                    Insets sys = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    int left = Math.max(sys.left, cut.left);
                    int right = Math.max(sys.right, cut.right);
                    v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                    return insets;
                });
            }

            if (recyclerView != null) {
                // The dimension is handed to AutoFitGridLayoutManager, which sizes its columns
                // from it.
                int spacing = getResources().getDimensionPixelSize(DimenIds.gridItemSize);
                recyclerView.setLayoutManager(new AutoFitGridLayoutManager(this, spacing));
                ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
                    // Bottom padding equals the navigation bar height so the last row is not
                    // hidden; returning CONSUMED stops the insets at this list.
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
            }

            if (appBarLayout != null) {
                // The app bar is styled with both stored colors, and its top padding is set to the
                // status bar height because the window draws behind it.
                helper.styleAppBar(appBarLayout, tintColor, accentColor);
                ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                    Insets bar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    v.setPadding(v.getPaddingLeft(), bar.top, v.getPaddingRight(),
                            v.getPaddingBottom());
                    return insets;
                });
            }

            // First grid build; it comes after the layout manager is set so the posted restore
            // scroll finds a GridLayoutManager.
            setupChapterList(context, bookNumber);
        }

        // Posted so listeners attach after the views and extras have been set up; searchButton is
        // captured from above.
        new Handler(Looper.getMainLooper()).post(() -> setupListeners(searchButton));

        // commentsAvailable is set from a background thread and may arrive after the screen is
        // already shown.
        new Thread(() -> {
            ApartRecibio.commentsAvailable = NotoriaPeleth.zferiasAvisare.hasRecord("extras", "DormiEterna");
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers separate the menu sections, and every item is looked up by id before its
        // visibility or title is adjusted.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuIds.homeOptions, menu);
        MenuItem night = menu.findItem(ViewIds.nightMode);
        MenuItem home = menu.findItem(ViewIds.home);
        MenuItem store = menu.findItem(ViewIds.store);
        MenuItem video = menu.findItem(ViewIds.video);

        // The home item is always shown on this screen.
        home.setVisible(true);

        // The store and video items are hidden unless their "str" and "vid" features are enabled.
        if (!featureFlags.isFeatureEnabled(context, "str")) store.setVisible(false);
        if (!featureFlags.isFeatureEnabled(context, "vid")) video.setVisible(false);

        // With mode 2 the toggle is labelled with the day-mode text, since it switches back to
        // day.
        if (modType == 2) {
            night.setTitle(context.getResources().getString(StringIds.dayMode));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor is shut down only once, and detaching the adapter lets the list release its
        // cell views.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (chapterAdapter != null) {
            chapterAdapter = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without extras changes nothing. getIntent() is not replaced here, so onRestart
        // relaunches with the original intent.
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        int refBook = bundle.getInt("Book", 1);
        // Name and count are overwritten even when the book number is unchanged, but the grid is
        // rebuilt only for a different number.
        bookName = bundle.getString("BookName", "");
        chapterCount = bundle.getInt("ChapQuant", 0);
        if (chapterCount == 0) {
            Verse book = bookRepo.getBookInfoByNumber(context, refBook);
            if (book != null) chapterCount = book.getChapterCount();
        }
        if (bookNumber != refBook) {
            bookNumber = refBook;
            lastChapter = helper.getBookKey(context, bookName);
            setupChapterList(context, refBook);
        }
        if (titleView != null && bookName != null) {
            titleView.setText(bookName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item logs its click when analytics exists and returns true; unknown ids go
        // to the superclass.
        int id = item.getItemId();
        if (id == ViewIds.home) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Home");
            }
            Intent nav = new Intent(this, HomeActivity.class);
            helper.startActivitySafely(this, nav);
        } else if (id == ViewIds.favorites) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Favorites");
            }
            Intent fav = new Intent(this, FavoritesActivity.class);
            helper.startActivitySafely(this, fav);
        } else if (id == ViewIds.notes_list) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Notes");
            }
            Intent note = new Intent(this, SacandPadres.class);
            helper.startActivitySafely(this, note);
        } else if (id == ViewIds.highlight) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Marked");
            }
            Intent mark = new Intent(this, PuestosTrabada.class);
            helper.startActivitySafely(this, mark);
        } else if (id == ViewIds.search_screen) {
            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }
            Intent search = new Intent(this, SacrifXpibr.class);
            // Clearing the shared query makes the search screen open empty.
            ApartRecibio.searchQuery = "";
            helper.startActivitySafely(this, search);
        } else if (id == ViewIds.daily) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Daily");
            }
            // A non-empty list is read at indexes 0 through 5 and 7, with index 6 skipped, so it
            // must hold at least eight entries; numeric fields fall back to 0.
            ArrayList<String> daily = helper.getStringList(context, "vjysgvSknoa");
            if (!daily.isEmpty()) {
                int dailyRep   = helper.parseIntOr(daily.get(0), 0);
                String dailyBk = daily.get(1);
                int dailyQ     = helper.parseIntOr(daily.get(2), 0);
                String dailyCh = daily.get(3);
                int dailyV     = helper.parseIntOr(daily.get(4), 0);
                int dailyFr    = helper.parseIntOr(daily.get(5), 0);
                int dailyCq    = helper.parseIntOr(daily.get(7), 0);
                helper.openVerseImage(context, "Chap",
                    dailyRep, dailyBk, dailyCh, dailyV, dailyFr, dailyQ, dailyCq);
            }
        } else if (id == ViewIds.random) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Random");
            }
            Intent random = new Intent(this, EsforzMurio.class);
            random.putExtra("ahenosDesatar", "Random");
            helper.startActivitySafely(this, random);
        } else if (id == ViewIds.nightMode) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Night");
            }
            helper.toggleNightMode(context, modType, "Chapters");
        } else if (id == ViewIds.rate) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Rate Us");
            }
            helper.openStorePage(context);
        } else if (id == ViewIds.moreApps) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "More apps");
            }
            Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
            // The target address comes from a string resource and opens with ACTION_VIEW.
            moreAppsIntent.setData(Uri.parse(context.getResources().getString(StringIds.moreAppsUrl)));
            helper.startActivitySafely(this, moreAppsIntent);
        } else if (id == ViewIds.feedback) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Feedback");
            }
            // The message/rfc822 type limits the chooser to mail apps, and the subject gets ": "
            // plus the package name appended.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{context.getResources().getString(StringIds.feedback_email)});
            email.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(StringIds.feedback_subject) + ": " + getPackageName());
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email,
                    context.getResources().getString(StringIds.feedbackChooser)));
        } else if (id == ViewIds.settings) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Settings");
            }
            Intent settings = new Intent(this, PalomiPrado.class);
            helper.startActivitySafely(this, settings);
        } else if (id == ViewIds.remove_ads) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Remove ads");
            }
            // The premium screen opens only when the StringIds.c resource is non-empty; otherwise
            // the click is logged and nothing else happens.
            if (!context.getResources().getString(StringIds.c).isEmpty()) {
                Intent premium = new Intent(this, RecompVeintid.class);
                helper.startActivitySafely(this, premium);
            }
        } else if (id == ViewIds.share) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Share app");
            }
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(StringIds.shareAppSubject));
            // The share text is followed by a store listing address built from the application's
            // package name.
            share.putExtra(Intent.EXTRA_TEXT, context.getResources()
                    .getString(StringIds.shareAppText)
                    + "\nhttps://play.google.com/store/apps/details?id="
                    + getApplicationContext().getPackageName());
            share.setType("text/plain");
            startActivity(Intent.createChooser(share,
                    context.getResources().getString(StringIds.shareAppChooser)));
        } else if (id == ViewIds.store) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Store");
            }
            helper.openSection(context, "str");
        } else if (id == ViewIds.video) {
            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Video");
            }
            helper.openSection(context, "vid");
        } else if (id == android.R.id.home) {
            // The up arrow goes through the back dispatcher, so the "Remember" handling in
            // setupListeners applies here too.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is set by openChapter; coming back from the reader consumes it and keeps this
        // instance.
        if (ApartRecibio.internalNavigation) {
            ApartRecibio.internalNavigation = false;
        } else {
            // Any other restart finishes this screen and starts it again from its original intent,
            // so it is rebuilt from fresh preferences.
            helper.finishActivity(this);
            Intent refresh = getIntent();
            if (refresh != null) {
                helper.startActivitySafely(this, refresh);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A changed font is applied to the current adapter only when its typeface loads.
        String tf = helper.getFontName(context);
        if (!tf.equals(fontName)) {
            fontName = tf;
            Typeface face = helper.loadTypeface(tf);
            if (chapterAdapter != null && face != null) {
                chapterAdapter.setTypeface(face);
            }
        }
        // A changed tint color cannot be patched onto existing views, so the activity is
        // recreated.
        if (helper.getIntPref(this, "cfundiciViniese") != tintColor) {
            recreate();
        }
        if (prefs != null) {
            if (prefs.getBoolean("btrescEncomie", false)
                    && preferenceHelper == null) {
                preferenceHelper = PreferenceManager.getDefaultSharedPreferences(this);
            }
            // "lastBook" defaults to 0; the screen switches books only when the stored number
            // differs and the repository finds that book.
            int lastBook = prefs.getInt("lastBook", 0);
            if (lastBook != bookNumber) {
                Verse found = bookRepo.getBookInfoByNumber(context, lastBook);
                if (found != null) {
                    String nm = found.getBookName();
                    bookName = nm;
                    setBook(lastBook, nm);
                    bookNumber = lastBook;
                    String last = helper.getBookKey(context, nm);
                    if (last != null && !last.equals(lastChapter)) {
                        lastChapter = last;
                        // Posted only when the stored chapter differs from lastChapter; it
                        // re-highlights and scrolls the same way setupChapterList does, and any
                        // exception while positioning is ignored.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (lastChapter != null && !lastChapter.isEmpty()) {
                                        int idx = helper.parseIntOr(lastChapter, 1);
                                        if (chapterAdapter != null) chapterAdapter.setSelectedValue(idx);
                                        GridLayoutManager lm = (GridLayoutManager) recyclerView
                                                .getLayoutManager();
                                        if (lm != null) {
                                            lm.scrollToPositionWithOffset(
                                                    Math.max(0, idx - 1), 0);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // posicionamiento opcional
                                }
                            }
                        };
                        recyclerView.post(r);
                    }
                }
            }
            // The suggestions are rebuilt on every resume from the "aservicDiecis" set, so
            // searches saved elsewhere appear on return.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    new LinkedHashSet<>(prefs.getStringSet("aservicDiecis", new LinkedHashSet<>()))
                            .toArray(new String[0]));
            if (searchView != null) {
                searchView.setAdapter(adapter);
                searchView.setOnItemClickListener((parent, view, position, id) ->
                        onSuggestionClick(parent, view, position, id));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus; false requests light status bar icons, and any
        // exception from the controller is ignored.
        if (hasFocus) {
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                    getWindow(), getWindow().getDecorView());
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ex) {
                // inset change is best-effort
            }
        }
    }
}
