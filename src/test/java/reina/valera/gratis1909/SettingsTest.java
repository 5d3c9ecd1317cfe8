package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import app.MenuIds;
import app.ViewIds;
import app.settings.SettingsFragment;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import android.app.AlertDialog;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Collections;
import java.util.Locale;
import reina.valera.gratis1909.allibjs.DefiePerdon;
import reina.valera.gratis1909.allibjs.PalomiPrado;

/** Jobs 20, 22, 23, 25, 36: the settings screen and what its preferences do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTest.Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.install(app);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Activity home() throws Exception {
        return AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Settings from a screen's menu, followed to the screen it opens. */
    private Activity settingsFrom(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(ViewIds.settings);
        return AppStart.land(shadowOf(app).getNextStartedActivity());
    }

    private static SettingsFragment fragment(Activity settings) {
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        return null;
    }

    private static void dump(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getClass().getSimpleName() + " " + p.getKey() + " visible=" + p.isVisible() + " title=" + p.getTitle() + " summary=" + p.getSummary());
            if (p instanceof PreferenceGroup) dump((PreferenceGroup) p, indent + "  ");
        }
    }

    @Test
    public void homeMenuSettingsOpensTheSettingsScreen() throws Exception {
        Activity settings = settingsFrom(home());
        assertEquals(PalomiPrado.class, settings.getClass());
        SettingsFragment fragment = fragment(settings);
        assertNotNull(fragment);
        dump(fragment.getPreferenceScreen(), "");
    }

    /** A list preference chosen as a user does: its dialog opens and the entry is tapped. */
    private static void choose(ListPreference pref, String value) {
        pref.performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int index = pref.findIndexOfValue(value);
        assertTrue(value + " listed", index >= 0);
        shadowOf(dialog.getListView()).performItemClick(index);
        idle(100);
    }

    private static ListenTest.Engine connectLastEngine() {
        idle(0);
        ListenTest.Engine engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void voiceSettingsAreUsedByTheNextReading() throws Exception {
        // The engine speaks Spanish and English, with a voice for each.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-local", new Locale("es", "ES"), 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-female-local", Locale.US, 400, 200, false, Collections.singleton("local")));
        home();
        Intent toReader = new Intent(app, DefiePerdon.class).putExtra("Book", 43).putExtra("Chap", 3)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan").putExtra("ahenosDesatar", "Chap");
        ActivityController<DefiePerdon> reader = Robolectric.buildActivity(DefiePerdon.class, toReader).setup();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(100); }

        // The reader's menu opens the settings; the audio settings are chosen there and the screen is left with back.
        android.widget.PopupMenu top = new android.widget.PopupMenu(reader.get(), reader.get().findViewById(ViewIds.speak_button));
        reader.get().getMenuInflater().inflate(MenuIds.chapter_top, top.getMenu());
        reader.get().onContextItemSelected(top.getMenu().findItem(ViewIds.settings));
        reader.pause().stop();
        Activity settings = AppStart.land(shadowOf(app).getNextStartedActivity());
        SettingsFragment fragment = fragment(settings);
        connectLastEngine();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(100); }
        choose((ListPreference) fragment.findPreference("pref_audio_lang"), "en");
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(100); }
        ListPreference voices = fragment.findPreference("pref_audio_voices");
        String spec = "en-us-x-female-local;en_US;400;200;false;[local]";
        choose(voices, spec);
        ((SeekBarPreference) fragment.findPreference("pref_audio_speed")).setValue(12);
        ((SeekBarPreference) fragment.findPreference("pref_audio_voice")).setValue(9);
        ((FragmentActivity) settings).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());

        reader.restart().resume();
        idle(100);
        reader.get().findViewById(ViewIds.speak_button).performClick();
        ListenTest.Engine engine = connectLastEngine();
        idle(3000);
        assertEquals(new Locale("en"), engine.getCurrentLanguage());
        Voice voice = engine.getCurrentVoice();
        assertEquals("en-us-x-female-local", voice.getName());
        assertEquals(Locale.US, voice.getLocale());
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(90, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals("Juan 3", engine.getSpokenTextList().get(0));
        reader.get().finish();
        reader.pause().stop().destroy();
    }
}
