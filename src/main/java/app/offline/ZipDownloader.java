/*
 * Downloads one language zip with the Fetch library, checks it against a stored value, and reports
 * status through package-limited broadcasts and notifications. start checks the network, resets
 * progress, sends a running broadcast and notification, clears the cache and calls
 * enqueueDownload. That method closes any earlier Fetch client, builds a new one, enqueues a
 * request for a URL built from a string resource and the language, and attaches a FetchListener.
 * The enum singleton keeps one client, one listener and one progress value that all callbacks
 * share, so a new download replaces the earlier one. cancel stops the downloads and closes the
 * client, and saveAndDownload records a version code before handing off to a cleanup task or a
 * permission request.
 */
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

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.permissionx.guolindev.PermissionX;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.DrawableIds;
import app.StringIds;

import app.backup.ui.BackupDialogs;

import app.settings.SettingsFragment;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.splash.SplashActivity;

import app.core.AnalyticsLogger;
import app.core.AppHelper;
import app.core.HashUtils;

import app.ads.AppUtils;

/**
 * A single-element enum, so INSTANCE is the only object and its fields keep their values across
 * every call.
 */
public enum ZipDownloader {
    INSTANCE;
    /** Same object as INSTANCE, under the name other classes use. */
    public static final ZipDownloader downloader = INSTANCE;

    private final AppHelper storage = AppHelper.INSTANCE;
    private final AnalyticsLogger logger = AnalyticsLogger.INSTANCE;
    /**
     * Current Fetch client. Each enqueueDownload replaces it after closing the previous one, and
     * cancel closes it.
     */
    private Fetch fetch;
    /**
     * Listener for the current client. It is removed before the client is closed in
     * enqueueDownload and cancel, and again on completion.
     */
    private FetchListener listener;
    /**
     * Value sent in every status broadcast under "zpedregoConozc" and drawn in the notification
     * bar, whose maximum is 100.
     */
    private int progress;

    /**
     * Builds a fresh client, enqueues one request for the language zip, and prepares a listener
     * whose callbacks post notifications, send status broadcasts and check the file on completion.
     * A null context returns before anything changes.
     */
    private void enqueueDownload(String language, Context context) {
        if (context == null) {
            return;
        }
        try {
            // Retries when the network comes back, uses a parallel HttpUrlConnection downloader,
            // and allows up to 99 downloads at once.
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context.getApplicationContext())
                    .enableRetryOnNetworkGain(true)
                    .setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL))
                    .setDownloadConcurrentLimit(99)
                    .build();

            // An open client from an earlier call is detached and closed first, so its listener
            // stops getting events before the new client takes its place.
            if (fetch != null && !fetch.isClosed()) {
                if (listener != null) {
                    fetch.removeListener(listener);
                }
                fetch.close();
            }

            fetch = Fetch.Impl.getInstance(fetchConfiguration);

            // With language "es", for example, the URL is the downloadBaseUrl resource followed by
            // "F/es.zip".
            String url = context.getResources().getString(StringIds.downloadBaseUrl)
                    + "F/" + language + ".zip";

            final String filesDir = ApartRecibio.getFilesDirPath();
            String packageName = context.getPackageName();
            // The parts are joined with no separator added after filesDir, so for package p and
            // language es the zip goes to filesDir + "p.es.zip".
            final String basePath = filesDir + packageName + "." + language;

            String destinationPath = basePath + ".zip";

            final Request request = new Request(url, destinationPath);

            // Request Headers
            request.setPriority(Priority.HIGH);
            request.setNetworkType(NetworkType.ALL);

            request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,/;q=0.8,application/signed-exchange;v=b3;q=0.9");

            // A locale string such as en_US is sent as en-US.
            request.addHeader("Accept-Language", Locale.getDefault().toString().replaceAll("_", "-"));
            request.addHeader("Upgrade-Insecure-Requests", "1");
            // The value from AppHelper.getCredentials is sent after "Basic " as it is.
            request.addHeader("Authorization", "Basic " + storage.getCredentials());

            // The first callback runs once Fetch accepts the request and the second if enqueueing
            // fails. Both use the context and basePath captured here.
            fetch.enqueue(request, new Func() {
                @Override
                public void call(Object o) {
                    onEnqueued((Request) o);
                }

                public void onEnqueued(Request result) {
                    // Once the request is queued, progress starts at 1 rather than 0, and the
                    // notification also shows 1.
                    progress = 1;
                    updateStatus(true, false, context);
                    showNotification(context.getResources().getString(StringIds.downloadingTitle),
                            context.getResources().getString(StringIds.downloadingText),
                            1, context, 1);
                }
            }, new Func() {
                @Override
                public void call(Object o) {
                    onFailure((Error) o);
                }

                // An enqueue failure cleans up in the same way as a download error: an error
                // notification, zip removal, a finished broadcast, the flag cleared and an
                // analytics event.
                public void onFailure(Error fetchError) {
                    showNotification(context.getResources().getString(StringIds.downloadErrorTitle),
                            context.getResources().getString(StringIds.downloadErrorText),
                            2, context, 0);
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                    ApartRecibio.flagX = false;
                    logger.logEvent("Download", "Error enqueue", fetchError.toString());
                }
            });

            // The listener is built here but attached only after the try block, and only when both
            // the client and this listener exist.
            listener = new FetchListener() {
                @Override
                public void onAdded(Download download) {
                }

                @Override
                public void onWaitingNetwork(Download download) {
                }

                @Override
                public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    // Events for other downloads and zero-progress updates are skipped, so a
                    // report of 0 never replaces the 1 set when the request was queued.
                    if (request.getId() == download.getId() && download.getProgress() != 0) {
                        progress = download.getProgress();
                        updateStatus(true, false, context);
                        showNotification(context.getResources().getString(StringIds.downloadingTitle),
                                context.getResources().getString(StringIds.downloadingText),
                                1, context, progress);
                    }
                }

                @Override
                public void onStarted(Download download, List list, int i) {
                    // A start resets the value to 1 and broadcasts it, but posts no notification.
                    progress = 1;
                    updateStatus(true, false, context);
                }

                @Override
                public void onDeleted(Download download) {
                }

                @Override
                public void onError(Download download, Error error, Throwable throwable) {
                    // Same cleanup as an enqueue failure, but the analytics event records the
                    // download's own error.
                    showNotification(context.getResources().getString(StringIds.downloadErrorTitle),
                            context.getResources().getString(StringIds.downloadErrorText),
                            2, context, 0);
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                    ApartRecibio.flagX = false;
                    logger.logEvent("Fetch", "Error", download.getError().toString());
                }

                @Override
                public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int i) {
                }

                @Override
                public void onPaused(Download download) {
                }

                @Override
                public void onCancelled(Download download) {
                    // The empty message sends this through the default notification style without
                    // a content intent, so tapping it opens nothing.
                    showNotification(context.getResources().getString(StringIds.downloadCancelledTitle),
                            "",
                            0, context, 0);
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                }

                @Override
                public void onRemoved(Download download) {
                    // A removal cleans up the zip and reports finished, but it posts no
                    // notification and leaves ApartRecibio.flagX unchanged.
                    storage.removeFile(basePath, "zip");
                    updateStatus(false, true, context);
                }

                @Override
                public void onCompleted(Download download) {
                    // The flag is cleared and this listener is detached before the file check, so
                    // this client sends no more events here.
                    ApartRecibio.flagX = false;
                    fetch.removeListener(listener);

                    // The stored value must be non-empty and pass HashUtils.matchesMd5 against the
                    // zip. Otherwise the download fails as on a server error: the zip is removed and
                    // no meta file is written.
                    String md5Storage = storage.getStoredValue(context, language, 3);
                    // zipFile is rebuilt from the same parts as destinationPath, so it names the
                    // file this request wrote.
                    File zipFile = new File(filesDir + context.getPackageName() + "." + language + ".zip");

                    if (md5Storage != null && !md5Storage.isEmpty() && HashUtils.matchesMd5(md5Storage, zipFile)) {
                        showNotification(context.getResources().getString(StringIds.downloadCompleteTitle),
                                context.getResources().getString(StringIds.downloadCompleteText),
                                0, context, 0);
                        // On success, the stored values at indexes 1 and 2 are written to a .txt
                        // file beside the zip, joined by "|". For values a and b the file holds
                        // "a|b". The verified zip is left in place.
                        String descriptors = storage.getStoredValue(context, language, 1);
                        String version = storage.getStoredValue(context, language, 2);
                        storage.writeFile(filesDir + context.getPackageName() + "." + language +
                                        ".txt",
                                descriptors + "|" + version);
                        updateStatus(false, false, context);
                        storage.showMessage(context, context.getString(StringIds.downloadCompleteTitle), 1, 0x11);
                    } else {
                        showNotification(context.getResources().getString(StringIds.downloadErrorTitle),
                                context.getResources().getString(StringIds.downloadErrorText),
                                2, context, 0);
                        storage.removeFile(basePath, "zip");
                        updateStatus(false, true, context);
                        storage.showMessage(context, context.getString(StringIds.downloadErrorText), 1, 0x11);
                    }
                }

                @Override
                public void onQueued(Download download, boolean z) {
                }

                @Override
                public void onResumed(Download download) {
                    // A resume sends running false and finished true, the same broadcast that a
                    // removal sends.
                    updateStatus(false, true, context);
                }
            };
        } catch (Resources.NotFoundException e) {
            // Only a missing resource is caught here. Other exceptions rise to start, which
            // records them.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Runs whether or not a resource lookup failed above.
        if (fetch != null && listener != null) {
            fetch.addListener(listener);
        }
    }

    /**
     * Forwards both flags to sendStatusBroadcast unchanged.
     */
    private void updateStatus(boolean running, boolean finished, Context context) {
        sendStatusBroadcast(running, finished, context);
    }

    /**
     * Sends the running and finished flags together with the shared progress value. A null context
     * falls back to ApartRecibio.getAppContext(), and if that is also null nothing is sent.
     */
    private void sendStatusBroadcast(boolean running, boolean finished, Context context) {
        Intent intent = new Intent();

        if (context == null) {
            context = ApartRecibio.getAppContext();
        }

        if (context == null) {
            return;
        }

        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(context.getPackageName());
        intent.setAction("ydmnagPlacer");
        intent.putExtra("iproviLocame", running);
        intent.putExtra("zpedregoConozc", progress);
        intent.putExtra("xcxqbhMachos", finished);


        context.sendBroadcast(intent);
    }

    /**
     * Without a context or a network connection nothing happens. Otherwise progress is reset to 0,
     * and a running broadcast, a 0% notification and a cache clear all happen before the language
     * is checked. A null or empty language therefore leaves those in place and enqueues nothing.
     */
    public void start(Context context, String language) {
        try {

            if (context == null || !AppUtils.INSTANCE.isNetworkAvailable(context)) {
                return;
            }

            progress = 0;
            sendStatusBroadcast(true, false, context);
            showNotification(context.getResources().getString(StringIds.downloadingTitle),
                    context.getResources().getString(StringIds.downloadingText),
                    1, context.getApplicationContext(), 0);

            storage.clearCache(context);
            if (language == null || language.isEmpty()) {
                return;
            }
            enqueueDownload(language, context);
        } catch (Exception e) {
            // Any exception, including one that escapes enqueueDownload, is recorded instead of
            // thrown.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stops all downloads on the current client, detaches the listener and closes the client, then
     * broadcasts finished. A null context returns before the flag is cleared.
     */
    public void cancel(Context context) {
        if (context == null) {
            return;
        }
        ApartRecibio.flagX = false;
        if (fetch != null && !fetch.isClosed()) {
            fetch.cancelAll();
            if (listener != null) {
                fetch.removeListener(listener);
            }
            fetch.close();

        }

        // Sent even when no client was open, so receivers see the stopped state after every call
        // with a context.
        sendStatusBroadcast(false, true, context);
    }

    /**
     * Stores versionCode under "vosfrAmale" and starts the BackupDialogs cleanup task when
     * permission is granted. Otherwise it asks the SettingsFragment instance, if there is one, to
     * request permission. This method does not call start.
     */
    public void saveAndDownload(Context context, SharedPreferences preferences, String versionCode) {
        if (context == null) {
            return;
        }

        // Above API 28 (Android 9) the write-storage grant is not required.
        if (PermissionX.isGranted(
                context,
                "android.permission.WRITE_EXTERNAL_STORAGE") || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            // The flag is set before the task starts and cleared again if the task throws.
            ApartRecibio.flagX = true;
            preferences.edit().putString("vosfrAmale", versionCode).apply();
            try {

                BackupDialogs.INSTANCE.startCleanupTask(versionCode);

                return;
            } catch (Exception e) {
                ApartRecibio.flagX = false;
                AnalyticsLogger.INSTANCE.logEvent("Utils", "Download", "Error: " + e);
                return;
            }

        }

        // If no SettingsFragment instance exists, this path does nothing.
        SettingsFragment settingsFragment = SettingsFragment.getInstance();

        if (settingsFragment != null) {
            settingsFragment.requestStoragePermission(versionCode);
        }

    }

    /**
     * Posts a notification with id 0, so each call replaces the one before it. index 1 builds an
     * ongoing low-priority progress notification with an action button. index 2 builds a
     * max-priority one with no progress bar. Any other value builds a default one that opens
     * SplashActivity when message is non-empty.
     */
    public void showNotification(String title, String message, int index, Context context, int progress) {

        String id = context.getResources().getString(StringIds.notificationChannelId);
        // The channel id is cut to its first four characters, so "abcdef" becomes "abcd"; a
        // shorter id is used as it is.
        if (id.length() >= 4) {
            id = id.substring(0, 4);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.content.Intent i = new android.content.Intent().setClass(context, SplashActivity.class);
        i.putExtra("Action", "Config");
        // The current time, cast to int, serves as the request code. FLAG_ONE_SHOT lets the intent
        // fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // message is parsed as HTML, so markup in string resources becomes styled text.
        Spanned text = Html.fromHtml(message);
        NotificationCompat.Builder mBuilder;
        Bitmap iconLarge = BitmapFactory.decodeResource(context.getResources(),
                DrawableIds.notificationLargeIcon);
        int idSmall = DrawableIds.notificationSmallIcon;
        switch (index) {
            case 1:
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("acagitZurisa");
                // The action button sends the "acagitZurisa" broadcast, limited to this package.
                PendingIntent intentA = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                // A determinate bar with a maximum of 100 shows the progress argument, not the
                // field.
                mBuilder = new NotificationCompat.Builder(context, id)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setProgress(100, progress, false)
                        .setSmallIcon(idSmall)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setLargeIcon(iconLarge)
                        .setAutoCancel(true)
                        .setSound(alarmSound).addAction(0, context.getString(StringIds.notificationActionLabel), intentA)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                break;

            case 2:
                mBuilder = new NotificationCompat.Builder(context, id).setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(idSmall)
                        .setLargeIcon(iconLarge)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                break;

            default:
                mBuilder = new NotificationCompat.Builder(context, id).setSmallIcon(idSmall)
                        .setLargeIcon(iconLarge)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setContentTitle(title)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text);
                if (!message.isEmpty()) {
                    mBuilder.setContentIntent(pendingIntent);
                }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (mNotificationManager != null) {

                // Creating a channel that already exists keeps its importance and only updates its
                // name, so calling this on every notification is harmless.
                NotificationChannel channel = new NotificationChannel(id,
                        context.getResources().getString(StringIds.notificationChannelName),
                        NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);
            }
            // The channel id is set even when the manager is null.
            mBuilder.setChannelId(id);
        }
        if (mNotificationManager != null) {
            try {
                // Any exception from building or posting is recorded instead of thrown.
                mNotificationManager.notify(0,
                        mBuilder.build());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
