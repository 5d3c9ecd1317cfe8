/*
 * Runs once, shortly after the exit dialog appears, to fill the dialog's ad container with a
 * banner through the host's interstitial controller, but only while the dialog is still showing
 * and the host is not finishing. Whatever happens, it empties the host's pending-runnable slot
 * when done.
 */
package reina.valera.gratis1909;

import android.widget.FrameLayout;

class AdRevealRunnable implements Runnable {

    AdRevealRunnable(ExitDialogShowListener showListener, FrameLayout adContainer) {
        this.showListener = showListener;
        this.layout = adContainer;
    }

    private final ExitDialogShowListener showListener;
    private final FrameLayout layout;

    @Override
    public void run() {
        if (showListener.dialog.isShowing()
                && !showListener.backCallback.host.isFinishing()) {
            // A container not yet measured reports 0, so a fixed 260 is stored; otherwise the
            // pixel height is converted with toDp before it is stored in
            // ApartRecibio.exitAdHeight.
            if (layout.getHeight() > 0) {
                ApartRecibio.exitAdHeight = showListener.backCallback.host.appUtils.toDp(
                        showListener.backCallback.host,
                        layout.getHeight());
            } else {
                ApartRecibio.exitAdHeight = 260;
            }

            showListener.backCallback.host.getInterstitialController().showBanner(showListener.backCallback.host,
                    showListener.backCallback.host, false, layout,
                    showListener.backCallback.host.getBannerAdManager(),
                    showListener.backCallback.host.getAdController(),
                    showListener.backCallback.host.getAdManager());
        }
        showListener.backCallback.host.setPendingRunnable(null);
    }
}
