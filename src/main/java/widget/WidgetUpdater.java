package widget;

import android.content.Context;

import app.ads.ProgressWidgetUpdater;

/**
 * Brings what the app shows outside itself up to date after the text version, the subscription or
 * the reading position changed: the reading progress of the last book is published again.
 */
public final class WidgetUpdater {

    private WidgetUpdater() {
    }

    public static void update(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ProgressWidgetUpdater.INSTANCE.scheduleProgressUpdate(appContext);
    }

    /** Same as update. */
    public static void refresh(Context context) {
        update(context);
    }
}
