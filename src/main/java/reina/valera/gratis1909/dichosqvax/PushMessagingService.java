/*
 * Registers this device's Firebase cloud-messaging token with the app's server and shows incoming
 * push notifications. Tokens arrive from onNewToken or from fetchToken's asynchronous getToken
 * request, and both paths reach registerToken. registerToken saves the token and version code in
 * the app preferences, then hands the token to PushRegistry. A class-wide registering flag is set
 * under a lock and cleared by the registry's callbacks, so only one registration runs at a time; a
 * token that arrives meanwhile is dropped, not queued. Each incoming message is handled on a new
 * thread, which passes its notification fields to NotificationHelper.
 */
package reina.valera.gratis1909.dichosqvax;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import notification.NotificationHelper;
import notification.ResultCallback;

import reina.valera.gratis1909.ApartRecibio;

import app.ads.AppUtils;
import app.core.AnalyticsLogger;
import app.core.AppHelper;

public class PushMessagingService extends FirebaseMessagingService {

    /**
     * Volatile so that a clear written from a callback thread is seen by the next caller of
     * registerToken. It is set true only inside registerToken's synchronized block and is cleared
     * only through setRegistering(false) in the registry callbacks.
     */
    private static volatile boolean registering = false;

    static void setRegistering(boolean regState) {
        registering = regState;
    }

    static void register(Context context, String token) {
        registerToken(context, token);
    }

    /**
     * A null context falls back to the application context, and the method returns silently if
     * that is also null. The check and the set of registering happen together inside the class
     * lock, so two concurrent callers cannot both proceed; the second one returns without saving
     * its token.
     */
    private static void registerToken(Context context, String token) {
        if (context == null) {
            context = ApartRecibio.getAppContext();
        }

        if (context == null) return;
        synchronized (PushMessagingService.class) {
            if (registering) return;
            registering = true;
        }

        // The token and version code are written before the network call, so they stay stored even
        // when the server registration later fails. Writing is skipped if AppHelper returns no
        // preferences.
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context);
        int appVersion = AppUtils.INSTANCE.getVersionCode(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", token);
            editor.putInt("appVersion", appVersion);
            editor.apply();
        }

        // Both outcomes log to analytics, cancel any requests still tagged in the registry's
        // queue, and release the registering flag so that a later token can be registered.
        PushRegistry.INSTANCE.register(token, new ResultCallback() {
            @Override
            public void onError(String error) {
                AnalyticsLogger.INSTANCE.logEvent("Register FCM", "Fail", error);
                PushRegistry.INSTANCE.cancelPending();
                setRegistering(false);
            }
            @Override
            public void onSuccess(String response) {
                AnalyticsLogger.INSTANCE.logEvent("Register FCM", "Ok", "Fine");
                PushRegistry.INSTANCE.cancelPending();
                setRegistering(false);
            }
        });
    }

    /**
     * Enables auto-init, then asks Firebase for the current token. On success a non-null token
     * goes through register. On failure the exception text, or "Unknown" when there is none, is
     * logged and nothing is registered. The context is copied into the final ctx so that the
     * callback can use it.
     */
    public static void fetchToken(Context context) {
        if (context == null) {
            context = ApartRecibio.getAppContext();
        }
        if (context == null) return;

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        final Context ctx = context;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (!task.isSuccessful()) {
                    String error = "Unknown";
                    if(task.getException() != null) {
                        error = task.getException().toString();
                    }
                    AnalyticsLogger.INSTANCE.logEvent("Register FCM", "Fail", error);
                    return;
                }
                String token = (String) task.getResult();
                if (token != null) {
                    register(ctx, token);
                }
            }
        });
    }

    /**
     * Only messages with a notification part are shown; data-only messages are ignored. Each
     * missing field becomes an empty string, so NotificationHelper never receives null for them.
     * The notification tag is passed as the open-URL argument.
     */
    private void handleMessage(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {

            String title = "";
            if (remoteMessage.getNotification().getTitle() != null) {
                title = remoteMessage.getNotification().getTitle();
            }

            String text = "";
            if (remoteMessage.getNotification().getBody() != null) {
                text = remoteMessage.getNotification().getBody();
            }

            String icon = "";
            if (remoteMessage.getNotification().getImageUrl() != null) {
                icon = String.valueOf(remoteMessage.getNotification().getImageUrl());
            }

            String openUrl = "";
            if (remoteMessage.getNotification().getTag() != null) {
                openUrl = remoteMessage.getNotification().getTag();
            }

            String clickAction = "";
            if (remoteMessage.getNotification().getClickAction() != null) {
                clickAction = String.valueOf(remoteMessage.getNotification().getClickAction());
            }

            NotificationHelper.INSTANCE.showNotification(this, title, text , icon, openUrl, clickAction);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Handling runs on a new thread, so this callback returns at once.
        new Thread(() -> handleMessage(remoteMessage)).start();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Registers the refreshed token with this service as the context, subject to the same
        // registering guard.
        registerToken(this, token);
    }

}
