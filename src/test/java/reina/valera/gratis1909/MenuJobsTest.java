package reina.valera.gratis1909;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.FrameLayout;
import app.StringIds;
import app.ViewIds;
import app.ads.AppUtils;
import app.core.AppHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 29-33 of the home screen: rate prompt, exit dialog, share the app, feedback, more apps / store. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        prefs = AppHelper.INSTANCE.getPreferences(app);
        online(app);
    }

    /** The device is online (Robolectric's default network has no validated internet). */
    static void online(Application app) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void ratePromptOnTheThirdLaunchAsksForAReview() throws Exception {
        prefs.edit().putInt("numRun", 2).apply();
        launchHome();
        Dialog rate = showing();
        rate.findViewById(ViewIds.button_rate).performClick();
        idle();
        assertFalse(rate.isShowing());
        // rate_nativo 1 (the default): the in-app review flow, not the store page.
        assertEquals(2, prefs.getInt("mpensadJeremiNow", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ratePromptButtonsFromTheTitle() throws Exception {
        prefs.edit().putInt("rate_nativo", 0).apply();
        HomeActivity home = launchHome();
        assertNull(showing()); // first launch: no prompt
        home.findViewById(ViewIds.l0).performClick();
        showing().findViewById(ViewIds.button_later).performClick();
        assertEquals(0, prefs.getInt("mpensadJeremiNow", 0));
        home.findViewById(ViewIds.l0).performClick();
        showing().findViewById(ViewIds.button_no).performClick();
        assertEquals(1, prefs.getInt("mpensadJeremiNow", 0));
        home.findViewById(ViewIds.l0).performClick();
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
        FrameLayout adSlot = exit.findViewById(ViewIds.v);
        assertTrue(adSlot.isShown());
        assertEquals(0, adSlot.getChildCount()); // the ad stand-in answers no fill
        exit.findViewById(ViewIds.I1).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        showing().findViewById(ViewIds.N0).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(StringIds.j0), more.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitButtonClosesTheApp() throws Exception {
        HomeActivity home = launchHome();
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        showing().findViewById(ViewIds.g1).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareTheApp() throws Exception {
        HomeActivity home = launchHome();
        shadowOf(home).clickMenuItem(ViewIds.W);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }

    @Test
    public void sendFeedbackByEmail() throws Exception {
        HomeActivity home = launchHome();
        shadowOf(home).clickMenuItem(ViewIds.t);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertArrayEquals(new String[] {app.getString(StringIds.o1)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(StringIds.e1) + ": " + app.getPackageName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void moreAppsAndStoreAndVideoSections() throws Exception {
        HomeActivity home = launchHome();
        shadowOf(home).clickMenuItem(ViewIds.E1);
        assertEquals(app.getString(StringIds.j0), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(ViewIds.e);
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith(app.getString(StringIds.BASE_URL) + "str/?i="));
        shadowOf(home).clickMenuItem(ViewIds.R0);
        idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(app.getString(StringIds.BASE_URL) + "vid/?i="));
    }
}
