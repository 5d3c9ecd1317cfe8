/*
 * Builds and posts one of two notifications when a broadcast arrives, then re-arms the alarms that
 * trigger it. onReceive passes the action string to a background thread through goAsync, and
 * processInBackground calls showNotification and finishes the PendingResult in a finally.
 * showNotification opens a Realm named by a stored preference. Action "1" posts a daily verse with
 * custom RemoteViews and a random background image, and action "3" posts a reminder of the last
 * book and chapter read. Each branch writes a pipe-separated record to SharedPreferences before
 * posting, and the Realm is closed in a finally after the alarms are rescheduled.
 */
package reina.valera.gratis1909.derriteinjuria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.util.Locale;

import app.ArrayIds;
import app.DrawableIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import app.ads.AlarmScheduler;
import app.ads.AppUtils;
import app.ads.ImageUtils;
import app.core.AppHelper;
import app.core.VerseRepository;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.splash.SplashActivity;
import reina.valera.gratis1909.settings.SettingsLauncherActivity;

import app.model.ChapterInfo;
import app.model.Verse;

// Receptor que crea la notificación diaria y la de recordatorio
public class PusieroCorazon extends BroadcastReceiver {

    /**
     * Singleton helpers held as fields: image picking and conversion, alarm scheduling, and the
     * settings checks that gate the reminder branch and the rescheduling.
     */
    private final ImageUtils bitmapHelper = ImageUtils.INSTANCE;
    private final AlarmScheduler alarmScheduler = AlarmScheduler.INSTANCE;
    private final AppUtils settingsHelper = AppUtils.INSTANCE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both arguments are used throughout, and returning here comes before goAsync, so no
        // PendingResult is left open.
        if (context == null || intent == null) return;

        String action = intent.getAction();
        // The action selects the branch: "1" for daily, "3" for reminder. A missing or empty
        // action ends the broadcast without starting a thread.
        if (action == null || action.isEmpty()) {
            return;
        }

        // Usar goAsync() para trabajar fuera del hilo principal
        final PendingResult pendingResult = goAsync();

        // Realm queries and bitmap decoding run on this new thread, and the broadcast stays alive
        // until pendingResult.finish is called in processInBackground.
        new Thread(() -> processInBackground(context, action, pendingResult)).start();
    }

    /**
     * Procesa la lógica en background
     */
    private void processInBackground(Context context, String action, PendingResult pendingResult) {
        // The finally makes finish run even when showNotification throws, so the async broadcast
        // is never left unfinished.
        try {
            // Procesar notificaciones
            showNotification(context, action);
        } finally {
            // Finalizar el PendingResult para liberar el BroadcastReceiver
            pendingResult.finish();
        }
    }

    /**
     * Muestra notificación según el tipo
     */
    private void showNotification(Context context, String action) {
        if (context == null) return;

        // Fallback Realm name, used when the qsjnBendije preference is absent.
        String k = context.getResources().getString(StringIds.defaultVersion);

        // This one string feeds every channel id and notification id in both branches through
        // substrings. It must be at least 7 characters for the daily branch and 8 for the reminder
        // branch. Shorter values throw StringIndexOutOfBoundsException inside the main try, and
        // the finally still closes the Realm.
        String rememberChannel = context.getResources().getString(StringIds.notificationKey);

        AppHelper appHelper = AppHelper.INSTANCE;

        SharedPreferences sharedPreferences = appHelper.getPreferences(context);
        if (sharedPreferences == null) return;

        // Stored as an int flag. Any nonzero value becomes true, and it is passed to
        // scheduleRemember at the end.
        boolean isOlder = (sharedPreferences.getInt("isRemember", 0) != 0);

        VerseRepository verseRepository = VerseRepository.INSTANCE;
        Locale locale = appHelper.getLocale(context);
        // Localized context for user-visible strings such as titles, the channel name and array
        // items. The original context is still used for builders, intents and repository calls.
        Context modifiedContext = AppHelper.applyLocale(context.getApplicationContext(), locale);

        // Obtener NotificationManager una sola vez
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mipmapIcon = DrawableIds.notificationIcon;
        Uri RingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // One random image id per broadcast. It becomes the notification bitmap, is stored in the
        // daily record and travels in the imgBg extra.
        int imageId = this.bitmapHelper.pickRandomImageId(context);

        // Converted once here and set on both RemoteViews in the daily branch.
        Bitmap backBitmap = this.bitmapHelper.drawableToBitmap(this.bitmapHelper.getImageDrawable(context, imageId));

        // Determinar layout según versión de Android
        int forwardLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                LayoutIds.notificationCompact : LayoutIds.notificationCompactLegacy;

        Intent forwardIntent = new Intent(context, SettingsLauncherActivity.class);
        forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        String qsjnBendije = k;
        // realm is assigned only inside the next try, and every failure path there returns, so the
        // finally at the end always sees an assigned reference.
        Realm realm;

        // Gate for the daily branch: action "1" posts nothing unless this flag is true, though the
        // alarms below are still rescheduled.
        boolean upgraded = sharedPreferences.getBoolean("isUpgraded", false);

        try {
            // Without the default Realm no notification is posted. Because this return comes
            // before the main try, no alarm is rescheduled either.
            if (ApartRecibio.defaultRealm == null) {
                return;
            }
            // The preference can override the Realm name, with k as the default when it is absent.
            qsjnBendije = sharedPreferences.getString("qsjnBendije", qsjnBendije);
            // Obtener nueva referencia SOLO para esta operación
            realm = ApartRecibio.getRealm(qsjnBendije);
        } catch (Exception e) {
            // A failure to open the Realm is logged and ends processing, again without
            // rescheduling.
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        try {
            // Any action other than "1" with upgraded set, or "3" with reminders enabled, skips
            // both branches and falls through to the rescheduling.
            if (action.equals("1") && upgraded) {
                // ========== NOTIFICACIÓN DIARIA ==========

                String dailyChannel = rememberChannel.substring(0, 5);
                // With a key of "12345678", the daily channel is "12345" and this id string is
                // "34567". The id string is later passed to appHelper.parseInt with 1 as its
                // second argument for notify.
                String dailyNotifyId = rememberChannel.substring(2, 7);

                ChapterInfo vDaily;

                try {
                    // The stored record has nine pipe-separated fields, written further down:
                    // b_id, book_number, chapter, verse, image id, chapter count, book name, text
                    // and a trailing flag.
                    String versiculoPref = sharedPreferences.getString("vjysgvSknoa", "");

                    // An empty record means no earlier daily verse, so a fresh one is picked.
                    if (versiculoPref.isEmpty()) {
                        vDaily = verseRepository.pickDailyVerse(context, realm, null, true);
                    } else {
                        String[] posicionesV = versiculoPref.split("\\|");
                        // Field 8 equal to 1 reuses the stored verse. For example,
                        // "12|40|5|3|7|28|Name|text|1" splits into nine parts and calls
                        // getBookInfoChapter with 40, 5 and 3. The record this method writes ends
                        // in 0, which on its own leads the next run to a fresh pick.
                        if (posicionesV.length > 8 &&
                                appHelper.parseInt(posicionesV[8], 1) == 1)// Determinamos versiculo actual
                        {
                            vDaily = verseRepository.getBookInfoChapter(context, appHelper.parseInt(posicionesV[1], 1),
                                    appHelper.parseInt(posicionesV[2], 1),
                                    appHelper.parseInt(posicionesV[3], 1), "", realm);
                        } else {
                            vDaily = verseRepository.pickDailyVerse(context, realm, null, true);
                        }
                    }
                } catch (NumberFormatException e) {
                    // Only NumberFormatException is caught here: it is logged and a verse is
                    // picked afresh, while other exceptions leave the outer try.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    vDaily = verseRepository.pickDailyVerse(context, realm, null, true);
                }

                // A null verse posts nothing but still reaches the rescheduling.
                if (vDaily != null) {

                    // Book metadata is looked up by the verse's book id. If it is absent, the
                    // defaults of 1 and an empty name keep the notification going, but the stored
                    // record is not rewritten.
                    Verse data = verseRepository.getBookInfo(context, vDaily.getBookId());
                    String v_text = vDaily.getText();

                    String b_name;
                    int b_id, book_number;

                    if (data != null) {
                        b_name = data.getName();
                        b_id = data.getId();
                        book_number = data.getNumber();
                    } else {
                        book_number = 1;
                        b_id = 1;
                        b_name = "";
                    }

                    int v_number = vDaily.getVerseNumber();
                    int c_number = vDaily.getChapterNumber();
                    // Chapter count of the book, stored in the record and sent as ChapQuant.
                    int b_quant = verseRepository.getChapterCount(context, b_id);

                    // Plain content text. For example, book "Juan", chapter 3 and verse 16 give
                    // Juan 3:16 followed by the quoted verse text.
                    String v_token = b_name + " " + c_number + ":" + v_number + " " +
                            "\"" + v_text + "\"";

                    if (data != null) {
                        // The field order must match the split above. Indexes 1 to 3 are read back
                        // as book number, chapter and verse, and index 8 is this trailing 0.
                        sharedPreferences.edit()
                                .putString("vjysgvSknoa", b_id + "|" + book_number +
                                        "|" + c_number + "|" + v_number + "|" + imageId + "|" + b_quant + "|" +
                                        b_name + "|" + v_text + "|" + 0).apply();
                    }
                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.putExtra("Action", "Daily");
                    intent.putExtra("ChapQuant", b_quant);
                    intent.putExtra("v_text", v_text);
                    intent.putExtra("b_name", b_name);
                    intent.putExtra("v_number", v_number);
                    intent.putExtra("c_number", c_number);
                    intent.putExtra("b_id", b_id);
                    intent.putExtra("imgBg", imageId);
                    intent.putExtra("ahenosDesatar", "Daily");
                    // A unique action makes each Intent differ under Intent.filterEquals, which
                    // ignores extras. A new PendingIntent is therefore created with this verse's
                    // extras instead of matching an earlier one.
                    intent.setAction(Long.toString(System.currentTimeMillis()));

                    forwardIntent.putExtra("Daily", 1);

                    // Usar un ID único para el PendingIntent
                    PendingIntent pIntent = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis(), intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    PendingIntent.getActivity(context, (int) System.currentTimeMillis(), forwardIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    // Construir vistas
                    RemoteViews notificationViewMin = new RemoteViews(context.getPackageName(),
                            LayoutIds.notificationDetail);
                    // This layout becomes the expanded view, through setCustomBigContentView or
                    // bigContentView. notificationView, with the version-dependent layout, is the
                    // collapsed view and appends " (+)" to the text.
                    notificationViewMin.setTextViewText(ViewIds.verseText, "\"" + v_text + "\"");
                    notificationViewMin.setTextViewText(ViewIds.verseReference,
                            b_name + " " + c_number + ":" + v_number);
                    notificationViewMin.setImageViewBitmap(ViewIds.verseImage, backBitmap);

                    RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                            forwardLayout);

                    notificationView.setTextViewText(ViewIds.verseText, "\"" + v_text + "\" (+)");
                    notificationView.setTextViewText(ViewIds.verseReference,
                            b_name + " " + c_number + ":" + v_number);
                    notificationView.setImageViewBitmap(ViewIds.verseImage, backBitmap);

                    // Construir notificación
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, dailyChannel)
                            .setSmallIcon(mipmapIcon)
                            .setContentTitle(modifiedContext.getResources().getString(StringIds.notificationTitle))
                            .setContentText(v_token)
                            .setAutoCancel(true)
                            .setCustomContentView(notificationView)
                            .setPriority(Notification.PRIORITY_HIGH);

                    // Configurar sonido
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && RingtoneUri != null) {
                        // Before Android O, sound is set per notification. From O on it comes from
                        // the channel, and the builder value is ignored.
                        mBuilder.setSound(RingtoneUri);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel gets the default notification sound and high importance.
                        // Because the id comes from the same key every time, repeated broadcasts
                        // reuse one channel.
                        NotificationChannel channel = new NotificationChannel(dailyChannel,
                                modifiedContext.getResources().getString(StringIds.channelName),
                                NotificationManager.IMPORTANCE_HIGH);

                        if (mNotificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();

                            if (RingtoneUri != null && audioAttributes != null) {
                                channel.setSound(RingtoneUri, audioAttributes);
                            }

                            // Create Channel
                            mNotificationManager.createNotificationChannel(channel);
                        }

                        mBuilder.setChannelId(dailyChannel);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 the compat builder carries the expanded custom view. Below
                        // that it is assigned on the built Notification.
                        mBuilder.setCustomBigContentView(notificationViewMin);
                    }

                    mBuilder.setContentIntent(pIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The same channel id was already registered just above, so this call
                        // makes no second channel; it only updates the existing channel's name,
                        // here to the same localized name. Sound and importance stay as first created.
                        NotificationChannel channel = new NotificationChannel(dailyChannel,
                                modifiedContext.getResources().getString(StringIds.channelName),
                                NotificationManager.IMPORTANCE_HIGH);

                        if (mNotificationManager != null) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();

                            if (RingtoneUri != null && audioAttributes != null) {
                                channel.setSound(RingtoneUri, audioAttributes);
                            }

                            // Create Channel
                            mNotificationManager.createNotificationChannel(channel);
                        }

                        mBuilder.setChannelId(dailyChannel);
                    }

                    Notification mNotification = mBuilder.build();

                    // Android API lower than 24
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // On older versions the expanded view is set directly on the public field
                        // after build.
                        mNotification.bigContentView = notificationViewMin;
                    }

                    // Disparar notificación
                    if (mNotificationManager != null) {
                        // A fixed id derived from the key means each new daily notification
                        // replaces the previous one instead of stacking.
                        mNotificationManager.notify(appHelper.parseInt(dailyNotifyId, 1),
                                mNotification);
                    }

                } // Closes vDaily != null

            } else if (action.equals("3") && (settingsHelper.isRememberEnabled(context))) {
                // ========== NOTIFICACIÓN REMEMBER ==========

                String rememberChannelId = rememberChannel.substring(2, 6);
                // The same example key "12345678" gives channel "3456" and id string "5678",
                // distinct from the daily pair.
                String rememberNotifyId = rememberChannel.substring(4, 8);

                int alertColor;
                try {
                    // The returned resource id is used as the small icon despite the variable
                    // name. An exception or a 0 result falls back to the default icon.
                    alertColor = appHelper.getNotificationIcon();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    alertColor = DrawableIds.notificationIcon;
                }

                // 0 means no book has been recorded yet, and then no reminder is posted.
                int b_i = sharedPreferences.getInt("lastBook", 0);

                if (b_i != 0) {

                    // The book is looked up by number here, not by id as in the daily branch. A
                    // missing book gives an empty name and stops the branch, which keeps data
                    // non-null below.
                    Verse data = verseRepository.getBookInfoByNumber(context, b_i);

                    String b_name = (data != null) ? data.getName() : "";

                    if (b_name != null && !b_name.isEmpty()) {

                        // The last chapter is stored per book under "last" plus the book name and
                        // defaults to "1". A stored empty string skips the notification.
                        String lastChapter = sharedPreferences.getString("last" + b_name, null);

                        if (lastChapter == null) lastChapter = "1";

                        // Determine Passage Tag
                        if (!lastChapter.isEmpty()) {

                            // This book number fills the second field of the reminder record.
                            int v_nm = data.getNumber();
                            int b_q = verseRepository.getChapterCount(context, b_i);

                            // Eight pipe-separated fields: book, book number, chapter, a fixed 1,
                            // a blank, chapter count, name and a blank. They are written before
                            // posting.
                            sharedPreferences.edit().putString("rememberVerse",
                                    b_i + "|" + v_nm + "|" + lastChapter + "|" + 1 + "| " + "|" + b_q + "|" +
                                            b_name + "|" + " ").apply();

                            Intent intent = new Intent(context, SplashActivity.class);
                            intent.putExtra("Action", "Remember");
                            intent.putExtra("Book", b_i);
                            // The chapter string is parsed with 1 as the second argument, the same
                            // as the default chapter above.
                            intent.putExtra("Chap", appHelper.parseInt(lastChapter, 1));
                            intent.putExtra("ChapQuant", verseRepository.getChapterCount(context, b_i));
                            intent.putExtra("BookName", b_name);
                            intent.putExtra("ahenosDesatar", "Remember");

                            PendingIntent pIntent = PendingIntent.getActivity(context,
                                    (int) System.currentTimeMillis(), intent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                            // ========== INICIO: Construir spannable para texto expandido ==========

                            String txt_remember;  String lastRead;

                            // The title is two localized array entries joined with a space.
                            txt_remember = appHelper.getArrayItem(modifiedContext, ArrayIds.rememberTitle) + " "
                                    + appHelper.getArrayItem(modifiedContext, ArrayIds.rememberSubtitle);

                            lastRead = appHelper.getArrayItem(modifiedContext, ArrayIds.lastRead);

                            // With lastRead "Last read", book "John" and chapter "3", the token is
                            // "Last read John 3, " plus the notification title. startToken is 9,
                            // the space before the book name, so bold runs from there to the end.
                            String token = lastRead + " " + b_name + " " + lastChapter + ", ";

                            token += modifiedContext.getResources().getString(StringIds.notificationTitle);

                            // Crear Spannable con el texto expandido
                            Spannable spannableText = new SpannableString(token);

                            // Calcular posiciones de cada parte del texto
                            int startToken = lastRead.length();
                            int endToken = token.length();

                            // Negrita desde el nombre del libro hasta el final
                            spannableText.setSpan(
                                    new StyleSpan(Typeface.BOLD),
                                    startToken, endToken,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );

                            // ========== FIN: Construir spannable ==========

                            // Construir notificación
                            if (alertColor == 0) {
                                alertColor = DrawableIds.notificationIcon;
                            }

                            // BigTextStyle shows the same bolded text when expanded. No custom
                            // views are used in this branch.
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, rememberChannelId)
                                    .setSmallIcon(alertColor)
                                    .setLargeIcon(BitmapFactory.decodeResource(modifiedContext.getResources(),
                                            DrawableIds.largeIcon))
                                    .setContentTitle(txt_remember)
                                    .setContentText(spannableText)
                                    .setAutoCancel(true)
                                    .setContentIntent(pIntent)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(spannableText));

                            // Configurar sonido
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && RingtoneUri != null) {
                                // Same split as the daily branch: builder sound only before O,
                                // channel sound from O on.
                                mBuilder.setSound(RingtoneUri);
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Uses the same channel name resource as the daily channel but its
                                // own id.
                                NotificationChannel channel = new NotificationChannel(rememberChannelId,
                                        modifiedContext.getResources().getString(StringIds.channelName),
                                        NotificationManager.IMPORTANCE_HIGH);

                                if (mNotificationManager != null) {
                                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build();

                                    if (RingtoneUri != null && audioAttributes != null) {
                                        channel.setSound(RingtoneUri, audioAttributes);
                                    }

                                    // Create Channel
                                    mNotificationManager.createNotificationChannel(channel);
                                }

                                mBuilder.setChannelId(rememberChannelId);
                            }

                            Notification mNotification = mBuilder.build();

                            // Disparar notificación
                            if (mNotificationManager != null) {
                                // A fixed id, so a newer reminder replaces the older one.
                                mNotificationManager.notify(appHelper.parseInt(rememberNotifyId, 1),
                                        mNotification);
                            }
                        }
                    }
                }
            }

            // Runs after either branch, or neither, once the main try is reached. The verification
            // alarm is re-armed whenever daily verses are enabled.
            if (settingsHelper.isDailyVersesEnabled(context)) {
                this.alarmScheduler.scheduleVerification(context);
            }

            if (action.equals("3") && (this.settingsHelper.isRememberEnabled(context))) {
                // The reminder alarm is re-armed only by a reminder broadcast, passing the stored
                // isRemember flag.
                this.alarmScheduler.scheduleRemember(context, isOlder);
            }

        } finally {
            // Cerrar realm
            if (realm != null && !realm.isClosed()) {
                // Closes the reference obtained above on every path out of the main try, including
                // exceptions.
                realm.close();
            }
        }
    }
}
