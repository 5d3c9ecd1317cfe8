/*
 * Supplies a list or grid with one swatch per int color: each row paints an oval GradientDrawable
 * in that color and shows a check mark on the row whose color equals the selectedColor given to
 * the constructor. A null context falls back to ApartRecibio.getAppContext(). A null array is
 * replaced by an empty one, so getCount then returns 0.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.LayoutIds;
import app.ViewIds;

import reina.valera.gratis1909.ApartRecibio;

public class ColorSwatchAdapter extends BaseAdapter {

    private final Context context;
    private final int[] colors;
    /**
     * Compared by exact int value, alpha bits included, so a swatch is marked only on a full
     * match; nothing in this class changes it after construction.
     */
    private int selectedColor;

    public ColorSwatchAdapter(Context ctx, int[] colors, int selectedColor) {
        this.context = ctx == null ? ApartRecibio.getAppContext() : ctx;
        this.colors = colors == null ? new int[0] : colors;
        this.selectedColor = selectedColor;
    }

    @Override
    public int getCount() {
        return colors != null ? colors.length : 0;
    }

    @Override
    public Object getItem(int position) {
        if (colors == null || position < 0 || position >= colors.length) {
            // An out-of-range position yields the boxed Integer 0 rather than throwing.
            return 0;
        }
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (context == null) {
            return convertView;
        }

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(LayoutIds.item_color_swatch, parent, false);
        }

        ImageView circle = v.findViewById(ViewIds.color_circle);
        ImageView check = v.findViewById(ViewIds.check_mark);

        if (colors == null || position < 0 || position >= colors.length) {
            return v;
        }

        int color = colors[position];

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);

        circle.setBackground(drawable);

        // Both branches set the visibility, so a recycled row that was checked before is cleared.
        if (color == selectedColor) {
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.GONE);
        }

        return v;
    }
}
