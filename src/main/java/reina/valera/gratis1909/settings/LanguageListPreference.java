/*
 * List preference that opens its own single-choice dialog over getEntries(), drawn by
 * LanguagePickerAdapter with the language_item layout. Picking a row passes the matching entry
 * value to the change listener and, if accepted, stores it with setValueIndex. The created dialog
 * is published to ApartRecibio.activityRef as a weak reference. It is also kept in a field, so a
 * repeated click replaces it and detaching closes it.
 */
package reina.valera.gratis1909.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.lang.ref.WeakReference;

import app.DimenIds;
import app.LayoutIds;
import app.StringIds;
import app.adapters.LanguagePickerAdapter;
import app.core.AppHelper;

import reina.valera.gratis1909.ApartRecibio;

public class LanguageListPreference extends ListPreference {
    private AlertDialog dialog;
    private final AppHelper settings = AppHelper.INSTANCE;

    public LanguageListPreference(Context context) {
        super(context);
    }

    public LanguageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguageListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DimenIds.dialog_theme);

        // An earlier dialog is dismissed before the entries check, so a click on a preference with
        // no entries still closes one that is open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        CharSequence[] entries = getEntries();
        // Null or empty entries end the click without showing anything.
        if (entries == null || entries.length == 0) {
            return;
        }
        
        LanguagePickerAdapter adapter = new LanguagePickerAdapter(
            context, 
            LayoutIds.language_item,
            entries
        );
        // When the current value is not among the entry values, findIndexOfValue returns -1 and
        // the dialog opens with no row checked.
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selected) {
                CharSequence[] entryValues = getEntryValues();
                // Only accept an index that has a matching entry value
                if (entryValues != null && selected >= 0 && selected < entryValues.length) {
                    // setValueIndex(selected) stores entryValues[selected], so the listener sees
                    // the same value that will be saved.
                    if (callChangeListener(entryValues[selected].toString())) {
                        setValueIndex(selected);
                    }
                }
                // The dialog closes whether or not the listener accepted the choice.
                if(dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        });
        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog temp = builder.create();
        temp.setCancelable(true);
        temp.setTitle(context.getResources().getString(StringIds.language_title));
        // Because the reference is weak, storing the dialog here does not keep it alive after it
        // is gone.
        ApartRecibio.activityRef = new WeakReference<>(temp);

        // The dialog is stored before the activity check, so onDetached can dismiss it. A
        // finishing or destroyed activity gets a built but unshown dialog.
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
        // The field is cleared only if the dialog was still showing.
        if (this.dialog != null && this.dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
