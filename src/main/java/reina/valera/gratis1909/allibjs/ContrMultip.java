package reina.valera.gratis1909.allibjs;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppHelper;

import reina.valera.gratis1909.R;

/**
 * The screen a failed installer check leads to (BaseActivity.openMainScreen): this copy was not
 * installed from the store. It offers the app's store page and nothing else; it is no BaseActivity,
 * so it does not run the check (and redirect to itself) again.
 */
public class ContrMultip extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = AppHelper.INSTANCE.dpToPx(this, 24);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.store_install_required);
        Button store = new Button(this);
        store.setText(R.string.open_store);
        store.setOnClickListener(v -> AppHelper.INSTANCE.openStorePage(this));
        layout.addView(message);
        layout.addView(store);
        setContentView(layout);
    }
}
