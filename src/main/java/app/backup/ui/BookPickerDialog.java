/*
 * Shows a dialog listing the books from VerseRepository.loadBooks in a grid for the user to choose
 * one. It finds the hosting MuchosAlguna activity by unwrapping the context and builds a themed
 * Dialog around the inflated layout. A tap on a book stores its id under "lastBook" in the shared
 * preferences, marks it selected in the ThemeItemAdapter, passes its id and name to the host
 * through setBook, and closes the dialog. When someId is positive, the grid is scrolled near that
 * entry shortly after the dialog is shown. Dismissing the dialog cancels that pending scroll and
 * detaches the adapter.
 */
package app.backup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import app.adapters.ThemeItemAdapter;

import reina.valera.gratis1909.allibjs.MuchosAlguna;

import app.model.Verse;

import app.core.AppHelper;
import app.core.VerseRepository;

public enum BookPickerDialog {
    INSTANCE;

    /** Same object as INSTANCE, under the name other classes use. */
    public static final BookPickerDialog instance = INSTANCE;
    public void showBookPicker(Context context, int someId) {
        if (context == null) return;

        // Busca la actividad que aloja el diálogo
        Context base = context;
        // Unwraps until a MuchosAlguna is reached or the context is no longer a ContextWrapper. An
        // AppCompatActivity is itself a ContextWrapper, so any activity that is not a MuchosAlguna
        // is passed through here rather than stopping the loop.
        while (base instanceof ContextWrapper && !(base instanceof MuchosAlguna)) {
            base = ((ContextWrapper) base).getBaseContext();
        }

        // Past this check, base can only be a MuchosAlguna, because every other ContextWrapper was
        // unwrapped above. That is why the cast on the next line succeeds; any other context ends
        // the call with no dialog.
        if (!(base instanceof AppCompatActivity)) return;

        final MuchosAlguna host = (MuchosAlguna) base;

        final AppHelper helper = AppHelper.INSTANCE;
        final ArrayList<Verse> items = VerseRepository.INSTANCE.loadBooks(context, "racusadSobacos");

        SharedPreferences localPrefs = helper.getPreferences(context.getApplicationContext());

        final Dialog dialog = new Dialog(context, DimenIds.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LinearLayout content = (LinearLayout) LayoutInflater.from(context)
                .inflate(LayoutIds.dialog_book_picker, null);

        final float newHeight = 4000.0f;
        // The minimum height is scaled by font density, so it changes with the user's text size:
        // at scaledDensity 2.0 it is 4000 / 2.0 = 2000 px.
        content.setMinimumHeight((int) (newHeight / context.getResources().getDisplayMetrics().scaledDensity));
        dialog.setContentView(content);

        int fgColor = helper.getThemeColor(context, "cfundiciViniese");

        TextView titleDialog = content.findViewById(ViewIds.title);
        if (titleDialog != null) {
            titleDialog.setTextColor(fgColor);

            final Drawable background = titleDialog.getBackground();
            if (background instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) background;
                Drawable patita = layerDrawable.getDrawable(0);
                if (patita instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) patita;
                    float density = context.getResources().getDisplayMetrics().density;
                    // Half a dp of stroke, truncated to whole pixels. At density 3.0 this gives 1
                    // px, but at density 1.0 the cast turns 0.5 into 0.
                    int strokeWidthInPixels = (int) (0.5f * density);
                    gradientDrawable.setStroke(strokeWidthInPixels, fgColor);
                }
            }
        }

        RecyclerView grid = content.findViewById(ViewIds.recycler_books);
        final int screenOrientation = context.getResources().getConfiguration().orientation;

        // Two columns in landscape and one in any other orientation, including undefined.
        int cols = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
        grid.setLayoutManager(new GridLayoutManager(context, cols));

        helper.tintRecyclerView(grid, fgColor);

        final ThemeItemAdapter adapter = new ThemeItemAdapter(context, items);
        // Nothing happens if the adapter reports a null book. Otherwise the choice is saved before
        // the host is told, so "lastBook" is already updated when setBook runs.
        adapter.setListener((position, libroSeleccionado) -> {
            if (libroSeleccionado != null) {
                final int bookVal = libroSeleccionado.getId();
                final String book_name2 = libroSeleccionado.getName();

                if (localPrefs != null) {
                    SharedPreferences.Editor editor = localPrefs.edit();
                    editor.putInt("lastBook", bookVal);
                    editor.apply();
                }

                adapter.setSelectedId(bookVal);
                host.setBook(bookVal, book_name2);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });


        grid.setAdapter(adapter);

        final int finalSomeId = someId;
        final Runnable restorePosition = () -> {
            GridLayoutManager layoutManager = (GridLayoutManager) grid.getLayoutManager();
            if (layoutManager != null) {
                // Scrolls so the target sits about two rows below the top, clamped at 0. For
                // example, someId 5 gives position 3 and someId 1 gives position 0. someId is used
                // both as the selected id and as an adapter position.
                int offsetPosition = Math.max(0, finalSomeId - 2);
                layoutManager.scrollToPositionWithOffset(offsetPosition, 0);
            }
        };

        if (someId > 0) {
            adapter.setSelectedId(someId);
            // Posted with a delay, so it runs on the message queue after dialog.show() at the end
            // of this method rather than before the dialog exists on screen.
            grid.postDelayed(restorePosition, 150);
        }

        dialog.setOnDismissListener(dialogInterface -> {
            // If the dialog closes within the 150 ms, this removes the pending scroll so it cannot
            // touch a grid whose adapter was just cleared.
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

        // The dialog is not shown on a host that is already finishing. Everything above is still
        // built in that case but never displayed.
        if (!host.isFinishing()) {
            dialog.show();
        }
    }
}
