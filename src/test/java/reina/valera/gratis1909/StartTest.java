package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import app.core.AppHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import reina.valera.gratis1909.allibjs.ContrMultip;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLandsOnHomeWithTheBookList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(HomeActivity.class, screen.getClass());
        RecyclerView books = screen.findViewById(ViewIds.N);
        assertEquals(66, books.getAdapter().getItemCount());
        assertTrue(ApartRecibio.setupCompleted);
    }

    @Test
    public void copyNotInstalledByTheStoreEndsOnTheStoreScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHelper.INSTANCE.getPreferences(app).edit().putBoolean("ybaculoWynpu", true).apply();
        Activity screen = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(ContrMultip.class, screen.getClass());
    }
}
