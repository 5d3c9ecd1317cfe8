/*
 * Runs whenever the exit dialog closes, whether by a button or by cancel. It removes a
 * still-queued banner reveal from the host's main handler and empties the slot, so
 * AdRevealRunnable does not run after its dialog has gone.
 */
package reina.valera.gratis1909;

import android.content.DialogInterface;

class ExitDialogDismissListener implements DialogInterface.OnDismissListener {

    ExitDialogDismissListener(BackPressCallback backCallback) {
        this.backCallback = backCallback;
    }

    private final BackPressCallback backCallback;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (backCallback.host.getPendingRunnable() != null) {
            backCallback.host.getMainHandler()
                    .removeCallbacks(backCallback.host.getPendingRunnable());
            backCallback.host.setPendingRunnable(null);
        }
    }
}
