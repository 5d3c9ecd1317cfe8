package app;

import reina.valera.gratis1909.R;

/**
 * Public, non-final int; reassigning it changes every later lookup.
 */
public abstract class IntegerIds {

    public static int a = 2132082698;

    // The settings screen xml (also the source of the default values).
    public static int preferences = R.xml.preferences;
    public static int defaultPreferences = R.xml.preferences;
}
