/*
 * Shows a non-cancellable progress dialog for the version pack named in preferences, polls
 * ApartRecibio.pendingCount once a second on a main-looper handler, and offers a confirm dialog
 * that either deletes an installed version's files or cancels a running download.
 * showDownloadProgress resets countdown, builds the views and starts runProgressCountdown, which
 * reposts itself and stores each posted runnable in pendingTick. dismissProgress and the dialog's
 * dismiss listener remove that tick to end the chain. Because the enum singleton holds countdown,
 * colours and pendingTick, a second showDownloadProgress call resets the countdown and replaces
 * pendingTick for every open dialog. startCleanupTask hands a name to ZipDownloader.start through
 * a BackgroundTask.
 */
package app.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.ColorIds;
import app.DimenIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import app.settings.SettingsFragment;

import reina.valera.gratis1909.ApartRecibio;

import app.core.AppHelper;
import app.core.BackgroundTask;
import app.ads.RateDialog;
import app.offline.ZipDownloader;

/**
 * Dialogs that show the download progress of a version pack and confirm deleting it or cancelling the download.
 */

public enum BackupDialogs {
   /**
    * The single instance owns the handler and the polling state below for the whole process.
    */
   INSTANCE;

   /** Same object as INSTANCE, under the name other classes use. */
   public static final BackupDialogs dialogs = INSTANCE;
   /** Same object as INSTANCE, under the name other classes use. */
   public static final BackupDialogs instance = INSTANCE;
   /**
    * Bound to the main looper, so every tick runs on the UI thread and may update the dialog's
    * views.
    */
   private final BackupDialogs.DialogHandler handler;
   /**
    * Both colours are set by showDownloadProgress and read by the ticks; they stay 0 until that
    * method has run once.
    */
   private int colorEnabled;
   private int colorDisabled;
   /**
    * Only the latest posted tick is kept; since each tick posts the next, removing this one stops
    * the chain.
    */
   private Runnable pendingTick;
   /**
    * Ticks left before the timeout state; at one tick per 1000 ms, 300 gives about five minutes.
    */
   private int countdown = 300;

   private BackupDialogs() {
      this.handler = new BackupDialogs.DialogHandler();
   }

   /**
    * A mode of "EstableQuier" deletes the installed files of version extension; any other non-null
    * mode (showDownloadProgress passes "") cancels the running download of that version.
    */
   public void showDeleteConfirm(Context context, AppCompatActivity activity, String mode, String extension) {
      if (context != null && activity != null) {
         AppHelper helper = AppHelper.INSTANCE;
         final Dialog dialog = new Dialog(context, DimenIds.dialog_theme);
         // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
         dialog.requestWindowFeature(1);
         dialog.setCancelable(true);
         LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.dialog_confirm, null);
         Button delete = (Button) layout.findViewById(ViewIds.btn_accept);
         Button cancel = (Button) layout.findViewById(ViewIds.btn_neutral);
         Button dismiss = (Button) layout.findViewById(ViewIds.btn_cancel);
         TextView title = (TextView) layout.findViewById(ViewIds.tv_title);
         TextView message = (TextView) layout.findViewById(ViewIds.tv_message);
         ImageView closeIcon = (ImageView) layout.findViewById(ViewIds.iv_close);
         if (mode.equals("EstableQuier")) {
            title.setText(context.getResources().getString(StringIds.delete_version_title));
         } else {
            title.setText(context.getResources().getString(StringIds.cancel_download));
         }

         message.setText(context.getResources().getString(StringIds.confirm_message));
         // The neutral button is hidden, leaving accept and cancel plus the close icon.
         cancel.setVisibility(View.GONE);
         dialog.setContentView(layout);
         // A dialog shown on a finishing activity has no valid window, so it is skipped; the
         // listeners are still attached below.
         if (!activity.isFinishing()) {
            dialog.show();
         }

         delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               if (dialog.isShowing()) {
                  dialog.dismiss();
               }

               dialog.cancel();
               if (mode.equals("EstableQuier")) {
                  String backupPath = ApartRecibio.getFilesDirPath();

                  for(File backupFile : helper.listFiles(backupPath)) {
                     // Only this version's own files: "<package>.<code>.*" (its zip, .txt and realm,
                     // as the download and install name them) and what its pack unzips ("<code>.realm",
                     // "libros_<code>.xml"). Its commentaries ("extras") stay.
                     String name = backupFile.getName();
                     // Example with package "p" and extension "RV60": "p.RV60.zip" and
                     // "RV60.realm" match, "p.RV60.extras.realm" matches the prefix but is kept by
                     // the extras test, and "p.RV600.zip" fails because the prefix ends with a
                     // dot.
                     if ((name.startsWith(context.getPackageName() + "." + extension + ".") || name.equals(extension + ".realm")
                           || name.equals("libros_" + extension + ".xml")) && !name.contains("extras")) {
                        backupFile.delete();
                     }
                  }

                  try {
                     // The settings screen reloads its list only when an instance exists; any
                     // failure is recorded to Crashlytics so the toast below still appears.
                     SettingsFragment settings = SettingsFragment.getInstance();
                     if (settings != null) {
                        settings.startBibleTask(context);
                     }
                  } catch (Exception ex) {
                     com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                  }

                  // The object held by ApartRecibio.activityRef is cast to AlertDialog here.
                  if (ApartRecibio.activityRef != null && ApartRecibio.activityRef.get() != null && ((AlertDialog) ApartRecibio.activityRef.get()).isShowing()) {
                     ((AlertDialog) ApartRecibio.activityRef.get()).dismiss();
                  }

                  helper.showToast(context, context.getResources().getString(StringIds.version_deleted), 1, 17);
               } else {
                  // The flag is cleared before ZipDownloader.cancel so code reading it sees the
                  // download as stopped.
                  ApartRecibio.downloadRunning = false;
                  ZipDownloader.INSTANCE.cancel(context);
                  ZipDownloader.INSTANCE.showNotification(context.getResources().getString(StringIds.cancel_download), "", 0, context, 0);
                  // The path is built without the ".zip" suffix, which deleteFile receives as a
                  // separate argument.
                  helper.deleteFile(ApartRecibio.getFilesDirPath() + context.getPackageName() + "." + extension, "zip");
               }

               // With a null dialog this only removes pendingTick, so the progress dialog stays
               // open with its last values.
               BackupDialogs.this.dismissProgress(activity, (Dialog)null);
            }
         });
         dismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               if (dialog.isShowing()) {
                  dialog.dismiss();
               }

            }
         });
         closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               if (dialog.isShowing()) {
                  dialog.dismiss();
               }

            }
         });
      }
   }

   /**
    * Needs a context that is, or wraps, an AppCompatActivity; otherwise nothing is shown and no
    * ticks start.
    */
   public void showDownloadProgress(Context context) {
      if (context != null) {
         // Reset before any tick is posted so the new dialog gets the full 300-tick limit.
         this.countdown = 300;
         AppHelper util = AppHelper.INSTANCE;
         SharedPreferences prefs = util.getPreferences(context);
         this.colorEnabled = util.getThemeColor(context, "cfundiciViniese");
         this.colorDisabled = ContextCompat.getColor(context, ColorIds.disabled_text);

         Context ctx = context;
         // Unwraps ContextWrapper layers until an AppCompatActivity or a non-wrapper is reached;
         // an application context ends the walk without a match.
         for (; ctx instanceof ContextWrapper && !(ctx instanceof AppCompatActivity);
              ctx = ((ContextWrapper) ctx).getBaseContext()) {
         }
         if (ctx instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) ctx;

            final String version;
            if (prefs != null) {
               // The version code stored under "vosfrAmale", or the default version string when it
               // is absent or prefs is null.
               version = prefs.getString(
                     "vosfrAmale",
                     context.getResources().getString(StringIds.default_version)
            );
            } else {
               version = context.getResources().getString(StringIds.default_version);
            }

            LinearLayout content =
                  (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.dialog_download, null);

            final ProgressBar progress =
                  (ProgressBar) content.findViewById(ViewIds.progress_bar);

            progress.setProgress(0);

            final Dialog dialog = new Dialog(context, DimenIds.dialog_theme);

            dialog.requestWindowFeature(1);
            // Not cancellable, so back and outside touches do nothing; only the buttons and close
            // icon close it.
            dialog.setCancelable(false);

            // Stops polling however the dialog closes, including calls to dismiss made elsewhere.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               public void onDismiss(DialogInterface dialogInterface) {
                  if (BackupDialogs.this.pendingTick != null) {
                     BackupDialogs.this.handler.removeCallbacks(BackupDialogs.this.pendingTick);
                  }

               }
            });

            final Button bt1 =
                  (Button) content.findViewById(ViewIds.btn_open);

            final Button bt2 =
                  (Button) content.findViewById(ViewIds.btn_stop);

            final Button bt3 =
                  (Button) content.findViewById(ViewIds.btn_hide);

            final ImageView cPopBt =
                  (ImageView) content.findViewById(ViewIds.iv_close);

            final TextView textTv =
                  (TextView) content.findViewById(ViewIds.tv_progress);

            final TextView dbName =
                  (TextView) content.findViewById(ViewIds.tv_name);

            final TextView desc =
                  (TextView) content.findViewById(ViewIds.tv_language);

            // Built from the device language alone, so the pack language is named in the device's
            // language.
            Locale deviceLocale =
                  new Locale(context.getResources().getConfiguration().locale.getLanguage());

            String info =
                  version + " - " + util.getPackInfo(context, version, 1);

            dbName.setText(info);

            Locale packLocale =
                  new Locale(util.getPackInfo(context, version, 2));

            String displayLanguage =
                  packLocale.getDisplayLanguage(deviceLocale);

            // Capitalises the first letter, e.g. "español" becomes "Español".
            displayLanguage =
                  displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);

            // With getPackInfo index 4 giving "12", the text reads "Español - (12 MB) ▼".
            String descText =
                  displayLanguage
                        + " - ("
                        + util.getPackInfo(context, version, 4)
                        + " MB) "
                        + "\u25BC";

            desc.setText(descText);

            // bt1 is enabled only in the completion state of a tick; it stops polling, closes this
            // dialog and opens the pack dialog.
            bt1.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  BackupDialogs.this.dismissProgress(activity, dialog);
                  RateDialog.INSTANCE.showPackDialog(context, version, context.getString(StringIds.pack_dialog_title));
               }
            });

            cPopBt.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  BackupDialogs.this.dismissProgress(activity, dialog);
               }
            });

            bt3.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  BackupDialogs.this.dismissProgress(activity, dialog);
               }
            });

            dialog.setContentView(content);

            if (!activity.isFinishing()) {
               dialog.show();
               // The first tick runs 1000 ms after showing; no polling starts when the activity is
               // finishing.
               this.runProgressCountdown(context, 1000, bt1, bt2, textTv, dbName, progress);
            }

            final String version2 = version;

            bt2.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  // The empty mode selects the cancel-download branch of showDeleteConfirm.
                  BackupDialogs.this.showDeleteConfirm(context, activity, "", version2);
               }
            });
         }
      }
   }

   /**
    * Each call creates and executes a new CleanupTask for the given name.
    */
   public void startCleanupTask(String backupName) {
      (new CleanupTask(backupName)).execute();
   }

   /**
    * Each call either posts one tick after delayMillis or, when countdown is 0, shows the timeout
    * state at once without posting. Example: with pendingCount stuck at 40, each tick decrements
    * countdown and calls back here; after 300 ticks countdown is 0 and this call takes the timeout
    * branch.
    */
   public void runProgressCountdown(Context context, int delayMillis, Button bt1, Button bt2, TextView textTv, TextView dbName, ProgressBar progress) {
      if (context != null) {
         if (this.countdown > 0) {
            this.handler.postDelayed(this.pendingTick = new Runnable() {
               public void run() {
                  // When countdown reaches 0, the timeout branch runs on the next call without
                  // posting. In practice this branch is reached when ApartRecibio.pendingCount hits 100.
                  if (ApartRecibio.pendingCount < 100 && BackupDialogs.this.countdown > 0) {
                     BackupDialogs.this.countdown--;
                     // Example: pendingCount 40 sets the bar to 40 and the text to the downloading
                     // string plus " 40%".
                     progress.setProgress(ApartRecibio.pendingCount);
                     String text =
                           context.getResources().getString(StringIds.downloading)
                                 + " "
                                 + ApartRecibio.pendingCount
                                 + "%";
                     textTv.setText(text);
                     textTv.setTextColor(BackupDialogs.this.colorEnabled);
                     BackupDialogs.this.runProgressCountdown(context, 1000, bt1, bt2, textTv, dbName, progress);
                  } else {
                     // Completion state: open is enabled, stop is disabled and greyed.
                     progress.setProgress(100);
                     bt1.setEnabled(true);
                     bt1.setTextColor(BackupDialogs.this.colorEnabled);
                     bt2.setEnabled(false);
                     bt2.setTextColor(BackupDialogs.this.colorDisabled);
                     textTv.setText(context.getResources().getString(StringIds.download_complete));
                     dbName.setText(context.getResources().getString(StringIds.download_finished));
                     // Both the completion and timeout states clear ApartRecibio.downloadRunning.
                     ApartRecibio.downloadRunning = false;
                     // No further tick is posted on this path, so the chain ends here.
                     if (BackupDialogs.this.pendingTick != null) {
                        BackupDialogs.this.handler.removeCallbacks(BackupDialogs.this.pendingTick);
                     }

                  }
               }
            }, delayMillis);
         } else {
            // Timeout state: the bar resets to 0, open is disabled and stop stays enabled so the
            // download can still be cancelled.
            progress.setProgress(0);
            bt1.setEnabled(false);
            bt1.setTextColor(this.colorDisabled);
            bt2.setEnabled(true);
            bt2.setTextColor(this.colorEnabled);
            textTv.setText(context.getResources().getString(StringIds.time_expired));
            dbName.setText(context.getResources().getString(StringIds.operation_failed));
            ApartRecibio.downloadRunning = false;
            if (this.pendingTick != null) {
               this.handler.removeCallbacks(this.pendingTick);
            }

         }
      }
   }

   /**
    * Handler on the main looper, whatever thread creates it.
    */
   private static class DialogHandler extends Handler {
      public DialogHandler() {
         super(Looper.getMainLooper());
      }
   }

   /**
    * With a null activity nothing happens, not even removal of pendingTick; a null dialog only
    * stops polling.
    */
   public void dismissProgress(AppCompatActivity activity, Dialog dialog) {
      if (activity != null) {
         if (this.pendingTick != null) {
            this.handler.removeCallbacks(this.pendingTick);
         }

         if (dialog != null) {
            if (dialog.isShowing()) {
               dialog.dismiss();
            }

         }
      }
   }

   /**
    * Runs ZipDownloader.start for one name from doInBackground and ends the task in onPostExecute.
    */
   private static class CleanupTask extends BackgroundTask {
      private final String fileNameSuffix;

      CleanupTask(String fileNameSuffix) {
         this.fileNameSuffix = fileNameSuffix;
      }

      @Override
      protected Object doInBackground(Object input) {
         return this.deleteOldBackups((Void)input);
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishCleanup((Void)result);
      }

      protected Void deleteOldBackups(Void input) {
         try {
            // The task holds no Context, so the application context is used; any exception is
            // recorded to Crashlytics and the result is always null.
            ZipDownloader.INSTANCE.start(ApartRecibio.getAppContext(), this.fileNameSuffix);
         } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
         }

         return null;
      }

      protected void finishCleanup(Void result) {
         this.finish();
      }
   }
}
