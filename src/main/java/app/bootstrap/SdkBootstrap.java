/*
 * Static entry points that pass a caller's application context to one shared SdkInitializer and
 * ask it whether initialization already ran.
 */
package app.bootstrap;

import android.content.Context;

/**
 * Entry point that triggers the one-time SDK initialization.
 */
public abstract class SdkBootstrap {

    private static SdkInitializer initializer = new SdkInitializer();

    public static void init(Context context) {
        initializer.initialize(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return initializer.isInitialized();
    }
}
