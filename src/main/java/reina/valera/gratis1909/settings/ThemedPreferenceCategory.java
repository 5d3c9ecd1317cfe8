/*
 * After the base class binds the row, the title TextView is recolored with the theme color that
 * AppHelper returns for a fixed key. Because this runs after super on every bind, it overrides the
 * color the base binding set. A returned color of 0 leaves the default color in place.
 */
package reina.valera.gratis1909.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import app.core.AppHelper;

/**
 * Custom PreferenceCategory that applies theme text color to category title.
 */
public class ThemedPreferenceCategory extends PreferenceCategory {

    /**
     * The constructor's context is kept because the theme color lookup needs it at bind time.
     */
    private final Context context;

    public ThemedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        
        if (context != null) {
            TextView titleView = (TextView) holder.findViewById(android.R.id.title);
            if (titleView != null) {
                AppHelper settings = AppHelper.INSTANCE;
                int textColor = settings.getThemeColor(context, "cfundiciViniese");
                // A color value of 0 is treated as no color, so the title keeps its default.
                if (textColor != 0) {
                    titleView.setTextColor(textColor);
                }
            }
        }
    }
}
