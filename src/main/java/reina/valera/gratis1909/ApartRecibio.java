/*
 * Android Application subclass that keeps process-wide state in static fields, opens Realm
 * databases by name, and starts the network, ad, consent and WebView setup. onCreate fills the
 * defaults, reads the "oocsmeSubia" preferences, initializes Realm and queues background work on
 * the shared executor. The one-time setup in initSdk is posted to the main looper, either from
 * initOnForeground when the process starts in the foreground or from the first activity resume. It
 * is guarded by setupDone. initSdk registers a NetworkMonitor whose callback, onDelayedStart,
 * notifies the weakly held Refreshable listeners and schedules ad loads.
 */
package reina.valera.gratis1909;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.IntegerIds;
import app.StringIds;

import com.google.firebase.FirebaseApp;

import base.BaseApplication;

import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;
import reina.valera.gratis1909.splash.SplashActivity;

import app.core.AppHelper;
import app.core.NetworkMonitor;
import com.android.volley.toolbox.Volley;
import app.core.SpeedProbe;

import app.ads.AdController;
import app.ads.AppUtils;
import app.ads.BannerAdManager;
import app.ads.ProgressWidgetUpdater;

import com.android.volley.RequestQueue;

public class ApartRecibio extends BaseApplication {
    public static volatile boolean sessionActive;
    public static BillingClient billingClient;
    public static volatile boolean appVisible;
    /**
     * Volley queue built on the executor inside initSdk. It is null until that task has run, so
     * getConfig callers must handle null.
     */
    private static volatile RequestQueue config;
    public static volatile boolean restoreDone;
    public static int[] sampleIds;
    public static volatile boolean hasSecondaryRealm;
    public static volatile boolean extrasEnabled;
    /**
     * Loaded from the "finnumStjkn" preference in onCreate. While it is true, every ad path in
     * this class (banner, ad load, notice) is skipped and adsAllowed is set false.
     */
    private static volatile boolean disabled;
    public static volatile boolean syncActive;
    /**
     * Guards initSdk so it runs once. Both setup paths post to the main looper and initSdk runs to
     * completion there, so a second queued call sees true and does nothing.
     */
    private static volatile boolean setupDone;
    public static volatile boolean downloadActive;
    public static volatile boolean featureEnabled;
    public static volatile boolean resourceConfigured;
    public static volatile boolean readerOpen;
    public static volatile boolean searchActive;
    public static volatile boolean playbackActive;
    public static volatile boolean themeChanged;
    public static volatile boolean notifyPending;
    public static volatile boolean fontChanged;
    public static volatile boolean loadBlocked;
    public static volatile boolean loadPaused;
    public static volatile boolean layoutChanged;
    public static volatile boolean noticeShown;
    public static volatile boolean bookmarksChanged;
    public static volatile boolean notesChanged;
    public static volatile boolean highlightsChanged;
    public static volatile boolean historyChanged;
    public static volatile boolean plansChanged;
    public static volatile boolean reminderChanged;
    public static volatile boolean listenersReady;
    public static volatile boolean shareOpen;
    public static volatile boolean dialogOpen;
    private static Context appContext;
    public static volatile boolean menuOpen;
    private static Application application;
    public static volatile boolean lowMemory;
    public static volatile boolean offlineMode;
    public static volatile int pageIndex;
    public static volatile boolean webViewWarmed;
    public static volatile int tabIndex;
    public static volatile boolean reviewAsked;
    public static volatile int consentStatus;
    /**
     * Passed to BannerAdManager.scheduleAdLoad in onDelayedStart. onCreate sets it to 5000 for
     * each new process.
     */
    public static volatile int timeoutMs;
    public static volatile int retryCount;
    public static volatile int launchCount;
    public static volatile long lastSyncTime;
    public static volatile int errorCount;
    public static volatile long lastOpenTime;
    public static volatile long lastCloseTime;
    public static volatile long lastAdTime;
    public static volatile long lastCheckTime;
    public static volatile long lastSaveTime;
    public static WeakReference activityRef;
    public static String selectedText;
    public static String pendingQuery;
    public static String pendingLink;
    /**
     * getRealm returns null for a name whose configuration is still null, so callers must expect
     * null until these are set.
     */
    public static volatile RealmConfiguration defaultRealm;
    public static volatile RealmConfiguration secondaryRealm;
    public static volatile RealmConfiguration userRealm;
    public static volatile RealmConfiguration dailyRealm;
    public static volatile RealmConfiguration extrasRealm;
    public static volatile boolean startupDone;
    /**
     * Cached pool with no fixed size. Tasks queued here can run in parallel and in any order, so
     * initPreferences, initOnForeground and realmManager.initRealms have no ordering between them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    public static Integer[] counters = {0, 0, 0, 0};
    /**
     * Also exposed as chapterCounter, so both names count into the same object.
     */
    public static AtomicInteger startCount = new AtomicInteger(0);
    public static AtomicInteger resumeCount = new AtomicInteger(0);
    public static AtomicInteger activityCount = new AtomicInteger(0);
    public static volatile boolean consentReady = true;
    public static volatile boolean uiEnabled = true;
    public static volatile boolean animationsEnabled = true;
    /**
     * Helper used by getRealm to check and delete realm files, and by onCreate to start
     * initRealms.
     */
    private static final NotoriaPeleth realmManager = NotoriaPeleth.zferiasAvisare;
    public static volatile boolean restartPending = false;
    /**
     * Holds WeakReferences to Refreshable objects, so a screen that never calls removeListener can
     * still be garbage collected. Cleared entries are skipped when notifying.
     */
    private static final List listeners = new ArrayList();
    private NetworkMonitor networkMonitor;
    /**
     * Device queries: Play services, low RAM, and the package cache cleared by the package
     * receiver.
     */
    private final AppUtils status = AppUtils.INSTANCE;

    // Shared state read and written by the screens, the ad managers and the background tasks.
    // Flags start false and numbers 0 unless noted; each is set by the code that owns that state.
    // Access check (BaseActivity): the stored result of verifyAccess, and whether it has run.
    public static volatile boolean accessGranted;
    public static volatile boolean checkStarted;
    public static volatile boolean redirectSuppressed;
    // Set when the launcher screen has run in this process (see onActivityResumed). Screens that
    // find them false were restored without it and go back through the launcher.
    public static volatile boolean appStarted;
    public static volatile boolean appInitialized;
    public static volatile boolean appReady;
    public static volatile boolean sessionStarted;
    public static volatile boolean startupChecked;
    // Launcher: launch gating, setup state and the startup values it loads.
    public static volatile boolean readyToLaunch;
    public static volatile boolean setupCompleted;
    public static volatile boolean launchedByIntent;
    public static volatile boolean skipResumeAction;
    public static volatile boolean configPending;
    public static volatile boolean promptsDisabled;
    public static volatile Object startupConfig;
    // Text-version data: load state (VerseRepository), install and download progress (0-100).
    public static volatile boolean initialized;
    public static volatile boolean initializing;
    public static volatile boolean databaseReady;
    public static volatile boolean extraEntriesEnabled;
    public static volatile boolean languageChanged;
    public static volatile boolean downloadLocked;
    public static volatile boolean downloadRunning;
    public static volatile boolean flagX;
    public static volatile int extractProgress;
    public static volatile int pendingCount;
    public static volatile int dailyPickAttempts;
    public static volatile boolean shuffleEnabled;
    public static volatile boolean shuffleSuppressed;
    public static volatile boolean audioBusy;
    // Search: the last query and its mode (null until the search screen sets "any" or "exact").
    public static volatile String searchQuery = "";
    public static volatile String searchMode;
    public static volatile String searchText = "";
    public static volatile String pendingText = "";
    // Reading screens.
    public static volatile String verseMode = "Daily";
    public static volatile boolean openedDaily;
    public static volatile boolean openedFromNotification;
    public static volatile boolean notificationShown;
    public static volatile boolean notificationOpened;
    public static volatile boolean chapterVisible;
    public static volatile boolean skipVisibilityReset;
    public static volatile boolean commentsAvailable;
    public static volatile boolean commentsDisabled;
    public static volatile boolean internalNavigation;
    public static volatile boolean shortcutPromptShown;
    public static volatile boolean lastBookChecked;
    public static volatile boolean resumingLastBook;
    public static volatile boolean purchaseSucceeded;
    public static volatile boolean slowDevice;
    public static volatile int lastOrientation;
    public static volatile long lastReadTime;
    public static volatile long nextRefreshTime;
    // The reader counts taps with the same app-wide counter as the daily-verse screen.
    public static final AtomicInteger chapterCounter = startCount;
    // Network state: NetworkMonitor reports, SpeedProbe measures.
    public static volatile boolean networkAvailable;
    public static volatile boolean networkStateKnown;
    public static volatile boolean networkFallback;
    public static volatile boolean requireNetwork;
    public static volatile boolean noticeEnabled;
    // Ads: consent, gates, load state and timestamps (ms) of the banner, native, interstitial and
    // app-open managers. Layout modes and heights are in dp.
    public static volatile boolean adConsent;
    public static volatile boolean consentAdsStarted;
    public static volatile boolean consentAdsPending;
    public static volatile boolean adsAllowed;
    public static volatile boolean adsReady;
    public static volatile boolean adsSuppressed;
    public static volatile boolean alwaysShowAds;
    public static volatile boolean adEveryTap;
    public static volatile boolean useAdmob;
    public static volatile boolean adShowing;
    public static volatile boolean adShown;
    public static volatile boolean noAdShown;
    public static volatile boolean adLoaded;
    public static volatile boolean adReloadPending;
    public static volatile boolean adManagerLoading;
    public static volatile boolean adManagerLoaded;
    public static volatile boolean bannerAllowed;
    public static volatile boolean bannerRequested;
    public static volatile boolean bannerShown;
    public static volatile boolean nativeAllowed;
    public static volatile boolean fallbackSuppressed;
    public static volatile boolean flagCached;
    public static volatile boolean cachedFlag;
    public static volatile boolean interBlocked;
    public static volatile boolean skipNextInter;
    public static volatile boolean firstInterShown;
    public static volatile boolean useLoadedInter;
    public static volatile boolean interstitialReady;
    public static volatile boolean interstitialLoaded;
    public static volatile boolean primaryAdReady;
    public static volatile boolean secondaryAdReady;
    public static volatile boolean pangleInitStarted;
    public static volatile boolean pangleInitialized;
    public static volatile boolean appOpenLoading;
    public static volatile boolean appOpenReady;
    public static volatile boolean appOpenHandled;
    public static volatile boolean appOpenManagerCreated;
    public static volatile boolean skipAppOpen;
    public static volatile boolean waitingForAd;
    public static volatile long interstitialLoadTime;
    public static volatile long interstitialLoadedAt;
    public static volatile long admobOpenLoadedAt;
    public static volatile long pangleOpenLoadedAt;
    public static volatile long lastBannerTime;
    public static volatile int displayMode;
    public static volatile int layoutMode;
    public static volatile int mainLayoutMode;
    public static volatile int screenSize;
    public static volatile int screenHeightDp;
    public static volatile int exitAdHeight;
    public static volatile int exitDialogOrientation;

    /**
     * Runs on the executor. It asks for the default user agent off the main thread, then posts
     * destroyWebView to the main looper, because WebView objects must be created on the UI thread.
     * Failures are only reported to Crashlytics.
     */
    private void initWebView(){
        try{
            WebSettings.getDefaultUserAgent(this.getApplicationContext());
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::destroyWebView);
        }catch (Exception exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Because readAgain is false, the XML defaults are written only the first time. Later calls
     * keep the values the user has changed.
     */
    private void initPreferences(){
        PreferenceManager.setDefaultValues(this, IntegerIds.defaultPreferences, false);
    }

    private void setupIfNeeded(SharedPreferences prefs) {
        if (!setupDone) {
            initSdk(prefs);
        }
    }

    /**
     * Runs on the executor. Setup starts here only when the process is in the foreground. A
     * process started in the background, for example by a broadcast, waits for the first
     * onActivityResumed instead.
     */
    private void initOnForeground(SharedPreferences prefs) {
        // 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (getProcessImportance() == 100 && prefs != null) {
            new Handler(Looper.getMainLooper()).post(() -> setupIfNeeded(prefs));
        }
    }

    /**
     * Null is ignored. Registering the same object twice adds two entries, and it is then
     * refreshed twice.
     */
    public static void addListener(Refreshable refreshable) {
        if (refreshable != null) {
            listeners.add(new WeakReference(refreshable));
        }
    }

    /**
     * Maps a name to a configuration: "user" to userRealm, "extras" to extrasRealm (only while
     * extrasEnabled), "daily" to dailyRealm, the secondaryRealmName string to secondaryRealm (only
     * while hasSecondaryRealm), and any other name to defaultRealm. Every route except "user" is
     * marked bundled. Returns null when the configuration is missing, when its file is not ready,
     * or on a caught Realm or null-pointer error. Example: getRealm("daily") before dailyRealm is
     * set returns null. A returned Realm is thread-confined and must be closed by the caller.
     */
    public static Realm getRealm(String str) {
        if (str == null) {
            return null;
        }
        try {
            RealmConfiguration configuration;
            boolean bundled;
            if (str.equals("user")) {
                if (userRealm == null) {
                    return null;
                }
                configuration = userRealm;
                bundled = false;
            } else {
                if (str.equals("extras")) {
                    if (!extrasEnabled || extrasRealm == null) {
                        return null;
                    }
                    configuration = extrasRealm;
                } else if (str.equals("daily")) {
                    if (dailyRealm == null) {
                        return null;
                    }
                    configuration = dailyRealm;
                } else if (str.equals(appContext.getResources().getString(StringIds.secondaryRealmName))) {
                    if (!hasSecondaryRealm || secondaryRealm == null) {
                        return null;
                    }
                    configuration = secondaryRealm;
                } else {
                    if (defaultRealm == null) {
                        return null;
                    }
                    configuration = defaultRealm;
                }
                bundled = true;
            }
            // If the file is not ready, only the non-bundled user realm has its files deleted.
            // Bundled realms are left on disk and the call simply returns null.
            if (!realmManager.isRealmFileReady(configuration, bundled)) {
                if (!bundled) {
                    realmManager.deleteRealmAndFiles(configuration);
                }
                return null;
            }
            return Realm.getInstance(configuration);
        } catch (NullPointerException | RealmFileException | IllegalStateException | RealmError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * getMyMemoryState fills in the importance of the calling process. initOnForeground compares
     * it with 100 (IMPORTANCE_FOREGROUND).
     */
    public static int getProcessImportance() {
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        return runningAppProcessInfo.importance;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * True when the referent has been collected or is the very same object (identity, not equals).
     * removeListener therefore removes the given listener and prunes dead entries in one pass.
     */
    public static boolean isStaleListener(Refreshable refreshable, WeakReference weakReference) {
        return weakReference.get() == null || weakReference.get() == refreshable;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void removeListener(Refreshable refreshable) {
        listeners.removeIf(reference -> isStaleListener(refreshable, (WeakReference) reference));
    }

    /**
     * Fallback for API levels below P, which lack Application.getProcessName. It scans the running
     * processes for this pid and returns null when none matches or the service is unavailable.
     * "activity" is the value of Context.ACTIVITY_SERVICE.
     */
    public static String getCurrentProcessName(Context context){
        if (context == null){
            return null;
        }
        android.app.ActivityManager manager = (ActivityManager)context.getSystemService("activity");
        if (manager != null && manager.getRunningAppProcesses() != null){
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()){
                if (info != null && (info.pid == android.os.Process.myPid())){
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * One-time setup, always run on the main thread. It registers the network monitor, configures
     * WebView per process, settles consent, starts ad loading, creates the Volley queue, listens
     * for package changes and schedules the widget update.
     */
    private void initSdk(SharedPreferences prefs) {
        this.networkMonitor = new NetworkMonitor(this.getApplicationContext(), () -> {
            this.onDelayedStart();
        });
        this.networkMonitor.register();
        String currentProcessName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : getCurrentProcessName(this);
        // From P, processes may not share a WebView data directory. Each secondary process gets
        // its own suffix, and this must happen before any WebView use in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && currentProcessName != null&& !getPackageName().equals(currentProcessName)) {
            WebView.setDataDirectorySuffix(currentProcessName);
        }
        // Only the main process warms up WebView. A null process name (lookup failed) skips it.
        if(this.getPackageName().equals(currentProcessName)){
            executor.execute(() -> this.initWebView());
        }
        boolean consentRequired = AppHelper.requiresConsent(appContext);
        if (prefs != null) {
            // When consent is not required, status 1 is stored and used. Otherwise the stored
            // status is read, defaulting to 0, which allows no ads.
            if (!consentRequired) {
                prefs.edit().putInt("consentStatus", 1).apply();
                consentStatus = 1;
            } else {
                consentStatus = prefs.getInt("consentStatus", 0);
            }
        }
        // AdMob is the primary network where Play services are there; Pangle serves otherwise.
        featureEnabled = useAdmob = status.hasPlayServices(appContext);
        // Statuses 1 and 3 allow ads (unless they are removed). When prefs is null, the value
        // stays 0 from onCreate and no ad loading starts here.
        if (consentStatus == 3 || consentStatus == 1) {
            consentReady = true;
            adsAllowed = !disabled;
            // Ad loading starts only in the main process, so secondary processes never create ad
            // managers. A null process name also skips it.
            if (currentProcessName != null && currentProcessName.equals(appContext.getPackageName()) && !disabled) {
                executor.execute(() -> BannerAdManager.getInstance().startAdLoading(appContext));
            }
        }
        // The stored "dmurosNotifi" flag can only turn notifyPending on here. It never clears it.
        if (prefs != null ? prefs.getBoolean("dmurosNotifi", false) : false) {
            notifyPending = true;
        }
        executor.execute(() -> config = Volley.newRequestQueue(appContext));
        // On low-RAM devices Firebase data collection is left at its default rather than enabled.
        if (!lowMemory) {
            new Handler(Looper.getMainLooper()).post(() -> FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true));
        }
        // For "package:" intents, the scheme-specific part is the package name. The cached entry
        // for an installed or removed package is dropped so the next lookup is fresh.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String schemeSpecificPart;
                if (intent != null && intent.getData() != null && (schemeSpecificPart = intent.getData().getSchemeSpecificPart()) != null) {
                    status.removePackageCache(schemeSpecificPart);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
        // Set before the delayed post, so the 120000 ms (two minute) widget update is scheduled
        // only by the run that completes setup.
        setupDone = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ProgressWidgetUpdater.INSTANCE.scheduleProgressUpdate(appContext);
        }, 120000L);
    }

    /**
     * Depends on appContext, so it may only be called after onCreate. The result ends with a
     * separator, so callers append file names directly.
     */
    public static String getFilesDirPath() {
        return appContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * The folder that holds the text versions: the downloaded and installed zips and their realm
     * files, all in the app's own files folder (getFilesDirPath). With a trailing separator.
     */
    public static String getStorageDir() {
        return getFilesDirPath();
    }

    public static RequestQueue getConfig() {
        return config;
    }

    /**
     * Shows the app-open ad only when Play services are present (featureEnabled), ads are not
     * disabled, and noticeShown has been set elsewhere.
     */
    private void maybeShowNotice() {
        if (ApartRecibio.featureEnabled && !disabled) {
            if (noticeShown) {
                AdController.getInstance().showAppOpen(getApplicationContext(), this.getString(StringIds.noticeId));
            }
        }
    }

    /**
     * Callback given to NetworkMonitor in initSdk. It may run more than once, and each run repeats
     * the probe, the listener refresh and the ad scheduling.
     */
    private void onDelayedStart() {
        SpeedProbe.startProbe();
        listenersReady = true;
        // The banner is scheduled only when the featureId resource is non-empty and the ad SDK has
        // not reported ready.
        if (resourceConfigured && !AdController.sdkReady.get() && !disabled)
        {
            BannerAdManager.getInstance().scheduleBannerLoad(
                this.getApplicationContext(), 50);
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> maybeShowNotice(), 5000L);
        // Iterate over a copy so listeners may unregister while being notified
        for (Object item : new ArrayList(listeners)) {
            Refreshable listener = (Refreshable) ((WeakReference) item).get();
            if (listener != null) {
                listener.refresh();
            }
        }

        // Ads load only when neither loadBlocked nor loadPaused is set and ads are not disabled.
        boolean isClean = !loadBlocked;
        if (isClean) {
            isClean = !loadPaused;
        }
        if (isClean && !disabled) {
            BannerAdManager.getInstance().scheduleAdLoad(
                    appContext, ApartRecibio.timeoutMs);

        }

    }

    /**
     * Posted to the main thread by initWebView. Creating one WebView loads the WebView
     * implementation into the process, so later WebViews start faster. webViewWarmed is set only
     * if construction and destroy both succeed.
     */
    private void destroyWebView()
    {
        try{
            (new WebView(this.getApplicationContext())).destroy();
            webViewWarmed = true;
        }catch (Exception exception){
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApartRecibio.timeoutMs = 5000;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // appContext and application are assigned before any executor task is queued, because
        // those tasks and initSdk read them.
        appContext = getApplicationContext();
        ApartRecibio.application = this;
        // Reset to 0 (no ad consent) for each process. initSdk later replaces it from the
        // preferences.
        ApartRecibio.consentStatus = 0;
        ApartRecibio.disabled = false;
        ApartRecibio.lowMemory = status.isLowRamDevice(this);
        // The only speed measure of the device: a low-RAM one gets the reader's longer delays.
        ApartRecibio.slowDevice = ApartRecibio.lowMemory;
        Executor executor = ApartRecibio.executor;
        executor.execute(() -> initPreferences());
        FirebaseApp.initializeApp(this);
        // disabled and the night mode are read here, after initOnForeground is queued. Setup still
        // sees them because initOnForeground posts to the main looper, which runs only after
        // onCreate returns.
        SharedPreferences prefs = ApartRecibio.appContext.getSharedPreferences("oocsmeSubia", Context.MODE_PRIVATE);
        executor.execute(() -> initOnForeground(prefs));
        if (prefs != null) {
            // Default 1 is AppCompatDelegate.MODE_NIGHT_NO, the light theme.
            AppCompatDelegate.setDefaultNightMode(prefs.getInt("modType", 1));
            disabled = prefs.getBoolean("finnumStjkn", false);
        }
        // A non-empty featureId resource enables banner scheduling in onDelayedStart and
        // onActivityResumed.
        if (!appContext.getResources().getString(StringIds.featureId).isEmpty()) {
            ApartRecibio.resourceConfigured = true;
        }
        // Realm must be initialized before realmManager.initRealms below. If it fails, the process
        // exits instead of running without storage.
        try {
            Realm.init(ApartRecibio.appContext);
        } catch (RuntimeException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            System.exit(0);
            return;
        }
        // Realm configuration setup runs in the background, so onCreate does not wait for it.
        // getRealm may return null until it completes.
        executor.execute(() -> realmManager.initRealms(appContext));
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Same guard as setupIfNeeded, used on activity resume.
            private void initSdkOnResume(SharedPreferences prefs) {
                if (!setupDone) {
                    initSdk(prefs);
                }
            }

            private void scheduleBannerOnResume() {
                BannerAdManager.getInstance().scheduleBannerLoad(getApplicationContext(), 50);
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {
                // The launcher has run in this process, so the screens it leads to may start.
                if (activity instanceof SplashActivity) {
                    appStarted = appInitialized = appReady = true;
                }
                // Retried on each resume until setup has completed, so a process that started in
                // the background still gets set up once a screen appears.
                if (!setupDone) {
                    new Handler(Looper.getMainLooper()).post(() -> initSdkOnResume(prefs));
                }
                // Rescheduled on every resume for as long as the ad SDK is not ready.
                if (ApartRecibio.resourceConfigured && !AdController.sdkReady.get() && !disabled) {
                    new Handler(Looper.getMainLooper()).post(this::scheduleBannerOnResume);
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Unregisters the monitor only if onTrimMemory has not already released it.
        if (networkMonitor != null) {
            networkMonitor.unregister();
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            super.onTrimMemory(level);
        } catch (Exception ignored) {}
        // 80 is TRIM_MEMORY_COMPLETE
        if (level >= 80) {
            NetworkMonitor netMgr = this.networkMonitor;
            if (netMgr != null) {
                netMgr.unregister();
                this.networkMonitor = null;
            }
        }
    }

    /**
     * Implemented by objects that want onDelayedStart's notification. Register with addListener
     * and unregister with removeListener.
     */
    public interface Refreshable {
        void refresh();
    }
}
