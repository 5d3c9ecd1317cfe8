/*
 * Each test reaches the home screen through AppStart.land, the app's own launch path, and then
 * drives the screens with clicks, flings and tab selections. After each action ReaderTest.idle
 * runs the posted work. The tests check item counts, the preferences the app saved and the next
 * activity it started. The saved preferences outlive a single landing, which lets the first test
 * land on home twice and check what home remembers.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.ColorIds;
import app.ViewIds;
import app.adapters.ThemeItemAdapter;
import app.core.AppHelper;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.allibjs.MuchosAlguna;

/** Home's book list (three tabs, swipe, remembered tab and book) and the chapter grid (MuchosAlguna). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasureShadowPaint.class)
public class BooksTest {
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
    }

    private Activity home() throws Exception {
        return AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The row of the list showing this name, laid out. */
    static RecyclerView.ViewHolder row(RecyclerView list, String name) {
        // The fixed 1080 by 8000 size makes the list lay out rows down the whole height.
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and the
        // next lines would then fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A row may itself be the TextView. Otherwise theme item holders keep their label in
            // item_text and the other holders, such as the chapter cells, keep it in number_text.
            TextView label = holder.itemView instanceof TextView ? (TextView) holder.itemView
                    : holder.itemView.findViewById(holder instanceof ThemeItemAdapter.ItemHolder ? ViewIds.item_text : ViewIds.number_text);
            if (name.equals(String.valueOf(label.getText()))) {
                return holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * A quick horizontal fling across the list below its rows (a row is clickable, so a touch that
     * starts on one goes to the row, not to the list's swipe listener).
     */
    static void fling(View view, float x0, float x1) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The touch starts 20 px above the bottom edge, below the rows, so it goes to the list's
        // own swipe listener.
        float y = view.getHeight() - 20;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // With x0 = 900 and x1 = 100 the finger moves 800 px right to left within 40 ms, which
        // counts as a left swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
        ReaderTest.idle();
    }

    @Test
    public void homeListsTheBooksInThreeTabsAndRemembersTabAndBook() throws Exception {
        Activity home = home();
        RecyclerView books = home.findViewById(ViewIds.bookList);
        TabLayout tabs = home.findViewById(ViewIds.bookTabs);
        // The first tab lists every book. The other two tabs split them as 39 and 27, and 39 + 27
        // = 66.
        assertEquals(66, books.getAdapter().getItemCount());
        tabs.getTabAt(1).select();
        ReaderTest.idle();
        assertEquals(39, books.getAdapter().getItemCount());
        row(books, "Génesis");
        // A left swipe on the second tab (position 1) moves to the next tab, position 2.
        fling(books, 900, 100);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(27, books.getAdapter().getItemCount());
        row(books, "Juan").itemView.performClick();
        ReaderTest.idle();
        // The click saves both the book and the tab before the chapter screen starts, so a later
        // landing on home can restore them.
        assertEquals(43, AppHelper.INSTANCE.getPreferences(app).getInt("lastBook", 0));
        assertEquals("inegrurPrudenc", AppHelper.INSTANCE.getPreferences(app).getString("lastTab", ""));
        // getNextStartedActivity takes the intent off the queue without launching it, so the test
        // stays on home.
        assertEquals(MuchosAlguna.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Landing on home a second time reads the values saved above. The third tab is selected
        // again and Juan is drawn in the selected colour.
        Activity again = home();
        RecyclerView list = again.findViewById(ViewIds.bookList);
        assertEquals(2, ((TabLayout) again.findViewById(ViewIds.bookTabs)).getSelectedTabPosition());
        assertEquals(27, list.getAdapter().getItemCount());
        TextView juan = row(list, "Juan").itemView.findViewById(ViewIds.item_text);
        assertEquals(ContextCompat.getColor(app, ColorIds.text_selected), juan.getCurrentTextColor());
    }

    @Test
    public void aBookOpensItsChapterGridWhoseTitlePicksABookAndWhoseCellsOpenTheReader() throws Exception {
        Activity home = home();
        RecyclerView books = home.findViewById(ViewIds.bookList);
        row(books, "Juan").itemView.performClick();
        ReaderTest.idle();
        Intent toChapters = shadowOf(app).getNextStartedActivity();
        assertEquals(MuchosAlguna.class.getName(), toChapters.getComponent().getClassName());
        // Landing on the chapter intent opens the grid for Juan, which has 21 cells.
        Activity chapters = AppStart.land(toChapters);
        RecyclerView grid = chapters.findViewById(ViewIds.itemList);
        TextView title = chapters.findViewById(ViewIds.toolbar_title);
        assertEquals("Juan", String.valueOf(title.getText()));
        assertEquals(21, grid.getAdapter().getItemCount());

        // A tap on the title opens the book picker as a dialog, and ShadowDialog.getLatestDialog
        // returns it.
        title.performClick();
        ReaderTest.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        row(picker.findViewById(ViewIds.recycler_books), "Hechos").itemView.performClick();
        ReaderTest.idle();
        // Picking Hechos changes the same screen in place: the title becomes Hechos and the grid
        // shows 28 cells.
        assertEquals("Hechos", String.valueOf(title.getText()));
        assertEquals(28, grid.getAdapter().getItemCount());

        row(grid, "3").itemView.performClick();
        ReaderTest.idle();
        Intent toReader = shadowOf(app).getNextStartedActivity();
        assertEquals(DefiePerdon.class.getName(), toReader.getComponent().getClassName());
        // Cell 3 saves "3" under "last" plus the book name, and the reader it starts shows "Hechos
        // 3" as its title.
        assertEquals("3", AppHelper.INSTANCE.getPreferences(app).getString("lastHechos", ""));
        assertEquals("Hechos 3", ReaderTest.title(AppStart.land(toReader)));
    }
}
