/*
 * Wraps one given container view as a RecyclerView list with zero or one item, so it can be shown
 * or hidden in the list through setVisible with insert or remove notifications.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SingleViewAdapter extends RecyclerView.Adapter {

    private final View container;
    private boolean visible = true;

    public SingleViewAdapter(View container) {
        this.container = container;
    }

    public void bindHolder(@NonNull SingleViewHolder holder, int position) {
        // No dynamic binding needed
    }

    @NonNull
    @Override
    public SingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Gives the view full width and its own height; the same container instance is wrapped
        // each time a holder is created.
        container.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new SingleViewHolder(container);
    }

    public void setVisible(boolean visible) {
        // Notifies only on an actual change, so repeated calls with the same value don't signal an
        // insert or removal that getItemCount would not match.
        if (this.visible != visible) {
            this.visible = visible;
            if (visible)
                notifyItemInserted(0);
            else
                notifyItemRemoved(0);
        }
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((SingleViewHolder) holder, position);
    }

    public static class SingleViewHolder extends RecyclerView.ViewHolder {
        SingleViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
