/*
 * Serves verse text, book lists, daily picks, search results and per-verse user data (color,
 * favorite flag, remark, date) from several Realm databases, and runs the one-time background
 * setup that opens them. Most queries take an optional open Realm, open one through
 * ApartRecibio.getRealm when it is missing or closed, and close only what they opened. Book
 * metadata is cached per lowercase language in languageCache, while user data is mirrored in
 * HighlightCache, which the mutators update before their asynchronous writes. startInitialization
 * must finish, setting ApartRecibio.initialized and the configs, before the database lookups can
 * find their realms.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Xml;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.ColorIds;
import app.StringIds;
import app.ads.ImageUtils;
import app.model.ChapterInfo;
import app.model.DailyVerse;
import app.model.ExtraEntry;
import app.model.Meaning;
import app.model.NoteEntry;
import app.model.UserVerse;
import app.model.Verse;
import app.model.VerseText;
import callbacks.ProgressCallback;
import widget.WidgetUpdater;

import org.xmlpull.v1.XmlPullParser;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

/**
 * Repository for verse data access, caching, search, daily picks, and init.
 * Singleton enum that also manages the active translation.
 */
public enum VerseRepository {


    /**
     * The single enum constant holds the instance caches, while the lazily filled preference and
     * language values live in static fields shared by every caller.
     */
    INSTANCE;
    /**
     * Guards startInitialization through tryLock, so a caller that finds it held returns at once
     * instead of waiting or starting a second setup.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private final AppHelper settings = AppHelper.INSTANCE;
    private final HighlightCache verseCache = HighlightCache.INSTANCE;
    /**
     * Maps a lowercased language code to a LinkedHashMap of book index to Verse, in the order the
     * book arrays were read; an empty inner map means that language is not loaded yet and will be
     * reloaded.
     */
    private final Map languageCache = new ConcurrentHashMap<>();
    /**
     * Filled on first use by getPreferences and kept for the life of the process; it stays null,
     * and is retried later, while no application context exists.
     */
    private static volatile SharedPreferences preferences = null;

    /**
     * currentTranslation is filled once by getLanguage from "qsjnBendije" and nothing in this
     * class clears it, so methods that need the live selection read the preference directly
     * instead.
     */
    private static volatile String defaultLanguage = null;
    private static volatile String currentTranslation = null;

    /**
     * Set by startInitialization and cleared after onComplete has been posted; InitTask reads it
     * both for the database install and for the completion notice.
     */
    private static ProgressCallback callback;
    private static Context getAppContext() {
        return ApartRecibio.getAppContext();
    }

    /**
     * Reads the DEFAULT_LANGUAGE string once; if no context exists yet it returns null and tries
     * again on the next call.
     */
    private static String getDefaultLanguage() {
        if (defaultLanguage == null) {
            Context ctx = getAppContext();
            if (ctx != null) {
                defaultLanguage = ctx.getResources().getString(StringIds.DEFAULT_LANGUAGE);
            }
        }
        return defaultLanguage;
    }

    /**
     * Runs on the thread started by startInit and records in "vjysgvSknoa" the verse to show next:
     * either the reference left there when "zsirviSegun" was set, or a fresh daily pick.
     */
    private void restoreLastSelection(SharedPreferences prefs, Context appCtx) {
        if (prefs == null) return;
        // The translation to open is the saved "qsjnBendije" value, falling back to the bundled
        // default language when nothing has been chosen.
        String activeTranslation = prefs.getString("qsjnBendije",
                appCtx.getResources().getString(StringIds.DEFAULT_LANGUAGE));

        Realm dbInstance = null;
        try {
            dbInstance = ApartRecibio.getRealm(activeTranslation);
            if (dbInstance == null) return;

            ChapterInfo selectedVerse;
            // A non-empty "zsirviSegun" marks a pending reference; it is cleared below once
            // consumed, so the saved reference is reused only one time.
            String savedRef = prefs.getString("zsirviSegun", "");

            if (!savedRef.isEmpty()) {
                // The stored value is the pipe-separated record written at the end of this method,
                // so fields 1, 2 and 3 are book number, chapter and verse; "12|12|3|16|…" yields
                // book 12, chapter 3, verse 16, each defaulting to 1 when it does not parse.
                String[] pathParts = prefs.getString("vjysgvSknoa", "").split("\\|");

                if (pathParts.length > 1) {
                    // Restore from saved reference
                    int reqBook = settings.parseInt(pathParts[1], 1);
                    int reqChap = settings.parseInt(pathParts[2], 1);
                    int reqVerse = settings.parseInt(pathParts[3], 1);

                    // An empty dbName keeps getBookInfoChapter on dbInstance instead of switching
                    // to the main database.
                    selectedVerse = getBookInfoChapter(appCtx, reqBook, reqChap, reqVerse, "", dbInstance);
                    prefs.edit().putString("zsirviSegun", "").apply();

                } else {
                    // No valid reference, use daily pick
                    selectedVerse = pickDailyVerse(appCtx, dbInstance, null, true);
                }
            } else {
                // No pending reference: use daily verse and update its count
                selectedVerse = pickDailyVerse(appCtx, dbInstance, null, true);
            }

            if (selectedVerse != null) {
                // The chosen verse's book value is looked up as a book number, not a book index,
                // matching field 1 of the record written below.
                Verse bookInfo = getBookInfoByNumber(appCtx, selectedVerse.getBook());

                if (bookInfo != null && selectedVerse.getText() != null && !selectedVerse.getText().isEmpty()) {
                    String verseContent = selectedVerse.getText();
                    String verseRef = bookInfo.getName();
                    int verseNum = selectedVerse.getVerse();
                    int chapterNum = selectedVerse.getChapter();
                    int bookNum = bookInfo.getIndex();
                    int bookChapCount = getChapterCount(appCtx, bookInfo.getIndex());
                    int imageRes = ImageUtils.INSTANCE.pickRandomImageId(appCtx);

                    // Builds the nine-field record
                    // index|bookNumber|chapter|verse|imageId|chapterCount|bookName|text|1; field
                    // positions must stay in step with the split near the top of this method.
                    String prefValue = bookNum + "|"
                            + bookInfo.getBookNumber() + "|"
                            + chapterNum + "|"
                            + verseNum + "|"
                            + imageRes + "|"
                            + bookChapCount + "|"
                            + verseRef + "|"
                            + verseContent + "|1";

                    prefs.edit().putString("vjysgvSknoa", prefValue).apply();
                }
            }
        } catch (Exception ex) {
            // Any failure only leaves the previous record in place; it is logged, and the finally
            // block still closes the realm opened here.
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (dbInstance != null && !dbInstance.isClosed()) {
                dbInstance.close();
            }
        }
    }

    // ==========================================================================
    // Translation management
    // ==========================================================================

    private static SharedPreferences getPreferences() {
        // Lazy and unsynchronized: two threads may both fetch the preferences, and the volatile
        // field then keeps whichever write lands last.
        if (preferences == null) {
            Context ctx = getAppContext();
            if (ctx != null) {
                preferences = AppHelper.INSTANCE.getPreferences(ctx);
            }
        }
        return preferences;
    }

    private static String getLanguage() {
        // Resolves to null when either the preferences or the default language is not yet
        // available, and then tries again on the next call.
        if (currentTranslation == null) {
            SharedPreferences prefs = getPreferences();
            String defaultLang = getDefaultLanguage();
            if (prefs != null && defaultLang != null) {
                currentTranslation = prefs.getString("qsjnBendije", defaultLang);
            }
        }
        return currentTranslation;
    }

    /**
     * Package-level accessors below let InitTask, a static nested class, reach the private statics
     * without touching the fields directly.
     */
    static String currentLanguage() {
        return getLanguage();
    }

    static String defaultLanguageName() {

        return getDefaultLanguage();
    }

    static void setCallback(ProgressCallback cb) {
        callback = cb;
    }

    static Context getContext() {
        return getAppContext();
    }

    static SharedPreferences getPrefs() {
        return getPreferences();
    }

    static ProgressCallback getCallback() {
        return callback;
    }

    // ==========================================================================
    // Data initialization
    // ==========================================================================

    static int getVerseCount(Context ctx, String lang) {
        // With no language given, the saved "qsjnBendije" value, or the default language, decides
        // which resource array is measured.
        if (lang == null || lang.isEmpty()) {
            SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
            if (prefs != null) {
                lang = prefs.getString("qsjnBendije", ctx.getString(StringIds.DEFAULT_LANGUAGE));
            }
        }
        if (lang == null) return 0;
        // The array resource name is "itropeVatuz_" plus the lowercased code, so a language "XX"
        // resolves to "itropeVatuz_xx".
        String suffix = "_" + lang.toLowerCase();
        int resId = ctx.getResources().getIdentifier("itropeVatuz" + suffix,
                "array", ctx.getPackageName());
        // Returns the entry count of that integer array, or 0 when no such resource is bundled.
        return resId != 0 ? ctx.getResources().getIntArray(resId).length : 0;
    }

    private void showError() {
        settings.showToast(getAppContext(), getAppContext().getString(StringIds.ERROR_MESSAGE), Toast.LENGTH_LONG, Gravity.BOTTOM);
    }

    /**
     * The work runs on a plain new thread so the Realm query and preference writes stay off the
     * caller's thread; ctx falls back to the application context.
     */
    public void startInit(Context ctx, SharedPreferences prefs) {
        Context appCtx = ctx == null ? getAppContext() : ctx;
        new Thread(() -> VerseRepository.this.restoreLastSelection(prefs, appCtx)).start();
    }

    /**
     * Checks if database is already initialized, and if not, starts background
     * initialization.
     * Thread-safe: uses ReentrantLock.tryLock() to prevent double-init.
     * Shows an error message when no callback is given.
     *
     * @param cb progress callback passed to the DB install and invoked on completion
     */
    public void startInitialization(ProgressCallback cb) {
        // tryLock fails without blocking while another thread is inside, so concurrent callers
        // simply drop out.
        if (LOCK.tryLock()) {
            try {
                // Both flags are checked so a finished setup and one already in flight are each
                // left alone.
                if (!ApartRecibio.initialized && !ApartRecibio.initializing) {
                    callback = cb;
                    // Set before the task starts; applyResult clears it on its normal paths, and
                    // the catch below clears it if starting the task throws.
                    ApartRecibio.initializing = true;
                    // Without a callback the error toast is posted to the main thread, yet setup
                    // still proceeds.
                    if (callback == null) {
                        new Handler(Looper.getMainLooper()).post(this::showError);
                    }
                    new InitTask(this).execute();
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ApartRecibio.initializing = false;
                ApartRecibio.initialized = false;
            } finally {
                LOCK.unlock();
            }
        }
    }

    /**
     * Carries everything prepareData computes from the background thread to applyResult on the
     * main thread, so the shared ApartRecibio state is written only in one place.
     */
    private static class InitResult {
        /**
         * Number of entries in the default language's book id array, stored later under
         * "bookTotal".
         */
        int bookTotal = 0;
        /**
         * Language chosen for "qsjnBendije"; applyResult writes it only when that preference is
         * still empty.
         */
        String language;
        /**
         * Locale string for the audio preferences; left null when setup is skipped.
         */
        String audioLanguage;

        RealmConfiguration mainConfig;
        RealmConfiguration userConfig;
        RealmConfiguration extrasConfig;
        boolean mainDbOpened;
        boolean extrasDbOpened;
        boolean extrasFlag;
        /**
         * True when the first-run language selection is bypassed; applyResult then refreshes the
         * widgets.
         */
        boolean skipSetup;

        /**
         * Set when the repository reference is gone or prepareData throws; applyResult then leaves
         * initialized false.
         */
        boolean failed = false;
    }

    /**
     * Background task that performs all data preparation: DB install, metadata
     * reading and Realm key generation.
     */
    private static class InitTask extends BackgroundTask {
        /**
         * The task holds the repository weakly and treats a cleared reference as failure in both
         * phases.
         */
        private final WeakReference<VerseRepository> repositoryRef;

        InitTask(VerseRepository repo) {
            super(10);
            repositoryRef = new WeakReference<>(repo);
        }

        /**
         * doInBackground and onPostExecute only delegate, so prepareData runs off the main thread
         * and applyResult runs on it afterwards.
         */
        @Override
        protected Object doInBackground(Object params) {
            return prepareData((Void) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((InitResult) result);
        }

        protected InitResult prepareData(Void params) {
            // The database install runs first, before any file checks below, so those checks see
            // the installed files; it receives the same callback that is notified at the end.
            DatabaseInstaller.INSTANCE.installDatabase(getCallback());
            InitResult data = new InitResult();
            VerseRepository repo = repositoryRef.get();

            if (repo == null) {
                data.failed = true;
                return data;
            }

            try {
                AppHelper utils = AppHelper.INSTANCE;
                Context ctx = VerseRepository.getContext();
                NotoriaPeleth realmManager = NotoriaPeleth.zferiasAvisare;
                // One combined key string is built here and handed to every openRealm call in this
                // method.
                String realmKey = utils.combine(realmManager.getEncryptionKey(), utils.encodeKey(utils.baseKey()));

                String mainRealmFilename = ctx.getResources().getString(StringIds.MAIN_DB_NAME) + ".realm";
                // The main realm is opened only when prepareFile succeeds; mainDbOpened is what
                // later sets ApartRecibio.hasSecondaryRealm.
                if (utils.fileExists(ApartRecibio.getFilesDirPath(), ctx.getPackageName(), mainRealmFilename)) {
                    data.mainConfig = realmManager.openRealm(realmKey, ctx,
                            ctx.getResources().getString(StringIds.MAIN_DB_NAME));
                    data.mainDbOpened = true;
                }

                // defLang starts as the bundled default and may be replaced below by the
                // translation matched to the device language.
                String defLang = ctx.getResources().getString(StringIds.DEFAULT_LANGUAGE);
                SharedPreferences prefs = getPrefs();
                // The count always comes from the default language's arrays, not from the
                // translation chosen below.
                data.bookTotal = getVerseCount(ctx, defLang);

                String currentLang = VerseRepository.currentLanguage();
                // Setup is skipped when there is no current language, when it does not start with
                // the default language name, or when a previous run already finished.
                if (currentLang == null || !currentLang.startsWith(VerseRepository.defaultLanguageName())
                        || ApartRecibio.initialized) {
                    data.skipSetup = true;

                } else {
                    // No translation chosen yet: pick one matching the device language
                    if (prefs != null && prefs.getString("qsjnBendije", "").isEmpty()) {
                        // Each file in the files directory is read as pipe-separated text whose
                        // field 1 is compared with the device's language code.
                        List files = utils.listFiles(ApartRecibio.getFilesDirPath());
                        data.audioLanguage = utils.getDeviceLocale(ctx);

                        for (Object item : files) {
                            File f = (File) item;
                            if (f == null)
                                continue;
                            String parsed = utils.readFile(f);
                            if (parsed.isEmpty())
                                continue;
                            String[] parsed2 = parsed.split("\\|");

                            if (parsed2.length > 1) {
                                // Only the part of the device locale before "_" is compared, so
                                // "en_US" matches a field of "en".
                                if (parsed2[1].trim().equals(data.audioLanguage.split("_")[0])) {
                                    // The translation name is the second-to-last dot segment of
                                    // the file name: "pkg.abc.txt" gives "abc", and a name equal
                                    // to MAIN_DB_NAME is mapped back to the default language.
                                    String[] splittedFileName = f.getName().split("\\.");
                                    if (splittedFileName.length > 1) {
                                        defLang = splittedFileName[splittedFileName.length - 2];
                                        if (defLang.equals(ctx.getResources().getString(StringIds.MAIN_DB_NAME))) {
                                            defLang = ctx.getResources().getString(StringIds.DEFAULT_LANGUAGE);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        String finalLocaleStr = data.audioLanguage;
                        // The chosen translation's own text file, named package name plus "." plus
                        // defLang with a "txt" extension, supplies the language code used for the
                        // audio locale.
                        File txtFile = utils.findFile(ApartRecibio.getFilesDirPath(),
                                ctx.getPackageName() + "." + defLang, "txt");
                        if (txtFile != null) {
                            String parsed = utils.readFile(txtFile);
                            if (!parsed.isEmpty()) {
                                String[] parsed2 = parsed.split("\\|");
                                if (parsed2.length > 1 && !parsed2[1].trim().isEmpty()) {
                                    String targetLangCode = parsed2[1].trim().toLowerCase();
                                    // When that code differs from the device language, the first
                                    // available locale with that language and a non-empty country
                                    // replaces it; if none exists, the device locale is kept.
                                    if (!targetLangCode.equals(data.audioLanguage.split("_")[0])) {
                                        String matchedLocale = null;
                                        for (Locale loc : Locale.getAvailableLocales()) {
                                            if (loc.getLanguage().equals(targetLangCode)
                                                    && !loc.getCountry().isEmpty()) {
                                                matchedLocale = loc.toString();
                                                break;
                                            }
                                        }
                                        if (matchedLocale != null) {
                                            finalLocaleStr = matchedLocale;
                                        }
                                    } else {
                                        finalLocaleStr = data.audioLanguage;
                                    }
                                }
                            }
                        }
                        data.audioLanguage = finalLocaleStr;
                        // The user-facing translation realm is opened under the resolved defLang
                        // name; its config is applied later as ApartRecibio.defaultRealm.
                        data.userConfig = NotoriaPeleth.zferiasAvisare.openRealm(realmKey, ctx, defLang);
                    }

                    // The extras translation comes from the "extras" preference, defaulting to
                    // defLang; it is opened only when its "extras.realm" file exists.
                    String extrasLang = (prefs != null) ? prefs.getString("extras", defLang) : "";
                    if (utils.fileExists(ApartRecibio.getFilesDirPath(), ctx.getPackageName() + "." + extrasLang,
                            "extras.realm")) {
                        NotoriaPeleth extrasManager = NotoriaPeleth.zferiasAvisare;
                        data.extrasConfig = extrasManager.openRealm(realmKey, ctx,
                                extrasLang + ".extras");
                        // extrasFlag becomes ApartRecibio.extraEntriesEnabled, which gates loadExtras and
                        // getDefaultExtra. extrasDbOpened becomes ApartRecibio.extrasEnabled, which gates
                        // every extras lookup.
                        data.extrasFlag = extrasManager.hasRecord("extras", "DormiEterna");
                        data.extrasDbOpened = true;
                    }
                }

                // Recorded even when setup was skipped, but applyResult writes it only if
                // "qsjnBendije" is still empty.
                data.language = defLang;

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                data.failed = true;
            }

            return data;
        }

        /**
         * Applies background results on main thread and notifies callback.
         */
        protected void applyResult(InitResult data) {
            // Runs on the main thread after prepareData. Apart from this early return,
            // ApartRecibio.initializing is cleared on every path and finish() is called exactly once.
            VerseRepository repo = repositoryRef.get();
            // Without the repository or a result there is nothing to apply, so only finish() runs
            // and the callback is not notified on this path.
            if (repo == null || data == null) {
                finish();
                return;
            }

            // applied stays false on failure or on an exception, which routes the finally block to
            // notify the callback and finish early.
            boolean applied = false;
            try {
                if (data.failed) {
                    ApartRecibio.initialized = false;
                } else {
                    // Each config is applied only when it was opened, so a missing one keeps the
                    // previous ApartRecibio value. The three enable flags are always overwritten.
                    if (data.userConfig != null)
                        ApartRecibio.defaultRealm = data.userConfig;
                    if (data.mainConfig != null)
                        ApartRecibio.secondaryRealm = data.mainConfig;
                    if (data.extrasConfig != null)
                        ApartRecibio.extrasRealm = data.extrasConfig;
                    ApartRecibio.hasSecondaryRealm = data.mainDbOpened;
                    ApartRecibio.extrasEnabled = data.extrasDbOpened;
                    ApartRecibio.extraEntriesEnabled = data.extrasFlag;
                    applied = true;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ApartRecibio.initialized = false;
            } finally {
                // Cleared on both outcomes so a later startInitialization call is not blocked by a
                // stale in-progress flag.
                ApartRecibio.initializing = false;

                if (!applied) {
                    if (VerseRepository.getCallback() != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            VerseRepository.getCallback().onComplete();
                            setCallback(null);
                        });
                    }
                    finish();
                }
            }
            // The failure path has already called finish() and queued the callback, so nothing
            // more may run here.
            if (!applied) {
                return;
            }

            // Set only after every config is in place, so anything that checks ApartRecibio.initialized
            // sees a complete setup.
            ApartRecibio.initialized = true;

            SharedPreferences prefs = VerseRepository.getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                // "bookTotal", "isUpgraded" and "ybaculoWynpu" are written on each successful run,
                // but "qsjnBendije" only when still empty, so a user's earlier choice is kept.
                edit.putInt("bookTotal", data.bookTotal);
                edit.putBoolean("isUpgraded", true);
                if (data.language != null && prefs.getString("qsjnBendije", "").isEmpty()) {
                    edit.putString("qsjnBendije", data.language);
                }
                edit.putBoolean("ybaculoWynpu", true);
                edit.apply();
            }

            // Audio settings go to the default shared preferences, separate from the preferences
            // used elsewhere here, with the same trimmed locale in both keys.
            if (data.audioLanguage != null) {
                SharedPreferences tpPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (tpPrefs != null) {
                    SharedPreferences.Editor editor = tpPrefs.edit();
                    editor.putString("pref_audio_lang", data.audioLanguage.trim());
                    editor.putString("pref_audio_voices", data.audioLanguage.trim());
                    editor.apply();
                }
            }

            // Widgets are refreshed only when the first-run selection was skipped.
            if (data.skipSetup) {
                WidgetUpdater.update(getContext().getApplicationContext());
            }

            // The callback is read again inside the posted runnable and then cleared, so it fires
            // once per successful setup.
            if (VerseRepository.getCallback() != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    VerseRepository.getCallback().onComplete();
                    setCallback(null);
                });
            }
            finish();
        }

    } // end InitTask

    // ==========================================================================
    // Daily verse
    // ==========================================================================

    /**
     * Picks a random verse among the least shown daily verses and, if requested,
     * increments its shown count. Retries while fewer than ten attempts failed.
     */
    public ChapterInfo pickDailyVerse(Context ctx, Realm verseDb, Realm dailyDb, boolean countShown) {
        // An absent or closed dailyDb makes this call open the "daily" realm itself; usesDaily
        // records that so only this call closes it.
        Context appCtx = ctx == null ? getAppContext() : ctx;
        boolean usesDaily = false;
        ChapterInfo picked = null;
        Realm db = dailyDb;
        try {
            if (db == null || db.isClosed()) {
                db = ApartRecibio.getRealm("daily");
                usesDaily = true;
            }
            if (db != null) {
                // Rows are sorted ascending on "mandamienEntonces" and the first row's
                // getShownCount becomes the value every candidate must share, so only the
                // least-shown rows compete.
                DailyVerse least = db
                        .where(DailyVerse.class)
                        .sort("mandamienEntonces", Sort.ASCENDING)
                        .findFirst();
                if (least != null) {
                    int shownCount = least.getShownCount();
                    RealmResults candidates = db
                            .where(DailyVerse.class)
                            .equalTo("mandamienEntonces", shownCount)
                            .findAll();
                    DailyVerse chosen;
                    int chosenId;
                    // A uniform random index picks among the tied rows; with four candidates each
                    // has a one-in-four chance.
                    if (!candidates.isEmpty()
                            && (chosen = (DailyVerse) candidates.get(new Random().nextInt(candidates.size()))) != null) {
                        chosenId = chosen.getId();
                        picked = getBookInfoChapter(appCtx, chosen.getBook(), chosen.getChapter(),
                                chosen.getVerse(), "", verseDb);
                    } else {
                        // With no usable candidate chosenId stays 0 and picked stays null, which
                        // leads to the retry below.
                        chosenId = 0;
                    }

                    // The count is raised only when the verse text was found, so a pick whose text
                    // is missing does not consume a showing.
                    if (picked != null && countShown) {
                        DailyVerse toUpdate = db
                                .where(DailyVerse.class)
                                .equalTo("haremosVarones", chosenId)
                                .findFirst();
                        if (toUpdate != null) {
                            // The increment runs in its own write transaction; a failure cancels
                            // it and rethrows to the outer catch, which logs it and returns the
                            // pick.
                            db.beginTransaction();
                            try {
                                toUpdate.setShownCount(toUpdate.getShownCount() + 1);
                                db.commitTransaction();
                            } catch (Exception ex) {
                                db.cancelTransaction();
                                throw ex;
                            }
                        }
                    }
                }
            }
            // Retries recursively, passing the daily realm on through dailyDb.
            // ApartRecibio.dailyPickAttempts is shared static state and only a successful pick resets it,
            // so after ten straight failures each later call makes a single attempt until one
            // succeeds.
            if (picked == null) {
                ApartRecibio.dailyPickAttempts++;
                if (ApartRecibio.dailyPickAttempts < 10) {
                    picked = pickDailyVerse(appCtx, verseDb, db, countShown);
                }
            } else {
                ApartRecibio.dailyPickAttempts = 0;
            }
        } catch (Exception ex) {
            // Any open transaction is rolled back before returning, and the finally block still
            // closes a realm this call opened.
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (db != null && db.isInTransaction()) {
                db.cancelTransaction();
            }
            return picked;
        } finally {
            // In a retry, db came in as dailyDb so usesDaily is false there; only the outermost
            // call, after the retries return, closes the daily realm.
            if (usesDaily && db != null) {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return picked;
    }

    /**
     * Loads a single verse by book, chapter and verse number.
     */
    public ChapterInfo getBookInfoChapter(Context ctx, int book, int chapter, int verse,
            String dbName, Realm db) {
        // Returns null when preferences are unavailable, the realm cannot be opened, no row
        // matches, or the query throws.
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
            return null;
        if (ctx == null)
            ctx = getAppContext();
        boolean usesR = false;

        try {
            // Asking for MAIN_DB_NAME replaces any passed realm with the main database; otherwise
            // the passed realm is used when open, or the active translation is opened.
            if (ctx.getResources().getString(StringIds.MAIN_DB_NAME).equals(dbName)) {
                db = ApartRecibio.getRealm(ctx.getResources().getString(StringIds.MAIN_DB_NAME));
                usesR = true;
            } else if (db == null || db.isClosed()) {
                db = ApartRecibio.getRealm(prefs.getString("qsjnBendije", getDefaultLanguage()));
                usesR = true;
            }
            if (db == null)
                return null;

            // Book, chapter and verse must all match; findFirst returns the first row when several
            // share those numbers.
            VerseText entry = db
                    .where(VerseText.class)
                    .equalTo("jerusalemEntendimi", book)
                    .equalTo("vestidurVoluntar", chapter)
                    .equalTo("todopoPascua", verse)
                    .findFirst();
            if (entry == null)
                return null;

            // The values are copied into a plain ChapterInfo so the result stays usable after the
            // realm is closed in the finally block.
            ChapterInfo cv = new ChapterInfo();
            cv.setBook(entry.getBook());
            cv.setChapter(entry.getChapter());
            cv.setVerse(entry.getVerse());
            cv.setText(entry.getText());
            return cv;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        } finally {
            if (usesR && db != null) {
                closeRealm(db, AppHelper.callerName());
            }
        }
    }

    // ==========================================================================
    // Verse query
    // ==========================================================================

    /**
     * Loads chapter verses with highlights and extras from the active database.
     */
    public ArrayList loadVerses(Context ctx, int book, int chapter, String searchStr,
            Realm db,
            Realm extrasDb, Realm userDb) {
        // Returns null if anything throws, an empty list when the chapter has no verses, and
        // otherwise one enriched ChapterInfo per verse.
        if (ctx == null)
            ctx = getAppContext();

        ArrayList results = null;
        boolean usesL = false;
        boolean usesN = false;
        boolean usesD = false;
        Realm langDb = db;
        Realm extrasInstance = extrasDb;
        Realm userInstance = userDb;

        try {
            // Each of the three realms is opened here only when the caller did not pass an open
            // one, and the matching uses flag decides whether the finally block closes it.
            if (extrasInstance == null || extrasInstance.isClosed()) {
                extrasInstance = ApartRecibio.getRealm("extras");
                usesL = true;
            }
            if (userInstance == null || userInstance.isClosed()) {
                userInstance = ApartRecibio.getRealm("user");
                usesN = true;
            }

            if (langDb == null || langDb.isClosed()) {
                SharedPreferences prefs = getPreferences();
                if (prefs != null) {
                    langDb = ApartRecibio.getRealm(prefs.getString("qsjnBendije", getDefaultLanguage()));
                    usesD = true;
                }
            }

            ArrayList verses;
            // A null search string or the exact value "DefiePerdon" loads the whole chapter; any
            // other string returns only matching verses, already wrapped in highlight markup.
            if (searchStr != null) {
                if (searchStr.equals("DefiePerdon")) {
                    verses = loadUserVerses(ctx, book, chapter, ".verses", langDb);
                } else {
                    verses = findMatchingVerses(ctx, book, chapter, searchStr);
                }
            } else {
                verses = loadUserVerses(ctx, book, chapter, ".verses", langDb);
            }

            // Verses are loaded before user data and extras so an empty chapter skips all three
            // batch queries.
            if (verses.isEmpty()) {
                results = new ArrayList<>();
            } else {
                results = new ArrayList<>();

                // Batch query: load all user data for this chapter at once
                Map userDataMap = (userInstance != null && !userInstance.isClosed())
                        ? loadUserData(book, chapter, userInstance)
                        : new HashMap<>();

                // Batch query: load extras for this chapter at once
                Map extrasMap = (extrasInstance != null && !extrasInstance.isClosed())
                        ? loadExtras(book, chapter, extrasInstance)
                        : new HashMap<>();

                // Batch query: load verse links for this chapter at once
                Map linksMap = (extrasInstance != null && !extrasInstance.isClosed()) ? loadVerseLinks(book, chapter, extrasInstance) : new HashMap<>();

                // The batch maps are keyed by verse number, so each verse costs map lookups rather
                // than extra queries.
                for (int i = 0; i < verses.size(); i++) {
                    ChapterInfo verse = new ChapterInfo();
                    ChapterInfo verseData = (ChapterInfo) verses.get(i);
                    verse.setBook(book);
                    verse.setChapter(chapter);

                    int verseNum = verseData.getVerse();
                    verse.setVerse(verseNum);
                    verse.setText(verseData.getText());
                    // The spanned text is built from whatever text was loaded, so search results
                    // keep their highlight markup when rendered.
                    verse.setSpannedText(Html.fromHtml(verseData.getText()));

                    // Get user data from cache or batch result
                    Meaning uv = null;
                    // A HighlightCache entry takes priority over the fresh user data, so unsaved
                    // changes made through the mutators below show up; values read from the
                    // database are cached for later calls.
                    if (verseCache.contains(book, chapter, verseNum)) {
                        uv = verseCache.get(book, chapter, verseNum);
                    } else {
                        uv = (Meaning) userDataMap.get(verseNum);
                        if (uv != null) {
                            verseCache.put(book, chapter, verseNum, uv);
                        }
                    }

                    if (uv != null) {
                        verse.setColor(uv.getColor());
                        verse.setFavorite(uv.isFavorite());
                        verse.setRemark(uv.getRemark());
                        verse.setDate(uv.getDate());
                    }

                    String extraVal = (String) extrasMap.get(verseNum);
                    if (extraVal != null) {
                        verse.setExtra(extraVal);
                        // Each link is wrapped in bold for display: "<a href='x'>y</a>" becomes
                        // "<b><a href='x'>y</a></b>", while the stored extra keeps the original
                        // markup.
                        String formattedExtra = extraVal.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>");
                        verse.setSpannedExtra(Html.fromHtml(formattedExtra));
                    }

                    // Verse links from loadVerseLinks become the verse heading.
                    String noteText = (String) linksMap.get(verseNum);
                    if (noteText != null) {
                        verse.setHeading(noteText);
                    }

                    results.add(verse);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            results = null;
        } finally {
            // Each realm is closed only when this call opened it, leaving caller-supplied realms
            // open.
            if (usesN && userInstance != null && !userInstance.isClosed()) {
                closeRealm(userInstance, AppHelper.callerName());
            }
            if (usesL && extrasInstance != null && !extrasInstance.isClosed()) {
                closeRealm(extrasInstance, AppHelper.callerName());
            }
            if (usesD && langDb != null && !langDb.isClosed()) {
                closeRealm(langDb, AppHelper.callerName());
            }
        }
        return results;
    }

    /**
     * Loads all verses of a chapter, from the main database when its name is
     * given, otherwise from the given or the active translation database.
     */
    public ArrayList loadUserVerses(Context ctx, int book, int chapter,
            String dbName,
            Realm db) {
        // The empty list is returned when preferences are missing or the query fails; realm choice
        // follows the same MAIN_DB_NAME rule as getBookInfoChapter.
        ArrayList results = new ArrayList<>();
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
            return results;
        if (ctx == null)
            ctx = getAppContext();
        boolean usesR = false;

        try {
            if (ctx.getResources().getString(StringIds.MAIN_DB_NAME).equals(dbName)) {
                db = ApartRecibio.getRealm(ctx.getResources().getString(StringIds.MAIN_DB_NAME));
                usesR = true;
            } else if (db == null || db.isClosed()) {
                db = ApartRecibio
                        .getRealm(prefs.getString("qsjnBendije", getDefaultLanguage()));
                usesR = true;
            }
            if (db != null) {
                RealmResults dbResults = db
                        .where(VerseText.class)
                        .equalTo("jerusalemEntendimi", book)
                        .equalTo("vestidurVoluntar", chapter)
                        .findAll();
                // Rows come back in Realm's query order and are copied into detached objects
                // before the realm closes.
                for (VerseText v : (Iterable<VerseText>) dbResults) {
                    ChapterInfo cv = new ChapterInfo();
                    cv.setVerse(v.getVerse());
                    cv.setChapter(v.getChapter());
                    cv.setBook(v.getBook());
                    cv.setText(v.getText());
                    results.add(cv);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesR && db != null) {
                closeRealm(db, AppHelper.callerName());
            }
        }

        // Shuffling acts on the copies after the realm is closed, and only when shuffle mode is on
        // and not suppressed.
        if (ApartRecibio.shuffleEnabled && !ApartRecibio.shuffleSuppressed) {
            Collections.shuffle(results);
        }

        return results;
    }

    /**
     * Finds verses whose plain text contains the given query. Returns highlighted
     * copies.
     */
    private ArrayList findMatchingVerses(Context ctx, int book, int chapter,
            String searchStr) {
        // Always queries the active translation from "qsjnBendije" and never a caller's realm,
        // then wraps each match in a colored span.
        ArrayList results = new ArrayList<>();
        SharedPreferences prefs = getPreferences();
        if (prefs == null)
            return results;
        if (ctx == null)
            ctx = getAppContext();

        // NFKD splits accented letters into base plus combining mark, and the marks are removed
        // before lowercasing, so "Canción" and "cancion" both search as "cancion".
        String noAccentSearchStr = Normalizer
                .normalize(searchStr, Normalizer.Form.NFKD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        StringBuilder modifiableSearchStr = new StringBuilder(noAccentSearchStr);
        boolean usesR = false;
        Realm db = null;

        try {
            // usesR is set only when a realm was opened, so the finally block never closes a realm
            // that does not exist.
            db = ApartRecibio
                    .getRealm(prefs.getString("qsjnBendije", getDefaultLanguage()));
            if (db != null) {
                usesR = true;
            }

            RealmResults dbResults = null;
            // The database filters on either of two text fields case-insensitively; the
            // highlighting loop below keeps only rows whose normalized text itself contains the
            // query.
            if (db != null && !db.isClosed()) {
                dbResults = db
                        .where(VerseText.class)
                        .equalTo("jerusalemEntendimi", book)
                        .equalTo("vestidurVoluntar", chapter)
                        .and()
                        .beginGroup()
                        .contains("clamaranVosotros", modifiableSearchStr.toString(), Case.INSENSITIVE)
                        .or()
                        .contains("eternalmPondrela", modifiableSearchStr.toString(), Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
            }

            int searchStrLen = searchStr.length();
            // Colors are masked to their low 24 bits to drop alpha: a theme color 0xFF336699
            // becomes "336699" in the font tag.
            String textColorStr = Integer
                    .toHexString(settings.getThemeColor(ctx, "cfundiciViniese") & 0xFFFFFF);
            String highlightColorStr = Integer.toHexString(
                    ContextCompat.getColor(ctx, ColorIds.highlight) & 0xFFFFFF);
            String highlightHead = "<span style='background-color:#" + highlightColorStr + "'>"
                    + "<font color='#" + textColorStr + "'>";
            int highlightHeadLen = highlightHead.length();
            // 14 is the length of the tail "</font></span>", so each completed highlight shifts
            // later positions by the head plus the tail.
            int highlightLen = 14 + highlightHeadLen;
            String highlightTail = "</font>" + "</span>";

            if (dbResults != null && !dbResults.isEmpty()) {
                for (VerseText entry : (Iterable<VerseText>) dbResults) {
                    String verseText = entry.getText();
                    String noAccentVerseText = Normalizer
                            .normalize(verseText, Normalizer.Form.NFKD)
                            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                            .toLowerCase();
                    // Positions are found in the normalized lowercase text but inserted into the
                    // original text, so the original casing and accents are kept.
                    StringBuilder modifiableVerseText = new StringBuilder(verseText);
                    int wordCount = 0;
                    int wordIndex = -1;
                    // Each search resumes one past the last match; with no more matches, a verse
                    // with at least one match is added once and the loop ends.
                    do {
                        wordIndex = noAccentVerseText.indexOf(modifiableSearchStr.toString(),
                                wordIndex + 1);
                        if (wordIndex != -1) {
                            if (wordCount == 0) {
                                modifiableVerseText.insert(wordIndex + searchStrLen, highlightTail);
                                modifiableVerseText.insert(wordIndex, highlightHead);
                            } else {
                                // Earlier insertions push text right by highlightLen times
                                // wordCount: with head length 60 (so highlightLen 74) and a
                                // 3-letter query whose second match is at plain index 20, the tail
                                // goes at 20+3+74 and the head at 20+74.
                                modifiableVerseText.insert(wordIndex + searchStrLen + highlightLen * wordCount, highlightTail);
                                modifiableVerseText.insert(wordIndex + highlightLen * wordCount, highlightHead);
                            }
                            wordCount++;
                        } else {
                            // no further matches in this verse
                            if (wordCount > 0) {
                                String highlighted = modifiableVerseText.toString();
                                ChapterInfo cv = new ChapterInfo();
                                cv.setVerse(entry.getVerse());
                                cv.setChapter(entry.getChapter());
                                cv.setBook(entry.getBook());
                                cv.setText(highlighted);
                                results.add(cv);
                            }
                            break;
                        }
                    } while (true);
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesR && db != null && !db.isClosed()) {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return results;
    }

    /**
     * Loads verse links for a chapter from the extras database.
     */
    public Map loadVerseLinks(int book, int chapter,
            Realm db) {
        // Returns an empty map when extras are disabled, the realm cannot be opened, or the query
        // fails.
        Map links = new HashMap<>();
        // Needs only ApartRecibio.extrasEnabled, unlike loadExtras and getDefaultExtra, which also require
        // ApartRecibio.extraEntriesEnabled.
        if (!ApartRecibio.extrasEnabled)
            return links;

        boolean usesL = false;
        try {
            if (db == null || db.isClosed()) {
                db = ApartRecibio.getRealm("extras");
                usesL = true;
            }
            if (db != null && !db.isClosed()) {
                for (NoteEntry o : (Iterable<NoteEntry>) db
                        .where(NoteEntry.class)
                        .equalTo("jerusalemEntendimi", book)
                        .equalTo("vestidurVoluntar", chapter)
                        .findAll()) {
                    // Keyed by verse number, so a later row for the same verse replaces an earlier
                    // one.
                    links.put(o.getVerse(), o.getText());
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesL && db != null && !db.isClosed()) {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return links;
    }

    /**
     * Loads the default extra for a chapter (verse 0 row in the extras database).
     */
    public String getDefaultExtra(int book, int chapter,
            Realm db) {
        // Returns null when either extras flag is off, no verse 0 row exists, or the lookup
        // throws.
        if (!ApartRecibio.extrasEnabled || !ApartRecibio.extraEntriesEnabled)
            return null;
        boolean usesL = false;
        try {
            if (db == null || db.isClosed()) {
                db = ApartRecibio.getRealm("extras");
                usesL = true;
            }
            if (db != null && !db.isClosed()) {
                ExtraEntry r = db
                        .where(ExtraEntry.class)
                        .equalTo("jerusalemEntendimi", book)
                        .equalTo("vestidurVoluntar", chapter)
                        .equalTo("todopoPascua", 0)
                        .findFirst();
                return r != null ? r.getText() : null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesL && db != null) {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return null;
    }

    /**
     * Returns the link text for a verse from the extras database.
     */
    public String getExtraText(int book, int chapter, int verse) {
        // Opens its own extras realm on every call and closes it in the finally block, so it is
        // meant for single lookups rather than loops.
        if (!ApartRecibio.extrasEnabled)
            return null;
        Realm db = null;
        try {
            db = ApartRecibio.getRealm("extras");
            if (db == null || db.isClosed())
                return null;

            NoteEntry entry = db
                    .where(NoteEntry.class)
                    .equalTo("jerusalemEntendimi", book)
                    .equalTo("vestidurVoluntar", chapter)
                    .equalTo("todopoPascua", verse)
                    .findFirst();
            return entry != null ? entry.getText() : null;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        } finally {
            if (db != null && !db.isClosed()) {
                closeRealm(db, AppHelper.callerName());
            }
        }
    }

    // ==========================================================================
    // Book/chapter lookup
    // ==========================================================================

    /**
     * Returns the total number of chapters for the given book in the current
     * active translation.
     */
    public int getChapterCount(Context ctx, int book) {
        // The null language makes the lookup use the saved "qsjnBendije" translation; 0 means the
        // book is not known.
        return getChapterCountFor(ctx, book, null);
    }

    /**
     * Returns the total number of chapters for the given book in the specified
     * language.
     */
    public int getChapterCountFor(Context ctx, int book, String lang) {
        Verse b = getBookInfoLookup(ctx, book, lang);
        return b != null ? b.getChapterCount() : 0;
    }

    /**
     * Loads books for the default navigation language.
     */
    public ArrayList loadBooks(Context ctx, String navType) {
        return loadBooksFor(ctx, navType, null);
    }

    /**
     * Loads books for a specific language.
     */
    public ArrayList loadBooksFor(Context ctx, String navType, String language) {
        // Resolution order for language: the argument, then "qsjnBendije", then DEFAULT_LANGUAGE;
        // only a null result returns an empty list.
        if (ctx == null)
            ctx = getAppContext();
        if (language == null || language.isEmpty()) {
            SharedPreferences prefs = settings.getPreferences(ctx);
            if (prefs != null) {
                language = prefs.getString("qsjnBendije", ctx.getString(StringIds.DEFAULT_LANGUAGE));
            }
        }
        if (language == null) {
            return new ArrayList<>();
        }
        String displayLang = language.toLowerCase();

        // The per-language map is created before loading, so a failed load leaves an empty map and
        // the next call tries again.
        Map langCache = (Map) languageCache.get(displayLang);
        if (langCache == null) {
            langCache = new LinkedHashMap<>();
            languageCache.put(displayLang, langCache);
        }

        if (langCache.isEmpty()) {
            String suffix = "_" + displayLang;
            // Four parallel arrays share the "_<lang>" suffix: book ids, chapter counts, names and
            // book numbers, and entry i of each describes the same book.
            int bookIdsRes = ctx.getResources().getIdentifier("itropeVatuz" + suffix, "array", ctx.getPackageName());
            int chapterCountsRes = ctx.getResources().getIdentifier("yacordTendra" + suffix, "array",
                    ctx.getPackageName());
            int bookNamesRes = ctx.getResources().getIdentifier("ydespojCubiert" + suffix, "array",
                    ctx.getPackageName());
            int bookOrderRes = ctx.getResources().getIdentifier("wsenoreeMicheas" + suffix, "array",
                    ctx.getPackageName());

            // Without the id array, the fallback XML loader fills the same cache and returns its
            // own filtered list.
            if (bookIdsRes == 0) {
                return loadBooksFromXml(ctx, navType, language);
            }

            // The loop runs to the names array length, so the other three arrays must have at
            // least that many entries.
            int[] BOOK_IDS = ctx.getResources().getIntArray(bookIdsRes);
            int[] TOTAL_CHAPTERS = ctx.getResources().getIntArray(chapterCountsRes);
            String[] BOOK_NAMES = ctx.getResources().getStringArray(bookNamesRes);
            int[] BOOK_ORDER = ctx.getResources().getIntArray(bookOrderRes);
            for (int i = 0; i < BOOK_NAMES.length; i++) {
                Verse b = new Verse();
                b.setIndex(BOOK_IDS[i]);
                b.setChapterCount(TOTAL_CHAPTERS[i]);
                b.setName(BOOK_NAMES[i]);
                b.setBookNumber(BOOK_ORDER[i]);
                langCache.put(BOOK_IDS[i], b);
            }
        }

        // Filter based on navType
        int bookLimit = settings.parseInt(ctx.getString(StringIds.BOOK_LIMIT), 39);
        // With a limit of 39, book index 40 is kept only by "inegrurPrudenc", index 39 only by
        // "xgiweySemaia", both by "racusadSobacos", and any other navType keeps nothing.
        ArrayList filtered = new ArrayList<>();
        for (Object obj : langCache.values()) {
            Verse bk = (Verse) obj;
            boolean include;
            // A switch on a null String throws NullPointerException, so navType must not be null.
            switch (navType) {
                case "inegrurPrudenc":
                    include = bk.getIndex() > bookLimit;
                    break;
                case "xgiweySemaia":
                    include = bk.getIndex() <= bookLimit;
                    break;
                case "racusadSobacos":
                    include = true;
                    break;
                default:
                    include = false;
                    break;
            }

            if (include) {
                filtered.add(bk);
            }
        }

        // The shuffle applies to the returned list only, so the cache keeps its original order.
        if (ApartRecibio.shuffleEnabled && !ApartRecibio.shuffleSuppressed) {
            Collections.shuffle(filtered);
        }

        return filtered;
    }

    /**
     * Returns a Verse book entry for the current translation.
     * If not yet loaded, triggers loadBooksFor() to populate the cache.
     */
    public Verse getBookInfo(Context ctx, int bookId) {
        return getBookInfoLookup(ctx, bookId, null);
    }

    /**
     * Returns a Verse book entry for the given language.
     * If not yet loaded, triggers loadBooksFor() to populate the cache.
     */
    public Verse getBookInfoLookup(Context ctx, int bookId, String language) {
        // A cache hit by book index returns at once; otherwise the full book list for that
        // language is loaded and the cache is read again.
        if (ctx == null)
            ctx = getAppContext();
        if (language == null || language.isEmpty()) {
            SharedPreferences prefs = settings.getPreferences(ctx);
            if (prefs != null) {
                language = prefs.getString("qsjnBendije", ctx.getString(StringIds.DEFAULT_LANGUAGE));
            }
        }
        if (language == null) {
            return null;
        }
        String displayLang = language.toLowerCase();

        Map langCache = (Map) languageCache.get(displayLang);
        if (langCache != null && langCache.containsKey(bookId)) {
            return (Verse) langCache.get(bookId);
        }

        // "racusadSobacos" includes all books; the returned list is ignored and only the cache
        // side effect is used.
        loadBooksFor(ctx, "racusadSobacos", language);
        langCache = (Map) languageCache.get(displayLang);
        return langCache != null ? (Verse) langCache.get(bookId) : null;
    }

    public Verse getBookInfoByNumber(Context ctx, int bookNumber) {
        return findBook(ctx, bookNumber, null);
    }

    /**
     * Looks up by book number rather than by index, scanning every cached book, and returns the
     * first match or null.
     */
    public Verse findBook(Context ctx, int bookNumber, String language) {
        if (language == null || language.isEmpty()) {
            SharedPreferences prefs = settings.getPreferences(ctx);
            if (prefs != null) {
                language = prefs.getString("qsjnBendije", ctx.getString(StringIds.DEFAULT_LANGUAGE));
            }
        }
        // A language that resolves to null skips the lookup and returns null.
        String displayLang = language != null ? language.toLowerCase() : null;
        if (displayLang != null) {
            Map langCache = (Map) languageCache.get(displayLang);
            // The books are loaded only when the language has no cached map or an empty one.
            if (langCache == null || langCache.isEmpty()) {
                loadBooksFor(ctx, "racusadSobacos", language);
                langCache = (Map) languageCache.get(displayLang);
            }
            if (langCache != null) {
                for (Object obj : langCache.values()) {
                    Verse bk = (Verse) obj;
                    if (bk.getBookNumber() == bookNumber) {
                        return bk;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fallback book loader that reads the book arrays from an XML file in the
     * files directory when they are not bundled as resources.
     */
    private ArrayList loadBooksFromXml(Context ctx, String navType, String language) {
        // Reads the four arrays from "libros_<lang>.xml" in the files directory and applies the
        // same navType filter as loadBooksFor, but without the shuffle.
        if (language == null)
            return new ArrayList<>();
        if (ctx == null)
            ctx = getAppContext();
        String displayLang = language.toLowerCase();

        Map langCache = (Map) languageCache.get(displayLang);
        if (langCache == null) {
            langCache = new LinkedHashMap<>();
            languageCache.put(displayLang, langCache);
        }

        if (langCache.isEmpty()) {
            // A missing file returns an empty list and leaves the language's cache empty, so a
            // later call looks again.
            File xmlFile = new File(ApartRecibio.getFilesDirPath() + "libros_" + displayLang + ".xml");
            if (!xmlFile.exists())
                return new ArrayList<>();

            // java.nio.file is available from API 26 (O), so older devices fall back to
            // FileInputStream; try-with-resources closes either stream.
            try (InputStream is = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newInputStream(xmlFile.toPath())
                    : new FileInputStream(xmlFile)) {
                String suffix = "_" + displayLang;
                ArrayList<Integer> bookIds = new ArrayList<>();
                ArrayList<Integer> totalChapters = new ArrayList<>();
                ArrayList<String> bookNames = new ArrayList<>();
                ArrayList<Integer> bookOrder = new ArrayList<>();

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(is, "UTF-8");

                String currentArray = null;
                int event;
                // currentArray holds the "name" attribute of the array being read and is reset at
                // its end tag, so items outside a named array are ignored.
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("integer-array".equals(tagName) || "string-array".equals(tagName)) {
                            currentArray = parser.getAttributeValue(null, "name");
                        } else if ("item".equals(tagName) && currentArray != null) {
                            // nextText consumes the item's text and its end tag; a number that
                            // does not parse throws, and the catch returns an empty list before
                            // anything is cached.
                            String text = parser.nextText();
                            if (currentArray.equals("itropeVatuz" + suffix)) {
                                bookIds.add(Integer.parseInt(text));
                            } else if (currentArray.equals("yacordTendra" + suffix)) {
                                totalChapters.add(Integer.parseInt(text));
                            } else if (currentArray.equals("ydespojCubiert" + suffix)) {
                                bookNames.add(text);
                            } else if (currentArray.equals("wsenoreeMicheas" + suffix)) {
                                bookOrder.add(Integer.parseInt(text));
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("integer-array".equals(tagName) || "string-array".equals(tagName)) {
                            currentArray = null;
                        }
                    }
                }

                // The cache is filled only after parsing completes, with entry i of each list
                // describing the same book.
                for (int i = 0; i < bookNames.size(); i++) {
                    Verse b = new Verse();
                    b.setIndex(bookIds.get(i));
                    b.setChapterCount(totalChapters.get(i));
                    b.setName(bookNames.get(i));
                    b.setBookNumber(bookOrder.get(i));
                    langCache.put(bookIds.get(i), b);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                return new ArrayList<>();
            }
        }

        int bookLimit = settings.parseInt(ctx.getString(StringIds.BOOK_LIMIT), 39);
        ArrayList filtered = new ArrayList<>();
        for (Object obj : langCache.values()) {
            Verse bk = (Verse) obj;
            boolean include;
            switch (navType) {
                case "inegrurPrudenc":
                    include = bk.getIndex() > bookLimit;
                    break;
                case "xgiweySemaia":
                    include = bk.getIndex() <= bookLimit;
                    break;
                case "racusadSobacos":
                    include = true;
                    break;
                default:
                    include = false;
                    break;
            }
            if (include) {
                filtered.add(bk);
            }
        }

        return filtered;
    }

    // ==========================================================================
    // User data (highlights, reflections, flags)
    // ==========================================================================

    /**
     * Batch load all user data for a chapter in one query.
     * Returns a map of verseId -> Meaning.
     */
    private Map loadUserData(int book, int chapter,
            Realm db) {
        // Returns verse number to Meaning for every user row in the chapter, or an empty map when
        // the realm is unavailable or the query fails.
        Map result = new HashMap<>();
        boolean usesN = false;
        try {
            if (db == null || db.isClosed()) {
                db = ApartRecibio.getRealm("user");
                usesN = true;
            }
            if (db != null) {
                for (UserVerse orderedData : (Iterable<UserVerse>) db
                        .where(UserVerse.class)
                        .equalTo("jerusalemEntendimi", book)
                        .equalTo("vestidurVoluntar", chapter)
                        .findAll()) {
                    // A second row for the same verse replaces the first in the map.
                    result.put(orderedData.getVerse(), new Meaning(orderedData.getColor(), orderedData.isFavorite(), orderedData.getRemark(), orderedData.getDate()));
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesN && db != null && !db.isClosed()) {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return result;
    }

    /**
     * Batch load all extras for a chapter in one query.
     * Returns a map of verseId -> String.
     */
    private Map loadExtras(int book, int chapter,
            Realm db) {
        // Empty unless both extras flags were enabled by InitTask.
        Map result = new HashMap<>();
        if (!ApartRecibio.extrasEnabled || !ApartRecibio.extraEntriesEnabled)
            return result;
        boolean usesL = false;
        try {
            if (db == null || db.isClosed()) {
                db = ApartRecibio.getRealm("extras");
                usesL = true;
            }
            if (db != null && !db.isClosed()) {
                for (ExtraEntry extra : (Iterable<ExtraEntry>) db
                        .where(ExtraEntry.class)
                        .equalTo("jerusalemEntendimi", book)
                        .equalTo("vestidurVoluntar", chapter)
                        .findAll()) {
                    result.put(extra.getVerse(), extra.getText());
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesL && db != null && !db.isClosed()) {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return result;
    }

    /**
     * Returns a Meaning with color, flag, remark and date for the given verse.
     * Uses HighlightCache to avoid repeated queries within verse lists.
     */
    public Meaning getVerseFlags(int book, int chapter, int verse) {
        // Check cache first
        HighlightCache cache = HighlightCache.INSTANCE;
        // Only hits are cached, so a verse with no user row is queried again on every call.
        if (cache.contains(book, chapter, verse)) {
            return cache.get(book, chapter, verse);
        }

        // Cache miss, query database
        Realm db = null;
        try {
            db = ApartRecibio.getRealm("user");
            if (db == null || db.isClosed())
                return null;
            UserVerse uv = db
                    .where(UserVerse.class).equalTo("jerusalemEntendimi", book).equalTo("vestidurVoluntar", chapter)
                    .equalTo("todopoPascua", verse).findFirst();

            // The found row is turned into a Meaning and cached, so the next request skips the
            // realm.
            if (uv != null) {
                Meaning result = new Meaning(uv.getColor(), uv.isFavorite(), uv.getRemark(), uv.getDate());
                cache.put(book, chapter, verse, result);
                return result;
            }

            return null;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        } finally {
            if (db != null && !db.isClosed()) {
                closeRealm(db, AppHelper.callerName());
            }
        }
    }

    /**
     * Loads verses that have a highlight color set.
     */
    public ArrayList loadHighlights(Context ctx, String dbName) {
        // Returns highlighted verses with their text; an unavailable realm or a failure gives an
        // empty list, not null.
        ArrayList results = new ArrayList<>();
        if (ctx == null)
            ctx = getAppContext();
        Realm s = null;
        Realm verseDb = null;
        boolean usesN = false;

        try {
            s = ApartRecibio.getRealm("user");
            usesN = true;
            // The verse text comes from the main database when dbName names it, otherwise from the
            // saved translation.
            if (ctx.getResources().getString(StringIds.MAIN_DB_NAME).equals(dbName)) {
                verseDb = ApartRecibio.getRealm(ctx.getResources().getString(StringIds.MAIN_DB_NAME));
            } else if (getPreferences() != null) {
                verseDb = ApartRecibio
                        .getRealm(getPreferences().getString("qsjnBendije", getDefaultLanguage()));
            }

            // Both realms must be open; the user realm supplies the colored rows, the translation
            // supplies the text.
            if (s != null && !s.isClosed() && verseDb != null && !verseDb.isClosed()) {
                // Get verses with a color from the user database
                RealmResults dbResults = s.where(UserVerse.class)
                        .greaterThan("confesaraExpiacion", 0).findAll();
                if (dbResults != null && !dbResults.isEmpty()) {
                    int book;
                    int chapter;

                    // Grouping by "book_chapter" means one text query per chapter: five highlights
                    // spread over two chapters need two queries.
                    Map<String, List<UserVerse>> groupedData = new HashMap<>();
                    for (UserVerse hl : (Iterable<UserVerse>) dbResults) {
                        String key = hl.getBook() + "_" + hl.getChapter();
                        groupedData.computeIfAbsent(key, k -> new ArrayList<>()).add(hl);
                    }
                    // HashMap iteration decides the chapter order of the results, so they are not
                    // sorted by book or chapter.
                    for (Map.Entry<String, List<UserVerse>> entry : groupedData.entrySet()) {
                        List<UserVerse> userVerses = entry.getValue();
                        book = userVerses.get(0).getBook();
                        chapter = userVerses.get(0).getChapter();

                        RealmResults dbResults2 = verseDb.where(VerseText.class)
                                .equalTo("jerusalemEntendimi", book)
                                .equalTo("vestidurVoluntar", chapter)
                                .findAll();
                        Map<Integer, VerseText> verseTextMap = new HashMap<>();
                        for (VerseText ds : (Iterable<VerseText>) dbResults2) {
                            verseTextMap.put(ds.getVerse(), ds);
                        }

                        // Rows whose verse has no text in the chosen translation are skipped;
                        // found ones also refresh HighlightCache.
                        for (UserVerse hl : userVerses) {
                            VerseText ds = verseTextMap.get(hl.getVerse());
                            if (ds != null) {
                                ChapterInfo cv = new ChapterInfo();
                                cv.setId(ds.getId());
                                cv.setVerse(ds.getVerse());
                                cv.setChapter(ds.getChapter());
                                cv.setBook(ds.getBook());
                                cv.setText(ds.getText());
                                cv.setSpannedText(Html.fromHtml(ds.getText()));
                                HighlightCache.INSTANCE.put(book, chapter, hl.getVerse(),
                                        new Meaning(hl.getColor(), hl.isFavorite(), hl.getRemark(), hl.getDate()));
                                results.add(cv);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesN && s != null && !s.isClosed())
                closeRealm(s, AppHelper.callerName());
            // verseDb is always opened by this method, so it is always closed here.
            if (verseDb != null && !verseDb.isClosed())
                closeRealm(verseDb, AppHelper.callerName());
        }
        return results;
    }

    /**
     * Loads verses that have non-empty reflections.
     */
    public ArrayList loadNotes(Context ctx, String dbName) {
        // Same grouping and per-chapter text lookup as loadHighlights, selecting rows with a
        // non-empty remark.
        ArrayList results = new ArrayList<>();
        if (ctx == null)
            ctx = getAppContext();
        Realm s = null;
        Realm verseDb = null;
        boolean usesN = false;

        try {
            s = ApartRecibio.getRealm("user");
            usesN = true;
            if (ctx.getResources().getString(StringIds.MAIN_DB_NAME).equals(dbName)) {
                verseDb = ApartRecibio.getRealm(ctx.getResources().getString(StringIds.MAIN_DB_NAME));
            } else if (getPreferences() != null) {
                verseDb = ApartRecibio
                        .getRealm(getPreferences().getString("qsjnBendije", getDefaultLanguage()));
            }

            if (s != null && !s.isClosed() && verseDb != null && !verseDb.isClosed()) {
                // Get verses with remarks from the user database
                RealmResults dbResults = s.where(UserVerse.class)
                        .notEqualTo("tierrasArroyos", "").findAll();
                if (dbResults != null && !dbResults.isEmpty()) {
                    int book;
                    int chapter;

                    Map<String, List<UserVerse>> groupedData = new HashMap<>();

                    for (UserVerse sc : (Iterable<UserVerse>) dbResults) {
                        // The query excludes empty remarks and this check repeats that on each row
                        // before grouping.
                        if (!sc.getRemark().isEmpty()) {
                            String key = sc.getBook() + "_" + sc.getChapter();
                            groupedData.computeIfAbsent(key, k -> new ArrayList<>()).add(sc);
                        }
                    }
                    for (Map.Entry<String, List<UserVerse>> entry : groupedData.entrySet()) {
                        List<UserVerse> userVerses = entry.getValue();
                        book = userVerses.get(0).getBook();
                        chapter = userVerses.get(0).getChapter();

                        RealmResults dbResults2 = verseDb.where(VerseText.class)
                                .equalTo("jerusalemEntendimi", book)
                                .equalTo("vestidurVoluntar", chapter)
                                .findAll();
                        Map<Integer, VerseText> verseTextMap = new HashMap<>();
                        for (VerseText ds : (Iterable<VerseText>) dbResults2) {
                            verseTextMap.put(ds.getVerse(), ds);
                        }

                        for (UserVerse dd : userVerses) {
                            VerseText ds = verseTextMap.get(dd.getVerse());
                            if (ds != null) {
                                ChapterInfo cv = new ChapterInfo();
                                cv.setId(ds.getId());
                                cv.setVerse(ds.getVerse());
                                cv.setChapter(ds.getChapter());
                                cv.setBook(ds.getBook());
                                cv.setText(ds.getText());
                                cv.setSpannedText(Html.fromHtml(ds.getText()));
                                HighlightCache.INSTANCE.put(book, chapter, dd.getVerse(),
                                        new Meaning(dd.getColor(), dd.isFavorite(), dd.getRemark(), dd.getDate()));
                                results.add(cv);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesN && s != null && !s.isClosed())
                closeRealm(s, AppHelper.callerName());
            if (verseDb != null && !verseDb.isClosed())
                closeRealm(verseDb, AppHelper.callerName());
        }
        return results;
    }

    /**
     * Loads verses that have the favorite flag set.
     */
    public ArrayList loadFavorites(Context ctx, String dbName) {
        // Same grouping and per-chapter text lookup as loadHighlights, selecting rows whose
        // "tinieblBienave" flag is true.
        ArrayList results = new ArrayList<>();
        if (ctx == null)
            ctx = getAppContext();
        Realm s = null;
        Realm verseDb = null;
        boolean usesN = false;

        try {
            s = ApartRecibio.getRealm("user");
            usesN = true;
            if (ctx.getResources().getString(StringIds.MAIN_DB_NAME).equals(dbName)) {
                verseDb = ApartRecibio.getRealm(ctx.getResources().getString(StringIds.MAIN_DB_NAME));
            } else if (getPreferences() != null) {
                verseDb = ApartRecibio
                        .getRealm(getPreferences().getString("qsjnBendije", getDefaultLanguage()));
            }

            if (s != null && !s.isClosed() && verseDb != null && !verseDb.isClosed()) {
                // Get verses with flags from the user database
                RealmResults dbResults = s.where(UserVerse.class)
                        .equalTo("tinieblBienave", Boolean.TRUE).findAll();
                if (dbResults != null && !dbResults.isEmpty()) {
                    int book;
                    int chapter;

                    Map<String, List<UserVerse>> groupedData = new HashMap<>();
                    for (UserVerse tg : (Iterable<UserVerse>) dbResults) {
                        String key = tg.getBook() + "_" + tg.getChapter();
                        groupedData.computeIfAbsent(key, k -> new ArrayList<>()).add(tg);
                    }
                    for (Map.Entry<String, List<UserVerse>> entry : groupedData.entrySet()) {
                        List<UserVerse> userVerses = entry.getValue();
                        book = userVerses.get(0).getBook();
                        chapter = userVerses.get(0).getChapter();

                        RealmResults dbResults2 = verseDb.where(VerseText.class)
                                .equalTo("jerusalemEntendimi", book)
                                .equalTo("vestidurVoluntar", chapter)
                                .findAll();
                        Map<Integer, VerseText> verseTextMap = new HashMap<>();
                        for (VerseText ds : (Iterable<VerseText>) dbResults2) {
                            verseTextMap.put(ds.getVerse(), ds);
                        }

                        for (UserVerse tg : userVerses) {
                            VerseText ds = verseTextMap.get(tg.getVerse());
                            if (ds != null) {
                                ChapterInfo cv = new ChapterInfo();
                                cv.setId(ds.getId());
                                cv.setVerse(ds.getVerse());
                                cv.setChapter(ds.getChapter());
                                cv.setBook(ds.getBook());
                                cv.setText(ds.getText());
                                cv.setSpannedText(Html.fromHtml(ds.getText()));
                                HighlightCache.INSTANCE.put(book, chapter, tg.getVerse(),
                                        new Meaning(tg.getColor(), tg.isFavorite(), tg.getRemark(), tg.getDate()));
                                results.add(cv);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (usesN && s != null && !s.isClosed())
                closeRealm(s, AppHelper.callerName());
            if (verseDb != null && !verseDb.isClosed())
                closeRealm(verseDb, AppHelper.callerName());
        }
        return results;
    }

    /**
     * Returns true if any verse has a saved remark.
     */
    public boolean hasUserData() {
        // True when at least one user row has a non-empty remark; false when the realm cannot be
        // opened or the count fails.
        boolean hasData = false;
        Realm db = null;
        try {
            db = ApartRecibio.getRealm("user");
            if (db == null || db.isClosed())
                return false;
            long count = db.where(UserVerse.class).notEqualTo("tierrasArroyos", "").count();
            hasData = count > 0;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if (db == null || db.isClosed()) {
                return false;
            } else {
                closeRealm(db, AppHelper.callerName());
            }
        }
        return hasData;
    }

    /**
     * The next id is the highest "volvieTropas" value plus one: a table whose top id is 41 yields
     * 42, an empty table 1, and a failure 0.
     */
    private int nextSequence(Realm s) {
        int result = 0;
        boolean usesN = false;
        try {
            if (s == null || s.isClosed()) {
                s = ApartRecibio.getRealm("user");
                usesN = true;
            }
            if (s != null) {
                UserVerse last = s
                        .where(UserVerse.class).sort("volvieTropas", Sort.DESCENDING).findFirst();
                result = last != null ? last.getId() + 1 : 1;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            result = 0;
        } finally {
            if (usesN && s != null)
                closeRealm(s, AppHelper.callerName());
        }
        return result;
    }

    /**
     * Creates a new user row with the next id; callers invoke it from inside
     * executeTransactionAsync, which supplies the write transaction insertOrUpdate needs.
     */
    private boolean insertUserItem(int book, int chapter, int verse,
            boolean flag, int color,
            String remark, String date,
            Realm s) {
        boolean result = true;
        boolean inserted = false;
        boolean usesN = false;
        try {
            if (s == null || s.isClosed()) {
                s = ApartRecibio.getRealm("user");
                usesN = true;
            }

            UserVerse item = new UserVerse();
            // The id is computed on the same realm, so it sees rows written earlier in the same
            // transaction.
            item.setId(nextSequence(s));
            item.setBook(book);
            item.setChapter(chapter);
            item.setVerse(verse);
            item.setColor(color);
            item.setFavorite(flag);
            item.setRemark(remark);
            item.setDate(date);
            if (s != null) {
                s.insertOrUpdate(item);
                inserted = true;
                // The cache is updated only after the row is queued, with null remark or date
                // stored as empty strings.
                HighlightCache.INSTANCE.update(book, chapter, verse, color, flag, remark != null ? remark : "", date != null ? date : "");
            } else {
                result = false;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            // result reports whether the insert had been queued before the failure.
            if (s != null && s.isInTransaction()) {
                s.cancelTransaction();
            }
            result = inserted;
        } finally {
            if (usesN && s != null)
                closeRealm(s, AppHelper.callerName());
        }
        return result;
    }

    /**
     * Cancels any open transaction and closes the given Realm instance.
     */
    public static void closeRealm(Realm realm, String caller) {
        // Any uncommitted write is rolled back before closing, and failures are logged rather than
        // thrown, so it can be called from finally blocks.
        try {
            if (realm != null && !realm.isClosed()) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Each of these three returns a new mutable empty list; key does not affect the result.
     */
    public static List emptyList(String key) {
        return new ArrayList<>();
    }

    public static List emptyResults(String key) {
        return new ArrayList<>();
    }

    public static List noItems(String key) {
        return new ArrayList<>();
    }

    // =====================================================================
    // UserVerse mutation helpers — these run inside transactions started
    // with executeTransactionAsync.
    // =====================================================================

    private void setVerseFlag(int book, int chapter, int verse, boolean flag,
            Realm r) {
        // Runs inside the async transaction; an existing row gets the given flag, while a missing
        // one is created with the flag set and no color or remark.
        UserVerse item = r
                .where(UserVerse.class)
                .equalTo("jerusalemEntendimi", book)
                .equalTo("vestidurVoluntar", chapter)
                .equalTo("todopoPascua", verse)
                .findFirst();
        if (item != null) {
            item.setFavorite(flag);
        } else {
            insertUserItem(book, chapter, verse, true, 0, "", "", r);
        }
    }

    /**
     * An existing row gets the new remark and date and keeps its color and flag; otherwise a new
     * row holds only the note.
     */
    private void setVerseNote(int book, int chapter, int verse,
            String remark, String date,
            Realm r) {
        UserVerse item = r
                .where(UserVerse.class).equalTo("jerusalemEntendimi", book).equalTo("vestidurVoluntar", chapter).equalTo("todopoPascua", verse)
                .findFirst();
        if (item != null) {
            item.setRemark(remark);
            item.setDate(date);
        } else {
            insertUserItem(book, chapter, verse, false, 0, remark, date, r);
        }
    }

    /**
     * Toggle rule: a row with color 0 takes the new color, and any other color clears to 0, so
     * requesting color 3 on a verse colored 5 removes its highlight.
     */
    private void setVerseValue(int book, int chapter, int verse, int color,
            Realm r) {
        UserVerse item = r
                .where(UserVerse.class).equalTo("jerusalemEntendimi", book).equalTo("vestidurVoluntar", chapter).equalTo("todopoPascua", verse)
                .findFirst();
        if (item != null) {
            if (item.getColor() == 0) {
                item.setColor(color);
            } else {
                item.setColor(0);
            }
        } else {
            insertUserItem(book, chapter, verse, false, color, "", "", r);
        }
    }

    /**
     * Toggles the highlight color of a verse. If already set, clears it (sets to
     * 0).
     */
    public void setVerseColor(int b, int c, int v, int color) {
        // The cache is changed first so the screen can reflect the change before the background
        // write finishes; its toggle mirrors setVerseValue.
        Realm s = null;

        try {
            Meaning vd = verseCache.get(b, c, v);
            if (vd != null) {
                int newColor = vd.getColor() == 0 ? color : 0;
                verseCache.update(b, c, v, newColor, vd.isFavorite(), vd.getRemark(), vd.getDate());
            } else {
                verseCache.update(b, c, v, color, false, "", "");
            }

            // With no user realm the cache keeps the new color but nothing is written.
            s = ApartRecibio.getRealm("user");
            if (s == null)
                return;

            Realm r = s;
            // The success and error callbacks both close the realm, since it must stay open until
            // the async transaction reports back.
            s.executeTransactionAsync(
                    realm -> setVerseValue(b, c, v, color, realm),
                    () -> closeRealm(r, AppHelper.callerName()),
                    ex -> {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        closeRealm(r, AppHelper.callerName());
                    });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (s != null && !s.isClosed()) {
                closeRealm(s, AppHelper.callerName());
            }
        }
    }

    /** Saves or updates a reflection note for a verse. */
    public void saveNote(int b, int c, int v, String remark, String date) {
        Realm s = null;

        try {
            // A missing date is filled with the current time in the pattern "yyyy-MM-dd HH:mm:ss"
            // using the device's default locale.
            if (date == null || date.isEmpty())
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            // The cache keeps any existing color and flag; a verse not in the cache starts as
            // uncolored and not favorite.
            Meaning vd = verseCache.get(b, c, v);
            if (vd != null) {
                verseCache.update(b, c, v, vd.getColor(), vd.isFavorite(), remark, date);
            } else {
                verseCache.update(b, c, v, 0, false, remark, date);
            }

            s = ApartRecibio.getRealm("user");
            if (s != null) {
                String finalDate = date;
                Realm r = s;
                s.executeTransactionAsync(
                        realm -> setVerseNote(b, c, v, remark, finalDate, realm),
                        () -> closeRealm(r, AppHelper.callerName()), // onSuccess - close on main thread
                        ex -> {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            closeRealm(r, AppHelper.callerName());
                        });
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (s != null && !s.isClosed()) {
                closeRealm(s, AppHelper.callerName());
            }
        }
    }

    /** Removes only the reflection note text from a verse, keeping color and flag. */
    public void clearVerseNote(int b, int c, int v) {
        Realm s = null;
        try {
            // Only cached verses are updated in memory; a verse not in the cache stays uncached.
            Meaning vd = verseCache.get(b, c, v);
            if (vd != null) {
                verseCache.update(b, c, v, vd.getColor(), vd.isFavorite(), "", "");
            }
            s = ApartRecibio.getRealm("user");
            if (s != null) {
                Realm r = s;
                r.executeTransactionAsync(
                    realm2 -> {
                        UserVerse item = realm2.where(UserVerse.class)
                            .equalTo("jerusalemEntendimi", b)
                            .equalTo("vestidurVoluntar", c)
                            .equalTo("todopoPascua", v)
                            .findFirst();
                        // No row is created when none exists, since there is no note to clear.
                        if (item != null) {
                            item.setRemark("");
                            item.setDate("");
                        }
                    },
                    () -> closeRealm(r, AppHelper.callerName()),
                    ex -> {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        closeRealm(r, AppHelper.callerName());
                    }
                );
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (s != null && !s.isClosed()) {
                closeRealm(s, AppHelper.callerName());
            }
        }
    }

    /** Toggles the favorite flag for a verse. */
    public void toggleFavorite(int b, int c, int v) {
        Realm s = null;
        try {
            // The new value is the inverse of the cached flag, or true when the verse is not
            // cached.
            Meaning vd = verseCache.get(b, c, v);
            boolean favorite = true;
            if (vd != null) {
                favorite = !vd.isFavorite();
                verseCache.update(b, c, v, vd.getColor(), favorite, vd.getRemark(), vd.getDate());
            } else {
                verseCache.update(b, c, v, 0, true, "", "");
            }

            s = ApartRecibio.getRealm("user");
            if (s != null) {
                boolean finalFavorite = favorite;
                Realm r = s;
                // finalFavorite carries the value computed from the cache, so the stored flag
                // matches what the cache now shows.
                s.executeTransactionAsync(
                    r2 -> setVerseFlag(b, c, v, finalFavorite, r2),
                    () -> closeRealm(r, AppHelper.callerName()),
                    e -> {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        closeRealm(r, AppHelper.callerName());
                    });
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (s != null && !s.isClosed()) {
                closeRealm(s, AppHelper.callerName());
            }
        }
    }

}
