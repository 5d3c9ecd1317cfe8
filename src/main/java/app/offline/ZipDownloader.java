package app.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import c0.l_2;

import com.google.android.gms.ads.internal.util.d_2;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.DrawableIds;
import app.StringIds;

import permissions.PermissionRequester;

import app.backup.ui.BackupDialogs;

import fetcher.DownloadRequest;
import fetcher.FetchDispatcher;

import oa.b_2;
import oa.c_2;

import app.settings.SettingsFragment;

import reina.valera.gratis1909.MainApplication;
import reina.valera.gratis1909.ui.MainActivity;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.HashUtils;

import app.ads.AppUtils;

import fetchcore.Callback;
import fetchcore.Dispatch;

/**
 * Enum singleton: fetch, listener and progress are shared by every start and cancel call.
 */
public enum ZipDownloader {
    INSTANCE;

    private final AppHelper storage = AppHelper.INSTANCE;
    private final AnalyticsLogger logger = AnalyticsLogger.INSTANCE;
    private b_2 fetch;
    private DownloadRequest listener;
    /**
     * Sent in every status broadcast: 0 on start, 1 once queued, then the library's value from
     * onProgress.
     */
    private int progress;

    private void enqueueDownload(String language, Context context) {
        if (context == null) {
            return;
        }
        try {
            c_2 fetchConfiguration = new c_2.a_2(context.getApplicationContext())
                    .b(true)
                    .d(new FetchDispatcher(Dispatch.Mode.PARALLEL))
                    .c(99)
                    .a();

            // The previous instance is detached from the listener and closed before it is
            // replaced, so its callbacks stop before new state is set up.
            if (fetch != null) {
                if (listener != null) {
                    fetch.f(listener);
                }
                fetch.close();
            }

            fetch = b_2.a.a(fetchConfiguration);

            // For language "en" the URL ends in "F/en.zip", and basePath is filesDir + packageName
            // + ".en".
            String url = context.getResources().getString(StringIds.downloadBaseUrl)
                    + "F/" + language + ".zip";

            final String filesDir = MainApplication.getFilesDirPath();
            String packageName = context.getPackageName();
            final String basePath = filesDir + packageName + "." + language;

            String destinationPath = basePath + ".zip";

            final Request request = new Request(url, destinationPath);

            // Request Headers
            request.k(com.tonyodev.fetch2.c_2.HIGH);
            request.j(com.tonyodev.fetch2.b_2.ALL);

            request.a("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,/;q=0.8,application/signed-exchange;v=b3;q=0.9");

            // A default locale of "en_US" is sent as "en-US".
            request.a("Accept-Language", Locale.getDefault().toString().replaceAll("_", "-"));
            request.a("Upgrade-Insecure-Requests", "1");
            // Credentials come from storage and are sent with every request as a Basic header.
            request.a("Authorization", "Basic " + storage.getCredentials());

            fetch.h(request, new Callback() {
                @Override
                public void onResult(Object o) {
                    onEnqueued((Request) o);
                }

                public void onEnqueued(Request result) {
                    // Set to 1 rather than 0 so listeners see that the download is under way.
                    progress = 1;
                    updateStatus(true, false, context);
                    showNotification(context.getResources().getString(StringIds.downloadingTitle),
                            context.getResources().getString(StringIds.downloadingText),
                            1, context, 1);
                }
            }, new Callback() {
                @Override
                public void onResult(Object o) {
                    onFailure((oa.a_2) o);
                }

                public void onFailure(oa.a_2 fetchError) {
                    showNotification(context.getResources().getString(StringIds.downloadErrorTitle),
                            context.getResources().getString(StringIds.downloadErrorText),
                            2, context, 0);
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                    // flagX is set in saveAndDownload and cleared on enqueue failure, download
                    // error, completion and cancel.
                    MainApplication.flagX = false;
                    logger.logEvent("Download", "Error enqueue", fetchError.toString());
                }
            });

            // Registered on fetch only at the end of this method, after the request has been
            // handed over.
            listener = new DownloadRequest() {
                @Override
                public void onStarted(Download download) {
                }

                @Override
                public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    // Events for other requests are ignored, and a value of 0 is skipped so that
                    // progress never falls back below 1.
                    if (request.getId() == download.getId() && download.V() != 0) {
                        progress = download.V();
                        updateStatus(true, false, context);
                        showNotification(context.getResources().getString(StringIds.downloadingTitle),
                                context.getResources().getString(StringIds.downloadingText),
                                1, context, progress);
                    }
                }

                @Override
                public void onQueued(Download download, List list, int i) {
                    progress = 1;
                    updateStatus(true, false, context);
                }

                @Override
                public void onDeleted(Download download) {
                }

                @Override
                public void onError(Download download, oa.a_2 error, Throwable throwable) {
                    showNotification(context.getResources().getString(StringIds.downloadErrorTitle),
                            context.getResources().getString(StringIds.downloadErrorText),
                            2, context, 0);
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                    MainApplication.flagX = false;
                    logger.logEvent("Fetch", "Error", download.I1().toString());
                }

                @Override
                public void onBlockUpdated(Download download, DownloadBlock downloadBlock, int i) {
                }

                @Override
                public void onPaused(Download download) {
                }

                @Override
                public void onCancelled(Download download) {
                    showNotification(context.getResources().getString(StringIds.downloadCancelledTitle),
                            "",
                            0, context, 0);
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                }

                @Override
                public void onRemoved(Download download) {
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                }

                @Override
                public void onCompleted(Download download) {
                    MainApplication.flagX = false;
                    // Detaches the listener so no further callbacks arrive for this instance.
                    fetch.f(listener);

                    // The stored value must be non-empty and pass HashUtils.matchesMd5 against the
                    // zip. Otherwise the zip is removed and no meta file is written.
                    String md5Storage = storage.getStoredValue(context, language, 3);
                    // Same path as destinationPath, rebuilt from its parts.
                    File zipFile = new File(filesDir + context.getPackageName() + "." + language + ".zip");

                    if (md5Storage != null && !md5Storage.isEmpty() && HashUtils.matchesMd5(md5Storage, zipFile)) {
                        showNotification(context.getResources().getString(StringIds.downloadCompleteTitle),
                                context.getResources().getString(StringIds.downloadCompleteText),
                                0, context, 0);
                        String descriptors = storage.getStoredValue(context, language, 1);
                        String version = storage.getStoredValue(context, language, 2);
                        // Writes basePath + ".txt" holding the two stored values joined by "|",
                        // e.g. "abc|12".
                        storage.saveMeta(filesDir + context.getPackageName() + "." + language +
                                        ".txt",
                                descriptors + "|" + version);
                        updateStatus(false, false, context);
                        storage.showMessage(context, context.getString(StringIds.downloadCompleteTitle), 1, 0x11);
                    } else {
                        storage.removeFile(basePath, "zip");
                        storage.showMessage(context, context.getString(StringIds.downloadErrorText), 1, 0x11);
                    }
                }

                @Override
                public void onChanged(Download download, boolean z) {
                }

                @Override
                public void onResumed(Download download) {
                    updateStatus(false, true, context);
                }
            };
        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here. Any other exception reaches the catch in
            // start().
            com.google.firebase.crashlytics.a_2.b().e(e);
        }
        // Registration needs both to be set, which can still hold after the catch above.
        if (fetch != null && listener != null) {
            fetch.g(listener);
        }
    }

    private void updateStatus(boolean running, boolean finished, Context context) {
        sendStatusBroadcast(running, finished, context);
    }

    private void sendStatusBroadcast(boolean running, boolean finished, Context context) {
        Intent intent = new Intent();

        // Falls back to the application context; with neither available, no broadcast is sent.
        if (context == null) {
            context = MainApplication.getAppContext();
        }

        if (context == null) {
            return;
        }

        // Restricting the intent to this package keeps other apps from receiving it.
        intent.setPackage(context.getPackageName());
        intent.setAction("ydmnagPlacer");
        intent.putExtra("iproviLocame", running);
        intent.putExtra("zpedregoConozc", progress);
        intent.putExtra("xcxqbhMachos", finished);


        context.sendBroadcast(intent);
    }

    public void start(Context context, String language) {
        try {

            if (context == null || !AppUtils.INSTANCE.isNetworkAvailable(context)) {
                return;
            }

            // Reset before the first broadcast so it never reports the previous run's value.
            progress = 0;
            sendStatusBroadcast(true, false, context);
            showNotification(context.getResources().getString(StringIds.downloadingTitle),
                    context.getResources().getString(StringIds.downloadingText),
                    1, context.getApplicationContext(), 0);

            // The cache is cleared even when language is empty and nothing is enqueued.
            storage.clearCache(context);
            if (language == null || language.isEmpty()) {
                return;
            }
            enqueueDownload(language, context);
        } catch (Exception e) {
            com.google.firebase.crashlytics.a_2.b().e(e);
        }
    }

    public void cancel(Context context) {
        if (context == null) {
            return;
        }
        MainApplication.flagX = false;
        // Order is cancel all, then detach the listener, then close. The field keeps the closed
        // instance until the next enqueue replaces it.
        if (fetch != null) {
            fetch.cancelAll();
            if (listener != null) {
                fetch.f(listener);
            }
            fetch.close();

        }

        // Sent even when nothing was running, so the UI always leaves the running state.
        sendStatusBroadcast(false, true, context);
    }

    public void saveAndDownload(Context context, SharedPreferences preferences, String versionCode) {
        if (context == null) {
            return;
        }

        // On API levels above 28 the storage permission check is skipped.
        if (PermissionRequester.hasPermission(
                context,
                "android.permission.WRITE_EXTERNAL_STORAGE") || Build.VERSION.SDK_INT > 28) {

            MainApplication.flagX = true;
            // The version is saved before the task starts. If starting the task throws, flagX is
            // reset and the saved version stays.
            preferences.edit().putString("vosfrAmale", versionCode).apply();
            try {

                BackupDialogs.INSTANCE.startCleanupTask(versionCode);

                return;
            } catch (Exception e) {
                MainApplication.flagX = false;
                AnalyticsLogger.INSTANCE.logEvent("Utils", "Download", "Error: " + e);
                return;
            }

        }

        // Without permission, the request goes to the settings screen if one exists; otherwise
        // nothing happens.
        SettingsFragment settingsFragment = SettingsFragment.getInstance();

        if (settingsFragment != null) {
            settingsFragment.requestStoragePermission(versionCode);
        }

    }

    public void showNotification(String title, String message, int index, Context context, int progress) {

        String id = context.getResources().getString(StringIds.notificationChannelId);
        // Only the first four characters are kept, e.g. "abcdef" gives "abcd"; shorter ids stay as
        // they are.
        if (id.length() >= 4) {
            id = id.substring(0, 4);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.content.Intent i = new android.content.Intent().setClass(context, MainActivity.class);
        i.putExtra("Action", "Config");
        // The time-based request code gives each call its own one-shot intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Spanned text = Html.fromHtml(message);
        l_2.e_2 mBuilder;
        Bitmap iconLarge = BitmapFactory.decodeResource(context.getResources(),
                DrawableIds.notificationLargeIcon);
        int idSmall = DrawableIds.notificationSmallIcon;
        // Callers pass 1 while downloading, 2 on error and 0 otherwise. Only the default case gets
        // the content intent, and only for a non-empty message.
        switch (index) {
            case 1:
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("acagitZurisa");
                PendingIntent intentA = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder = new l_2.e_2(context, id)
                        .j(title)
                        .i(text)
                        .v(100, progress, false)
                        .x(idSmall)
                        .t(true)
                        .u(-1)
                        .p(iconLarge)
                        .e(true)
                        .y(alarmSound).a(0, context.getString(StringIds.notificationActionLabel), intentA)
                        .z(new l_2.c_2().h(text));
                break;

            case 2:
                mBuilder = new l_2.e_2(context, id).j(title)
                        .i(text)
                        .x(idSmall)
                        .p(iconLarge)
                        .e(true)
                        .y(alarmSound)
                        .u(2)
                        .z(new l_2.c_2().h(text));
                break;

            default:
                mBuilder = new l_2.e_2(context, id).x(idSmall)
                        .p(iconLarge)
                        .e(true)
                        .y(alarmSound)
                        .j(title)
                        .u(0)
                        .z(new l_2.c_2().h(text))
                        .i(text);
                if (!message.isEmpty()) {
                    mBuilder.h(pendingIntent);
                }
        }

        // The channel is created on every call from API 26, before the notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (mNotificationManager != null) {

                d_2.a();
                NotificationChannel channel = com.google.android.gms.ads.internal.util.c_2.a(id,
                        context.getResources().getString(StringIds.notificationChannelName),
                        NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);
            }
            mBuilder.f(id);
        }
        if (mNotificationManager != null) {
            try {
                // The fixed id 0 makes each notification replace the one before it.
                mNotificationManager.notify(0,
                        mBuilder.b());
            } catch (Exception e) {
                com.google.firebase.crashlytics.a_2.b().e(e);
            }
        }
    }
}
