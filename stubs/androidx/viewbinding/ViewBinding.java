// Stand-in for androidx.viewbinding.ViewBinding (AndroidX view binding runtime, not served here), which the
// PowerMenu library's generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
