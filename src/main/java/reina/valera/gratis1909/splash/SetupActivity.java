package reina.valera.gratis1909.splash;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import app.BaseActivity;
import app.StringIds;

import callbacks.ProgressCallback;

import reina.valera.gratis1909.ApartRecibio;

/**
 * First-run setup, opened by SplashActivity while the databases are not installed yet
 * ("ybaculoWynpu" false). It runs the install (VerseRepository.startInitialization, which unpacks
 * the bundled archives through DatabaseInstaller and opens the realms) and shows its progress.
 * At the end it sets ApartRecibio.setupCompleted and closes, so the splash screen's onResume goes
 * on with the start. Errors are shown as they come; the start goes on after them as well.
 */
public class SetupActivity extends BaseActivity implements ProgressCallback {
    private ProgressBar progressBar;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity sends a restored screen without a session back to the splash screen.
        if (isFinishing()) return;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = helper.dpToPx(this, 24);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, padding, 0, 0);
        statusText.setText(getString(StringIds.COPYING_DATABASE));
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // Leaving by back would strand the splash screen without a finished setup, so back only
        // sends the app to the background while the install goes on.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                moveTaskToBack(true);
            }
        });

        startOrWait();
    }

    /**
     * startInitialization does nothing (and calls no callback) while another install runs, so that
     * one is waited for; an install already done in this run completes at once.
     */
    private void startOrWait() {
        if (isFinishing() || isDestroyed()) return;
        if (ApartRecibio.initialized) {
            onComplete();
        } else if (!ApartRecibio.initializing) {
            repository.startInitialization(this);
        } else {
            statusText.postDelayed(this::startOrWait, 500);
        }
    }

    // Progress and errors come from the install thread; completion from the main thread.
    @Override
    public void onProgress(int progress, String message) {
        runOnUiThread(() -> {
            progressBar.setProgress(Math.max(0, Math.min(100, progress)));
            if (message != null) statusText.setText(message);
        });
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> {
            String text = getString(StringIds.ERROR_MESSAGE) + (message != null ? "\n" + message : "");
            statusText.setText(text);
            // The toast outlives this screen, which closes when the install ends.
            helper.showToast(this, text, Toast.LENGTH_LONG, Gravity.CENTER);
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(() -> {
            ApartRecibio.setupCompleted = true;
            progressBar.setProgress(100);
            helper.finishActivity(this);
        });
    }
}
