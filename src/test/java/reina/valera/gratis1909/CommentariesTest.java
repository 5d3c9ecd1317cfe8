/*
 * Runs the reader and settings screens under Robolectric against the test data plus an extras
 * realm of three commentary rows. It then reads back the text laid out in the verse list, taps a
 * link span, or lists a dialog's rows. setUp clears cached realm state, installs both data sets
 * and lands the launch screen before each test, and tearDown resets the static extras flags. The
 * helpers share one pattern: poll a condition while advancing the paused main looper, force a
 * fixed-size layout, then walk the view tree depth-first for text.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import app.core.AppHelper;
import app.settings.SettingsFragment;
import io.realm.Realm;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

/**
 * Commentaries and links: with an extras realm installed (behind the key gate: the
 * test's own key, TestData.installExtras) the reader shows the book and chapter intros and the verses'
 * commentaries, and a cross-reference link in a commentary opens its verse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasureShadowPaint.class)
public class CommentariesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh process with its own files folder: the realm configurations and Realm's context start empty.
        java.lang.reflect.Field cache = NotoriaPeleth.class.getDeclaredField("realmCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field realmContext = Realm.class.getDeclaredField("applicationContext");
        realmContext.setAccessible(true);
        // A static field, so the target object passed to get and set is null.
        realmContext.set(null, null);
        TestData.install(app);
        // Each row is book, chapter, verse, text. The first two rows, with zero chapter or verse,
        // carry the texts the first test expects as the intros. The third row's anchor is the link
        // whose tap the second test expects to open book 43, chapter 3.
        TestData.installExtras(app,
                new Object[]{1, 0, 0, "Génesis, el libro de los principios."},
                new Object[]{1, 1, 0, "La creación en seis días."},
                new Object[]{1, 1, 1, "Por la palabra de Dios, véase <a href=\"B:43 3:2\">Juan 3:2</a>"});
        // Lands the launch screen so the app's start has run before a test opens the reader.
        AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The next test's process starts with no extras realm (initRealms finds none). */
    @After
    public void tearDown() {
        // These statics outlive the test instance, so they are set back here and not by the next
        // setUp.
        ApartRecibio.extrasEnabled = false;
        ApartRecibio.extraEntriesEnabled = false;
        ApartRecibio.extrasRealm = null;
    }

    /** The reader at Génesis 1 shows the book intro, the chapter intro and verse 1's commentary. */
    @Test
    public void readerShowsIntrosAndCommentaries() throws Exception {
        // Book 1, chapter 1, named Génesis with 50 chapters; openReader returns only once the
        // adapter has more than two items.
        RecyclerView verses = openReader(1, 1, "Génesis", 50);
        String shown = allText(verses);
        assertTrue(shown, shown.contains("Génesis, el libro de los principios."));
        assertTrue(shown, shown.contains("La creación en seis días."));
        // Only the anchor's label shows: allText appends the TextView's characters, so the href
        // markup is not part of the text.
        assertTrue(shown, shown.contains("Por la palabra de Dios, véase Juan 3:2"));
    }

    /** A tap on the cross-reference link in a commentary opens the reader at its verse (Juan 3:2). */
    @Test
    public void aLinkInACommentaryOpensItsVerse() throws Exception {
        RecyclerView verses = openReader(1, 1, "Génesis", 50);
        // find returns the first visible TextView containing the label, which is the commentary
        // row.
        TextView extra = find(verses, "Juan 3:2");
        // The link ends the commentary: the host's text measure (Robolectric's legacy Paint) gives every
        // letter no width, so any tap lands on the line's end.
        Spanned text = (Spanned) extra.getText();
        // The commentary holds one anchor, so the first URLSpan is the link.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        // One character into the span, so the tap's offset falls inside the link and not on its
        // starting edge.
        int offset = text.getSpanStart(link) + 1;
        Layout layout = extra.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates are relative to the text area, so the total padding is added to get
        // view coordinates.
        float x = layout.getPrimaryHorizontal(offset) + extra.getTotalPaddingLeft();
        // Aims at the vertical middle of the link's line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + extra.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make the tap the view's link handling
        // acts on.
        extra.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        extra.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity removes it from the shadow's list.
        waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertTrue("no screen opened", opened[0] != null);
        assertEquals(43, opened[0].getIntExtra("Book", 0));
        assertEquals(3, opened[0].getIntExtra("Chap", 0));
        Activity reader = AppStart.land(opened[0]);
        RecyclerView juan = reader.findViewById(ViewIds.verses_list);
        waitFor(() -> juan.getAdapter() != null && juan.getAdapter().getItemCount() > 2, 5000);
        // The new reader's list also needs the forced layout before its rows exist as views.
        layout(juan);
        String shown = allText(juan);
        assertTrue(shown, shown.contains("Este vino á Jesús de noche."));
    }

    /** Settings → Commentaries lists each commentary under its own label (the summary as ExtrasSummaryTask writes it: "<code>;<rows>"). */
    @Test
    public void settingsListsEachCommentaryUnderItsOwnLabel() throws Exception {
        // Stored before the home screen starts, so the settings screen reads it; the expected
        // labels show "mh" unchanged and "rv1909" shown as "RV 1909".
        AppHelper.INSTANCE.getPreferences(app).edit().putString("pojwsAsiento", "mh;2|rv1909;4@2").apply();
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(home).clickMenuItem(ViewIds.settings);
        AppStart.land(shadowOf(app).getNextStartedActivity());
        ListPreference commentaries = SettingsFragment.getInstance().findPreference("pref_commentaries");
        // Clicking before the preference is enabled would open no dialog, so the test waits up to
        // 5 s.
        waitFor(commentaries::isEnabled, 5000);
        commentaries.performClick();
        idle();
        // The list preference's choices appear in the latest shown AlertDialog.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) shown.add(String.valueOf(rows.getAdapter().getItem(i)));
        assertEquals(Arrays.asList("None", "mh", "RV 1909"), shown);
        // The entry values keep the raw codes while the labels differ.
        assertEquals(Arrays.asList("None", "mh", "rv1909"), Arrays.asList(commentaries.getEntryValues()));
    }

    /**
     * Opens the reader straight from an intent with book, chapter, name, chapter count and the
     * "ahenosDesatar" extra, then returns its verse list once it has more than two items and has
     * been laid out.
     */
    private RecyclerView openReader(int book, int chapter, String name, int chapters) throws Exception {
        Activity reader = AppStart.land(new Intent(app, DefiePerdon.class).putExtra("Book", book).putExtra("Chap", chapter)
                .putExtra("BookName", name).putExtra("ChapQuant", chapters).putExtra("ahenosDesatar", "Chap"));
        RecyclerView verses = reader.findViewById(ViewIds.verses_list);
        waitFor(() -> verses.getAdapter() != null && verses.getAdapter().getItemCount() > 2, 5000);
        layout(verses);
        return verses;
    }

    /**
     * A fixed 1000 × 3000 px size gives the RecyclerView room to bind its rows; idling afterwards
     * runs work the layout posted.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        idle();
    }

    /**
     * Depth-first search returning the first visible TextView whose text contains part, or null.
     * Visibility is checked only on the TextView itself, so children of a hidden ViewGroup are
     * still searched.
     */
    private static TextView find(View view, String part) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same walk as find: joins the text of every visible TextView, one per line, in tree order.
     */
    private static String allText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(allText(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void idle() {
        // Runs only the main-looper tasks due within the next 100 ms of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls every 50 ms of real time, idling the looper between checks, until done holds or the
     * deadline passes. A timeout returns silently, so callers assert afterwards; 5000 ms gives at
     * most about 100 rounds.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }
}
