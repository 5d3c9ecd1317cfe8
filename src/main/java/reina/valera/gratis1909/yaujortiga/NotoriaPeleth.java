/*
 * Builds and caches encrypted Realm configurations for the app's databases and switches the active
 * translation. initRealms decrypts the stored key through AppHelper, then calls openRealm for the
 * default, user and daily files. It does the same for the extras and secondary files only when
 * they exist on disk, storing results and flags in ApartRecibio static fields. openRealm picks a
 * schema module by file name and keeps each configuration in a static map keyed by that name, so
 * later calls reuse it. applyLanguage records the chosen translation and, when a preference flag
 * is set, restarts verse loading and refreshes widgets.
 */
package reina.valera.gratis1909.yaujortiga;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.annotations.RealmModule;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;

import java.io.File;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.model.DailyVerse;
import app.model.ExtraEntry;
import app.model.NoteEntry;
import app.model.UserVerse;
import app.model.VerseText;

import app.core.AppHelper;
import app.core.VerseRepository;

import widget.WidgetUpdater;

public enum NotoriaPeleth {
    zferiasAvisare;

    /** Same object as zferiasAvisare, under the name other classes use. */
    public static final NotoriaPeleth instance = zferiasAvisare;
    // Caché de configuraciones Realm por nombre de archivo
    private static final java.util.Map<String, RealmConfiguration> realmCache =
            new java.util.concurrent.ConcurrentHashMap<>();

    // Rutas ya validadas por isRealmFileReady
    private final java.util.Set<String> validatedPaths = new java.util.HashSet<>();

    /**
     * Called with the decrypted key from initRealms. The Base64 text must decode to exactly 64
     * bytes, the length Realm encryption requires; otherwise the length is logged and the process
     * exits.
     */
    public RealmConfiguration openRealm(String baseKey, Context ctx, String fileName) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return null;

        // Verificar caché primero
        RealmConfiguration cached = realmCache.get(fileName);
        // The cache is keyed only by fileName, so a later call with another key still receives the
        // first configuration.
        if (cached != null) return cached;
        try {
            // Realm.init must run before any configuration is built; if it fails, the exception is
            // recorded and the process exits with status 0.
            Realm.init(ctx);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);
        }
        byte[] key = Base64.decode(baseKey, Base64.DEFAULT);
        if (key == null || key.length != 64) {
            FirebaseCrashlytics.getInstance().log("Encryption key invalid: " +
                    (key == null ? "null" : key.length + " bytes"));
            System.exit(0);
        }
        if (key != null) {
            // For fileName "daily" the file is named "<package>.daily.realm".
            String name = ctx.getPackageName() + "." + fileName + ".realm";

            RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                    .encryptionKey(key)
                    .name(name);

            // The order of tests matters. "user" keeps its data when the schema changes, while
            // every other file is deleted when a migration is needed. A secondary name is matched
            // before the "extras" substring test, so it always gets DefaultRealmModule.
            if (fileName.equals("user")) {
                builder.modules(new UserRealmModule());
            } else if (fileName.equals("daily")) {
                builder.deleteRealmIfMigrationNeeded()
                        .modules(new DailyRealmModule());
            } else if (fileName.equals(ctx.getString(StringIds.secondary_realm_name))) {
                builder.deleteRealmIfMigrationNeeded()
                        .modules(new DefaultRealmModule());
            } else if (fileName.contains("extras")) {
                builder.deleteRealmIfMigrationNeeded()
                        .modules(new ExtrasRealmModule());
            } else {
                builder.deleteRealmIfMigrationNeeded()
                        .modules(new DefaultRealmModule());
            }

            RealmConfiguration realm = builder.build();
            // A concurrent caller may build the same configuration twice; the last put wins.
            realmCache.put(fileName, realm);
            return realm;
        }

        return null;
    }

    /**
     * Verifica si el archivo de un Realm parece utilizable.
     *
     * @param realm    El Realm a verificar
     * @param required Si es true, un archivo inexistente no pasa la verificación
     * @return true si el archivo es válido
     */
    public boolean isRealmFileReady(RealmConfiguration realm, boolean required) {
        String path = realm.getPath();

        // Cache hit: ya validado con éxito
        if (validatedPaths.contains(path)) return true;

        File file = new File(realm.getPath());
        File lockFile = new File(realm.getPath() + ".lock");

        // Lock sin archivo: no válido
        if (lockFile.exists() && !file.exists()) {
            return false;
        }

        // Archivo ausente: falla solo si es requerido
        if (!file.exists()) return !required;

        // Tamaño mínimo para descartar archivos truncados
        if (file.length() < 512) {
            return false;
        }
        validatedPaths.add(path); // cache hit solo tras pasar lock + size check
        return true;
    }

    /**
     * Returns fixed encoded text, which initRealms decrypts with AppHelper before use.
     */
    public String getEncryptionKey() {
        return "W8bLasQCbKVXH9zXOYAs3kri2zPdhG/+J+631PLLrfFRv/fwerBfnxNzRPp8a4fTzx4kgVMexc18KqwHW6i2sOQ6ijMdwg0/GLnm/oyrC6SopHNCkCHCFQ==";
    }

    /**
     * The translation name comes from "qsjnBendije", falling back to the default_realm_name
     * string. The extras name comes from "extras", defaulting to that translation name.
     */
    public void initRealms(Context ctx) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return;

        AppHelper helper = AppHelper.INSTANCE;
        String packageName = ctx.getPackageName();
        String defaultRealmName = ctx.getString(StringIds.default_realm_name);
        String extrasRealmName = defaultRealmName;

        SharedPreferences prefs = helper.getPreferences(ctx);

        if (prefs != null) {
            defaultRealmName = prefs.getString("qsjnBendije", ctx.getString(StringIds.default_realm_name));
            extrasRealmName = prefs.getString("extras", defaultRealmName);
        }

        // A failed decryption returns before any ApartRecibio realm field is assigned, leaving
        // earlier values in place.
        String storeKey = helper.decrypt(getEncryptionKey(), helper.digest(helper.getKeySeed()));
        if (storeKey == null) {
            FirebaseCrashlytics.getInstance().log("Decryption key failed");
            return;
        }

        ApartRecibio.defaultRealm = openRealm(storeKey, ctx, defaultRealmName);
        ApartRecibio.userRealm = openRealm(storeKey, ctx, "user");
        ApartRecibio.dailyRealm = openRealm(storeKey, ctx, "daily");
        // The extras realm is opened under a name ending in ".extras", which openRealm's substring
        // test routes to ExtrasRealmModule.
        if (helper.fileExists(ApartRecibio.getFilesDirPath(), packageName + "." + extrasRealmName, "extras.realm")) {
            ApartRecibio.extrasRealm = openRealm(storeKey, ctx, extrasRealmName + ".extras");
            ApartRecibio.extrasEnabled = true;
        } else {
            ApartRecibio.extrasEnabled = false;
        }
        // Secondary realm loading
        if (helper.fileExists(ApartRecibio.getFilesDirPath(), packageName, ctx.getResources().getString(StringIds.secondary_realm_name) + ".realm")) {
            ApartRecibio.secondaryRealm = openRealm(storeKey, ctx, ctx.getResources().getString(StringIds.secondary_realm_name));
            ApartRecibio.hasSecondaryRealm = true;
        } else {
            ApartRecibio.hasSecondaryRealm = false;
        }

    }

    // Verifica que el realm tenga la clase en su esquema y que contenga registros.
    public boolean hasRecord(String fileName, String className) {
        if (fileName == null || className == null) return false;
        Realm realm = null;
        try {
            // The Realm instance opened here is closed in finally on every path; any exception is
            // recorded and the method returns false.
            realm = ApartRecibio.getRealm(fileName);
            if (realm == null || realm.isClosed()) return false;
            RealmSchema schema = realm.getSchema();
            if (schema == null || !schema.contains(className)) return false;
            return realm.where(ExtraEntry.class).count() > 0L;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
        return false;
    }

    /**
     * Realm.deleteRealm throws while instances are still open. The fallback then deletes the data
     * file, its ".lock" file and the ".management" directory directly, ignoring the delete
     * results.
     */
    public void deleteRealmAndFiles(RealmConfiguration realm) {
        try {
            Realm.deleteRealm(realm);
        } catch (Exception e) {

            File rf = new File(realm.getPath());
            File lf = new File(realm.getPath() + ".lock");
            File mf = new File(rf.getParent(), rf.getName() + ".management");
            rf.delete();
            lf.delete();
            AppHelper helper = AppHelper.INSTANCE;
            helper.deleteRecursive(mf);
        }
    }

    /**
     * Cambia la traducción activa.
     * @param ctx         Contexto; si es null se usa getAppContext().
     * @param translation El nombre de la traducción a aplicar.
     */
    public void applyLanguage(Context ctx, String translation) {
        if (ctx == null) ctx = ApartRecibio.getAppContext();
        if (ctx == null) return;
        ApartRecibio.languageChanged = true;
        AppHelper helper = AppHelper.INSTANCE;
        SharedPreferences prefs =
                helper.getPreferences(ctx);
        String content = helper.readFile(
                helper.findFile(ApartRecibio.getFilesDirPath(), ctx.getPackageName() + "." + translation, "txt")
        );
        if (!content.isEmpty()) {
            String[] parts = content.split("\\|");
            if (parts.length > 1 && parts[1] != null) {
                helper.setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(ctx), parts[1], "pref_audio_lang");
                helper.setPreferenceValue(PreferenceManager.getDefaultSharedPreferences(ctx), parts[1], "pref_audio_voices");
            }
        }
        if (prefs != null) {
            // Storing the translation under "qsjnBendije" makes the next initRealms open that
            // translation's realm.
            prefs.edit()
                    .putString("qsjnBendije", translation)
                    .putString("zsirviSegun", "zsirviSegun")
                    .apply();
            // When "ybaculoWynpu" is true, initialization is reset and restarted, and a long toast
            // is shown (duration 1 is Toast.LENGTH_LONG). Notification 0 is then cancelled and a
            // widget refresh is posted on the main thread after 1500 ms.
            if(prefs.getBoolean("ybaculoWynpu",false)) {
                ApartRecibio.initialized = false;
                VerseRepository.INSTANCE.startInitialization(null);
                helper.showToast(ctx, ctx.getString(StringIds.language_changed), 1, Gravity.BOTTOM);
                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.cancel(0);
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        WidgetUpdater.update(ApartRecibio.getAppContext()), 1500);
            }

        }
    }

    /**
     * Each module limits a configuration's schema to the listed model classes. DefaultRealmModule
     * serves both translation files and the secondary file.
     */
    @RealmModule(classes = VerseText.class)
    public static class DefaultRealmModule { }

    @RealmModule(classes = {NoteEntry.class, ExtraEntry.class})
    public static class ExtrasRealmModule { }

    @RealmModule(classes = UserVerse.class)
    public static class UserRealmModule { }

    @RealmModule(classes = DailyVerse.class)
    public static class DailyRealmModule { }

}
