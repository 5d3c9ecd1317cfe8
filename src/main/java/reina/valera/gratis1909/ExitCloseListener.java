/*
 * Handles the exit button: it closes the dialog, releases the banner ad through the host's banner
 * manager, and then ends every activity in the task with finishAffinity. Dismissing triggers
 * ExitDialogDismissListener, which cancels any queued banner reveal before the activity goes away.
 */
package reina.valera.gratis1909;

import android.app.Dialog;
import android.view.View;

class ExitCloseListener implements View.OnClickListener {

    ExitCloseListener(BackPressCallback backCallback, Dialog dialog) {
        this.backCallback = backCallback;
        this.dialog = dialog;
    }

    private final BackPressCallback backCallback;
    private final Dialog dialog;

    @Override
    public void onClick(View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.cancel();
        backCallback.host.getBannerAdManager().destroy(
                backCallback.host.getActivity(),
                backCallback.host.getAdController(),
                backCallback.host.getAdManager(),
                backCallback.host.getBannerAdManager());
        backCallback.host.finishAffinity();
    }
}
