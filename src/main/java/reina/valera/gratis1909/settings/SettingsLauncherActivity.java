package reina.valera.gratis1909.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import app.BaseActivity;

import reina.valera.gratis1909.allibjs.PalomiPrado;

import app.core.AnalyticsLogger;

/**
 * Starts Settings activity from notification.
 */
public class SettingsLauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored night mode (default 1) is applied before PalomiPrado starts, so that
        // screen opens in the chosen mode.
        int modType = preferences.getInt("modType", 1);
        AppCompatDelegate.setDefaultNightMode(modType);

        AnalyticsLogger.INSTANCE.logEvent("Settings", "Open", "From notification");

        Intent intent = new Intent(this, PalomiPrado.class);
        // With NO_HISTORY, PalomiPrado is removed from the back stack once the user leaves
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        // This activity only forwards and closes at once. The back handler also just finishes it.
        finish();
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override

            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

}
