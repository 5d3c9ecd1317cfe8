// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): events are
// written to the Android log while collection is enabled; nothing leaves the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static volatile FirebaseAnalytics instance;
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) instance = new FirebaseAnalytics();
            }
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Held in memory only, so each process starts enabled again, whereas the SDK keeps this
        // setting across app launches.
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "event " + name + " " + (params == null ? "{}" : params.toString()));
        }
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";

        protected Event() {
        }
    }

    public static class Param {
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";

        protected Param() {
        }
    }
}
