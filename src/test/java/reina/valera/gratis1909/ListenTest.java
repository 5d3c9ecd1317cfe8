package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.ListView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.StringIds;
import app.ViewIds;
import app.model.VerseText;
import io.realm.Realm;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import reina.valera.gratis1909.allibjs.DefiePerdon;

/** Listen to a chapter or a verse in the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenTest {

    /**
     * Robolectric's text-to-speech shadow as the engine, with what it leaves to a bound engine service: the queue
     * is spoken in order (a text takes a second, a silence its length), silences are queued like texts, the
     * engine speaks while its queue is not empty, stop and a flush drop the queue, and a null text is refused
     * (the engine service answers ERROR).
     */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        private int generation;
        private int pending;
        private long busyUntil;
        String speaking;

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            if (text == null) return TextToSpeech.ERROR;
            if (queueMode == TextToSpeech.QUEUE_FLUSH) drop();
            int result = super.speak(text, queueMode, params, null);
            queue(utteranceId, text.toString(), 1000);
            return result;
        }

        @Implementation
        protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
            if (queueMode == TextToSpeech.QUEUE_FLUSH) drop();
            queue(utteranceId, null, durationInMs);
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected boolean isSpeaking() {
            return pending > 0;
        }

        @Implementation
        @Override
        protected int stop() {
            drop();
            return super.stop();
        }

        private void drop() {
            generation++;
            pending = 0;
            busyUntil = 0;
            speaking = null;
        }

        private void queue(String id, String text, long length) {
            int queued = generation;
            pending++;
            long start = Math.max(SystemClock.uptimeMillis(), busyUntil);
            busyUntil = start + length;
            Handler main = new Handler(Looper.getMainLooper());
            main.postAtTime(() -> {
                if (queued != generation || getUtteranceProgressListener() == null) return;
                if (text != null) speaking = text;
                getUtteranceProgressListener().onStart(id);
            }, start);
            main.postAtTime(() -> {
                if (queued != generation) return;
                pending--;
                if (getUtteranceProgressListener() != null) getUtteranceProgressListener().onDone(id);
            }, busyUntil);
        }
    }

    private static final int LONG_CHAPTER = 40;
    private Application app;
    private ActivityController<DefiePerdon> reader;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
        // Salmos 119, long enough that the reader has to scroll to the verse being read.
        Realm realm = Realm.getInstance(ApartRecibio.defaultRealm);
        realm.beginTransaction();
        for (int v = realm.where(VerseText.class).equalTo("id", 1001).count() > 0 ? LONG_CHAPTER + 1 : 1; v <= LONG_CHAPTER; v++) {
            VerseText row = new VerseText();
            row.setId(1000 + v);
            row.setBook(19);
            row.setChapter(119);
            row.setVerse(v);
            row.setText("Verso " + v + " del salmo.");
            realm.insertOrUpdate(row);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** Home first (the app's start), then the reader on a chapter as the chapter grid opens it. */
    private DefiePerdon openReader(int book, String name, int chapter, int chapters) throws Exception {
        AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent intent = new Intent(app, DefiePerdon.class).putExtra("Book", book).putExtra("Chap", chapter)
                .putExtra("ChapQuant", chapters).putExtra("BookName", name).putExtra("ahenosDesatar", "Chap");
        reader = Robolectric.buildActivity(DefiePerdon.class, intent).setup();
        RecyclerView list = reader.get().findViewById(ViewIds.verses_list);
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getChildCount() < 2); i++) {
            Thread.sleep(50);
            idle(100);
        }
        return reader.get();
    }

    /** The reader is left (finished), which shuts its engine down: the engine is kept in a static. */
    @After
    public void leaveReader() throws Exception {
        if (reader == null) return;
        reader.get().finish();
        reader.pause().stop().destroy();
        Thread.sleep(200);
        idle(0);
    }

    /** The engine the reader made, connected (the shadow leaves onInit to the test). */
    private static Engine connect() {
        idle(0);
        Engine engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void speakButtonReadsTheChapterVerseByVerseMarkingItAndGoesOnToTheNext() throws Exception {
        DefiePerdon reader = openReader(1, "Génesis", 1, 50);
        reader.findViewById(ViewIds.speak_button).performClick();
        Engine engine = connect();
        // Title + silence (2 s), then each verse takes its second and 0.8 s of silence: verse 3 is read at 2 + 3.6 s.
        idle(6000);
        assertEquals("y dijo dios: sea la luz: y fué la luz.", engine.speaking);
        assertTrue(engine.getSpokenTextList().contains("Génesis 1"));
        // The end of the chapter leads to the next one (3 s later), whose title and verses are read in turn.
        for (int i = 0; i < 100 && engine.getSpokenTextList().size() < 7; i++) {
            Thread.sleep(20);
            idle(200);
        }
        assertEquals("Génesis 2", engine.getSpokenTextList().get(4));
        assertEquals("y fueron acabados los cielos y la tierra.", engine.getSpokenTextList().get(5));
        assertEquals("Génesis 2", ((android.widget.TextView) reader.findViewById(ViewIds.toolbar_title)).getText().toString());
    }

    @Test
    public void theVerseBeingReadIsBroughtIntoViewAndStopStops() throws Exception {
        DefiePerdon reader = openReader(19, "Salmos", 119, 150);
        RecyclerView list = reader.findViewById(ViewIds.verses_list);
        reader.findViewById(ViewIds.speak_button).performClick();
        Engine engine = connect();
        // Verse 20 starts at 2 s + 19 × 1.8 s.
        idle(2000 + 19 * 1800 + 500);
        assertEquals("verso 20 del salmo.", engine.speaking);
        // The row above the verse being read is at the top of the list (the header row is position 0).
        assertEquals(19, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        reader.findViewById(ViewIds.speak_button).performClick();
        assertTrue(engine.isStopped());
        int spoken = engine.getSpokenTextList().size();
        idle(10000);
        assertEquals(spoken, engine.getSpokenTextList().size());
        assertEquals(19, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void listenInAVersesMenuReadsThatVerse() throws Exception {
        DefiePerdon reader = openReader(43, "Juan", 3, 21);
        RecyclerView list = reader.findViewById(ViewIds.verses_list);
        // Verse 2 is the third row (after the header).
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int listen = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(reader.getString(StringIds.listen_verse))) listen = i;
        }
        assertTrue(listen >= 0);
        shadowOf(items).performItemClick(listen);
        Engine engine = connect();
        idle(10000);
        List<String> spoken = new ArrayList<>(engine.getSpokenTextList());
        assertEquals("Juan 3 2", spoken.get(0));
        assertEquals("este vino á jesús de noche.", spoken.get(spoken.size() - 1));
        assertFalse(engine.isSpeaking());
    }
}
