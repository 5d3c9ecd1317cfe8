package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.LayoutIds;
import app.ViewIds;

import app.core.IconLabel;

import com.skydoves.powermenu.MenuBaseAdapter;

/**
 * Shows one IconLabel per row as an icon and a label. The row is filled here, then handed to
 * MenuBaseAdapter.getView, and its result is what the list shows.
 */
public class IconTextAdapter extends MenuBaseAdapter<IconLabel> {
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        IconTextHolder holder;

        // Only newly inflated rows look up their views. A recycled row already carries its
        // IconTextHolder as its tag.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the AdapterView adds the row itself.
            convertView = inflater.inflate(LayoutIds.item_icon_text, parent, false);

            holder = new IconTextHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconTextHolder) convertView.getTag();
        }

        IconLabel item = (IconLabel) getItem(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.label.setText(item.getLabel());

        return super.getView(position, convertView, parent);
    }

    // Static holder class to cache UI references
    static class IconTextHolder {
        ImageView icon;
        TextView  label;

        IconTextHolder(View view) {
            icon  = view.findViewById(ViewIds.icon);
            label = view.findViewById(ViewIds.label);
        }
    }
}
