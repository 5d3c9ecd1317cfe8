/*
 * Runnable that writes a fetched subscription price into the subscription screen's price label. It
 * skips the write once that screen is finishing or destroyed, because it is queued and may run
 * after the screen has closed.
 */
package reina.valera.gratis1909.allibjs;

import android.widget.TextView;

import app.StringIds;

class PriceTextUpdater implements Runnable{
    private final RecompVeintid activity;
    private final String priceText;
    PriceTextUpdater(RecompVeintid activity, String priceText){
        this.activity = activity;
        this.priceText = priceText;
    }

    @Override
    public void run() {
        if (!activity.isFinishing() && !activity.isDestroyed()){
            TextView view = RecompVeintid.getPriceText(activity);
            view.setText(activity.util.getStringOr(activity.context, StringIds.priceFormat, priceText));
        }
    }
}
