// Stand-in for the Firebase app object (com.google.firebase.FirebaseApp), which the code names
// analytics.Telemetry: initialize(Context) = initializeApp, setEnabled = setDataCollectionDefaultEnabled.
// It holds the application context for the other Firebase stand-ins (FirebaseMessaging).
package analytics;

import android.content.Context;
import android.util.Log;

public class Telemetry {
    private static volatile Telemetry instance;
    private final Context applicationContext;

    private Telemetry(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default instance once; later calls return it. */
    public static synchronized Telemetry initialize(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Telemetry(app != null ? app : context);
        }
        return instance;
    }

    /** @throws IllegalStateException when initialize has not run in this process. */
    public static Telemetry getInstance() {
        Telemetry app = instance;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return app;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setEnabled(boolean enabled) {
        Log.i("FirebaseApp", "data collection " + (enabled ? "enabled" : "disabled"));
    }
}
