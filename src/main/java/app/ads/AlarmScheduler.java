/*
 * Schedules and cancels repeating broadcast alarms aimed at a receiver class named relative to the
 * package, and keeps the related times and flags in shared preferences. scheduleRemember and
 * scheduleVerification each pick an "hour:minute" string, either stored or the current time, and
 * pass it to setAlarm. setAlarm first cancels any earlier alarm for the same request code and for
 * request code 4, then derives a first trigger time and an interval from a frequency name.
 * markPresence and isPresenceExpired share one timestamp key, and no state is held in the enum
 * itself.
 */
package app.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.StringIds;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;
import app.core.AnalyticsLogger;

public enum AlarmScheduler {
    /**
     * The only constant; it has no fields, so everything it remembers lives in preferences.
     */
    INSTANCE;

  /**
   * Reads an "H:M" time from the default shared preferences, or the current time when the key is
   * absent, and rebuilds it from the two parts passed through parseIntOrDefault with 0 as the
   * default; returns "" when no context is available.
   */
  private String getStoredTime(Context ctx, String prefKey) {
    Context c = ctx != null ? ctx : ApartRecibio.getAppContext();
    if (c == null) return "";
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    String stored = pref.getString(prefKey, currentTimeString());
    String[] parts = stored.split(":");
    AppHelper h = AppHelper.INSTANCE;
    // A stored value without a colon splits into one part, so the minute becomes 0.
    return h.parseIntOrDefault(parts[0], 0) + ":" + (parts.length > 1 ? h.parseIntOrDefault(parts[1], 0) : 0);
  }

  /**
   * Hour (0 to 23) and minute of the device clock in its default time zone.
   */
  private int[] getCurrentTime() {
    Calendar cal = Calendar.getInstance();
    return new int[]{cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)};
  }

  // Cancels a broadcast alarm for the given receiver class, request code and action
  private void cancelAlarm(Context ctx, String rcvClass, int requestCode, int action) {
    // Falls back to the application context; with no context or no receiver name nothing could be
    // matched, so it returns quietly.
    if (ctx == null) {
      ctx = ApartRecibio.getAppContext();
    }
    if (ctx == null || rcvClass == null || rcvClass.isEmpty()) {
      return;
    }
    
    try {
      AlarmManager alarmMgr = (AlarmManager) ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      // The receiver class name is appended to the package name. A name that does not resolve
      // raises ClassNotFoundException, which is logged as an analytics event rather than a crash.
      Intent intent = new Intent(ctx.getApplicationContext(), Class.forName(ctx.getPackageName() + "." + rcvClass));
      // The action and package must equal the ones setAlarm sets, otherwise the PendingIntent would not match
      // the scheduled one and nothing would be cancelled.
      intent.setAction(String.valueOf(action));
      intent.setPackage(ctx.getPackageName());
      
      PendingIntent pendingIntent;
      // From Android 12 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE there.
      // getBroadcast yields a token equal to the scheduled one when request code, component,
      // action and package all match.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), requestCode,
            intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
        pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), requestCode,
            intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      
      if (alarmMgr != null && pendingIntent != null) {
        try {
          // Cancels both the token itself and the AlarmManager entry registered with it.
          pendingIntent.cancel();
          alarmMgr.cancel(pendingIntent);
        } catch (Exception ex) {
          AnalyticsLogger.INSTANCE.logEvent("Utils", "Cancel alarm", "Error: " + ex);
        }
      }
    } catch (ClassNotFoundException ex) {
      AnalyticsLogger.INSTANCE.logEvent("Utils", "Cancel alarm", "Error: " + ex);
    } catch (Exception ex) {
      // Any other failure goes to Crashlytics instead of the event log.
      FirebaseCrashlytics.getInstance().recordException(ex);
    }
  }

  /**
   * Stores the current time as the last presence timestamp.
   */
  public void markPresence(Context ctx) {
    Context c = ctx != null ? ctx : ApartRecibio.getAppContext();
    if (c == null) return;
    SharedPreferences pref = AppHelper.INSTANCE.getPrefs(c);
    if (pref == null) return;
    // Milliseconds since the epoch, read back by isPresenceExpired.
    pref.edit().putLong("mtradiPresenc", System.currentTimeMillis()).apply();
  }

  /**
   * Schedule the daily reminder alarm.
   * If continuing, reuse the stored reminder time;
   * otherwise use the current time and mark the reminder as set.
   */
  public void scheduleRemember(Context ctx, boolean isContinuing) {
    Context c = ctx != null ? ctx : ApartRecibio.getAppContext();
    if (c == null) return;
    SharedPreferences pref = AppHelper.INSTANCE.getPrefs(c);
    String time;
    if (isContinuing) {
      // Reuses the time saved in the default preferences, so a rescheduled reminder keeps its hour
      // and minute.
      time = getStoredTime(c, "rememberTime");
    } else {
      time = currentTimeString();
      if (pref != null) {
        // Only the flag is written here; setAlarm writes the time key only for the "never"
        // frequency.
        pref.edit().putInt("isRemember", 1).apply();
      }
    }
    // Request code 3 makes setAlarm read the "remember" preference as a multiplier. With "day" and
    // "rememberTime", the first trigger is that many days ahead and the alarm repeats at that
    // spacing; for example, 5 gives every fifth day.
    setAlarm(time, c, "day",
        "derriteinjuria." + "PusieroCorazon", 3, "rememberTime", true);
  }

  // format string date
  public String formatDate(String date) {
    // Parses in the default locale. Text that does not match the pattern is logged and yields
    // null; otherwise the date is reformatted with SimpleDateFormat's default pattern for the
    // locale.
    SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Date d = null;
    try {
      d = parseFormat.parse(date);
    } catch (ParseException ex) {
      AnalyticsLogger.INSTANCE.logEvent("Utils", "Get date", "Error: " + ex);
    }
    SimpleDateFormat outputFormat = new SimpleDateFormat();
    if (d != null) {
      return outputFormat.format(d);
    }
    return null;
  }

  // Get current time
  public String currentTimeString() {
    // Not zero-padded: 9:05 in the morning gives "9:5", which setAlarm and getStoredTime parse
    // back as numbers.
    int[] ct = getCurrentTime();
    return ct[0] + ":" + ct[1];
  }

  /**
   * notifTime is "H:M". code serves as request code, action and "requestCode" extra. prefName is
   * reset to "0:00" only for "never". isRemember matters only for "day" with a prefName other than
   * "rememberTime". An empty notifFreq just cancels.
   */
  public void setAlarm(String notifTime, Context ctx, String notifFreq, String rcvClass,
                       int code, String prefName, boolean isRemember) {
    if (ctx == null) {
      ctx = ApartRecibio.getAppContext();
    }

    if (ctx == null) return;

    AppHelper appHelper = AppHelper.INSTANCE;
    SharedPreferences pref = appHelper.getPrefs(ctx);

    // cancel the previous alarm for this code and the half-day alarm
    cancelAlarm(ctx, rcvClass, code, code);
    // Always cancelled, so leaving the "half" frequency also stops the second alarm, which
    // carries this code's action.
    cancelAlarm(ctx, rcvClass, 4, code);

    // Multiplier for the minute, hour and day intervals. It stays 1 except for request code 3,
    // where it comes from the "remember" preference, else from the defaultRemember string, with 5
    // passed as the parse default.
    int remember = 1;
    if (code == 3) {
      if (pref != null) {
        remember = pref.getInt("remember", appHelper.parseIntOrDefault(ctx.getString(StringIds.defaultRemember), 5));
      }
      else {
        remember = appHelper.parseIntOrDefault(ctx.getString(StringIds.defaultRemember), 5);
      }
    }
    
    if (!notifFreq.isEmpty()) {
      String[] timeParts = notifTime.split(":");

      int notifHour = appHelper.parseIntOrDefault(timeParts[0], 0);
      int minute = appHelper.parseIntOrDefault(timeParts[1], 0);

      // Checked before any intent is built, after the cancellations, so a missing receiver name
      // leaves no alarm at all.
      if (rcvClass == null || rcvClass.isEmpty()) {
        return;
      }

      AlarmManager alarmMgr = (AlarmManager) ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

      try {
        Intent intent = new Intent(ctx.getApplicationContext(), Class.forName(ctx.getPackageName() + "." + rcvClass));
        // The action equals the request code, so cancelAlarm can rebuild an equal intent from the
        // code alone; the extra tells the receiver which schedule fired.
        intent.putExtra("requestCode", code);
        intent.setAction(String.valueOf(code));
        intent.setPackage(ctx.getPackageName());

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), code,
              intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
          pendingIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), code,
              intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Today at the given hour and minute. For "minute", "hour" and unknown names this time is
        // used as is, even if it has already passed.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, notifHour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);

        // schedule the repeating alarm according to the chosen frequency
        if (alarmMgr != null) {
          long repeat;
          // Default preferences, the same store getStoredTime reads.
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

          switch (notifFreq) {
              case "never":
                // The alarms were already cancelled above, so "never" leaves nothing scheduled for
                // this code and records "0:00" as its time.
                editor.putString(prefName, "0:00").apply();
                return;

            case "minute":
              // For example, a multiplier of 5 gives 300000 ms, every five minutes.
              repeat = remember * 60000L;
              break;
            case "day":
              repeat = AlarmManager.INTERVAL_DAY * remember;

              // The reminder starts remember days later at the chosen time. Other keys start
              // tomorrow when isRemember is true, or two minutes after the given time when false;
              // scheduleVerification uses the false case on first setup with the current time.
              if (prefName.equals("rememberTime")) {
                cal.add(Calendar.DATE, remember);
              }
              else {
                if (!isRemember) {
                  cal.add(Calendar.MINUTE, 2);
                }
                else {
                  cal.add(Calendar.DATE, 1);
                }
              }
              break;
            case "hour":
              repeat = AlarmManager.INTERVAL_HOUR * remember;
              break;
            case "2days":
              repeat = AlarmManager.INTERVAL_DAY * 2;
              cal.add(Calendar.DATE, 2);
              break;
            case "week":
              repeat = AlarmManager.INTERVAL_DAY * 7;
              // Moves to the Sunday of the calendar's current week, which depends on the locale's
              // first day of week, then one week further.
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
              cal.add(Calendar.DATE, 7);
              break;
            case "2weeks":
              repeat = AlarmManager.INTERVAL_DAY * 14;
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
              cal.add(Calendar.DATE, 14);
              break;
            case "half":
              // A second token with request code 4 over the same intent, so it shares this code's
              // action; that is what cancelAlarm(ctx, rcvClass, 4, code) matches.
              PendingIntent pendingIntentHalf;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentHalf = PendingIntent.getBroadcast(ctx.getApplicationContext(), 4,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
              } else {
                pendingIntentHalf = PendingIntent.getBroadcast(ctx.getApplicationContext(), 4,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
              }

              // Steps forward 12 hours at a time until the start is not in the past, at most 10
              // steps. For example, 08:00 set at 15:00 becomes 20:00 today.
              long now = Calendar.getInstance().getTimeInMillis();
              int iter = 0;
              while (cal.getTimeInMillis() < now && iter < 10) {
                cal.add(Calendar.HOUR_OF_DAY, 12);
                iter++;
              }

              int h = cal.get(Calendar.HOUR_OF_DAY);
              int min = cal.get(Calendar.MINUTE);
              cal.set(Calendar.HOUR_OF_DAY, h);
              cal.set(Calendar.MINUTE, min);

              long interval = TimeUnit.DAYS.toMillis(1);
              // The code-4 alarm repeats daily from this time, and the main alarm below repeats
              // daily 12 hours later, so the receiver fires twice a day; 20:00 pairs with 08:00
              // the next morning.
              alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                  interval, pendingIntentHalf);
              cal.add(Calendar.HOUR, 12);
              repeat = AlarmManager.INTERVAL_DAY;
              break;
            default:
              // Any other name keeps the unshifted time and passes 0 as the interval.
              repeat = 0;
          }

          alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
              repeat, pendingIntent);
        }
      } catch (ClassNotFoundException ex) {
        // An unresolved receiver class is reported both to Crashlytics and as an event.
        FirebaseCrashlytics.getInstance().recordException(ex);
        AnalyticsLogger.INSTANCE.logEvent("Utils", "Set alarm", "Error: " + ex);
      }
    }
  }

  /**
   * Scheduling verification.
   */
  public void scheduleVerification(Context ctx) {
    Context c = ctx != null ? ctx : ApartRecibio.getAppContext();
    if (c == null) return;
    SharedPreferences pref = AppHelper.INSTANCE.getPrefs(c);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    // Once "isAlarm" is set, the stored "verTime" and "verFreq" (default "day") are reused.
    if (pref != null && pref.getInt("isAlarm", 0) != 0) {
      String notifTime = getStoredTime(c, "verTime");
      String notifFreq = pref.getString("verFreq", "day");
      setAlarm(notifTime, c, notifFreq,
          "derriteinjuria." + "PusieroCorazon", 1, "verTime", true);
    } else {
      // On the first run the current time is used with isRemember false, so under "day" the first
      // trigger falls two minutes from now.
      String notifTime = currentTimeString();
      setAlarm(notifTime, c, "day",
          "derriteinjuria." + "PusieroCorazon", 1, "verTime", false);
      // The flag and frequency go to the prefs from getPrefs, while the time goes to the default
      // preferences, where getStoredTime reads it; none of them is written when getPrefs returns
      // null.
      if (pref != null) {
        pref.edit()
            .putInt("isAlarm", 1)
            .putString("verFreq", "day")
            .apply();
        prefs.edit().putString("verTime", notifTime).apply();
      }
    }
  }

  /**
   * Check whether more than 12 hours have passed since the last stored presence.
   */
  public boolean isPresenceExpired(Context ctx) {
    Context c = ctx != null ? ctx : ApartRecibio.getAppContext();
    if (c == null) return false;
    SharedPreferences pref = AppHelper.INSTANCE.getPrefs(c);
    // Without the prefs object presence counts as expired, but without any context it does not.
    if (pref == null) return true;
    long lastPresence = pref.getLong("mtradiPresenc", 0);
    // A missing timestamp reads as 0, so the gap runs from the epoch and counts as expired. A last
    // presence 13 hours ago also gives true; 11 hours ago gives false.
    return (System.currentTimeMillis() - lastPresence) > (AlarmManager.INTERVAL_HOUR * 12);
  }

  /**
   * The kind of a user mark from its highlight colour index (Meaning.getColor): a highlight with
   * its colour number for 1 and up, a plain note for 0. "" when no context is available.
   */
  public String getTypeLabel(int colorIndex) {
    Context c = ApartRecibio.getAppContext();
    if (c == null) return "";
    return colorIndex > 0 ? c.getString(StringIds.highlight) + " " + colorIndex : c.getString(StringIds.edit_note);
  }
}
