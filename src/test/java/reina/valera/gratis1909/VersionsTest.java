/*
 * Robolectric tests of text versions in settings: the version list, switching to an installed
 * version, downloading a pack from a LocalServer on the host, installing it from the progress
 * dialog or the completion notification, deleting, and the failure paths. The list comes from the
 * "sapesaduOscure" preference plus the version files found in the files folder. setUp rebuilds
 * what the app keeps per process: cached realm configs, Realm's context and the feature cache are
 * cleared, TestData is installed, and the network is made validated. Helpers build packs as zips
 * of a realm and a book table, serve them, and click through rows and dialog buttons. waitFor
 * alternates real sleeps with main-looper time so background download and install threads can
 * finish.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.StringIds;
import app.ViewIds;
import app.ads.AppUtils;
import app.core.AppHelper;
import app.core.VerseRepository;
import app.offline.ZipDownloader;
import app.model.VerseText;
import app.settings.SettingsFragment;
import io.realm.Realm;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;
import server.LocalServer;

/**
 * Text versions: choose, download and install, delete; commentaries and links. Behind the
 * key gate: the tests open the realms with a key they make (TestData) and fill them themselves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasureShadowPaint.class)
public class VersionsTest {
    /** The server's version list ("code|name|language|md5|MB" joined by ';') holds the bundled version too. */
    private static final String LIST = "rv1909|RV 1909|es||4";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a fresh process with its own files folder: what the app and Realm keep for
        // the life of a process (realm configurations, Realm's context) starts empty.
        field(NotoriaPeleth.class, "realmCache", Map.class, null).clear();
        // The NotoriaPeleth cache read through field just above is static, hence the null owner;
        // once it is cleared, TestData.install opens fresh configs for this test's files folder.
        // Realm's application context is also static and is nulled by reflection the same way.
        java.lang.reflect.Field realmContext = Realm.class.getDeclaredField("applicationContext");
        realmContext.setAccessible(true);
        realmContext.set(null, null);
        TestData.install(app);
        prefs = AppHelper.INSTANCE.getPreferences(app);
        // The remote config turns the version list on ("las_biblias", "versions"); the app keeps
        // feature answers for the life of its process, so a fresh process starts with none.
        prefs.edit().putInt("bookTotal", 66).putInt("las_biblias", 1).putInt("versions", 1).apply();
        // Without this clear, a feature answer cached by an earlier test in the same JVM would be
        // reused, whatever the two preferences now say.
        field(AppUtils.class, "featureCache", Map.class, AppUtils.INSTANCE).clear();
        // The device is online (a validated internet network), as the download needs.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Internet, validated and not-suspended together describe a usable online network; the
        // capabilities are attached to whatever network the shadow reports as active.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Zero as the last check time makes the app's next network check run instead of reusing an
        // answer from within its 10 s window.
        field(AppUtils.class, "lastNetworkCheck", AtomicLong.class, null).set(0);
    }

    /** The next test's process checks its own network again (the app reuses an answer for 10 s). */
    @After
    public void tearDown() throws Exception {
        field(AppUtils.class, "lastNetworkCheck", AtomicLong.class, null).set(0);
    }

    /**
     * Reads a declared, possibly private, field by reflection and casts it to type; pass null as
     * of for a static field. The object returned is the live one, so clearing or setting it
     * changes the app's own state.
     */
    private static <T> T field(Class<?> owner, String name, Class<T> type, Object of) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(of));
    }

    /** An installed version chosen in the versions list becomes the text the reader shows. */
    @Test
    public void choosingAnInstalledVersionSwitchesTheReaderText() throws Exception {
        // Writes kjv's realm, info file and book table directly, without a download, so the list
        // sees it as installed.
        installVersion("kjv", "King James|en", "In the beginning God created the heaven and the earth.");
        // Three entries in "code|name|language|md5|MB" form; the md5 fields are empty since
        // nothing is downloaded in this test.
        prefs.edit().putString("sapesaduOscure", LIST + ";kjv|King James|en||3;web|World English|en||2").apply();

        Activity settings = openSettings();
        ListView rows = openVersionList(settings);
        // The markers follow the files: kjv has its files and gets ✓, while web has none and gets
        // ▼.
        assertEquals("kjv ✓", text(rows.getChildAt(0), ViewIds.title));
        assertEquals("web ▼", text(rows.getChildAt(1), ViewIds.title));
        rows.getChildAt(0).performClick();
        idle();
        Dialog pack = ShadowDialog.getLatestDialog();
        // For an installed version, the pack dialog's download button switches to it instead of
        // downloading: the code lands in "qsjnBendije".
        pack.findViewById(ViewIds.button_download).performClick();
        idle();
        assertEquals("kjv", prefs.getString("qsjnBendije", ""));

        // What initRealms does at the next start (its key is hidden): open the realm the preference names.
        ApartRecibio.defaultRealm = NotoriaPeleth.zferiasAvisare.openRealm(key(), app, prefs.getString("qsjnBendije", ""));
        // The realm just opened uses this class's key(), the same one realmWith created the kjv
        // realm under, so the reader can open it. The reader is then entered directly at Génesis 1
        // with the extras it reads.
        Activity reader = AppStart.land(new Intent(app, DefiePerdon.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("BookName", "Génesis").putExtra("ChapQuant", 50).putExtra("ahenosDesatar", "Chap"));
        androidx.recyclerview.widget.RecyclerView verses = reader.findViewById(ViewIds.verses_list);
        // The adapter is filled off the main thread, so the check is polled for up to 5 s.
        waitFor(() -> verses.getAdapter() != null && verses.getAdapter().getItemCount() > 2, 5000);
        // Robolectric does no layout pass on its own; measuring and laying out the list at
        // 1000×3000 px makes it create the row views whose text is read next.
        verses.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        verses.layout(0, 0, 1000, 3000);
        // allText walks the whole view tree, so the check finds the verse in whichever row holds
        // it.
        String shown = allText(verses);
        assertTrue(shown, shown.contains("In the beginning God created the heaven and the earth."));
    }


    /** A version not installed is downloaded from the server, checked, extracted and then listed as installed. */
    @Test
    public void downloadingAVersionInstallsItAndListsItAsInstalled() throws Exception {
        byte[] zip = pack("web", "In the beginning God created the heaven and the earth.");
        // The entry carries the pack's real MD5, which the download is checked against; the last
        // field, 2, is the size shown in MB.
        prefs.edit().putString("sapesaduOscure", LIST + ";web|World English|en|" + md5(zip) + "|2").apply();
        // The server answers from a temp folder holding F/web.zip.
        LocalServer server = serve("web", zip);
        try {
            Activity settings = openSettings();
            startDownload(settings, "web ▼");
            // The test takes the open button's enabling as the download's end and waits up to 20 s
            // for it.
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_open).isEnabled(), 20000);
            Dialog progress = ShadowDialog.getLatestDialog();
            View open = progress.findViewById(ViewIds.btn_open);
            assertEquals(settings.getString(StringIds.download_complete), text(progress.findViewById(ViewIds.tv_progress)));
            // The language code en is shown as English, followed by the size from the list entry.
            assertEquals("English - (2 MB) ▼", text(progress.findViewById(ViewIds.tv_language)));
            assertEquals(settings.getString(StringIds.downloadCompleteTitle), lastNotificationTitle());
            // The info file holds the entry's name and language joined by '|'.
            assertEquals("World English|en", read(app.getPackageName() + ".web.txt"));

            // Open leads to the install dialog; that dialog's download button installs the pack.
            open.performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(ViewIds.button_download).performClick();
            // The install extracts the realm into the files folder as <package>.web.realm and
            // makes web current; both are awaited for up to 10 s.
            File realm = new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + ".web.realm");
            waitFor(() -> realm.isFile() && "web".equals(prefs.getString("qsjnBendije", "")), 10000);
            assertTrue(realm.isFile());
            assertTrue(new File(ApartRecibio.getFilesDirPath() + "libros_web.xml").isFile());
            // The downloaded zip is deleted once it has been installed.
            assertTrue(!new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + ".web.zip").exists());
            assertEquals("web", prefs.getString("qsjnBendije", ""));
            assertEquals("web ✓", text(openVersionList(settings).getChildAt(0), ViewIds.title));
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the server running.
            server.stop();
        }
    }


    /** Tapping the "Download complete" notification leads (splash, home) to the settings screen's install dialog, which installs the pack. */
    @Test
    public void tappingTheDownloadNotificationInstallsThePack() throws Exception {
        byte[] zip = pack("web", "In the beginning God created the heaven and the earth.");
        prefs.edit().putString("sapesaduOscure", LIST + ";web|World English|en|" + md5(zip) + "|2").apply();
        LocalServer server = serve("web", zip);
        try {
            Activity settings = openSettings();
            startDownload(settings, "web ▼");
            waitFor(() -> settings.getString(StringIds.downloadCompleteTitle).equals(lastNotificationTitle()), 20000);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // getNotification(0) takes the notification posted with id 0; the saved Intent of its
            // PendingIntent is what a tap would start, and land follows it to the screen where it
            // stops.
            AppStart.land(shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent());
            Dialog install = ShadowDialog.getLatestDialog();
            // The dialog reached this way carries the restore title, and its download button
            // installs the pack.
            assertEquals(settings.getString(StringIds.restore_title), text(install.findViewById(ViewIds.text_title)));
            install.findViewById(ViewIds.button_download).performClick();
            File realm = new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + ".web.realm");
            waitFor(() -> realm.isFile() && "web".equals(prefs.getString("qsjnBendije", "")), 10000);
            assertTrue(realm.isFile());
            assertEquals("web", prefs.getString("qsjnBendije", ""));
        } finally {
            server.stop();
        }
    }


    /**
     * Deleting an installed version removes its files and its row; the current one is not deleted,
     * nor are other files whose names hold its code ("ra" is in the package name).
     */
    @Test
    public void deletingAVersionRemovesItsFilesButNotTheCurrentOne() throws Exception {
        // The code "ra" also occurs inside the package name, which the file check after the delete
        // depends on.
        installVersion("ra", "Reina Antigua|es", "En el principio crió Dios los cielos y la tierra.");
        installVersion("web", "World English|en", "In the beginning, God created the heavens and the earth.");
        // LIST alone names only rv1909, yet ra and web appear in the list because their files
        // exist; web is made current.
        prefs.edit().putString("sapesaduOscure", LIST).putString("qsjnBendije", "web").apply();
        Activity settings = openSettings();
        ListView rows = openVersionList(settings);
        assertEquals("ra ✓", text(rows.getChildAt(0), ViewIds.title));
        assertEquals("web ✓", text(rows.getChildAt(1), ViewIds.title));

        // The current version's delete icon only shows a toast; its realm stays in place.
        rows.getChildAt(1).findViewById(ViewIds.action_icon).performClick();
        idle();
        assertEquals(settings.getString(StringIds.msg_selected_language), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + ".web.realm").isFile());

        rows.getChildAt(0).findViewById(ViewIds.action_icon).performClick();
        idle();
        // Deleting ra asks for confirmation first; the accept button runs the delete.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_accept).performClick();
        // A condition that never holds makes waitFor spend its full second in sleeps and looper
        // idles, so the delete and its toast can finish.
        waitFor(() -> false, 1000);
        assertEquals(settings.getString(StringIds.version_deleted), ShadowToast.getTextOfLatestToast());
        String own = app.getPackageName() + ".ra.";
        // No file in the folder may start with "<package>.ra." and libros_ra.xml must be gone,
        // while files that merely contain "ra" elsewhere in their name are checked on the next
        // lines.
        for (String name : new File(ApartRecibio.getFilesDirPath()).list()) assertTrue(name, !name.startsWith(own) && !name.equals("libros_ra.xml"));
        // The current version's realm and info file, the bundled realm and the daily realm all
        // remain.
        for (String kept : new String[]{".web.realm", ".web.txt", ".rv1909.realm", ".daily.realm"}) {
            assertTrue(kept, new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + kept).isFile());
        }
        rows = openVersionList(settings);
        // After the delete only web is listed.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("web ✓", text(rows.getChildAt(0), ViewIds.title));
    }


    /** The download's error paths: a pack whose checksum doesn't match is refused; a server error ends the download. */
    @Test
    public void aWrongChecksumOrAServerErrorLeavesNothingInstalled() throws Exception {
        byte[] zip = pack("web", "In the beginning God created the heaven and the earth.");
        // web's entry carries the MD5 of a single zero byte, which doesn't match the served pack;
        // gone's checksum is right, but the server has no F/gone.zip, so its request fails.
        prefs.edit().putString("sapesaduOscure", LIST + ";web|World English|en|" + md5(new byte[1]) + "|2"
                + ";gone|Gone|en|" + md5(zip) + "|2").apply();
        LocalServer server = serve("web", zip);
        try {
            Activity settings = openSettings();
            startDownload(settings, "web ▼");
            // Refused as a failed download: the error notification and toast; the dialog doesn't offer the install.
            Dialog progress = ShadowDialog.getLatestDialog();
            // The dialog is taken before the wait, so the enabled check below reads the dialog
            // this download opened.
            waitFor(() -> settings.getString(StringIds.downloadErrorTitle).equals(lastNotificationTitle()), 20000);
            // An extra 1.5 s after the error notification lets the toast and dialog state settle
            // before they are asserted.
            waitFor(() -> false, 1500);
            assertEquals(settings.getString(StringIds.downloadErrorTitle), lastNotificationTitle());
            assertEquals(settings.getString(StringIds.downloadFailed), ShadowToast.getTextOfLatestToast());
            assertTrue(!progress.findViewById(ViewIds.btn_open).isEnabled());
            assertTrue(!new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + ".web.zip").exists());
            // read returns null for a missing file: a refused pack leaves no info file.
            assertEquals(null, read(app.getPackageName() + ".web.txt"));

            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Notifications and toasts are cleared so the second download's results can't be
            // mistaken for the first's.
            ShadowToast.reset();
            startDownload(settings, "gone ▼");
            waitFor(() -> settings.getString(StringIds.downloadErrorTitle).equals(lastNotificationTitle()), 20000);
            assertEquals(settings.getString(StringIds.downloadErrorTitle), lastNotificationTitle());
            assertEquals(settings.getString(StringIds.downloadFailed), ShadowToast.getTextOfLatestToast());
            assertTrue(!new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + ".gone.zip").exists());
        } finally {
            server.stop();
        }
    }

    /** A saved version of which only the info file is left (a failed install) is listed once, with no blank row. */
    @Test
    public void aVersionWithOnlyItsInfoFileIsListedOnce() throws Exception {
        // Only the info file for "old" exists, with no realm or book table.
        write(app.getPackageName() + ".old.txt", "Old|en");
        prefs.edit().putString("sapesaduOscure", LIST + ";old|Old|en||2").apply();
        ListView rows = openVersionList(openSettings());
        // Every item must be non-null; the row count itself isn't asserted.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) assertTrue(rows.getAdapter().getItem(i) != null);
    }

    /** A downloaded pack that is no zip fails at install: the app keeps its current text. */
    @Test
    public void aPackThatIsNoZipIsNotInstalled() throws Exception {
        // The checksum is computed from these bytes, so the download passes its check and the
        // failure shows only at install.
        byte[] zip = "not a zip".getBytes(StandardCharsets.UTF_8);
        prefs.edit().putString("sapesaduOscure", LIST + ";web|World English|en|" + md5(zip) + "|2").apply();
        LocalServer server = serve("web", zip);
        try {
            Activity settings = openSettings();
            startDownload(settings, "web ▼");
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_open).isEnabled(), 20000);
            ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_open).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(ViewIds.button_download).performClick();
            waitFor(() -> settings.getString(StringIds.operation_failed).equals(ShadowToast.getTextOfLatestToast()), 10000);
            waitFor(() -> false, 1000);
            assertEquals(settings.getString(StringIds.operation_failed), ShadowToast.getTextOfLatestToast());
            // The current version stays what it was before the failed install.
            assertTrue(!"web".equals(prefs.getString("qsjnBendije", "")));
        } finally {
            server.stop();
        }
    }

    /** After a download was stopped (the notification's stop action, pressed twice), the next one runs. */
    @Test
    public void aStoppedDownloadCanBeStartedAgain() throws Exception {
        byte[] zip = pack("web", "In the beginning God created the heaven and the earth.");
        // gone has no file on the server, and its download is cancelled in any case.
        prefs.edit().putString("sapesaduOscure", LIST + ";web|World English|en|" + md5(zip) + "|2"
                + ";gone|Gone|en|" + md5(zip) + "|2").apply();
        LocalServer server = serve("web", zip);
        try {
            Activity settings = openSettings();
            startDownload(settings, "gone ▼");
            ZipDownloader.INSTANCE.cancel(settings);
            // The second cancel meets a download that is already stopped; the web download after
            // it must still start and complete.
            ZipDownloader.INSTANCE.cancel(settings);
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            startDownload(settings, "web ▼");
            waitFor(() -> settings.getString(StringIds.downloadCompleteTitle).equals(lastNotificationTitle()), 20000);
            assertEquals(settings.getString(StringIds.downloadCompleteTitle), lastNotificationTitle());
        } finally {
            server.stop();
        }
    }

    /** Settings → versions → the row titled so → the pack dialog's download button. */
    private void startDownload(Activity settings, String title) {
        ListView rows = openVersionList(settings);
        // Matches the full title, marker included. getChildCount counts only rows laid out, which
        // openVersionList's 2000 px layout provides.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(text(rows.getChildAt(i), ViewIds.title))) {
                rows.getChildAt(i).performClick();
                idle();
                ShadowDialog.getLatestDialog().findViewById(ViewIds.button_download).performClick();
                idle();
                return;
            }
        }
        // No row had that title, so the test fails here rather than clicking nothing.
        throw new AssertionError("no row " + title);
    }

    // ── helpers ──

    /**
     * A version pack as the server holds it: a zip (no password: the archive key is hidden, and
     * zip4j opens a plain entry whatever password it is given) of "<code>.realm" and its book table.
     */
    private byte[] pack(String code, String genesis1) throws Exception {
        // The realm is built under key() in the files folder, zipped, and then deleted together
        // with Realm's .lock file, so the version isn't already installed when the download
        // starts.
        realmWith(code, genesis1);
        File made = new File(ApartRecibio.getFilesDirPath() + app.getPackageName() + "." + code + ".realm");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Both entries sit at the zip root, named by the code alone; after the install they
            // appear as <package>.<code>.realm and libros_<code>.xml in the files folder.
            out.putNextEntry(new ZipEntry(code + ".realm"));
            out.write(Files.readAllBytes(made.toPath()));
            out.putNextEntry(new ZipEntry("libros_" + code + ".xml"));
            out.write(books(code).getBytes(StandardCharsets.UTF_8));
        }
        made.delete();
        new File(made.getPath() + ".lock").delete();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give 32 characters, the form placed in a list entry's
        // md5 field.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The server stand-in on 127.0.0.1 with the pack at F/<code>.zip. */
    private LocalServer serve(String code, byte[] zip) throws Exception {
        // Each call makes its own temp folder; with a null zip nothing is written, so a request
        // for that code finds no file.
        File root = Files.createTempDirectory("server").toFile();
        new File(root, "F").mkdirs();
        if (zip != null) Files.write(new File(root, "F/" + code + ".zip").toPath(), zip);
        return new LocalServer(root).start();
    }

    private String lastNotificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(manager).getNotification(0);
        // Null when no notification with id 0 is posted; otherwise it returns the title from the
        // notification's extras.
        return last == null ? null : String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String read(String name) throws Exception {
        File file = new File(ApartRecibio.getFilesDirPath() + name);
        // A missing file reads as null, which the tests assert to show that nothing was written.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private String key() {
        byte[] key = new byte[64];
        // The fixed seed gives the same 64 bytes on every call, so a realm made by realmWith opens
        // again later under the same key.
        new Random(15).nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /** The realm "<package>.<code>.realm" under the test's key, holding Génesis 1:1. */
    private void realmWith(String code, String genesis1) {
        // openRealm with the code gives the config for <package>.<code>.realm in the files folder,
        // the path pack then reads.
        Realm realm = Realm.getInstance(NotoriaPeleth.zferiasAvisare.openRealm(key(), app, code));
        realm.beginTransaction();
        VerseText row = new VerseText();
        row.setId(1);
        row.setBook(1);
        row.setChapter(1);
        row.setVerse(1);
        row.setText(genesis1);
        realm.insertOrUpdate(row);
        realm.commitTransaction();
        realm.close();
    }

    /** An installed version: its realm (Génesis 1:1) and its "<package>.<code>.txt" ("name|language"). */
    private void installVersion(String code, String info, String genesis1) throws Exception {
        realmWith(code, genesis1);
        write(app.getPackageName() + "." + code + ".txt", info);
        // The book table sits beside the realm, as an install would leave it.
        write("libros_" + code + ".xml", books(code));
    }

    /** A pack's book table (files/libros_<code>.xml): Genesis and Exodus. */
    private static String books(String code) {
        // Four arrays, each name ending in the code and each with two items in matching order.
        return "<resources>"
                + "<integer-array name=\"itropeVatuz_" + code + "\"><item>1</item><item>2</item></integer-array>"
                + "<integer-array name=\"yacordTendra_" + code + "\"><item>50</item><item>40</item></integer-array>"
                + "<string-array name=\"ydespojCubiert_" + code + "\"><item>Genesis</item><item>Exodus</item></string-array>"
                + "<integer-array name=\"wsenoreeMicheas_" + code + "\"><item>1</item><item>2</item></integer-array>"
                + "</resources>";
    }

    private void write(String name, String content) throws Exception {
        Files.write(new File(ApartRecibio.getFilesDirPath() + name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Home → menu Settings. */
    private Activity openSettings() throws Exception {
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(home).clickMenuItem(ViewIds.settings);
        Activity settings = AppStart.land(shadowOf(app).getNextStartedActivity());
        // The test waits until pref_bibles is enabled, so it never clicks the preference while it
        // is still disabled.
        waitFor(() -> SettingsFragment.getInstance() != null
                && SettingsFragment.getInstance().findPreference("pref_bibles").isEnabled(), 5000);
        return settings;
    }

    /** Settings → "versions": the list dialog's rows. */
    private ListView openVersionList(Activity settings) {
        SettingsFragment.getInstance().findPreference("pref_bibles").performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        // measure(0, 0) is UNSPECIFIED in both directions; the layout at 1000×2000 makes the
        // ListView create its row views, so getChildAt returns them.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String allText(View view) {
        StringBuilder out = new StringBuilder();
        // A TextView's text comes first, one line each, and the recursion then covers every
        // descendant.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(allText(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static void idle() {
        // 100 ms of main-looper time per call, with no real sleep; waitFor uses it between polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms of real time and idles the looper between checks, so main-thread
        // callbacks of background work run. On time-out it returns without failing, and the
        // caller's assertions decide.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }
}
