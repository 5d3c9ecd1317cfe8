/*
 * Builds and shows two dialogs: one asking the user to rate the app and one offering to restore or
 * download a language pack. Every rate button logs an analytics event and dismisses the dialog,
 * and some also record the choice under "mpensadJeremiNow". The two yes paths go through
 * thankAndRequestReview into requestReview, which uses the Play in-app review flow or the store
 * page. The pack dialog's labels come from a local txt file when one exists, otherwise from
 * helper.getPackInfo. Its download button either restores local files or registers receivers and
 * starts a download. Exceptions while showing dialogs or running the review flow are sent to
 * Crashlytics instead of being thrown.
 */
package app.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Locale;

import app.ArrayIds;
import app.ColorIds;
import app.LayoutIds;
import app.StringIds;
import app.StyleIds;
import app.ViewIds;

import app.backup.ui.RestoreProgress;
import app.backup.ui.BackupDialogs;

import app.core.AnalyticsLogger;
import app.core.AppHelper;

import reina.valera.gratis1909.allibjs.PalomiPrado;

import app.offline.ZipDownloader;

import reina.valera.gratis1909.ApartRecibio;
import reina.valera.gratis1909.yaujortiga.NotoriaPeleth;

/**
 * Single-constant enum used as a stateless singleton; callers reach it through INSTANCE.
 */
public enum RateDialog {

    INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;

    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;


    /**
     * Shared by the stars image and the rate button. The toast is shown on the activity parameter,
     * so callers pass a non-null activity even though only context is checked.
     */
    private void thankAndRequestReview(final Context context, final Activity appCompatActivity, final int currentApi, final SharedPreferences prefs) {

        if (context != null) {
            helper.showToast(appCompatActivity, appCompatActivity.getString(StringIds.rate_thanks), Toast.LENGTH_LONG, Gravity.CENTER);

            requestReview(context, appCompatActivity, currentApi);


            // 2 records that the user accepted; the no button in showRateDialog writes 1, and
            // "later" writes nothing.
            if (prefs != null) prefs.edit().putInt("mpensadJeremiNow", 2).apply();
        }
    }


    /**
     * Returns without showing anything unless context is an AppCompatActivity. The download click
     * also casts it to PalomiPrado, so the context must be one. A type that matches neither
     * type_restore nor type_download shows an untitled dialog whose download button does nothing.
     */
    public void showPackDialog(Context context, String language, String type) {
        if (context == null) return;
        if (!(context instanceof AppCompatActivity)) return;

        final AppCompatActivity activity = (AppCompatActivity) context;

        final SharedPreferences prefs = helper.getPreferences(context);

        // Cancelable, so back or an outside tap closes the pack dialog without running any button
        // handler.
        final Dialog dialog = new Dialog(context, StyleIds.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);


        final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(LayoutIds.dialog_pack, null);


        final Button download = (Button) linearLayout.findViewById(ViewIds.button_download);
        final Button cancel = (Button) linearLayout.findViewById(ViewIds.button_cancel);
        final Button update = (Button) linearLayout.findViewById(ViewIds.button_update);
        final ImageView imageClose = (ImageView) linearLayout.findViewById(ViewIds.image_close);

        final TextView textTitle = (TextView) linearLayout.findViewById(ViewIds.text_title);
        final TextView textView = (TextView) linearLayout.findViewById(ViewIds.text_name);
        final TextView textViewCategory = (TextView) linearLayout.findViewById(ViewIds.text_language);

        final ProgressBar progressBar = (ProgressBar) linearLayout.findViewById(ViewIds.progress_bar);

        download.setEnabled(true);
        download.setTextColor(ContextCompat.getColor(context, ColorIds.button_text));

        // This dialog never uses the update button or the progress bar, so both start hidden.
        update.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Stays empty for a restore, so the category line shows only the language name. For a
        // download it appends the size and an arrow; if getPackInfo index 4 gives "12", cat is " -
        // (12 MB) ▼".
        String cat = "";

        if (type.equals(context.getString(StringIds.type_restore))) {
            textTitle.setText(context.getString(StringIds.restore_title));

        } else if (type.equals(context.getString(StringIds.type_download))) {

            cat = " - (" + helper.getPackInfo(context, language, 4) + " MB) \u25BC";
            textTitle.setText(context.getString(StringIds.download_title));
        }


        // Built from the device language only, and passed to getDisplayLanguage so the pack's
        // language name is written in the user's own language. With device language "es" and pack
        // code "en", the label becomes "Inglés" after the first letter is upper-cased.
        Locale d = new Locale(context.getResources().getConfiguration().locale.getLanguage());


        String dir = ApartRecibio.getFilesDirPath();
        Locale l = null;

        // A txt file for this language means the pack is stored locally, so its name and code are
        // read from it. Otherwise getPackInfo supplies the name from index 1 and the language code
        // from index 2.
        if (helper.fileExists(dir, context.getPackageName() + "." + language, "txt")) {

            // The txt file holds "name|language code"
            File file = new File(dir + context.getPackageName() + "." + language + ".txt");
            String line = helper.readFile(file);
            // An empty file returns before any content is set or the dialog is shown, so nothing
            // appears.
            if (line.isEmpty()) return;

            String[] sp = line.split("\\|");
            // With a line such as "Name|EN", l becomes the locale "en" and the text reads
            // "language - Name". Without a "|" field, l stays null and the fallback label is used.
            if (sp.length > 1) l = new Locale(sp[1].trim().toLowerCase());
            textView.setText(language + " - " + sp[0].trim());


        } else {
            textView.setText(language + " - " + helper.getPackInfo(context, language, 1));
            l = new Locale(helper.getPackInfo(context, language, 2));
        }


        // Shown in place of the language name when no locale could be built from the txt file.
        String other = context.getResources().getStringArray(ArrayIds.language_fallback)[0];

        textViewCategory.setText(((l != null) ? l.getDisplayLanguage(d).substring(0, 1).toUpperCase() + l.getDisplayLanguage(d).substring(1) : other) + cat);


        dialog.setContentView(linearLayout);


        // The dialog is only shown while the activity is not finishing; a failing show is recorded
        // rather than crashing the caller.
        try {
            if (!activity.isFinishing()) dialog.show();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the click casts, so the dialog can still be shown by an AppCompatActivity
                // that is not a PalomiPrado.
                PalomiPrado h = (PalomiPrado) activity;

                if (type.equals(context.getString(StringIds.type_restore))) {

                    // Restore from the zip file if present, otherwise from the realm and txt files
                    final String dir = ApartRecibio.getFilesDirPath();
                    final String packageName = context.getPackageName();

                    // A zip file takes priority. Its restore runs through RestoreProgress after
                    // the progress receiver is registered, and the dialog is closed.
                    if (helper.fileExists(dir, packageName + "." + language, "zip")) {
                        h.registerProgressReceiver();
                        RestoreProgress.INSTANCE.startCountdown(activity, language);

                        if (dialog.isShowing()) dialog.dismiss();
                        dialog.cancel();
                        return;
                    }

                    // Without a zip, both a realm and a txt file are needed. In that case the
                    // language is applied directly and the dialog is left open.
                    if (helper.fileExists(dir, packageName + "." + language, "realm")) {

                        if (helper.fileExists(dir, packageName + "." + language, "txt")) {

                            NotoriaPeleth.zferiasAvisare.applyLanguage(context, language);
                            return;
                        }

                    }

                    // Reached when neither a zip nor the realm and txt pair exists.
                    helper.showToast(context, context.getString(StringIds.file_not_found), Toast.LENGTH_LONG, Gravity.CENTER);


                } else if (type.equals(context.getString(StringIds.type_download))) {

                    // The download call stores the version first, so the progress dialog shows it;
                    // this dialog is closed afterwards.
                    helper.showToast(context, context.getString(StringIds.download_started), android.widget.Toast.LENGTH_SHORT, Gravity.CENTER);
                    // Both receivers are registered before saveAndDownload starts the download.
                    h.registerStateReceiver();
                    h.registerZipReceiver();
                    ZipDownloader.INSTANCE.saveAndDownload(context, prefs, language);
                    BackupDialogs.INSTANCE.showDownloadProgress(context);

                    if (dialog.isShowing()) dialog.dismiss();
                    dialog.cancel();
                }

            }
        });


        // Unlike the close icon, cancel also tells the user the download was cancelled.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) dialog.dismiss();
                helper.showToast(context, context.getString(StringIds.download_cancelled), Toast.LENGTH_LONG, Gravity.CENTER);

            }
        });


        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    /**
     * Returns null only for a null context; otherwise it returns the dialog even when it was not
     * shown. The dialog is not cancelable, so the buttons and the close icon are the only way out.
     * The activity is used for the dialog and its layout; context is used for preferences and the
     * theme colour.
     */
    public Dialog showRateDialog(final Context context, final Activity activity, final int currentApi) {


        if (context == null) return null;

        final SharedPreferences prefs = helper.getPreferences(context);


        final Dialog dialog = new Dialog(activity, StyleIds.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);


        final LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(activity).inflate(LayoutIds.dialog_rate, null);

        // The colour is looked up by the attribute name "cfundiciViniese" and applied to the rate
        // text and the rate button.
        final int textColor = helper.getThemeColor(context, "cfundiciViniese");


        final Button rateYes = (Button) linearLayout.findViewById(ViewIds.button_rate);
        final Button no = (Button) linearLayout.findViewById(ViewIds.button_no);
        final Button notNow = (Button) linearLayout.findViewById(ViewIds.button_later);
        final ImageView twoDots = (ImageView) linearLayout.findViewById(ViewIds.image_close);


        final TextView textView = (TextView) linearLayout.findViewById(ViewIds.text_rate);

        final ImageView imageView = (ImageView) linearLayout.findViewById(ViewIds.image_stars);


        if (textView != null) {
            textView.setTextColor(textColor);
            // Repeated taps switch the banner off (5th tap) and on again (10th tap)
            textView.setOnClickListener(new View.OnClickListener() {

                // Starts at 1 and is incremented before the checks. The 4th tap therefore reaches
                // 5 and sets noBanner to true, the 9th reaches 10 and sets it back to false, and
                // later taps change nothing.
                int clicks = 1;

                @Override
                public void onClick(View view) {

                    clicks += 1;

                    if (prefs != null) {
                        if (clicks == 5) {
                            prefs.edit().putBoolean("noBanner", true).apply();
                        } else if (clicks == 10) {
                            prefs.edit().putBoolean("noBanner", false).apply();
                        }
                    }
                }

            });

        }

        // Tapping the stars counts as a yes, but it is logged as "Stars" so it can be told apart
        // from the button.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("Rate","Stars","Yes");

                if (dialog.isShowing()) dialog.dismiss();
                thankAndRequestReview(context, activity, currentApi, prefs);

            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("Rate","Button","No");

                if (dialog.isShowing()) dialog.dismiss();
                helper.showToast(activity, activity.getString(StringIds.rate_declined), Toast.LENGTH_LONG, Gravity.CENTER);


                // 1 records that the user declined.
                if (prefs != null) prefs.edit().putInt("mpensadJeremiNow", 1).apply();

            }
        });

        // Nothing is stored here, so a later check of "mpensadJeremiNow" still sees no answer.
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("Rate","Button","Later");
                if (dialog.isShowing()) dialog.dismiss();

            }
        });

        if (rateYes != null) {
            rateYes.setTextColor(textColor);
            rateYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    analytics.logEvent("Rate","Button","Yes");
                    if (dialog.isShowing()) dialog.dismiss();
                    thankAndRequestReview(context, activity, currentApi, prefs);

                }
            });
        }


        twoDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        // Logged before the activity check, so it is counted even when the dialog is not shown.
        analytics.logEvent("Rate","Action","Showed");

        dialog.setContentView(linearLayout);
        if (dialog.getWindow() != null) {
            // -2 is the WRAP_CONTENT value, so the window sizes itself to the inflated layout in
            // both directions.
            dialog.getWindow().setLayout(-2, -2);
        }

        try {
            if (!activity.isFinishing()) dialog.show();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        return dialog;
    }


    /**
     * Only when currentApi is 1 is the Play in-app review flow used; any other value opens the
     * store page at once. Within the flow, a cancelled or failed request or a failed launch also
     * falls back to the store page.
     */
    public void requestReview(final Context context, final Activity activity, final int currentApi) {
        if (context == null) return;

        if (currentApi != 1) {
            helper.openStorePage(context);
            return;
        }

        final ReviewManager reviewManager = ReviewManagerFactory.create(context);
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // A failed request is neither successful nor cancelled, so nothing happens here;
                // the failure listener below opens the store page once.
                if (task.isSuccessful()) {

                    ReviewInfo reviewInfo = task.getResult();

                    reviewManager.launchReviewFlow(activity, reviewInfo).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);

                            helper.openStorePage(context);
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Void>() {
                        // Nothing is done when the flow ends, since completion does not show
                        // whether a review was left.
                        @Override
                        public void onComplete(Task<Void> task1) {

                        }
                    });


                } else if (task.isCanceled()) {
                    helper.openStorePage(context);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                helper.openStorePage(context);


            }
        });
    }

}
