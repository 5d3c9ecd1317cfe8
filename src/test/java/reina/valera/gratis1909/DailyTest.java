/*
 * Drives the daily verse, random verse, sharing, notifications, reading reminder and resume flows
 * through Robolectric with native graphics, on the shared test data. Tests land activities through
 * AppStart and take the next started intent from the shadow application. The stored verse pick is
 * read from preferences under a fixed key, and its pipe-separated fields are compared with what
 * the card and the notification show. Alarms are told apart by the action of their saved pending
 * intent and fired through the shadow alarm manager. Landing a posted notification's content
 * intent stands for the user's tap, and polling helpers mix real sleeps with looper idling.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import com.google.android.material.timepicker.MaterialTimePicker;
import app.ads.AppUtils;
import app.core.AppHelper;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import reina.valera.gratis1909.allibjs.DefiePerdon;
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
        // The app's own preferences, where waitFor looks for the stored verse pick and where the
        // resume test rewrites the leave time.
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    /** The start stores the verse of the day; Home's "Daily" shows it on the card; "Random" picks others. */
    @Test
    public void verseOfTheDayAndRandomVerse() throws Exception {
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Blocks up to about 4 s for the start to write the pick.
        String stored = waitFor("vjysgvSknoa");
        String[] pick = stored.split("\\|");
        // Nine fields: field 7 is the verse text, and fields 6, 2 and 3 form the reference "name
        // chapter:verse" checked on the card.
        assertEquals(9, pick.length);

        shadowOf(home).clickMenuItem(ViewIds.daily);
        Activity card = AppStart.land(shadowOf(app).getNextStartedActivity());
        assertEquals(EsforzMurio.class, card.getClass());
        // The card shows the text wrapped in double quotes.
        assertEquals("\"" + pick[7] + "\"", text(card, ViewIds.verseText));
        assertEquals(pick[6] + " " + pick[2] + ":" + pick[3], text(card, ViewIds.verseReference));

        shadowOf(home).clickMenuItem(ViewIds.random);
        Activity random = AppStart.land(shadowOf(app).getNextStartedActivity());
        String first = text(random, ViewIds.verseReference);
        // A reference is one word, a space, then chapter:verse in digits.
        assertTrue(first, first.matches("\\S+ \\d+:\\d+"));
        String next = first;
        // Up to 40 refreshes until the reference changes, since a random pick may repeat the same
        // verse. Each refresh must also change the background, read from the root's top-left
        // pixel.
        for (int i = 0; i < 40 && next.equals(first); i++) {
            int shown = background(random);
            random.findViewById(ViewIds.refreshLabel).performClick();
            idle();
            assertNotEquals(shown, background(random));
            next = text(random, ViewIds.verseReference);
        }
        assertNotEquals(first, next);
    }

    /** The launch's Action=Random (as a push message or the 4-hour resume sends it) lands on a random verse's card. */
    @Test
    public void randomActionShowsARandomVerse() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The "Random" Action extra on the launch intent leads straight to the card screen.
        Activity card = AppStart.land(launch.putExtra("Action", "Random"));
        assertEquals(EsforzMurio.class, card.getClass());
        String reference = text(card, ViewIds.verseReference);
        // Chapter and verse each start with a nonzero digit, so neither can be 0.
        assertTrue(reference, reference.matches("\\S+ [1-9]\\d*:[1-9]\\d*"));
        // A missing verse text would show as the quoted word null.
        assertNotEquals("\"null\"", text(card, ViewIds.verseText));
    }

    /** The card is drawn to a JPEG, saved through the content resolver and sent to WhatsApp. */
    @Test
    public void shareTheVerseCardAsAnImage() throws Exception {
        // Registers an installed package with an activity that accepts image sends in the default
        // category, so the share has a target to resolve.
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
        AppUtils.INSTANCE.removePackageCache("com.whatsapp"); // as the app's package receiver does on an install

        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The card needs the stored pick to have a verse to draw.
        waitFor("vjysgvSknoa");
        shadowOf(home).clickMenuItem(ViewIds.daily);
        Activity card = AppStart.land(shadowOf(app).getNextStartedActivity());
        // Called for its idle and lookup, letting the card fill in before the share click.
        text(card, ViewIds.verseText);
        card.findViewById(ViewIds.shareWhatsappLabel).performClick();
        Intent chooser = null;
        // Up to 40 rounds for the chooser; chooser stays null on timeout and the assertion below
        // then throws.
        for (int i = 0; i < 40 && chooser == null; i++) {
            idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The targeted send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(text(card, ViewIds.verseReference)));
        // Decodes the saved JPEG back through its content URI to compare its size with the card's
        // views.
        Bitmap image = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(saved));
        View root = card.findViewById(ViewIds.rootLayout);
        assertEquals(root.getWidth(), image.getWidth());
        // Only the card: the space between the ad and the buttons.
        assertEquals(card.findViewById(ViewIds.bottomBar).getTop() - card.findViewById(ViewIds.adContainer).getBottom(), image.getHeight());
    }

    /**
     * The settings' daily-verse frequency and time set the alarm; the alarm makes PusieroCorazon post the
     * verse; tapping the notification opens the app on that verse's card.
     */
    @Test
    public void dailyVerseNotification() throws Exception {
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PreferenceFragmentCompat fragment = settingsFrom(home);
        ListPreference frequency = fragment.findPreference("pref_daily_verses");
        // callChangeListener first, as a user's choice does: the value is stored only if the
        // listener accepts it.
        if (frequency.callChangeListener("0.5")) frequency.setValue("0.5");
        idle();
        fragment.findPreference("btnDateFilter").performClick();
        idle();
        // The time picker is looked up by its fragment tag in the settings' fragment manager.
        MaterialTimePicker picker = (MaterialTimePicker) fragment.getParentFragmentManager().findFragmentByTag("tmesiasCiste");
        picker.setHour(7);
        picker.setMinute(30);
        // Pressing OK applies the 7:30 set on the picker.
        picker.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Scans the scheduled alarms for the one whose pending intent has action "1"; on timeout
        // alarm stays null and the next lines throw.
        for (int i = 0; i < 40 && alarm == null; i++) {
            idle();
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if ("1".equals(shadowOf(a.operation).getSavedIntent().getAction())) alarm = a;
            }
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The choice "0.5" gives a repeat interval of two days.
        assertEquals(2 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Firing runs the alarm's pending intent, which should lead to a posted notification.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Notification posted = null;
        for (int i = 0; i < 40 && posted == null; i++) {
            idle();
            List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            if (!all.isEmpty()) posted = all.get(0);
        }
        String[] pick = waitFor("vjysgvSknoa").split("\\|");
        String reference = pick[6] + " " + pick[2] + ":" + pick[3];
        // The notification text is the reference, a space, then the quoted verse.
        assertEquals(reference + " \"" + pick[7] + "\"", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent of the content intent is landed as if the notification were tapped.
        Activity card = AppStart.land(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(EsforzMurio.class, card.getClass());
        assertEquals("\"" + pick[7] + "\"", text(card, ViewIds.verseText));
        assertEquals(reference, text(card, ViewIds.verseReference));
    }

    /**
     * After a chapter is picked (Salmos 23), the reminder switch sets its alarm; when it fires the notification
     * offers to continue at Salmos 23, and tapping it opens the reader there.
     */
    @Test
    public void readingReminder() throws Exception {
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Positions are zero-based in the adapter: book row 18, then chapter row 22.
        click(home, ViewIds.bookList, 18);
        Activity chapters = AppStart.land(shadowOf(app).getNextStartedActivity());
        click(chapters, ViewIds.itemList, 22);
        // Only the started component is checked; the reader itself is never landed, yet the
        // reminder later offers Salmos 23.
        assertEquals(DefiePerdon.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PreferenceFragmentCompat fragment = settingsFrom(home);
        SwitchPreferenceCompat remember = fragment.findPreference("pref_remember");
        // The switch is turned on, off and on again, with an alarm of action "3" expected to
        // appear, vanish and reappear.
        if (!remember.isChecked()) remember.performClick();
        assertNotNull(waitForAlarm("3", true));
        remember.performClick();
        // With expected false, waitForAlarm gives up after six rounds with no match.
        assertNull(waitForAlarm("3", false));
        remember.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = waitForAlarm("3", true);

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Notification posted = null;
        for (int i = 0; i < 40 && posted == null; i++) {
            idle();
            List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            if (!all.isEmpty()) posted = all.get(0);
        }
        String offer = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(offer, offer.contains("Salmos 23"));

        Activity reader = AppStart.land(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals(DefiePerdon.class, reader.getClass());
        // The reader shows Salmos 23's text once landed from the notification.
        assertTrue(visibleText(reader.getWindow().getDecorView()).contains("Jehová es mi pastor"));
    }

    /**
     * The link <package>://R?B=43&C=3 reopens Juan 3; coming back to the reader after more than 4 h
     * reopens the last book read.
     */
    @Test
    public void resumeFromTheLinkAndAfterFourHours() throws Exception {
        // Gives the active network internet, validated and not-suspended capabilities before the
        // link is opened.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED}) {
            shadowOf(online).addCapability(c);
        }
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://R?B=43&C=3"));
        // Resolves which activity handles the package's scheme link and sets it as the intent's
        // explicit component.
        link.setComponent(app.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        Activity linked = AppStart.land(link);
        assertEquals(DefiePerdon.class, linked.getClass());
        // Nicodemo appears in Juan 3, so the link reopened that chapter.
        assertTrue(visibleText(linked.getWindow().getDecorView()).contains("Nicodemo"));

        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        click(home, ViewIds.bookList, 18);
        Activity chapters = AppStart.land(shadowOf(app).getNextStartedActivity());
        click(chapters, ViewIds.itemList, 22);
        // A controller keeps the same reader instance, so the test can pause, stop, restart and
        // resume it.
        ActivityController<DefiePerdon> reader = Robolectric.buildActivity(DefiePerdon.class, shadowOf(app).getNextStartedActivity()).setup();
        reader.pause().stop();
        // The host's wall clock can't be moved: the time the reader was left is put back 5 h.
        prefs.edit().putLong("mvistienVenir", System.currentTimeMillis() / 1000 - 5 * 3600).commit();
        // On resume with the leave time 5 h back, the reader starts a new intent carrying Action
        // "Remember", taken up by the loop below.
        reader.restart().resume();
        Intent back = null;
        for (int i = 0; i < 40 && back == null; i++) {
            idle();
            back = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("Remember", back.getStringExtra("Action"));
        Activity resumed = AppStart.land(back);
        assertEquals(DefiePerdon.class, resumed.getClass());
        // The last chapter read before leaving was Salmos 23.
        assertTrue(visibleText(resumed.getWindow().getDecorView()).contains("Jehová es mi pastor"));
    }

    /**
     * Rules of the daily-verse setting: "twice a day" sets two daily alarms that a later choice replaces; "never"
     * cancels the daily alarm and hides the time button.
     */
    @Test
    public void dailyVersesNeverCancelsTheAlarm() throws Exception {
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PreferenceFragmentCompat fragment = settingsFrom(home);
        ListPreference frequency = fragment.findPreference("pref_daily_verses");
        if (frequency.callChangeListener("-1")) frequency.setValue("-1");
        // "-1" yields two alarms with action "1", each repeating daily.
        assertEquals(List.of(AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY), intervals("1", 2));
        if (frequency.callChangeListener("1")) frequency.setValue("1");
        // "1" replaces both with a single alarm repeating weekly.
        assertEquals(List.of(7 * AlarmManager.INTERVAL_DAY), intervals("1", 1));
        if (frequency.callChangeListener("2")) frequency.setValue("2");
        // "2" leaves no alarm with action "1".
        assertNull(waitForAlarm("1", false));
        assertFalse(fragment.findPreference("btnDateFilter").isVisible());
    }

    /** The settings screen opened from the screen's Settings menu item, as its preference fragment. */
    private PreferenceFragmentCompat settingsFrom(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(ViewIds.settings);
        AppCompatActivity settings = (AppCompatActivity) AppStart.land(shadowOf(app).getNextStartedActivity());
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(ViewIds.settingsContainer);
    }

    /**
     * Returns the first alarm whose pending intent has this action. With expected true it tries 20
     * rounds; with expected false it returns null after the sixth empty round, so an absence check
     * doesn't wait for all 20.
     */
    private ShadowAlarmManager.ScheduledAlarm waitForAlarm(String action, boolean expected) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            idle();
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
            }
            if (!expected && i > 4) return null;
        }
        return null;
    }

    /** The repeat intervals of the alarms with this action, once there are as many as expected (or after 2 s). */
    private List<Long> intervals(String action, int expected) throws InterruptedException {
        // The list is rebuilt each round, so cancelled alarms drop out. The loop stops when the
        // count matches or after 10 rounds, and the last list seen is returned either way.
        List<Long> found = new java.util.ArrayList<>();
        for (int i = 0; i < 10 && found.size() != expected; i++) {
            idle();
            found.clear();
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) found.add(a.getIntervalMs());
            }
        }
        return found;
    }

    /**
     * Scrolling first makes the row at that position bound, since findViewHolderForAdapterPosition
     * gives null for an unbound row.
     */
    private static void click(Activity activity, int listId, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Joins the text of every TextView in tree order, one per line, whatever its visibility.
     */
    private static String visibleText(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(visibleText(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private String waitFor(String key) throws InterruptedException {
        // Polls every 100 ms for up to 40 tries; an absent key reads as empty, and on timeout the
        // empty string is returned.
        for (int i = 0; i < 40 && prefs.getString(key, "").isEmpty(); i++) Thread.sleep(100);
        return prefs.getString(key, "");
    }

    private static void idle() throws InterruptedException {
        // Sleeps in real time first, then runs the main-looper tasks due within 200 ms of the
        // paused clock.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The colour the card's background shows. */
    private static int background(Activity card) {
        // Drawing the root into a 1×1 bitmap keeps only its top-left pixel, whose colour stands
        // for the card's background.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        card.findViewById(ViewIds.rootLayout).draw(new Canvas(pixel));
        return pixel.getPixel(0, 0);
    }

    private static String text(Activity activity, int id) throws InterruptedException {
        // Idles first so pending updates reach the view before its text is read.
        idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
