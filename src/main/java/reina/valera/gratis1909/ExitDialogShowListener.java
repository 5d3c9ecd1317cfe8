/*
 * Starts the banner step once the exit dialog is on screen. When exit ads are enabled and allowed,
 * it makes the dialog's ad frame visible and stores the current orientation in ApartRecibio. It
 * then queues an AdRevealRunnable on the host's main handler 100 ms later, keeping it in the
 * host's pending-runnable slot so that the dismiss listener or the runnable itself can clear it.
 */
package reina.valera.gratis1909;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import app.StringIds;
import app.ViewIds;

class ExitDialogShowListener implements DialogInterface.OnShowListener {

    ExitDialogShowListener(BackPressCallback backCallback, Dialog dialog) {
        this.backCallback = backCallback;
        this.dialog = dialog;
    }

    final BackPressCallback backCallback;
    final Dialog dialog;

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The stored exit_ad value acts here only as a switch: zero turns the dialog ad off and
        // any other number lets it through. When nothing is stored, the default comes from the
        // StringIds.exitAdDefault resource, parsed with default 1.
        int delay = backCallback.host.prefs.getInt(
                "exit_ad",
                backCallback.host.appUtils.parseInt(
                        backCallback.host.appContext
                                .getResources()
                                .getString(StringIds.exitAdDefault),
                        1
                )
        );
        if (delay != 0
                && backCallback.host.utils.canShowAds(backCallback.host.appContext)
                && !backCallback.host.isNoBanner()
                && !backCallback.host.isFinished()) {
            FrameLayout adContainer = dialog.findViewById(ViewIds.ad_frame);
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
                ApartRecibio.exitDialogOrientation = backCallback.host.getResources()
                        .getConfiguration().orientation;
                // Cancels a reveal queued by an earlier showing, so at most one reveal is waiting
                // at a time.
                if (backCallback.host.getPendingRunnable() != null) {
                    backCallback.host.getMainHandler()
                            .removeCallbacks(backCallback.host.getPendingRunnable());
                }
                backCallback.host.setPendingRunnable(new AdRevealRunnable(this, adContainer));
                backCallback.host.getMainHandler()
                        .postDelayed(backCallback.host.getPendingRunnable(), 100);
            }
        }
    }
}
