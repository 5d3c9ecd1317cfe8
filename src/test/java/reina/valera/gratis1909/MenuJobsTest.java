/*
 * Robolectric tests drive the home screen's menu, back press and dialogs, and the screens reached
 * from them. They check the intents started, the preference counters written, pinned shortcuts,
 * posted notifications and ad slots. setUp installs test data, loads the app's preferences and
 * marks the device online before every test. Tests that need a prompt or a shortcut seed counters
 * such as numRun before calling launchHome. launchHome drains the started-activity queue, so later
 * getNextStartedActivity calls see only intents caused by a test's own clicks; open and clickRow
 * follow those intents into real screens.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.robolectric.Robolectric;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.allibjs.MuchosAlguna;
import reina.valera.gratis1909.dichosqvax.PushMessagingService;
import reina.valera.gratis1909.splash.SplashActivity;
import server.LocalServer;
import android.webkit.WebView;
import android.widget.FrameLayout;
import app.StringIds;
import app.ViewIds;
import app.ads.AdController;
import app.ads.AppUtils;
import app.core.AppHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 29-35 and 37: rate prompt, exit dialog, share the app, feedback, more apps / store, shortcut, push, ads. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        // The same SharedPreferences the app reads, so values written here before launchHome steer
        // the launch.
        prefs = AppHelper.INSTANCE.getPreferences(app);
        online(app);
    }

    /** The device is online (Robolectric's default network has no validated internet). */
    static void online(Application app) {
        // Gives the active network the internet, validated and not-suspended capabilities, then
        // resets AppUtils' network check so it is run again.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        AppUtils.INSTANCE.resetNetworkCheck();
    }

    private HomeActivity launchHome() throws Exception {
        Activity screen = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(HomeActivity.class, screen.getClass());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return (HomeActivity) screen;
    }

    private static void idle() {
        // A single 500 ms advance of the main looper, with no real-time sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Returns null for a dialog that exists but was dismissed, so assertNull(showing()) means that
     * no dialog is visible.
     */
    private Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void ratePromptOnTheThirdLaunchAsksForAReview() throws Exception {
        // A numRun of 2 makes this launch the third counted one, which raises the rate prompt.
        prefs.edit().putInt("numRun", 2).apply();
        launchHome();
        Dialog rate = showing();
        rate.findViewById(ViewIds.button_rate).performClick();
        idle();
        assertFalse(rate.isShowing());
        // rate_nativo 1 (the default): the in-app review flow, not the store page.
        assertEquals(2, prefs.getInt("mpensadJeremiNow", 0));
        // A null intent here means that no store page was opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ratePromptButtonsFromTheTitle() throws Exception {
        // With rate_nativo at 0, rating opens the store page through a market URI instead of the
        // in-app flow.
        prefs.edit().putInt("rate_nativo", 0).apply();
        HomeActivity home = launchHome();
        assertNull(showing()); // first launch: no prompt
        home.findViewById(ViewIds.toolbar_title).performClick();
        // Each button is reached by reopening the prompt from the toolbar title. "Later" leaves
        // mpensadJeremiNow at 0, "no" sets it to 1, and rate opens the store.
        showing().findViewById(ViewIds.button_later).performClick();
        assertEquals(0, prefs.getInt("mpensadJeremiNow", 0));
        home.findViewById(ViewIds.toolbar_title).performClick();
        showing().findViewById(ViewIds.button_no).performClick();
        assertEquals(1, prefs.getInt("mpensadJeremiNow", 0));
        home.findViewById(ViewIds.toolbar_title).performClick();
        showing().findViewById(ViewIds.button_rate).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void backOnHomeShowsTheExitDialog() throws Exception {
        HomeActivity home = launchHome();
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        Dialog exit = showing();
        FrameLayout adSlot = exit.findViewById(ViewIds.ad_frame);
        assertTrue(adSlot.isShown());
        assertEquals(0, adSlot.getChildCount()); // the ad stand-in answers no fill
        exit.findViewById(ViewIds.closeButton).performClick();
        assertFalse(exit.isShowing());
        // Close dismisses only the dialog; Home keeps running.
        assertFalse(home.isFinishing());

        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The dialog's more-apps button opens the moreAppsUrl page and also finishes Home.
        showing().findViewById(ViewIds.moreAppsButton).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(StringIds.moreAppsUrl), more.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitButtonClosesTheApp() throws Exception {
        HomeActivity home = launchHome();
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        showing().findViewById(ViewIds.exitButton).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareTheApp() throws Exception {
        HomeActivity home = launchHome();
        // clickMenuItem runs the options-menu item as a user's pick would.
        shadowOf(home).clickMenuItem(ViewIds.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the Play Store details link for this package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }

    @Test
    public void sendFeedbackByEmail() throws Exception {
        HomeActivity home = launchHome();
        shadowOf(home).clickMenuItem(ViewIds.feedback);
        // Feedback also goes through a chooser; the inner intent is an rfc822 email with the
        // address and subject taken from string resources.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[] {app.getString(StringIds.feedback_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(StringIds.feedback_subject) + ": " + app.getPackageName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A phone's memory: Robolectric's device reports none, and a low-RAM one with Play services opens no web page. */
    @Implements(ActivityManager.class)
    public static class PhoneMemory extends ShadowActivityManager {
        @Implementation
        protected void getMemoryInfo(ActivityManager.MemoryInfo info) {
            // 4L << 30 is 4 GiB (4 × 1,073,741,824 bytes).
            info.totalMem = 4L << 30;
        }
    }

    @Test
    @Config(shadows = PhoneMemory.class)
    public void moreAppsAndStoreAndVideoSections() throws Exception {
        HomeActivity home = launchHome();
        shadowOf(home).clickMenuItem(ViewIds.moreApps);
        assertEquals(app.getString(StringIds.moreAppsUrl), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(ViewIds.store);
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store item opens BASE_URL followed by str/?i=; the video item below uses vid/?i=.
        assertTrue(store.getDataString(), store.getDataString().startsWith(app.getString(StringIds.BASE_URL) + "str/?i="));
        shadowOf(home).clickMenuItem(ViewIds.video);
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(app.getString(StringIds.BASE_URL) + "vid/?i="));
    }

    /** Follows an intent the app started to the screen, visible, after its posted work ran. */
    private static Activity open(Intent intent) throws Exception {
        // The screen class is resolved from the intent's component name, so any started activity
        // can be followed.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().visible().get();
        // Six rounds of a 200 ms sleep and a 500 ms looper advance: 1.2 s of real time and 3 s of
        // looper time for work posted by the screen.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(200);
            idle();
        }
        return screen;
    }

    private Intent clickRow(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // RecyclerView creates holders only during layout, so the list is measured and laid out to
        // a 1080×1920 box before a holder is fetched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void shortcutOfferedFromTheChapterScreenOnAnEvenLaunch() throws Exception {
        // numRun 1 makes this the second counted launch, an even one, on which the chapter screen
        // offers the shortcut.
        prefs.edit().putInt("numRun", 1).apply();
        HomeActivity home = launchHome(); // the second counted launch
        Intent chapters = clickRow(home, ViewIds.bookList, 0);
        assertEquals(MuchosAlguna.class.getName(), chapters.getComponent().getClassName());
        // The shortcut is pinned by the chapter screen, so the screen must actually run before the
        // pinned list is read.
        open(chapters);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(SplashActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // shorcutInstalled records the pin as a nonzero value.
        assertTrue(prefs.getInt("shorcutInstalled", 0) != 0);
    }

    @Test
    public void pushMessageShowsItsNotificationAndANewTokenIsRegistered() throws Exception {
        // A local server serves a temporary directory; it writes token registrations to
        // push/registrations.jsonl under that root.
        File root = Files.createTempDirectory("server").toFile();
        LocalServer server = new LocalServer(root).start();
        try {
            launchHome();
            // Without POST_NOTIFICATIONS the message could not be posted as a notification.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
            Bundle data = new Bundle();
            data.putString("gcm.n.title", "Versículo");
            data.putString("gcm.n.body", "Jehová es mi pastor");
            // The bundle keys are the notification title and body keys that RemoteMessage reads.
            service.onMessageReceived(new RemoteMessage(data));
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            File registrations = new File(root, "push/registrations.jsonl");
            String posted = "";
            // Polls for at most 100 rounds (about 10 s of sleep) until a notification is posted
            // and the registrations file holds the token.
            for (int i = 0; i < 100 && (shadowOf(notifications).size() == 0 || !posted.contains("token-1909")); i++) {
                // A token that comes while the start's own registration is in flight is dropped: hand it on until it is sent.
                if (!posted.contains("token-1909")) service.onNewToken("token-1909");
                Thread.sleep(100);
                idle();
                // Reads the file again on every round; a missing file counts as empty text.
                posted = registrations.isFile() ? new String(Files.readAllBytes(registrations.toPath()), StandardCharsets.UTF_8) : "";
            }
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Versículo", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Jehová es mi pastor", shown.extras.getString(Notification.EXTRA_TEXT));
            // The registration is stored as a JSON line with the token under gcm_regid.
            assertTrue(posted, posted.contains("\"gcm_regid\":\"token-1909\""));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    @Config(shadows = TextMeasureShadowPaint.class)
    public void consentAndNoFillAdsBlockNoScreen() throws Exception {
        // Consent starts false, so a true value afterwards proves that the chapter screen ran the
        // consent step.
        ApartRecibio.adConsent = false;
        HomeActivity home = launchHome();
        Activity chapters = open(clickRow(home, ViewIds.bookList, 0));
        // The chapter screen ran the consent stand-in (not required: ads may be requested) and the ad set-up.
        assertTrue(ApartRecibio.adConsent);
        assertFalse(chapters.isFinishing());
        Intent read = clickRow(chapters, ViewIds.itemList, 0);
        assertEquals(DefiePerdon.class.getName(), read.getComponent().getClassName());
        // The reader, then Home's exit dialog, ask the AdMob stand-in for their ads: no fill, so the reader's slot
        // gets the web ad, and the exit dialog's stays empty (one web ad per 10 s).
        long asked = System.currentTimeMillis();
        Activity reader = open(read);
        // bannerAdLastFailTime is at least the time taken before the request, so a failure was
        // recorded during this screen's start.
        assertTrue(AdController.bannerAdLastFailTime >= asked);
        FrameLayout slot = reader.findViewById(ViewIds.ad_frame);
        // The reader's slot holds exactly one child, a WebView.
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof WebView);
        assertFalse(reader.isFinishing());
        asked = System.currentTimeMillis();
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(AdController.bannerAdLastFailTime >= asked);
        // The exit dialog asks less than 10 s later, so its slot stays empty.
        assertEquals(0, ((FrameLayout) showing().findViewById(ViewIds.ad_frame)).getChildCount());
    }
}
