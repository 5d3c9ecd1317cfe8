// Stand-in for androidx.databinding:viewbinding (ViewBinding), which PowerMenu's generated bindings
// implement; the artifact is not served by the registries this build reaches.
package androidx.viewbinding;

import android.view.View;

/** A generated binding: the root view of the layout it was inflated from. */
public interface ViewBinding {
    View getRoot();
}
