/*
 * Robolectric tests of the start path, each following an intent through AppStart.land to the
 * activity it settles on. The first follows the launcher intent and expects HomeActivity, with a
 * filled book list and the setup flag raised. The second writes one preference before the same
 * launch and expects the ContrMultip screen instead. The third builds SplashActivity by hand, lets
 * it run for a while, pauses and resumes it, then polls the started-activity queue until an intent
 * for HomeActivity turns up.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import app.core.AppHelper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import reina.valera.gratis1909.allibjs.ContrMultip;
import reina.valera.gratis1909.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLandsOnHomeWithTheBookList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is the one the package manager gives as this package's launcher entry, so the
        // path taken starts where a home-screen tap starts.
        Activity screen = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(HomeActivity.class, screen.getClass());
        RecyclerView books = screen.findViewById(ViewIds.bookList);
        // The assertion runs right after land returns, so the adapter must already hold all 66
        // rows by then.
        assertEquals(66, books.getAdapter().getItemCount());
        assertTrue(ApartRecibio.setupCompleted);
    }

    @Test
    public void copyNotInstalledByTheStoreEndsOnTheStoreScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only this preference is written before the launch; unlike TestData.install, this test
        // sets no installer for the package, and the launch is expected to end on ContrMultip.
        AppHelper.INSTANCE.getPreferences(app).edit().putBoolean("ybaculoWynpu", true).apply();
        Activity screen = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(ContrMultip.class, screen.getClass());
    }

    /** A splash screen paused (a window over it) before its launch check ran goes on to Home once resumed. */
    @Test
    public void splashPausedAndResumedGoesOnToHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Four rounds, each a real 250 ms sleep and then 100 ms of main-looper time, let the
        // splash's background work advance before the pause below.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The pause and resume happen while the splash is still on screen, before any start of
        // Home has been read from the queue.
        splash.pause().resume();
        Intent next = null;
        // Polls at most 16 times, each a 250 ms sleep and 500 ms of looper time.
        // getNextStartedActivity removes the intent it returns, so intents for other screens are
        // taken and passed over until one names HomeActivity.
        for (int i = 0; i < 16 && (next == null || !next.getComponent().getClassName().equals(HomeActivity.class.getName())); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next = shadowOf(app).getNextStartedActivity();
        }
        // Home opens, and the start's work (such as the push registration) settles before the next test.
        assertEquals(HomeActivity.class, AppStart.land(next).getClass());
    }
}
