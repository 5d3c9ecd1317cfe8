package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import app.ViewIds;
import app.ads.AppUtils;
import app.core.AppHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import reina.valera.gratis1909.allibjs.EsforzMurio;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    /** Job 15: the start stores the verse of the day; Home's "Daily" shows it on the card; "Random" picks others. */
    @Test
    public void verseOfTheDayAndRandomVerse() throws Exception {
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String stored = waitFor("vjysgvSknoa");
        String[] pick = stored.split("\\|");
        assertEquals(9, pick.length);

        shadowOf(home).clickMenuItem(ViewIds.e1);
        Activity card = AppStart.land(shadowOf(app).getNextStartedActivity());
        assertEquals(EsforzMurio.class, card.getClass());
        assertEquals("\"" + pick[7] + "\"", text(card, ViewIds.verseText));
        assertEquals(pick[6] + " " + pick[2] + ":" + pick[3], text(card, ViewIds.verseReference));

        shadowOf(home).clickMenuItem(ViewIds.r0);
        Activity random = AppStart.land(shadowOf(app).getNextStartedActivity());
        String first = text(random, ViewIds.verseReference);
        assertTrue(first, first.matches("\\S+ \\d+:\\d+"));
        String next = first;
        for (int i = 0; i < 40 && next.equals(first); i++) {
            random.findViewById(ViewIds.refreshLabel).performClick();
            idle();
            next = text(random, ViewIds.verseReference);
        }
        assertNotEquals(first, next);
    }

    /** Job 14: the card is drawn to a JPEG, saved through the content resolver and sent to WhatsApp. */
    @Test
    public void shareTheVerseCardAsAnImage() throws Exception {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.whatsapp";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsApp);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "image/*");
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsApp, sends);

        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitFor("vjysgvSknoa");
        shadowOf(home).clickMenuItem(ViewIds.e1);
        Activity card = AppStart.land(shadowOf(app).getNextStartedActivity());
        text(card, ViewIds.verseText);
        card.findViewById(ViewIds.shareWhatsappLabel).performClick();
        Intent chooser = null;
        for (int i = 0; i < 40 && chooser == null; i++) {
            idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(text(card, ViewIds.verseReference)));
        Bitmap image = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(saved));
        View root = card.findViewById(ViewIds.rootLayout);
        assertEquals(root.getWidth(), image.getWidth());
        assertEquals(root.getHeight(), image.getHeight());
    }

    private String waitFor(String key) throws InterruptedException {
        for (int i = 0; i < 40 && prefs.getString(key, "").isEmpty(); i++) Thread.sleep(100);
        return prefs.getString(key, "");
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(Activity activity, int id) throws InterruptedException {
        idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
