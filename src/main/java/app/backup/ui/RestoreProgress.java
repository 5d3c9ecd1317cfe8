/*
 * Extracts the downloaded zip of a version pack on a background task and shows a non-cancellable
 * dialog that polls ApartRecibio.extractProgress each second. startCountdown stores the pack name
 * and a weak activity reference, then runs RestoreTask, whose background step calls extractPack
 * and whose post step deletes the zip, copies realm files to package-prefixed names and applies
 * the language. extractPack writes extractProgress and extractFailed, which the dialog ticks and
 * finishRestore read. showRestoreDialog reads backupName, so it describes the pack from the last
 * startCountdown call.
 */
package app.backup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.ArrayIds;
import app.DimenIds;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import reina.valera.gratis1909.ApartRecibio;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

import app.core.AppHelper;
import app.core.BackgroundTask;

/**
 * Extracts a downloaded version pack and shows the extraction progress.
 */

public enum RestoreProgress {
   INSTANCE;

   /** Same object as INSTANCE, under the name other classes use. */
   public static final RestoreProgress restoreProgress = INSTANCE;
   /**
    * A main-looper handler, so ticks can update the dialog's views.
    */
   private final RestoreProgress.RestoreHandler handler = new RestoreProgress.RestoreHandler();
   /**
    * Reset to 60 by showRestoreDialog; at one tick per second this gives about a one-minute limit.
    */
   private int secondsLeft = 60;
   private String backupName;
   /**
    * Weak, so the singleton does not keep the activity alive; dismissRestoreDialog reads it.
    */
   private WeakReference activityRef;
   private Runnable tickTask;
   /**
    * Volatile because extractPack writes it on the background thread and finishRestore reads it
    * afterwards.
    */
   private volatile boolean extractFailed;

   private RestoreProgress() {
   }

   private static class RestoreHandler extends Handler {
      public RestoreHandler() {
         super(Looper.getMainLooper());
      }
   }

   /**
    * Only starts extraction; the dialog comes from a separate showRestoreDialog call.
    */
   public void startCountdown(AppCompatActivity activity, String name) {
      if (activity == null) {
         return;
      }
      this.backupName = name;
      this.activityRef = new WeakReference(activity);
      RestoreProgress.RestoreTask restore = new RestoreProgress.RestoreTask(this);
      restore.execute();
   }

   /**
    * Each call posts one tick after 1000 ms, or when secondsLeft is 0 shows the expired text
    * without posting.
    */
   private void updateCountdown(Context context, TextView progressText, ProgressBar progressBar, Dialog dialog, AppCompatActivity activity) {
      if (context != null) {
         if (this.secondsLeft > 0) {
            this.handler.postDelayed(this.tickTask = new Runnable() {
               public void run() {
                  // Shows the dialog if it was not shown yet, for example because the activity was
                  // finishing at first, but only while the activity is alive.
                  if (!dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                     dialog.show();
                  }

                  // Ticks stop once ApartRecibio.extractProgress reaches 100 or secondsLeft reaches 0. In
                  // the first case no further view update happens here.
                  if (ApartRecibio.extractProgress < 100 && RestoreProgress.this.secondsLeft > 0) {
                     RestoreProgress.this.secondsLeft--;
                     progressBar.setProgress(ApartRecibio.extractProgress);
                     // Example: extractProgress 35 sets the bar to 35 and the text to the
                     // installing string plus " 35%".
                     String text = context.getResources().getString(StringIds.installing) + " " + ApartRecibio.extractProgress + "%";
                     progressText.setText(text);
                     progressText.setTextColor(AppHelper.INSTANCE.getThemeColor(context, "cfundiciViniese"));
                     RestoreProgress.this.updateCountdown(context, progressText, progressBar, dialog, activity);
                  }
               }
            }, 1000L);
         } else {
            // The dialog stays open with the expired text until its close icon is used.
            progressBar.setProgress(0);
            progressText.setText(context.getResources().getString(StringIds.time_expired));
            if (this.tickTask != null) {
               this.handler.removeCallbacks(this.tickTask);
            }

         }
      }
   }

   // Extracts the pack's zip into the files directory, publishing progress until the extractor is idle again.
   private void extractPack() {
      AppHelper helper = AppHelper.INSTANCE;
      String filesDirPath = ApartRecibio.getFilesDirPath();
      String basePath = filesDirPath + ApartRecibio.getAppContext().getPackageName() + "." + this.backupName;
      this.extractFailed = false;
      try {
         // The archive password comes from helper.decodeKey applied to helper.getArchiveKey.
         ZipFile zipFile = new ZipFile(basePath + ".zip", helper.decodeKey(helper.getArchiveKey()).toCharArray());
         ProgressMonitor monitor = zipFile.getProgressMonitor();
         // With run-in-thread set, extractAll returns at once and extraction continues on a zip4j
         // thread, so the loop below polls the monitor.
         zipFile.setRunInThread(true);
         zipFile.extractAll(filesDirPath);
         // Progress starts at 0 and one broadcast marks the start of extraction.
         ApartRecibio.extractProgress = 0;
         this.sendProgressBroadcast();
         // Polls every 100 ms until the monitor is READY; an interrupt is only recorded and
         // polling continues.
         while (!monitor.getState().equals(ProgressMonitor.State.READY)) {
            ApartRecibio.extractProgress = monitor.getPercentDone();
            try {
               Thread.sleep(100L);
            } catch (InterruptedException ex) {
               com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            }
         }
         // On success the final percentage is stored and a second broadcast is sent.
         if (monitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
            ApartRecibio.extractProgress = monitor.getPercentDone();
            this.sendProgressBroadcast();
         } else if (monitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
            this.extractFailed = true;
         } else if (monitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
            // A cancelled extraction only shows a toast; extractFailed stays false, so
            // finishRestore still deletes the zip and applies the language.
            helper.showToast(ApartRecibio.getAppContext(), ApartRecibio.getAppContext().getResources().getString(StringIds.operation_cancelled), 1, 17);
         }
      } catch (ZipException ex) {
         // Covers failures to open the archive or to start extraction.
         this.extractFailed = true;
         com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
      }
   }

   private void sendProgressBroadcast() {
      Intent intent = new Intent();
      // Restricted to this app's package, so only its own receivers get the "wzdjpiJocmeam"
      // action.
      intent.setPackage(ApartRecibio.getAppContext().getPackageName());
      intent.setAction("wzdjpiJocmeam");
      ApartRecibio.getAppContext().sendBroadcast(intent);
   }

   public void showRestoreDialog(Context context) {
      // Reset before the null check, so the next ticks get the full 60 seconds.
      this.secondsLeft = 60;
      if (context != null) {
         AppHelper util = AppHelper.INSTANCE;

         Context ctx = context;
         // Unwraps ContextWrapper layers until an AppCompatActivity is found; without one no
         // dialog is shown.
         for (; ctx instanceof ContextWrapper && !(ctx instanceof AppCompatActivity);
              ctx = ((ContextWrapper) ctx).getBaseContext()) {
         }
         if (ctx instanceof AppCompatActivity) {
            final AppCompatActivity activity = (AppCompatActivity) ctx;

            final Dialog dialog = new Dialog(context, DimenIds.dialog_theme);

            dialog.requestWindowFeature(1);
            dialog.setCancelable(false);

            LinearLayout content =
                  (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.dialog_install, null);

            ProgressBar progress =
                  (ProgressBar) content.findViewById(ViewIds.progress_bar);

            // Starts at the current extractProgress, so a dialog opened mid-extraction shows the
            // progress so far.
            progress.setProgress(ApartRecibio.extractProgress);

            TextView progressText =
                  (TextView) content.findViewById(ViewIds.tv_progress);

            ImageView cPopBt =
                  (ImageView) content.findViewById(ViewIds.iv_close);

            TextView backupNameTv =
                  (TextView) content.findViewById(ViewIds.tv_name);

            TextView languageTv =
                  (TextView) content.findViewById(ViewIds.tv_language);

            String filesDirPath =
                  ApartRecibio.getFilesDirPath();

            List files =
                  util.listPackFiles(filesDirPath);

            Locale languagePack = null;

            Locale currentLocale =
                  new Locale(context.getResources().getConfiguration().locale.getLanguage());

            // Example: "p.RV60.txt" splits into p, RV60, txt, and the second-to-last part "RV60"
            // is compared with backupName. File text "Name|es" gives the title "RV60 - Name" and
            // locale "es"; the last matching file wins.
            for (Object obj : files) {
               File file = (File) obj;

               String name = file.getName();

               String[] parts = name.split("\\.");

               if (parts.length > 1) {
                  String packName = parts[parts.length - 2];

                  if (packName.equals(this.backupName)) {
                     String info = util.readFile(file);

                     String[] infoParts = info.split("\\|");

                     if (infoParts.length > 1) {
                        languagePack = new Locale(infoParts[1].trim().toLowerCase());

                        backupNameTv.setText(
                              packName + " - " + infoParts[0].trim()
                        );
                     }
                  }
               }
            }

            // Used when no matching file gave a language: the first entry of the language_names
            // array.
            String defaultLanguage =
                  context.getResources().getStringArray(ArrayIds.language_names)[0];

            String languageName;

            if (languagePack != null) {
               String display = languagePack.getDisplayLanguage(currentLocale);

               languageName =
                     display.substring(0, 1).toUpperCase() + display.substring(1);
            } else {
               languageName = defaultLanguage;
            }

            languageTv.setText(languageName);

            cPopBt.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  RestoreProgress.this.dismissRestoreDialog(dialog);
               }
            });

            dialog.setContentView(content);

            if (!activity.isFinishing()) {
               dialog.show();
            }

            // Ticks start even if the dialog was not shown; the first tick shows it if the
            // activity is still alive.
            this.updateCountdown(context, progressText, progress, dialog, activity);
         }
      }
   }

   /**
    * When activityRef was never set or its activity is gone or destroyed, neither the tick nor the
    * dialog is touched.
    */
   public void dismissRestoreDialog(Dialog dialog) {

      final AppCompatActivity anActivity;

      if (this.activityRef != null) {
         anActivity = (AppCompatActivity) this.activityRef.get();
      } else {
         anActivity = null;
      }

      if (anActivity != null && !anActivity.isDestroyed()) {

         if (this.tickTask != null) {
            this.handler.removeCallbacks(this.tickTask);
         }

         if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
         }

      }
   }

   /**
    * The field holds the RestoreProgress enum constant, which stays reachable through its static
    * field, so get() does not return null here.
    */
   private static class RestoreTask extends BackgroundTask {
      private final WeakReference activityRef;

      RestoreTask(RestoreProgress progress) {
         this.activityRef = new WeakReference(progress);
      }

      @Override
      protected Object doInBackground(Object input) {
         return this.restoreInBackground((Void)input);
      }

      @Override
      protected void onPostExecute(Object result) {
         this.finishRestore((Void)result);
      }

      /**
       * Any exception other than ZipException is recorded here; extractFailed then keeps whatever
       * extractPack last set.
       */
      protected Void restoreInBackground(Void input) {
         try {
            ((RestoreProgress) this.activityRef.get()).extractPack();
         } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
         }

         return null;
      }

      protected void finishRestore(Void result) {
         // Runs after every extraction attempt. Unless the archive could not be opened, the zip is
         // deleted, extracted realm files are copied to package-prefixed names, and then the
         // language is applied.
         AppHelper helper = AppHelper.INSTANCE;
         // On failure the zip is left in place and the task ends with only a toast.
         if (((RestoreProgress) this.activityRef.get()).extractFailed) {
            helper.showToast(ApartRecibio.getAppContext(), ApartRecibio.getAppContext().getResources().getString(StringIds.operation_failed), 1, 17);
            this.finish();
            return;
         }
         String name = ((RestoreProgress) this.activityRef.get()).backupName;
         String filesDirPath = ApartRecibio.getFilesDirPath();
         // Example: files dir "/f/", package "p", name "RV60" gives "/f/p.RV60"; the zip is
         // deleted and "/f/p.RV60.realm" and "/f/p.RV60.extras.realm" are written from the found
         // files.
         String basePath = filesDirPath + ApartRecibio.getAppContext().getPackageName() + "." + name;
         helper.deleteFile(basePath, "zip");
         File realmFile = helper.findFile(filesDirPath, name, "realm");
         File extrasFile = helper.findFile(filesDirPath, name, "extras.realm");
         if (realmFile != null) {
            helper.copyFile(realmFile, new File(basePath + ".realm"));
         }

         if (extrasFile != null) {
            helper.copyFile(extrasFile, new File(basePath + ".extras.realm"));
         }

         // Applied whether or not either realm file was found.
         NotoriaPeleth.zferiasAvisare.applyLanguage(ApartRecibio.getAppContext(), name);
         this.finish();
      }
   }
}
