/*
 * Watches the attach state of the current native ad view for its controller. A detach while the
 * activity is finishing or destroyed releases the slot at once and schedules a second check 30
 * seconds later, and a reattach before then cancels that check.
 */
package app.ads;

import android.app.Activity;
import android.view.View;

class AttachStateListener implements View.OnAttachStateChangeListener {
    final NativeAdLoadedListener outer;

    AttachStateListener(NativeAdLoadedListener outer) {
        this.outer = outer;
    }

    /**
     * Releases and destroys again only if bam no longer holds an attached native view. It removes
     * this listener from the old view only while that view is still attached.
     */
    private void tryReattach(final BannerAdManager bam, final Activity activity, final View oldView, final View.OnAttachStateChangeListener listener) {

        View currentView = bam.getNativeAdView();
        if (currentView == null || !currentView.isAttachedToWindow()) {
            this.outer.controller.release(bam, activity);
            bam.destroyNativeAd(activity);
            if (oldView.isAttachedToWindow()) {
                try {
                    oldView.removeOnAttachStateChangeListener(listener);
                } catch (Exception ignored) {
                }
            }
        }

    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Cancela cualquier limpieza pendiente
        if (AdController.getDetachRetryTask(this.outer.controller) != null) {
            AdController.getMainHandler(this.outer.controller).removeCallbacks(AdController.getDetachRetryTask(this.outer.controller));
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Detaches while the activity stays alive are ignored.
        if (!this.outer.activity.isFinishing() && !this.outer.activity.isDestroyed()) {
            return;
        }
        this.outer.controller.release(this.outer.bannerManager, this.outer.activity);

        // Cancelar la limpieza anterior si ya hay una programada
        if (AdController.getDetachRetryTask(this.outer.controller) != null) {
            AdController.getMainHandler(this.outer.controller).removeCallbacks(AdController.getDetachRetryTask(this.outer.controller));
        }

        // Limpieza diferida si la vista no vuelve a adjuntarse
        AdController.setDetachRetryTask(this.outer.controller, () -> {
            tryReattach(outer.bannerManager, outer.activity, v, this);
        });
        AdController.getMainHandler(this.outer.controller).postDelayed(AdController.getDetachRetryTask(this.outer.controller), 30_000); // cleanup tardío


    }
}
