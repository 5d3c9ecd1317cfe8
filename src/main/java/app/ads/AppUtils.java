/*
 * Gathers the app-wide helpers used by the ads, startup and reader screens into one enum instance.
 * These cover device and install facts (RAM, installer, emulator heuristics, debuggable flag,
 * country, OS and device name), checks on fixed package names, theme-color key mappings,
 * remote-config storage with the startup request, and the resume-last-book reminder. Most lookups
 * cache their first answer in static volatile fields or in the instance's concurrent maps, so
 * later calls skip the system service; only the network flag, the remember flag and single package
 * entries have reset methods. The AppHelper preferences are the shared state: parseConfig writes
 * the remote-config ints, initBillingClient writes the subscription flag "finnumStjkn", and
 * canShowAds, resumeLastBook and buildRequestData read them back. When the Context argument is
 * null, most methods fall back to ApartRecibio.getAppContext() and return false, 0 or "" if that
 * is null too.
 */
package app.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.StringIds;
import app.ColorIds;
import app.ViewIds;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.splash.SplashActivity;

import app.core.AppHelper;
import app.core.VerseRepository;
import app.core.AnalyticsLogger;

import app.model.Verse;

/**
 * A single-constant enum, so INSTANCE (and its alias instance) is the only object; the
 * instance-level caches below therefore live for the whole process, just like the static ones.
 */
public enum AppUtils {

    INSTANCE;
    /** Same object as INSTANCE, under the name other classes use. */
    public static final AppUtils instance = INSTANCE;

    /* ── Caches estáticos ──────────────────────────────────── */
    private static volatile Boolean rememberCache;
    /**
     * Installer package from the first getInstallerPackage call that had a context; a null
     * installer is stored as "", which still counts as a cache hit.
     */
    private static volatile String  installerCache;
    /**
     * Base64 text built once by getTrackingParams; it is only assigned there, so later calls
     * return the same text for the rest of the process.
     */
    private static volatile String  trackingCache;

    /* ── Red: último check y bandera en caché ───────────── */
    private static final AtomicLong  lastNetworkCheck = new AtomicLong(0);
    /**
     * Last answer of isNetworkAvailable, returned without a new system query for 10 seconds after
     * lastNetworkCheck.
     */
    private static volatile boolean  networkOnline      = false;

    /**
     * Null means isDebuggable has not read the application flags yet.
     */
    private static volatile Boolean  debuggableCache  = null;
    /**
     * -1 means getVersionCode has not read the package info yet.
     */
    private static volatile int      versionCodeCache = -1;
    /**
     * Process-wide copy of the id from getUserId, so the preferences are read at most once per
     * process.
     */
    private static volatile String   userId           = null;

    /**
     * The key numbering matches getColorIndex: "llenoTyran" (index 1) gives themeColor1 and
     * "apreserAbsue" (11) gives themeColor11. Any other key, including "hhonrastFqob" and
     * "cmodoDistr", falls to themeColorDefault. The color is resolved through ContextCompat on
     * each call, without caching.
     */
    public static Integer getThemeColor(String key, Context ctx, String action) {
        return switch (key) {
            case "yfalsameApelli" -> ContextCompat.getColor(ctx, ColorIds.themeColor9);
            case "kjericoTgdz"    -> ContextCompat.getColor(ctx, ColorIds.themeColor4);
            case "fmichaiaMfbi"   -> ContextCompat.getColor(ctx, ColorIds.themeColor5);
            case "bmontePueblos"  -> ContextCompat.getColor(ctx, ColorIds.themeColor6);
            case "xcedroProdi"    -> ContextCompat.getColor(ctx, ColorIds.themeColor7);
            case "llenoTyran"     -> ContextCompat.getColor(ctx, ColorIds.themeColor1);
            case "hreptileOchen"  -> ContextCompat.getColor(ctx, ColorIds.themeColor3);
            case "zehsTransi"     -> ContextCompat.getColor(ctx, ColorIds.themeColor2);
            case "wllegaraCwmru"  -> ContextCompat.getColor(ctx, ColorIds.themeColor8);
            case "ndijerVinimo"   -> ContextCompat.getColor(ctx, ColorIds.themeColor10);
            case "apreserAbsue"   -> ContextCompat.getColor(ctx, ColorIds.themeColor11);
            default               -> ContextCompat.getColor(ctx, ColorIds.themeColorDefault);
        };
    }

    // La acción depende del nombre simple de la actividad que llama
    private Intent buildActionIntent(Context ctx, AppCompatActivity activity) {
        if (ctx == null || activity == null) return null;
        Intent intent = new Intent(ctx, SplashActivity.class);
        // The switch compares getSimpleName, so only an exact class-name match picks an action;
        // any other caller puts "" into the "Action" extra of the SplashActivity intent.
        String action = switch (activity.getClass().getSimpleName()) {
            case "SacrifXpibr" -> "Search";
            case "FavoritesActivity" -> "Favorites";
            case "PalomiPrado" -> "Config";
            case "RecompVeintid" -> "Suscription";
            case "DefiePerdon" -> "Remember";
            case "PuestosTrabada" -> "High";
            case "MuchosAlguna" -> "Chapters";
            // This case takes whatever ApartRecibio.verseMode holds at call time rather than a
            // fixed label.
            case "EsforzMurio" -> ApartRecibio.verseMode;
            case "SacandPadres" -> "Notes";
            default  -> "";
        };
        intent.putExtra("Action", action);
        return intent;
    }

    /**
     * Runs on the worker thread started by resumeLastBook. With no book name from the repository
     * it ends before any intent is built. The chapter last read in that book is stored under
     * "last" plus the name, so a book named X is read from "lastX".
     */
    private void notifyRememberVerse(VerseRepository repository, Context ctx, int bookId, SharedPreferences prefs, AppCompatActivity activity) {
        Verse info = repository.getBookInfo(ctx, bookId);
        String bookName = info != null ? info.getName() : "";
        if (bookName == null || bookName.isEmpty()) return;
        String chapter = prefs.getString("last" + bookName, null);
        if (!(chapter == null || chapter.isEmpty())) {
            // The record is pipe-separated as bookId|label|chapter|1| |chapterCount|bookName| . For
            // bookId 3 and chapter "7" it starts "3|", then the label, then "|7|1| |".
            prefs.edit().putString(
                    "rememberVerse", bookId + "|" + info.getLabel() + "|" + chapter + "|1| |" +
                            repository.getChapterCount(ctx, bookId) + "|" + bookName + "| "
            ).apply();
        }
        // The intent is built and started even when no chapter was saved; in that case the
        // previous "rememberVerse" record is left as it was.
        Intent ind = buildActionIntent(ctx, activity);
        // Set on this worker thread before the start is posted to the UI thread.
        ApartRecibio.resumingLastBook = true;
        // Posted to the UI thread because this method runs on the worker thread from
        // resumeLastBook.
        activity.runOnUiThread(() -> AppHelper.INSTANCE.startActivitySafely(activity, ind));
    }

    /* ── Detección de dispositivo de bajo recurso ──────── */
    public boolean isLowRamDevice(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        // The answer is computed once and then kept under "oqgbpnCompon", so it survives restarts;
        // removing that key makes the next call measure again.
        if (prefs != null && prefs.contains("oqgbpnCompon")) return prefs.getBoolean("oqgbpnCompon", false);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The platform's low-RAM flag is checked first. When it is false, total memory of at most
        // 1610612736 bytes (1.5 GiB) also counts as low.
        boolean lowRam = am.isLowRamDevice();
        if (!lowRam) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            lowRam = mi.totalMem <= 1610612736L;
        }
        if (prefs != null) {
            prefs.edit().putBoolean("oqgbpnCompon", lowRam).apply();
        }
        return lowRam;
    }

    /* ── Identificador único del usuario ───────────────── */
    public String getUserId(Context ctx) {
        // Order: process cache, then stored id, then a new random UUID. "000" marks "no stored
        // id", so the first call with preferences writes a fresh UUID, and later calls read it
        // back, even after a restart.
        if (userId!= null) return userId;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return "";
        String id = UUID.randomUUID().toString();
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (prefs.getString("elIdDelUsuario", "000").equals("000"))
            {editor.putString("elIdDelUsuario", id).apply();
                userId = id;
                return id;
            }
            else { userId = prefs.getString("elIdDelUsuario", "000"); return userId;}
        }
        // Without preferences the id is random for this process only and is not written anywhere.
        userId = id;
        return id;
    }

    public void resumeLastBook(Context ctx, VerseRepository repository, AppCompatActivity activity) {
        if (ctx == null) return;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs == null) return;
        boolean isPremium = prefs.getBoolean("finnumStjkn", false);
        // The default for "splash" is the defaultSplash resource parsed with 1 as fallback;
        // parseConfig writes the live value.
        int     bookCount = prefs.getInt("splash", AppHelper.INSTANCE.parseIntOr(ctx.getString(StringIds.defaultSplash),1));
        // The reminder runs only when finnumStjkn is false, the network is up, the splash count is
        // non-zero and ApartRecibio.featureEnabled is set. initBillingClient is what writes
        // finnumStjkn.
        if (!isPremium && isNetworkAvailable(ctx) && bookCount != 0 && ApartRecibio.featureEnabled) {
            // A stored 0 means no last book; lastBookChecked below is still set in that case.
            int lastBook = prefs.getInt("lastBook", 0);
            if (!(lastBook == 0)) {
                // The reminder and the activity start run on a new thread that is not awaited, so
                // this method returns at once.
                new Thread(() -> notifyRememberVerse(repository, ctx, lastBook, prefs, activity)).start();
            }
            ApartRecibio.lastBookChecked = true;
        }
    }

    public boolean isTikTokInstalled(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // Checks a single fixed package name through the shared package cache.
        return isPackageInstalled(ctx, "com.zhiliaoapp.musically");
    }

    /* ── Detección de sideload ─────────────────────────── */
    public boolean isSideloaded(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // Uses the cached installer. For example, "" on a non-debuggable build gives true, "" on a
        // debuggable build gives false, and any non-empty installer gives false.
        String installer = getInstallerPackage(ctx);

        // Si no hay installer → sideloaded
        boolean noInstaller = (installer == null || installer.isEmpty());
        if (noInstaller) {
            // Excepción: builds de debug también pueden no tener installer
            return !isDebuggable(ctx);
        }
        return false;
    }

    public boolean hasChrome(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // True if either of two fixed package names is present; each result is cached per package
        // by isPackageInstalled.
        return isPackageInstalled(ctx, "com.android.chrome") || isPackageInstalled(ctx, "com.chrome.beta");
    }

    /* ── Verificar permiso declarado en el manifiesto ─────── */
    public boolean hasPermission(Context ctx, String permission) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        try {
            // GET_PERMISSIONS lists what the manifest requests, so this tells whether the
            // permission is declared, not whether the user granted it at run time.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permission)) return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /* ── Verificar versículos diarios ──────────────────── */
    public boolean isDailyVersesEnabled(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // The frequency comes only from the defaultDailyVerses resource, not from the preferences;
        // 0 or below switches the feature off whatever the user chose.
        int freq = AppHelper.INSTANCE.parseIntOr(ctx.getString(StringIds.defaultDailyVerses), 1);
        // Read from the default preferences file, unlike the AppHelper preferences used elsewhere.
        // An unset value counts as "day", so only "never" disables it.
        String pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_daily_verses", "day");
        boolean neverSet = pref.equals("never");
        return freq > 0 && !neverSet;
    }

    /* ── ID de color → clave ───────────────────────────── */
    public String getColorKeyById(int colorId) {
        // themeOptionN maps to the same key as getColorKeyByIndex(N) for N from 1 to 10; for
        // example, themeOption7 gives "xcedroProdi". Any other id gives null, which callers must
        // handle.
        if      (colorId == ViewIds.themeOption7)  return "xcedroProdi";
        else if (colorId == ViewIds.themeOption2)  return "zehsTransi";
        else if (colorId == ViewIds.themeOption6)  return "bmontePueblos";
        else if (colorId == ViewIds.themeOption4)  return "kjericoTgdz";
        else if (colorId == ViewIds.themeOption5)   return "fmichaiaMfbi";
        else if (colorId == ViewIds.themeOption1) return "llenoTyran";
        else if (colorId == ViewIds.themeOption8) return "wllegaraCwmru";
        else if (colorId == ViewIds.themeOption9) return "yfalsameApelli";
        else if (colorId == ViewIds.themeOption3)  return "hreptileOchen";
        else if (colorId == ViewIds.themeOption10) return "ndijerVinimo";
        else return null;
    }

    /* ── Verificar si Facebook está instalado ──────────── */
    public boolean hasFacebook(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // True when any of four fixed package names is present. The || stops at the first hit, so
        // later names are only queried and cached when earlier ones are absent.
        return isPackageInstalled(ctx,"com.facebook.katana") ||
                isPackageInstalled(ctx,"com.facebook.orca") ||
                isPackageInstalled(ctx,"com.facebook.android") ||
                isPackageInstalled(ctx,"com.facebook.lite");
    }

    public String getCountryCode(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String cc = tm != null ? tm.getSimCountryIso() : null;
            // Order: SIM country, then network country, then the default locale. Each is accepted
            // only with exactly two letters and returned in lower case, so "MX" becomes "mx".
            if (cc != null && cc.length() == 2) return cc.toLowerCase(Locale.US);
            int phoneType = tm != null ? tm.getPhoneType() : 0;
            // The network country is skipped on CDMA phones. With no TelephonyManager the phone
            // type is taken as 0, so this branch still runs and finds null.
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                String nc = tm != null ? tm.getNetworkCountryIso() : null;
                if (nc != null && nc.length() == 2) return nc.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
            // A failure is logged, and the locale fallback below still runs.
            AnalyticsLogger.INSTANCE.logEvent("Utils", "User country", "Error: "+e);
        }
        String locale = Locale.getDefault().getCountry();
        // A locale with no two-letter country gives null here, not "".
        return locale.length() == 2 ? locale.toLowerCase(Locale.US) : null;
    }

    public String getInstallerPackage(Context ctx) {
        if (installerCache != null) return installerCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return "";
        PackageManager pm = ctx.getPackageManager();
        String installer = "";
        try {
            // Android 11 adds getInstallSourceInfo; older releases use getInstallerPackageName,
            // which is deprecated from that release on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ (Android 11)
                InstallSourceInfo info = pm.getInstallSourceInfo(ctx.getPackageName());
                installer = info.getInstallingPackageName();
            } else {
                // API < 30
                installer = pm.getInstallerPackageName(ctx.getPackageName());
            }
        } catch (Exception e) {
            // installer sigue siendo "" por defecto
        }
        // Cached even when empty, so a failed lookup is not retried in this process.
        installerCache = installer != null ? installer : "";
        return installer;
    }

    public boolean isMuted(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // A media-stream volume of 0 counts as muted; without an AudioManager the device counts as
        // not muted.
        return am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }

    public boolean hasInstagram(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // Four fixed package names, tried in order until one is found.
        return isPackageInstalled(ctx, "com.instagram.android") ||
                isPackageInstalled(ctx, "com.instagram.boomerang") ||
                isPackageInstalled(ctx, "com.instagram.direct") ||
                isPackageInstalled(ctx, "com.instagram.layout");
    }

    /* ── Código de versión numérico ───────────────────── */
    public int getVersionCode(Context ctx) {
        // Any value other than -1 has already been read from the package manager.
        if (versionCodeCache != -1) return versionCodeCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return 0;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Uses the int versionCode field, which is deprecated from Android 9 in favor of
            // getLongVersionCode.
            versionCodeCache = info.versionCode;
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AnalyticsLogger.INSTANCE.logEvent("Utils", "App ver", "Error: "+e);
            // On failure the appVersionCode resource is used and nothing is cached, so the next
            // call asks the package manager again.
            return AppHelper.INSTANCE.parseIntOr(ctx.getResources().getString(StringIds.appVersionCode), 1);
        }
    }

    public boolean isExitingApp(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            // Reads the flag written by setExitingApp; an absent key means false.
            return prefs.getBoolean("isExitApp", false);
        }
        return false;
    }

    public boolean hasWhatsApp(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // Two fixed package names; the second is only queried when the first is absent.
        return isPackageInstalled(ctx, "com.whatsapp") ||
                isPackageInstalled(ctx, "com.whatsapp.wallpaper");
    }

    public boolean isFeatureEnabled(Context ctx, String featureKey) {
        // The first answer for each key is kept in featureCache for the life of the process.
        // parseConfig does not clear it, so a newly received value is seen only after a restart.
        Boolean cached = featureCache.get(featureKey);
        if (cached != null) return cached;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs == null) return false;
        // Only "ver", "str" and "vid" are known. Each reads its int preference with a resource
        // default and is on only for exactly 1, so "video" = 2 gives false. Any other key gives
        // false, and that answer is cached too.
        boolean res = switch (featureKey) {
            case "ver" -> {
                int flag = prefs.getInt("versions", AppHelper.INSTANCE.parseIntOr(ctx.getResources().getString(StringIds.defaultVersions), 0));
                yield flag == 1;
            }
            case "str" -> {
                int flag = prefs.getInt("store", AppHelper.INSTANCE.parseIntOr(ctx.getResources().getString(StringIds.defaultStore), 0));
                yield flag == 1; }
            case "vid" -> {
                int flag = prefs.getInt("video", AppHelper.INSTANCE.parseIntOr(ctx.getResources().getString(StringIds.defaultVideo), 0));
                yield flag == 1; }
            default -> false;
        };
        featureCache.put(featureKey, res);
        return res;
    }

    public boolean isEmulator(Context ctx) {
        if (emulatorCache != null) return emulatorCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getNetworkOperatorName() : null;
        // Heuristics over build properties and the network operator name; any single match marks
        // an emulator. The result is cached on the instance, so the TelephonyManager is queried
        // only once.
        emulatorCache = Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.FINGERPRINT.contains("test-keys") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.equals("unknown") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "goldfish".equals(Build.HARDWARE) ||
                "ranchu".equals(Build.HARDWARE) ||
                "Android".equals(operator) ||
                "sdk".equals(Build.PRODUCT) ||
                "sdk_x86".equals(Build.PRODUCT) ||
                "vbox86p".equals(Build.PRODUCT) ||
                "google_sdk".equals(Build.PRODUCT);
        return emulatorCache;
    }

    public String getTrackingParams(Context ctx) {
        if (trackingCache != null) return trackingCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return "";
        // Flags for modes 1, 2, 3, 4 and 6 (mode 5 is not sent). With none of the packages
        // present, the text is "fb=0&tw=0&ig=0&wa=0&tt=0".
        String params = "fb=" + getSocialFlag(1, ctx) +
                "&tw=" + getSocialFlag(2, ctx) +
                "&ig=" + getSocialFlag(3, ctx) +
                "&wa=" + getSocialFlag(4, ctx) +
                "&tt=" + getSocialFlag(6, ctx);
        // Base64.DEFAULT wraps lines and ends with a newline, unlike the NO_WRAP used by
        // encodeRequest.
        trackingCache = Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return trackingCache;
    }

    public void resetNetworkCheck() {
        // With 0 stored, the next isNetworkAvailable call sees more than 10 seconds elapsed and
        // checks again.
        lastNetworkCheck.set(0);
    }

    /* ── Versión del SO ───────────────────────────────── */
    public String getOsVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkInt = Build.VERSION.SDK_INT;
        // For example, SDK 34 with release "14" gives "34 (14)".
        return sdkInt + " (" + release + ")";
    }

    public boolean verifyChecksum(File file, String expectedMd5) {
        // A missing file or an empty expected hash fails without reading anything.
        if (!file.exists() || expectedMd5.isEmpty()) return false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                // Read in 8 KiB blocks, so a large file is never held in memory whole.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }
            }
            StringBuilder hexString = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lower-case hex digits (0x0A gives "0a"), so the expected
                // value must be 32 lower-case hex characters to match.
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString().equals(expectedMd5);
        } catch (Exception e) {
            // Any read or digest error is logged and counts as a mismatch.
            AnalyticsLogger.INSTANCE.logEvent("Utils", "Checksum verification", "Error: "+e);
            return false;
        }
    }

    public void initBillingClient(Context ctx) {
        if (ctx == null) return;
        // A connected client is kept. After endConnection below it is no longer ready, so a later
        // call builds a new one.
        if (ApartRecibio.billingClient != null && ApartRecibio.billingClient.isReady()) return;
        ApartRecibio.billingClient = BillingClient.newBuilder(ctx.getApplicationContext())
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {}) // PurchasesUpdatedListener vacío
                .build();
        ApartRecibio.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
                SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
                // 0 is the OK response code; on any other result the stored flag is left
                // unchanged.
                if (billingResult.getResponseCode() == 0) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build();
                    // Only subscriptions are queried. Any active one sets "finnumStjkn" true and
                    // none sets it false, which lets canShowAds return true again when online.
                    ApartRecibio.billingClient.queryPurchasesAsync(params, (queryResult, subscriptions) -> {
                        if (queryResult.getResponseCode() == 0) {
                            if (!subscriptions.isEmpty()) {
                                if (editor != null) editor.putBoolean("finnumStjkn", true).apply();
                            } else {
                                if (editor != null) editor.putBoolean("finnumStjkn", false).apply();
                            }
                            // The connection is ended only after a successful query; after a
                            // failed query it stays open.
                            ApartRecibio.billingClient.endConnection();
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /* ── Nombre del dispositivo ───────────────────────── */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. With manufacturer "Acme", model "Acme X1" gives the
        // capitalized model alone, while model "X1" gives the capitalized manufacturer followed by
        // "X1".
        if (model.startsWith(manufacturer)) {
            return AppHelper.INSTANCE.capitalize(model);
        }
        // This one manufacturer is kept in upper case instead of going through capitalize.
        if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        }
        return AppHelper.INSTANCE.capitalize(manufacturer) + " " + model;
    }

    public boolean hasPlayServices(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        com.google.android.gms.common.GoogleApiAvailability gaa =
                com.google.android.gms.common.GoogleApiAvailability.getInstance();
        // Only SUCCESS counts; a Play services install that needs an update or is disabled reads
        // as absent.
        return gaa.isGooglePlayServicesAvailable(ctx)
                == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public boolean hasTwitter(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // Two fixed package names, tried in order.
        return isPackageInstalled(ctx, "com.twitter.android") ||
                isPackageInstalled(ctx, "com.twitter.android.lite");
    }

    public int getAppVersion(Context ctx) {
        if (appVersionCache != null) return appVersionCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return 0;
        // Unlike getVersionCode, this reads the appVersionCode resource and never asks the package
        // manager; the value is cached on the instance.
        appVersionCache = AppHelper.INSTANCE.parseIntOr(ctx.getResources().getString(StringIds.appVersionCode),1);
        return appVersionCache;
    }

    public boolean isRememberEnabled(Context ctx) {
        if (rememberCache != null) return rememberCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            // The "remember" int from remote config (defaulting to the defaultRemember resource)
            // must be above 0, and the user's "pref_remember" switch, true unless set, must be on.
            int freq = prefs.getInt("remember", AppHelper.INSTANCE.parseIntOr(ctx.getString(StringIds.defaultRemember),5));
            boolean enabledInPrefs = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_remember", true);
            rememberCache = freq > 0 && enabledInPrefs;
        } else {
            // Without preferences the reminder counts as enabled, and that answer is cached until
            // resetRememberCache.
            rememberCache = true;
        }
        return rememberCache;
    }

    /* ── Clave de color por índice ────────────────────── */
    public String getColorKeyByIndex(int idx) {
        // Indexes 1 to 10 are the inverse of getColorIndex. 0 gives "cmodoDistr", and every other
        // index, negative or above 10, gives "hhonrastFqob".
        return switch (idx) {
            case 1  -> "llenoTyran";
            case 2  -> "zehsTransi";
            case 3  -> "hreptileOchen";
            case 4  -> "kjericoTgdz";
            case 5  -> "fmichaiaMfbi";
            case 6  -> "bmontePueblos";
            case 7  -> "xcedroProdi";
            case 8  -> "wllegaraCwmru";
            case 9  -> "yfalsameApelli";
            case 10 -> "ndijerVinimo";
            case 0  -> "cmodoDistr";
            default -> "hhonrastFqob";
        };
    }

    /* ── Eliminación del cache de paquetes ─────────────── */
    public void removePackageCache(String packageName) {
        // The next isPackageInstalled call for this name queries the package manager again; other
        // entries stay cached.
        packageCache.remove(packageName);
    }

    /* ── Ajuste según la longitud del texto ──────────── */
    public float getTextOffset(int Offset, String book) {
        // The text length picks a band 25 characters wide above 100 and 10 wide below. Over 550
        // characters the offset drops by up to 5.5; shorter texts raise it, up to +50 for 5
        // characters or fewer. For example, 512 gives Offset + 1.5, 560 gives Offset − 0.5 and 8
        // gives Offset + 40.
        int len = book.length();
        if      (len > 800) return Offset - 5.5F;
        else if (len > 775) return Offset - 5;
        else if (len > 750) return Offset - 4.5F;
        else if (len > 725) return Offset - 4;
        else if (len > 700) return Offset - 3.5F;
        else if (len > 675) return Offset - 3;
        else if (len > 650) return Offset - 2.5F;
        else if (len > 625) return Offset - 2;
        else if (len > 600) return Offset - 1.5F;
        else if (len > 575) return Offset - 1;
        else if (len > 550) return Offset - 0.5F;
        else if (len > 525) return Offset + 1;
        else if (len > 500) return Offset + 1.5F;
        else if (len > 475) return Offset + 2;
        else if (len > 450) return Offset + 3;
        else if (len > 425) return Offset + 4;
        else if (len > 400) return Offset + 5;
        else if (len > 375) return Offset + 6;
        else if (len > 350) return Offset + 7;
        else if (len > 325) return Offset + 8;
        else if (len > 300) return Offset + 9;
        else if (len > 275) return Offset + 10;
        else if (len > 250) return Offset + 11;
        else if (len > 225) return Offset + 12;
        else if (len > 200) return Offset + 13;
        else if (len > 175) return Offset + 14;
        else if (len > 150) return Offset + 15;
        else if (len > 125) return Offset + 16;
        else if (len > 100) return Offset + 17;
        else if (len > 90)  return Offset + 18;
        else if (len > 80)  return Offset + 19;
        else if (len > 70)  return Offset + 20;
        else if (len > 60)  return Offset + 21;
        else if (len > 50)  return Offset + 22;
        else if (len > 40)  return Offset + 23;
        else if (len > 30)  return Offset + 24;
        else if (len > 20)  return Offset + 25;
        else if (len > 10)  return Offset + 30;
        else if (len > 5)   return Offset + 40;
        else                return Offset + 50;
    }

    public void setExitingApp(boolean isExiting, Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so isExitingApp sees the new value straight away.
            if (isExiting) {
                editor.putBoolean("isExitApp", true).apply();
            } else {
                editor.putBoolean("isExitApp", false).apply();
            }
        }
    }

    public String getAppName(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return "";
        // Reads the appName string resource each call, without caching.
        return ctx.getResources().getString(StringIds.appName);
    }

    /* ── Reset de cache de remember ──────────────────── */
    public void resetRememberCache() {
        // parseConfig calls this after storing a new "remember" value, so isRememberEnabled reads
        // again.
        rememberCache = null;
    }

    public int getSocialFlag(int mode, Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return 0;
        // Modes 1 to 6 each map to one package check, reported as 1 or 0; any other mode gives 0.
        // getTrackingParams uses every mode except 5.
        return switch (mode) {
            case 1 -> hasFacebook(ctx) ? 1 : 0;
            case 2 -> hasTwitter(ctx) ? 1 : 0;
            case 3 -> hasInstagram(ctx) ? 1 : 0;
            case 4 -> hasWhatsApp(ctx) ? 1 : 0;
            case 5 -> hasChrome(ctx) ? 1 : 0;
            case 6 -> isTikTokInstalled(ctx) ? 1 : 0;
            default -> 0;
        };
    }

    /* ── Verificación de red ───────────────────── */
    public boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        long now = System.currentTimeMillis();
        // Solo un hilo recalcula por intervalo; los demás devuelven el último valor conocido
        long last = lastNetworkCheck.get();
        // Within 10 seconds of the last check the cached flag is returned. For example, a call at
        // 12 000 ms after a check at 5 000 ms does not query the system.
        if (now - last < 10_000) return networkOnline;
        // Offline mode without the fallback forces false and restarts the interval, skipping the
        // compare-and-set.
        if (ApartRecibio.offlineMode && !ApartRecibio.networkFallback) { lastNetworkCheck.set(now); networkOnline = false; return false; }
        // Evitar que dos hilos recalculen simultáneamente
        if (!lastNetworkCheck.compareAndSet(last, now)) return networkOnline;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            // No active network, or no capabilities for it, reads as offline. The timestamp has
            // already moved, so that answer holds for the interval.
            if (network == null) { networkOnline = false; return false; }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) { networkOnline = false; return false; }
            boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean isValidated  = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // NOT_SUSPENDED exists from Android 9; older releases treat the network as not
            // suspended.
            boolean isNotSuspended = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                    : true;
            // All three must hold. VALIDATED means the system reached the internet on this
            // network, so a captive portal reads as offline.
            networkOnline = hasInternet && isValidated && isNotSuspended;
            return networkOnline;
        } catch (Exception e) {
            // Any exception yields ApartRecibio.networkFallback instead of false. The compareAndSet
            // already advanced the timestamp, so this value is reused for the whole interval.
            networkOnline = ApartRecibio.networkFallback;
            return networkOnline;
        }
    }

    public boolean isPackageInstalled(Context ctx, String packageName) {
        // Both answers are cached, so a package installed or removed later keeps its old answer
        // until removePackageCache drops the entry.
        Boolean cached = packageCache.get(packageName);
        if (cached != null) return cached;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is absent or not
            // visible to this app; other exceptions are not caught here.
            ctx.getPackageManager().getApplicationInfo(packageName, 0);
            packageCache.put(packageName, true);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            packageCache.put(packageName, false);
            return false;
        }
    }

    /**
     * Package name to installed flag, filled by isPackageInstalled; a concurrent map, so calls
     * from several threads can read and fill it.
     */
    private final Map<String, Boolean> packageCache = new ConcurrentHashMap<>();
    /**
     * Feature key to the first result from isFeatureEnabled.
     */
    private final Map<String, Boolean> featureCache = new ConcurrentHashMap<>();

    public int getColorIndex(String colorKey) {
        // Inverse of getColorKeyByIndex for indexes 1 to 10. It also maps "apreserAbsue" to 11 and
        // "hhonrastFqob" to 12, and any other key, including "cmodoDistr", to 0.
        return switch (colorKey) {
            case "llenoTyran"     -> 1;
            case "zehsTransi"     -> 2;
            case "hreptileOchen"  -> 3;
            case "kjericoTgdz"    -> 4;
            case "fmichaiaMfbi"   -> 5;
            case "bmontePueblos"  -> 6;
            case "xcedroProdi"    -> 7;
            case "wllegaraCwmru"  -> 8;
            case "yfalsameApelli" -> 9;
            case "ndijerVinimo"   -> 10;
            case "apreserAbsue"   -> 11;
            case "hhonrastFqob"   -> 12;
            default               -> 0;
        };
    }

    /**
     * Color key to resolved color value, filled by getCachedColorId.
     */
    private final Map<String, Integer> resourceCache = new ConcurrentHashMap<>();

    public int getCachedColorId(Context ctx, String key) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return 0;
        if (resourceCache.isEmpty()) {}
        // The lambda needs an effectively final copy of ctx, which may have been reassigned above.
        // For an unknown name getIdentifier returns 0, getColor then throws
        // Resources.NotFoundException, and computeIfAbsent stores nothing.
        Context appCtx = ctx;
        // El color del recurso se resuelve una sola vez por clave
        return resourceCache.computeIfAbsent(key,
                k -> appCtx.getColor(appCtx.getResources().getIdentifier(key, "color", appCtx.getPackageName())));
    }

    public boolean hasFile(Context ctx, String fileName) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        // getFileStreamPath points into the app's private files directory, where openFileOutput
        // writes; a name containing a path separator throws IllegalArgumentException.
        return ctx.getApplicationContext()
                .getFileStreamPath(fileName)
                .exists();
    }

    /**
     * Cached isEmulator result; null until the first call.
     */
    private volatile Boolean emulatorCache = null;
    /**
     * Cached getAppVersion result; null until the first call with a context.
     */
    private volatile Integer appVersionCache = null;

    /* ── Detección de compilación debug ───────────── */
    public boolean isDebuggable(Context ctx) {
        if (debuggableCache != null) return debuggableCache;
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        int flags = ctx.getApplicationInfo().flags;
        // FLAG_DEBUGGABLE comes from the manifest's debuggable setting, which debug builds have by
        // default; the result is cached statically after the first read.
        debuggableCache = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggableCache;
    }

    /* ── Anuncios, reseña y voz ───────────────────────── */

    /**
     * Ads may be requested: the user has no remove-ads subscription ("finnumStjkn", written by
     * initBillingClient and the subscription screen) and the device is online. Callers add their
     * own screen conditions (banner switched off, a notice pending).
     */
    public boolean canShowAds(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        // The subscription check comes first, so a subscriber gets false without a network query.
        if (prefs != null && prefs.getBoolean("finnumStjkn", false)) return false;
        return isNetworkAvailable(ctx);
    }

    /**
     * The in-app review may be asked for now: not after the user declined the rate prompt
     * ("mpensadJeremiNow" 1), and once per process.
     */
    public boolean isReviewDue(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null || ApartRecibio.reviewAsked) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        if (prefs == null || prefs.getInt("mpensadJeremiNow", 0) == 1) return false;
        // The flag is set by the check itself, so a caller that gets true but does not show the
        // review still uses up the process's one chance.
        ApartRecibio.reviewAsked = true;
        return true;
    }

    /**
     * The reader shows its text-to-speech hint while the media volume is muted, since the voice
     * would not be heard otherwise (same check as isMuted).
     */
    public boolean isTtsHintEnabled(Context ctx) {
        return isMuted(ctx);
    }

    /* ── Arranque: configuración remota ───────────────── */

    /** Remote-config keys; each is read elsewhere as an int preference with a resource default. */
    private static final String[] CONFIG_INT_KEYS = {
            "splash", "versions", "store", "video", "remember", "shortcut", "sfractuSubiend",
            "las_biblias", "rate_nativo", "canbuy", "first_inter", "other_inter", "inters", "nat", "natives"
    };

    /**
     * Reads, off the main thread, the remote-config values stored by an earlier parseConfig, so the
     * preference file is loaded before the screens need it. Keys never received are left out.
     */
    public Map<String, Integer> loadStartupConfig(Context ctx) {
        Map<String, Integer> config = new HashMap<>();
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        SharedPreferences prefs = ctx != null ? AppHelper.INSTANCE.getPreferences(ctx) : null;
        // The map is unmodifiable in both cases, so callers cannot add keys; without preferences
        // it is empty.
        if (prefs == null) return Collections.unmodifiableMap(config);
        for (String key : CONFIG_INT_KEYS) {
            // contains keeps keys the config never sent out of the map, rather than reporting them
            // as 0.
            if (prefs.contains(key)) config.put(key, prefs.getInt(key, 0));
        }
        return Collections.unmodifiableMap(config);
    }

    /**
     * The install referrer is fixed for an install, so it is read until one is stored under
     * "installReferer".
     */
    public boolean shouldCheckReferrer(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return false;
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        // Without preferences there is nothing to compare, so no check is made.
        return prefs != null && !prefs.contains("installReferer");
    }

    /** Creates the values the config request sends that are made once (the user id). */
    public void prepareRequest(Context ctx) {
        // Fills the userId cache, storing a new id on first run, so buildRequestData reuses it.
        getUserId(ctx);
    }

    /**
     * The body of the remote-config request: a JSON object describing this install, with the same
     * field names as the push registration.
     */
    public String buildRequestData(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        // Without any context the body is an empty JSON object.
        if (ctx == null) return "{}";
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(ctx);
        JSONObject json = new JSONObject();
        try {
            json.put("package", ctx.getPackageName());
            // ver_code comes from the resource through getAppVersion, not from the package
            // manager.
            json.put("ver_code", getAppVersion(ctx));
            json.put("version", getOsVersion());
            json.put("language", Locale.getDefault().toString());
            json.put("country", getCountryCode(ctx));
            json.put("source", getInstallerPackage(ctx));
            json.put("uid", getUserId(ctx));
            // Without preferences "ref" falls back to "*" and "ads" to 0; "ads" is 1 only when the
            // subscription flag is set.
            json.put("ref", prefs != null ? prefs.getString("installReferer", "*") : "*");
            json.put("ads", prefs != null && prefs.getBoolean("finnumStjkn", false) ? 1 : 0);
            json.put("debug", isDebuggable(ctx) ? 1 : 0);
        } catch (JSONException e) {
            AnalyticsLogger.INSTANCE.logEvent("Utils", "Request data", "Error: " + e);
        }
        return json.toString();
    }

    /** The request parameter: the data as UTF-8, Base64 without line breaks. */
    public String encodeRequest(String data) {
        // For example, "{}" gives "e30="; null is treated as "" and gives "".
        return Base64.encodeToString((data != null ? data : "").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Stores the remote config, a flat JSON object such as {"splash":1,"versions":1,"sfractuSubiend":5},
     * into the preferences under the same keys (ints; unknown keys are ignored, a bad value is
     * logged and skipped). Returns the splash state: the received "splash" value, else the stored
     * one (0 lets the launch go on without an app-open ad).
     */
    public int parseConfig(Context ctx, String body, SharedPreferences prefs, AnalyticsLogger analytics) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        // The fallback for a missing "splash" is the defaultSplash resource (1 if it cannot be
        // read), so the result is defined even without a context or preferences.
        int fallback = ctx != null ? AppHelper.INSTANCE.parseIntOrDefault(ctx.getString(StringIds.defaultSplash), 1) : 1;
        int state = prefs != null ? prefs.getInt("splash", fallback) : fallback;
        // With no preferences or an empty body nothing is written, and the stored state is
        // returned.
        if (prefs == null || body == null || body.trim().isEmpty()) return state;
        try {
            // Trimmed first, so surrounding whitespace or a trailing newline does not break
            // parsing.
            JSONObject config = new JSONObject(body.trim());
            SharedPreferences.Editor editor = prefs.edit();
            // Example: with splash 1 stored, body {"splash":0,"remember":3} stores both ints,
            // clears the remember cache and returns 0.
            for (String key : CONFIG_INT_KEYS) {
                if (!config.has(key)) continue;
                try {
                    // getInt accepts numbers and numeric strings. {"splash":"x"} logs the key and
                    // keeps the stored splash value, while the other keys are still written.
                    int value = config.getInt(key);
                    editor.putInt(key, value);
                    if (key.equals("splash")) state = value;
                } catch (JSONException e) {
                    if (analytics != null) analytics.logEvent("Json", "Value", key + ": " + e);
                }
            }
            // All values go in one apply, so they are written together.
            editor.apply();
            // The reminder switch depends on "remember", so its cache is read again.
            resetRememberCache();
        } catch (JSONException e) {
            // Invalid JSON writes nothing and returns the stored state.
            if (analytics != null) analytics.logEvent("Json", "Parse", "Error: " + e);
        }
        return state;
    }

    /* ── Navegación del arranque ──────────────────────── */

    /** Starts the given screen from the activity. */
    public void launchActivity(Activity activity, Class<?> target) {
        // A null activity or target does nothing.
        if (activity == null || target == null) return;
        AppHelper.INSTANCE.startActivitySafely(activity, new Intent(activity, target));
    }

    /**
     * The entry screen came back to the front after it was left (an ad or another screen over it):
     * the home screen is opened with the given launch source and the entry screen closes.
     */
    public void handleResume(Activity activity, String source) {
        // A finishing or destroyed activity is left alone, and no intent is started from it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in this task: the screens above
        // it are removed and the intent goes to its onNewIntent instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ahenosDesatar", source);
        AppHelper.INSTANCE.startActivitySafely(activity, intent);
        // Closed after the start, so the entry screen does not stay under home in the back stack.
        AppHelper.INSTANCE.finishActivity(activity);
    }

}
