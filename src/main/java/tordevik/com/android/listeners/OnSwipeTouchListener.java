/*
 * Turns raw touch events into at most one horizontal swipe or one tap per gesture and hands them
 * to overridable hooks, which return false by default. ACTION_DOWN resets the shared gesture
 * state. ACTION_MOVE marks the gesture as moved once either axis passes a small threshold, and
 * fires a single left or right swipe once horizontal travel passes the swipe threshold. ACTION_UP
 * fires a click only when the pointer never moved far and the touch lasted under 300 ms.
 */
package tordevik.com.android.listeners;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int THRESHOLD_MOVE = 50; //if coordinate delta exceeds this, it can't be a click
    private static final int THRESHOLD_SWIPE_MAX = 150; //a swipe must be at least this long

    private View view;
    private long startTime;
    private long currentTime;
    private float startX;
    private float currentX;
    private float startY;
    private float currentY;
    private boolean isMoved = false;
    /**
     * Ensures a gesture yields only one swipe callback, even though ACTION_MOVE keeps arriving; it
     * is cleared on each ACTION_DOWN.
     */
    private boolean isSwipeConsumed = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        view = v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                startX = event.getX();
                startY = event.getY();
                isSwipeConsumed = false;
                startTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                currentY = event.getY();
                currentTime = System.currentTimeMillis();
                //if delta > movement threshold
                if (Math.abs(currentX - startX) >= THRESHOLD_MOVE ||
                        Math.abs(currentY - startY) >= THRESHOLD_MOVE) {
                    //we have moved enough to know this is not a click
                    isMoved = true;
                }

                // Example: a touch that starts at x=100 and moves to x=260 gives a delta of 160,
                // which is at least 150, so onSwipeRight fires once and its return value becomes
                // the result for this event.
                if (Math.abs(currentX - startX) >= THRESHOLD_SWIPE_MAX && !isSwipeConsumed) {
                    //we have moved enough horizontally to consider this a swipe, and it has not been used
                    isSwipeConsumed = true;
                    if (currentX - startX > 0) {
                        return onSwipeRight(v);
                    } else {
                        return onSwipeLeft(v);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                currentX = event.getX();
                currentY = event.getY();
                currentTime = System.currentTimeMillis();
                // A 40 px wiggle stays below THRESHOLD_MOVE, so a release within 300 ms of the
                // down event still counts as a click, while a slower press does not.
                if (!isMoved && (currentTime - startTime) < 300) {
                    return onClick(v);
                }
                break;
        }
        // All other events, including moves that fire no swipe, report the touch as handled, so
        // the view keeps receiving the rest of the gesture.
        return true;
    }


    //Override the following methods to define actions to perform after the respective gesture has occurred:
    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeRight(View v) {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    public boolean onSwipeLeft(View v) {
        return false;
    }

    public boolean onClick(View v) {
        return false;
    }
}
