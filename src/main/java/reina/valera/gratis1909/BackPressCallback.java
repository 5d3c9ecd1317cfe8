/*
 * Replaces the default back action with an exit dialog built from LayoutIds.dialogExit. Each back
 * press inflates a new dialog and colors its title and exit button with the host's text color. It
 * then hands the dialog to four click listeners and a show/dismiss listener pair: the show
 * listener starts the delayed banner and the dismiss listener cancels it. Buttons missing from the
 * layout are skipped.
 */
package reina.valera.gratis1909;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.DimenIds;
import app.LayoutIds;
import app.ViewIds;

class BackPressCallback extends OnBackPressedCallback {

    BackPressCallback(HomeActivity screen, boolean enabled) {
        super(enabled);
        this.host = screen;
    }

    /**
     * Shared with every exit-dialog listener, which reach the activity's ad managers, main handler
     * and pending-runnable slot through it.
     */
    final HomeActivity host;

    @Override
    public void handleOnBackPressed() {
        // No dialog is built while the activity reference is still unset (it is assigned in
        // onCreate) or once the activity is finishing.
        if (host.getActivity() == null || host.getActivity().isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(host, DimenIds.a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        View view = LayoutInflater.from(host)
                .inflate(LayoutIds.dialogExit, null, false);
        dialog.setContentView(view);
        Button exitButton = dialog.findViewById(ViewIds.exitButton);
        Button moreAppsButton = dialog.findViewById(ViewIds.moreAppsButton);
        Button removeAdsButton = dialog.findViewById(ViewIds.removeAdsButton);
        ImageView closeButton = dialog.findViewById(ViewIds.closeButton);
        TextView titleView = dialog.findViewById(ViewIds.title);
        if (titleView != null) {
            titleView.setTextColor(host.getTextColor());
        }
        // Both listeners are attached before show() so that onShow fires for this showing.
        dialog.setOnShowListener(new ExitDialogShowListener(this, dialog));
        dialog.setOnDismissListener(new ExitDialogDismissListener(this));
        dialog.show();
        if (exitButton != null) {
            exitButton.setTextColor(host.getTextColor());
            exitButton.setOnClickListener(new ExitCloseListener(this, dialog));
        }
        if (moreAppsButton != null) {
            moreAppsButton.setOnClickListener(new ExitMoreAppsListener(this, dialog));
        }
        if (removeAdsButton != null) {
            removeAdsButton.setOnClickListener(new ExitNoAdListener(this, dialog));
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new ExitLaterListener(this, dialog));
        }
    }
}
