/*
 * Builds the settings screen from a preference resource and keeps its list preferences filled. The
 * lists are Bible packs found in storage and in saved app preferences, interface languages from a
 * resource array, text-to-speech locales and voices queried from the engine, and commentaries
 * parsed from a stored string. Three BackgroundTask subclasses hold the fragment through a
 * WeakReference and fill their lists; plain threads load voices and commentaries and post results
 * back with runOnUiThread. onCreatePreferences finds the preferences, starts the loads and creates
 * the TextToSpeech engine, whose onInit callback starts the locale and voice loads. Changes arrive
 * through onSharedPreferenceChanged, registered only between onResume and onPause, and alarm work
 * runs on a single-thread executor that onDestroy shuts down.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ArrayIds;
import app.DimenIds;
import app.IntegerIds;
import app.LayoutIds;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import androidx.core.view.MenuCompat;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.HomeActivity;
import reina.valera.gratis1909.activities.FavoritesActivity;
import reina.valera.gratis1909.allibjs.PuestosTrabada;
import reina.valera.gratis1909.allibjs.RecompVeintid;
import reina.valera.gratis1909.allibjs.SacandPadres;
import reina.valera.gratis1909.allibjs.SacrifXpibr;
import reina.valera.gratis1909.settings.LanguageListPreference;
import reina.valera.gratis1909.volvacaden.VanidaManteni;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.BackgroundTask;
import app.core.HashUtils;
import app.core.SnackbarHelper;

import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.ads.RateDialog;

import app.backup.ui.BackupDialogs;
import app.backup.ui.TextSizeDialog;

import com.permissionx.guolindev.PermissionX;
import widget.WidgetUpdater;
import androidx.core.graphics.ColorUtils;

/**
 * Fragment that show the settings
 *
 */

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener {

    /**
     * Loader for the Bible list; holding it lets onDestroy cancel it when the fragment goes away
     * first.
     */
    private BiblesLoadTask biblesTask = null;

    /**
     * Loader for the text-to-speech language list in audioLangPref, not the voice list, which
     * loadVoices fills; started from onInit through startVoicesTask and cancelled in onDestroy.
     */
    private VoicesLoadTask voicesTask = null;

    /**
     * Loader for the interface language list in languagePref; started from onCreatePreferences and
     * cancelled in onDestroy.
     */
    private LanguagesLoadTask languageTask = null;

    /**
     * Read from "modType" in onCreatePreferences with 1 as the default; 2 checks the night-mode
     * switch, and the value is handed to toggleNightMode when that switch changes.
     */
    private int modType = 1;

    /**
     * Raised only for the span of a programmatic setValue on languagePref or commentariesPref.
     * While it is set, onSharedPreferenceChanged returns early for "pref_language" and
     * "pref_commentaries" instead of saving the language, reloading Bibles or reopening the
     * commentary store.
     */
    private boolean suppressListener;

    /**
     * Theme color read in onStart; the child-attach listener reads this field, so rows attached
     * later get the color from the most recent onStart.
     */
    private int accentColor;

    private final AppHelper bibleRepo = AppHelper.INSTANCE;
    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    private final AppUtils permissions = AppUtils.INSTANCE;
    private final AlarmScheduler reminders = AlarmScheduler.INSTANCE;

    /**
     * Points at the fragment whose onCreatePreferences ran last; the weak hold lets that fragment
     * be collected, after which getInstance yields null.
     */
    private static WeakReference instance = null;

    /**
     * Single worker, so alarm jobs and the color preference load run one after another in the
     * order submitted; onDestroy shuts it down and each submit checks isShutdown first, so nothing
     * is queued afterwards.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set in onAttach and cleared in onDetach; onCreate, onInit, onCreatePreferences and the
     * language handler refill it from getContext, the activity or ApartRecibio when it is null.
     */
    private Context appContext;

    /**
     * Default shared preferences that back this screen; the change listener is registered on this
     * object in onResume, and saveVerseTime writes "verTime" here.
     */
    private SharedPreferences prefs;
    /**
     * Separate store returned by getAppPrefs, holding app state such as the saved Bible list,
     * "extras", "verFreq" and "modType".
     */
    private SharedPreferences appPrefs;
    private ListPreference audioVoicesPref;
    private ListPreference audioLangPref;
    private ListPreference languagePref;
    private ListPreference commentariesPref;
    private LanguageListPreference biblesPref;
    private SwitchPreferenceCompat rememberPref;
    private Preference dateFilterPref;

    /**
     * Last "hour:minute" string read from "verTime"; "0:00" is replaced by the current time before
     * use.
     */
    private String verseTime;
    private ListPreference dailyVersesPref;
    /**
     * Set by requestStoragePermission and read when permission callback 1 starts the cleanup task.
     */
    private String pendingPath;
    /**
     * Captured in onAttach; used to start activities, to check isFinishing before showing the time
     * dialogs, and as a context source in onInit.
     */
    private Activity activity;

    // TTS object
    private TextToSpeech tts;
    /**
     * Becomes true once an intent from autostartIntents resolves to an activity, which also
     * decides whether the autostart preference is shown.
     */
    private boolean hasExternalIntent = false;

    // TimePicker
    private Dialog timeDialog;
    /**
     * Used on every API level except 23, where the spinner dialog in timeDialog is built instead;
     * dismissed in onDestroy when visible.
     */
    private MaterialTimePicker timePicker;

    /**
     * Added to the list view in onStart and removed in onStop, so repeated start and stop cycles
     * do not stack listeners.
     */
    private RecyclerView.OnChildAttachStateChangeListener scrollListener;

    /**
     * Returns null both before any onCreatePreferences has run and after the referenced fragment
     * has been garbage-collected, so callers must check the result.
     */
    public static SettingsFragment getInstance() {
        if (instance != null) {
            return (SettingsFragment) instance.get();
        }
        return null;
    }

    /**
     * Submitted to the executor from onCreatePreferences, so ensureColorsLoaded runs on the worker
     * thread; when the screen has no "pref_color" entry nothing happens.
     */
    private void refreshColorPreference() {
        VanidaManteni colorPref = (VanidaManteni) findPreference("pref_color");
        if (colorPref != null) {
            colorPref.ensureColorsLoaded(this.getContext());
        }
    }

    /**
     * Open the autostart settings of the device
     *
     * @param intent      the intent of the settings activity
     * @param preference  the clicked preference
     * @return  always true
     */
    private boolean openIntentPreference(Intent intent, Preference preference) {
        // The flag is written before the launch attempt, so it is recorded even when startActivity
        // throws.
        if (appPrefs != null) {
            appPrefs.edit().putInt("chinesePermission", 1).apply();
        }
        // A device without the target activity, or one that refuses to start it, only produces a
        // Crashlytics record; the click is still reported as handled.
        try {
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    /**
     * Posted 100 ms after a color change so the new colors apply on recreation; skipped when the
     * fragment is no longer attached to an activity.
     */
    private void recreateActivity() {
        if (getActivity() != null) {
            getActivity().recreate();
        }
    }

    /**
     * Get the list of available Bibles in the device
     *
     * @param ctx   the appContext to search for the databases
     * @return  a list with the Bible files in the devide
     */
    private Object[] buildBibleList(Context ctx) {
        // Returns null for a null context; otherwise the result is a two-element array of parallel
        // label and value arrays, or null when there are no Bibles to show.
        if (ctx == null) return null;
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(ctx);
        String storageDir = ApartRecibio.getStorageDir();

        // get the values
        String bibInfo = "";
        // The saved list is read as "code|name" items joined by ";", the shape both passes below
        // split on.
        if (appPrefs != null) bibInfo = appPrefs.getString("sapesaduOscure", "");
        // migrate old zip files and ensure compatibility
        this.migrateBibleFiles();

        // create arrays
        List<File> files = bibleRepo.listPackFiles(ApartRecibio.getStorageDir());
        // migrateBibleFiles has already run at this point, so zips failing their hash are gone and
        // surviving zips have their .txt info file; it uses the appContext field, not ctx. Each
        // listed file then takes one slot in the arrays.
        int filesLength = files.size();
        int savedLength = 0;
        Set installedPacks = new HashSet<>();
        Set zipImpL = new HashSet<>();
        Set dbTxtImp = new HashSet<>();
        String appPackage = ctx.getPackageName();
        // First pass: a saved code counts toward the array size only when none of
        // "<package>.<code>.realm", ".zip" and ".txt" exists in storage. Example: 3 listed
        // files plus saved "aa|First;bb|Second" where only bb has a zip gives size 3 + 1 = 4.
        if (!bibInfo.isEmpty()) {
            // for the ones that don't have zip file
            String[] saved = bibInfo.split(";");
            // Only the part before the first "|" is the pack code; files are checked as
            // "<package>.<code>.<extension>" in the storage directory.
            for (String bible : saved) {
                String bibPack = bible.split("\\|")[0];
                boolean realmImp = (bibleRepo.fileExists(storageDir, appPackage + "." + bibPack, "realm"));
                boolean zipImp = (bibleRepo.fileExists(storageDir, appPackage + "." + bibPack, "zip"));
                if (realmImp) {
                    installedPacks.add(bibPack);
                }
                if (zipImp) {
                    zipImpL.add(bibPack);
                }
                // check for txt
                if (bibleRepo.fileExists(storageDir, appPackage + "." + bibPack, "txt"))
                    dbTxtImp.add(bibPack);

                // dbTxtImp was just updated for this code, so the contains check sees the current
                // .txt result.
                if (!realmImp && !zipImp && !dbTxtImp.contains(bibPack)) savedLength++;
            }
        }
        // get the new size: length of the files and the new Realm databases
        int size = filesLength + savedLength;
        // create arrays
        CharSequence[] entries = new CharSequence[size];
        // Both arrays share the size from the first pass; n counts filled slots and can end below
        // size when a listed file is skipped.
        CharSequence[] values = new CharSequence[size];
        int n = 0;
        // Example: a listed file "com.app.kjv.txt" with content "King James|..." gives sub "kjv",
        // entry "kjv | King James" and value "kjv"; a name with no dot, or content with no "|",
        // adds nothing.
        for (File file : files) {
            String[] values1 = file.getName().split("\\.");
            if (values1.length > 1) {
                String sub = values1[values1.length - 2];
                String txtInfo = bibleRepo.readFile(file);
                String[] bibInfo1 = txtInfo.split("\\|");
                if (bibInfo1.length > 1) {
                    entries[n] = sub + " | " + bibInfo1[0].trim();
                    values[n] = sub;
                    n += 1;
                }
            }
        }
        // The second pass repeats the first pass's test, so a saved code appears only when it has
        // no .realm, .zip or .txt file, and then as "code | name" with the code as its value.
        if (!bibInfo.isEmpty()) {
            String[] values1 = bibInfo.split(";");
            for (String value : values1) {
                String[] valuesParts = value.split("\\|");
                if (valuesParts.length >= 2) {
                    if (!installedPacks.contains(valuesParts[0]) && !zipImpL.contains(valuesParts[0])) {
                        String name = valuesParts[0] + " | " + valuesParts[1];
                        // add only if it doesn't have txt
                        if (!dbTxtImp.contains(valuesParts[0])) {
                            entries[n] = name;
                            values[n] = valuesParts[0];
                            n += 1;
                        }
                    }
                }
            }
        }

        // Null is returned only when size is zero, meaning there are no listed files and no saved
        // codes lacking files.
        if (size != 0) return new Object[]{entries, values};

        return null;
    }

    /**
     * Builds the text-to-speech language list off the main thread and fills audioLangPref with it
     * on the main thread.
     */
    private static class VoicesLoadTask extends BackgroundTask {

        /**
         * The weak hold lets the fragment be collected while the task is pending; each step
         * re-reads it and stops when it is gone.
         */
        private final WeakReference ownerRef;
        private CharSequence[] voiceLabels;
        private CharSequence[] voiceValues;

        VoicesLoadTask(SettingsFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Object doInBackground(Object input) {
            // The input and result carry no data here; the lists travel through the fields
            // voiceLabels and voiceValues instead.
            return loadInBackground((Void) input);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Void) result);
        }

        protected Void loadInBackground(Void input) {
            SettingsFragment owner = (SettingsFragment) ownerRef.get();
            if (owner == null) {
                return null;
            }

            // buildLocaleList yields null when tts is null or no locale passes its checks; the
            // fields then stay null and applyResult changes nothing.
            Object[] loadedOptions = owner.buildLocaleList();
            if (loadedOptions == null) {
                return null;
            }

            voiceLabels = (CharSequence[]) loadedOptions[0];
            voiceValues = (CharSequence[]) loadedOptions[1];
            return null;
        }

        protected void applyResult(Void result) {
            SettingsFragment owner = (SettingsFragment) ownerRef.get();
            // The fragment must still be added and have both contexts; otherwise the task is
            // cancelled without touching the preference.
            if (owner == null || !owner.isAdded() || owner.getContext() == null || owner.appContext == null) {
                cancel();
                return;
            }

            if (owner.audioLangPref != null && voiceLabels != null && voiceLabels.length > 0) {
                try {
                    owner.audioLangPref.setEntries(voiceLabels);
                    owner.audioLangPref.setEntryValues(voiceValues);
                    owner.audioLangPref.setEnabled(true);

                    // Falls back to the defaultAudioLang string when "pref_audio_lang" was never
                    // stored.
                    String savedLocale = PreferenceManager.getDefaultSharedPreferences(owner.appContext)
                            .getString("pref_audio_lang", owner.appContext.getString(StringIds.defaultAudioLang));
                    boolean selected = false;

                    // Exact match first: saved "es_MX" selects "es_MX" when the engine offers it.
                    for (CharSequence value : voiceValues) {
                        if (value.toString().equals(savedLocale)) {
                            owner.audioLangPref.setValue(value.toString());
                            selected = true;
                            break;
                        }
                    }

                    // Otherwise the language part decides: "es_MX" becomes "es", and the first
                    // sorted value starting with "es", such as "es_ES", is selected; no match
                    // leaves the value unset.
                    if (!selected) {
                        String language = savedLocale;
                        if (language.contains("_")) {
                            language = language.split("_")[0];
                        }

                        for (CharSequence value : voiceValues) {
                            if (value.toString().startsWith(language)) {
                                owner.audioLangPref.setValue(value.toString());
                                break;
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // cancel() runs on every exit path once the result has been handled.
            cancel();
        }
    }

    /**
     * Checks every JVM locale against the engine and keeps only a result equal to LANG_AVAILABLE;
     * LANG_COUNTRY_AVAILABLE and LANG_COUNTRY_VAR_AVAILABLE are separate constants and don't pass
     * this test. Returns parallel label and value arrays sorted by label, or null when none pass.
     */
    private Object[] buildLocaleList() {
        // get list of available TTS languages
        List labels = new ArrayList<>();

        // Get list of supported locales
        for (Locale loc : Locale.getAvailableLocales()) {
            try {
                if (tts != null) {
                    if (tts.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE && !loc.getDisplayName().isEmpty()) {
                        // Capitalizes the first letter and, when the bracketed part is a single
                        // word, its first letter too: "español (méxico)" becomes "Español
                        // (México)", while "english (united states)" keeps its bracket text
                        // because that text contains a space.
                        String name = loc.getDisplayName().substring(0, 1).toUpperCase() + loc.getDisplayName().substring(1);
                        int x = name.indexOf('(');
                        int y = name.indexOf(')');
                        if (x != -1 && y != -1) {
                            // change the capital string
                            String capName = name.substring(x + 1, y).trim();
                            if (!capName.contains(" ")) {
                                name = name.substring(0, x + 1) + capName.substring(0, 1).toUpperCase() + capName.substring(1) + name.substring(y);
                            }
                        }
                        // The value is Locale.toString(), such as "es_MX", which is what
                        // "pref_audio_lang" stores and what applyResult matches on.
                        LocaleOption option = new LocaleOption(loc.toString(), name);
                        labels.add(option);
                    }
                }
            } catch (MissingResourceException e) {
                // A locale whose display name cannot be built is recorded and skipped; the loop
                // goes on with the rest.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // sort the languages
        Collections.sort(labels, LocaleOption.BY_DISPLAY_NAME);

        // create arrays
        CharSequence[] entries = new CharSequence[labels.size()];
        // Entries and values keep the sorted order, so index i of one matches index i of the
        // other.
        CharSequence[] values = new CharSequence[labels.size()];
        for (int l = 0; l < entries.length; l++) {
            entries[l] = ((LocaleOption) labels.get(l)).label;
            values[l] = ((LocaleOption) labels.get(l)).value;
        }

        if (labels.size() > 0) return new Object[]{entries, values};

        return null;
    }

    /**
     * Starts two loads together: the locale task for audioLangPref and loadVoicesAsync for
     * audioVoicesPref. The voice load reads "pref_audio_lang" from storage, so it does not wait
     * for the locale list.
     */
    private void startVoicesTask(Context ctx) {
        if (ctx == null) {
            ctx = ApartRecibio.getAppContext();
        }
        if (ctx == null) {
            return;
        }
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(ctx);

        try {
            voicesTask = new VoicesLoadTask(this);
            voicesTask.execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Runs even when starting the locale task failed, so voices can still load.
        loadVoicesAsync(ctx);
    }

    /**
     * Value and label pair shared by the locale, language and voice lists; every sort in this
     * fragment passes BY_DISPLAY_NAME, which orders by label.
     */
    static class LocaleOption implements Comparable {

        /**
         * Case-insensitive label order; compare casts both arguments, so the lists it sorts must
         * contain only LocaleOption objects.
         */
        public static Comparator BY_DISPLAY_NAME = new Comparator() {

            public int compareNames(LocaleOption o1, LocaleOption o2) {
                String name1 = o1.getDisplayName().toUpperCase();
                String name2 = o2.getDisplayName().toUpperCase();
                return name1.compareToIgnoreCase(name2);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return this.compareNames((LocaleOption) o1, (LocaleOption) o2);
            }
        };
        private final String label;
        private final String value;

        /**
         * The value comes first in the argument list and the label second.
         */
        LocaleOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Static accessors used by loadVoices to read each pair after sorting.
         */
        static String getValue(LocaleOption option) {
            return option.value;
        }

        static String getLabel(LocaleOption option) {
            return option.label;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareLabels((LocaleOption) o);
        }

        public int compareLabels(LocaleOption another) {
            return 0;
        }

        public String getDisplayName() {
            return this.label;
        }
    }

    /**
     * Runs buildBibleList off the main thread with the context captured at start, then fills and
     * enables biblesPref. When nothing is found the preference keeps the "loading" entry set by
     * startBibleTask.
     */
    private static class BiblesLoadTask extends BackgroundTask {

        private final WeakReference ownerRef;
        private final Context appContext;
        private CharSequence[] labels;
        private CharSequence[] values;

        BiblesLoadTask(SettingsFragment owner, Context ctx) {
            ownerRef = new WeakReference<>(owner);
            // The context is held strongly for the life of the task, unlike the fragment.
            appContext = ctx;
        }

        @Override
        protected Object doInBackground(Object input) {
            return loadInBackground((Void) input);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Void) result);
        }

        protected Void loadInBackground(Void input) {
            SettingsFragment owner = (SettingsFragment) ownerRef.get();
            if (owner == null) {
                return null;
            }

            Object[] loadedOptions = owner.buildBibleList(appContext);
            if (loadedOptions == null) {
                return null;
            }

            labels = (CharSequence[]) loadedOptions[0];
            values = (CharSequence[]) loadedOptions[1];
            return null;
        }

        protected void applyResult(Void result) {
            SettingsFragment owner = (SettingsFragment) ownerRef.get();
            // biblesPref is null when the preference resource has no "pref_bibles"; the task then
            // ends without effect.
            if (owner == null || !owner.isAdded() || owner.biblesPref == null || owner.getContext() == null) {
                cancel();
                return;
            }

            if (labels != null && labels.length > 0) {
                try {
                    owner.biblesPref.setEntries(labels);
                    owner.biblesPref.setEntryValues(values);
                    owner.biblesPref.setEnabled(true);
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            cancel();
        }
    }

    /**
     * Runs buildLanguageOptions off the main thread, then fills languagePref and selects the saved
     * language.
     */
    private static class LanguagesLoadTask extends BackgroundTask {

        private final WeakReference ownerRef;
        private final Context appContext;
        private CharSequence[] labels;
        private CharSequence[] values;

        LanguagesLoadTask(SettingsFragment owner, Context ctx) {
            ownerRef = new WeakReference<>(owner);
            appContext = ctx;
        }

        @Override
        protected Object doInBackground(Object input) {
            return loadInBackground((Void) input);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResult((Void) result);
        }

        protected Void loadInBackground(Void input) {
            SettingsFragment owner = (SettingsFragment) ownerRef.get();
            if (owner == null) {
                return null;
            }

            Object[] loadedOptions = owner.buildLanguageOptions(appContext);
            if (loadedOptions == null) {
                return null;
            }

            labels = (CharSequence[]) loadedOptions[0];
            values = (CharSequence[]) loadedOptions[1];
            return null;
        }

        protected void applyResult(Void result) {
            SettingsFragment owner = (SettingsFragment) ownerRef.get();
            if (owner == null || !owner.isAdded() || owner.languagePref == null || owner.getContext() == null || owner.appContext == null) {
                cancel();
                return;
            }

            if (labels != null && labels.length > 0) {
                try {
                    owner.languagePref.setEntries(labels);
                    owner.languagePref.setEntryValues(values);
                    owner.languagePref.setEnabled(true);

                    // The saved language lives under "gbandeSacando" and defaults to the device
                    // language code.
                    String lang = PreferenceManager.getDefaultSharedPreferences(owner.appContext)
                            .getString("gbandeSacando", Locale.getDefault().getLanguage());
                    for (CharSequence value : values) {
                        // Parentheses in a value are dropped before comparing, so "(en)" would
                        // compare as "en"; values such as "pt" or "zh-rTW" compare unchanged.
                        if (value.toString().replaceAll("\\(([^)]+)\\)", "$1").equals(lang)) {
                            // The flag makes onSharedPreferenceChanged ignore pref_language while
                            // setValue runs, so this selection does not save the language again or
                            // reload the Bibles.
                            owner.suppressListener = true;
                            owner.languagePref.setValue(value.toString());
                            owner.suppressListener = false;
                            break;
                        }
                    }
                } catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            cancel();
        }
    }

    /**
     * Runs on a plain thread started by loadCommentaries and fills arrays sized there. Slot 0 is
     * the hide option, and each "code;rows" item with nonzero rows takes the next slot. Example:
     * "en;120", "es;0", "fr;40" fill three slots: the hide option, then the names for en and fr.
     */
    private void buildCommentaryOptions(Context ctx, CharSequence[] entries, CharSequence[] values, String[] extraP, String value) {
        // get list of descriptions and languages
        Resources res = ctx.getResources();
        // The two resource arrays are parallel: the code at index r has its display name at index
        // r.
        String[] stringArrayL = res.getStringArray(ArrayIds.commentaryLangCodes);
        String[] sL = res.getStringArray(ArrayIds.commentaryLangNames);
        // first the option to hide the commentaries
        entries[0] = res.getString(StringIds.noCommentaries);
        // The hide option uses the same string as label and value, and onSharedPreferenceChanged
        // recognizes it by comparing the value with noCommentaries.
        values[0] = res.getString(StringIds.noCommentaries);
        int n = 1;
        for (String extra : extraP) {
            try {
                String[] eP = extra.split(";");
                // "<code>;<rows>" as ExtrasSummaryTask writes it: a commentary with rows is listed.
                if (eP.length > 1 && Integer.parseInt(eP[1]) != 0) {
                    // find the code's index
                    int lPos = -1;
                    for (int r = 1; r <= stringArrayL.length - 1; r++) {
                        // Codes are searched from index 1, and the name at the same index of
                        // commentaryLangNames becomes the label.
                        if (eP[0].equals(stringArrayL[r])) {
                            lPos = r;
                            break;
                        }
                    }

                    // get the name; a code with none is shown as itself
                    String name = eP[0];
                    if (lPos != -1 && lPos < sL.length) {
                        name = sL[lPos];
                    }
                    // get component names
                    String[] strings = extra.split(";");
                    // strings is the same split as eP, so the stored value is the code itself.
                    entries[n] = name;
                    if (strings.length > 1) values[n] = strings[0];
                    n += 1;
                }
            } catch (NumberFormatException e) {
                // An item with a non-numeric row count is skipped here and was also left out of
                // the count in loadCommentaries, so the slots still line up.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // The preference is touched only on the main thread; when the fragment has no activity the
        // built arrays are dropped.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> applyCommentaryEntries(entries, values, value));
    }

    /**
     * Must run on the main thread. Selects the saved commentary only when it matches one of the
     * values, skipping null slots.
     */
    private void applyCommentaryEntries(CharSequence[] entries, CharSequence[] values, String value) {
        commentariesPref.setEntries(entries);
        commentariesPref.setEntryValues(values);
        commentariesPref.setEnabled(true);
        for (CharSequence item : values) {
            if (item != null && item.toString().equals(value)) {
                commentariesPref.setValue(item.toString());
                break;
            }
        }
    }

    /**
     * Get the list of languages  in the device
     *
     * @param ctx   the appContext to search for the languages
     * @return  a list with the languages
     */
    private Object[] buildLanguageOptions(Context ctx) {
        // Falls back to the application context; returns null when none is available or the
        // resulting list is empty.
        if (ctx == null) {
            ctx = ApartRecibio.getAppContext();
        }
        if (ctx == null) return null;
        // Items are either a bare code such as "fr" or a code with a suffix such as "pt-BR" or
        // "zh-rTW".
        String[] languages = ctx.getResources().getStringArray(ArrayIds.languages);
        List langs = new ArrayList<>();

        String currLang = "";
        // Names are shown in the current UI language, using only its language part.
        Locale defLocale = new Locale(ctx.getResources().getConfiguration().locale.getLanguage());
        for (String language : languages) {
            // get the element from the array
            try {
                if (language.contains("-")) {
                    String[] ls = language.split("-");
                    if (ls.length > 1) {
                        String es;
                        String name = ls[0];
                        // check for Bibles with rtw code
                        if (ls[1].startsWith("r")) {
                            // For "r" suffixes, characters 1 to 3 pick the script word: "zh-rTW"
                            // gives "tw" and the chineseTraditional string, any other gives
                            // chineseSimplified, both in lower case.
                            if (ls[1].substring(1, 3).toLowerCase().contains("tw")) {
                                es = ctx.getString(StringIds.chineseTraditional).toLowerCase();
                            } else {
                                es = ctx.getString(StringIds.chineseSimplified).toLowerCase();
                            }
                        } else {
                            es = ls[1];
                        }
                        // change the capital string
                        Locale curLocale = new Locale(name);
                        // An empty display name falls back to the locale's own string for the
                        // label.
                        String sL = curLocale.getDisplayLanguage(defLocale);
                        String capName = !sL.isEmpty() ? (sL.substring(0, 1).toUpperCase() + sL.substring(1)) : curLocale.toString();
                        // The bracket text is everything after the third character. That equals
                        // the part after the dash only for two-letter codes: "pt-BR" gives "(BR)",
                        // "zh-rTW" gives "(rTW)". The value keeps only the part before the dash,
                        // e.g. "pt", but an "r" code keeps it all, so the two Chinese entries differ.
                        LocaleOption option = new LocaleOption(ls[1].startsWith("r") ? language : String.valueOf(curLocale), capName + " " + es + " (" + language.substring(3) + ")");
                        // With an English UI, "pt-BR" gives a label such as "Portuguese BR (BR)".
                        langs.add(option);
                    }
                } else {
                    Locale curLocale = new Locale(language);
                    // A bare item gives "Name (code)", for example "French (fr)" with an English
                    // UI.
                    String capName = curLocale.getDisplayLanguage(defLocale).substring(0, 1).toUpperCase() + curLocale.getDisplayLanguage(defLocale).substring(1);
                    LocaleOption option = new LocaleOption(String.valueOf(curLocale), capName + " (" + language + ")");
                    langs.add(option);
                }
            } catch (MissingResourceException e) {
                // A language whose display name cannot be built is recorded and left out.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // sort the languages
        Collections.sort(langs, LocaleOption.BY_DISPLAY_NAME);
        // remove repeated languages
        for (int l = 0; l < langs.size(); l++) {
            // Removes adjacent duplicates after sorting by comparing the label text before " (":
            // two "French (fr)" labels leave one, while "Portuguese BR (BR)" and "Portuguese (pt)"
            // differ and both stay. After a removal l steps back so the shifted item is checked
            // next.
            String lS = ((LocaleOption) langs.get(l)).label;
            if (lS.indexOf("(") > 0)
                lS = (((LocaleOption) langs.get(l)).label).substring(0, lS.indexOf("(") - 1);
            if (lS.equals(currLang)) {
                langs.remove(l);
                l -= 1;
            }
            currLang = lS;
        }
        // create arrays
        CharSequence[] entries = new CharSequence[langs.size()];
        // Index i of entries and values1 describe the same language.
        CharSequence[] values1 = new CharSequence[langs.size()];
        for (int l = 0; l < entries.length; l++) {
            entries[l] = ((LocaleOption) langs.get(l)).label;
            values1[l] = ((LocaleOption) langs.get(l)).value;
        }

        if (langs.size() > 0) return new Object[]{entries, values1};

        return null;
    }

    /**
     * Shows a single "loading" entry right away; onSharedPreferenceChanged ignores a value equal
     * to that string.
     */
    private void startLanguageTask(Context ctx) {
        if (ctx == null) {
            ctx = ApartRecibio.getAppContext();
        }
        if (ctx == null) return;
        if (languagePref != null) {
            try {
                languagePref.setEntries(new String[]{ctx.getString(StringIds.loading)});
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        try {
            languageTask = new LanguagesLoadTask(this, ctx);
            languageTask.execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Remove the extension of a file name
     *
     * @param filename   the file name
     * @return  the file name without its last extension
     */
    private String stripExtension(String filename) {
        // A dot at index 0 is not treated as an extension: "a.b.zip" becomes "a.b", while ".zip"
        // stays ".zip".
        int pos = filename.lastIndexOf(".");
        return pos > 0 ? filename.substring(0, pos) : filename;
    }

    /**
     * For every .zip in the storage directory, deletes it when an expected hash exists and does
     * not match, and otherwise writes a "<package>.<code>.txt" info file when one is missing. Does
     * nothing without appContext or when the directory cannot be listed.
     */
    private void migrateBibleFiles() {
        if (appContext == null) {
            return;
        }

        String storageDir = ApartRecibio.getStorageDir();
        File bibleDirectory = new File(storageDir);
        if (!bibleDirectory.isDirectory()) {
            return;
        }

        File[] files = bibleDirectory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                // The code is the last dot part of the name without extension: "com.app.kjv.zip"
                // gives "kjv".
                String stripped = this.stripExtension(file.getName());
                String[] bNames = stripped.split("\\.");
                String bible = bNames[bNames.length - 1];

                // Check the zip against its expected hash
                String expectedMd5 = bibleRepo.getBibleInfo(appContext, bible, 3);
                // The hash is checked on the file named from the package and code, and the delete
                // acts on the listed file; these are the same file when the listed name is
                // "<package>.<code>.zip". An empty expected hash skips the check.
                File zipFile = new File(ApartRecibio.getStorageDir() + appContext.getPackageName() + "." + bible + ".zip");
                if (!expectedMd5.isEmpty() && !HashUtils.matchesMd5(expectedMd5, zipFile)) {
                    file.delete();
                    continue;
                }

                // Skip if the .txt info file already exists
                if (bibleRepo.fileExists(storageDir, file.getName(), "txt")) continue;
                String txtFileName = storageDir + appContext.getPackageName() + "." + bible + ".txt";

                String tocInfo = bibleRepo.getBibleInfo(appContext, bible, 1);
                String bibleInfo = bibleRepo.getBibleInfo(appContext, bible, 2);
                // The info text is "first|second", and buildBibleList later shows the part before
                // the first "|" as the Bible's name.
                String txtContent = tocInfo + "|" + bibleInfo;
                bibleRepo.writeFile(txtFileName, txtContent);
            }
        }

    }

    /**
     * Voices are read on a new thread. Without an engine nothing is loaded, and setVisible(false) is
     * called instead.
     */
    private void loadVoicesAsync(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Each call starts a new thread for the voice query; without an engine only the visibility
        // changes.
        if (tts != null) {
            new Thread(() -> loadVoices(ctx)).start();
        } else if (audioVoicesPref != null)
            audioVoicesPref.setVisible(false);
    }

    /**
     * Load the voices of the selected audio language into the ListPreference
     *
     * @param ctx   the appContext to get the available voices
     */
    private void loadVoices(Context ctx) {
        // get list of available TTS voices
        List labels = new ArrayList<>();
        // Get list of supported voices
        try {
            // Runs on a background thread; a null voice set starts the engine's data installer on
            // the main thread, and any exception is recorded and leaves the list empty.
            Set<Voice> vs = tts.getVoices();
            if (vs != null) {
                for (Voice loc : vs) {
                    // Only the language part of the saved audio language is kept, so "es_MX"
                    // matches voices whose locale string starts with "es", including "es_ES" and
                    // "es_US". getString needs the fragment attached; if it throws, the catch
                    // below ends the scan.
                    String voice = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_audio_lang", getString(StringIds.defaultAudioLang));
                    if (voice.contains("_")) voice = voice.split("_")[0];
                    // check if starts with the stored Locale
                    if (loc.getLocale().toString().startsWith(voice)) {
                        // The value packs name, locale, quality, latency, network need and
                        // features joined by ";"; applyVoiceEntries finds a voice by the "name;"
                        // prefix of this string.
                        String features = loc.getName() + ";" + loc.getLocale() + ";" + loc.getQuality() + ";" + loc.getLatency() + ";" + loc.isNetworkConnectionRequired() + ";" + loc.getFeatures();
                        // Labels are locale display names capitalized at the first letter; an
                        // empty display name falls back to the voice name.
                        String name = loc.getLocale().getDisplayName().trim();
                        // change the capital string
                        name = !name.isEmpty() ? (name.substring(0, 1).toUpperCase() + name.substring(1)) : loc.getName();
                        LocaleOption option = new LocaleOption(features, name);
                        labels.add(option);
                    }
                }
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> openTtsDataInstall());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // sort the languages
        Collections.sort(labels, LocaleOption.BY_DISPLAY_NAME);
        // create arrays
        CharSequence[] entries = new CharSequence[labels.size()];
        CharSequence[] values = new CharSequence[labels.size()];
        for (int l = 0; l < entries.length; l++) {
            String dName = LocaleOption.getLabel((LocaleOption) labels.get(l));
            // parse the display name
            if (dName.contains("#")) {
                // Labels pass through up to three rewrites in order, each seeing the result of the
                // one before. Example for the "-x-" form: "en-us-x-abc" splits into "en-us" and
                // "abc", giving "en_US (" plus formatName("abc") plus ")".
                String[] parts = dName.split("#");
                if (parts.length > 1) {
                    String country = parts[1].replace("_", " ").replace("-", " ");
                    // get country
                    String[] ps = parts[0].split("-");
                    if (ps.length > 1) {
                        dName = ps[0] + '_' + ps[1].toUpperCase() + " (" + bibleRepo.formatName(country) + ")";
                    }
                }
            }
            if (dName.contains("-x-")) {
                String[] parts = dName.split("-x-");
                if (parts.length > 1) {
                    // get country
                    String[] ps = parts[0].split("-");
                    if (ps.length > 1) {
                        String country = parts[1].replace("-", " ");
                        dName = ps[0] + '_' + ps[1].toUpperCase() + " (" + bibleRepo.formatName(country) + ")";
                    }
                }
            }
            // For a plain dashed label, two parts give "a (formatName(b))" and three give "a_b
            // (formatName(c))"; other part counts leave the label as it is.
            if (dName.contains("-")) {
                String[] parts = dName.split("-");
                if (parts.length == 2) {
                    dName = parts[0] + " (" + bibleRepo.formatName(parts[1]) + ")";
                }
                if (parts.length == 3) {
                    dName = parts[0] + "_" + parts[1] + " (" + bibleRepo.formatName(parts[2]) + ")";
                }
            }
            entries[l] = dName;
            values[l] = LocaleOption.getValue((LocaleOption) labels.get(l));
        }
        // Find duplicates
        HashMap<String, Integer> counts = new HashMap<>();
        // Detect duplicates
        for (CharSequence entry : entries)
            counts.merge(entry.toString(), 1, Integer::sum);

        // Labels that occur more than once get a running number in list order: two "English
        // (United States)" entries become "English (United States) 1" and "English (United States)
        // 2"; unique labels stay unchanged.
        HashMap indexOf = new HashMap<>();
        for (int p = 0; p < entries.length; p++) {
            String voz = entries[p].toString();
            Integer count = counts.get(voz);
            if (count != null && count > 1) {
                Integer current = (Integer) indexOf.get(voz);
                int newIndexOf = (current != null) ? current + 1 : 1;
                indexOf.put(voz, newIndexOf);
                entries[p] = voz + " " + newIndexOf;
            }
        }

        final CharSequence[] finalEntries = entries;
        final CharSequence[] finalValues = values;
        // Nothing is posted when no voice matched, so the preference keeps its "loading" entry.
        if (getActivity() != null && finalEntries.length > 0)
            getActivity().runOnUiThread(() -> applyVoiceEntries(finalEntries, finalValues, ctx));
    }

    /**
     * When the saved voice is missing from the new list, the default is the first value. The
     * engine is first switched to the saved audio language, and if it then reports a current voice
     * whose name starts one of the values, that value wins. values[0] exists because this runs
     * only for a non-empty list.
     */
    private void applyVoiceEntries(CharSequence[] entries, CharSequence[] values, Context ctx) {
        if (audioVoicesPref != null) {
            audioVoicesPref.setEntries(entries);
            audioVoicesPref.setEntryValues(values);
            audioVoicesPref.setEnabled(true);
            String value = audioVoicesPref.getValue();
            int voicePosition = value != null ? audioVoicesPref.findIndexOfValue(value) : -1;

            if (value == null || voicePosition == -1) {
                String toSave = values[0].toString();
                // get default locale from preference
                String defaultLocale = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_audio_lang", getString(StringIds.defaultAudioLang));
                // set the default locale for the TTS
                tts.setLanguage(new Locale(defaultLocale));
                // get the TTS language
                Voice tLang = tts.getVoice();
                // A null current voice keeps the first value.
                if (tLang != null) {
                    String tString = tLang.getName();
                    for (CharSequence value1 : values) {
                        if (value1.toString().startsWith(tString + ";")) {
                            toSave = value1.toString();
                            break;
                        }
                    }
                }
                audioVoicesPref.setValue(toSave);
            }
        }
    }

    /**
     * Ask the installed TTS engine to install its voice data.
     */
    private void openTtsDataInstall() {
        // Starts only while the fragment is added; a missing installer activity is recorded, not
        // thrown.
        try {
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            if (getActivity() != null && isAdded()) {
                getActivity().startActivity(installIntent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Before the list opens, selects the commentary saved under "extras", falling back to
     * "qsjnBendije" and then defaultCommentary. Returning false lets the preference go on to open
     * its dialog.
     */
    private void setupCommentaryListener() {
        if (commentariesPref == null) return;
        commentariesPref.setOnPreferenceClickListener(preference -> {
            // Current commentary name
            SharedPreferences prefs = bibleRepo.getAppPrefs(appContext);
            // The local prefs here is the getAppPrefs store, shadowing the field of the same name.
            String selectedExtra = appContext.getString(StringIds.defaultCommentary);
            if (prefs != null) {
                String def = prefs.getString("qsjnBendije", appContext.getString(StringIds.defaultCommentary));
                selectedExtra = prefs.getString("extras", def);
            }
            CharSequence[] entries = commentariesPref.getEntryValues();
            if (entries != null) {
                for (CharSequence entry : entries) {
                    if (entry.equals(selectedExtra)) {
                        // The flag keeps onSharedPreferenceChanged from treating this preselection
                        // as a user choice.
                        suppressListener = true;
                        // select the commentary
                        commentariesPref.setValue(entry.toString());
                        suppressListener = false;
                        break;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Request permission to write to the external storage
     *
     * @param path  the path to use once the permission is granted
     */
    public void requestStoragePermission(String path) {
        // Requests only on API 28 or lower, when hasPermission reports the permission and
        // PermissionX says it is not yet granted; in other cases nothing further happens here.
        if (getActivity() == null) {
            return;
        }
        // Stored before the checks, so a later grant with callback 1 reads the latest path.
        pendingPath = path;
        // check for write permission
        if (permissions.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (!PermissionX.isGranted(appContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                requestPermission(getActivity(), "WRITE_EXTERNAL_STORAGE", 1);
            }
        }
    }

    /**
     * Do something when the time is set in the dialog, to enable daily verses
     *
     * @param view   the TimePickerDialog
     * @param hourOfDay the time of the alarm
     * @param minute    the time of the alarm
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // check for permissions
        if (permissions.hasPermission(appContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission request does not block: saveVerseTime below runs right away, whatever
            // the user answers.
            if (!PermissionX.isGranted(appContext, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
                requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
            }
        }
        saveVerseTime(appContext, dailyVersesPref, String.valueOf(hourOfDay), String.valueOf(minute));
    }

    /**
     * Shows a "loading" entry, then starts BiblesLoadTask with ctx; a failure to start is recorded
     * and the placeholder stays.
     */
    public void startBibleTask(Context ctx) {
        if (ctx == null) return;
        if (biblesPref != null) {
            try {
                biblesPref.setEntries(new String[]{ctx.getString(StringIds.loading)});
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        try {
            biblesTask = new BiblesLoadTask(this, ctx);
            biblesTask.execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Continue the operation once the permission was granted
     *
     * @param cmd       the operation to perform
     * @param ex        the name of the granted permission
     */
    public void onPermissionGranted(int cmd, String ex) {
        // Log Permission grant
        analytics.logEvent("Permission", ex, "Yes");
        // Callback 1 follows a storage grant and 20 a notification grant; any other code only logs
        // the grant.
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(appContext);
        switch (cmd) {
            case 1:
                // initialize the cleaning
                BackupDialogs.INSTANCE.startCleanupTask(pendingPath);
                break;
            case 20:
                // Each alarm job is queued only while the executor still accepts work, and only
                // for the features AppUtils reports as enabled.
                if (permissions.isRememberEnabled(appContext) && !executor.isShutdown()) {
                    executor.execute(this::restartRememberAlarm);
                }
                if (permissions.isDailyVersesEnabled(appContext) && !executor.isShutdown()) {
                    executor.execute(this::clearReminder);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restart the daily reminder alarm
     */
    private void restartRememberAlarm() {
        // Runs on the executor thread.
        reminders.scheduleRemember(appContext, false);
    }

    /**
     * Schedule the verification reminder
     *
     */
    private void clearReminder() {
        // Runs on the executor thread.
        AlarmScheduler inst = AlarmScheduler.INSTANCE;
        inst.scheduleVerification(appContext);
    }

    /**
     * Positive button of the Material picker; passes its hour and minute on with no TimePicker
     * view.
     */
    private void onTimeButtonClick(View v) {
        onTimeSet(null, timePicker.getHour(), timePicker.getMinute());
    }

    /**
     * Open a Bible, or load it first when it isn't stored yet
     *
     * @param context   the context to use
     * @param bible     the code of the Bible
     */
    public void openBible(Context context, String bible) {
        // Checks in order: a busy download shows a toast; a stored zip failing its expected hash
        // is deleted with its .txt; with neither zip nor .realm, a download dialog opens when
        // online and an activity is known, otherwise a toast; a stored Bible opens the dialog with
        // the open message.
        AppHelper helper = AppHelper.INSTANCE;
        if (ApartRecibio.downloadLocked) {
            helper.showToast(context, context.getString(StringIds.downloadBusy), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        if (context == null) {
            context = ApartRecibio.getAppContext();
        }
        String packageName = context.getPackageName();
        File file = helper.findFile(ApartRecibio.getStorageDir(), packageName + "." + bible, "zip");
        if (file != null) {
            // drop a zip that doesn't match its expected hash
            String expectedHash = helper.getBibleInfo(context, bible, 3);
            // An empty expected hash skips the check, so the zip is kept.
            if (!expectedHash.isEmpty() && !HashUtils.matchesMd5(expectedHash, file)) {
                helper.deleteFile(ApartRecibio.getStorageDir() + packageName + "." + bible, "zip");
                helper.deleteFile(ApartRecibio.getStorageDir() + packageName + "." + bible, "txt");
                file = null;
            }
        }
        // A .realm file on its own is enough to count the Bible as stored.
        if (file == null && !helper.fileExists(ApartRecibio.getStorageDir(), context.getPackageName() + "." + bible, "realm")) {
            // the Bible is not stored yet
            if (AppUtils.INSTANCE.isNetworkAvailable(context)) {
                if (activity != null) {
                    RateDialog.INSTANCE.showPackDialog(context, bible, activity.getString(StringIds.downloadMessage));
                    return;
                }
                helper.showToast(context, context.getString(StringIds.openFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }
            helper.showToast(context, context.getString(StringIds.noConnection), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        String message = activity != null ? activity.getString(StringIds.openMessage) : context.getString(StringIds.openMessage);
        RateDialog.INSTANCE.showPackDialog(context, bible, message);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onDetach clears this, and onInit and the preference handlers refill it from the activity
        // or ApartRecibio.
        appContext = context;
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context falls back to getContext and then ApartRecibio; initData runs only when the
        // network is available.
        super.onCreate(savedInstanceState);
        if (appContext == null) {
            appContext = getContext();
        }
        if (appContext == null) {
            appContext = ApartRecibio.getAppContext();
        }
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(appContext);
        if (permissions.isNetworkAvailable(appContext)) {
            bibleRepo.initData(appContext);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(MenuIds.settingsMenu, menu);
        MenuItem hiddenItem = menu.findItem(ViewIds.menuHidden);
        MenuItem storeItem = menu.findItem(ViewIds.menuStore);
        MenuItem videoItem = menu.findItem(ViewIds.menuVideo);
        // hide the items of the disabled features
        if (!permissions.isFeatureEnabled(appContext, "str")) {
            // Store and video items are hidden when their features are disabled; the hidden item
            // is hidden in every case.
            storeItem.setVisible(false);
        }
        if (!permissions.isFeatureEnabled(appContext, "vid")) {
            videoItem.setVisible(false);
        }
        hiddenItem.setVisible(false);
    }

    @Override
    public void onDestroy() {
        // Order: stop speech, close any time dialog, cancel the three loaders, stop the executor,
        // then call super. Cancelled loaders also bail out in applyResult once the fragment is no
        // longer added.
        shutdownTts(tts);
        Dialog dialog = timeDialog;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    // dismiss and cancel are wrapped together, since the window can already be
                    // gone.
                    timeDialog.dismiss();
                    timeDialog.cancel();
                }
            } catch (Exception e) {
                // the dialog is already gone
            }
        }
        Fragment fragment = timePicker;
        if (fragment != null && fragment.isVisible()) {
            try {
                timePicker.dismiss();
            } catch (Exception e) {
                // the picker is already gone
            }
        }
        if (voicesTask != null) {
            voicesTask.cancel();
        }
        if (biblesTask != null) {
            biblesTask.cancel();
        }
        if (languageTask != null) {
            languageTask.cancel();
        }
        // shutdown lets queued jobs finish but rejects new ones; every submit in this class checks
        // isShutdown first.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The view teardown shuts down the engine; onDestroy and onDetach stop and shut down the
        // same object again.
        shutdownTts(tts);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // close TTS
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Later callbacks refill appContext where they need it; onInit does so from the activity
        // or ApartRecibio.
        appContext = null;
    }

    /**
     * Called by the engine when it finishes starting. The status is not read: the locale and voice
     * loads start either way.
     */
    @Override
    public void onInit(int status) {
        // if the appContext is null
        if (appContext == null) {
            // get the appContext from the main activity
            if (activity != null) {
                appContext = activity.getApplicationContext();
            } else {
                appContext = ApartRecibio.getAppContext();
            }
        }
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(appContext);
        // load the voices once the TextToSpeech init finished
        startVoicesTask(appContext);
    }

    /**
     * Each handled item logs an analytics event and opens its screen, returning true; the up
     * button finishes the activity and also passes the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == ViewIds.menuFavorites) {
            // Log Favorites click
            analytics.logEvent("Conf menu", "Click", "Favorites");
            Intent favoriteIntent = new Intent(activity, FavoritesActivity.class);
            bibleRepo.openActivity(activity, favoriteIntent);
        } else if (menuItem.getItemId() == ViewIds.menuNotes) {
            analytics.logEvent("Conf menu", "Click", "Notes");
            Intent favoriteIntent = new Intent(activity, SacandPadres.class);
            bibleRepo.openActivity(activity, favoriteIntent);
        } else if (menuItem.getItemId() == ViewIds.menuHighlights) {
            analytics.logEvent("Conf menu", "Click", "High");
            Intent favoriteIntent = new Intent(activity, PuestosTrabada.class);
            bibleRepo.openActivity(activity, favoriteIntent);
        } else if (menuItem.getItemId() == ViewIds.menuBackup) {
            // Log main_menu click
            analytics.logEvent("Conf menu", "Click", "Notes");
            Intent restoreBackupIntent = new Intent(activity, SacrifXpibr.class);
            // clean the old search query
            ApartRecibio.searchQuery = "";
            // The stored search query is cleared before the backup screen opens.
            bibleRepo.openActivity(activity, restoreBackupIntent);
        } else if (menuItem.getItemId() == ViewIds.menuFeedback) {
            // Log Feedback click
            analytics.logEvent("Conf menu", "Click", "Feedback");
            Intent infoIntent = new Intent(Intent.ACTION_SEND);
            // Mail intent: the subject carries the package name after ": ", and "message/rfc822"
            // asks for apps that handle mail.
            String email = getResources().getString(StringIds.feedbackEmail);
            infoIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            infoIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.feedbackSubject) + ": " + appContext.getPackageName());
            infoIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(infoIntent, getResources().getString(StringIds.feedbackChooser)));
        } else if (menuItem.getItemId() == ViewIds.menuStore) {
            // Log main_menu click
            analytics.logEvent("Conf menu", "Click", "Store");
            bibleRepo.openSection(appContext, "str");
        } else if (menuItem.getItemId() == ViewIds.menuVideo) {
            // Log main_menu click
            analytics.logEvent("Conf menu", "Click", "Video");
            bibleRepo.openSection(appContext, "vid");
        } else if (menuItem.getItemId() == ViewIds.menuRemoveAds) {
            // Log main_menu click
            analytics.logEvent("Conf menu", "Click", "Remove ads");
            // An empty purchaseCode string opens nothing, but the item is still reported as
            // handled.
            String purchaseCode = appContext.getResources().getString(StringIds.purchaseCode);
            // in case of purchase
            if (!purchaseCode.isEmpty()) {
                Intent donateIntent = new Intent(activity, RecompVeintid.class);
                bibleRepo.openActivity(activity, donateIntent);
            }
        } else if (menuItem.getItemId() == ViewIds.menuHome) {
            // Log Home click
            analytics.logEvent("Conf menu", "Click", "Home");
            Intent homeIntent;
            homeIntent = new Intent(activity, HomeActivity.class);
            bibleRepo.openActivity(activity, homeIntent);
        } else if (menuItem.getItemId() == android.R.id.home) {
            // navigate up
            bibleRepo.finishActivity(activity);
            return super.onOptionsItemSelected(menuItem);
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    // on pause stop the TTS reading
    @Override
    public void onPause() {
        // Speech stops and the change listener is removed, so preference changes made while paused
        // are not handled by this fragment.
        super.onPause();
        if (tts != null) {
            tts.stop();
        }
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    // on resume start listening
    @Override
    public void onResume() {
        // Registering here pairs with the removal in onPause.
        super.onResume();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * React to a changed setting
     *
     * @param sharedPreferences the changed preferences
     * @param key the preference the user changed
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is checked with its own if, and only the language and commentary branches can
        // return early.
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(appContext);
        if (sharedPreferences != null) {
            if (key.equals("pref_font_type")) bibleRepo.resetFont();
            if (key.equals("pref_color")) {
                // set new color
                bibleRepo.resetColors();
                // The activity is recreated with the new colors after a 100 ms delay.
                new Handler(Looper.getMainLooper()).postDelayed(this::recreateActivity, 100);
            }
            // Requires rememberPref. A notification prompt may open, and independently the alarm
            // is scheduled or cancelled on the executor according to the new value.
            // resetRememberCache runs right after queueing, possibly before the job has run.
            if (key.equals("pref_remember")) {
                if (rememberPref != null) {
                    if (permissions.hasPermission(appContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (!PermissionX.isGranted(appContext, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
                            requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
                        }
                    }
                    if (sharedPreferences.getBoolean("pref_remember", true)) {
                        if (!executor.isShutdown()) {
                            executor.execute(this::enableRememberAlarm);
                        }
                    } else {
                        if (!executor.isShutdown()) {
                            executor.execute(this::cancelRememberAlarm);
                        }
                    }
                    permissions.resetRememberCache();
                }
            }
            if (key.equals("pref_night_mode")) {
                // Log night mode
                analytics.logEvent("Preferences", "Action", "NightMode");
                // Passes the modType read in onCreatePreferences, not a value read from the
                // changed switch.
                bibleRepo.toggleNightMode(appContext, modType, "Settings");
            }
            if (key.equals("pref_show_second_bible")) {
                // Flips "mcabelloPondran" each time the switch changes, regardless of the switch's
                // new value: a stored true, which is also the default, becomes false.
                if (appPrefs != null) {
                    // get the old value
                    if (appPrefs.getBoolean("mcabelloPondran", true)) {
                        appPrefs.edit().putBoolean("mcabelloPondran", false).apply();
                    } else {
                        appPrefs.edit().putBoolean("mcabelloPondran", true).apply();
                    }
                }
            }
            // Voice reloading and voice saving are both skipped while ApartRecibio.audioBusy is set.
            if (key.equals("pref_audio_lang") && !ApartRecibio.audioBusy) {
                // set the voices to the selected language
                loadVoicesAsync(appContext);
            }
            if (key.equals("pref_audio_voices")) {
                // The value is saved again only when audioVoicesPref exists and audio is not busy.
                if (audioVoicesPref != null && !ApartRecibio.audioBusy) {
                    bibleRepo.setPreferenceValue(sharedPreferences, audioVoicesPref.getValue(), "pref_audio_voices");
                }
            }
            if (key.equals("pref_daily_verses")) {
                // Example: a "verTime" of "7:30" reschedules at 7:30 with the newly chosen
                // frequency; an unset or "0:00" time becomes the current time first.
                if (dailyVersesPref != null && dailyVersesPref.getValue() != null) {
                    // check for permissions
                    if (permissions.hasPermission(appContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (!PermissionX.isGranted(appContext, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
                            requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
                        }
                    }
                    // get the old value
                    verseTime = sharedPreferences.getString("verTime", reminders.currentTimeString());
                    if (verseTime.equals("0:00")) {
                        verseTime = reminders.currentTimeString();
                    }
                    // A value without ":" schedules nothing, though the time button's visibility
                    // is still updated below.
                    String[] time = verseTime.split(":");
                    // save the current time
                    if (time.length > 1) {
                        saveVerseTime(appContext, dailyVersesPref, time[0], time[1]);
                    }
                    // setVisible receives false when the frequency is "2".
                    if (dateFilterPref != null)
                        dateFilterPref.setVisible(!dailyVersesPref.getValue().equals("2"));
                }
            }
            if (key.equals("pref_language")) {
                // Programmatic selections from the language task and the click listener end here.
                if (suppressListener) {
                    return;
                }
                // A null entry means the value matches no loaded entry, and nothing happens.
                if (languagePref.getEntry() != null) {
                    // get the selected language
                    String currLang = languagePref.getValue();
                    // The "loading" placeholder set by startLanguageTask is ignored.
                    if (currLang.equals(appContext.getResources().getString(StringIds.loading)))
                        return;
                    // in case of Mandarin
                    if (currLang.contains("zh")) {
                        // For values containing "zh", the script comes from the label built in
                        // buildLanguageOptions: a label containing the lower-case simplified word
                        // stores "cn", any other stores "tw".
                        if (String.valueOf(languagePref.getEntry()).contains(appContext.getResources().getString(StringIds.chineseSimplified).toLowerCase()))
                            appPrefs.edit().putString("msacriPacienc", "cn").apply();
                        else appPrefs.edit().putString("msacriPacienc", "tw").apply();
                    }
                    // make sure there is a context
                    if (appContext == null) {
                        // get the appContext from the main activity
                        if (activity != null)
                            appContext = activity.getApplicationContext();
                        else appContext = ApartRecibio.getAppContext();
                    }
                    // The language is saved before the selection reset and Bible reload. Widgets
                    // are refreshed 1.5 s later through ApartRecibio's context.
                    sharedPreferences.edit().putString("gbandeSacando", currLang).apply();
                    bibleRepo.resetSelection();
                    // update the views and get the available Bibles
                    bibleRepo.reloadBibles(appContext, bibleRepo.getBibles(appContext));
                    // notify the user
                    bibleRepo.showToast(appContext, appContext.getString(StringIds.languageChanged), Toast.LENGTH_LONG, Gravity.CENTER);
                    // update the widgets
                    new Handler(Looper.getMainLooper()).postDelayed(() -> WidgetUpdater.update(ApartRecibio.getAppContext()), 1500);
                }
            }
            if (key.equals("pref_commentaries")) {
                if (suppressListener) {
                    return;
                }
                if (commentariesPref.getEntry() != null) {
                    // get the selected commentary
                    String currLang = commentariesPref.getValue();
                    // Choosing the hide option only sets "showComments" to false; "extras" keeps
                    // the previous commentary.
                    if (currLang.equals(appContext.getResources().getString(StringIds.noCommentaries))) {
                        appPrefs.edit().putBoolean("showComments", false).apply();
                        bibleRepo.showToast(appContext, appContext.getResources().getString(StringIds.commentariesHidden), Toast.LENGTH_LONG, Gravity.CENTER);
                        return;
                    }
                    // The code is stored under "extras", and the "<code>.extras" store is opened
                    // into ApartRecibio.extrasRealm with a key built from
                    // NotoriaPeleth.zferiasAvisare and the AppHelper digest; "showComments" is not
                    // changed here.
                    appPrefs.edit().putString("extras", currLang).apply();
                    ApartRecibio.extrasRealm = NotoriaPeleth.zferiasAvisare.openRealm(bibleRepo.combine(NotoriaPeleth.zferiasAvisare.getEncryptionKey(), bibleRepo.digest(bibleRepo.getSeed())), appContext, commentariesPref.getValue() + ".extras");
                    bibleRepo.showToast(appContext, appContext.getResources().getString(StringIds.commentaryChanged), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }
    }

    // tint the switches and seek bars with the accent color
    @Override
    public void onStart() {
        // Returns early without appContext, leaving scrollListener unchanged.
        super.onStart();
        if (appContext == null) return;
        accentColor = bibleRepo.getThemeColor(appContext, "cfundiciViniese");
        RecyclerView listView = getListView();
        if (listView != null) {
            // Rows already on screen are tinted at once; the listener below handles rows bound
            // later as the list scrolls.
            bibleRepo.tintRecyclerView(listView, accentColor);
            scrollListener = new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewDetachedFromWindow(View itemView) {
                    // no-op
                }

                @Override
                public void onChildViewAttachedToWindow(View holder) {
                    // Only the first SwitchCompat and the first SeekBar found in each row are
                    // tinted.
                    SwitchCompat switchCompat = (SwitchCompat) findTypedView(holder, SwitchCompat.class);
                    if (switchCompat != null) {
                        // Estados: [activado, desactivado]
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{}
                        };
                        // Colores personalizados
                        int[] thumbColors = new int[]{accentColor, Color.GRAY};
                        // The checked state comes first because a ColorStateList uses the first
                        // matching state set, and the empty set matches any state. The checked
                        // track uses the accent at alpha 64 of 255, about 25 percent.
                        int[] trackColors = new int[]{ColorUtils.setAlphaComponent(accentColor, 64), Color.LTGRAY};
                        switchCompat.setThumbTintList(new ColorStateList(states, thumbColors));
                        switchCompat.setTrackTintList(new ColorStateList(states, trackColors));
                    }
                    SeekBar seekBar = (SeekBar) findTypedView(holder, SeekBar.class);
                    if (seekBar != null) {
                        // Coloreo el progreso (la parte "reproducida")
                        seekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
                        // Coloreo el "thumb" (la bolita de arrastre)
                        seekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
                    }
                }
            };
            listView.addOnChildAttachStateChangeListener(scrollListener);
        }
    }

    /**
     * Depth-first search that returns the view itself when it already has the type, else the first
     * match among its descendants in child order, else null.
     */
    private View findTypedView(View parent, Class type) {
        if (parent == null) return null;
        if (type.isInstance(parent)) return parent;
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTypedView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // remove the child attach listener
    @Override
    public void onStop() {
        // Removing here stops onStart's new listener from stacking on top of an old one.
        super.onStop();
        if (scrollListener != null) {
            RecyclerView listView = getListView();
            if (listView != null) {
                listView.removeOnChildAttachStateChangeListener(scrollListener);
            }
        }
    }

    /**
     * Tell the user that the permission was denied
     *
     * @param context   the context to show the message
     * @param ex        the name of the denied permission
     */
    public void onPermissionDenied(Context context, String ex) {
        // Log permission denial
        analytics.logEvent("Permission", ex, "No");
        // The toast needs a context; with null only the analytics event is logged.
        if (context != null) {
            bibleRepo.showToast(context, context.getString(StringIds.permissionDenied), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Ask the user for permission to perform an operation, explaining the reason first
     *
     * @param activity          the activity from which the method is called
     * @param permissionName    the permission
     * @param callbackId        the operation to perform once granted
     */
    public void requestPermission(FragmentActivity activity, String permissionName, final int callbackId) {
        // permissionName is the short name, and "android.permission." is prefixed. PermissionX
        // shows the explanation dialog when needed and reports through onPermissionResult with
        // callbackId.
        if (activity == null) {
            return;
        }
        PermissionX.init(activity).permissions("android.permission." + permissionName)
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, activity.getString(StringIds.permissionReason), activity.getString(StringIds.permissionAccept), activity.getString(StringIds.permissionCancel)))
                .request((allGranted, grantedList, deniedList) -> onPermissionResult(callbackId, permissionName, allGranted, grantedList, deniedList));
    }

    /**
     * Any denied item sends the result to the denial path; the toast there uses appContext and is
     * skipped when it is null.
     */
    private void onPermissionResult(int callbackId, String permissionName, boolean allGranted, List grantedList, List deniedList) {
        if (allGranted) {
            onPermissionGranted(callbackId, permissionName);
        } else {
            onPermissionDenied(appContext, permissionName);
        }
    }

    /**
     * Stops and shuts down the given engine, doing nothing for null.
     */
    private void shutdownTts(TextToSpeech engine) {
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
    }

    /**
     * The time is joined without padding: hour "7" and minute "5" give "7:5". The request code 1
     * and the key "verTime" are passed as they stand.
     */
    private void scheduleVerseUpdate(String hour, String minute, Context ctx, String freq) {
        reminders.setAlarm(hour + ":" + minute, ctx, freq,
                "derriteinjuria.PusieroCorazon", 1, "verTime", true);
    }

    /**
     * Set the commentaries list to the dropdown
     *
     * @param ctx   the appContext to observate the commentaries
     */
    public void loadCommentaries(Context ctx) {
        // Reads "pojwsAsiento" as groups split by "@", each group being "code;rows" items split by
        // "|", and uses only the first group. Counts the items with nonzero rows to size the
        // arrays, then fills them on a new thread.
        if (ctx == null) {
            ctx = ApartRecibio.getAppContext();
        }
        if (ctx == null) return;
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(ctx);

        Context finalCtx = ctx;
        String extraVS = null;
        if (appPrefs != null) {
            // get the only available option
            extraVS = appPrefs.getString("pojwsAsiento", null);
        }

        // A null stored list hides the preference and stops before the click listener is attached.
        if (commentariesPref != null) {
            // With no stored commentary list, setVisible(false) is called and nothing more is built.
            if (extraVS == null) {
                commentariesPref.setVisible(false);
                return;
            }
            try {
                commentariesPref.setEntries(new String[]{ctx.getString(StringIds.loading)});
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // a listener to select the current commentary
        setupCommentaryListener();

        // get list of commentaries and languages
        final CharSequence[] entries;
        final CharSequence[] values;
        // get the value
        String value = ctx.getString(StringIds.defaultCommentary);
        if (appPrefs != null) {
            String def = appPrefs.getString("qsjnBendije", ctx.getString(StringIds.defaultCommentary));
            value = appPrefs.getString("extras", def);
        }
        String finalValue = value;
        String[] extraP = null;
        // get the array of individual components
        if (extraVS != null) {
            // separate in groups by @ (commentary names)
            String[] eG = extraVS.split("@");
            // insert only the first
            extraP = eG[0].split("\\|");
        }
        // get the number of languages
        int nL = 1;
        // nL starts at 1 for the hide option. Example: "en;120|es;0|fr;40@..." gives nL 3 and done
        // true.
        boolean done = false;
        // for every extra array
        if (extraP != null) {
            for (String extra : extraP) {
                try {
                    String[] eP = extra.split(";");
                    if (eP.length > 1 && Integer.parseInt(eP[1]) != 0) {
                        nL += 1;
                        done = true;
                    }
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // When no item has nonzero rows, the preference is hidden.
        if (!done) {
            commentariesPref.setVisible(false);
            return;
        }
        // the size is the number of languages plus the option to hide them
        entries = new CharSequence[nL];
        values = new CharSequence[nL];
        // create arrays in a thread
        String[] finalExtraP = extraP;
        // buildCommentaryOptions fills and applies the arrays; finalValue is the commentary to
        // preselect.
        new Thread(() -> buildCommentaryOptions(finalCtx, entries, values, finalExtraP, finalValue)).start();
    }

    /**
     * Cancel the daily reminder alarm
     *
     */
    private void cancelRememberAlarm() {
        // Cancelling uses the frequency "never" with request code 3 and the key "rememberTime".
        reminders.setAlarm("00:00", appContext, "never",
                "derriteinjuria.PusieroCorazon", 3, "rememberTime", true);
    }

    /**
     * Enable the daily reminder alarm
     *
     */
    private void enableRememberAlarm() {
        // Runs on the executor thread.
        AlarmScheduler inst = AlarmScheduler.INSTANCE;
        inst.scheduleRemember(appContext, false);
    }

    /**
     * Reads "verTime" from the default preferences and opens a spinner dialog on API 23 only, or a
     * Material time picker otherwise; both end in saveVerseTime.
     */
    private void showTimePicker(Context ctx) {
        if (ctx == null) return;
        // get the saved hour
        verseTime = PreferenceManager.getDefaultSharedPreferences(ctx).getString("verTime", reminders.currentTimeString());
        if (verseTime.equals("0:00")) {
            verseTime = reminders.currentTimeString();
        }
        // get the hour
        int hour = 0;
        int minute = 0;
        String[] time = verseTime.split(":");
        // Parts that cannot be parsed fall back to 0.
        if (time.length > 1) minute = bibleRepo.parseInt(time[1], 0);
        if (time.length > 0) hour = bibleRepo.parseInt(time[0], 0);

        // Converts to 12-hour spinners: 15:30 becomes "03", "30", PM; hours 0 to 12 keep AM, so
        // 0:05 becomes "00", "05", AM.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            String amPm = "AM";
            if (hour > 12) {
                hour -= 12;
                amPm = "PM";
            }
            String s_hour = hour < 10 ? "0" + hour : String.valueOf(hour);
            String s_minute = minute < 10 ? "0" + minute : String.valueOf(minute);
            // get a number adapter for picking the hour
            List hours = new ArrayList<>();
            // Thirteen hour items, "00" to "12", so both values produced above can be selected.
            for (int h = 0; h <= 12; h++) {
                String hs = Integer.toString(h);
                if (h < 10) hs = "0" + hs;
                hours.add(hs);
            }
            ArrayAdapter hAdapter = new ArrayAdapter<String>(ctx, LayoutIds.spinnerItem, hours);
            // get a different number adapter for the minutes
            List minutes = new ArrayList<>();
            for (int min = 0; min <= 59; min++) {
                String ms = Integer.toString(min);
                if (min < 10) ms = "0" + ms;
                minutes.add(ms);
            }
            ArrayAdapter mAdapter = new ArrayAdapter<String>(ctx, LayoutIds.spinnerItem, minutes);
            // AM / PM adapter
            List options = new ArrayList<>();
            options.add("AM");
            options.add("PM");
            ArrayAdapter oAdapter = new ArrayAdapter<String>(ctx, LayoutIds.spinnerItem, options);
            // create a dialog
            timeDialog = new Dialog(ctx, DimenIds.dialogTheme);
            // Kept in the field so onDestroy can close it.
            timeDialog.setCancelable(true);
            View dialogView = (ConstraintLayout) LayoutInflater.from(ctx).inflate(LayoutIds.dialogTime, null);
            TextView etHoursView = dialogView.findViewById(ViewIds.hoursLabel);
            if (etHoursView != null)
                etHoursView.setTextColor(AppHelper.INSTANCE.getThemeColor(ctx, "cfundiciViniese"));
            TextView etMinutesView = dialogView.findViewById(ViewIds.minutesLabel);
            if (etMinutesView != null)
                etMinutesView.setTextColor(AppHelper.INSTANCE.getThemeColor(ctx, "cfundiciViniese"));
            Spinner etHours = dialogView.findViewById(ViewIds.hoursSpinner);
            etHours.setAdapter(hAdapter);
            Spinner etMinutes = dialogView.findViewById(ViewIds.minutesSpinner);
            etMinutes.setAdapter(mAdapter);
            Spinner etOptions = dialogView.findViewById(ViewIds.amPmSpinner);
            etOptions.setAdapter(oAdapter);
            // set the current time
            etHours.setSelection(hAdapter.getPosition(s_hour));
            etMinutes.setSelection(mAdapter.getPosition(s_minute));
            etOptions.setSelection(oAdapter.getPosition(amPm));
            // Dialog cancel button
            Button cancelButton = dialogView.findViewById(ViewIds.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Just dismiss
                    if (timeDialog != null && timeDialog.isShowing()) {
                        timeDialog.dismiss();
                    }
                }
            });
            // Dialog continue button
            Button verifyButton = dialogView.findViewById(ViewIds.verifyButton);
            if (verifyButton != null) {
                verifyButton.setTextColor(AppHelper.INSTANCE.getThemeColor(ctx, "cfundiciViniese"));
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String hString = etHours.getSelectedItem().toString();
                        // Converts back: PM adds 12 to hours below 12, so "03" PM gives 15 and
                        // "12" stays 12; an unparseable hour becomes 1. The minute is passed as
                        // the padded spinner text, so "verTime" can end up as "15:05".
                        int vHour = bibleRepo.parseInt(hString, 1);
                        String options = etOptions.getSelectedItem().toString();
                        if (options.equals("PM") && vHour < 12)
                            vHour = vHour + 12;
                        // save the selected time
                        saveVerseTime(ctx, dailyVersesPref, String.valueOf(vHour), etMinutes.getSelectedItem().toString());
                        if (timeDialog != null && timeDialog.isShowing()) {
                            timeDialog.dismiss();
                        }
                    }
                });
            }
            // assign the view to the dialog
            timeDialog.setContentView(dialogView);
            // set the size
            if (timeDialog.getWindow() != null) timeDialog.getWindow().setLayout(-1, -2);

            // open the dialog
            if (activity != null && !activity.isFinishing()) {
                // Shown only while the activity is alive.
                timeDialog.show();
            }
        } else {
            // Format 1 and input mode 0 are MaterialTimePicker's CLOCK_24H and INPUT_MODE_CLOCK;
            // the hour is the 0 to 23 value read from "verTime".
            timePicker = new MaterialTimePicker.Builder()
                    .setTheme(DimenIds.timePickerTheme)
                    .setTimeFormat(1)
                    .setHour(hour)
                    .setMinute(minute)
                    .setInputMode(0)
                    .setTitleText(ctx.getString(StringIds.timePickerTitle))
                    .build();
            timePicker.addOnPositiveButtonClickListener(view -> onTimeButtonClick(view));
            if (activity != null && !activity.isFinishing()) {
                // Shown only while the activity is alive, under the tag "tmesiasCiste".
                timePicker.show(getParentFragmentManager(), "tmesiasCiste");
            }
        }
    }

    /**
     * Maps the daily-verse list value to a frequency word, stores it with the time, then schedules
     * the alarm on the executor. Returns early without a context, without the preference, or
     * without a selected value.
     */
    private void saveVerseTime(Context ctx, ListPreference dailyPref, String hour, String minute) {
        // get the appContext
        Context finalCtx = ctx == null ? ApartRecibio.getAppContext() : ctx;
        if (finalCtx == null || dailyPref == null || dailyPref.getValue() == null) {
            return;
        }
        // get the frequency
        String freq = "";
        // "-1" gives half, "0" day, "0.5" 2days, "1" week, "1.5" 2weeks and "2" never; any other
        // value leaves freq empty and logs nothing.
        switch (dailyPref.getValue()) {
            case "-1":
                freq = "half";
                analytics.logEvent("Alarm", "Set", "half");
                break;
            case "0":
                freq = "day";
                analytics.logEvent("Alarm", "Set", "day");
                break;
            case "0.5":
                freq = "2days";
                analytics.logEvent("Alarm", "Set", "2days");
                break;
            case "1":
                freq = "week";
                analytics.logEvent("Alarm", "Set", "week");
                break;
            case "1.5":
                freq = "2weeks";
                analytics.logEvent("Alarm", "Set", "2weeks");
                break;
            case "2":
                freq = "never";
                analytics.logEvent("Alarm", "Set", "never");
                break;
        }
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(finalCtx);
        if (appPrefs != null) {
            // "isAlarm" and "verFreq" go to the getAppPrefs store and "verTime" to the default
            // preferences; both writes happen only when appPrefs is available.
            appPrefs.edit().putInt("isAlarm", 1).putString("verFreq", freq).apply();
            // save current selected hour
            prefs.edit().putString("verTime", hour + ":" + minute).apply();
        }
        // Captured for the lambda; the alarm is queued only while the executor accepts work.
        String finalFreq = freq;
        if (!executor.isShutdown()) {
            // setAlarm
            executor.execute(() ->
                    scheduleVerseUpdate(hour, minute, finalCtx, finalFreq));
        }
    }

    /**
     * Sets up the screen in order: the instance handle, the resource, both preference stores and
     * the preference references; then the language load, the Bible load when "las_biblias" allows
     * it, and the commentary load. The rest of the wiring, including the TextToSpeech engine whose
     * onInit starts the audio lists, runs only while the executor is not shut down.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Replaced each time preferences are created, so getInstance returns the newest fragment.
        instance = new WeakReference(this);
        // A zero resource id means no preferences are inflated, and every findPreference below
        // yields null.
        int prefRes = IntegerIds.preferences;
        // to add the items menu
        setHasOptionsMenu(true);
        // addPreferencesFromResource runs only for a nonzero resource id.
        if (prefRes != 0) {
            addPreferencesFromResource(prefRes);
        }
        // get Context if not available
        if (appContext == null) {
            // get the appContext
            appContext = ApartRecibio.getAppContext();
        }
        if (appPrefs == null) appPrefs = bibleRepo.getAppPrefs(appContext);
        if (appPrefs != null) modType = appPrefs.getInt("modType", 1);
        // The change listener is registered on this object later, in onResume.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // get the relative preferences
        dateFilterPref = findPreference("btnDateFilter");
        Preference autoStartPref = findPreference("pref_perm_autostart");
        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");
        audioVoicesPref = (ListPreference) findPreference("pref_audio_voices");
        languagePref = (ListPreference) findPreference("pref_language");
        commentariesPref = (ListPreference) findPreference("pref_commentaries");

        biblesPref = (LanguageListPreference) findPreference("pref_bibles");
        rememberPref = (SwitchPreferenceCompat) findPreference("pref_remember");

        // Needs languagePref assigned above, since the task shows its placeholder on it.
        startLanguageTask(appContext);
        boolean biblias_actualizadas = false;
        // "las_biblias" defaults to the biblesUpdated resource. Bibles are loaded only when it is
        // 1; otherwise biblesPref gets setVisible(false).
        if (appPrefs != null) {
            // check for updated Bibles
            biblias_actualizadas = appPrefs.getInt("las_biblias", bibleRepo.parseInt(
                    appContext.getResources().getString(StringIds.biblesUpdated), 0)) == 1;
        }
        if (biblias_actualizadas) {
            startBibleTask(appContext);
        } else {
            if (biblesPref != null) biblesPref.setVisible(false);
        }

        loadCommentaries(appContext);

        // True on a fresh fragment; the rest of the setup is skipped once onDestroy has shut the
        // executor down.
        if (!executor.isShutdown()) {
            // Load color preferences
            executor.execute(this::refreshColorPreference);
            // Placeholders stay until the locale task or the voice thread replaces them.
            if (audioLangPref != null) {
                try {
                    audioLangPref.setEntries(new String[]{appContext.getString(StringIds.loading)});
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (audioVoicesPref != null) {
                try {
                    audioVoicesPref.setEntries(new String[]{appContext.getString(StringIds.loading)});
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // select the saved language when the list opens
            if (languagePref != null) {
                languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same preselection as LanguagesLoadTask, repeated on each open so the
                        // list shows the saved language.
                        String lang = PreferenceManager.getDefaultSharedPreferences(appContext)
                                .getString("gbandeSacando", Locale.getDefault().getLanguage());
                        for (CharSequence value : languagePref.getEntryValues()) {
                            if (value.toString().replaceAll("\\(([^)]+)\\)", "$1").equals(lang)) {
                                suppressListener = true;
                                languagePref.setValue(value.toString());
                                suppressListener = false;
                                break;
                            }
                        }
                        return false;
                    }
                });
            }

            // set the default audio language if none is saved
            if (audioLangPref != null) {
                audioLangPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Only when no audio language is stored. setValue then stores the default
                        // too, and the change handler, if registered and audio is not busy,
                        // reloads the voices.
                        if (prefs.getString("pref_audio_lang", null) == null) {
                            audioLangPref.setValue(getString(StringIds.defaultAudioLang));
                        }
                        return false;
                    }
                });
            }
            // get the night mode and second Bible switches
            SwitchPreferenceCompat prefNight = (SwitchPreferenceCompat) findPreference("pref_night_mode");
            SwitchPreferenceCompat prefSecond = (SwitchPreferenceCompat) findPreference("pref_show_second_bible");

            // A stored "modType" of 2 turns the night switch on; any other value turns it off.
            if (modType == 2 && prefNight != null) {
                prefNight.setChecked(true);
            } else {
                if (prefNight != null) prefNight.setChecked(false);
            }
            // hide the Bibles preference when the feature is disabled
            if (!permissions.isFeatureEnabled(appContext, "ver")) {
                if (biblesPref != null) biblesPref.setVisible(false);
            }
            boolean showSecondBible = appPrefs.getBoolean("mcabelloPondran", true);
            // Without ApartRecibio.hasSecondaryRealm, the switch gets setDefaultValue(false) and setVisible(false) regardless of
            // the saved value.
            if (ApartRecibio.hasSecondaryRealm) {
                // The switch shows the stored "mcabelloPondran" value only when
                // ApartRecibio.hasSecondaryRealm is set; otherwise it is hidden.
                if (showSecondBible && prefSecond != null) {
                    prefSecond.setChecked(true);
                } else {
                    if (prefSecond != null) prefSecond.setChecked(false);
                }
            } else {
                if (prefSecond != null) {
                    prefSecond.setDefaultValue(false);
                    prefSecond.setVisible(false);
                }
            }

            // Below API 33 the switch is checked; from 33 on it reflects whether notifications are
            // granted.
            if (rememberPref != null)
                rememberPref.setChecked(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionX.isGranted(appContext, "android.permission.POST_NOTIFICATIONS"));
            // Without notification permission on API 33 and above, daily verses are set to "2".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(appContext, "android.permission.POST_NOTIFICATIONS")) {
                if (dailyVersesPref != null) dailyVersesPref.setValue("2");
            }
            // check for an autostart settings activity
            Intent foundIntent = null;
            // The first intent that resolves wins, and the loop stops there.
            for (Intent intent : bibleRepo.autostartIntents) {
                if (appContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    hasExternalIntent = true;
                    foundIntent = intent;
                    break;
                }
            }
            // enable or disable the intent
            if (autoStartPref != null) autoStartPref.setVisible(hasExternalIntent);
            // The resolved intent is captured so the click launches that exact activity.
            if (autoStartPref != null && hasExternalIntent) {
                final Intent finalIntent = foundIntent;
                // start the intent when clicked
                autoStartPref.setOnPreferenceClickListener(preference -> openIntentPreference(finalIntent, preference));
            }

            // init tts process
            tts = new TextToSpeech(ApartRecibio.getAppContext(), SettingsFragment.this, "com.google.android.tts");
            // start screen tracking
            analytics.trackScreen(activity, "Settings");
            // open the time picker when the date filter button is clicked
            if (dateFilterPref != null && dailyVersesPref != null && dailyVersesPref.getValue() != null) {
                // enable the 'hour' button only if the frequency is not never
                if (appPrefs.getString("verFreq", "day").equals("never")) {
                    // A stored frequency of "never" passes false to setVisible on the time button.
                    dateFilterPref.setVisible(false);
                }
                // listen the click over the first button
                dateFilterPref.setOnPreferenceClickListener(preference -> {
                    // Opens the time picker; returning false leaves the click to default handling.
                    showTimePicker(appContext);
                    return false;
                });
            }
            // Each button handler below returns true, marking the click as handled.
            Preference prefSuscribir = findPreference("pref_subscribe");
            if (prefSuscribir != null) prefSuscribir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Log Subscribe click
                    analytics.logEvent("Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, RecompVeintid.class);
                    bibleRepo.openActivity(activity, intent);
                    return true;
                }
            });
            Preference prefTamano = findPreference("pref_text_size");
            if (prefTamano != null) prefTamano.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The simple class name of the hosting activity, or "Unknown" without one, is
                    // passed to the dialog.
                    String viewName = "Unknown";
                    if (activity != null) {
                        viewName = activity.getClass().getSimpleName();
                    }
                    TextSizeDialog.INSTANCE.show(appContext, 1, 1, 1, 1, "", 7, viewName);
                    return true;
                }
            });
            Preference prefBorrar = findPreference("pref_delete_history");
            if (prefBorrar != null) prefBorrar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Log delete history click
                    analytics.logEvent("Preferences", "Button", "phatwWdsgy");
                    // clear the saved history
                    SharedPreferences.Editor editor = appPrefs.edit();
                    // apply updates the in-memory values at once, so the read just below returns
                    // the empty default and the confirmation snackbar shows.
                    editor.remove("aservicDiecis");
                    editor.apply();
                    Set queriesSet = appPrefs.getStringSet("aservicDiecis", new HashSet<>());
                    if (queriesSet.isEmpty()) {
                        SnackbarHelper.INSTANCE.showSnackbar(appContext, requireView(), appContext.getResources().getString(StringIds.historyDeleted), "LONG", 5);
                    }
                    return true;
                }
            });
            // hide the permissions category when the autostart preference is hidden
            if (autoStartPref == null || autoStartPref.isVisible()) return;
            // Reached only when autoStartPref exists and isVisible() is false.
            PreferenceCategory permissionsCategory = (PreferenceCategory) findPreference("pref_permissions");
            // The whole category is hidden because its autostart entry has no resolvable target on
            // this device.
            if (permissionsCategory != null)
                permissionsCategory.setVisible(false);
        }
    }
}
