/*
 * Handles the close icon: it releases the banner ad through the host's banner manager and then
 * dismisses the dialog if it is open, leaving the activity running. Dismissal triggers
 * ExitDialogDismissListener, which cancels any queued reveal.
 */
package reina.valera.gratis1909;

import android.app.Dialog;
import android.view.View;

class ExitLaterListener implements View.OnClickListener {

    ExitLaterListener(BackPressCallback backCallback, Dialog dialog) {
        this.backCallback = backCallback;
        this.dialog = dialog;
    }

    private final BackPressCallback backCallback;
    private final Dialog dialog;

    @Override
    public void onClick(View view) {
        backCallback.host.getBannerAdManager().destroy(
                backCallback.host.getActivity(),
                backCallback.host.getAdController(),
                backCallback.host.getAdManager(),
                backCallback.host.getBannerAdManager());
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
