/*
 * Preference subclass that provides the three standard constructors and adds no behavior, so it
 * keeps the base Preference layout and click handling.
 */
package reina.valera.gratis1909.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class SimplePreference extends Preference {
    public SimplePreference(Context context) {
        super(context);
    }
    public SimplePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimplePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



}
