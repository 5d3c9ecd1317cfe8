/*
 * Robolectric tests drive the reader screen DefiePerdon and the three mark lists
 * (FavoritesActivity, PuestosTrabada, SacandPadres) through row taps, the action sheet, dialogs
 * and context menu picks. They check both the views and the UserVerse rows stored in the user
 * realm. The start method resets shared state before every test: it empties HighlightCache's
 * entries, installs test data, deletes the user realm and lands the launch intent. After every
 * user action a test calls idle, so posted main-looper work and background saves finish before
 * anything is asserted. The static helpers row, mark, find, text and spinnerShown read results
 * back from the view tree and the realm.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import app.StringIds;
import app.ViewIds;
import app.model.UserVerse;
import app.res.IdIds;
import io.realm.Realm;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.allibjs.PuestosTrabada;
import reina.valera.gratis1909.allibjs.SacandPadres;
import app.adapters.ResultAdapter;
import app.ads.AppUtils;
import app.core.HighlightCache;
import app.core.VerseRepository;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 9-13: highlight, favourite, note, the three lists, share and copy a verse. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextMeasureShadowPaint.class)
public class MarksTest {
    /**
     * The application under test, fetched again in start before every test.
     */
    private Application app;

    @Before
    public void start() throws Exception {
        // The order matters: the cache and the realm are emptied before the launch intent is
        // landed, so the app starts with no marks.
        app = RuntimeEnvironment.getApplication();
        // A new process starts with an empty mark cache; the tests share one JVM.
        java.lang.reflect.Field entries = HighlightCache.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((android.util.LongSparseArray<?>) entries.get(HighlightCache.INSTANCE)).clear();
        TestData.install(app);
        // The realms outlive a test within a run: each test starts with no marks.
        Realm.deleteRealm(ApartRecibio.userRealm);
        // Lands the package's launch intent, as a user's tap on the icon would, after the realm
        // files are gone.
        AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void colourSwatchHighlightsTheVerseAndATapRemovesIt() throws Exception {
        DefiePerdon reader = openReader(1, 1, "Génesis");
        // Adapter position 2 is verse 2, because position 0 holds the chapter header (see row).
        View row = row(reader, 2);
        // A tap on an unmarked row opens the action sheet dialog, which getLatestDialog then
        // returns.
        row.performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(ViewIds.themeOption3).performClick();
        idle();
        // The third swatch stores colour 3. The row is fetched again for the background check
        // because the adapter rebinds after the change.
        assertEquals(3, mark(1, 1, 2).getColor());
        assertEquals(app.getColor(reina.valera.gratis1909.R.color.hreptileOchen), background(row(reader, 2)));

        // On a highlighted row a tap clears the mark instead of opening the sheet: the stored
        // colour drops to 0 and the background colour changes.
        row(reader, 2).performClick();
        idle();
        assertEquals(0, mark(1, 1, 2).getColor());
        assertFalse(background(row(reader, 2)) == app.getColor(reina.valera.gratis1909.R.color.hreptileOchen));
    }

    @Test
    public void sheetMarksAFavouriteAndTheSnackbarOpensTheFavourites() throws Exception {
        // Psalm 23 is opened so that verse 1 holds a text the favourites list can be searched for
        // later.
        DefiePerdon reader = openReader(19, 23, "Salmos");
        row(reader, 1).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.sheet_favorite).performClick();
        idle();
        assertTrue(mark(19, 23, 1).isFavorite());
        // find returns only a shown view, so this also proves the snackbar is on screen.
        View action = find(reader.getWindow().getDecorView(), IdIds.snackbarAction);
        assertNotNull(action);
        action.performClick();
        // getNextStartedActivity pops the queued intent that the snackbar action started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());
        // The verse just made a favourite has no note: its note dialog opens empty.
        assertEquals("", ((EditText) openNoteDialog(reader, 1).findViewById(ViewIds.note_input)).getText().toString());
        // Follows that intent into the real favourites screen, whose list must hold the verse's
        // text.
        Activity favourites = AppStart.land(next);
        RecyclerView list = favourites.findViewById(ViewIds.favoritesList);
        assertTrue(text(list).contains("Jehová es mi pastor"));
    }

    @Test
    public void noteIsAddedEditedAndDeletedAndTheReaderShowsIt() throws Exception {
        // John 3 is used; verse 2 holds the note in all four steps below.
        DefiePerdon reader = openReader(43, 3, "Juan");
        Dialog dialog = openNoteDialog(reader, 2);
        ((EditText) dialog.findViewById(ViewIds.note_input)).setText("De noche");
        dialog.findViewById(ViewIds.btn_save).performClick();
        idle();
        // The note text is stored as the UserVerse's remark.
        assertEquals("De noche", mark(43, 3, 2).getRemark());
        Intent back = shadowOf(app).getNextStartedActivity();
        // Saving starts an intent back to the reader. Handing it to onNewIntent lets the reader
        // show the note_saved snackbar and the tag on the row.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(reader, back);
        idle();
        assertEquals(app.getString(R.string.note_saved), ((TextView) find(reader.getWindow().getDecorView(), IdIds.snackbarText)).getText().toString());
        TextView noteMark = row(reader, 2).findViewById(ViewIds.tag);
        assertEquals(View.VISIBLE, noteMark.getVisibility());
        assertEquals("De noche", noteMark.getText().toString());

        // Opening the dialog again prefills the stored note, which is then overwritten in place.
        dialog = openNoteDialog(reader, 2);
        EditText input = dialog.findViewById(ViewIds.note_input);
        assertEquals("De noche", input.getText().toString());
        input.setText("Nicodemo de noche");
        dialog.findViewById(ViewIds.btn_save).performClick();
        idle();
        assertEquals("Nicodemo de noche", mark(43, 3, 2).getRemark());

        // An empty note saves nothing: the dialog closes and the note stays.
        dialog = openNoteDialog(reader, 2);
        ((EditText) dialog.findViewById(ViewIds.note_input)).setText("   ");
        // Input made only of spaces counts as empty.
        dialog.findViewById(ViewIds.btn_save).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Nicodemo de noche", mark(43, 3, 2).getRemark());

        dialog = openNoteDialog(reader, 2);
        // mark asserts that the row exists, so deleting leaves the UserVerse row in place with an
        // empty remark rather than removing it.
        dialog.findViewById(ViewIds.btn_delete).performClick();
        idle();
        assertEquals("", mark(43, 3, 2).getRemark());
        // Without a note the row's tag view is GONE, not just blank.
        assertEquals(View.GONE, row(reader, 2).findViewById(ViewIds.tag).getVisibility());
    }

    @Test
    public void verseIsSharedAsTextToWhatsAppAndFacebookAndCopied() throws Exception {
        // A package named com.whatsapp is installed so that the WhatsApp item further down has a
        // target.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // What the app's PACKAGE_ADDED receiver does; it is registered once per process, and the
        // tests share one JVM.
        AppUtils.INSTANCE.removePackageCache("com.whatsapp");
        DefiePerdon reader = openReader(43, 3, "Juan");

        // Verse 3 of John 3 is the one whose text and reference are checked.
        row(reader, 3).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.sheet_share).performClick();
        // Sharing goes through a chooser; the real ACTION_SEND intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is passed as the assertion message, so a failure prints it.
        assertTrue(shared, shared.contains("De cierto, de cierto te digo"));
        assertTrue(shared, shared.contains("Juan 3:3"));

        row(reader, 3).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.sheet_copy).performClick();
        // The copy item puts the verse text into the primary clip's first item.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("De cierto, de cierto te digo"));

        // The long click opens the row's context menu, and the pick is then delivered straight to
        // onContextItemSelected as a RoboMenuItem carrying the item id.
        row(reader, 3).performLongClick();
        reader.onContextItemSelected(new RoboMenuItem(ViewIds.whatsapp));
        Intent whatsAppSend = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsAppSend.getAction());
        // The WhatsApp send is addressed to the package itself, so no chooser appears.
        assertEquals("com.whatsapp", whatsAppSend.getPackage());
        assertTrue(whatsAppSend.getStringExtra(Intent.EXTRA_TEXT).contains("De cierto, de cierto te digo"));

        row(reader, 3).performLongClick();
        reader.onContextItemSelected(new RoboMenuItem(ViewIds.facebook));
        Intent facebook = shadowOf(app).getNextStartedActivity();
        assertNotNull(facebook);
        // The Facebook share is checked only by a data URI that contains "facebook".
        assertTrue(String.valueOf(facebook.getData()), String.valueOf(facebook.getData()).contains("facebook"));
    }

    @Test
    public void theThreeListsShowTheMarksOpenTheReaderAndTheRowMenuActsOnTheRow() throws Exception {
        // Marks are written through the repository, not through the screens: two favourites, two
        // colours (5 and 2) and two notes. This gives each list rows to show.
        VerseRepository store = VerseRepository.INSTANCE;
        store.toggleFavorite(1, 1, 1);
        store.toggleFavorite(19, 23, 1);
        store.setVerseColor(1, 1, 3, 5);
        store.setVerseColor(43, 3, 2, 2);
        store.saveNote(43, 3, 3, "Nacer de nuevo", "");
        store.saveNote(1, 2, 1, "El séptimo día", "");
        // Lets the repository's writes finish before any list screen reads them.
        idle();

        // Favourites: both rows; a row opens the reader there; the row menu's favourite item unmarks it.
        ActivityController<FavoritesActivity> favourites = list(FavoritesActivity.class);
        RecyclerView rows = favourites.get().findViewById(ViewIds.favoritesList);
        // The favourites adapter holds 3 items, and that count drops by one for each row that is
        // unmarked.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertTrue(text(rows).contains("En el principio crió Dios") && text(rows).contains("Jehová es mi pastor"));
        // position looks the row up by its verse text, so the test does not rely on the list's
        // order.
        int psalm = position(rows, "Jehová es mi pastor");
        // A plain tap on a list row starts the reader at that verse; assertReaderAt checks the
        // Book, Chap and Ver extras.
        rows.findViewHolderForAdapterPosition(psalm).itemView.performClick();
        assertReaderAt(shadowOf(app).getNextStartedActivity(), 19, 23, 1);
        // Unmarking through the row menu updates the realm and removes the row from the open
        // adapter, without reopening the screen.
        rowMenu(favourites.get(), rows, psalm, ViewIds.actionFavorite);
        assertFalse(mark(19, 23, 1).isFavorite());
        assertEquals(2, rows.getAdapter().getItemCount());
        // Once the last row is unmarked, no loading spinner covers the emptied list.
        rowMenu(favourites.get(), rows, 1, ViewIds.actionFavorite);
        assertFalse(spinnerShown(favourites.get().getWindow().getDecorView()));

        // Highlights: the row menu's unmark item clears the colour and drops the row.
        ActivityController<PuestosTrabada> highlights = list(PuestosTrabada.class);
        rows = highlights.get().findViewById(ViewIds.itemList);
        assertEquals(3, rows.getAdapter().getItemCount());
        int john = position(rows, "Este vino á Jesús de noche");
        rows.findViewHolderForAdapterPosition(john).itemView.performClick();
        assertReaderAt(shadowOf(app).getNextStartedActivity(), 43, 3, 2);
        // The colour set for John 3:2 above (2) is drawn as the row background zehsTransi.
        assertEquals(app.getColor(reina.valera.gratis1909.R.color.zehsTransi),
                background(rows.findViewHolderForAdapterPosition(john).itemView));
        rowMenu(highlights.get(), rows, john, ViewIds.highlight);
        assertEquals(0, mark(43, 3, 2).getColor());
        assertEquals(2, rows.getAdapter().getItemCount());
        // After one row is gone, position 1 is a row that remains; unmarking it leaves the state
        // whose spinner is checked.
        rowMenu(highlights.get(), rows, 1, ViewIds.highlight);
        assertFalse(spinnerShown(highlights.get().getWindow().getDecorView()));

        // Notes: the row shows the note; the row menu's note item opens the note dialog, whose
        // delete returns to the list, which drops the row.
        ActivityController<SacandPadres> notes = list(SacandPadres.class);
        rows = notes.get().findViewById(ViewIds.itemList);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertTrue(text(rows).contains("Nacer de nuevo") && text(rows).contains("El séptimo día"));
        int third = position(rows, "De cierto, de cierto te digo");
        rows.findViewHolderForAdapterPosition(third).itemView.performClick();
        assertReaderAt(shadowOf(app).getNextStartedActivity(), 43, 3, 3);
        // Here the row menu's note item opens the same note dialog that the reader uses.
        rowMenu(notes.get(), rows, third, ViewIds.verseNote);
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_delete).performClick();
        idle();
        assertEquals("", mark(43, 3, 3).getRemark());
        // Deleting the note starts an intent for the notes screen, and notes.newIntent delivers it
        // so the list reloads without the row.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(SacandPadres.class.getName(), back.getComponent().getClassName());
        notes.newIntent(back);
        idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertFalse(text(rows).contains("Nacer de nuevo"));
    }

    @Test
    public void emptyListsSayNothingIsMarkedAndANewNoteCannotBeDeleted() throws Exception {
        // messages and screens are parallel arrays: index i pairs a screen with the empty text it
        // should show.
        int[] messages = {StringIds.noFavorites, StringIds.highlightsEmpty, StringIds.notesEmpty};
        Class<?>[] screens = {FavoritesActivity.class, PuestosTrabada.class, SacandPadres.class};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = list(screens[i].asSubclass(Activity.class)).get();
            // With no marks a list gets no adapter at all, and its message appears in a visible
            // snackbar text. All three screens are looked up by itemList here.
            assertNull(((RecyclerView) screen.findViewById(ViewIds.itemList)).getAdapter());
            TextView message = (TextView) find(screen.getWindow().getDecorView(), IdIds.snackbarText);
            assertEquals(app.getString(messages[i]), message.getText().toString());
        }
        // The realm was deleted in start, so Genesis 2:1 has no note and its dialog's delete
        // button starts out disabled.
        Dialog dialog = openNoteDialog(openReader(1, 2, "Génesis"), 1);
        assertFalse(dialog.findViewById(ViewIds.btn_delete).isEnabled());
    }

    /**
     * Builds the screen with Robolectric's setup (create, start, resume) from an explicit intent,
     * then runs posted work so the list is filled.
     */
    private <T extends Activity> ActivityController<T> list(Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        idle();
        return controller;
    }

    /**
     * Scans adapter positions and skips those with no laid-out holder. It throws an AssertionError
     * naming the text when no row matches, which fails the test.
     */
    private static int position(RecyclerView rows, String verse) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            if (holder != null && text(holder.itemView).contains(verse)) return i;
        }
        throw new AssertionError("no row " + verse);
    }

    /** Opens a row's menu by its menu button, as the user does, and picks an item. */
    private static void rowMenu(Activity screen, RecyclerView rows, int position, int item) throws Exception {
        ((ResultAdapter.ResultViewHolder) rows.findViewHolderForAdapterPosition(position)).iconView.performClick();
        // Tapping iconView opens the row's context menu; the cast assumes the holder at that
        // position is a ResultViewHolder.
        screen.onContextItemSelected(new RoboMenuItem(item));
        // Lets the removal and the adapter update settle before item counts are read.
        idle();
    }

    /**
     * getIntExtra defaults to 0, so a missing extra fails every check here, since every expected
     * value is above 0.
     */
    private static void assertReaderAt(Intent intent, int book, int chapter, int verse) {
        assertEquals(DefiePerdon.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(chapter, intent.getIntExtra("Chap", 0));
        assertEquals(verse, intent.getIntExtra("Ver", 0));
    }

    /**
     * Two dialogs open in turn, the sheet and then the note dialog. The note_input check makes
     * sure the latest dialog is the note dialog and not the sheet.
     */
    private Dialog openNoteDialog(DefiePerdon reader, int verse) throws Exception {
        row(reader, verse).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.sheet_notes).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(ViewIds.note_input));
        return dialog;
    }

    /**
     * Sets the Book, Chap, ChapQuant, BookName and ahenosDesatar extras, lands the intent and
     * casts the screen that comes up. If another screen appears, the cast throws
     * ClassCastException.
     */
    private DefiePerdon openReader(int book, int chapter, String name) throws Exception {
        Intent intent = new Intent(app, DefiePerdon.class);
        intent.putExtra("Book", book);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", 50);
        intent.putExtra("BookName", name);
        intent.putExtra("ahenosDesatar", "Chap");
        return (DefiePerdon) AppStart.land(intent);
    }

    /** The row of a verse (the list starts with the chapter header). */
    static View row(Activity reader, int verse) {
        RecyclerView list = reader.findViewById(ViewIds.verses_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and then
        // this line throws NullPointerException.
        return list.findViewHolderForAdapterPosition(verse).itemView;
    }

    static int background(View row) {
        // Assumes the row's background is a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** The user realm's row for a verse, as the app stored it. */
    static UserVerse mark(int book, int chapter, int verse) {
        // Opens its own Realm instance on the user realm configuration and closes it in finally,
        // so every call balances its open.
        Realm realm = Realm.getInstance(ApartRecibio.userRealm);
        try {
            // The three fields are matched against book, chapter and verse, in that order;
            // findFirst returns the first match or null.
            UserVerse row = (UserVerse) realm.where(UserVerse.class).equalTo("jerusalemEntendimi", book)
                    .equalTo("vestidurVoluntar", chapter).equalTo("todopoPascua", verse).findFirst();
            // A verse that was never marked has no row, so asserting on it fails here.
            assertNotNull(row);
            return row;
        } finally {
            realm.close();
        }
    }

    /**
     * Each of the three rounds sleeps 100 ms in real time, which lets background threads post
     * their results. It then advances the main looper by 400 ms, so work posted by earlier work
     * also runs: 300 ms real and 1200 ms looper time in all.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /**
     * Depth-first search returning the first view that has the id and is shown. A hidden match is
     * skipped, but its children are still searched. Returns null when nothing matches.
     */
    static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * True when any ProgressBar in the tree is shown; a hidden one does not stop the search.
     */
    static boolean spinnerShown(View view) {
        if (view instanceof android.widget.ProgressBar) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Joins the text of every TextView in depth-first order, one line each, so contains checks
     * work across a whole row or list.
     */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
