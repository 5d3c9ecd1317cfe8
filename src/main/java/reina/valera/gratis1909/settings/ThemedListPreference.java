/*
 * List preference that shows its own single-choice dialog over getEntries(), with rows built from
 * the choice_item layout. The check-mark drawable of the row holding the current value is tinted
 * with the theme color, and every other row is tinted with unchecked_tint. Choosing a row passes
 * its entry value to the change listener and stores it if accepted. The dialog is kept in a field,
 * so a repeated click dismisses the previous one and detaching dismisses the open one.
 */
package reina.valera.gratis1909.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.preference.ListPreference;

import app.DimenIds;
import app.ColorIds;
import app.LayoutIds;
import app.StringIds;
import app.core.AppHelper;

public class ThemedListPreference extends ListPreference {
    private AlertDialog dialog;
    private final AppHelper settings = AppHelper.INSTANCE;

    public ThemedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The index comes from the dialog's entries list, so this requires entryValues to have at
     * least as many items as entries.
     */
    private void onItemChosen(CharSequence[] entryValues, DialogInterface dialogInterface, int selected) {
        if (callChangeListener(entryValues[selected].toString())) {
            setValue(entryValues[selected].toString());
        }
        dialogInterface.dismiss();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // If either array is null, no dialog is opened. Empty arrays are not rejected here.
        if (entries == null || entryValues == null) {
            return;
        }

        // The selected tint is looked up through AppHelper using the theme key passed in.
        final int selectedColor = settings.getThemeColor(context, "cfundiciViniese");
        final int uncheckedColor = ContextCompat.getColor(context, ColorIds.unchecked_tint);

        // Only the tinting uses this clamped index. The dialog's checked row below uses the
        // unclamped result, which can be -1.
        final int selected = Math.max(0, findIndexOfValue(getValue()));

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, LayoutIds.choice_item, entries)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused, and a new one is inflated only when none is
                // supplied.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.choice_item, parent, false);
                }

                CheckedTextView ctv = convertView.findViewById(android.R.id.text1);
                if(ctv != null) {
                    ctv.setText(getItem(position));

                    // The tint follows the value at the moment the dialog opened. It does not need
                    // to track later clicks, because choosing a row closes the dialog.
                    if(position == selected) {
                        TextViewCompat.setCompoundDrawableTintList(ctv, ColorStateList.valueOf(selectedColor));
                    } else {
                        TextViewCompat.setCompoundDrawableTintList(ctv, ColorStateList.valueOf(uncheckedColor));
                    }
                }

                return convertView;
            }
        };

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog temp = new AlertDialog.Builder(context, DimenIds.dialog_theme)
                    .setTitle(getTitle())
                    .setSingleChoiceItems(adapter, findIndexOfValue(getValue()),
                            (dialog, which) -> ThemedListPreference.this.onItemChosen(entryValues, dialog, which)
                    ).setNegativeButton(StringIds.cancel, null)
                    .setCancelable(true)
                    .create();

        dialog = temp;
        // The dialog is shown only while the activity is alive; otherwise it is built but not
        // shown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                temp.show();
                settings.styleDialog(context, temp);
            }
        }
        else {
            temp.show();
            settings.styleDialog(context, temp);
        }

        // Turns off the overscroll effect on the choice list, and is skipped when the dialog has
        // no list view.
        View list = temp.getListView();
        if(list != null) {
            // Adjust overscroll mode
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // The field is cleared only if the dialog was still showing when the preference was
        // detached.
        if (this.dialog != null && this.dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
