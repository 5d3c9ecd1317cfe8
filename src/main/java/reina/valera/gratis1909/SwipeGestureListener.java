/*
 * Turns horizontal swipes on the book list into tab changes: a left swipe asks the host for the
 * previous tab and a right swipe for the next, following the cycle in HomeActivity.navigateTab.
 */
package reina.valera.gratis1909;

import android.content.Context;

import app.core.SwipeTouchListener;

class SwipeGestureListener extends SwipeTouchListener {

    SwipeGestureListener(HomeActivity screen, Context context) {
        super(context);
        this.host = screen;
    }

    private final HomeActivity host;

    @Override
    public void onSwipeLeft() {
        host.navigateTab("prev");
    }

    @Override
    public void onSwipeRight() {
        host.navigateTab("next");
    }
}
