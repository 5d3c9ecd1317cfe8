package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.AppHelper;

/**
 * Shows a push message as a notification. Tapping it opens the message's link when it has one,
 * otherwise the app's entry screen, with the message's action in the "Action" extra.
 */
public enum NotificationHelper {
    INSTANCE;

    private static final String CHANNEL_ID = "push_messages";

    /**
     * @param title  notification title
     * @param text   notification text
     * @param icon   URL of an image shown as the large icon ("" for none)
     * @param link   URL opened on tap ("" for none)
     * @param action value of the "Action" extra given to the entry screen ("" for none)
     */
    public void showNotification(Context context, String title, String text, String icon, String link, String action) {
        if (context == null) {
            return;
        }
        try {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            if (!manager.areNotificationsEnabled()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (system != null && system.getNotificationChannel(CHANNEL_ID) == null) {
                    CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                    system.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name,
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
            }

            Intent intent;
            if (link != null && !link.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent == null) {
                    intent = new Intent();
                    intent.setPackage(context.getPackageName());
                }
                if (action != null && !action.isEmpty()) {
                    intent.putExtra("Action", action);
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int requestCode = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
            PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(AppHelper.INSTANCE.getNotificationIcon())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(pending);
            Bitmap largeIcon = loadImage(icon);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            manager.notify(requestCode, builder.build());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /** Push messages arrive off the main thread, so the image is fetched here; null when it fails. */
    private Bitmap loadImage(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
