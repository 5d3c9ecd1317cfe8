// Stand-in for com.facebook.FacebookSdk (Facebook SDK core): keeps the settings the app makes; no
// Facebook service is contacted.
package com.facebook;

public final class FacebookSdk {
    private static volatile boolean fullyInitialized;
    private static volatile boolean autoInitEnabled;
    private static volatile boolean autoLogAppEventsEnabled;
    private static volatile boolean advertiserIdCollectionEnabled;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return fullyInitialized;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    /**
     * This setter and the two below only store their flag, which nothing in this stub reads; in
     * the Facebook SDK these settings change what the SDK initializes, logs or collects.
     */
    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        autoLogAppEventsEnabled = flag;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIdCollectionEnabled = flag;
    }
}
