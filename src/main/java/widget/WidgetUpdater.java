package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads.ProgressWidgetUpdater;

/**
 * Brings what the app shows outside itself up to date after the text version, the subscription or
 * the reading position changed: every home-screen widget of this app is asked to redraw, and the
 * reading progress of the last book is published again.
 */
public final class WidgetUpdater {

    private WidgetUpdater() {
    }

    public static void update(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
            if (manager != null) {
                for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
                    if (info.provider == null || !appContext.getPackageName().equals(info.provider.getPackageName())) {
                        continue;
                    }
                    int[] ids = manager.getAppWidgetIds(info.provider);
                    if (ids == null || ids.length == 0) {
                        continue;
                    }
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.setComponent(info.provider);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    appContext.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        ProgressWidgetUpdater.INSTANCE.scheduleProgressUpdate(appContext);
    }

    /** Same as update. */
    public static void refresh(Context context) {
        update(context);
    }
}
