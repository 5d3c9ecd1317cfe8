// Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory (Play Core app
// update): the manager answers that no update is available, as a store without a newer version does.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            private final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Tasks.forResult(new AppUpdateInfo(AppUpdateInfo.UPDATE_NOT_AVAILABLE));
            }

            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
                // Kept but never notified, since no install runs here.
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(InstallStateUpdatedListener listener) {
                listeners.remove(listener);
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
                // Always false, because isUpdateTypeAllowed always returns false, whereas the SDK
                // would start the store's update flow.
                return info.isUpdateTypeAllowed(appUpdateType);
            }
        };
    }
}
