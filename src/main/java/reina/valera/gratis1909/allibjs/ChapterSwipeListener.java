package reina.valera.gratis1909.allibjs;

import android.content.Context;

import app.core.SwipeTouchListener;

/**
 * Swipes on the verse list turn the chapter like the prev and next buttons: a left swipe goes to
 * the next chapter and a right swipe to the previous one, crossing into the neighbouring book at
 * its ends. Reading aloud stops first but chapter reading stays on, as with the buttons.
 */
class ChapterSwipeListener extends SwipeTouchListener {

    ChapterSwipeListener(DefiePerdon screen, Context context) {
        super(context);
        this.host = screen;
    }

    private final DefiePerdon host;

    @Override
    public void onSwipeLeft() {
        host.stopSpeaking(1);
        host.navigate("next");
    }

    @Override
    public void onSwipeRight() {
        host.stopSpeaking(1);
        host.navigate("prev");
    }
}
