/*
 * Drives the reader screen through Robolectric, using the book data that TestData installs before
 * each test and starting from the launcher screen. Helpers open the reader with the extras the
 * chapter grid sends and pump the main looper. They read the screen back as text: the toolbar
 * title, the verse rows laid out in a fixed 1080 by 4000 box, and the text size of the first verse
 * row. Tests click toolbar buttons, menu items and dialogs, then compare titles, rows and saved
 * preferences. The AppCompat default night mode is reset after every test so later tests start in
 * day mode.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import reina.valera.gratis1909.derriteinjuria.PusieroCorazon;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.StringIds;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.ViewIds;
import app.adapters.MessageAdapter;
import app.core.AppHelper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import reina.valera.gratis1909.allibjs.DefiePerdon;

/** The reader (DefiePerdon): a chapter's verses, moving between chapters and books, its menus and search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasureShadowPaint.class)
public class ReaderTest {
    private Application app;

    @Before
    public void start() throws Exception {
        // The launcher screen lands only after TestData.install, so whatever it reads on start is
        // already in place.
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the reader as the chapter grid does (MuchosAlguna.openChapter). */
    private Activity reader(int book, String name, int chapter, int chapters) throws Exception {
        // Each call builds a fresh intent, so one test can open several readers side by side, for
        // example Génesis with 50 chapters and then Éxodo with 40.
        Intent intent = new Intent(app, DefiePerdon.class).putExtra("Book", book).putExtra("Chap", chapter)
                .putExtra("ChapQuant", chapters).putExtra("BookName", name).putExtra("ahenosDesatar", "Chap");
        return AppStart.land(intent);
    }

    /**
     * Six rounds of a real 100 ms sleep, each followed by 300 ms of main-looper time. That is
     * about 600 ms of wall time and 1.8 s of simulated time. The sleep gives other threads time to
     * finish, and idling then runs what they posted back to the main thread.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The verse rows on screen, each as "number text" (the number left out while it is hidden). */
    static List<String> verses(Activity reader) {
        // The list is measured and laid out by hand because nothing draws it in a test. Without
        // this, findViewHolderForAdapterPosition has no bound holders and no rows are seen. Rows
        // that fall beyond 4000 px get no holder and are left out.
        RecyclerView list = reader.findViewById(ViewIds.verses_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Only MessageAdapter.ViewHolder rows count as verses; other view types and positions
            // with no holder are skipped. The returned list can therefore be shorter than the
            // adapter's item count.
            if (holder instanceof MessageAdapter.ViewHolder) {
                MessageAdapter.ViewHolder row = (MessageAdapter.ViewHolder) holder;
                // A hidden number adds nothing, not even the space. For example, "1 Jehová es mi
                // pastor…" becomes "Jehová es mi pastor…" once numbers are hidden.
                String number = row.numberView.getVisibility() == View.VISIBLE ? row.numberView.getText() + " " : "";
                rows.add(number + row.textView.getText());
            }
        }
        return rows;
    }

    static String title(Activity reader) {
        return String.valueOf(((TextView) reader.findViewById(ViewIds.toolbar_title)).getText());
    }

    /** Clicks the toolbar's "more" button, then the item in the menu it opens; returns the item's title there. */
    static String topMenu(Activity reader, int itemId) throws Exception {
        // The more button opens an alert dialog whose list adapter holds MenuItem objects. The
        // item is matched by id, not by position, so the menu's order may change without breaking
        // the tests.
        reader.findViewById(ViewIds.more_button).performClick();
        idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                // Read after the click and idle. The tests compare it with the label matching the
                // state before the click, for example hide_numbers while numbers were showing.
                return String.valueOf(item.getTitle());
            }
        }
        // An id missing from the menu fails the test instead of returning null.
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void readsAChapterAndMovesAcrossChaptersAndBooks() throws Exception {
        Activity reader = reader(1, "Génesis", 1, 50);
        assertEquals("Génesis 1", title(reader));
        assertEquals(List.of("1 En el principio crió Dios los cielos y la tierra.", "2 Y la tierra estaba desordenada y vacía.",
                "3 Y dijo Dios: Sea la luz: y fué la luz."), verses(reader));
        // Next moves within the book, from Génesis 1 to Génesis 2. The chapter reached is saved as
        // a string under "last" followed by the book name.
        reader.findViewById(ViewIds.next_button).performClick();
        idle();
        assertEquals("Génesis 2", title(reader));
        assertEquals("1 Y fueron acabados los cielos y la tierra.", verses(reader).get(0));
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
        assertEquals("2", prefs.getString("lastGénesis", ""));

        // A second reader at Éxodo 1. Its previous button crosses back into the prior book and
        // lands on that book's last chapter, 50. lastBook then holds 1, the number Génesis was
        // opened with.
        Activity exodus = reader(2, "Éxodo", 1, 40);
        exodus.findViewById(ViewIds.prev_button).performClick();
        idle();
        assertEquals("Génesis 50", title(exodus));
        assertEquals(List.of("1 Y murió José de edad de ciento diez años."), verses(exodus));
        assertEquals(1, prefs.getInt("lastBook", 0));
        // footer_next crosses forward again, from Génesis 50 to Éxodo 1.
        exodus.findViewById(ViewIds.footer_next).performClick();
        idle();
        assertEquals("Éxodo 1", title(exodus));
    }

    @Test
    public void theLastPositionIsRememberedAndRememberReopensIt() throws Exception {
        // Stepping back to Génesis 50 makes that the remembered position the reminder must reopen.
        Activity exodus = reader(2, "Éxodo", 1, 40);
        exodus.findViewById(ViewIds.prev_button).performClick();
        idle();
        // The "continue reading" reminder points at the remembered position; its tap opens the app with Action=Remember.
        app.sendBroadcast(new Intent("3").setClass(app, PusieroCorazon.class));
        // The notification may not be posted at once, so this loop idles up to 20 rounds until one
        // appears; get(0) then takes the first.
        for (int i = 0; i < 20 && shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty(); i++) {
            idle();
        }
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The PendingIntent's saved intent is landed the way a tap would launch it. The app must
        // route it to the reader at the remembered chapter.
        Activity reopened = AppStart.land(shadowOf(reminder.contentIntent).getSavedIntent());
        assertEquals(DefiePerdon.class, reopened.getClass());
        assertEquals("Génesis 50", title(reopened));
        assertEquals(List.of("1 Y murió José de edad de ciento diez años."), verses(reopened));
    }

    @Test
    public void theMenuTogglesNumbersAndCommentariesAndTheChoiceSticks() throws Exception {
        // Numbers show by default here, so the first toggle hides them and the menu returns the
        // hide_numbers label.
        Activity psalm = reader(19, "Salmos", 23, 150);
        assertEquals("1 Jehová es mi pastor; nada me faltará.", verses(psalm).get(0));
        assertEquals(psalm.getString(StringIds.hide_numbers), topMenu(psalm, ViewIds.show_numbers));
        assertEquals("Jehová es mi pastor; nada me faltará.", verses(psalm).get(0));
        assertEquals(psalm.getString(StringIds.hide_comments), topMenu(psalm, ViewIds.show_comments));

        // A new reader at Juan 3 already has numbers hidden, which shows the Salmos choice carried
        // over. Row 1 is verse 2 without its number.
        Activity john = reader(43, "Juan", 3, 21);
        assertEquals("Este vino á Jesús de noche.", verses(john).get(1));
        // Turning comments and then numbers back on returns the show_comments and show_numbers
        // labels and restores the number. Both booleans end up true in the preferences.
        assertEquals(john.getString(StringIds.show_comments), topMenu(john, ViewIds.show_comments));
        assertEquals(john.getString(StringIds.show_numbers), topMenu(john, ViewIds.show_numbers));
        assertEquals("2 Este vino á Jesús de noche.", verses(john).get(1));
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
        assertEquals(true, prefs.getBoolean("showNumbers", false));
        assertEquals(true, prefs.getBoolean("showComments", false));
    }

    @Test
    public void searchInTheChapterTakesThreeCharactersOrMoreAndSaysWhenNothingMatches() throws Exception {
        Activity john = reader(43, "Juan", 3, 21);
        // The search item lives in the toolbar's own menu, so it is expanded by hand to reach its
        // SearchView.
        Toolbar toolbar = john.findViewById(ViewIds.toolbar);
        MenuItem search = toolbar.getMenu().findItem(ViewIds.search_item);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();
        // Two characters do not filter: all 3 verses of the chapter stay.
        box.setQuery("de", false);
        idle();
        assertEquals(3, verses(john).size());
        // "Jesús" keeps only the two verses that contain it, numbers included.
        box.setQuery("Jesús", false);
        idle();
        assertEquals(List.of("2 Este vino á Jesús de noche.", "3 Respondió Jesús, y díjole: De cierto, de cierto te digo."),
                verses(john));
        // A query with no match shows the empty view with the no_results text.
        box.setQuery("ballena", false);
        idle();
        TextView empty = john.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(john.getString(StringIds.no_results), String.valueOf(empty.getText()));
        // Clearing the query brings all 3 verses back, hides the empty view and shows the list
        // again.
        box.setQuery("", false);
        idle();
        assertEquals(3, verses(john).size());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, john.findViewById(ViewIds.verses_list).getVisibility());
    }

    @Test
    public void theTextSizeDialogChangesTheVerseTextSizeAndItSticks() throws Exception {
        Activity psalm = reader(19, "Salmos", 23, 150);
        // Taken before the dialog opens, from the first verse row.
        float before = verseTextSize(psalm);
        topMenu(psalm, ViewIds.text_size);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar slider = find(dialog.getWindow().getDecorView(), SeekBar.class);
        // Three steps up, then the positive button is clicked. Only the direction is checked, not
        // the size of a step.
        slider.setProgress(slider.getProgress() + 3);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A reader opened afterwards at Juan 3 shows the larger size, so the choice outlives the
        // reader where it was made.
        Activity again = reader(43, "Juan", 3, 21);
        assertTrue(verseTextSize(again) > before);
    }

    @Test
    public void nightModeFromTheMenusChangesTheScreensAndSticks() throws Exception {
        // A new process on a device: the screens left open by earlier tests are not this app's.
        Field open = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private, so reflection opens it. The set is static, so it outlives the
        // activities of earlier tests unless it is cleared here.
        open.setAccessible(true);
        ((Collection<?>) open.get(null)).clear();
        Activity home = AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Home's night-mode item stores 2 under modType. A reader opened afterwards starts with
        // the night uiMode.
        shadowOf(home).clickMenuItem(ViewIds.nightMode);
        idle();
        assertEquals(2, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
        Activity psalm = reader(19, "Salmos", 23, 150);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, psalm.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The reader's switch_mode item, labelled default_mode while night is on, stores 1. The
        // next reader then opens with the day uiMode.
        assertEquals(psalm.getString(StringIds.default_mode), topMenu(psalm, ViewIds.switch_mode));
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 0));
        Activity john = reader(43, "Juan", 3, 21);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, john.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @After
    public void dayMode() {
        // The default night mode is static in AppCompat. Without this reset the night test would
        // leave every later test in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    static float verseTextSize(Activity reader) {
        RecyclerView list = reader.findViewById(ViewIds.verses_list);
        // Called only for its measure and layout pass, so that holders exist; the size then comes
        // from the first verse holder in adapter order.
        verses(reader);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof MessageAdapter.ViewHolder) {
                return ((MessageAdapter.ViewHolder) holder).textView.getTextSize();
            }
        }
        throw new AssertionError("no verse");
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children in index order. It returns the
        // first match in that order, or null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
