// Stand-in for AndroidX View Binding's helper (androidx.databinding:viewbinding), which only Google's
// Maven repository serves. PowerMenu's generated binding classes look their views up with it.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
    private ViewBindings() {
    }

    /** The first view with this id among the root's children and their descendants (not the root itself). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) return (T) view;
        }
        return null;
    }
}
