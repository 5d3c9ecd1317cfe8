/*
 * Checks the settings screen, PalomiPrado with its SettingsFragment, as reached from the menus of
 * Home, the chapter grid and the reader, and what each preference changes elsewhere. Helpers open
 * settings from a screen's menu and find the fragment. They build the reader through an
 * ActivityController, so a test can stop it under settings and later restart and resume it to see
 * the change. List entries are chosen through their dialogs. Text-to-speech is shadowed by
 * ListenTest.Engine, whose init listener the test calls by hand before reading back the language,
 * voice, rate, pitch and spoken text the reader used.
 */
package reina.valera.gratis1909;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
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
import app.core.AppHelper;
import android.graphics.Typeface;
import androidx.preference.PreferenceManager;
import reina.valera.gratis1909.settings.FontListPreference;
import reina.valera.gratis1909.volvacaden.VanidaManteni;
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

/** Jobs 20, 21, 22, 23, 25, 36: the settings screen and what its preferences do. */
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

    /**
     * Only advances main-looper time. Unlike ReaderTest.idle it does not sleep, so callers waiting
     * on other threads add their own Thread.sleep.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Activity home() throws Exception {
        return AppStart.land(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Settings from a screen's menu, followed to the screen it opens. */
    private Activity settingsFrom(Activity screen) throws Exception {
        // The click only queues an intent; landing it creates the settings activity.
        shadowOf(screen).clickMenuItem(ViewIds.settings);
        return AppStart.land(shadowOf(app).getNextStartedActivity());
    }

    private static SettingsFragment fragment(Activity settings) {
        // Returns null when no SettingsFragment is attached; callers use the result without
        // checking.
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        return null;
    }

    @Test
    public void everyMenusSettingsOpensTheSettingsScreenWithItsPreferences() throws Exception {
        Activity home = home();
        Activity settings = settingsFrom(home);
        assertEquals(PalomiPrado.class, settings.getClass());
        SettingsFragment fragment = fragment(settings);
        // The custom preference classes of preferences.xml are loaded and shown.
        assertTrue(fragment.findPreference("pref_font_type") instanceof reina.valera.gratis1909.settings.FontListPreference);
        assertTrue(fragment.findPreference("pref_color") instanceof reina.valera.gratis1909.volvacaden.VanidaManteni);
        assertTrue(fragment.findPreference("pref_language") instanceof reina.valera.gratis1909.settings.ThemedListPreference);
        // The audio language preference is visible on the first open, with no engine set up by
        // this test.
        assertTrue(fragment.findPreference("pref_audio_lang").isVisible());
        RecyclerView list = fragment.getListView();
        // The count only has to exceed ten rows, showing the preference screen was inflated rather
        // than only its header.
        assertTrue(list.getAdapter().getItemCount() > 10);
        // The chapters screen's menu too.
        Intent chapters = new Intent(app, reina.valera.gratis1909.allibjs.MuchosAlguna.class).putExtra("Book", 1)
                .putExtra("BookName", "Génesis").putExtra("ChapQuant", 50);
        // The chapter grid, opened with a book number, name and chapter count, reaches the same
        // settings screen through its own Settings item.
        Activity grid = AppStart.land(chapters);
        assertEquals(PalomiPrado.class, settingsFrom(grid).getClass());
    }

    @Test
    public void theSimplePreferencesDoWhatTheySay() throws Exception {
        Activity settings = settingsFrom(home());
        SettingsFragment fragment = fragment(settings);
        // Remove ads opens the subscription screen.
        fragment.findPreference("pref_subscribe").performClick();
        assertEquals(reina.valera.gratis1909.allibjs.RecompVeintid.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Delete history clears the search history.
        AppHelper.INSTANCE.getPreferences(app).edit().putStringSet("aservicDiecis", Collections.singleton("luz")).apply();
        fragment.findPreference("pref_delete_history").performClick();
        // contains returns false, so the key is removed rather than left as an empty set.
        assertFalse(AppHelper.INSTANCE.getPreferences(app).contains("aservicDiecis"));
        // Text size opens its dialog.
        fragment.findPreference("pref_text_size").performClick();
        idle(100);
        // The click shows a dialog at once; it is dismissed so later steps start with none
        // showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Night mode switches the reading mode.
        int mode = AppHelper.INSTANCE.getPreferences(app).getInt("modType", 1);
        fragment.findPreference("pref_night_mode").performClick();
        idle(500);
        assertEquals(mode == 2 ? 1 : 2, AppHelper.INSTANCE.getPreferences(app).getInt("modType", 1));
    }

    @Test
    public void fontChoiceChangesTheVerseTypeface() throws Exception {
        home();
        // Home lands first, then the reader is built through a controller. The reader is stopped
        // under settings and later restarted and resumed to show the change.
        ActivityController<DefiePerdon> reader = reader();
        Activity settings = settingsFromReader(reader);
        FontListPreference font = fragment(settings).findPreference("pref_font_type");
        font.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The font dialog lists 4 choices. Tapping row 2 must store the value "serif".
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(2);
        idle(100);
        assertEquals("serif", font.getValue());
        ((FragmentActivity) settings).getOnBackPressedDispatcher().onBackPressed();
        // Back finishes settings; restarting and resuming the reader is where it must apply the
        // new font.
        reader.restart().resume();
        idle(500);
        RecyclerView list = reader.get().findViewById(ViewIds.verses_list);
        android.widget.TextView verse = ((app.adapters.MessageAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1)).textView;
        // The verse at position 1 must carry exactly the typeface AppHelper.loadTypeface("serif")
        // returns, and not the default one.
        assertEquals(AppHelper.INSTANCE.loadTypeface("serif"), verse.getTypeface());
        assertNotEquals(Typeface.DEFAULT, verse.getTypeface());
        close(reader);
    }

    @Test
    public void themeColourChangesTheAppColourAndTheScreensRebuild() throws Exception {
        home();
        ActivityController<DefiePerdon> reader = reader();
        DefiePerdon before = reader.get();
        Activity settings = settingsFromReader(reader);
        VanidaManteni colour = fragment(settings).findPreference("pref_color");
        colour.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.GridView grid = findGrid(dialog.getWindow().getDecorView());
        // The value at index 3 of ApartRecibio.sampleIds is what tapping grid cell 3 must store
        // under cfundiciViniese.
        int chosen = (Integer) ApartRecibio.sampleIds[3];
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        idle(500);
        assertEquals(chosen, AppHelper.INSTANCE.getPreferences(app).getInt("cfundiciViniese", 0));
        ((FragmentActivity) settings).getOnBackPressedDispatcher().onBackPressed();
        reader.restart().resume();
        idle(500);
        // After restart the controller holds a new DefiePerdon, showing the reader was rebuilt.
        // Its empty view's text colour then equals the chosen value.
        assertNotSame(before, reader.get());
        android.widget.TextView empty = reader.get().findViewById(android.R.id.empty);
        assertEquals(chosen, empty.getCurrentTextColor());
        close(reader);
    }

    @Test
    public void textSizeFromTheSettingsGrowsTheOpenReadersVerses() throws Exception {
        home();
        ActivityController<DefiePerdon> reader = reader();
        float before = ReaderTest.verseTextSize(reader.get());
        Activity settings = settingsFromReader(reader);
        fragment(settings).findPreference("pref_text_size").performClick();
        idle(100);
        // Same slider steps as ReaderTest, this time from the settings screen while a reader stays
        // open below it.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.SeekBar slider = ReaderTest.find(dialog.getWindow().getDecorView(), android.widget.SeekBar.class);
        slider.setProgress(slider.getProgress() + 3);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Back from the settings screen (rebuilt by the dialog) to the reader left open below it.
        PalomiPrado.getInstance().getOnBackPressedDispatcher().onBackPressed();
        // The reader left open under settings is restarted and resumed.
        reader.restart().resume();
        idle(500);
        // The rebuilt reader's rows are waited for before the size is read.
        loaded(reader.get());
        assertTrue(ReaderTest.verseTextSize(reader.get()) > before);
        close(reader);
    }

    @Test
    public void spanishFromTheSettingsReachesTheOpenHomeAndTheDefaultComesBack() throws Exception {
        home();
        // A second Home is built through a controller so it can be paused and stopped under
        // settings and resumed afterwards.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        language(home, "es");
        // After Spanish is chosen, Home's tabs and its Settings menu title read in Spanish.
        assertEquals("Todos", tab(home.get(), 0));
        assertEquals("Antiguo", tab(home.get(), 1));
        assertEquals("Ajustes", menuTitle(home.get(), ViewIds.settings));
        // Choosing "en" brings English back to Home. The settings screen returned by language(),
        // already destroyed, still shows "Ajustes" as it was built before the switch.
        Activity settings = language(home, "en");
        assertEquals("Ajustes", String.valueOf(((android.widget.TextView) settings.findViewById(ViewIds.toolbarTitle)).getText()));
        assertEquals("All", tab(home.get(), 0));
        assertEquals("Settings", menuTitle(home.get(), ViewIds.settings));
    }

    /** Settings from Home's menu, the app language chosen there, then back to Home; returns the settings screen. */
    private Activity language(ActivityController<HomeActivity> home, String code) throws Exception {
        shadowOf(home.get()).clickMenuItem(ViewIds.settings);
        ActivityController<PalomiPrado> settings = Robolectric.buildActivity(PalomiPrado.class, shadowOf(app).getNextStartedActivity()).setup();
        // Home is paused and stopped while settings is on top, so its later resume is what must
        // pick up the new language.
        home.pause().stop();
        ListPreference language = fragment(settings.get()).findPreference("pref_language");
        // The entries may be filled later, so this waits up to 20 rounds (50 ms sleep plus 100 ms
        // of looper time) until the code is listed. Exactly 2 entries are expected.
        for (int i = 0; i < 20 && (language.getEntryValues() == null || language.findIndexOfValue(code) < 0); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertEquals(2, language.getEntryValues().length);
        choose(language, code);
        // The choice is stored in the default SharedPreferences under gbandeSacando, not in
        // AppHelper's preferences.
        assertEquals(code, PreferenceManager.getDefaultSharedPreferences(app).getString("gbandeSacando", ""));
        // Back, settings' pause, Home's restart and resume, then settings' stop and destroy follow
        // the order of a real return to Home. A second of looper time lets Home update.
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        settings.pause();
        home.restart().resume();
        settings.stop().destroy();
        idle(1000);
        return settings.get();
    }

    /** The title of an item of the screen's own options menu, as it builds it. */
    private static String menuTitle(Activity screen, int item) {
        // The PopupMenu only supplies an empty Menu. onCreateOptionsMenu fills it, so the title is
        // whatever the screen builds at that moment, in its current language.
        android.widget.PopupMenu menu = new android.widget.PopupMenu(screen, screen.getWindow().getDecorView());
        screen.onCreateOptionsMenu(menu.getMenu());
        return String.valueOf(menu.getMenu().findItem(item).getTitle());
    }

    private static String tab(Activity home, int index) {
        com.google.android.material.tabs.TabLayout tabs = home.findViewById(ViewIds.bookTabs);
        return String.valueOf(tabs.getTabAt(index).getText());
    }

    @Test
    public void homeAsksForTheNotificationPermission() throws Exception {
        Activity home = home();
        // Landing Home must already have requested POST_NOTIFICATIONS.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest prompt = shadowOf(home).getLastRequestedPermission();
        assertNotNull(prompt);
        assertTrue(java.util.Arrays.asList(prompt.requestedPermissions).contains(android.Manifest.permission.POST_NOTIFICATIONS));
        // A refusal is counted, so the prompt comes back only a few times.
        int refused = AppHelper.INSTANCE.getPreferences(app).getInt("boyereiPrescr", 0);
        // A denial is delivered by hand, and the count under boyereiPrescr must grow past its
        // earlier value.
        home.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle(500);
        assertTrue(AppHelper.INSTANCE.getPreferences(app).getInt("boyereiPrescr", 0) > refused);
    }

    @Test
    public void autostartOpensThePhoneMakersSettingsWhereThereIsOne() throws Exception {
        // Entry 2 of autostartIntents is made resolvable by registering a ResolveInfo for its
        // component. The package manager then reports an activity for it, and settings shows the
        // autostart preference.
        Intent maker = AppHelper.INSTANCE.autostartIntents.get(2);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = maker.getComponent().getPackageName();
        info.activityInfo.name = maker.getComponent().getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(maker, info);
        Activity settings = settingsFrom(home());
        Preference autostart = fragment(settings).findPreference("pref_perm_autostart");
        assertTrue(autostart.isVisible());
        autostart.performClick();
        assertEquals(maker.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        // The click starts that exact component and stores 1 under chinesePermission.
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app).getInt("chinesePermission", 0));
    }

    @Test
    public void withoutAPhoneMakersSettingsThePermissionsGroupIsHidden() throws Exception {
        Activity settings = settingsFrom(home());
        // This test registers no autostart activity, and the whole pref_permissions group is
        // hidden.
        assertFalse(fragment(settings).findPreference("pref_permissions").isVisible());
    }

    private static android.widget.GridView findGrid(android.view.View view) {
        // Same depth-first order as ReaderTest.find, for a GridView. Returns null when the tree
        // has none.
        if (view instanceof android.widget.GridView) return (android.widget.GridView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.GridView grid = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    private ActivityController<DefiePerdon> reader() throws Exception {
        Intent toReader = new Intent(app, DefiePerdon.class).putExtra("Book", 43).putExtra("Chap", 3)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan").putExtra("ahenosDesatar", "Chap");
        // Opens Juan 3 of 21 with the grid's extras and waits for its rows before handing back the
        // controller.
        ActivityController<DefiePerdon> reader = Robolectric.buildActivity(DefiePerdon.class, toReader).setup();
        loaded(reader.get());
        return reader;
    }

    private static void loaded(DefiePerdon reader) throws Exception {
        RecyclerView list = reader.findViewById(ViewIds.verses_list);
        // Waits up to 40 rounds (50 ms sleep plus 100 ms of looper time) until the list has at
        // least 2 child views. It returns quietly if they never come.
        for (int i = 0; i < 40 && list.getChildCount() < 2; i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    /** The reader's top menu "Settings", followed to the settings screen (the reader stops below it). */
    private Activity settingsFromReader(ActivityController<DefiePerdon> reader) throws Exception {
        android.widget.PopupMenu top = new android.widget.PopupMenu(reader.get(), reader.get().findViewById(ViewIds.speak_button));
        // The chapter_top menu is inflated into a PopupMenu anchored at the speak button, and its
        // Settings item is passed straight to onContextItemSelected.
        reader.get().getMenuInflater().inflate(MenuIds.chapter_top, top.getMenu());
        reader.get().onContextItemSelected(top.getMenu().findItem(ViewIds.settings));
        // The reader is paused and stopped before the started intent is landed, so it sits stopped
        // below settings.
        reader.pause().stop();
        return AppStart.land(shadowOf(app).getNextStartedActivity());
    }

    private static void close(ActivityController<DefiePerdon> reader) {
        // The reader is finished first, then taken through pause, stop and destroy.
        reader.get().finish();
        reader.pause().stop().destroy();
    }

    /** A list preference chosen as a user does: its dialog opens and the entry is tapped. */
    private static void choose(ListPreference pref, String value) {
        pref.performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index comes from the preference's own values, so the tap hits the row for that
        // value. An unlisted value fails with "<value> listed".
        int index = pref.findIndexOfValue(value);
        assertTrue(value + " listed", index >= 0);
        shadowOf(dialog.getListView()).performItemClick(index);
        idle(100);
    }

    private static ListenTest.Engine connectLastEngine() {
        // Runs what is already queued so the newest TextToSpeech exists. Its shadow's init
        // listener is then called with SUCCESS, which lets code waiting on the engine continue.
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
        ActivityController<DefiePerdon> reader = reader();
        // The reader's menu opens the settings; the audio settings are chosen there and the screen is left with back.
        Activity settings = settingsFromReader(reader);
        SettingsFragment fragment = fragment(settings);
        // Settings creates its own engine. It is connected here, and two waits of 20 rounds let
        // the language and voice lists fill before choosing.
        connectLastEngine();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(100); }
        choose((ListPreference) fragment.findPreference("pref_audio_lang"), "en");
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(100); }
        ListPreference voices = fragment.findPreference("pref_audio_voices");
        // A voice's value joins its name, locale, the two numbers, the flag and its feature set
        // with semicolons, as given for the US voice above.
        String spec = "en-us-x-female-local;en_US;400;200;false;[local]";
        choose(voices, spec);
        ((SeekBarPreference) fragment.findPreference("pref_audio_speed")).setValue(12);
        ((SeekBarPreference) fragment.findPreference("pref_audio_voice")).setValue(9);
        ((FragmentActivity) settings).getOnBackPressedDispatcher().onBackPressed();
        // Back finishes the settings screen.
        assertTrue(settings.isFinishing());

        reader.restart().resume();
        idle(100);
        // Speaking creates a new engine in the reader. It is connected, then given 3 s of looper
        // time.
        reader.get().findViewById(ViewIds.speak_button).performClick();
        ListenTest.Engine engine = connectLastEngine();
        idle(3000);
        // The reader must use English with the chosen US voice. Rate and pitch are the slider
        // values times ten: 12 gives 120 and 9 gives 90. The first text spoken is the title "Juan
        // 3".
        assertEquals(new Locale("en"), engine.getCurrentLanguage());
        Voice voice = engine.getCurrentVoice();
        assertEquals("en-us-x-female-local", voice.getName());
        assertEquals(Locale.US, voice.getLocale());
        // mParams is a private field of the TextToSpeech instance, read through ReflectionHelpers.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(90, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals("Juan 3", engine.getSpokenTextList().get(0));
        close(reader);
    }
}
