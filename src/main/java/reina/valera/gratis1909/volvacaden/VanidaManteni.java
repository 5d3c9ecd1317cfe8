/*
 * A color-picker preference row. On bind it reads the persisted color and paints it into a round
 * preview. A click opens a dialog grid of swatches taken from the shared array
 * ApartRecibio.sampleIds. That array is filled lazily from a palette resource: opaque colors with
 * luminance below 0.6 are kept, near-duplicates are dropped, and the rest are ordered by hue
 * sector with grays last. A click while the array is empty starts a background build and shows a
 * wait toast, so a later click opens the dialog. Picking a swatch persists the color, stores six
 * colors shifted from it in the app preferences, repaints the preview and closes the dialog.
 */
package reina.valera.gratis1909.volvacaden;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ArrayIds;
import app.ColorIds;
import app.LayoutIds;
import app.StringIds;
import app.StyleIds;
import app.ViewIds;

import app.adapters.ColorSwatchAdapter;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;

public class VanidaManteni extends Preference {

    private final Context context;
    /**
     * Null until onBindViewHolder finds the preview view; updateBackground paints nothing while it
     * is null.
     */
    private View colorView;
    /**
     * The last dialog built, kept so that a new open or onDetached can dismiss it.
     */
    private AlertDialog colorDialog;
    /**
     * Set from the persisted value on each bind and replaced on a swatch click; it is also handed
     * to the swatch adapter when the dialog is built.
     */
    private int selectedColor;
    /**
     * Volatile because loadColors sets it on a worker thread while showColorDialog reads it on the
     * UI thread.
     */
    private volatile boolean loading = false;

    private final AppHelper helper = AppHelper.INSTANCE;

    public VanidaManteni(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The widget layout must contain the view with id color_preview that onBindViewHolder
        // looks up.
        setWidgetLayoutResource(LayoutIds.color_widget);
    }

    // Paints the preview circle with the selected color
    private void updateBackground() {
        if (colorView != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(selectedColor);
            colorView.setBackground(drawable);
        }
    }

    private void showColorDialog() {
        if (context == null) return;

        // The palette is still being built on another thread
        if (loading) {
            if (helper != null) {
                helper.showToast(context, context.getString(app.StringIds.please_wait), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            return;
        }

        // Palette not built yet: build it in the background
        if (ApartRecibio.sampleIds == null || ApartRecibio.sampleIds.length == 0) {
            new Thread(this::loadColorsInBackground).start();
            if (helper != null)
                helper.showToast(context, context.getString(app.StringIds.please_wait), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        // Grid of color swatches
        GridView gridView = new GridView(context);

        float density = context.getResources().getDisplayMetrics().density;
        // Density converts dp to pixels: at density 2.0 the column width is 112 px.
        int itemWidth = (int) (56 * density); // 56dp

        gridView.setColumnWidth(itemWidth);
        // AUTO_FIT derives the column count from the available width, and STRETCH_SPACING puts the
        // leftover width into the gaps rather than into the swatches.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_SPACING);

        // Add padding to edges
        int padding = (int) (8 * density);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setHorizontalSpacing(padding);
        gridView.setVerticalSpacing(padding);

        ColorSwatchAdapter adapter = new ColorSwatchAdapter(context, ApartRecibio.sampleIds, selectedColor);
        gridView.setAdapter(adapter);

        // Container to center GridView and add horizontal margins
        android.widget.FrameLayout container = new android.widget.FrameLayout(context);
        // At density 2.0 this is 30 px, giving margins of 30 px left and right, 15 px on top and 7
        // px at the bottom (30 / 4 in integer division).
        int horizontalMargin = (int) (15 * density); // 15dp for margins

        android.widget.FrameLayout.LayoutParams lp =
                new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(horizontalMargin, horizontalMargin / 2, horizontalMargin, horizontalMargin / 4);

        container.addView(gridView, lp);

        // Create Dialogue
        if (colorDialog != null && colorDialog.isShowing()) {
            colorDialog.dismiss();
        }

        final AlertDialog dialog = new AlertDialog.Builder(context, StyleIds.color_picker_dialog)
                .setTitle(getTitle())
                .setView(container)
                .setNegativeButton(StringIds.close, null)
                .setCancelable(true)
                .create();

        // Event handler selected color
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Checks the position against the array as it stands at click time before indexing
            // into it.
            if (ApartRecibio.sampleIds != null && position >= 0 && position < ApartRecibio.sampleIds.length) {
                selectedColor = ApartRecibio.sampleIds[position];

                // Derived theme colors
                int highlightColor = AppHelper.shiftColor(selectedColor, -150);
                int fontColor = AppHelper.shiftColor(selectedColor, 70);
                int lowlightColor = AppHelper.shiftColor(selectedColor, 170);
                int darkColor = AppHelper.shiftColor(selectedColor, -200);
                int whiteColor = AppHelper.shiftColor(selectedColor, -50);
                int yellowColor = AppHelper.shiftColor(selectedColor, -170);

                // Save to SharedPreferences
                SharedPreferences appSharedPrefs = helper.getPreferences(context);
                if (appSharedPrefs != null) {
                    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                    prefsEditor.putInt("cfundiciViniese", selectedColor);
                    prefsEditor.putInt("chonrareProferi", highlightColor);
                    prefsEditor.putInt("wdenuncWrah", fontColor);
                    prefsEditor.putInt("hhonrastFqob", lowlightColor);
                    prefsEditor.putInt("qmandareZdk", darkColor);
                    prefsEditor.putInt("fzjeEspina", whiteColor);
                    prefsEditor.putInt("emudaraEncier", yellowColor);
                    prefsEditor.apply();
                }

                // Update UI
                persistInt(selectedColor);
                updateBackground();
                callChangeListener(selectedColor);

                // Dismiss dialogue
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        colorDialog = dialog;
        // Showing a dialog on a finishing or destroyed activity fails, so it is shown only while
        // the activity is alive. The dialog is still kept in colorDialog in that case.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
                // Styling is applied only after show().
                helper.styleDialog(context, dialog);
            }
        } else {
            dialog.show();
            helper.styleDialog(context, dialog);
        }
    }

    private void loadColorsInBackground() {
        loadColors(context);
    }

    private void loadColors(Context ctx) {
        // A second caller returns at once while a build is already running.
        if (loading) return;

        if (ApartRecibio.sampleIds != null && ApartRecibio.sampleIds.length > 0) {
            return;
        }

        // A null context stores an empty array, which showColorDialog still treats as unbuilt.
        if (ctx == null) {
            ApartRecibio.sampleIds = new int[0];
            return;
        }

        loading = true;
        List<int[]> rawColors = new ArrayList<>();
        List<Integer> uniqueColors = new ArrayList<>();

        // 1. Collection and Filter
        TypedArray typedArray = ctx.getResources().obtainTypedArray(ArrayIds.palette_colors);
        try {
            int count = typedArray.length();
            for (int i = 0; i < count; i++) {
                try {
                    // A missing entry yields 0, whose alpha of 0 fails the filter; an entry that
                    // throws is simply skipped.
                    int color = typedArray.getColor(i, 0);
                    int alpha = Color.alpha(color);
                    double brightness = ColorUtils.calculateLuminance(color);
                    // Only fully opaque colors with luminance below 0.6 pass. For example, pure
                    // red (about 0.21) is kept and white (1.0) is dropped.
                    if (alpha == 255 && brightness < 0.6) {
                        rawColors.add(new int[]{color, (int) (brightness * 1000)});
                    }
                } catch (Exception e) { }
            }
        } finally {
            typedArray.recycle();
        }

        // 2. Deduplication
        for (int[] item : rawColors) {
            int c = item[0];
            boolean distinct = true;
            for (int existing : uniqueColors) {
                if (helper != null && helper.isSimilarColor(c, existing, 19.0)) {
                    distinct = false;
                    break;
                }
            }
            if (distinct) uniqueColors.add(c);
        }

        // 3. Sorting: near-gray colors last, the rest by hue sector, then from light to dark
        Collections.sort(uniqueColors, (color1, color2) -> {
            double[] lab1 = new double[3];
            double[] lab2 = new double[3];
            ColorUtils.colorToLAB(color1, lab1);
            ColorUtils.colorToLAB(color2, lab2);

            double l1 = lab1[0], a1 = lab1[1], b1 = lab1[2];
            double l2 = lab2[0], a2 = lab2[1], b2 = lab2[2];

            double chroma1 = Math.sqrt(a1 * a1 + b1 * b1);
            double chroma2 = Math.sqrt(a2 * a2 + b2 * b2);
            boolean gray1 = chroma1 < 15;
            boolean gray2 = chroma2 < 15;

            if (gray1 && !gray2) return 1;
            if (!gray1 && gray2) return -1;
            if (gray1) return Double.compare(l2, l1);

            double h1 = Math.atan2(b1, a1);
            double h2 = Math.atan2(b2, a2);
            if (h1 < 0) h1 += 2 * Math.PI;
            if (h2 < 0) h2 += 2 * Math.PI;

            final double sectorSize = Math.PI / 4.0;
            int sector1 = (int) (h1 / sectorSize);
            int sector2 = (int) (h2 / sectorSize);

            if (sector1 != sector2) return Integer.compare(sector1, sector2);

            return Double.compare(l2, l1);
        });

        // The static field is assigned only once the array is complete, and loading is cleared
        // afterwards.
        int[] finalIds = new int[uniqueColors.size()];
        for (int i = 0; i < uniqueColors.size(); i++) {
            finalIds[i] = uniqueColors.get(i);
        }
        ApartRecibio.sampleIds = finalIds;
        loading = false;
    }

    /**
     * Builds the palette synchronously on the caller's thread, so other code can have it ready
     * before the first click.
     */
    public void ensureColorsLoaded(Context ctx) {
        if (ApartRecibio.sampleIds != null && ApartRecibio.sampleIds.length != 0) {
            return;
        }
        loadColors(ctx);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The preview view is looked up again on every bind because view holders are reused.
        colorView = holder.findViewById(ViewIds.color_preview);

        if (context == null) return;

        // The color resource is the fallback when nothing has been persisted yet.
        @ColorInt int savedColor = ContextCompat.getColor(context, ColorIds.default_color);
        selectedColor = getPersistedInt(savedColor);
        updateBackground();
    }

    @Override
    protected void onClick() {
        showColorDialog();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        if (colorDialog != null && colorDialog.isShowing()) {
            colorDialog.dismiss();
            colorDialog = null;
        }
    }
}
