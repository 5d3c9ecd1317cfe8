package core;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.AppHelper;
import reina.valera.gratis1909.ApartRecibio;

/**
 * Reloads the list of downloadable text versions in the background (BaseActivity starts one when
 * that list is enabled, the device is online and the next refresh time has passed). The next
 * refresh time is moved on first, so screens opened meanwhile do not start another one.
 */
public class RefreshTask extends Thread {
    /** Time between two refreshes of the version list. */
    private static final long REFRESH_INTERVAL_MS = 60L * 60L * 1000L;

    public RefreshTask() {
        super("RefreshTask");
        setDaemon(true);
    }

    @Override
    public void run() {
        ApartRecibio.nextRefreshTime = System.currentTimeMillis() + REFRESH_INTERVAL_MS;
        try {
            Context context = ApartRecibio.getAppContext();
            if (context == null) {
                return;
            }
            AppHelper helper = AppHelper.INSTANCE;
            helper.reloadBibles(context, helper.getBibles(context));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
