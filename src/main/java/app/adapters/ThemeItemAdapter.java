/*
 * Binds a RecyclerView list of Verse entries showing each name, and draws the entry whose id
 * equals selectedId with the selected background, icon and text color. Selection is kept as an id,
 * with -1 meaning none, so setSelectedId finds the old and new rows by linear search and refreshes
 * only those. setItems and setTypeface rebind everything. Taps on non-null entries are reported
 * with position and Verse through OnItemClickListener.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.ColorIds;
import app.DrawableIds;
import app.LayoutIds;
import app.ViewIds;

import app.model.Verse;

import app.core.AppHelper;

public class ThemeItemAdapter extends RecyclerView.Adapter {

    /**
     * Raw list expected to hold Verse or null elements; the casts in indexOfId, bindItem and the
     * click handler rely on that.
     */
    private ArrayList items;
    private OnItemClickListener listener;
    /**
     * -1 means none; setSelectedId skips the row lookup for it.
     */
    private long selectedId = -1;

    private Typeface typeface;
    private final Context context;
    private final Drawable selectedBackground;
    private final Drawable normalBackground;
    private final Drawable selectedIcon;
    private final Drawable normalIcon;

    private final int selectedTextColor;
    private final int normalTextColor;

    public interface OnItemClickListener {
        void onItemClick(int position, Verse item);
    }

    @SuppressWarnings("unchecked")
    public ThemeItemAdapter(Context context, ArrayList items) {
        AppHelper helper = AppHelper.instance;

        this.context = context;
        this.items = items;
        this.typeface = helper.loadTypeface(context);

        int iconColor = helper.getColorPref(context, "cfundiciViniese");
        int strokeColor = helper.getColorPref(context, "hhonrastFqob");

        this.selectedBackground = ContextCompat.getDrawable(context, DrawableIds.item_background_selected);
        this.normalBackground = ContextCompat.getDrawable(context, DrawableIds.item_background);

        this.selectedIcon = ContextCompat.getDrawable(context, DrawableIds.item_icon_selected);
        this.normalIcon = ContextCompat.getDrawable(context, DrawableIds.item_icon);

        this.selectedTextColor = ContextCompat.getColor(context, ColorIds.text_selected);
        this.normalTextColor = ContextCompat.getColor(context, ColorIds.text_normal);

        if (normalIcon != null) {
            // mutate() gives this drawable its own state before tinting, so the tint does not
            // reach other users of the same resource.
            normalIcon.mutate().setTint(iconColor);
        }

        if (selectedBackground instanceof LayerDrawable) {
            // Only a LayerDrawable whose first layer is a GradientDrawable is recolored; any other
            // kind of resource is used unchanged.
            LayerDrawable layerDrawable = (LayerDrawable) selectedBackground.mutate();
            Drawable drawable = layerDrawable.getDrawable(0);

            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                gradientDrawable.setColor(iconColor);
                // The stroke is one dp in whole pixels: density 2.75 gives (int) 2.75 = 2 px, and
                // a density below 1 gives 0.
                gradientDrawable.setStroke(
                        (int) (1 * context.getResources().getDisplayMetrics().density),
                        strokeColor
                );
            }
        }
    }

    /**
     * Replaces the list reference and rebinds all rows; the selected id is kept, so the new list's
     * entry with that id shows as selected.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedId(long selectedId) {
        long oldSelectedId = this.selectedId;
        this.selectedId = selectedId;

        // The old id is saved before being overwritten so both the deselected and the newly
        // selected rows are refreshed; if either id is not in the list, its refresh is skipped.
        if (oldSelectedId != -1) {
            int oldIndex = indexOfId(oldSelectedId);
            if (oldIndex != -1) {
                notifyItemChanged(oldIndex);
            }
        }

        if (selectedId != -1) {
            int newIndex = indexOfId(selectedId);
            if (newIndex != -1) {
                notifyItemChanged(newIndex);
            }
        }
    }

    private int indexOfId(long id) {
        // Linear scan returning the first match, or -1 when absent; null entries are skipped, and
        // items itself must not be null here.
        for (int i = 0; i < items.size(); i++) {
            Object entry = items.get(i);
            if (entry != null && ((Verse) entry).getId() == id) {
                return i;
            }
        }

        return -1;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.item_theme, parent, false);
        return new ItemHolder(view);
    }

    public void bindItem(@NonNull ItemHolder holder, int position) {
        // A null entry is shown as an empty, unselected row.
        Verse item = (Verse) items.get(position);
        if (item == null) {
            holder.label.setText(null);
            holder.itemView.setContentDescription(null);
            holder.root.setBackground(normalBackground);
            holder.icon.setImageDrawable(normalIcon);
            holder.label.setTextColor(normalTextColor);
            return;
        }

        String text = item.getName();
        holder.label.setText(text);

        holder.itemView.setContentDescription(text);

        // Both branches set the background, icon and text color so recycled rows never keep the
        // previous state.
        if (item.getId() == selectedId) {
            holder.root.setBackground(selectedBackground);
            holder.icon.setImageDrawable(selectedIcon);
            holder.label.setTextColor(selectedTextColor);
        } else {
            holder.root.setBackground(normalBackground);
            holder.icon.setImageDrawable(normalIcon);
            holder.label.setTextColor(normalTextColor);
        }

        // Reapplies the typeface only when it differs from the one this holder last got; the
        // null-entry path above returns before this, leaving the holder's typeface as it was.
        if (typeface != null && !typeface.equals(holder.cachedTypeface)) {
            holder.label.setTypeface(typeface);
            holder.cachedTypeface = typeface;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout root;
        public TextView label;
        public ImageView icon;

        private Typeface cachedTypeface;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);

            // The inflated root must be a ConstraintLayout for this cast; its background is what
            // marks selection.
            root = (ConstraintLayout) itemView;
            label = itemView.findViewById(ViewIds.item_text);
            icon = itemView.findViewById(ViewIds.item_icon);

            itemView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            if (listener != null) {
                int position = getBindingAdapterPosition();

                // Taps while the holder has no bound position, for example during an update, are
                // ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                Verse item = (Verse) items.get(position);

                // Null entries are shown but never reported to the listener.
                if (item != null) {
                    listener.onItemClick(position, item);
                }
            }
        }
    }
}
