/*
 * Grid layout manager that sets its span count on every layout pass by dividing the usable width
 * by the columns value, so that value works as a divisor, not as a count.
 */
package reina.valera.gratis1909.settings;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {
    private final int columns;

    public AutoFitGridLayoutManager(Context context, int columns) {
        super(context, 1);
        this.columns = columns;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && columns > 0) {
            // For example, a width of 1080 with columns set to 300 gives 3 spans. A width smaller
            // than columns gives 0, which is raised to 1.
            int span = width / columns;
            if (span <= 0) span = 1;
            setSpanCount(span);
        }
        super.onLayoutChildren(recycler, state);
    }
}
