/*
 * Binds a RecyclerView grid of Integer values, drawing the cell whose value matches the selection
 * with a tinted background and the selected text color. Taps report the position and value through
 * OnSelectListener, and the list may be shuffled at construction.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.ColorIds;
import app.DrawableIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;

/**
 * Grid of Integer values with selection tracked by value, where -1 or any value ≤ 0 means none.
 * setSelectedValue refreshes the rows that hold the old and new values, wherever they are.
 */
public class NumberGridAdapter extends RecyclerView.Adapter {

    /**
     * Raw list expected to hold Integer elements; bindNumber and the click handler cast each
     * element to Integer.
     */
    private ArrayList items;
    private OnSelectListener listener;

    private Typeface typeface;
    private final Context context;
    private final Drawable selectedBackground;
    private final Drawable normalBackground;

    private final int normalTextColor;
    private final int selectedTextColor;

    private int selectedValue = -1;

    public interface OnSelectListener {
        void onSelected(int index, int value);
    }

    @SuppressWarnings("unchecked")
    public NumberGridAdapter(Context context, ArrayList items) {
        AppHelper helper = AppHelper.instance;

        this.context = context;
        this.items = items;
        this.typeface = helper.loadTypeface(context);

        if (ApartRecibio.shuffleEnabled && !ApartRecibio.shuffleSuppressed) {
            // Shuffles the list passed in, not a copy, so the caller sees the new order; this runs
            // only when ApartRecibio.shuffleEnabled is set and shuffleSuppressed is not.
            Collections.shuffle(this.items);
        }

        int iconColor = helper.getColorPref(context, "cfundiciViniese");

        this.selectedBackground = ContextCompat.getDrawable(context, DrawableIds.number_background_selected);
        this.normalBackground = ContextCompat.getDrawable(context, DrawableIds.number_background);

        this.normalTextColor = ContextCompat.getColor(context, ColorIds.text_normal);
        this.selectedTextColor = ContextCompat.getColor(context, ColorIds.text_selected);

        if (this.selectedBackground != null) {
            // Only the selected background takes the color from the "cfundiciViniese" preference;
            // the normal one is used as loaded.
            selectedBackground.setTint(iconColor);
        }
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void bindNumber(@NonNull NumberHolder holder, int position) {
        Integer item = (Integer) items.get(position);
        if (item == null) {
            return;
        }

        String text = String.valueOf(item);
        holder.label.setText(text);

        holder.itemView.setContentDescription(
                context.getString(StringIds.number_description) + " " + text
        );

        // Compares by value after unboxing. Both branches set the background and text color, so a
        // recycled cell never keeps the other state.
        if (item == selectedValue) {
            holder.label.setBackground(selectedBackground);
            holder.label.setTextColor(selectedTextColor);
        } else {
            holder.label.setBackground(normalBackground);
            holder.label.setTextColor(normalTextColor);
        }

        // The typeface is not reapplied when the holder already shows this one; after setTypeface
        // supplies a new object, every cell gets it on rebind.
        if (typeface != null && !typeface.equals(holder.cachedTypeface)) {
            holder.label.setTypeface(typeface);
            holder.cachedTypeface = typeface;
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public NumberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(LayoutIds.item_number, parent, false);

        return new NumberHolder(view);
    }

    public void setSelectedValue(int value) {
        int oldIndex = -1;
        int newIndex = -1;

        // Changing the selection from 3 to 5 refreshes the rows holding 3 and 5. Values ≤ 0 have no
        // row to refresh.
        if (selectedValue > 0) {
            // indexOf boxes the int and matches by equals, returning the first occurrence only, so
            // with duplicate values just the first such cell is refreshed.
            oldIndex = items.indexOf(selectedValue);
        }

        if (value > 0) {
            newIndex = items.indexOf(value);
        }

        // The new value is stored before notifying so the rebinds it triggers draw the new state.
        selectedValue = value;

        if (oldIndex >= 0 && oldIndex < items.size()) {
            notifyItemChanged(oldIndex);
        }

        if (newIndex >= 0 && newIndex < items.size()) {
            notifyItemChanged(newIndex);
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        // A full refresh is used because every cell's text depends on the typeface.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindNumber((NumberHolder) holder, position);
    }

    public class NumberHolder extends RecyclerView.ViewHolder {
        public TextView label;
        private Typeface cachedTypeface;

        public NumberHolder(@NonNull View itemView) {
            super(itemView);

            label = itemView.findViewById(ViewIds.number_text);
            itemView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            if (listener != null) {
                // NO_POSITION occurs while the holder is not bound to an adapter position, for
                // example during a removal; such taps are ignored.
                int position = getBindingAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    listener.onSelected(
                            position,
                            (Integer) items.get(position)
                    );
                }
            }
        }
    }
}
