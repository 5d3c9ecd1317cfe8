// Stand-in for com.google.android.ump.UserMessagingPlatform (UMP consent), which the code names
// consent.ConsentPlatform. One ConsentInfo per process; the consent form is never required, so it
// is never shown and the listener hears a dismissal without error.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentPlatform {
    private static final ConsentInfo INFO = new ConsentInfo();

    private ConsentPlatform() {
    }

    public static ConsentInfo getConsentInfo(Context context) {
        return INFO;
    }

    public static void loadAndShowFormIfRequired(Activity activity, ConsentDialog.OnDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDismissed(null));
    }
}
