/*
 * Handles the remove-ads button in the same way as the close icon: it releases the banner ad and
 * dismisses the dialog if it is showing, and it starts no other screen. The activity stays open,
 * and the dismiss listener cancels any queued reveal.
 */
package reina.valera.gratis1909;

import android.app.Dialog;
import android.view.View;

class ExitNoAdListener implements View.OnClickListener {

    ExitNoAdListener(BackPressCallback backCallback, Dialog dialog) {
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
