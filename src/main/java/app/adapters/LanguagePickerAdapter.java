/*
 * Fills a language list where each entry is a "code|subtitle" string. A code counts as downloaded
 * when a file named from the package name, the code and "txt" exists in ApartRecibio's files
 * directory; that file's contents, split on '|', are kept per code. Each row shows the code with ▼
 * or ✓, the subtitle, and a language name taken from a Locale, plus a size in MB for codes not yet
 * downloaded. Tapping a row goes to confirmLanguage, and tapping the icon of a downloaded row goes
 * to selectLanguage. The current choice is read from prefs under the key "qsjnBendije".
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.ArrayIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import app.settings.SettingsFragment;

import app.backup.ui.BackupDialogs;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;

public class LanguagePickerAdapter extends ArrayAdapter<CharSequence> {
    /**
     * Codes whose file was found in the constructor; getView uses membership to pick the
     * downloaded or not-downloaded row form.
     */
    private final Set downloaded;
    private final String defaultName;
    private final int tintColor;
    private final AppHelper helper;
    private final Locale systemLocale;
    /**
     * Maps each downloaded code to its file contents split on '|'; getView reads index 1 as a
     * locale language.
     */
    private final Map languageData;
    private final View.OnClickListener downloadClickListener;
    private final View.OnClickListener selectClickListener;
    private SharedPreferences prefs;

    public LanguagePickerAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
        helper = AppHelper.instance;
        downloaded = new HashSet<>();
        languageData = new HashMap<>();
        downloadClickListener = this::selectLanguage;
        selectClickListener = this::confirmLanguage;

        prefs = helper.getPrefs(context);

        defaultName = context.getResources().getStringArray(ArrayIds.language_labels)[0];
        systemLocale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
        tintColor = helper.getColorPref(context, "cfundiciViniese");

        String filesDirPath = ApartRecibio.getFilesDirPath();
        String pkg = context.getPackageName();

        for (CharSequence item : objects) {
            if (item != null) {
                // Entries look like "code | subtitle"; for example "ABC | Some text" gives the
                // code "ABC" after trimming.
                String code = item.toString().split("\\|")[0].trim();
                if (helper.fileExists(filesDirPath, pkg + "." + code, "txt")) {
                    downloaded.add(code);
                    // The path is filesDirPath, pkg, ".", the code and ".txt" joined with no
                    // separator added; for code "ABC" it is filesDirPath + pkg + ".ABC.txt".
                    String content = helper.readFile(new File(filesDirPath + pkg + "." + code + ".txt"));
                    String[] parts = content.split("\\|");
                    languageData.put(code, parts);
                }
            }
        }
    }

    /**
     * getView sets the icon's tag to the row's plain code string, which is read back here.
     */
    @SuppressWarnings("ConstantConditions")
    private void selectLanguage(View v) {
        // Handles a tap on the icon of a downloaded version
        String selected = (String) v.getTag();
        Context ctx = v.getContext();

        String defaultLang = ctx.getResources().getString(StringIds.default_language);
        String userLang = (prefs != null) ? prefs.getString("qsjnBendije", defaultLang) : defaultLang;

        // Three outcomes: the default language and the already chosen one only produce a toast;
        // any other downloaded code is passed to BackupDialogs with the "EstableQuier" tag for
        // confirmation.
        if (selected.equals(defaultLang)) {
            String msg = ctx.getResources().getString(StringIds.msg_default_language);
            helper.showToast(ctx, msg, Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (selected.equals(userLang)) {
            String msg = ctx.getResources().getString(StringIds.msg_selected_language);
            helper.showToast(ctx, msg, Toast.LENGTH_LONG, Gravity.CENTER);
        } else {
            BackupDialogs.instance.showDeleteConfirm(ctx, (AppCompatActivity) ctx, "EstableQuier", selected);
        }
    }

    private void confirmLanguage(View v) {
        // Row views carry their LanguageHolder as tag, and holder.code is the one set on the row's
        // most recent full bind.
        LanguageHolder holder = (LanguageHolder) v.getTag();
        String selectedCode = holder.code;
        Context ctx = v.getContext();

        // A code equal to the saved choice only shows a toast. The first bundled_languages entry
        // is neither opened nor toasted. Both cases still reach the dismiss step below.
        if (prefs != null && selectedCode.equals(prefs.getString("qsjnBendije", ctx.getString(StringIds.default_language)))) {
            helper.showToast(ctx, ctx.getString(StringIds.msg_already_selected), Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (!selectedCode.equals(ctx.getResources().getStringArray(ArrayIds.bundled_languages)[0])) {
            // Delegate to SettingsFragment
            SettingsFragment fragment = SettingsFragment.getInstance();
            // The fragment is fetched statically and may be absent, in which case nothing opens.
            if (fragment != null) {
                fragment.openBible(ctx, selectedCode);
            }
        }
        // Dismiss dialog safely
        if (ApartRecibio.activityRef != null && ApartRecibio.activityRef.get() != null) {
            // Whichever branch ran, the dialog held by ApartRecibio.activityRef is dismissed when
            // that reference is still set.
            AlertDialog dialog = (AlertDialog) ApartRecibio.activityRef.get();
            dialog.dismiss();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Context context = getContext();

        // prefs stays null if getPrefs returned null in the constructor, so it is fetched again on
        // each bind until set.
        if (prefs == null) prefs = helper.getPrefs(context);

        LanguageHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.item_language, parent, false);
            holder = new LanguageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LanguageHolder) convertView.getTag();
        }

        String item = (String) getItem(position);
        String[] parts = (item != null) ? item.split("\\|") : new String[0];
        if (parts.length == 0) return convertView;

        String code = parts[0].trim();

        // Without a subtitle part, the title, subtitle and language texts keep whatever a recycled
        // row held; only the radio and the click handling below are updated.
        if (parts.length > 1) {
            holder.subtitle.setText(parts[1].trim());
            String language = defaultName;

            String sizeStr = "";
            Locale locale;
            if (!downloaded.contains(code)) {
                holder.title.setText(code + " ▼");
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setOnClickListener(null);
                locale = new Locale(helper.getPackInfo(context, code, 2));
                String mb = helper.getPackInfo(context, code, 4);
                sizeStr = " - (" + mb + " MB)";
            } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.title.setText(code + " ✓");

                String[] arr = (String[]) languageData.get(code);
                // Index 1 of the stored file parts is taken as the language, lower-cased for
                // Locale; with fewer parts no name is derived and defaultName stays.
                locale = (arr != null && arr.length > 1) ? new Locale(arr[1].trim().toLowerCase()) : null;

                holder.downloadIcon.setTag(code);
                holder.downloadIcon.setOnClickListener(downloadClickListener);
            }

            if (locale != null) {
                String displayLanguage = locale.getDisplayLanguage(systemLocale);
                if (!displayLanguage.isEmpty()) {
                    // Capitalizes only the first letter, for example "español" becomes "Español".
                    language = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);
                }
            }
            holder.language.setText(TextUtils.concat(language, sizeStr));
        }

        // clearCheck resets the group before the saved choice is applied, so a recycled row does
        // not stay checked.
        holder.radioGroup.clearCheck();
        boolean isChecked = false;

        if (prefs != null) {
            isChecked = code.equals(prefs.getString("qsjnBendije", context.getString(StringIds.default_language)));
            holder.radio.setChecked(isChecked);
        }

        holder.code = code;
        convertView.setOnClickListener(selectClickListener);

        // The tint is reset to null on unchecked rows so a recycled row loses the accent color.
        if (isChecked)
            holder.radio.setButtonTintList(ColorStateList.valueOf(tintColor));
        else
            holder.radio.setButtonTintList(null);

        return convertView;
    }

    // Holder caching the row's views
    public static class LanguageHolder {
        public TextView  title, subtitle, language;
        public RadioButton radio;
        public RadioGroup  radioGroup;
        public ImageView   downloadIcon;
        public String      code;

        public LanguageHolder(View v) {
            title         = v.findViewById(ViewIds.title);
            subtitle      = v.findViewById(ViewIds.subtitle);
            language      = v.findViewById(ViewIds.language_name);
            radio         = v.findViewById(ViewIds.radio);
            radioGroup    = v.findViewById(ViewIds.radio_group);
            downloadIcon  = v.findViewById(ViewIds.action_icon);
        }
    }
}
