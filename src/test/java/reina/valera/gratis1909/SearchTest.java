/*
 * Exercises the whole-text search screen SacrifXpibr as reached from Home. The query typed in
 * Home's box and the keyboard's search action start it through an intent, and the screen is then
 * built from that intent. Results arrive from a background task, so results() sleeps and idles the
 * main looper before laying out the list. Tests then read the result_info line, the rows with
 * their highlight spans, and the paging buttons. Past queries are checked through Home's
 * suggestion dropdown and cleared through the settings screen.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import app.core.AppHelper;
import app.model.VerseText;
import io.realm.Realm;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.allibjs.PalomiPrado;
import reina.valera.gratis1909.allibjs.SacrifXpibr;

/** Jobs 7-8: whole-text search from Home, and the search history the settings clear. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasureShadowPaint.class)
public class SearchTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        // searchMode is a static field, so a value left by an earlier test would stay without this
        // reset.
        ApartRecibio.searchMode = null;
    }

    @Test
    public void homeSearchBoxFindsIgnoringAccentsAndCaseHighlightsAndOpensTheVerse() throws Exception {
        // Upper case without the accent still finds "Jehová", so matching ignores both case and
        // accents.
        Activity search = searchFromHome("JEHOVA");
        RecyclerView list = results(search);
        // result_info reads first-last / total; a single hit gives "1-1 / 1".
        assertEquals("1-1 / 1", info(search));
        // Position 1 is the first verse row because position 0 is a header, as the item count in
        // the next test also shows.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        Spanned text = (Spanned) ((TextView) row.itemView.findViewById(ViewIds.title)).getText();
        assertEquals("Jehová es mi pastor; nada me faltará.", text.toString());
        // The highlight is a BackgroundColorSpan that covers the matched word in its accented,
        // original form.
        BackgroundColorSpan mark = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals("Jehová", text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString());

        // The click only queues the start. The queued intent is checked for the reader class and
        // the book 19, chapter 23 and verse 1 extras.
        row.itemView.performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(DefiePerdon.class.getName(), reader.getComponent().getClassName());
        assertEquals(19, reader.getIntExtra("Book", 0));
        assertEquals(23, reader.getIntExtra("Chap", 0));
        assertEquals(1, reader.getIntExtra("Ver", 0));
    }

    @Test
    public void anyWordMatchesInsideWordsExactPhraseOnlyWholeWords() throws Exception {
        Activity search = searchFromHome("cielo");
        // Four items are a header, 2 verses and a navigation row. "cielo" matches inside "cielos"
        // in both Génesis verses.
        assertEquals(2, results(search).getAdapter().getItemCount() - 2); // header + 2 verses + navigation row
        assertEquals("1-2 / 2", info(search));

        // In exact-phrase mode "cielo" is not a whole word anywhere. The info line goes blank and
        // the empty view reads "No results".
        search.findViewById(ViewIds.radio_exact).performClick();
        results(search);
        assertEquals("", info(search));
        assertEquals("No results", ((TextView) search.findViewById(android.R.id.empty)).getText().toString());

        ((TextView) search.findViewById(ViewIds.search_text)).setText("de cierto");
        // A two-word phrase still matches as a whole, once, in Juan 3.
        search.findViewById(ViewIds.search_button).performClick();
        results(search);
        assertEquals("1-1 / 1", info(search));
    }

    @Test
    public void resultsArePagedFiftyAtATime() throws Exception {
        // Sixty verses with ids 1001 to 1060 are written straight into the default Realm, all in
        // book 2, chapter 2. The transaction is committed and the instance closed before the
        // search screen reads them.
        Realm realm = Realm.getInstance(ApartRecibio.defaultRealm); // 60 more verses, a word of their own
        realm.beginTransaction();
        for (int v = 1; v <= 60; v++) {
            VerseText row = new VerseText();
            row.setId(1000 + v);
            row.setBook(2);
            row.setChapter(2);
            row.setVerse(v);
            row.setText("Y la lumbre " + v + ".");
            realm.insertOrUpdate(row);
        }
        realm.commitTransaction();
        realm.close();

        Activity search = searchFromHome("lumbre");
        results(search);
        // Pages hold 50: 60 hits give "1-50 / 60". The next page shows "51-60 / 60" and previous
        // returns to the first.
        assertEquals("1-50 / 60", info(search));
        search.findViewById(ViewIds.next_page).performClick();
        results(search);
        assertEquals("51-60 / 60", info(search));
        search.findViewById(ViewIds.prev_page).performClick();
        results(search);
        assertEquals("1-50 / 60", info(search));
    }

    @Test
    public void emptyOrShortQueryIsRefused() throws Exception {
        // Two letters are refused before any search runs: the info line asks for three letters and
        // the list gets no adapter.
        Activity search = searchFromHome("ab");
        assertEquals("Type at least three letters", info(search));
        assertNull(((RecyclerView) search.findViewById(ViewIds.recycler)).getAdapter());

        ((TextView) search.findViewById(ViewIds.search_text)).setText("  ");
        // Spaces alone are refused the same way, and nothing is saved to the aservicDiecis string
        // set.
        search.findViewById(ViewIds.search_button).performClick();
        assertEquals("Type at least three letters", info(search));
        assertTrue(AppHelper.INSTANCE.getPreferences(app).getStringSet("aservicDiecis", java.util.Collections.emptySet()).isEmpty());
    }

    @Test
    public void pastQueriesAreOfferedUntilDeleteHistoryInSettings() throws Exception {
        Activity search = searchFromHome("pastor");
        results(search);
        // A search that ran puts its query first in the search screen's own suggestion adapter.
        assertEquals("pastor", ((AutoCompleteTextView) search.findViewById(ViewIds.search_text)).getAdapter().getItem(0));
        search.finish();

        Activity home = AppStart.land(launcher());
        AutoCompleteTextView box = home.findViewById(ViewIds.searchInput);
        ListAdapter offered = box.getAdapter();
        // A new Home offers exactly that one past query in its search box's adapter.
        assertEquals(1, offered.getCount());
        assertEquals("pastor", offered.getItem(0));
        box.showDropDown(); // tapping the offered query searches it
        View dropDown = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // the list, so both shapes are handled.
        ListView rows = dropDown instanceof ListView ? (ListView) dropDown : (ListView) ((ViewGroup) dropDown).getChildAt(0);
        // Clicking the first offered row starts the search screen and leaves the query in
        // ApartRecibio.searchQuery.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(SacrifXpibr.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("pastor", ApartRecibio.searchQuery);

        shadowOf(home).clickMenuItem(ViewIds.settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(PalomiPrado.class.getName(), settings.getComponent().getClassName());
        FragmentActivity screen = Robolectric.buildActivity(PalomiPrado.class, settings).setup().get();
        // The fragment is looked up only after the looper idles; prefs stays null if none is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat prefs = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) prefs = (PreferenceFragmentCompat) f;
        }
        prefs.findPreference("pref_delete_history").performClick();

        shadowOf(home).clickMenuItem(ViewIds.search_screen);
        // A search screen built after the history is deleted offers no past queries.
        Activity fresh = Robolectric.buildActivity(SacrifXpibr.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(0, ((AutoCompleteTextView) fresh.findViewById(ViewIds.search_text)).getAdapter().getCount());
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Types the query in Home's search box and presses the keyboard's search key; returns the search screen. */
    private Activity searchFromHome(String query) throws Exception {
        Activity home = AppStart.land(launcher());
        AutoCompleteTextView box = home.findViewById(ViewIds.searchInput);
        box.setText(query);
        // The IME search action stands for the keyboard's search key. Each call lands a new Home
        // and builds a new search screen from the intent Home started.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SacrifXpibr.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SacrifXpibr.class, started).setup().get();
    }

    private static String info(Activity search) {
        return ((TextView) search.findViewById(ViewIds.result_info)).getText().toString();
    }

    /** Lets the search task run (worker thread, then the main thread) and lays the result list out. */
    private static RecyclerView results(Activity search) throws Exception {
        // Sixty rounds of a 50 ms sleep and 100 ms of looper time, about 3 s of wall time. This
        // lets the worker finish and the main looper deliver its result.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        RecyclerView list = search.findViewById(ViewIds.recycler);
        // measure(0, 0) passes unspecified specs. The layout then fixes the list at 1080 by 1920
        // so holders exist for the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
