package reina.valera.gratis1909;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;
import app.core.AppHelper;
import app.model.DailyVerse;
import app.model.ExtraEntry;
import app.model.VerseText;
import io.realm.Realm;
import java.util.Random;
import org.robolectric.Shadows;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

/**
 * Test data behind the key gate: the test makes its own 64-byte key, opens the realms through
 * NotoriaPeleth.openRealm, stores the configs where initRealms would, and fills a small text version
 * (Génesis 1-2 and 50, Éxodo 1, Salmos 23, Juan 3) with three daily-verse rows, that the tests read back through
 * the app's screens.
 */
public final class TestData {
    public static final String VERSION = "rv1909";

    private TestData() {
    }

    public static void install(Context ctx) {
        // Installed by the store, as the installer check (verifyAccess) wants for the screens past it,
        // on a device that has Google Play services (their package), as a phone with the store has.
        Shadows.shadowOf(ctx.getPackageManager()).setInstallSourceInfo(ctx.getPackageName(), "com.android.vending", "com.android.vending");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(playServices);
        String base = key();
        NotoriaPeleth realms = NotoriaPeleth.zferiasAvisare;
        ApartRecibio.defaultRealm = realms.openRealm(base, ctx, VERSION);
        ApartRecibio.userRealm = realms.openRealm(base, ctx, "user");
        ApartRecibio.dailyRealm = realms.openRealm(base, ctx, "daily");
        Realm realm = Realm.getInstance(ApartRecibio.defaultRealm);
        // Within one run the realms outlive a test (the configs are cached statics): fill them once.
        if (realm.where(VerseText.class).findAll().isEmpty()) {
            realm.beginTransaction();
            int id = 0;
            id = chapter(realm, id, 1, 1, "En el principio crió Dios los cielos y la tierra.",
                    "Y la tierra estaba desordenada y vacía.", "Y dijo Dios: Sea la luz: y fué la luz.");
            id = chapter(realm, id, 1, 2, "Y fueron acabados los cielos y la tierra.", "Y acabó Dios en el día séptimo su obra.");
            id = chapter(realm, id, 1, 50, "Y murió José de edad de ciento diez años.");
            id = chapter(realm, id, 2, 1, "Estos son los nombres de los hijos de Israel.");
            id = chapter(realm, id, 19, 23, "Jehová es mi pastor; nada me faltará.", "En lugares de delicados pastos me hará yacer.");
            chapter(realm, id, 43, 3, "Y había un hombre de los Fariseos que se llamaba Nicodemo.",
                    "Este vino á Jesús de noche.", "Respondió Jesús, y díjole: De cierto, de cierto te digo.");
            realm.commitTransaction();
        }
        realm.close();
        // The "daily" realm: the verses the verse of the day is picked from, none shown yet (filled once too).
        Realm daily = Realm.getInstance(ApartRecibio.dailyRealm);
        if (daily.where(DailyVerse.class).findAll().isEmpty()) {
            daily.beginTransaction();
            int[][] picks = {{19, 23, 1}, {43, 3, 3}, {1, 1, 1}};
            for (int i = 0; i < picks.length; i++) {
                DailyVerse row = new DailyVerse();
                row.setId(i + 1);
                row.setBook(picks[i][0]);
                row.setChapter(picks[i][1]);
                row.setVerse(picks[i][2]);
                daily.insertOrUpdate(row);
            }
            daily.commitTransaction();
        }
        daily.close();
        AppHelper.INSTANCE.getPreferences(ctx).edit()
                .putString("qsjnBendije", VERSION).putBoolean("ybaculoWynpu", true).putInt("bookTotal", 66)
                .putBoolean("isUpgraded", true).apply();
        ApartRecibio.setupCompleted = true;
        ApartRecibio.initialized = true;
    }

    /** The test's own 64-byte key (Base64), as openRealm takes it. */
    private static String key() {
        byte[] key = new byte[64];
        new Random(1909).nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /**
     * An extras realm ("<package>.rv1909.extras.realm") filled with the given commentaries
     * ({book, chapter, verse, html}; verse 0 of chapter 0 is the book intro, of another chapter that
     * chapter's intro), opened and turned on as initRealms/InitTask do: extrasEnabled when the file is
     * there, extraEntriesEnabled when it holds "DormiEterna" rows (hasRecord).
     */
    public static void installExtras(Context ctx, Object[]... entries) {
        ApartRecibio.extrasRealm = NotoriaPeleth.zferiasAvisare.openRealm(key(), ctx, VERSION + ".extras");
        Realm realm = Realm.getInstance(ApartRecibio.extrasRealm);
        realm.beginTransaction();
        for (Object[] entry : realm.where(ExtraEntry.class).findAll().isEmpty() ? entries : new Object[0][]) {
            ExtraEntry row = new ExtraEntry();
            row.setBook((Integer) entry[0]);
            row.setChapter((Integer) entry[1]);
            row.setVerse((Integer) entry[2]);
            row.setText((String) entry[3]);
            realm.insertOrUpdate(row);
        }
        realm.commitTransaction();
        realm.close();
        ApartRecibio.extrasEnabled = new java.io.File(ApartRecibio.extrasRealm.getPath()).isFile();
        ApartRecibio.extraEntriesEnabled = NotoriaPeleth.zferiasAvisare.hasRecord("extras", "DormiEterna");
    }

    private static int chapter(Realm realm, int id, int book, int chapter, String... verses) {
        for (int v = 0; v < verses.length; v++) {
            VerseText row = new VerseText();
            row.setId(++id);
            row.setBook(book);
            row.setChapter(chapter);
            row.setVerse(v + 1);
            row.setText(verses[v]);
            realm.insertOrUpdate(row);
        }
        return id;
    }
}
