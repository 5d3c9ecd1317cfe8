/*
 * Home screen: it shows a grid of books split across three tabs, wires up search, swipes and an
 * exit dialog, and drives ads, rating prompts and the notification permission request. onCreate
 * reads saved state from prefs and builds the views and insets. It then posts setupListeners and
 * loadAds to the main loop and schedules delayed work on a single-thread scheduler. Book lists
 * load on a single-thread background executor and are applied on the UI thread by the show*
 * methods, which first check that the activity is still alive. onResume replays a stored pending
 * action and re-syncs the selected book, search suggestions, font and theme color; onDestroy stops
 * both executors and clears the handler's pending runnable.
 */
package reina.valera.gratis1909;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.BaseActivity;
import app.LayoutIds;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.adapters.ThemeItemAdapter;

import app.ads.AdController;
import app.ads.AdManager;
import app.ads.BannerAdManager;
import app.ads.CustomTabLauncher;
import app.ads.InterstitialController;
import app.ads.PangleAppOpenManager;

import app.core.AppHelper;
import app.core.InterstitialAdManager;
import app.core.InterstitialAdManager2;
import app.core.PushImageTask;

import com.permissionx.guolindev.PermissionX;

import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.splash.SplashActivity;
import reina.valera.gratis1909.allibjs.EsforzMurio;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.allibjs.MuchosAlguna;
import reina.valera.gratis1909.allibjs.PalomiPrado;
import reina.valera.gratis1909.allibjs.PuestosTrabada;
import reina.valera.gratis1909.allibjs.RecompVeintid;
import reina.valera.gratis1909.allibjs.SacandPadres;
import reina.valera.gratis1909.allibjs.SacrifXpibr;

import app.model.Verse;

public class HomeActivity extends BaseActivity {
    /**
     * Book-number boundary for the tab lists: in the inegrurPrudenc list, ids above it are indexed
     * from cutoffChapter+1, and in xgiweySemaia, ids up to it are indexed from 1. It is static, so
     * every instance shares the value set by the latest onCreate.
     */
    private static int cutoffChapter;

    private AdManager adManager;
    private BannerAdManager bannerAdManager;
    private InterstitialController interstitialController;
    private AdController adController;
    private RecyclerView recyclerView;
    /**
     * Launch origin, read from the intent extra ahenosDesatar in onCreate; this initial value is
     * put back when the extra is absent or empty.
     */
    private String launchSource = "hhabladoAvergon";
    private ThemeItemAdapter adapter;
    private TabLayout tabLayout;
    /**
     * Screen key stored under wbkmuoXdgoa; onResume opens it once through openScreen, and
     * openScreen clears it.
     */
    private String pendingAction;
    /**
     * Id of the selected book, kept equal to the stored lastBook so that onResume only rescrolls
     * when another screen has changed that preference.
     */
    private int currentBook;
    /**
     * Key of the tab last loaded, on which navigateTab and onResume branch. The loadTab* methods
     * set it in memory, and TabSelectListener persists it.
     */
    private String lastTab;
    /**
     * Night-mode state read from modType (default 1); the value 2 switches the menu item to the
     * day-mode title.
     */
    private int modType;
    /**
     * Theme text color captured in onCreate; onResume recreates the activity when the theme color
     * no longer matches it.
     */
    private int textColor;
    private boolean isFinished;
    private boolean noBanner;
    private boolean fullyDrawn;
    private String fontType;
    /**
     * Single editor created in onCreate and null before that, which setupListeners and openScreen
     * check before use. Its writes are stored only after apply().
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set once the pending action has been dispatched, so later resumes of this instance do not
     * open it again.
     */
    private boolean handledResume;
    private AppCompatActivity activity;
    /**
     * Holds at most one queued banner reveal for the exit dialog. AdRevealRunnable and the dialog
     * listeners set and clear it, and onDestroy removes it from mainHandler.
     */
    @Nullable private Runnable pendingRunnable = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs book loading, openScreen and review requests one at a time off the UI thread. It is
     * shut down in onDestroy, after which callers skip posting to it.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs delayed startup work (the app-open retry, analytics init, the launch prompt and the
     * startup task); shutdownNow in onDestroy drops anything still waiting.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Attached to the adapter in loadAds, not where the adapter is built.
     */
    private final ThemeItemAdapter.OnItemClickListener bookSelectListener = (id, item) -> onBookSelected(id, item);

    BannerAdManager getBannerAdManager() {
        return bannerAdManager;
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    boolean isNoBanner() {
        return noBanner;
    }

    int getTextColor() {
        return textColor;
    }

    boolean isFinished() {
        return isFinished;
    }

    AdManager getAdManager() {
        return adManager;
    }

    AppCompatActivity getActivity() {
        return activity;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    InterstitialController getInterstitialController() {
        return interstitialController;
    }

    Runnable getPendingRunnable() {
        return pendingRunnable;
    }

    SharedPreferences.Editor getPrefsEditor() {
        return prefsEditor;
    }

    AdController getAdController() {
        return adController;
    }

    void setPendingRunnable(Runnable runnable) {
        pendingRunnable = runnable;
    }

    /**
     * Handles a tap on a book. It stores the book's id as lastBook and sets currentBook to match,
     * so the next onResume sees no change and does not rescroll. It then marks the book selected
     * in the adapter and opens MuchosAlguna with the book id, name and chapter count. A null item
     * is ignored.
     */
    private void onBookSelected(int id, Verse item) {
        if (item != null) {
            int bookId = item.getId();
            String bookTitle = item.getName();
            int chapterCount = item.getChapterCount();

            if (prefsEditor != null) {
                prefsEditor.putInt("lastBook", bookId);
                prefsEditor.apply();
            }

            currentBook = bookId;
            adapter.setSelectedId(bookId);

            Intent i = new Intent(this, MuchosAlguna.class);
            i.putExtra("Book", bookId);
            i.putExtra("BookName", bookTitle);
            i.putExtra("ahenosDesatar", "Main");
            i.putExtra("ChapQuant", chapterCount);
            appUtils.startActivitySafely(this, i);
        }
    }

    /**
     * Shows the PermissionX reason dialog only when the third flag is true; otherwise it returns
     * and shows nothing.
     */
    private void showPermissionRationale(@NonNull ExplainScope builder,
                                         @NonNull List<String> permissions,
                                         boolean alwaysDenied) {
        if (!alwaysDenied) {
            return;
        }

        builder.showRequestReasonDialog(
                permissions,
                getString(StringIds.notificationPermissionMessage),
                getString(StringIds.allow),
                getString(StringIds.notNow)
        );
    }

    /**
     * Counts a forward-to-settings outcome in boyereiPrescr; onCreate stops requesting the
     * permission once that count passes 2.
     */
    private void onPermissionDenied(@NonNull ForwardScope state,
                                    @NonNull List<String> permissions) {
        int denials = prefs.getInt("boyereiPrescr", 0);
        prefs.edit()
             .putInt("boyereiPrescr", denials + 1)
             .apply();
    }

    /**
     * Retry of the app-open request, scheduled by loadAds 5 s later. It rechecks appContext,
     * ApartRecibio.featureEnabled and the controller's SDK-ready flag, and does nothing if any
     * check still fails; no further retry is scheduled.
     */
    private void showInterstitialAd(@NonNull AdController controller) {
        if (appContext == null) {
            return;
        }

        if (!ApartRecibio.featureEnabled) {
            return;
        }

        if (!AdController.IS_SDK_READY.get()) {
            return;
        }

        Context context = appContext.getApplicationContext();

        String adUnitId = appContext.getResources().getString(
                StringIds.appOpenAdUnit);

        controller.showAppOpen(context, adUnitId);
    }

    /**
     * Receives the notification request result. When granted, a review request is queued on the
     * background executor if one is due. When refused, imorabaCamina and boyereiPrescr each grow
     * by one in a single apply; onCreate stops asking once boyereiPrescr exceeds 2 or
     * imorabaCamina exceeds 3.
     */
    private void onPermissionResult(boolean granted,
                                    @NonNull List<String> acceptedPermissions,
                                    @NonNull List<String> deniedPermissions) {
        if (granted) {
            if (utils.isReviewDue(appContext)
                    && !backgroundExecutor.isShutdown()) {
                backgroundExecutor.execute(() -> refreshWidget());
            }
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        int refusals = prefs.getInt("imorabaCamina", 0);
        editor.putInt("imorabaCamina", refusals + 1);

        int denials = prefs.getInt("boyereiPrescr", 0);
        editor.putInt("boyereiPrescr", denials + 1);

        editor.apply();
    }

    /**
     * Posted from onCreate. It attaches the book tap listener, fetches the four ad singletons
     * once, and prepares ads according to the interstitial count. A count of 1 configures the SDK
     * when ApartRecibio's initialization flag is set; a count of 2 requests an app-open ad now or
     * retries it in 5 s. At the end, the app-open manager shows its ad unless notifyPending or
     * lowMemory is set.
     */
    private void loadAds() {
        // Skips everything once the activity is finishing or destroyed, since this runs on a later
        // main-loop turn.
        if (isFinishing()
                || isDestroyed()
                || appContext == null) {
            return;
        }

        if (adapter != null) {
            adapter.setListener(bookSelectListener);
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

        // Ads are withheld while ApartRecibio.notifyPending is set, even when utils allows them.
        boolean shouldShowAds = utils.canShowAds(appContext) &&
                                !ApartRecibio.notifyPending;

        if (!shouldShowAds) {
            // A ready flag survives only when an ad is actually loaded; a flag with no ad behind
            // it is reset to false.
            if (InterstitialAdManager2.getLoadedAd() == null) {
                ApartRecibio.secondaryAdReady = false;
            }

            if (InterstitialAdManager.getAd() == null) {
                ApartRecibio.primaryAdReady = false;
            }
        } else {
            int interstitialCount = bannerAdManager.getInterstitialCount(appContext);

            if (interstitialCount == 1) {
                if (ApartRecibio.pangleInitialized) {
                    AdManager.configureSdk(appContext.getApplicationContext());
                } else {
                    ApartRecibio.primaryAdReady = false;
                }
            } else if (interstitialCount == 2) {
                String openAdId = appContext
                        .getResources()
                        .getString(StringIds.secondaryAdUnit);

                // An empty secondary unit id turns the secondary path off. An id whose
                // secondaryAdReady is already true needs no new request.
                if (openAdId.isEmpty()) {
                    ApartRecibio.secondaryAdReady = false;
                } else if (!ApartRecibio.secondaryAdReady) {
                    AdController controller = AdController.getInstance();

                    // Requests the app-open ad now if the feature flag and the SDK are ready;
                    // otherwise it retries once after 5 s through showInterstitialAd.
                    if (ApartRecibio.featureEnabled
                            && AdController.IS_SDK_READY.get()) {
                        Context context = appContext.getApplicationContext();

                        String adUnitId = appContext.getResources().getString(
                                StringIds.appOpenAdUnit);

                        controller.showAppOpen(context, adUnitId);
                    } else {
                        try {
                            scheduler.schedule(
                                    () -> showInterstitialAd(controller),
                                    5,
                                    TimeUnit.SECONDS
                            );
                        } catch (Exception e) {
                            // schedule throws once the scheduler has been shut down; the failure
                            // is recorded and no retry happens.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        }

        if (!ApartRecibio.notifyPending &&
            !ApartRecibio.lowMemory) {
            PangleAppOpenManager.getInstance().showAd(activity);
        }
    }

    /**
     * Scheduled 15 s after onCreate when analytics exists; it initializes analytics with the
     * application context.
     */
    private void preloadContent() {
        analytics.init(getApplicationContext());
    }

    /**
     * Calls warmUpCustomTabs with the application context. onCreate schedules it only when
     * configureAgain is false.
     */
    private void showLaunchPrompt() {
        CustomTabLauncher.INSTANCE.warmUpCustomTabs(getApplicationContext());
    }

    /**
     * Builds a PushImageTask with the flag passed from onCreate and starts it with execute().
     */
    private void runStartupTask(boolean triggerInterstitial) {
        PushImageTask task = new PushImageTask(
                getApplicationContext(),
                triggerInterstitial
        );

        task.execute();
    }

    /**
     * Runs the sequence below on every resume. The isExitingApp check does not return, so the
     * remaining steps still run after finishScreen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (utils.isExitingApp(this)) {
            appUtils.finishScreen(this);
        }

        // Replays the action saved under wbkmuoXdgoa at most once per instance. The field is
        // emptied before dispatch, so a quick second resume cannot send it again.
        if (pendingAction != null
                && !pendingAction.isEmpty()
                && !handledResume) {
            handledResume = true;

            String action = pendingAction;
            pendingAction = "";

            // When the executor is shut down this returns from onResume, so the banner resume,
            // book sync, search, font and color steps are skipped for that call.
            if (backgroundExecutor.isShutdown()) {
                return;
            }

            backgroundExecutor.execute(() -> openScreen(action));
        }

        if (bannerAdManager != null) {
            bannerAdManager.resume(this);
        }

        // A screen opened from here may have changed lastBook; the list is rescrolled only in that
        // case.
        int bookId = prefs.getInt("lastBook", 0);

        if (currentBook != bookId) {
            currentBook = bookId;

            if (adapter != null && recyclerView != null) {
                // Index of the book within the current tab's list. With cutoffChapter 39: in
                // inegrurPrudenc, book 45 gives 45-39-1 = 5 and a book at or below 39 gives 0; in
                // xgiweySemaia, book 12 gives 11 and a book above 39 gives 0; in any other tab,
                // book 12 gives 11. A stored book of 0 gives -1, which scrollToPosition ignores.
                int index = 0;

                if ("inegrurPrudenc".equals(lastTab)) {
                    if (currentBook > cutoffChapter) {
                        int offset = currentBook - cutoffChapter;
                        index = offset - 1;
                    } else {
                        index = 0;
                    }
                } else if ("xgiweySemaia".equals(lastTab)) {
                    if (currentBook > cutoffChapter) {
                        index = 0;
                    } else {
                        index = currentBook - 1;
                    }
                } else {
                    index = currentBook - 1;
                }

                adapter.setSelectedId(currentBook);
                scrollToPosition(recyclerView, currentBook, index);
            }
        }

        if (prefs != null) {
            // Past searches stored under aservicDiecis feed the search field's suggestion list;
            // the set is copied into a LinkedHashSet before it is turned into an array. A tapped
            // suggestion opens a search through onSearchItemClick.
            Set<String> searchSet = prefs.getStringSet(
                    "aservicDiecis",
                    new LinkedHashSet<>()
            );

            ArrayAdapter<String> searchAdapter = new ArrayAdapter<>(
                    HomeActivity.this,
                    android.R.layout.simple_dropdown_item_1line,
                    new LinkedHashSet<>(searchSet).toArray(new String[0])
            );

            if (searchInput != null) {
                searchInput.setAdapter(searchAdapter);
                searchInput.setOnItemClickListener(
                        (parent, view, position, id) -> onSearchItemClick(parent, view, position, id)
                );
            }

            // defaultPrefs is created here only when the btrescEncomie flag is on and it is still
            // unset.
            if (prefs.getBoolean("btrescEncomie", false)
                    && defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
            }
        }

        String typeName = appUtils.getFontName(appContext);

        // The typeface is reloaded only when the stored font name differs from the cached one. A
        // null typeface leaves the adapter unchanged, but the new name is still cached.
        if (!typeName.equals(fontType)) {
            fontType = typeName;

            Typeface typeface = appUtils.loadTypeface(typeName);

            ThemeItemAdapter current = adapter;

            if (current != null && typeface != null) {
                current.setTypeface(typeface);
            }
        }

        int currentColor = appUtils.getThemeColor(this, "cfundiciViniese");

        // A theme color that differs from the one captured in onCreate means the theme changed
        // while the screen was away, so the activity is rebuilt to restyle every view.
        if (currentColor != textColor) {
            recreate();
        }
    }

    /**
     * Queues loading of the inegrurPrudenc list and records it as the last tab; it does nothing if
     * the executor is shut down. lastTab is set right after queueing, before the list arrives.
     */
    void loadTabNew() {
        if (backgroundExecutor.isShutdown()) {
            return;
        }

        backgroundExecutor.execute(() -> fetchNewItems());
        lastTab = "inegrurPrudenc";
    }

    /**
     * Same pattern as loadTabNew, for the racusadSobacos list.
     */
    void loadTabAll() {
        if (backgroundExecutor.isShutdown()) {
            return;
        }

        backgroundExecutor.execute(() -> fetchAllItems());
        lastTab = "racusadSobacos";
    }

    /**
     * Same pattern as loadTabNew, for the xgiweySemaia list.
     */
    void loadTabOld() {
        if (backgroundExecutor.isShutdown()) {
            return;
        }

        backgroundExecutor.execute(() -> fetchOldItems());
        lastTab = "xgiweySemaia";
    }

    /**
     * Cycles the tabs by key. next goes xgiweySemaia, racusadSobacos, inegrurPrudenc and back
     * again (tab positions 1, 0, 2); prev runs the same cycle in reverse. An unknown direction or
     * lastTab value changes nothing.
     */
    void navigateTab(@NonNull String direction) {
        switch (direction) {
            case "next":
                switch (lastTab) {
                    case "xgiweySemaia":
                        selectTab("racusadSobacos");
                        break;
                    case "racusadSobacos":
                        selectTab("inegrurPrudenc");
                        break;
                    case "inegrurPrudenc":
                        selectTab("xgiweySemaia");
                        break;
                }
                break;
            case "prev":
                switch (lastTab) {
                    case "xgiweySemaia":
                        selectTab("inegrurPrudenc");
                        break;
                    case "inegrurPrudenc":
                        selectTab("racusadSobacos");
                        break;
                    case "racusadSobacos":
                        selectTab("xgiweySemaia");
                        break;
                }
                break;
        }
    }

    /**
     * Selecting a different tab lets TabSelectListener persist and load it; an already selected
     * tab is reloaded here directly. An unknown key maps to position 0.
     */
    private void selectTab(@NonNull String tabKey) {
        if (tabLayout == null) {
            return;
        }

        int targetIndex;

        switch (tabKey) {
            case "inegrurPrudenc":
                targetIndex = 2;
                break;
            case "xgiweySemaia":
                targetIndex = 1;
                break;
            case "racusadSobacos":
            default:
                targetIndex = 0;
                break;
        }

        // The tab is already selected, so no selection event will reload it
        if (tabLayout.getSelectedTabPosition() == targetIndex) {
            switch (targetIndex) {
                case 1:
                    loadTabOld();
                    break;
                case 2:
                    loadTabNew();
                    break;
                case 0:
                default:
                    loadTabAll();
                    break;
            }

            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(targetIndex);

        if (tab != null) {
            tab.select();
        }
    }

    /**
     * openScreen posts here from the background thread, so the activity may have finished by the
     * time this runs.
     */
    private void startActivityIfAlive(Intent intent) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        appUtils.startActivitySafely(this, intent);
    }

    /**
     * Marks bookId selected and scrolls so that the target sits two positions below the first one
     * shown: index 5 scrolls to position 3, and indices 0 to 2 scroll to position 0. A null view
     * or adapter, or a negative index, skips both steps.
     */
    private void scrollToPosition(RecyclerView recyclerView,
                                  int bookId,
                                  int index) {
        if (recyclerView == null
                || adapter == null
                || index < 0) {
            return;
        }

        adapter.setSelectedId(bookId);

        int targetIndex = index;

        // Posting defers the scroll until the view has handled pending work such as the list just
        // set by the show* methods.
        recyclerView.post(() -> {
            LinearLayoutManager linearManager = (GridLayoutManager) recyclerView.getLayoutManager();

            if (linearManager != null) {
                linearManager.scrollToPositionWithOffset(
                        Math.max(0, targetIndex - 2),
                        0
                );
            }
        });
    }

    /**
     * Asks for POST_NOTIFICATIONS through PermissionX and routes the reason, settings and result
     * callbacks to the methods above. It is skipped if the activity is already going away, since
     * it runs after a delay.
     */
    private void requestNotificationPermission() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        PermissionX
                .init(this)
                .permissions(permission.POST_NOTIFICATIONS)
                .onExplainRequestReason(
                        (builder, permissions, alwaysDenied) ->
                                showPermissionRationale(
                                        builder,
                                        permissions,
                                        alwaysDenied
                                )
                )
                .onForwardToSettings(
                        (state, permissions) -> onPermissionDenied(state, permissions)
                )
                .request(
                        (granted, accepted, denied) -> onPermissionResult(granted, accepted, denied)
                );
    }

    private void refreshWidgetOnResume() {
        refreshWidget();
    }

    /**
     * Requests an in-app review through rateDialog, passing the stored rate_nativo value (default
     * 1).
     */
    private void refreshWidget() {
        rateDialog.requestReview(appContext, this, prefs.getInt("rate_nativo", 1));
    }

    /**
     * Runs on the background executor: the list is loaded off the UI thread and applied with
     * runOnUiThread. Any exception is recorded in Crashlytics and the shown list stays as it was.
     */
    private void fetchNewItems() {
        try {
            ArrayList<Verse> list = bibleRepository.loadBooks(
                    appContext,
                    "inegrurPrudenc"
            );

            runOnUiThread(() -> showNewItems(list));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Guarded because the activity, and with it the adapter, may have been destroyed while the
     * list loaded. With cutoffChapter 39, book 45 is placed at index 5.
     */
    private void showNewItems(ArrayList<Verse> list) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        adapter.setItems(list);

        // Books up to the cutoff are not in this list, so it shows the top.
        if (currentBook <= cutoffChapter) {
            scrollToPosition(recyclerView, 0, 0);
            return;
        }

        scrollToPosition(recyclerView, currentBook, currentBook - cutoffChapter - 1);
    }

    /**
     * Same loading pattern as fetchNewItems, for the racusadSobacos list.
     */
    private void fetchAllItems() {
        try {
            ArrayList<Verse> list = bibleRepository.loadBooks(
                    appContext,
                    "racusadSobacos"
            );

            runOnUiThread(() -> showAllItems(list));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Applies the racusadSobacos list with book n at index n-1. When ApartRecibio.promptsDisabled
     * is set, it also reports the activity fully drawn, once per instance.
     */
    private void showAllItems(ArrayList<Verse> list) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        adapter.setItems(list);

        scrollToPosition(recyclerView, currentBook, currentBook - 1);

        if (ApartRecibio.promptsDisabled && !fullyDrawn) {
            fullyDrawn = true;
            reportFullyDrawn();
        }
    }

    /**
     * Same loading pattern as fetchNewItems, for the xgiweySemaia list.
     */
    private void fetchOldItems() {
        try {
            ArrayList<Verse> list = bibleRepository.loadBooks(
                    appContext,
                    "xgiweySemaia"
            );

            runOnUiThread(() -> showOldItems(list));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A book above the cutoff is not in this list, so the list shows the top; otherwise book n
     * sits at index n-1.
     */
    private void showOldItems(ArrayList<Verse> list) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        adapter.setItems(list);

        if (currentBook > cutoffChapter) {
            scrollToPosition(recyclerView, 0, 0);
            return;
        }

        scrollToPosition(recyclerView, currentBook, currentBook - 1);
    }

    /**
     * Runs on the background executor and builds the intent for a stored action key, reading book
     * info and saved lists as needed. An unknown key, or Config without prefs, builds nothing and
     * returns without clearing the stored action. Otherwise the action is cleared in memory and
     * under wbkmuoXdgoa, and the launch is posted to the UI thread.
     */
    private void openScreen(@NonNull String key) {
        Intent intent = null;

        switch (key) {
            case "Verses":
                intent = new Intent(appContext, DefiePerdon.class);
                intent.putExtra("Book", currentBook);

                Verse selectedBook = bibleRepository.getBookInfo(
                        appContext,
                        currentBook
                );

                String bookName = selectedBook != null ? selectedBook.getName() : "";
                intent.putExtra("BookName", bookName);

                // The last chapter read is stored per book name under "last" plus the name; a
                // missing entry gives chapter 1.
                String chapTag = "last" + bookName;
                String chapValueStr = prefs.getString(chapTag, "1");

                int chapNumber = appUtils.parseInt(chapValueStr, 1);
                intent.putExtra("Chap", chapNumber);
                intent.putExtra("Daily", 0);
                intent.putExtra("ChapQuant", selectedBook != null ? selectedBook.getChapterCount() : 0);
                intent.putExtra("Ver", 0);
                intent.putExtra("ahenosDesatar", "lcienciAnatho");
                break;
            case "Chapters":
                intent = new Intent(appContext, MuchosAlguna.class);

                Verse currentBookList = bibleRepository.getBookInfo(
                        appContext,
                        currentBook
                );

                intent.putExtra("Book", currentBook);
                if (currentBookList != null) {
                    intent.putExtra("BookName", currentBookList.getName());
                    intent.putExtra("ChapQuant", currentBookList.getChapterCount());
                }
                intent.putExtra("Daily", 0);
                intent.putExtra("ahenosDesatar", "Main");
                break;
            case "Notes":
                intent = new Intent(appContext, SacandPadres.class);
                break;
            case "Random":
                intent = new Intent(appContext, EsforzMurio.class);
                intent.putExtra("ahenosDesatar", "Random");
                break;
            case "Favorites":
                intent = new Intent(appContext, FavoritesActivity.class);
                break;
            case "High":
                intent = new Intent(appContext, PuestosTrabada.class);
                break;
            case "Search":
                intent = new Intent(appContext, SacrifXpibr.class);
                break;
            case "Daily":
                intent = new Intent(appContext, EsforzMurio.class);

                ArrayList<String> data = appUtils.loadList(
                        appContext,
                        "vjysgvSknoa"
                );

                // A non-empty saved list is read by position: 0 chapter count, 1 verse text, 2
                // book id, 3 book name, 4 verse, 5 chapter, 7 background image; position 6 is not
                // read. An empty list still opens EsforzMurio, without extras.
                if (!data.isEmpty()) {
                    int chapQuant = appUtils.parseInt(data.get(0), 1);

                    int book = appUtils.parseInt(data.get(2), 1);
                    int verse = appUtils.parseInt(data.get(4), 1);
                    int chap = appUtils.parseInt(data.get(5), 1);
                    int img = appUtils.parseInt(data.get(7), 0);

                    String text = data.get(1);
                    String bookNameValue = data.get(3);

                    intent.putExtra("ChapQuant", chapQuant);
                    intent.putExtra("v_text", text);
                    intent.putExtra("b_name", bookNameValue);
                    intent.putExtra("v_number", verse);
                    intent.putExtra("c_number", chap);
                    intent.putExtra("b_id", book);
                    intent.putExtra("imgBg", img);
                    intent.putExtra("ahenosDesatar", "Daily");
                }
                break;
            case "Remember":
                intent = new Intent(appContext, DefiePerdon.class);

                ArrayList<String> rememberData = appUtils.loadList(
                        appContext,
                        "rememberVerse"
                );

                // Uses the same positional layout as the Daily list, without the text or image.
                if (!rememberData.isEmpty()) {
                    int chapQuant = appUtils.parseInt(rememberData.get(0), 1);

                    int book = appUtils.parseInt(rememberData.get(2), 1);
                    int chapter = appUtils.parseInt(rememberData.get(5), 1);
                    int verseNumber = appUtils.parseInt(rememberData.get(4), 1);

                    String bookNameValue = rememberData.get(3);

                    intent.putExtra("Book", book);
                    intent.putExtra("Chap", chapter);
                    intent.putExtra("Ver", verseNumber);
                    intent.putExtra("ChapQuant", chapQuant);
                    intent.putExtra("BookName", bookNameValue);
                    intent.putExtra("Daily", 0);
                    intent.putExtra("ahenosDesatar", "Remember");
                }
                break;
            case "Settings":
                intent = new Intent(appContext, PalomiPrado.class);
                break;
            case "Suscription":
                intent = new Intent(appContext, RecompVeintid.class);
                break;
            case "Config":
                if (prefs == null || prefsEditor == null) {
                    break;
                }

                intent = new Intent(appContext, PalomiPrado.class);

                String bibleGet = prefs.getString("vosfrAmale", "");
                intent.putExtra("ushkgViniere", "iviolePondre");
                intent.putExtra("wbkmuoXdgoaBiblia", bibleGet);

                // Clears vosfrAmale after its value has been copied into the intent; the apply
                // below stores the change.
                prefsEditor.putString("vosfrAmale", "");
                ApartRecibio.configPending = false;
                break;
        }

        if (intent == null) {
            return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        pendingAction = null;

        if (prefsEditor != null) {
            prefsEditor.putString("wbkmuoXdgoa", "");
            prefsEditor.apply();
        }

        Intent target = intent;
        runOnUiThread(() -> startActivityIfAlive(target));
    }

    /**
     * Installs the toolbar as the action bar with a white overflow icon and replaces the title
     * with a StringIds.homeTitle text view. Tapping that title logs an event and opens the rate
     * dialog with adDelay, the rate_nativo value from onCreate.
     */
    private void setupToolbar(int adDelay) {
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(
                    ContextCompat.getColor(
                            HomeActivity.this, android.R.color.white
                    )
            );
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);

            TextView title = findViewById(
                    ViewIds.toolbar_title
            );

            title.setText(appContext.getResources().getString(
                    StringIds.homeTitle
            ));

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (analytics != null) {
                        analytics.logEvent("Home title", "Click", "Play");
                    }

                    rateDialog.showRateDialog(
                            appContext,
                            HomeActivity.this,
                            adDelay
                    );
                }
            });
        }
    }

    /**
     * Posted from onCreate; it attaches the tab, swipe, search and back listeners. The tab
     * listener is added before selectTab(lastTab) so that the restored tab loads through it. The
     * method returns early if the activity is going away or prefsEditor is unset, and then no back
     * callback is registered.
     */
    private void setupListeners(@Nullable ImageView searchButton) {
        if (isFinishing() ||
            isDestroyed() ||
            appContext == null ||
            prefsEditor == null) {
            return;
        }

        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(new TabSelectListener(this));
            selectTab(lastTab);
        }

        recyclerView.setOnTouchListener(
                new SwipeGestureListener(this, this)
        );

        searchInput.setOnEditorActionListener(
                new SearchEditorListener(this)
        );

        if (searchButton != null) {
            searchButton.setOnClickListener(
                    new SearchClickListener(this)
            );
        }

        // Registered against this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        BackPressCallback backPressCallback = new BackPressCallback(this, true);
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    /**
     * Opens a search for the tapped suggestion string.
     */
    private void onSearchItemClick(@NonNull AdapterView<?> parent,
                                   @NonNull View view,
                                   int position,
                                   long id) {
        String query = (String) parent.getItemAtPosition(position);
        appUtils.openSearch(appContext, query);
    }

    /**
     * The store and video items are hidden unless their feature keys str and vid are enabled;
     * modType 2 gives the night item the day-mode title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuIds.homeOptions, menu);

        MenuItem nightItem = menu.findItem(ViewIds.nightMode);
        MenuItem storeItem = menu.findItem(ViewIds.store);
        MenuItem videoItem = menu.findItem(ViewIds.video);

        if (!utils.isFeatureEnabled(appContext, "str")) {
            storeItem.setVisible(false);
        }

        if (!utils.isFeatureEnabled(appContext, "vid")) {
            videoItem.setVisible(false);
        }

        if (modType == 2) {
            nightItem.setTitle(
                    appContext.getResources().getString(StringIds.dayMode)
            );
        }

        return true;
    }

    /**
     * Handles each menu item and logs an analytics event first when analytics exists. Unrecognized
     * ids fall through, and every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.nightMode) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Night");
            }

            appUtils.toggleNightMode(
                    appContext,
                    modType,
                    "Main"
            );
        } else if (id == ViewIds.favorites) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Favorites");
            }

            Intent i = new Intent(this, FavoritesActivity.class);
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.search_screen) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Search");
            }

            Intent i = new Intent(this, SacrifXpibr.class);
            ApartRecibio.searchQuery = "";
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.remove_ads) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Remove ads");
            }

            // The remove-ads screen opens only when StringIds.c is non-empty.
            if (!appContext.getResources().getString(StringIds.c).isEmpty()) {
                Intent i = new Intent(this, RecompVeintid.class);
                appUtils.startActivitySafely(this, i);
            }
        } else if (id == ViewIds.highlight) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Marked");
            }

            Intent i = new Intent(this, PuestosTrabada.class);
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.notes_list) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Notes");
            }

            Intent i = new Intent(this, SacandPadres.class);
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.random) {

            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Random");
            }

            Intent i = new Intent(this, EsforzMurio.class);
            i.putExtra("ahenosDesatar", "Random");
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.daily) {

            if (analytics != null) {
                analytics.logEvent("Chapter menu", "Click", "Daily");
            }

            ArrayList<String> data = appUtils.loadList(
                    appContext,
                    "vjysgvSknoa"
            );

            // With a saved daily verse, the image screen opens through openVerseImage, using the
            // same positional list layout as openScreen; with none, the random screen opens
            // instead.
            if (!data.isEmpty()) {
                int chapQuant = appUtils.parseInt(data.get(0), 1);

                int book = appUtils.parseInt(data.get(2), 1);
                int verse = appUtils.parseInt(data.get(4), 1);
                int chap = appUtils.parseInt(data.get(5), 1);
                int img = appUtils.parseInt(data.get(7), 0);

                String text = data.get(1);
                String bookNameValue = data.get(3);

                appUtils.openVerseImage(
                        appContext,
                        "Main",
                        chapQuant,
                        text,
                        bookNameValue,
                        verse,
                        chap,
                        book,
                        img
                );
            } else {
                Intent i = new Intent(this, EsforzMurio.class);
                i.putExtra("ahenosDesatar", "Random");
                appUtils.startActivitySafely(this, i);
            }
        } else if (id == ViewIds.share) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Share app");
            }

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    appContext.getResources().getString(
                            StringIds.shareAppSubject
                    )
            );
            // The shared text ends with a store-listing address built from this package name.
            i.putExtra(
                    Intent.EXTRA_TEXT,
                    appContext.getResources().getString(
                            StringIds.shareAppText
                    ) +
                    "\nhttps://play.google.com/store/apps/details?id=" +
                    getApplicationContext().getPackageName()
            );
            i.setType("text/plain");

            startActivity(
                    Intent.createChooser(
                            i,
                            appContext.getResources().getString(StringIds.shareAppChooser)
                    )
            );
        } else if (id == ViewIds.rate) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Rate Us");
            }

            appUtils.openStorePage(appContext);
        } else if (id == ViewIds.feedback) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Feedback");
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[] {
                            appContext.getResources().getString(
                                    StringIds.feedback_email
                            )
                    }
            );
            i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    appContext
                            .getResources()
                            .getString(StringIds.feedback_subject) +
                    ": " +
                    getPackageName()
            );

            // The message/rfc822 type asks the chooser for email apps.
            i.setType("message/rfc822");

            startActivity(
                    Intent.createChooser(
                            i,
                            appContext.getResources().getString(StringIds.feedbackChooser)
                    )
            );
        } else if (id == ViewIds.settings) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Settings");
            }

            Intent i = new Intent(this, PalomiPrado.class);
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.moreApps) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "More apps");
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(
                    Uri.parse(
                            appContext.getResources().getString(
                                    StringIds.moreAppsUrl
                            )
                    )
            );
            appUtils.startActivitySafely(this, i);
        } else if (id == ViewIds.store) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Store");
            }

            appUtils.openSection(appContext, "str");
        } else if (id == ViewIds.video) {

            if (analytics != null) {
                analytics.logEvent("Home menu", "Click", "Video");
            }

            appUtils.openSection(appContext, "vid");
        }

        return true;
    }

    @Override
    public void onPause() {
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    /**
     * onStart also closes the screen when an exit is in progress, before onResume repeats the
     * check.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (utils.isExitingApp(this)) {
            appUtils.finishScreen(this);
        }
    }

    /**
     * Builds the screen in a fixed order. It sends the user to the splash screen if the app has
     * not started, then reads saved state and runs the launch-source path (run count, notification
     * permission, rate prompt). Next it sets up the toolbar, list and insets, posts listeners and
     * ad loading, and schedules delayed tasks when ads are allowed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing, nothing is built.
        if (isFinishing()) {
            return;
        }

        // Draws edge to edge; the inset listeners below pad the views instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutIds.activityHome);

        activity = this;

        if (prefs.getBoolean("dmurosNotifi", false)) {
            prefs.edit().putBoolean("dmurosNotifi", false).apply();
            ApartRecibio.notificationShown = false;
            ApartRecibio.notificationOpened = false;
        }

        // Until ApartRecibio.appStarted is set, the home screen hands over to SplashActivity and
        // closes. SINGLE_TOP with CLEAR_TOP reuses a splash instance already on the stack.
        if (!ApartRecibio.appStarted) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            appUtils.startActivitySafely(this, intent);
            appUtils.finishScreen(this);
            return;
        }

        // Parsed with default 39; a value below 30 hides the tab strip.
        String cutoffStr = appContext.getString(StringIds.firstPartBooks);
        cutoffChapter = appUtils.parseInt(cutoffStr, 39);

        tabLayout = activity.findViewById(ViewIds.bookTabs);

        if (tabLayout != null) {
            tabLayout.requestFocus();

            if (cutoffChapter < 30) {
                tabLayout.setVisibility(View.GONE);
            }
        }

        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(
                    this
            );
        }

        // lastBook is 0 when never set, and lastTab defaults to racusadSobacos.
        currentBook = prefs.getInt("lastBook", 0);
        lastTab = prefs.getString("lastTab", "racusadSobacos");

        int numRun = prefs.getInt("numRun", 0);

        modType = prefs.getInt("modType", 1);
        // Screen key for onResume to open, empty when none is stored.
        pendingAction = prefs.getString("wbkmuoXdgoa", "");

        int reviewState = prefs.getInt("mpensadJeremiNow", 0);

        int rateNative = prefs.getInt(
                "rate_nativo",
                appUtils.parseInt(
                        appContext.getString(StringIds.rateDefault),
                        1
                )
        );

        isFinished = prefs.getBoolean("finnumStjkn", false);
        noBanner = prefs.getBoolean("noBanner", false);
        fontType = defaultPrefs.getString("pref_font_type", "default");

        // Seeds pref_bibles from StringIds.defaultBibles when it is empty.
        if (defaultPrefs.getString("pref_bibles", "").isEmpty()) {
            defaultPrefs.edit()
                    .putString("pref_bibles", appContext.getResources().getString(StringIds.defaultBibles))
                    .apply();
        }

        // prefsEditor exists from here on; setupListeners and openScreen depend on it.
        prefsEditor = prefs.edit();

        // Theme colors are looked up by key. textColor tints the search icon, list and app bar,
        // and onResume compares against it.
        textColor = appUtils.getThemeColor(this, "cfundiciViniese");
        int linkColor = appUtils.getThemeColor(this, "chonrareProferi");

        ImageView searchIcon = findViewById(ViewIds.search_button);
        searchInput = findViewById(ViewIds.searchInput);

        if (searchIcon != null) {
            searchIcon.setImageTintList(
                    ColorStateList.valueOf(textColor)
            );
        }

        Bundle data = getIntent().getExtras();

        // Only non-empty extras are read. A missing ahenosDesatar extra yields an empty string,
        // which the next check replaces with the default.
        if (data != null && !data.isEmpty()) {
            launchSource = data.getString("ahenosDesatar", "");
        }

        if (launchSource == null || launchSource.isEmpty()) {
            launchSource = "hhabladoAvergon";
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Home");
        }

        // Only these two launch sources count a run and may ask for notifications or a rating.
        if (launchSource.equals("vsenoraVestid")
                || launchSource.equals("ncorniPreval")) {

            numRun += 1;
            prefs.edit().putInt("numRun", numRun).apply();

            // No request is needed when prompts are disabled, the device is below API 33
            // (TIRAMISU) or the permission is already held; a due review is queued instead.
            if (ApartRecibio.promptsDisabled
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || PermissionX.isGranted(
                    appContext,
                    permission.POST_NOTIFICATIONS
            )) {
                if (utils.isReviewDue(appContext)
                        && !backgroundExecutor.isShutdown()) {
                    backgroundExecutor.execute(() -> refreshWidgetOnResume());
                }
            } else {
                int denials = prefs.getInt("boyereiPrescr", 0);
                int refusals = prefs.getInt("imorabaCamina", 0);

                // Asks again only while boyereiPrescr is at most 2 and imorabaCamina at most 3;
                // for example, a third refusal brings boyereiPrescr to 3 and stops further
                // requests. The delay is 2000 ms with lowMemory and 500 ms otherwise.
                if (denials <= 2 && refusals <= 3) {
                    long delay = ApartRecibio.lowMemory ? 2000L : 500L;

                    new android.os.Handler(android.os.Looper.getMainLooper())
                            .postDelayed(
                                    () -> requestNotificationPermission(),
                                    delay
                            );
                }
            }

            // The prompt is shown only on these launch counts
            boolean scheduleCopy = reviewState == 0
                    && !ApartRecibio.promptsDisabled
                    && (numRun == 3
                    || numRun == 5
                    || numRun == 7
                    || numRun == 11
                    || numRun == 15
                    || numRun == 19
                    || numRun == 23
                    || numRun == 27
                    || numRun == 33
                    || numRun == 39
                    || numRun == 45);

            // The rate dialog also needs ads allowed and analytics available; it receives
            // rateNative as its third argument.
            if (scheduleCopy
                    && utils.canShowAds(appContext)
                    && launchSource != null
                    && analytics != null) {
                rateDialog.showRateDialog(appContext, this, rateNative);
            }
        }

        setupToolbar(rateNative);

        recyclerView = findViewById(ViewIds.bookList);
        appUtils.tintRecyclerView(recyclerView, textColor);

        CoordinatorLayout coordinatorLayout = findViewById(ViewIds.coordinator);
        AppBarLayout appBarLayout = findViewById(ViewIds.app_bar);

        if (coordinatorLayout != null) {
            // Left and right padding take the larger of the navigation bar and display cutout
            // insets, so nav 0 and cutout 80 on the left give 80; top and bottom padding stay as
            // they are.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets bars =
                        insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets cutout =
                        insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int left = Math.max(bars.left, cutout.left);
                int right = Math.max(bars.right, cutout.right);
                v.setPadding(left, v.getPaddingTop(), right, v.getPaddingBottom());
                return insets;
            });
        }

        if (recyclerView != null) {
            // Two columns in landscape, one otherwise.
            int spanCount =
                    (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE)
                            ?
                            2
                            : 1;

            GridLayoutManager layoutManager =
                    new GridLayoutManager(this, spanCount);
            recyclerView.setLayoutManager(layoutManager);

            // The adapter starts empty; the loader for the selected tab fills it after
            // setupListeners selects that tab.
            adapter = new ThemeItemAdapter(
                    getLocaleContext(),
                    new ArrayList<>()
            );
            recyclerView.setAdapter(adapter);

            // The list pads its bottom by the navigation bar height and consumes the insets, so
            // its children receive none.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, insets) -> {
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                );
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            appUtils.styleAppBar(appBarLayout, textColor, linkColor);

            // The app bar's top padding follows the status bar height.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> {
                Insets statusBars =
                        insets.getInsets(WindowInsetsCompat.Type.statusBars());

                v.setPadding(
                        v.getPaddingLeft(),
                        statusBars.top,
                        v.getPaddingRight(),
                        v.getPaddingBottom()
                );
                return insets;
            });
        }

        // setupListeners and loadAds run on later main-loop turns, after onCreate has returned, in
        // this order.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(
                () -> setupListeners(searchIcon)
        );

        new android.os.Handler(android.os.Looper.getMainLooper()).post(
                () -> loadAds()
        );

        if (analytics != null) {
            try {
                scheduler.schedule(
                        () -> preloadContent(),
                        15,
                        TimeUnit.SECONDS
                );
            } catch (Exception ignored) {
            }
        }

        // Delayed startup work, only when ads are allowed. configureAgain is true with lowMemory,
        // a failed access check or an app version below 91. When it is false, the launch prompt
        // runs at 15 s and the startup task at 30 s; when it is true, only the startup task runs,
        // at 35 s.
        if (utils.canShowAds(appContext)) {
            int appVersion = utils.getAppVersion(appContext);
            boolean isOldVersion = appVersion < 91;
            boolean showAds = false;

            if (prefs != null) {
                // Reuses ApartRecibio.appStarted once the startup check has run; otherwise
                // AppHelper.verifyAccess decides.
                if (ApartRecibio.startupChecked) {
                    showAds = ApartRecibio.appStarted;
                } else {
                    showAds = AppHelper.INSTANCE
                            .verifyAccess(appContext, prefs, false);
                }
            }

            boolean configureAgain =
                    ApartRecibio.lowMemory
                            || !showAds
                            || isOldVersion;

            int nativeCloseIcon = configureAgain ? 20 : 15;

            if (!configureAgain) {
                try {
                    scheduler.schedule(
                            () -> showLaunchPrompt(),
                            nativeCloseIcon,
                            TimeUnit.SECONDS
                    );
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            try {
                scheduler.schedule(
                        () -> runStartupTask(configureAgain),
                        nativeCloseIcon + 15,
                        TimeUnit.SECONDS
                );
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Later getIntent calls see the new intent, but launchSource, read in onCreate, is not updated
     * here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Releases work and views. The background executor finishes tasks already queued, while the
     * scheduler drops pending ones; queued loads then find the activity destroyed and skip their
     * UI step. Ad resources are destroyed only when finishing, not when the activity is recreated.
     * The stored action is cleared and isExitApp is reset to false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }

        if (isFinishing()) {
            if (bannerAdManager != null) {
                bannerAdManager.destroy(activity, adController, adManager, bannerAdManager);
            }
        }

        pendingAction = null;

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (adapter != null) {
            adapter = null;
        }

        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }

        if (prefs != null && prefsEditor != null) {
            prefsEditor.putString("wbkmuoXdgoa", "");
            prefsEditor.putBoolean("isExitApp", false);
            prefsEditor.apply();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each time the window gains focus, the status bar is given light icons (non-light
     * appearance); any failure is ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(getWindow(),
                            getWindow().getDecorView());
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Restores pendingAction from the saved state under wbkmuoXdgoa, or an empty string when
     * absent; handledResume is left as it is.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        pendingAction = state.getString("wbkmuoXdgoa", "");
    }
}
