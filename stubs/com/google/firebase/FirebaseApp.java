// Stand-in for the Firebase app object (com.google.firebase.FirebaseApp), not served here.
// It holds the application context for the other Firebase stand-ins (FirebaseMessaging).
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static volatile FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default instance once; later calls return it. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    /** @throws IllegalStateException when initialize has not run in this process. */
    public static FirebaseApp getInstance() {
        FirebaseApp app = instance;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return app;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        Log.i("FirebaseApp", "data collection " + (enabled ? "enabled" : "disabled"));
    }
}
