/*
 * Decides from a preference whether a launcher shortcut to the splash screen is wanted, and
 * requests one. On Android 8 and later, pin support is checked on a background thread, then the
 * pinned shortcut is built and requested on the main thread if the activity is still alive. Older
 * versions broadcast the legacy install-shortcut intent instead. Either path stores the app
 * version under "shorcutInstalled" and logs an analytics event once the request goes out.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.StringIds;
import app.IconIds;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.splash.SplashActivity;

import app.core.AppHelper;
import app.core.AnalyticsLogger;

public enum ShortcutCreator {
    INSTANCE;
    /** Same object as INSTANCE, under the name other classes use. */
    public static final ShortcutCreator instance = INSTANCE;

    /**
     * Enabled only when the stored "shortcut" value is 1. When unset, the defaultShortcut string
     * is used with 1 as its parse default; missing prefs count as enabled and a missing context as
     * disabled.
     */
    public boolean isShortcutEnabled(Context context) {
        if (context == null) {
            context = ApartRecibio.getAppContext();
        }
        if (context == null) return false;
        AppHelper helper = AppHelper.INSTANCE;
        SharedPreferences pref = helper.getPrefs(context);
        if (pref != null) {
            return pref.getInt("shortcut", helper.parseIntOrDefault(context.getString(StringIds.defaultShortcut), 1)) == 1;
        }
        return true;
    }

    public void createShortcut(Context context) {
        // Only an Activity is accepted, because its finishing and destroyed state gates the
        // request both here and again on the main thread.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;

        // Check if activity is still alive
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        SharedPreferences pref = AppHelper.INSTANCE.getPrefs(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A new single-thread executor serves this one task; shutdown in finally lets the
            // queued task still run and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                executor.execute(() -> {
                    ShortcutManager sm = context.getSystemService(ShortcutManager.class);
                    if (sm != null && sm.isRequestPinShortcutSupported()) {
                        // The activity may have finished while the background check ran, which is
                        // why its state is tested again before the shortcut is built.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Double-check activity is still alive before requesting pin
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.putExtra("duplicate", false);
                                ShortcutUtils.noOp();

                                ShortcutInfo pinShortcutInfo = ShortcutHelper.createShortcutBuilder(context, context.getString(StringIds.appName))
                                        .setShortLabel(context.getString(StringIds.appName))
                                        .setLongLabel(context.getString(StringIds.shortcutLongLabel))
                                        .setIntent(intent)
                                        .setIcon(Icon.createWithResource(context, IconIds.ICON))
                                        .build();

                                try {
                                    // requestPinShortcut throws IllegalStateException when the
                                    // caller is not in the foreground; the version is stored and
                                    // the event logged only when it does not throw.
                                    sm.requestPinShortcut(pinShortcutInfo, null);
                                    if (pref != null)
                                        pref.edit().putInt("shorcutInstalled", AppUtils.INSTANCE.getAppVersion(context)).apply();
                                    AnalyticsLogger.INSTANCE.logEvent("Icon", "Installed", String.valueOf(AppUtils.INSTANCE.getAppVersion(context)));
                                }
                                catch (IllegalStateException ex) {
                                    // Pin request could not be made - ignore silently
                                }
                            }
                        });
                    }
                });
            }
            catch (Exception e) {}
            finally {
                executor.shutdown();
            }
        }
        else {
            // Before Android 8 the shortcut is requested by the legacy launcher broadcast,
            // carrying name, icon and launch intent as extras. The version is stored right after
            // sending, with no confirmation from the launcher.
            Intent intent = new Intent();
            Intent i = new Intent(context, SplashActivity.class);

            i.setAction(Intent.ACTION_MAIN);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(StringIds.appName));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), IconIds.ICON));
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.getApplicationContext().sendBroadcast(intent);
            if (pref != null)
                pref.edit().putInt("shorcutInstalled", AppUtils.INSTANCE.getAppVersion(context)).apply();
            AnalyticsLogger.INSTANCE.logEvent("Icon", "Installed", String.valueOf(AppUtils.INSTANCE.getAppVersion(context)));
        }
    }
}
