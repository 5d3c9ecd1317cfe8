/*
 * Turns a font level from 0 to 10 into a text size in sp and a label, and saves the chosen level.
 * Sizes are piecewise linear around a default level that is read once from AppHelper when the
 * class loads. Levels below the default span 12 to 18 sp, and levels above it span 18 to 32 sp.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.TextView;

import app.StringIds;

public abstract class FontSizes {

    private static final int defaultLevel;

    static {
        AppHelper settings = AppHelper.INSTANCE;
        defaultLevel = settings.getDefaultFontLevel();
    }

    public static String levelLabel(Context context, int level) {
        if (level <= 2) return context.getString(StringIds.fontLevelVerySmall);
        if (level <= 4) return context.getString(StringIds.fontLevelSmall);
        if (level <= 6) return context.getString(StringIds.fontLevelMedium);
        if (level <= 8) return context.getString(StringIds.fontLevelLarge);
        return context.getString(StringIds.fontLevelVeryLarge);
    }

    public static float textSizeSp(int level) {
        int clamped = Math.max(0, Math.min(10, level));
        // Example with a default level of 5: level 2 gives 12 + 2/5 * 6 = 14.4 sp, level 8 gives
        // 18 + 3/5 * 14 = 26.4 sp, and level 10 or more gives 32 sp.
        if (clamped < defaultLevel) {
            return 12f + ((float) clamped / defaultLevel) * 6f;
        } else if (clamped > defaultLevel) {
            return 18f + ((float) (clamped - defaultLevel) / (10 - defaultLevel)) * 14f;
        } else {
            return 18f;
        }
    }

    public static void applyTextSize(TextView textView, Context context, int level) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp(level));
    }

    public static int screenSizeClass(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        float diag = (float) Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels);
        // Pixels divided by pixels per inch, which is density times 160. Example: 1080x1920 at
        // density 3 gives about 2203 px / 480, which is about 4.59 inches, so class 4.
        float inches = diag / (density * 160f);

        if (inches < 4.5f) return 3;
        if (inches < 5.5f) return 4;
        if (inches < 7.0f) return 5;
        return 6;
    }

    public static void saveFontLevel(SharedPreferences.Editor editor, int level) {
        // Clamped to the same 0 to 10 range as textSizeSp. The cached font is then reset and views
        // refreshed so the new size shows.
        editor.putInt("fontLevel", Math.max(0, Math.min(10, level)));
        editor.apply();

        AppHelper settings = AppHelper.INSTANCE;
        settings.resetFont();
        settings.refreshViews();
    }
}
