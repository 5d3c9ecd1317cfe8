/*
 * Holds a drawable icon and a text label, both fixed in the constructor and exposed through
 * getters.
 */
package app.core;

import android.graphics.drawable.Drawable;

public class IconLabel {
    private final Drawable icon;
    private final String label;

    public IconLabel(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
