/*
 * Shows a grid of numbers from 1 to the chapter count of book someId, titled with the capNumber
 * text, for the user to choose one. The host must be an AppCompatActivity that implements
 * ChapterSelectionListener; otherwise nothing is shown. The last choice is remembered in the
 * shared preferences under "last" + capNumber. When such a value exists, it is re-selected and
 * scrolled into view shortly after the dialog opens. A tap saves the value, marks it selected,
 * tells the listener through onChapterSelected and closes the dialog. Dismissing the dialog
 * cancels any pending scroll and detaches the adapter.
 */
package app.backup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.DimenIds;
import app.LayoutIds;
import app.ViewIds;

import app.adapters.NumberGridAdapter;

import reina.valera.gratis1909.settings.AutoFitGridLayoutManager;

import app.model.Verse;

import app.core.AppHelper;
import app.core.VerseRepository;

public enum VerseDialog {
    INSTANCE;

    public void showVersePicker(Context context, final int someId, String capNumber) {
        if (context == null) return;

        // Busca la actividad que aloja el diálogo y recibe la selección
        Context base = context;
        // Unwrapping stops only at a context that is both a ChapterSelectionListener and an
        // AppCompatActivity.
        while (base instanceof ContextWrapper && !(base instanceof listeners.ChapterSelectionListener && base instanceof AppCompatActivity)) {
            base = ((ContextWrapper) base).getBaseContext();
        }

        if (!(base instanceof listeners.ChapterSelectionListener) || !(base instanceof AppCompatActivity)) return;

        final listeners.ChapterSelectionListener listener = (listeners.ChapterSelectionListener) base;
        final AppCompatActivity activity = (AppCompatActivity) base;

        final AppHelper helper = AppHelper.INSTANCE;
        // If the book lookup fails, the count stays 0 and the loop below adds nothing, so the
        // dialog opens with an empty grid.
        int verseCount = 0;
        Verse testTitle = VerseRepository.INSTANCE.getBookInfo(context, someId);
        if (testTitle != null) {
            verseCount = testTitle.getChapterCount();
        }

        final ArrayList<Integer> numbers = new ArrayList<>();
        // The numbers start at 1, so a count of 3 gives [1, 2, 3].
        for (int j = 1; j <= verseCount; j++) {
            numbers.add(j);
        }

        SharedPreferences localPrefs = helper.getPreferences(context.getApplicationContext());
        String localLasts = null;
        if (localPrefs != null) {
            // The key is built by string concatenation: capNumber "X" gives "lastX", and a null
            // capNumber gives "lastnull".
            localLasts = localPrefs.getString("last" + capNumber, null);
        }

        final Dialog dialog = new Dialog(context, DimenIds.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LinearLayout content = (LinearLayout) LayoutInflater.from(context)
                .inflate(LayoutIds.dialog_verse_picker, null);

        final float newHeight = 4000.0f;
        // At scaledDensity 2.0 the minimum height is 4000 / 2.0 = 2000 px.
        content.setMinimumHeight((int) (newHeight / context.getResources().getDisplayMetrics().scaledDensity));
        dialog.setContentView(content);

        int fgColor = helper.getThemeColor(context, "cfundiciViniese");

        TextView title2 = content.findViewById(ViewIds.title);
        if (title2 != null) {
            title2.setText(capNumber);
            title2.setTextColor(fgColor);
            final Drawable background = title2.getBackground();
            if (background instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) background;
                Drawable patita = layerDrawable.getDrawable(0);
                if (patita instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) patita;
                    float density = context.getResources().getDisplayMetrics().density;
                    int strokeWidthInPixels = (int) (0.5f * density);
                    gradientDrawable.setStroke(strokeWidthInPixels, fgColor);
                }
            }
        }
        RecyclerView grid = content.findViewById(ViewIds.recycler_numbers);

        // Obtener padding
        final int paddingBase = context.getResources().getDimensionPixelSize(LayoutIds.grid_item_size);

        // The pixel size of the grid_item_size dimension is passed straight to the
        // AutoFitGridLayoutManager constructor.
        AutoFitGridLayoutManager gridManager = new AutoFitGridLayoutManager(context, paddingBase);
        grid.setLayoutManager(gridManager);

        helper.tintRecyclerView(grid, fgColor);

        final NumberGridAdapter adapter = new NumberGridAdapter(context, numbers);
        adapter.setListener((view, position) -> {
            if (localPrefs != null) {
                SharedPreferences.Editor editor = localPrefs.edit();
                // The value is stored as a string, which is why the restore step below parses it.
                editor.putString("last" + capNumber, String.valueOf(position));
                editor.apply();
            }
            adapter.setSelectedValue(position);
            // The listener gets the same value that was saved, before the dialog closes.
            listener.onChapterSelected(position);
            // onDismiss general se encargará de limpiar
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        grid.setAdapter(adapter);
        final String savedValue = localLasts;
        final Runnable restorePosition = () -> {
            GridLayoutManager layoutManager = (GridLayoutManager) grid.getLayoutManager();
            if (layoutManager != null && savedValue != null) {
                // The selection is set here as well as the scroll. If helper.parseInt yields 5,
                // item 5 is marked and the grid scrolls to index 4.
                int savedPos = helper.parseInt(savedValue, 1);
                adapter.setSelectedValue(savedPos);
                int offsetPosition = Math.max(0, savedPos - 1);
                layoutManager.scrollToPositionWithOffset(offsetPosition, 0);
            }
        };

        if (savedValue != null) {
            // The delay makes the restore run after dialog.show() at the end of this method. No
            // scroll is posted when no value was saved.
            grid.postDelayed(restorePosition, 150);
        }

        dialog.setOnDismissListener(dialogInterface -> {
            // A dismiss within the 150 ms removes the pending restore, so it never runs against
            // the detached grid.
            grid.removeCallbacks(restorePosition);
            grid.setAdapter(null);
        });

        ImageView btnClose1 = content.findViewById(ViewIds.btn_close);
        btnClose1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // Nothing is shown if the host activity is already finishing, even though the dialog has
        // been fully built.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
