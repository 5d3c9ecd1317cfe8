/*
 * Settings screen that hosts SettingsFragment, draws edge to edge and pads its views from window
 * insets, and listens for three app-private broadcasts. Each of the three receivers is created in
 * onCreate, registered in onStart and unregistered in onStop and onDestroy. StateReceiver and
 * ProgressReceiver copy or read static fields on ApartRecibio (flagX, pendingCount,
 * extractProgress) and open or close the backup and restore dialogs from them. A static weak
 * reference lets receiver code reach the live activity.
 */
package reina.valera.gratis1909.allibjs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

import app.BaseActivity;
import app.LayoutIds;
import app.StringIds;
import app.ViewIds;

import app.backup.ui.BackupDialogs;
import app.backup.ui.RestoreProgress;

import app.offline.ZipDownloader;

import app.settings.SettingsFragment;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import oe.ReceiverRegistrar;

import reina.valera.gratis1909.ApartRecibio;

/**
 * The three register methods from ReceiverRegistrar use the same actions and flags as onStart, so
 * other code can register a receiver again after it has unregistered itself.
 */
public class PalomiPrado extends BaseActivity implements ReceiverRegistrar {

    private SharedPreferences prefs;
    /**
     * Created in onCreate and null before it, so the register methods and onStart only work after
     * onCreate has run.
     */
    PalomiPrado.StateReceiver stateReceiver;
    PalomiPrado.ZipReceiver zipReceiver;
    PalomiPrado.ProgressReceiver progressReceiver;

    // Unregisters the progress receiver for "ieabhgCeniza", otherwise the state and zip receivers.
    private void unregisterReceivers(String variation) {
        // An IllegalArgumentException is thrown when a receiver is not registered, for example
        // when ProgressReceiver already unregistered itself at 100 and onStop or onDestroy then
        // tries again; swallowing it makes repeated calls harmless.
        try {
            if (variation.equals("ieabhgCeniza")) {
                unregisterReceiver(progressReceiver);

            } else {
                unregisterReceiver(stateReceiver);
                unregisterReceiver(zipReceiver);
            }
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Weak so the static field does not keep a destroyed activity alive; getInstance returns null
     * if onCreate never ran or the activity was collected.
     */
    private static WeakReference<PalomiPrado> instance;

    public static PalomiPrado getInstance() {
        if (instance != null) {
            return instance.get();
        }
        return null;
    }

    @Override
    public void registerZipReceiver() {
        // Uses the context field from BaseActivity; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        ContextCompat.registerReceiver(context, zipReceiver, new IntentFilter("acagitZurisa"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void registerProgressReceiver() {
        ContextCompat.registerReceiver(context, progressReceiver, new IntentFilter("wzdjpiJocmeam"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void registerStateReceiver() {
        ContextCompat.registerReceiver(context, stateReceiver, new IntentFilter("ydmnagPlacer"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate already finished the activity, all setup is skipped and prefs and
        // the receivers stay null, which is why later code checks prefs for null.
        if (isFinishing()) return;

        instance = new WeakReference<>(this);
        // Content is drawn behind the system bars, so the inset listeners below must add the
        // padding the bars would otherwise cover.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(LayoutIds.activitySettings);
        prefs = helper.getPreferences(context);
        stateReceiver = new StateReceiver();
        zipReceiver = new ZipReceiver();
        progressReceiver = new ProgressReceiver();

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            TextView titleView = findViewById(ViewIds.toolbarTitle);
            if (titleView != null) {
                titleView.setText(getResources().getString(StringIds.settingsTitle));
            }
        }

        int first = helper.getIntPref(this, "cfundiciViniese");
        int second = helper.getIntPref(this, "chonrareProferi");

        CoordinatorLayout coordinatorLayout = findViewById(ViewIds.coordinatorLayout);
        AppBarLayout appBarLayout = findViewById(ViewIds.appBarLayout);
        if (coordinatorLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (coordinatorLayoutFinal, inset) -> {
                Insets systemBarInsets = inset.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets displayCutoutInsets = inset.getInsets(WindowInsetsCompat.Type.displayCutout());
                // Takes the larger of the navigation bar and cutout insets per side, e.g. nav left
                // 0 and cutout left 80 gives 80 px of left padding; top and bottom padding are
                // kept.
                int leftIntersect = Math.max(systemBarInsets.left, displayCutoutInsets.left);
                int rightIntersect = Math.max(systemBarInsets.right, displayCutoutInsets.right);
                coordinatorLayoutFinal.setPadding(leftIntersect, coordinatorLayoutFinal.getPaddingTop(), rightIntersect, coordinatorLayoutFinal.getPaddingBottom());
                return inset;
            });
        }

        if (appBarLayout != null) {
            helper.styleAppBar(appBarLayout, first, second);
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (appBarLayoutFinal, inset) -> {
                Insets statusBarInsets = inset.getInsets(WindowInsetsCompat.Type.statusBars());
                // The status bar height becomes the app bar's top padding, so the toolbar sits
                // below the bar while its background fills behind it.
                appBarLayoutFinal.setPadding(appBarLayoutFinal.getPaddingLeft(), statusBarInsets.top, appBarLayoutFinal.getPaddingRight(), appBarLayoutFinal.getPaddingBottom());
                return inset;
            });
        }

        NestedScrollView scrollView = findViewById(ViewIds.nestedScrollView);
        // The bottom padding equals the navigation bar height; returning CONSUMED stops the insets
        // from reaching the scroll view's children.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (scrollViewFinal, inset) -> {
            scrollViewFinal.setPadding(
                    scrollViewFinal.getPaddingLeft(),
                    scrollViewFinal.getPaddingTop(),
                    scrollViewFinal.getPaddingRight(),
                    inset.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            );
            return WindowInsetsCompat.CONSUMED;
        });

        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // replacing it again would rebuild it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(ViewIds.settingsContainer, new SettingsFragment()).commit();
        }

        Intent intent = getIntent();
        Bundle argumentos = intent.getExtras();
        if (argumentos != null) {
            String extraValue = argumentos.getString("wbkmuoXdgoaBiblia", "");
            // The pack dialog needs both extras: a non-empty value and the second extra exactly
            // equal to "iviolePondre".
            if (!extraValue.isEmpty() && argumentos.getString("ushkgViniere", "").equals("iviolePondre")) {
                rateDialog.showPackDialog(context, extraValue, getString(StringIds.selectionMessage));
            }
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back always writes the boolean before finishing; prefs may be null when onCreate
                // returned early.
                if (PalomiPrado.getPrefs(PalomiPrado.this) != null) {
                    PalomiPrado.getPrefs(PalomiPrado.this).edit().putBoolean("btrescEncomie", true).apply();
                }
                PalomiPrado.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    // Accessors used by the inner receivers and the back callback.
    static SharedPreferences getPrefs(PalomiPrado PalomiPrado) {
        return PalomiPrado.prefs;
    }

    static void unregisterReceiversFor(PalomiPrado PalomiPrado, String variation) {
        PalomiPrado.unregisterReceivers(variation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Both variations are passed so all three receivers are unregistered.
            unregisterReceivers("ieabhgCeniza");
            unregisterReceivers("crompiePoses");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing the up button through the dispatcher runs the back callback, so the
            // preference write happens here too.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        try {
            // Dismisses the dialog held by ApartRecibio.activityRef only if it is showing, then
            // closes any backup progress dialog; a failed cast or dismiss is recorded, not thrown.
            if (ApartRecibio.activityRef != null && ApartRecibio.activityRef.get() != null && ((AlertDialog) ApartRecibio.activityRef.get()).isShowing()) {
                ((AlertDialog) ApartRecibio.activityRef.get()).dismiss();
                BackupDialogs.INSTANCE.dismissProgress(this, null);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears this string preference on every resume.
        if (prefs != null)
            prefs.edit().putString("wbkmuoXdgoa", "").apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart to pair with the unregistering in onStop, so broadcasts arrive
        // only while the activity is visible.
        ContextCompat.registerReceiver(context, stateReceiver, new IntentFilter("ydmnagPlacer"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, zipReceiver, new IntentFilter("acagitZurisa"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(context, progressReceiver, new IntentFilter("wzdjpiJocmeam"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceivers("ieabhgCeniza");
            unregisterReceivers("crompiePoses");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean windowFocusFound) {
        super.onWindowFocusChanged(windowFocusFound);
        if (windowFocusFound) {
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // false asks for light status bar icons, suited to a dark bar; failures are
                // ignored.
                windowInsetsController.setAppearanceLightStatusBars(false);
            } catch (Exception e) {
                // ignore
            }
        }
    }


    class ZipReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction() != null && intent.getAction().equals("acagitZurisa")) {
                // Uses the stored extension, or the default resource when prefs are null or the
                // key is absent.
                final String zpExt = PalomiPrado.getPrefs(PalomiPrado.this) != null ? PalomiPrado.getPrefs(PalomiPrado.this).getString("vosfrAmale", context.getResources().getString(StringIds.defaultExtension)) : context.getResources().getString(StringIds.defaultExtension);
                // The file path is the files directory path, the package name, a dot and the
                // extension, e.g. "<dir>com.example.zip" for extension "zip".
                final String sharedPref =  ApartRecibio.getFilesDirPath() + context.getPackageName() + "." + zpExt;

                // Cancel and delete run on a new thread, keeping file work off the main thread
                // where onReceive runs.
                new Thread(() -> {
                    ZipDownloader.INSTANCE.cancel(context);
                    helper.removeFile(sharedPref, "zip");
                }).start();
            }
        }
    }

    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent downloadIntent) {
            if (context != null && downloadIntent != null && downloadIntent.getAction() != null && downloadIntent.getAction().equals("wzdjpiJocmeam")) {
                // The progress comes from ApartRecibio.extractProgress, not from the intent. Only 0 and 100
                // act; other values are ignored.
                if (ApartRecibio.extractProgress == 0) {
                    // At 0 the restore dialog opens; each 0 broadcast calls showRestoreDialog
                    // again.
                    RestoreProgress.INSTANCE.showRestoreDialog(context);
                }

                if (ApartRecibio.extractProgress == 100) {
                    // At 100 the dialog closes and the receiver unregisters itself; it hears
                    // nothing more until onStart or registerProgressReceiver registers it again.
                    RestoreProgress.INSTANCE.dismissRestoreDialog(null);
                    unregisterReceiversFor(PalomiPrado.this, "ieabhgCeniza");
                }
            }
        }
    }

    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent downloadIntent) {
            // Unlike the other receivers, context and intent are not null-checked here; only the
            // action is.
            if (downloadIntent.getAction() == null || !downloadIntent.getAction().equals("ydmnagPlacer")) return;

            // Both values are stored on ApartRecibio before any check, so other code sees the
            // latest state even when this broadcast reports a failure.
            ApartRecibio.flagX = downloadIntent.getBooleanExtra("iproviLocame", false);
            ApartRecibio.pendingCount = downloadIntent.getIntExtra("zpedregoConozc", 0);

            // On failure: close the progress dialog of the live instance, show a long centred
            // toast, unregister the state and zip receivers, and return before the progress
            // checks.
            if (downloadIntent.getBooleanExtra("xcxqbhMachos", false)) {
                PalomiPrado activityRef = getInstance();
                if (activityRef != null) {
                    BackupDialogs.INSTANCE.dismissProgress(activityRef, null);
                }
                helper.showToast(context, context.getString(StringIds.downloadFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                unregisterReceiversFor(PalomiPrado.this, "crompiePoses");
                return;
            }

            // The download dialog opens only when the count is 0 and flagX is true.
            if (ApartRecibio.pendingCount == 0 && ApartRecibio.flagX) {
                BackupDialogs.INSTANCE.showDownloadProgress(context);
            }

            // At 100 flagX is reset and the fragment's task starts if the fragment exists; its
            // exceptions are recorded so the receiver does not crash.
            if (ApartRecibio.pendingCount == 100) {
                ApartRecibio.flagX = false;
                SettingsFragment settingsFragment = SettingsFragment.getInstance();
                if (settingsFragment != null) {
                    try {
                        settingsFragment.startBibleTask(context);
                    } catch (Exception exc) {
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                }
            }
        }

    }
}
