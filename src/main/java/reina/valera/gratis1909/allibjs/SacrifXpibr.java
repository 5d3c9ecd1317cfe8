/*
 * Provides the verse search screen: a query of at least three characters is matched, ignoring
 * accents and case, against one or two Realm databases in any-substring or whole-word mode, and
 * the hits are shown fifty per page with each occurrence highlighted. A search flows from the
 * input handlers through searchFor and launchSearch into SearchTask. Its loadResults opens the
 * Realms on a fresh HandlerThread and runs buildHighlightedResults and queryResults there through
 * callOnWorker; applyResults then installs a new ConcatAdapter. queryResults writes pageCount,
 * resultFirst, resultLast and totalResults, which applyResults and updateControls read back, and
 * searchRunning blocks most inputs until applyResults clears it. The search mode and the last
 * query live in static fields of ApartRecibio, so they carry over to the next instance of the
 * screen.
 */
package reina.valera.gratis1909.allibjs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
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

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import app.BaseActivity;
import app.ColorIds;
import app.LayoutIds;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.adapters.ResultAdapter;
import app.adapters.SingleViewAdapter;

import app.core.AppHelper;
import app.core.BackgroundTask;
import app.core.ReaderViewFactory;
import app.core.SnackbarHelper;
import app.core.SwipeTouchListener;

import app.model.ChapterInfo;
import app.model.VerseText;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

/**
 * Extends BaseActivity, from which it uses appContext, prefs, defaultPrefs, uiHelper, analytics,
 * utils, mRecyclerView and getLocaleContext; none of these are declared in this class.
 */
public class SacrifXpibr extends BaseActivity {

    /**
     * Preference key under which the set of past queries is saved and reloaded in onCreate; the
     * literal must stay the same for saved suggestions to be found again.
     */
    private static final String KEY_RECENT_SEARCHES = "aservicDiecis";

    /**
     * One-based page number; searchFor resets it to 1 whenever the query text or the search mode
     * changes, and navigatePage moves it within 1..pageCount.
     */
    private int currentPage;
    /**
     * Number of 50-item pages in the last result set, computed in queryResults as the ceiling of
     * hits divided by 50; for example 120 hits give 3, and no hits give 0.
     */
    private int pageCount;
    /**
     * Query most recently accepted by searchFor; navigatePage reruns this same text with a
     * different page.
     */
    private String query;
    /**
     * Previous query text, compared in searchFor to decide whether to restart at page 1; it starts
     * empty in onCreate, so the first valid search always resets the page.
     */
    private String lastQuery;
    /**
     * Set by launchSearch and cleared at the end of applyResults; the search button, editor
     * action, mode radios, arrow buttons and swipes all check it, so none of them can start a
     * second search while one is loading.
     */
    private boolean searchRunning;

    /**
     * Current page of highlighted results, replaced rather than appended by each SearchTask; an
     * empty list makes applyResults show the no-results state.
     */
    private ArrayList<ChapterInfo> results = new ArrayList<>();
    private ResultAdapter listAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Scroll position captured from layoutManager in onPause and restored in onResume.
     */
    private Parcelable savedState;

    private RelativeLayout loadingLayout;
    private TextView emptyTextView;
    private TextView infoTextView;
    private ImageView forwardButton;
    private ImageView prevButton;
    private ImageView backButton;
    private ImageView nextButton;
    private RelativeLayout navigationRow;
    private ViewGroup mainLayout;
    private TextView headerTitle;

    private BottomSheetDialog dialog;
    private AutoCompleteTextView searchEditText;
    private RadioButton allWordsRadio;
    private RadioButton exactPhraseRadio;

    private String currentFont;
    private int defaultBackgroundColor;
    private int defaultMarksTextColor;
    private int disabledColor;

    /**
     * One-based positions of the first and last shown hit and the overall hit count. queryResults
     * writes them on the worker thread and applyResults formats them into infoTextView; for
     * example, page 2 of 120 hits gives 51, 100 and 120.
     */
    private int resultFirst;
    private int resultLast;
    private int totalResults;

    /**
     * Past queries loaded from preferences in onCreate, extended by saveRecentSearch and offered
     * as autocomplete suggestions.
     */
    private Set<String> backupSearches;
    private ImageView searchIcon;

    private SingleViewAdapter topHeaderAdapter;
    private SingleViewAdapter bottomHeaderAdapter;
    private ConcatAdapter concatAdapter;
    private View searchRow;

    private LinearLayout mainLinear;
    /**
     * Worker thread and its handler on which the three Realm instances are opened, queried and
     * closed. A Realm instance may only be used on the thread that opened it, so all Realm work is
     * routed through this handler.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Realm realmPrimary;
    private Realm realmSecondary;
    private Realm realmUser;
    /**
     * Latest search task, kept so a newer search or onDestroy can shut it down.
     */
    private SearchTask currentSearchTask;

    /**
     * Loads one page of results and then rebuilds the list. It holds the activity only through a
     * WeakReference, so a finished activity can still be collected while a search runs, and each
     * callback rechecks that the activity is still there.
     */
    private static final class SearchTask extends BackgroundTask {

        private final WeakReference<SacrifXpibr> activityRef;
        private final String query;

        SearchTask(SacrifXpibr activity, String query) {
            activityRef = new WeakReference<>(activity);
            this.query = query;
        }

        /**
         * Runs the whole query-and-highlight pipeline using the activity's current page, the
         * global search mode and the Realms opened by startWorkerThread; loadResults calls it only
         * through callOnWorker, so it runs on the worker thread that owns those Realms.
         */
        private ArrayList runSearch(SacrifXpibr activity) {
            return activity.buildHighlightedResults(
                    activity.appContext,
                    query,
                    activity.currentPage,
                    ApartRecibio.searchMode,
                    activity.realmPrimary,
                    activity.realmSecondary,
                    activity.realmUser);
        }

        /**
         * Forwards to loadResults; the parameter and the return value carry no data.
         */
        @Override
        protected Object doInBackground(Object params) {
            return loadResults((Void) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SacrifXpibr activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Marks the search as running and detaches the adapter, so the old page disappears
            // before loading starts.
            activity.searchRunning = true;
            activity.mRecyclerView.setAdapter(null);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // The overlay is added only when it has no parent, because adding a view that
                // already sits in a parent throws; applyResults removes it again afterwards.
                if (activity.loadingLayout.getParent() == null)
                    activity.mainLinear.addView(activity.loadingLayout);
            }

            activity.loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResults((Void) result);
        }

        /**
         * Opens fresh Realms on a new worker thread, then blocks until the search has finished on
         * that thread. A null result, from a missing worker or a failed search, becomes an empty
         * list, so applyResults always receives a non-null list.
         */
        protected Void loadResults(Void v) {
            SacrifXpibr activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            activity.startWorkerThread();
            ArrayList<ChapterInfo> data = (ArrayList<ChapterInfo>) activity
                    .callOnWorker(() -> runSearch(activity));
            activity.results = data != null ? data : new ArrayList<>();
            return null;
        }

        /**
         * Shows either the empty state or the new page with its counts, then hides and detaches
         * the loading overlay and clears searchRunning. If the activity is gone or finishing, it
         * only shuts the task down.
         */
        protected void applyResults(Void v) {
            SacrifXpibr activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                shutdown();
                return;
            }

            Context applicationContext = activity.appContext;
            if (activity.results.isEmpty()) {
                // Empty page: after a 50 ms delay the list and both page arrows are hidden, the
                // counts are cleared and the no-results text and search icon are shown.
                AppHelper.INSTANCE.setVisibilityDelayed(activity.mRecyclerView, View.GONE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.prevButton, View.GONE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.nextButton, View.GONE, 50L);
                activity.infoTextView.setText("");
                AppHelper.INSTANCE.setVisibilityDelayed(activity.emptyTextView, View.VISIBLE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.searchIcon, View.VISIBLE, 50L);
                if (activity.emptyTextView != null)
                    activity.emptyTextView.setText(
                            applicationContext.getResources().getString(StringIds.no_results));
            } else {
                AppHelper.INSTANCE.setVisibilityDelayed(activity.emptyTextView, View.GONE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.searchIcon, View.GONE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.mRecyclerView, View.VISIBLE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.prevButton, View.VISIBLE, 50L);
                AppHelper.INSTANCE.setVisibilityDelayed(activity.nextButton, View.VISIBLE, 50L);

                // Digit grouping follows the primary locale of the app context; getLocales exists
                // from API 24, and older releases read the single locale field instead.
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = applicationContext.getResources().getConfiguration()
                            .getLocales().get(0);
                } else {
                    locale = applicationContext.getResources().getConfiguration().locale;
                }
                // Builds text such as "51-100 / 1,234", with locale grouping separators; for
                // example, an English locale turns 1234 into 1,234.
                String strFirst = String.format(locale, "%,d", activity.resultFirst);
                String strLast = String.format(locale, "%,d", activity.resultLast);
                String first = strFirst + "-" + strLast;
                String last = String.format(locale, "%,d", activity.totalResults);
                activity.infoTextView.setText(TextUtils.concat(first, " / ", last));

                // Recomputes the arrow states from currentPage and pageCount, which queryResults
                // has just set for this page.
                activity.updateControls();

                // A new adapter is built for every page instead of updating the previous one.
                activity.listAdapter = ReaderViewFactory.INSTANCE
                        .createAdapter(
                                activity.activityContext,
                                activity.results,
                                null,
                                activity.loadingLayout,
                                "Search");

                // Joins the header view, the verse rows and the navigation row, so the header
                // scrolls above the verses and the paging row scrolls below them.
                RecyclerView.Adapter[] subAdapters = {
                        activity.topHeaderAdapter,
                        activity.listAdapter,
                        activity.bottomHeaderAdapter};
                activity.concatAdapter = new ConcatAdapter(subAdapters);
                activity.mRecyclerView.setAdapter(activity.concatAdapter);
            }

            // The overlay is detached again, so the next onPreExecute can add it back.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.loadingLayout.setVisibility(View.INVISIBLE);
                activity.mainLinear.removeView(activity.loadingLayout);
            }

            // Falls back to the application context when no locale context has been set.
            if (activity.activityContext == null) {
                activity.activityContext = applicationContext;
            }
            // The layout manager is created once, on the first completed search, and reused for
            // later pages, so onPause always has one to save the scroll state from.
            if (activity.layoutManager == null) {
                Context layoutContext = activity.appContext;
                activity.layoutManager = new LinearLayoutManager(layoutContext);
                activity.mRecyclerView.setLayoutManager(activity.layoutManager);
            }
            // Reopens the inputs for the next search.
            activity.searchRunning = false;
            shutdown();
        }
    }

    /**
     * Fetches the requested page through queryResults and returns a copy of each verse in which at
     * least one hit gets tagged. Every tagged hit is wrapped in HTML span and font tags, and the
     * tagged text is parsed into a Spanned. Matching ignores accents and case: the query and each
     * verse are NFKD-normalized, stripped of combining marks and lowercased, so "Jesús" matches
     * "jesus". Any exception is reported to Crashlytics, and the list built so far is returned.
     */
    private ArrayList<ChapterInfo> buildHighlightedResults(
            Context context,
            String query,
            int page,
            String type,
            Realm primaryRealm,
            Realm secondaryRealm,
            Realm userRealm) {
        ArrayList<ChapterInfo> resultList = new ArrayList<>();
        StringBuilder pattern;
        int searchTextLength = query.length();
        pattern = new StringBuilder(Normalizer.normalize(query, Normalizer.Form.NFKD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase());
        // Colors go into the HTML without alpha: masking with 0x00FFFFFF turns 0xFF336699 into
        // 0x336699, written as "336699".
        String foreColor = Integer.toHexString(defaultMarksTextColor & 0x00FFFFFF);
        String backColor = Integer.toHexString(defaultBackgroundColor & 0x00FFFFFF);
        String openTag = "<span style='background-color:#" + backColor + "'><font color='#" + foreColor + "'>";

        String closeTag = "</font></span>";
        // Combined length of one open and close pair; after each earlier pair is inserted, later
        // insertion points move by this amount.
        int tagsSize = openTag.length() + closeTag.length();
        int count;
        int ixOriginal;
        // queryResults receives the normalized, lowercased pattern, not the raw query.
        ArrayList<ChapterInfo> queryResults = queryResults(context, pattern.toString(), page, type, primaryRealm, secondaryRealm);
        try {
            String normalizedVerse;
            for (ChapterInfo val : queryResults) {
                String original = val.getText();
                // Hits are located in the normalized copy of the verse, while the tags go into a
                // builder holding the original text, at those same indexes.
                normalizedVerse = Normalizer.normalize(original, Normalizer.Form.NFKD).replaceAll(
                        "\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                StringBuilder sb = new StringBuilder(original);

                // count tracks how many tag pairs this verse has received so far. The next search
                // starts one character past the previous hit, so overlapping hits are visited too.
                count = 0;
                ixOriginal = -1;
                int ix = normalizedVerse.indexOf(pattern.toString(), ixOriginal + 1);
                while (ix != -1) {
                    // Exact mode also requires a whole word: the characters before and after the
                    // hit must each be a text edge or one of the separators below. For example,
                    // "sal" passes in "la sal, y" (a space before, a comma after) but not in
                    // "salvo".
                    if (type.equals(context.getResources().getString(StringIds.search_mode_exact))) {
                        // Whole-word match: the hit must be bounded by the text edges or by punctuation/space.
                        char[] exceptions2 = ",.;:?!¿; ".toCharArray();
                        boolean dcha = false;
                        boolean izda = false;
                        // j is the index just past the hit, computed from the length of the raw
                        // query.
                        int j = ix + searchTextLength;
                        if (ix == 0) izda = true;
                        if (j >= normalizedVerse.length()) dcha = true;
                        if (!izda) {
                            char c1 = normalizedVerse.charAt(ix - 1);
                            for (char c : exceptions2) {
                                if (c1 == c) {
                                    izda = true;
                                    break;
                                }
                            }
                        }

                        if (!dcha) {
                            char c1 = normalizedVerse.charAt(j);
                            for (char c : exceptions2) {
                                if (c1 == c) {
                                    dcha = true;
                                    break;
                                }
                            }
                        }

                        if (izda && dcha) {

                            // The close tag goes in before the open tag, so inserting the open tag
                            // at ix does not move position j. The first hit needs no shift; for
                            // example, a 4-letter hit at 10 gets its close tag at 14 and then its
                            // open tag at 10.
                            if (count == 0) {
                                sb.insert(j, closeTag);
                                sb.insert(ix, openTag);

                            } else {

                                // Every earlier tag pair shifts later positions by tagsSize.
                                sb.insert(j + (tagsSize * count), closeTag);
                                sb.insert(ix + (tagsSize * count), openTag);

                            }
                            // Only hits that pass the boundary test raise count, so rejected hits
                            // shift nothing; for example, with one pair already inserted, a hit at
                            // 30 is tagged at 30 + tagsSize.
                            count++;
                        }

                    } else {

                        // Any mode tags every substring hit, using the same close-then-open order
                        // and the same tagsSize shift per earlier pair.
                        if (count == 0) {
                            sb.insert(ix + searchTextLength, closeTag);
                            sb.insert(ix, openTag);

                        } else {

                            sb.insert(ix + searchTextLength + (tagsSize * count), closeTag);
                            sb.insert(ix + (tagsSize * count), openTag);

                        }
                        count++;
                    }
                    ixOriginal = ix;
                    ix = normalizedVerse.indexOf(pattern.toString(), ixOriginal + 1);
                }

                // A verse with at least one tagged hit is copied into a new ChapterInfo that
                // carries the tagged text and its parsed form; the objects returned by
                // queryResults are left unchanged.
                if (count > 0) {
                    String t = sb.toString();
                    ChapterInfo elemCopia = new ChapterInfo();
                    elemCopia.setVerse(val.getVerse());
                    elemCopia.setChapter(val.getChapter());
                    elemCopia.setBook(val.getBook());
                    elemCopia.setText(t);
                    Spanned mSpanned;

                    // Html.fromHtml turns the span and font tags into styled text for the list
                    // rows.
                    mSpanned = Html.fromHtml(t);
                    elemCopia.setSpanned(mSpanned);


                    resultList.add(elemCopia);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return resultList;
    }

    /**
     * Mode used by the last search from this screen; searchFor compares it with the global
     * ApartRecibio.searchMode, so a mode change restarts at page 1.
     */
    private String searchMode;

    /**
     * Validates and records a query, then starts the search for currentPage. A null query or one
     * under three characters only shows a hint in infoTextView, in the mark color. A new query
     * text or a changed mode resets the page to 1, while repeating the same query keeps the
     * current page, which is how navigatePage pages through results. The query is also stored in
     * ApartRecibio.searchQuery, so a later instance of the screen can restore it.
     */
    private void searchFor(String query) {
        if (query == null || query.length() < 3) {
            infoTextView.setTextColor(defaultMarksTextColor);
            infoTextView.setText(StringIds.search_too_short);
            return;
        }
        // The navigation row is revealed by the first valid search.
        if (navigationRow != null && navigationRow.getVisibility() == View.GONE)
            navigationRow.setVisibility(View.VISIBLE);
        if (!lastQuery.equals(query)) {
            currentPage = 1;
            lastQuery = query;
        }
        if (!ApartRecibio.searchMode.equals(searchMode)) {
            currentPage = 1;
            searchMode = ApartRecibio.searchMode;
        }
        this.query = query;
        // Only queries that pass the length check are saved as suggestions.
        saveRecentSearch(query);
        uiHelper.hideKeyboard(this);
        launchSearch(ApartRecibio.searchQuery = this.query);
    }

    /**
     * Moves one page back or forward and reruns the same query; because the text and mode are
     * unchanged, searchFor keeps the adjusted page. Any open bottom sheet is closed first. "prev"
     * does nothing on page 1, "next" does nothing on the last page or when the current page is
     * empty, and any other string is ignored.
     */
    private void navigatePage(String direction) {
        uiHelper.hideKeyboard(this);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        switch (direction) {
            case "prev":
                if (currentPage != 1) {
                    currentPage--;
                    searchFor(query);
                }
                break;
            case "next":
                if (currentPage != pageCount && !(results.isEmpty())) {
                    currentPage++;
                    searchFor(query);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows the string resource nr as a long snackbar on the content view.
     */
    private void showMessage(int nr) {
        String message = String.valueOf(getResources().getText(nr));
        SnackbarHelper.INSTANCE.showSnackbar(
                appContext,
                mainLayout,
                message,
                "LONG", 2);
    }

    /**
     * Context passed to the result adapter; it is refreshed from getLocaleContext in onCreate and
     * in onResume.
     */
    private Context activityContext;

    public SacrifXpibr() {
    }

    /**
     * Runs on the worker thread. It opens the primary verse Realm, the secondary one when
     * ApartRecibio.hasSecondaryRealm is set, and the user Realm. The primary database name comes
     * from preferences, with the default realm name as fallback, and both verse Realms use a
     * configuration built from a key that AppHelper combines. The latch is counted down in
     * finally, so startWorkerThread stops waiting whether or not opening succeeds.
     */
    private void loadRealms(CountDownLatch latch) {
        try {
            String defaultName = appContext.getString(StringIds.default_realm_name);
            String realmName = prefs != null
                    ? prefs.getString("qsjnBendije",
                    appContext.getString(StringIds.default_realm_name))
                    : defaultName;
            NotoriaPeleth configFactory = NotoriaPeleth.zferiasAvisare;
            AppHelper helper = AppHelper.INSTANCE;
            RealmConfiguration realmConfig = configFactory.openRealm(
                    helper.combine(
                            configFactory.getEncryptionKey(),
                            helper.encodeKey(helper.getSeed())),
                    appContext,
                    realmName);
            // A Realm instance is bound to the thread that opens it, which is why this runs on the
            // same worker thread that later executes the query.
            realmPrimary = Realm.getInstance(realmConfig);
            if (ApartRecibio.hasSecondaryRealm) {
                configFactory = NotoriaPeleth.zferiasAvisare;
                helper = AppHelper.INSTANCE;
                realmConfig = configFactory.openRealm(
                        helper.combine(
                                configFactory.getEncryptionKey(),
                                helper.encodeKey(helper.getSeed())),
                        appContext,
                        appContext.getResources().getString(StringIds.secondary_realm_name));
                realmSecondary = Realm.getInstance(realmConfig);
            }
            realmUser = Realm.getInstance(ApartRecibio.userRealm);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Replaces any previous worker with a new HandlerThread, posts loadRealms to it and blocks the
     * caller until the Realms are open, so callOnWorker can use them right away. loadResults calls
     * it for every search, so each search works on newly opened Realms.
     */
    private void startWorkerThread() {
        // Closes the previous search's Realms on their own thread before new ones are opened.
        releaseWorker();
        workerThread = new HandlerThread("qmuladLibram");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        CountDownLatch latch = new CountDownLatch(1);
        workerHandler.post(() -> SacrifXpibr.this.loadRealms(latch));
        try {
            // An interrupt is swallowed and simply ends the wait.
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Closes each non-null Realm that is still open; releaseWorker posts this to the worker thread
     * that opened them, and an exception is reported to Crashlytics.
     */
    private void closeRealms(Realm secondary, Realm primary, Realm user) {
        try {
            if (secondary != null && !secondary.isClosed()) secondary.close();
            if (primary != null && !primary.isClosed()) primary.close();
            if (user != null && !user.isClosed()) user.close();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Posts a close of the current Realms to the worker, then quits the thread with quitSafely,
     * which still delivers messages that are already due, so the close runs before the thread
     * ends. The fields are cleared at once, which is why the Realms are first copied into locals
     * that the lambda captures. Without a handler nothing is posted, and only the fields are
     * reset.
     */
    private void releaseWorker() {
        if (workerHandler != null) {
            final Realm primary = realmPrimary;
            final Realm secondary = realmSecondary;
            final Realm user = realmUser;
            workerHandler.post(() -> closeRealms(secondary, primary, user));
        }
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        realmPrimary = null;
        realmSecondary = null;
        realmUser = null;
        workerHandler = null;
        workerThread = null;
    }

    /**
     * Starts a SearchTask unless one is already running. The flag is set here, before the task's
     * own setup, so a second tap in between cannot start another task. A previous task that has
     * not been shut down is shut down first.
     */
    private void launchSearch(String query) {
        if (searchRunning) {
            return;
        }
        searchRunning = true;
        if (currentSearchTask != null && !currentSearchTask.isShutdown()) {
            currentSearchTask.shutdown();
        }
        currentSearchTask = new SearchTask(this, query);
        currentSearchTask.execute();
    }

    /**
     * Runs task on the worker thread and blocks the caller until it returns a value. A failure
     * inside the task, or an interrupt while waiting, is reported and turned into null; without a
     * worker handler the task never runs and null is returned. It must not be called from the
     * worker thread itself, because get would then wait on a task queued behind the current one.
     */
    private Object callOnWorker(Callable task) {
        FutureTask futureTask = new FutureTask(task);
        if (workerHandler != null) {
            workerHandler.post(futureTask);
            try {
                return futureTask.get();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Adds a new query to the suggestion set, saves the set to preferences with apply and
     * refreshes the dropdown; a query that is already saved causes no write.
     */
    private void saveRecentSearch(String query) {
        if (!backupSearches.contains(query)) {
            backupSearches.add(query);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(KEY_RECENT_SEARCHES, backupSearches);
            editor.apply();
            updateSuggestions();
        }
    }

    /**
     * Rebuilds the autocomplete adapter from the saved set; HashSet iteration order is
     * unspecified, so suggestions appear in no fixed order. Picking a suggestion runs that search.
     */
    private void updateSuggestions() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1,
                backupSearches.toArray(new String[0]));
        searchEditText.setAdapter(adapter);
        searchEditText.setOnItemClickListener((parent, view, position, id) ->
                onSuggestionClicked(parent, view, position, id));
    }

    /**
     * Queries the primary Realm, and the secondary one when enabled, for verses whose two text
     * fields contain the term. It copies up to 1000 hits per database into ChapterInfo objects,
     * sorts them and returns only the requested 50-item page. As side effects it sets
     * totalResults, pageCount, resultFirst and resultLast. On any exception or OutOfMemoryError it
     * reports the error and returns an empty list without updating resultFirst and resultLast.
     */
    private ArrayList<ChapterInfo> queryResults(
            Context context,
            String searchTerm,
            int page,
            String searchType,
            Realm primaryRealm,
            Realm secondaryRealm) {
        int PAGE_SIZE = 50;
        int MAX_RESULTS = 1000;
        // startIndex becomes the first and endIndex the last zero-based index of the page: page 1
        // covers 0..49 and page 2 covers 50..99.
        int startIndex = PAGE_SIZE * page - 1;
        int endIndex = startIndex;
        startIndex = PAGE_SIZE * page - PAGE_SIZE;
        ArrayList<ChapterInfo> pagedResults = new ArrayList<>();

        // Orders by book, then chapter, then verse, with null entries after all others.
        Comparator<ChapterInfo> c = (o1, o2) -> {
            if (o1 == null || o2 == null) {
                if (o1 == null && o2 == null) return 0;
                return o1 == null ? 1 : -1;
            }
            int b1 = o1.getBook();
            int b2 = o2.getBook();
            if (b1 != b2) return Integer.compare(b1, b2);
            int c1 = o1.getChapter();
            int c2 = o2.getChapter();
            if (c1 != c2) return Integer.compare(c1, c2);
            int v1 = o1.getVerse();
            int v2 = o2.getVerse();
            return Integer.compare(v1, v2);
        };
        try {
            ArrayList queryResults = new ArrayList();
            // Exact mode approximates a whole-word search in the database: the term surrounded by
            // spaces, at the start or end of a field, followed by a comma, period, colon or
            // semicolon in the first field, or equal to the whole second field, all
            // case-insensitive. buildHighlightedResults then checks the boundaries again for each
            // hit.
            if (searchType.equals(context.getResources().getString(StringIds.search_mode_exact))) {
                if (primaryRealm != null) {
                    String q_with_spaces = " " + searchTerm + " ";

                    RealmResults<VerseText> r1 = primaryRealm.where(VerseText.class)
                            .contains("clamaranVosotros", q_with_spaces, Case.INSENSITIVE).or()
                            .beginsWith("clamaranVosotros", searchTerm + " ", Case.INSENSITIVE).or()
                            .endsWith("clamaranVosotros", " " + searchTerm, Case.INSENSITIVE).or()
                            .contains("clamaranVosotros", " " + searchTerm + ",", Case.INSENSITIVE).or()
                            .contains("clamaranVosotros", " " + searchTerm + ".", Case.INSENSITIVE).or()
                            .contains("clamaranVosotros", " " + searchTerm + ":", Case.INSENSITIVE).or()
                            .contains("clamaranVosotros", " " + searchTerm + ";", Case.INSENSITIVE).or()
                            .contains("eternalmPondrela", " " + searchTerm + " ", Case.INSENSITIVE).or()
                            .beginsWith("eternalmPondrela", searchTerm + " ", Case.INSENSITIVE).or()
                            .endsWith("eternalmPondrela", " " + searchTerm, Case.INSENSITIVE).or()
                            .equalTo("eternalmPondrela", searchTerm, Case.INSENSITIVE).findAll();

                    // At most 1000 rows are copied from each database, so with the secondary Realm
                    // up to 2000 hits can be listed.
                    int loopLimit1 = Math.min(r1.size(), MAX_RESULTS);
                    for (int i = 0; i < loopLimit1; i++) {
                        VerseText vr = r1.get(i);
                        if (vr != null) {
                            ChapterInfo ci = new ChapterInfo();
                            ci.setBook(vr.getBook());
                            ci.setChapter(vr.getChapter());
                            ci.setVerse(vr.getVerse());
                            ci.setText(vr.getText());

                            queryResults.add(ci);
                        }
                    }
                }
            } else {
                // Any mode matches the term anywhere in either field.
                if (primaryRealm != null) {
                    RealmResults<VerseText> r1 = primaryRealm.where(VerseText.class)
                            .contains("clamaranVosotros", searchTerm, Case.INSENSITIVE).or()
                            .contains("eternalmPondrela", searchTerm, Case.INSENSITIVE).findAll();
                    int loopLimit1 = Math.min(r1.size(), MAX_RESULTS);
                    for (int i = 0; i < loopLimit1; i++) {
                        VerseText vr = r1.get(i);
                        if (vr != null) {
                            ChapterInfo ci = new ChapterInfo();
                            ci.setBook(vr.getBook());
                            ci.setChapter(vr.getChapter());
                            ci.setVerse(vr.getVerse());
                            ci.setText(vr.getText());
                            queryResults.add(ci);
                        }
                    }
                }
            }
            // The secondary database is searched with the same rules plus one extra pattern: the
            // term at the end of the first field, followed by a period.
            if (ApartRecibio.hasSecondaryRealm) {
                if (secondaryRealm != null) {
                    if (searchType.equals(context.getResources().getString(StringIds.search_mode_exact))) {
                        String q_with_spaces = " " + searchTerm + " ";

                        RealmResults<VerseText> r1 = secondaryRealm.where(VerseText.class)
                                .contains("clamaranVosotros", q_with_spaces, Case.INSENSITIVE).or()
                                .beginsWith("clamaranVosotros", searchTerm + " ", Case.INSENSITIVE).or()
                                .endsWith("clamaranVosotros", " " + searchTerm + ".", Case.INSENSITIVE).or()
                                .endsWith("clamaranVosotros", " " + searchTerm, Case.INSENSITIVE).or()
                                .contains("clamaranVosotros", " " + searchTerm + ",", Case.INSENSITIVE).or()
                                .contains("clamaranVosotros", " " + searchTerm + ".", Case.INSENSITIVE).or()
                                .contains("clamaranVosotros", " " + searchTerm + ":", Case.INSENSITIVE).or()
                                .contains("clamaranVosotros", " " + searchTerm + ";", Case.INSENSITIVE).or()
                                .contains("eternalmPondrela", " " + searchTerm + " ", Case.INSENSITIVE).or()
                                .beginsWith("eternalmPondrela", searchTerm + " ", Case.INSENSITIVE).or()
                                .endsWith("eternalmPondrela", " " + searchTerm, Case.INSENSITIVE).or()
                                .equalTo("eternalmPondrela", searchTerm, Case.INSENSITIVE).findAll();
                        int loopLimit2 = Math.min(r1.size(), MAX_RESULTS);
                        for (int i = 0; i < loopLimit2; i++) {
                            VerseText vr = r1.get(i);
                            if (vr != null) {
                                ChapterInfo ci = new ChapterInfo();
                                ci.setBook(vr.getBook());
                                ci.setChapter(vr.getChapter());
                                ci.setVerse(vr.getVerse());
                                ci.setText(vr.getText());
                                queryResults.add(ci);
                            }
                        }

                    } else {
                        RealmResults<VerseText> r1 = secondaryRealm.where(VerseText.class)
                                .contains("clamaranVosotros", searchTerm, Case.INSENSITIVE).or()
                                .contains("eternalmPondrela", searchTerm, Case.INSENSITIVE).findAll();
                        int loopLimit2 = Math.min(r1.size(), MAX_RESULTS);
                        for (int i = 0; i < loopLimit2; i++) {
                            VerseText vr = r1.get(i);
                            if (vr != null) {
                                ChapterInfo ci = new ChapterInfo();
                                ci.setBook(vr.getBook());
                                ci.setChapter(vr.getChapter());
                                ci.setVerse(vr.getVerse());
                                ci.setText(vr.getText());
                                queryResults.add(ci);
                            }
                        }

                    }
                }
            }

            // Sorting merges the hits from both databases into one book, chapter and verse order
            // before paging.
            Collections.sort(queryResults, c);

            totalResults = queryResults.size();
            // For example, 120 hits give ceil(2.4) = 3 pages, and no hits give 0.
            pageCount = (int) Math.ceil(((double) queryResults.size() / (double) PAGE_SIZE));

            int ln = queryResults.size();
            if (ln != 0) {
                int maxIndex = ln - 1;
                // Both bounds are clamped into 0..ln-1, so a page beyond the list cannot index
                // past it; for example, with 120 hits page 3 becomes 100..119.
                startIndex = Math.max(0, Math.min(startIndex, maxIndex));
                endIndex = Math.max(startIndex, Math.min(endIndex, maxIndex));
                int iStart;
                int iEnd;

                // On the last page the end index is ln - 1 whatever endIndex held: with 120 hits,
                // iEnd = 120 - 100 - 1 + 100 = 119, giving 20 items.
                if (page == pageCount) {
                    iStart = startIndex;
                    iEnd = ln - startIndex - 1 + iStart;
                } else {
                    iStart = startIndex;
                    iEnd = endIndex;
                }

                for (int i = iStart; i <= iEnd; i++) {
                    ChapterInfo e1 = (ChapterInfo) queryResults.get(i);
                    pagedResults.add(e1);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new ArrayList<>();
        }

        // Displayed positions are one-based: page 3 of 120 hits gives 101 and 100 + 20 = 120,
        // while a full page gives endIndex + 1, for example 100 on page 2.
        resultFirst = startIndex + 1;
        if (pagedResults.size() < PAGE_SIZE) {
            resultLast = startIndex + pagedResults.size();
        } else {
            resultLast = endIndex + 1;
        }

        return pagedResults;
    }

    /**
     * Sets the visibility, tint and enabled state of both pairs of paging arrows: prevButton and
     * nextButton in the activity layout, and backButton and forwardButton in the navigation row
     * inside the list. Back is active past page 1 and forward before pageCount, both only when
     * results exist, and inactive arrows get disabledColor. The header and footer rows of the list
     * are shown only when there are results.
     */
    private void updateControls() {
        if (results != null) {
            boolean hasResults = !results.isEmpty();
            boolean showBack = hasResults && currentPage > 1;
            boolean showNext = hasResults && currentPage < pageCount;

            if (searchRow != null && bottomHeaderAdapter != null)
                bottomHeaderAdapter.setVisible(hasResults);
            if (headerTitle != null && topHeaderAdapter != null)
                topHeaderAdapter.setVisible(hasResults);

            prevButton.setVisibility(hasResults ? View.VISIBLE : View.INVISIBLE);
            nextButton.setVisibility(hasResults ? View.VISIBLE : View.INVISIBLE);

            int mark = defaultMarksTextColor;

            int activeColor = mark;
            int inactiveColor = disabledColor;

            int backTint = showBack ? activeColor : inactiveColor;
            int nextTint = showNext ? activeColor : inactiveColor;

            prevButton.setColorFilter(backTint);
            prevButton.setEnabled(showBack);
            backButton.setColorFilter(backTint);
            backButton.setEnabled(showBack);

            nextButton.setColorFilter(nextTint);
            nextButton.setEnabled(showNext);
            forwardButton.setColorFilter(nextTint);
            forwardButton.setEnabled(showNext);
        }
    }

    /**
     * Finds the back, forward and scroll-to-top buttons in the inflated navigation row, tints them
     * with the mark color and wires them to the paging and scroll handlers; buttons that are not
     * found are skipped.
     */
    private void bindNavigationButtons(View root) {
        backButton = root.findViewById(ViewIds.nav_back);
        forwardButton = root.findViewById(ViewIds.nav_forward);
        ImageView scrollTopButton = root.findViewById(ViewIds.scroll_top);

        if (backButton != null) {
            backButton.setColorFilter(defaultMarksTextColor);
            backButton.setOnClickListener(this::onPrevClicked);
        }
        if (forwardButton != null) {
            forwardButton.setColorFilter(defaultMarksTextColor);
            forwardButton.setOnClickListener(this::onNextClicked);
        }
        if (scrollTopButton != null) {
            scrollTopButton.setColorFilter(defaultMarksTextColor);
            scrollTopButton.setOnClickListener(this::onScrollTopClicked);
        }
    }

    private void onScrollTopClicked(View v) {
        mRecyclerView.scrollToPosition(0);
    }

    private void onPrevClicked(View v) {
        navigatePage("prev");
    }

    private void onNextClicked(View v) {
        navigatePage("next");
    }

    /**
     * Runs the chosen suggestion as a search.
     */
    private void onSuggestionClicked(AdapterView parent, View view, int position, long id) {
        query = (String) parent.getItemAtPosition(position);
        searchFor(query);
    }

    /**
     * Builds the screen in a fixed order. Colors and font are read before any view that uses them,
     * the header and navigation rows exist before the adapters that wrap them, and listeners are
     * attached before the last step, which either reruns the restored query or shows the keyboard.
     * It returns right after super.onCreate if the activity is already finishing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        activityContext = getLocaleContext();

        // The window draws behind the system bars, and the inset listeners below add the needed
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.activity_search);

        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        currentFont = uiHelper.getFontName(this);
        // Mark color from settings; onResume compares the current setting with this value and
        // recreates the screen when it differs.
        defaultMarksTextColor = uiHelper.getColorSetting(this, "cfundiciViniese");
        disabledColor = ContextCompat.getColor(appContext, ColorIds.icon_disabled);
        defaultBackgroundColor = ContextCompat.getColor(appContext, ColorIds.highlight_background);
        int primaryColorDark = uiHelper.getColorSetting(this, "chonrareProferi");

        Toolbar toolBar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolBar);
        if (toolBar != null && toolBar.getOverflowIcon() != null) {
            toolBar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);

            TextView textViewToolbarTitle = findViewById(ViewIds.toolbar_title);
            if (textViewToolbarTitle != null) {
                textViewToolbarTitle.setText(appContext.getResources().getString(StringIds.search_title));
            }
        }
        if (analytics != null) {
            analytics.trackScreen(this, "Search");
        }

        searchEditText = findViewById(ViewIds.search_text);
        exactPhraseRadio = findViewById(ViewIds.radio_exact);
        allWordsRadio = findViewById(ViewIds.radio_any);
        mainLinear = findViewById(ViewIds.main_linear);

        searchEditText.requestFocus();
        // The global mode defaults to the any-word mode the first time, and the radio buttons then
        // reflect whichever mode is set.
        if (ApartRecibio.searchMode == null) {
            ApartRecibio.searchMode = appContext.getResources().getString(StringIds.search_mode_any);
        }
        if (ApartRecibio.searchMode.equals(appContext.getResources().getString(StringIds.search_mode_any))) {
            allWordsRadio.setChecked(true);
        } else {
            exactPhraseRadio.setChecked(true);
        }
        // A query left in ApartRecibio.searchQuery by an earlier instance is restored and searched
        // at the end of onCreate; otherwise the keyboard is hidden whenever the field loses focus.
        if (ApartRecibio.searchQuery != null && !ApartRecibio.searchQuery.isEmpty()) {
            query = ApartRecibio.searchQuery;
        } else {
            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        uiHelper.hideKeyboard(SacrifXpibr.this);
                    }
                }
            });
        }
        this.searchMode = ApartRecibio.searchMode;

        SharedPreferences sharedPreferences = prefs;
        // The stored set is copied because the set returned by getStringSet must not be modified.
        backupSearches =
                new HashSet<>(sharedPreferences.getStringSet(KEY_RECENT_SEARCHES,
                        new HashSet<String>()));
        updateSuggestions();

        infoTextView = findViewById(ViewIds.result_info);

        // Starting with an empty lastQuery ensures that the first search resets to page 1.
        currentPage = 1;
        lastQuery = "";

        mainLayout = findViewById(android.R.id.content);
        emptyTextView = findViewById(android.R.id.empty);

        final ImageView searchButton = findViewById(ViewIds.search_button);

        mRecyclerView = findViewById(ViewIds.recycler);
        uiHelper.tintRecyclerView(mRecyclerView, defaultMarksTextColor);

        final CoordinatorLayout rootLayout = findViewById(ViewIds.root_layout);
        final AppBarLayout appBarLayout = findViewById(ViewIds.app_bar);

        if (rootLayout != null) {
            // The root gets side padding wide enough for both the navigation bar and a display
            // cutout; for example, a 48 px bar and an 80 px cutout on the left give 80 px.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (view, windowInsets) -> {
                Insets sys = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                int left = Math.max(sys.left, cutout.left);
                int right = Math.max(sys.right, cutout.right);

                view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
                return windowInsets;
            });
        }

        if (mRecyclerView != null) {
            // The list is padded at the bottom by the navigation bar height and consumes the
            // insets, so its children receive none.
            ViewCompat.setOnApplyWindowInsetsListener(mRecyclerView, (v, insets) -> {
                Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), navBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            uiHelper.styleAppBar(appBarLayout, defaultMarksTextColor, primaryColorDark);
            // The app bar takes the status bar height as its top padding.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), statusBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // The loading overlay is created once; SearchTask attaches it before each search and
        // detaches it afterwards.
        loadingLayout = uiHelper.createLoadingOverlay(appContext, this);

        TextView titleTextView = uiHelper.createHeaderView(appContext,
                appContext.getResources().getString(StringIds.header_prefix) +
                        appContext.getResources().getString(StringIds.header_suffix),
                10);
        headerTitle = titleTextView;
        if (headerTitle != null) {
            headerTitle.setTypeface(uiHelper.loadTypeface(appContext));
        }
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The navigation row is inflated without a parent and appears as the last row of the list
        // through bottomHeaderAdapter.
        searchRow = inflater.inflate(LayoutIds.search_navigation, null, false);

        bindNavigationButtons(searchRow);

        topHeaderAdapter = new SingleViewAdapter(headerTitle);

        bottomHeaderAdapter = new SingleViewAdapter(searchRow);


        if (searchButton != null) {
            searchButton.setImageTintList(ColorStateList.valueOf(defaultMarksTextColor));
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search button always starts at page 1, even for an unchanged query,
                    // whereas paging keeps the current page.
                    if (!searchRunning) {
                        query = String.valueOf(searchEditText.getText()).trim();
                        currentPage = 1;
                        searchFor(query);
                    }
                }
            });
        }


        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (!searchRunning) {
                    // Only the keyboard's search action triggers a search; for other actions the
                    // listener returns false and leaves them unhandled.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        query = String.valueOf(searchEditText.getText()).trim();
                        searchFor(query);
                        searchEditText.dismissDropDown();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Switching mode writes the global ApartRecibio.searchMode before searching, so searchFor
        // sees the change and restarts at page 1; with fewer than three characters typed, only the
        // hint appears.
        allWordsRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchRunning) {
                    query = String.valueOf(searchEditText.getText()).trim();
                    allWordsRadio.setChecked(true);
                    ApartRecibio.searchMode = appContext.getResources().getString(StringIds.search_mode_any);
                    searchFor(query);
                }
            }
        });

        exactPhraseRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchRunning) {
                    query = String.valueOf(searchEditText.getText()).trim();
                    exactPhraseRadio.setChecked(true);
                    ApartRecibio.searchMode = appContext.getResources().getString(StringIds.search_mode_exact);
                    searchFor(query);
                }
            }
        });

        searchIcon = findViewById(ViewIds.search_icon);

        prevButton = findViewById(ViewIds.prev_page);
        nextButton = findViewById(ViewIds.next_page);

        navigationRow = findViewById(ViewIds.navigation_row);
        updateControls();
        // Both the arrow buttons and horizontal swipes on the list page through results, and each
        // is ignored while a search runs.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchRunning) navigatePage("prev");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!searchRunning) navigatePage("next");
            }
        });
        // A left swipe goes to the next page and a right swipe to the previous one.
        mRecyclerView.setOnTouchListener(new SwipeTouchListener(appContext) {

            @Override
            public void onSwipeLeft() {
                if (!searchRunning) navigatePage("next");
            }

            @Override
            public void onSwipeRight() {
                if (!searchRunning) navigatePage("prev");
            }

        });
        // query is non-empty here only when it was restored from ApartRecibio.searchQuery.
        if (query != null && !query.isEmpty()) {
            searchEditText.setText(query);
            searchFor(query);
        } else {
            // From API 33 the keyboard request runs 200 ms after creation instead of at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                uiHelper.showKeyboard(this, searchEditText);
            } else {
                searchEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiHelper.showKeyboard(SacrifXpibr.this, searchEditText);
                    }
                }, 200L);
            }
        }


        // Back leaves through uiHelper.finishActivity; the toolbar's up arrow also ends up here,
        // via onOptionsItemSelected.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                uiHelper.finishActivity(SacrifXpibr.this);
            }
        };
        getOnBackPressedDispatcher()
                .addCallback(this, callback);
    }

    /**
     * Inflates the shared menu but hides the search entry on this screen, and hides the store and
     * video entries when utils reports those features as off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuIds.search_menu, menu);

        MenuItem menuItemSearch = menu.findItem(ViewIds.menu_search);
        MenuItem menuItemStore = menu.findItem(ViewIds.menu_store);
        MenuItem menuItemVideo = menu.findItem(ViewIds.menu_video);

        boolean addStore = utils.isFeatureEnabled(appContext, "str");
        if (!addStore) menuItemStore.setVisible(false);

        boolean addVideo = utils.isFeatureEnabled(appContext, "vid");
        if (!addVideo) menuItemVideo.setVisible(false);

        menuItemSearch.setVisible(false);
        return true;
    }

    /**
     * Closes the Realms through releaseWorker, drops the adapter, dismisses any bottom sheet while
     * ignoring errors from doing so, and shuts down the current task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWorker();
        if (listAdapter != null) {
            listAdapter = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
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
        if (currentSearchTask != null) currentSearchTask.shutdown();
    }

    /**
     * Stores the new intent and, when its int extra is non-zero, shows one of two notices after 50
     * ms: type 1 picks the first string and any other non-zero value the second. Nothing is shown
     * while the result list is empty.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int type = extras.getInt("ahenosDesatar", 0);
            if (type != 0) {
                int res = type == 1 ? StringIds.intent_notice_one : StringIds.intent_notice_other;
                if (!results.isEmpty() && appContext != null) {
                    if (mainLayout != null) {
                        mainLayout.postDelayed(() -> showMessage(res), 50L);
                    }
                }
            }
        }
    }

    /**
     * Each menu entry logs an analytics event when analytics is available and opens its screen
     * through uiHelper. Feedback opens an email chooser with the package name in the subject, the
     * up arrow goes through the back dispatcher, and any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.menu_notes) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Notes");
            }
            Intent intentNotes = new Intent(this, SacandPadres.class);
            uiHelper.openActivity(this, intentNotes);


            return true;
        }

        if (id == ViewIds.menu_favorites) {
            if (analytics != null) {
                analytics.logEvent("High menu", "Click", "Favorites");
            }
            Intent intentFavorites = new Intent(this, FavoritesActivity.class);
            uiHelper.openActivity(this, intentFavorites);


            return true;
        }

        if (id == ViewIds.menu_marked) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Marked");
            }
            Intent intentSections = new Intent(this, PuestosTrabada.class);
            uiHelper.openActivity(this, intentSections);


            return true;
        }
        if (id == ViewIds.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Feedback");
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{appContext.getResources().getString(StringIds.feedback_email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    appContext.getResources().getString(StringIds.feedback_subject) + ": "
                            + this.getPackageName());
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent,
                    appContext.getResources().getString(StringIds.send_feedback_title)));


            return true;
        }

        if (id == ViewIds.menu_settings) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Settings");
            }
            Intent intentFont = new Intent(this, PalomiPrado.class);
            uiHelper.openActivity(this, intentFont);


            return true;
        }
        if (id == ViewIds.menu_store) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Store");
            }
            uiHelper.openSection(appContext, "str");


            return true;
        }

        if (id == ViewIds.menu_video) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Video");
            }
            uiHelper.openSection(appContext, "vid");


            return true;
        }
        if (id == ViewIds.menu_remove_ads) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            }
            // The remove-ads screen opens only when its key resource is non-empty, but the item
            // counts as handled either way.
            if (!appContext.getResources().getString(StringIds.remove_ads_key).isEmpty()) {
                Intent intentRemoveAds = new Intent(SacrifXpibr.this, RecompVeintid.class);
                uiHelper.openActivity(SacrifXpibr.this, intentRemoveAds);
            }


            return true;
        }
        if (id == ViewIds.menu_home) {
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Home");
            }
            Intent intentHome = new Intent(this, HomeActivity.class);
            uiHelper.openActivity(this, intentHome);


            return true;
        }
        if (id == android.R.id.home) {

            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty search box clears the global query, so the next visit does not rerun an old search.
     * The scroll position is saved here for onResume.
     */
    @Override
    public void onPause() {
        if (searchEditText.getText().toString().trim().isEmpty()) ApartRecibio.searchQuery = "";
        uiHelper.hideKeyboard(this);
        if (layoutManager != null) savedState = layoutManager.onSaveInstanceState();
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Refreshes the locale context, writes an empty string to a preference key and restores the
     * scroll position. It reapplies the font if settings changed it, and recreates the activity
     * when the mark color changed, because onCreate built that color into tints, views and
     * highlight tags.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityContext = getLocaleContext();
        if (prefs != null) {
            SharedPreferences sharedPreferences = prefs;
            sharedPreferences.edit().putString("wbkmuoXdgoa", "").apply();
            boolean useNightMode = prefs.getBoolean("btrescEncomie", false);
            if (useNightMode && defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }


        if (layoutManager != null && savedState != null) {
            layoutManager.onRestoreInstanceState(savedState);
        }

        String newFont = uiHelper.getFontName(appContext);
        if (!newFont.equals(currentFont)) {
            currentFont = newFont;
            Typeface typeface = uiHelper.loadTypeface(currentFont);

            if (listAdapter != null && typeface != null) {
                listAdapter.setTypeface(typeface);
            }
            if (headerTitle != null) {
                headerTitle.setTypeface(typeface);
            }
        }
        if (uiHelper.getColorSetting(this, "cfundiciViniese") != defaultMarksTextColor) {
            this.recreate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * When the window regains focus, the status bar icons are set to their light appearance, and
     * any failure is ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }
}
