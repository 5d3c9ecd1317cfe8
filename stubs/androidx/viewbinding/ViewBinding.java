// Stand-in for AndroidX View Binding's runtime interface (androidx.databinding:viewbinding), which only
// Google's Maven repository serves. PowerMenu's generated binding classes implement it.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
