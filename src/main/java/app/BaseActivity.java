/*
 * Base screen that subclasses extend to share one setup path: onCreate loads preferences, checks
 * access through initBibleSettings, builds a font-scaled locale context and may start a background
 * refresh, and the other lifecycle callbacks keep that state current. Access, session and refresh
 * flags live as statics on ApartRecibio, so every screen in the process shares them. If a screen
 * is restored after those statics were lost, onCreate sends the user back through SplashActivity
 * instead. onPause and onRestart work as a pair through a stored pause time, which decides whether
 * a long absence reopens the last book.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.activity.EdgeToEdge;

import widget.WidgetUpdater;

import java.util.Objects;

import java.util.Arrays;
import java.util.Date;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.allibjs.ContrMultip;
import reina.valera.gratis1909.splash.SplashActivity;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import core.RefreshTask;
import app.core.SpeedProbe;
import app.core.VerseRepository;

import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.ads.ImageUtils;
import app.ads.RateDialog;

import androidx.core.app.ActivityOptionsCompat;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * These are compared against getLocalClassName(), which gives the class name relative to the
     * app package. The listed screens set ApartRecibio.notifyPending in onRestart and
     * ApartRecibio.listenersReady in onStop.
     */
    public static final String[] excludedActivities = {
            "allibjs.EsforzMurio",
            "allibjs.DefiePerdon"
    };

    public final AppHelper helper = AppHelper.INSTANCE;
    // The same helper under the names the subclasses use.
    public final AppHelper appHelper = helper, uiHelper = helper, appSettings = helper, util = helper,
            appUtils = helper;

    /**
     * The analytics logger, AppUtils and ImageUtils follow the same pattern as the helper: one
     * shared INSTANCE, with the extra fields as aliases of that same object.
     */
    public final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    public final AnalyticsLogger analyticsLogger = analytics;

    public final AppUtils utils = AppUtils.INSTANCE;
    public final AppUtils deviceInfo = utils, viewHelper = utils, appChecker = utils, featureFlags = utils,
            featureHelper = utils, checker = utils;

    public final RateDialog rateDialog = RateDialog.INSTANCE;

    public final ImageUtils imageUtils = ImageUtils.INSTANCE;
    public final ImageUtils imageHelper = imageUtils;

    public final AlarmScheduler alarmScheduler = AlarmScheduler.INSTANCE;

    /**
     * onCreate copies prefs and defaultPrefs into their alias fields once, so a later reassignment
     * of prefs, as in onPause, does not update preferences.
     */
    public SharedPreferences prefs, preferences;
    /**
     * All three point at this activity once onCreate runs and are null before that.
     */
    public Context activity, appContext, context;
    /**
     * initBibleSettings fills all four with the shared VerseRepository instance.
     */
    public VerseRepository repository, verseRepository, bibleRepository, bookRepo;
    // The subclasses find their search box and list themselves, each under the name it uses.
    public AutoCompleteTextView autoComplete, searchInput, searchView;

    public SharedPreferences defaultPrefs, defaultPreferences, preferenceHelper;

    public RecyclerView recyclerView, mRecyclerView;

    /**
     * Runs on the background thread that initBibleSettings starts. It stores the access result in
     * the shared static first, so later calls can reuse it. It redirects only when access is
     * denied, redirects are not suppressed and the saved flag was true. The redirect is posted to
     * the UI thread because it starts an activity.
     */
    private void refreshFlags(Context context, boolean notSaved) {
        ApartRecibio.accessGranted =
                helper.verifyAccess(context.getApplicationContext(), prefs, true);

        if (!ApartRecibio.accessGranted &&
                !ApartRecibio.redirectSuppressed &&
                !notSaved) {
            runOnUiThread(
                    this::openMainScreen
            );
        }
    }

    /**
     * Does nothing if the screen is already finishing or destroyed, which covers a background
     * check that completes after the user has left. Otherwise it opens ContrMultip with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
     */
    private void openMainScreen() {
        if (!isFinishing() && !isDestroyed()) {
            Intent intent = new Intent(activity, ContrMultip.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            helper.launch(this, intent);
            helper.finishScreen(this);
        }
    }

    /**
     * Always hands the helper the application context, whichever context the caller passes.
     */
    public SharedPreferences getPrefs(Context context) {
        return helper.getPreferences(context.getApplicationContext());
    }

    /**
     * This is static, so the 30-second throttle in onPause is shared by every screen in the
     * process. It starts at 0, so the first pause in the process passes the check.
     */
    private static long lastSavedSeconds = 0;

    /**
     * Context built with the chosen font scale and locale. It is null until onCreate or onResume
     * creates it, and until then getLocaleContext returns the activity itself.
     */
    private Context localeContext;

    protected Context getLocaleContext() {
        return Objects.requireNonNullElse(localeContext, this);
    }

    /**
     * Returns null without touching any state for a null context. Otherwise it sets the repository
     * aliases, loads prefs if they are still missing and returns the shared VerseRepository. When
     * the saved boolean is false or absent, notSaved is true and no redirect to the main screen
     * can happen on this call.
     */
    public VerseRepository initBibleSettings(Context context) {

        if (context == null) return null;

        repository = verseRepository = bibleRepository = bookRepo = VerseRepository.INSTANCE;

        if (prefs == null) {
            prefs = getPrefs(context.getApplicationContext());
        }

        boolean notSaved = !prefs.getBoolean("ybaculoWynpu", false);

        // The first call checks in the background; later calls reuse the stored result
        if (!ApartRecibio.checkStarted) {
            // Set before the thread starts, so a second screen created meanwhile takes the else
            // branch instead of starting another check.
            ApartRecibio.checkStarted = true;
            new Thread(() -> refreshFlags(context, notSaved)).start();
        } else if (!ApartRecibio.accessGranted &&
                !ApartRecibio.redirectSuppressed &&
                !notSaved) {
            // The check has already run here, so the redirect happens at once on the calling
            // thread, which is the UI thread when called from onCreate.
            openMainScreen();
        }

        return repository;
    }

    /**
     * Swallows an IllegalArgumentException thrown while dispatching a touch and reports the event
     * as not handled, so that touch is dropped instead of crashing the screen.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try { return super.dispatchTouchEvent(event); }
        catch (IllegalArgumentException e) { return false; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first because initBibleSettings, the locale calls and openMainScreen all read these
        // fields.
        activity = appContext = context = this;

        if (prefs == null) prefs = getPrefs(this);
        if (defaultPrefs == null) defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences = prefs;
        defaultPreferences = preferenceHelper = defaultPrefs;

        // Restored state with no running session means the statics were lost. The entry screen
        // SplashActivity is excluded, since it starts the session itself.
        boolean needsRestart = savedInstanceState != null && !ApartRecibio.sessionStarted && !(this instanceof SplashActivity);

        if (!needsRestart) {
            // Marks the session as running, so later restores in this process take this branch.
            ApartRecibio.sessionStarted = true;
            if (savedInstanceState != null) {
                // Removing the saved fragment state before super.onCreate stops the framework from
                // re-creating fragments from the bundle, while the rest of the bundle is still
                // restored.
                savedInstanceState.remove("android:fragments");
            }
            // In low-memory mode, window animations are set to 0 before super.onCreate runs.
            if (ApartRecibio.lowMemory) {
                getWindow().setWindowAnimations(0);
            }
            super.onCreate(savedInstanceState);

            // Edge-to-edge is enabled explicitly only below Android 15 (VANILLA_ICE_CREAM).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                EdgeToEdge.enable(this);
            }

            // This may start the background access check or redirect to the main screen, as
            // initBibleSettings decides.
            initBibleSettings(activity);

            int fontLevel = prefs.getInt("fontLevel", helper.getDefaultFontLevel());
            float scale = helper.getFontScale(fontLevel);

            // Rebuilds the scaled context only when none exists or its font scale differs from the
            // scale of the stored level, so repeated calls reuse it.
            if (localeContext == null || localeContext.getResources().getConfiguration().fontScale != scale) {
                localeContext = helper.createScaledContext(activity, getResources().getConfiguration(), scale, true);
            }

            helper.applyLocale(activity, helper.getLocale(activity));

            // Starts a refresh only when the stored setting equals 1, the network is available and
            // the current time has passed ApartRecibio.nextRefreshTime. The default for the
            // setting comes from a string resource passed through parseIntOrDefault with 0.
            if (prefs.getInt("las_biblias", helper.parseIntOrDefault(activity.getResources().getString(StringIds.biblesRefreshDefault), 0)) == 1
                    && utils.isNetworkAvailable(activity) &&
                    new Date().getTime() > ApartRecibio.nextRefreshTime
            ) {
                new RefreshTask().start();
            }

        } else {
            // Restored without a running session: restart from the entry screen
            super.onCreate(null);

            // CLEAR_TOP with NEW_TASK, plus a zero-animation option bundle, switches to
            // SplashActivity with no visible transition. The super.onCreate(null) call above
            // discards the saved state, so nothing from the lost session is restored.
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle options = ActivityOptionsCompat.makeCustomAnimation(this, 0, 0).toBundle();
            try {
                startActivity(intent, options);
                finish();
            } catch (Exception e) {
                // If starting the splash screen fails, this screen is not finished; the exception
                // goes to Crashlytics and the widget is refreshed instead.
                FirebaseCrashlytics.getInstance().recordException(e);
                WidgetUpdater.update(getApplicationContext());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the pause time in seconds at most once every 30 seconds across all screens, because
     * lastSavedSeconds is static. For example, a save at 1000 s blocks a pause at 1020 s (20 is
     * not over 30) and allows one at 1031 s.
     */
    @Override
    protected void onPause() {
        if (prefs == null) prefs = getPrefs(this);

        long currentTime = System.currentTimeMillis() / 1000;

        if (currentTime - lastSavedSeconds > 30) {
            if (prefs == null) prefs = getPrefs(this);
            if (prefs != null) {
                prefs.edit().putLong("mvistienVenir", currentTime).apply();
                lastSavedSeconds = currentTime;
            }
        }

        super.onPause();
    }

    /**
     * Compares the current time with the pause time that onPause stored, which can lag the real
     * pause by up to 30 seconds. With no stored value the default is the current time, the
     * difference is 0 and nothing reopens. For example, a pause at 1000 s and a restart at 15500 s
     * give 14500, which is over the 14400-second limit, so resumeLastBook runs unless this is the
     * splash screen.
     */
    @Override
    protected void onRestart() {
        long currentTime = System.currentTimeMillis() / 1000;
        long lastTime = prefs.getLong("mvistienVenir", currentTime);

        if (currentTime - lastTime > 14400 && !getLocalClassName().equals("splash.SplashActivity")) {
            utils.resumeLastBook(activity, repository, this);
        } else {
            if (Arrays.asList(excludedActivities).contains(getLocalClassName())) {
                ApartRecibio.notifyPending = true;
            }
        }

        super.onRestart();
    }

    /**
     * Runs on every return to the screen: it refreshes the fast-connection notice flag, reapplies
     * the locale and checks whether the scaled context still matches.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ApartRecibio.noticeEnabled = SpeedProbe.isFastConnection();

        helper.applyLocale(activity, helper.getLocale(activity));

        if (prefs == null) prefs = getPrefs(this);
        if (prefs != null) {
            int fontLevel = helper.getFontLevel(activity);
            float scale = helper.getFontScale(fontLevel);

            // Same rebuild check as onCreate; a font level or app language changed elsewhere
            // (settings) rebuilds the screen on return, so its text shows the new size and language.
            if (localeContext == null || localeContext.getResources().getConfiguration().fontScale != scale
                    || !helper.getLocale(activity).equals(localeContext.getResources().getConfiguration().locale)) {
                // recreate() is skipped when no context existed yet, so the first build here only
                // creates the context.
                if (localeContext != null) recreate();
                localeContext = helper.createScaledContext(this, getResources().getConfiguration(), scale, true);
            }
        }
    }

    @Override
    protected void onStart() { super.onStart(); }

    @Override
    protected void onStop() {
        // super.onStop runs first; after it, the excluded screens mark
        // ApartRecibio.listenersReady.
        super.onStop();

        if (Arrays.asList(excludedActivities).contains(getLocalClassName())) {
            ApartRecibio.listenersReady = true;
        }
    }
}
