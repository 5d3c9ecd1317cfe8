/*
 * Holds ids of string-array resources in public static int fields, so code can refer to an array
 * by field name. The named fields take their values from the generated R class. The fields are not
 * final, so they are not compile-time constants: they cannot serve as switch labels, and any code
 * can reassign them.
 */
package app;

import reina.valera.gratis1909.R;

public abstract class ArrayIds {

    public static int a = 2130903040;
    public static int b = 2130903041;
    public static int c = 2130903043;
    public static int d = 2130903044;
    public static int e = 2130903050;
    public static int f = 2130903053;
    public static int g = 2130903054;
    public static int h = 2130903056;
    public static int i = 2130903057;
    public static int j = 2130903061;
    public static int k = 2130903062;

    // Arrays the code names; values come from the generated R.
    public static int bundled_languages = R.array.bundled_languages;
    public static int commentaryLangCodes = R.array.commentary_lang_codes;
    public static int commentaryLangNames = R.array.commentary_lang_names;
    public static int font_names = R.array.font_names;
    public static int font_values = R.array.font_values;
    /**
     * language_labels, language_names and language_fallback all point at the same unknown_language
     * array.
     */
    public static int language_labels = R.array.unknown_language;
    public static int language_names = R.array.unknown_language;
    public static int language_fallback = R.array.unknown_language;
    public static int languages = R.array.languages;
    public static int lastRead = R.array.last_read;
    public static int rememberTitle = R.array.reminder_titles;
    public static int rememberSubtitle = R.array.reminder_subtitles;
    public static int palette_colors = R.array.palette_colors;
    public static int tts_errors = R.array.tts_errors;
}
