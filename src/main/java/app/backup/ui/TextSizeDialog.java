package app.backup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.FontSizes;

/**
 * Lets the reader pick the text size (font level 0 to 10) with a slider and a preview line. The
 * level is stored under "fontLevel"; the screen that opened the dialog is then recreated, which
 * applies the new scale and keeps it at the chapter and verse it shows.
 */
public enum TextSizeDialog {
    INSTANCE;

    /**
     * @param verse        verse shown by the host (part of the preview line)
     * @param book         book shown by the host
     * @param chapter      chapter shown by the host (part of the preview line)
     * @param chapterCount the book's chapter count
     * @param bookName     book name ("" when the host shows no book)
     * @param dailyFlag    whether the host shows the verse of the day
     * @param source       name of the host screen, for the analytics event
     */
    public void show(Context context, int verse, int book, int chapter, int chapterCount, String bookName,
                     int dailyFlag, String source) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        final Activity activity = (Activity) context;
        final AppHelper helper = AppHelper.INSTANCE;
        final SharedPreferences prefs = helper.getPreferences(context);
        int current = prefs != null ? prefs.getInt("fontLevel", helper.getDefaultFontLevel()) : helper.getDefaultFontLevel();
        final int[] level = {Math.max(0, Math.min(10, current))};

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        final TextView preview = new TextView(context);
        String reference = bookName != null && !bookName.isEmpty() ? bookName + " " + chapter + ":" + verse : "";
        final TextView label = new TextView(context);
        final SeekBar slider = new SeekBar(context);
        slider.setMax(10);
        slider.setProgress(level[0]);
        content.addView(label);
        content.addView(slider);
        content.addView(preview);

        Runnable showLevel = () -> {
            String text = FontSizes.levelLabel(context, level[0]);
            label.setText(text);
            preview.setText(reference.isEmpty() ? text : reference);
            FontSizes.applyTextSize(preview, context, level[0]);
        };
        showLevel.run();
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                level[0] = progress;
                showLevel.run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (prefs == null) {
                        return;
                    }
                    FontSizes.saveFontLevel(prefs.edit(), level[0]);
                    AnalyticsLogger.INSTANCE.logEvent("Text size", source, String.valueOf(level[0]));
                    if (!activity.isFinishing()) {
                        activity.recreate();
                    }
                })
                .show();
    }
}
