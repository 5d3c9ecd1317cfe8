/*
 * Builds an Android LocaleList from the given locales array.
 */
package app.core;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {
    public static LocaleList toLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
