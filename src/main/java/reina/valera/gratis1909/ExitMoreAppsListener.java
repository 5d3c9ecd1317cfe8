/*
 * Handles the more-apps button: it closes the dialog, releases the banner ad and logs an analytics
 * event when analytics is available. It then opens the StringIds.moreAppsUrl address with a view
 * intent through startActivitySafely and ends every activity in the task with finishAffinity.
 */
package reina.valera.gratis1909;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.StringIds;

class ExitMoreAppsListener implements View.OnClickListener {

    ExitMoreAppsListener(BackPressCallback backCallback, Dialog dialog) {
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
        if (backCallback.host.analytics != null) {
            backCallback.host.analytics.logEvent("Exit menu", "Button", "More");
        }
        // The intent is started before finishAffinity, while this activity is still alive to
        // launch it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(
                backCallback.host.getString(StringIds.moreAppsUrl)));
        backCallback.host.appUtils.startActivitySafely(backCallback.host, i);
        backCallback.host.finishAffinity();
    }
}
