package app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import androidx.core.content.ContextCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void pinnedIdsResolveToTheAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        // the home tab cut-off is parsed from this pinned string (HomeActivity, VerseRepository)
        assertEquals(39, Integer.parseInt(context.getString(StringIds.H0)));
        // the lists tell a plain row from a highlighted one by this colour (SacandPadres, PuestosTrabada)
        assertEquals(0xFFFFFFFF, ContextCompat.getColor(context, ColorIds.s));
        assertEquals("ExitDialog", context.getResources().getResourceEntryName(DimenIds.a));
    }
}
