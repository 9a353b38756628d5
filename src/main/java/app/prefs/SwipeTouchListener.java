/*
 * Turns horizontal flings into calls to onSwipeLeft and onSwipeRight; both are empty here and are
 * meant to be overridden. onTouch feeds every event to a GestureDetector whose listener claims
 * each down event, so the fling that follows is reported.
 */
package app.prefs;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight on a horizontal fling. It never consumes the touch, so the
 * view it is set on still scrolls.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Pixels for distance and pixels per second for velocity, as GestureDetector reports them;
     * both must be exceeded, not just reached.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // The detector can pass a null start event, and such a fling is ignored.
                if (start == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // For example, dx = -150, dy = 40 and velocityX = -800 pass all three checks and
                // call onSwipeLeft. A mostly vertical move never counts.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }
}
