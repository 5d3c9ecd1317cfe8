package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
