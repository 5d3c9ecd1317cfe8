/*
 * An abstract touch listener that turns flings into left, right, up or down callbacks. Subclasses
 * must implement left and right, while up and down default to no-ops. onTouch feeds every event to
 * a GestureDetector. Its listener picks the dominant axis and fires only beyond 180 px of travel
 * and 150 px/s of speed on that axis.
 */
package app.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public SwipeTouchListener(final Context context) {
        // The detector is built from the application context, so the passed-in context itself is
        // not stored.
        this.detector = new GestureDetector(context.getApplicationContext(), new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (event == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Calling performClick on finger lift keeps click handling and accessibility working
            // for views using this listener.
            v.performClick();
        }
        return this.detector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {
            // Returning false on down lets the view's own handling decide whether it keeps
            // receiving the gesture that a fling needs.
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // The first event can be null when the detector never saw the down event.
            if (e1 == null) return false;
            try {
                final float diffY = e2.getY() - e1.getY();
                final float diffX = e2.getX() - e1.getX();
                // Ties go to the vertical branch. With dx = -200, dy = 50 and vx = -300, the
                // gesture is horizontal, passes both thresholds and calls onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 180 && Math.abs(velocityX) > 150) {
                        if (diffX > 0) {
                            SwipeTouchListener.this.onSwipeRight();
                        } else {
                            SwipeTouchListener.this.onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 180 && Math.abs(velocityY) > 150) {
                        if (diffY > 0) {
                            SwipeTouchListener.this.onSwipeDown();
                        } else {
                            SwipeTouchListener.this.onSwipeUp();
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Always returns false, so a recognised fling is not marked as consumed.
            return false;
        }
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
