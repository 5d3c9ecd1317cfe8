/*
 * Holds the system splash screen while startup work runs, then opens HomeActivity, either directly
 * or after an app-open ad. onCreate reads flags from preferences and the launch intent, then
 * runStartupSequence posts a remote config request, may start an ad load, and schedules
 * checkLaunchConditions, which reposts itself through the shared handler until
 * ApartRecibio.readyToLaunch and setup are both set. The config response is handled three seconds
 * after it arrives, on its own executor; it updates splashState and starts an in-app update check
 * whose result can take over the screen. Lifecycle callbacks pause, repost or cancel the one
 * tracked delayed check, and the install referrer may be read on a worker thread after each start.
 */
package reina.valera.gratis1909.splash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Window;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.StringIds;
import app.BaseActivity;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.dichosqvax.PushMessagingService;

import app.core.AppHelper;
import app.core.BackgroundTask;
import app.core.BibleDatabaseHelper;

import app.ads.AppOpenAdManager;
import app.ads.PangleAppOpenManager;

import app.model.Verse;

public class SplashActivity extends BaseActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {
    /**
     * Read from preferences in onCreate, except startupHandled, which makes runStartupSequence run
     * once per instance even though both onCreate and onResume can call it.
     */
    private boolean openedFromNotification, dismissOnStart, forceDisplay, startupHandled;
    /**
     * Passed to startUpdateFlowForResult and compared in onActivityResult, so only the update
     * flow's result resets updateStarted.
     */
    private final int updateRequestCode = 185842347;
    private AppUpdateManager updateManager;
    /**
     * The queue is static and comes from ApartRecibio, so it outlives this activity.
     */
    private static RequestQueue requestQueue;
    /**
     * Written on the executor thread in processCode and read on the main thread; volatile makes
     * the new value visible there. 0 makes a failed check set readyToLaunch at once, and only 1
     * lets showAdThenLaunch show an ad.
     */
    private volatile int splashState = 1;
    /**
     * The splash keep-on-screen condition reads this; the splash stays up until launchMainActivity
     * or the update flow sets it to false.
     */
    private final AtomicBoolean splashPending = new AtomicBoolean(true);
    /**
     * Counts failed launch checks while splashState is not 0; after the third failure
     * readyToLaunch is forced true.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Non-null while an app-open ad is being shown; onResume skips handleResume while it is set.
     */
    private AppOpenAdManager.DismissCallback interstitialCallback;
    private InstallReferrerClient referrerClient;
    private boolean referrerConnecting, updatePending = false, updateStarted;
    private Handler handler;
    /**
     * The most recently posted launch check, kept so pause, stop and destroy can remove it. It is
     * nulled when it runs, and a newer scheduleCheck overwrites it, so only the last one posted
     * can be removed.
     */
    private Runnable delayedRunnable;
    /**
     * Set only when onPause actually removed a pending check, so onResume reposts it with a
     * one-second delay.
     */
    private boolean checkPaused;
    /**
     * Filled from the "ahenosDesatar" extra; the value "Daily" keeps runStartupSequence from
     * starting an ad.
     */
    private String launchSource = "";

    /**
     * Runs fifteen seconds after the config request is queued; it fetches the push token and then
     * shuts down the executor that called it, so that executor's thread can end.
     */
    private void cleanupService(ScheduledExecutorService service) {
        PushMessagingService.fetchToken(this.getApplicationContext());
        service.shutdown();
    }

    /**
     * Called 500 ms after being posted, so the activity may already be finishing; the guard skips
     * the ad load in that case.
     */
    private void showAd(Activity activity) {
        if (!isFinishing() && !isDestroyed()) {
            AppOpenAdManager.getInstance().loadAdFor(activity);
        }
    }

    /**
     * Runs on its own thread from onCreate and writes the result to a static field on
     * ApartRecibio.
     */
    private void loadConfig() {
        ApartRecibio.startupConfig = utils.loadStartupConfig(activity);
    }

    /**
     * Called on a background thread from onDestroy; a failure to unregister is recorded rather
     * than thrown.
     */
    private void completePendingUpdate(AppUpdateManager m) {
        try {
            m.unregisterListener(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on a worker thread after the referrer service reports code 0. The referrer is stored
     * under "installReferer", and the finally block ends the connection whether the read succeeded
     * or failed.
     */
    private void readInstallReferrer() {
        try {
            ReferrerDetails details = referrerClient.getInstallReferrer();
            if (details != null) {
                String referrer = details.getInstallReferrer();
                if (prefs != null) {
                    prefs.edit().putString("installReferer", referrer).apply();
                }
            }
        } catch (RemoteException | IllegalStateException e) {
            if (analytics != null) {
                analytics.logEvent("Install referer", "Error", String.valueOf(e));
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                referrerClient.endConnection();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on a new thread from onStart. referrerConnecting is set only if startConnection
     * returned without throwing, and onInstallReferrerSetupFinished ignores callbacks until it is
     * set.
     */
    private void startReferrerConnection() {
        if (utils.shouldCheckReferrer(this.getApplicationContext())) {
            referrerClient = InstallReferrerClient.newBuilder(this.getApplicationContext()).build();
            try {
                referrerClient.startConnection(this);
                referrerConnecting = true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                if (analytics != null) {
                    analytics.logEvent("Referer", "Error", e.getMessage());
                }
            }
        }
    }

    /**
     * Decides each tick whether to leave the splash. Launching needs readyToLaunch plus either
     * forceDisplay or a completed setup; otherwise the method reposts itself.
     */
    private void checkLaunchConditions() {
        if (dismissOnStart) {
            ApartRecibio.readyToLaunch = true;
        }
        // Before launching, this may start the one-time database step and the repository init,
        // depending on the preference flags below.
        if ((forceDisplay || ApartRecibio.setupCompleted) && ApartRecibio.readyToLaunch) {
            if (this.prefs != null) {
                if (!this.prefs.getBoolean("ibabilZaheri", false)) {
                    this.ensureDatabase();
                }
                // Init runs when "vjysgvSknoa" is empty or "zsirviSegun" is not.
                if (this.prefs.getString("vjysgvSknoa", "").isEmpty() || !prefs.getString("zsirviSegun", "").isEmpty()) {
                    this.repository.startInit(activity, prefs);
                }
            }
            // Launches opened through the notification or dismissOnStart flags skip the ad path.
            if (!dismissOnStart && !openedFromNotification) {
                this.showAdThenLaunch();
            } else {
                this.launchMainActivity();
            }
        } else {
            // When splashState is 0, readyToLaunch is set on the first failed check. Otherwise it
            // takes three failures, since the count is checked after incrementing.
            if (splashState != 0) {
                if (retryCount.incrementAndGet() > 2) {
                    ApartRecibio.readyToLaunch = true;
                }
            } else {
                ApartRecibio.readyToLaunch = true;
            }
            if (!isFinishing() && !isDestroyed()) {
                // The delay shrinks with the count but stays at least 1000 ms. With count 0
                // (splashState 0) it is 2000; with count 1 it is 2000 − 1000 = 1000; with count 2
                // it is max(1000, 0) = 1000.
                this.scheduleCheck(Math.max(1000, 2000 - retryCount.get() * 1000));
            }
        }
    }

    private void showAdThenLaunch() {
        final Application app = getApplication();
        // An ad is shown only when splashState is 1 and the ad manager has reported one ready;
        // otherwise launch is immediate.
        if (splashState == 1 && ApartRecibio.appOpenReady) {
            // Without ApartRecibio there is no ad flow, so the app goes straight to
            // HomeActivity.
            if (!(app instanceof ApartRecibio)) {
                launchMainActivity();
                return;
            }
            interstitialCallback = new AppOpenAdManager.DismissCallback() {
                @Override
                public void onComplete() {
                    SplashActivity.this.launchMainActivity();
                    // Cleared after the ad so a later pass through the splash does not launch
                    // without waiting again.
                    ApartRecibio.readyToLaunch = false;
                    interstitialCallback = null;
                }
            };
            AppOpenAdManager.getInstance().show(interstitialCallback);
        } else {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        // Cleared before the finishing check, so the system splash is released even if no activity
        // is started.
        splashPending.set(false);
        if (!isFinishing() && !isDestroyed()) {
            // Both ad managers drop any loaded ad, so none is shown over HomeActivity.
            AppOpenAdManager.getInstance().clearAd();
            PangleAppOpenManager.getInstance().clearAd();
            Intent i = new Intent(this, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity instead of stacking a new
            // one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This is the same extra key that onCreate reads into launchSource.
            i.putExtra("ahenosDesatar", "vsenoraVestid");
            helper.launch(this, i);
            helper.finishActivity(this);
        }
    }

    /**
     * Builds the config POST. Its body is a single "request" field built by utils at send time in
     * getParams.
     */
    private StringRequest buildJsonRequest(String url) {
        StringRequest getRegionRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            private void process(String code, ScheduledExecutorService service) {
                try {
                    // Reinterprets text that was decoded as ISO-8859-1 as UTF-8. For example, "Ã©"
                    // is encoded to %C3%A9 and then decoded as UTF-8 to "é". A "+" survives the
                    // round trip because URLEncoder turns it into %2B.
                    String decodedResponse = URLDecoder.decode(URLEncoder.encode(code, "iso8859-1"), "UTF-8");
                    processCode(decodedResponse);
                } catch (UnsupportedEncodingException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    analytics.logEvent("Message", "Error", String.valueOf(e));
                }
                // Each response gets its own executor, and it is shut down after its one task,
                // including when decoding fails.
                service.shutdown();
            }
            @Override
            public void onResponse(String response) {
                final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                // The response is handled three seconds later, off the main thread, so
                // processCode's parseConfig does not run on the UI thread.
                service.schedule(() -> process(response, service), 3, TimeUnit.SECONDS);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only logs, so splashState keeps its preference value and the
                // launch checks continue on their own.
                SplashActivity.this.analytics.logEvent("Json", "Read", "Error: " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("request", utils.encodeRequest(utils.buildRequestData(activity)));
                return params;
            }
        };
        // Volley's timeout starts at 20 s with two retries and a backoff multiplier of 1, so the
        // timeout doubles on each retry: 20000, 40000, then 80000 ms.
        getRegionRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1));
        // The class tag lets onDestroy cancel this request with cancelAll.
        getRegionRequest.setTag(SplashActivity.class);
        getRegionRequest.setShouldCache(false);
        return getRegionRequest;
    }

    private void scheduleCheck(int delay) {
        // The runnable nulls the field before checking, so a check that reposts itself stores its
        // new runnable.
        handler.postDelayed(delayedRunnable = () -> {
            delayedRunnable = null;
            checkLaunchConditions();
        }, delay);
    }

    private void handleDeepLink(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                // Only links whose scheme equals the package name and whose host is "R" are used,
                // for example <package>://R?B=1&C=3.
                if (scheme != null && scheme.equals(getPackageName())) {
                    String host = data.getHost();
                    if (host != null && host.equals("R")) {
                        rememberVerseFromUri(data);
                    }
                }
            }
        }
    }

    private void processCode(String code) {
        // The update check is queued to the UI thread before parseConfig returns, so it may run
        // before or after splashState changes.
        runOnUiThread(() -> startUpdateCheck());
        splashState = utils.parseConfig(activity, code, prefs, analytics);
    }

    private void rememberVerseFromUri(Uri data) {
        String bookParam = data.getQueryParameter("B");
        String chapterParam = data.getQueryParameter("C");
        if (bookParam != null && chapterParam != null) {
            int book = helper.parseInt(bookParam, 0);
            int chapter = helper.parseInt(chapterParam, 0);
            // Missing or non-numeric B or C values parse to 0 and are ignored here.
            if (book > 0 && chapter > 0) {
                Verse bookData = repository.getBookInfo(activity, book);
                if (bookData != null) {
                    String bookShortName = bookData.getName();
                    int bookFlag = bookData.getFlag();
                    int maxChapter = bookData.getChapterCount();
                    // A chapter past the book's end falls back to 1. With 50 chapters, C=60 gives
                    // 1 and C=3 stays 3; when the count is 0, C is kept as given.
                    int boundedChapter = maxChapter > 0 && chapter > maxChapter ? 1 : chapter;
                    String verseText = " ";
                    // Eight pipe-separated fields with the verse fixed at 1; book 1, chapter 3, 50
                    // chapters gives "1|flag|3|1| |50|name| ".
                    String cursor = book + "|" + bookFlag + "|" + boundedChapter + "|" + 1 + "|" + verseText + "|" + maxChapter + "|" + bookShortName + "|" + " ";
                    // Setting "wbkmuoXdgoa" here comes after onCreate writes the "Action" extra to
                    // the same key, so a deep link's "Remember" wins.
                    prefs.edit().putString("rememberVerse", cursor).putString("wbkmuoXdgoa", "Remember").apply();
                }
            }
        }
    }

    private void startUpdateCheck() {
        if (!isFinishing() && !isDestroyed()) {
            // Creating the update manager and requesting update info happen off the main thread;
            // the result is posted back to the main looper in dispatchUpdateTask.
            new Thread(() -> fetchUpdateManager()).start();
        }
    }

    private void runStartupSequence() {
        if (startupHandled) {
            return;
        }
        startupHandled = true;
        // Resetting the counter keeps onResume from calling handleResume until onStop sets it to 1
        // again.
        ApartRecibio.resumeCount.set(0);
        // With dismissOnStart, the first check comes after one second; otherwise the two-second
        // check below is posted instead.
        if (dismissOnStart && !updateStarted) {
            scheduleCheck(1000);
        }
        if (utils.isNetworkAvailable(this)) {
            utils.prepareRequest(activity);
            utils.initBillingClient(activity);
            // The URL is the jsonBaseUrl string resource followed by the package name and ".json".
            StringRequest stringRequest = buildJsonRequest(getResources().getString(StringIds.jsonBaseUrl) + getPackageName() + ".json");
            // Stored in the static field so onDestroy can cancel this request by tag.
            requestQueue = ApartRecibio.getConfig();
            if (requestQueue != null) {
                requestQueue.add(stringRequest);
            }
            try {
                final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.schedule(() -> cleanupService(service), 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (!updateStarted && !dismissOnStart) {
            scheduleCheck(2000);
        }
        // An ad load starts only on a fresh splash with no ad showing, a nonzero splashState,
        // neither skip flag, ads allowed, not low memory unless forced, and a launch source other
        // than "Daily".
        if (!ApartRecibio.readyToLaunch && !ApartRecibio.adShowing && splashState != 0 && !dismissOnStart && !openedFromNotification && ApartRecibio.adsAllowed && (!ApartRecibio.lowMemory || forceDisplay) && !launchSource.equals("Daily")) {
            if (ApartRecibio.featureEnabled && !ApartRecibio.adsSuppressed) {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(() -> showAd(SplashActivity.this), 500);
            } else if (!ApartRecibio.featureEnabled && !ApartRecibio.adsSuppressed && ApartRecibio.pangleInitStarted && ApartRecibio.pangleInitialized) {
                PangleAppOpenManager.getInstance().setActivity(this);
                PangleAppOpenManager.getInstance().loadAd(activity);
            }
        } else if (!ApartRecibio.readyToLaunch && !ApartRecibio.adShowing) {
            ApartRecibio.readyToLaunch = true;
        }
    }

    private void ensureDatabase() {
        AppHelper appHelper = AppHelper.instance;
        // If no bible db file exists, the flag is set without running the task, so later checks
        // skip this step.
        String dbPath = "data/data/" + ApartRecibio.getAppContext().getPackageName() + "/databases";
        if (!appHelper.fileExists(dbPath, "bible", "db")) {
            if (prefs != null) {
                prefs.edit().putBoolean("ibabilZaheri", true).apply();
            }
            return;
        }
        // The flag is set in the task's finally block, so a migration that throws is recorded and
        // not tried again.
        new DbInitTask().execute();
    }

    private void handleUpdateTask(Task<AppUpdateInfo> task, AppUpdateManager manager) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (task.isSuccessful()) {
            AppUpdateInfo updateInfo = task.getResult();
            // The numbers are Play Core's codes for the availability and the update type, and the
            // same update type is passed to startUpdateFlowForResult.
            if (updateInfo.updateAvailability() == 2 && updateInfo.isUpdateTypeAllowed(1)) {
                try {
                    // Releases the system splash and marks launch as ready so the update flow can
                    // take the screen. updateStarted then keeps onResume and runStartupSequence
                    // from posting checks over it.
                    ApartRecibio.readyToLaunch = true;
                    splashPending.set(false);
                    updateManager = manager;
                    manager.registerListener(this);
                    updatePending = true;
                    updateManager.startUpdateFlowForResult(updateInfo, 1, this, updateRequestCode);
                    updateStarted = true;
                } catch (IntentSender.SendIntentException e) {
                    updateStarted = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                updateStarted = false;
            }
        } else {
            updateStarted = false;
        }
    }

    private void dispatchUpdateTask(AppUpdateManager manager, Task<AppUpdateInfo> task) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Play's completion listener may not run on the UI thread; posting here keeps the state
        // changes and the flow start on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> handleUpdateTask(task, manager));
    }

    private void fetchUpdateManager() {
        try {
            AppUpdateManager manager = AppUpdateManagerFactory.create(getApplicationContext());
            manager.getAppUpdateInfo().addOnCompleteListener((task) -> dispatchUpdateTask(manager, task));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Ignores callbacks from a client that is missing, did not finish starting, or is not
        // ready.
        if (referrerClient == null || !referrerConnecting || !referrerClient.isReady()) {
            return;
        }
        switch (responseCode) {
            case 0:
                // Reading the referrer is a remote call, so it runs off the main thread.
                new Thread(() -> SplashActivity.this.readInstallReferrer()).start();
                break;
            // Codes 1 and 2 close the connection with no read; any other code does nothing.
            case 1:
            case 2:
                try {
                    referrerClient.endConnection();
                } catch (Exception ignored) {
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-OK result from the update flow falls through; it clears updateStarted and
        // rechecks launch after one second.
        if (requestCode != updateRequestCode || resultCode == Activity.RESULT_OK) {
            return;
        }
        updateStarted = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        scheduleCheck(1000);
    }

    @Override
    protected void onCreate(Bundle b) {
        // installSplashScreen is called before super.onCreate, and the window feature is requested
        // before any content is set.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        // The layout is drawn edge to edge and the status bar is hidden while the splash shows.
        controller.hide(WindowInsetsCompat.Type.statusBars());
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(b);
        handler = new Handler(Looper.getMainLooper());
        AtomicBoolean atomicBoolean = splashPending;
        splash.setKeepOnScreenCondition(atomicBoolean::get);
        ApartRecibio.restartPending = false;
        ApartRecibio.resumeCount.set(0);
        int timesApp = prefs.getInt("timesApp", 0) + 1;
        prefs.edit().putInt("timesApp", timesApp).apply();
        // The default comes from a string resource parsed as an int, falling back to 1 if it does
        // not parse.
        splashState = prefs.getInt("splash", helper.parseInt(this.getString(StringIds.defaultSplash), 1));
        dismissOnStart = prefs.getBoolean("finnumStjkn", false);
        openedFromNotification = prefs.getBoolean("dmurosNotifi", false);
        forceDisplay = prefs.getBoolean("ybaculoWynpu", false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ApartRecibio.launchedByIntent = extras.getBoolean("odmpqkDvgr", false);
            String pending = extras.getString("Action", "");
            // Written even when the extra is absent, which overwrites the key with an empty
            // string; handleDeepLink runs afterward and may set it again.
            prefs.edit().putString("wbkmuoXdgoa", pending).apply();
            this.launchSource = extras.getString("ahenosDesatar", "");
        }
        handleDeepLink(getIntent());
        // Low memory suppresses ads unless forceDisplay is set, and suppression marks launch as
        // ready at once.
        ApartRecibio.adsSuppressed = !forceDisplay && ApartRecibio.lowMemory;
        if (ApartRecibio.adsSuppressed) {
            ApartRecibio.readyToLaunch = true;
        }
        if (this.analytics != null) {
            this.analytics.trackScreen(this, "vsenoraVestid");
        }
        new Thread(() -> loadConfig()).start();
        if (forceDisplay || ApartRecibio.setupCompleted) {
            runStartupSequence();
        } else {
            // Without a completed setup, startup waits; onResume runs it once setupCompleted
            // becomes true.
            utils.launchActivity(this, SetupActivity.class);
        }

    }
    /**
     * One-time notes migration on the bundled database. It is static, so it holds no reference to
     * the activity.
     */
    private static class DbInitTask extends BackgroundTask<Void> {
        @Override
        protected Void doInBackground(Void param) {
            // The worker thread gets a Looper only if it has none, since Looper.prepare throws
            // when one already exists.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            try {
                BibleDatabaseHelper.instance.open();
                BibleDatabaseHelper.instance.migrateNotes();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                // The database is closed and the flag set even when open or migration throws, so
                // the step is not repeated.
                BibleDatabaseHelper.instance.close();
                SharedPreferences prefs = AppHelper.instance.getPrefs(ApartRecibio.getAppContext());
                if (prefs != null) {
                    prefs.edit().putBoolean("ibabilZaheri", true).apply();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            // Calls the base task's shutdown once the background work has finished.
            shutdown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending launch check is removed so it cannot run on a destroyed activity.
        if (handler != null && delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
        }
        if (requestQueue != null) {
            requestQueue.cancelAll(SplashActivity.class);
        }
        utils.setExitingApp(false, this);
        // updatePending is cleared first, so the listener is unregistered once, on a background
        // thread.
        if (updateManager != null && updatePending) {
            updatePending = false;
            new Thread(() -> completePendingUpdate(updateManager)).start();
        }
        AppOpenAdManager.getInstance().clearAd();
        PangleAppOpenManager.getInstance().clearAd();
        interstitialCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
            checkPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!startupHandled && ApartRecibio.setupCompleted) {
            // When the user returns from SetupActivity with setup now complete, startup runs here
            // and forceDisplay is set so the launch checks pass.
            forceDisplay = true;
            runStartupSequence();
        }
        if (checkPaused) {
            checkPaused = false;
            if (handler != null && delayedRunnable != null && !isFinishing() && !isDestroyed() && !updateStarted) {
                handler.removeCallbacks(delayedRunnable);
                handler.postDelayed(delayedRunnable, 1000);
            }
        }
        // Runs only on the first resume after a stop (the counter is set to 1 in onStop), and only
        // when no ad callback or update is pending.
        if (interstitialCallback == null && ApartRecibio.resumeCount.get() == 1 && !updateStarted && ApartRecibio.setupCompleted && !ApartRecibio.skipResumeAction) {
            utils.handleResume(this, "vsenoraVestid");
        }
        // Finishes the splash if the shared exiting flag is set.
        if (utils.isExitingApp(this)) {
            helper.finishActivity(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new referrer thread starts on every onStart; startReferrerConnection decides whether
        // to connect.
        new Thread(this::startReferrerConnection).start();
        if (utils.isExitingApp(this)) {
            helper.finishActivity(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the next resume follows a stop, which enables handleResume in onResume.
        ApartRecibio.resumeCount.set(1);
        // After a stop, onResume's handleResume goes on instead of the paused check.
        checkPaused = false;
        if (handler != null && delayedRunnable != null) {
            // The runnable reference is kept, but with checkPaused false, onResume will not repost
            // it.
            handler.removeCallbacks(delayedRunnable);
        }
    }

    @Override
    public void onStateUpdate(InstallState state) {
    }
}
