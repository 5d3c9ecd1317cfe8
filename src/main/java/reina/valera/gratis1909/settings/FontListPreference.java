/*
 * List preference that opens its own single-choice font dialog. The names and values come from the
 * font_names and font_values array resources, and FontChoiceAdapter draws the rows. Choosing a row
 * passes the matching value through the change listener and stores it if accepted. The dialog is
 * kept in a field, so a repeated click replaces it and detaching closes it.
 */
package reina.valera.gratis1909.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.ArrayIds;
import app.StringIds;
import app.DimenIds;
import app.adapters.FontChoiceAdapter;
import app.core.AppHelper;

public class FontListPreference extends ListPreference {
    private AlertDialog dialog;
    private final AppHelper settings = AppHelper.INSTANCE;

    public FontListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The index is checked against valueRow, so a name list longer than the value list cannot read
     * out of range. The value is stored only if the listener accepts it, and the dialog is
     * dismissed either way.
     */
    private void onItemChosen(String[] valueRow, DialogInterface dialogInterface, int selected) {
        if (selected >= 0 && selected < valueRow.length && callChangeListener(valueRow[selected])) {
            setValue(valueRow[selected]);
        }
        dialogInterface.dismiss();
    }

    @Override
    protected void onClick() {
        Context context = getContext();

        String[] nameRow = context.getResources().getStringArray(ArrayIds.font_names);
        String[] valueRow = context.getResources().getStringArray(ArrayIds.font_values);
        // If either array resource is empty, no dialog is opened.
        if (nameRow.length == 0 || valueRow.length == 0) {
            return;
        }

        // findIndexOfValue searches the preference's own entry values, not font_values. When it
        // finds no match it returns -1, which is clamped to 0 so the first row shows as checked.
        final int selected = Math.max(0, findIndexOfValue(getValue()));

        FontChoiceAdapter entryChanges = new FontChoiceAdapter(context, nameRow, valueRow, selected);

        // Any dialog from an earlier click is closed before a new one is built.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog temp = new AlertDialog.Builder(context, DimenIds.dialog_theme)
                .setTitle(StringIds.font_title)
                .setSingleChoiceItems(entryChanges, selected,
                        (dialog, which) -> FontListPreference.this.onItemChosen(valueRow, dialog, which)
                ).setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();

        // The dialog is stored before the activity check so that onDetached can find it. If the
        // activity is finishing or destroyed, the dialog is built but never shown.
        dialog = temp;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            temp.show();
            settings.styleDialog(context, temp);
        }
        else {
            temp.show();
            settings.styleDialog(context, temp);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // The field is cleared only when the dialog was showing; a dismissed dialog stays
        // referenced.
        if (this.dialog != null && this.dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
