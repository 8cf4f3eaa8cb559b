/*
 * Turns a stream of touch events into swipe-left, swipe-right and click callbacks, which
 * subclasses override; each default hook returns false. ACTION_DOWN records the start point and
 * time. ACTION_MOVE compares the distance travelled against two thresholds. ACTION_UP reports a
 * click only if the finger stayed near its start point and lifted quickly. All state between
 * events is kept in instance fields, so one instance should track one gesture stream at a time.
 */
package tordevik.com.android.listners;

import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Horizontal travel in pixels, measured from the down point, that fires a swipe.
     */
    private static final int THRESHOLD_SWIPE_MAX = 150;
    /**
     * Travel in pixels along either axis after which the press no longer counts as a click.
     */
    private static final int THRESHOLD_MOVE = 50;

    private float startX;
    private float startY;
    private float currentX;
    private float currentY;

    private long startTime;
    private long currentTime;

    private boolean isMoved = false;
    /**
     * Allows at most one swipe callback per press and is reset on ACTION_DOWN.
     */
    private boolean isSwipeConsumed = false;

    private View view;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        this.view = view;
        // The default is true so that ACTION_DOWN is claimed; on Android, returning false there
        // stops the rest of the gesture from reaching this listener.
        boolean isConsumed = true;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                startX = motionEvent.getX();
                startY = motionEvent.getY();
                isSwipeConsumed = false;
                startTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                currentX = motionEvent.getX();
                currentY = motionEvent.getY();

                currentTime = System.currentTimeMillis();

                float dx = currentX - startX;
                float dy = currentY - startY;

                if (Math.abs(dx) >= THRESHOLD_MOVE || Math.abs(dy) >= THRESHOLD_MOVE) {
                    isMoved = true;
                }

                // Example: the press starts at x=100 and the finger moves to x=260, so dx=160 and
                // onSwipeRight fires once; later moves in the same press are ignored. Vertical
                // travel never triggers a swipe.
                if (Math.abs(dx) >= THRESHOLD_SWIPE_MAX && !isSwipeConsumed) {
                    isSwipeConsumed = true;

                    if (dx > 0) {
                        isConsumed = onSwipeRight(view);
                    } else {
                        isConsumed = onSwipeLeft(view);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                currentX = motionEvent.getX();
                currentY = motionEvent.getY();

                currentTime = System.currentTimeMillis();

                // a short touch without movement counts as a click
                if (!isMoved && (currentTime - startTime) < 300) {
                    // A swipe always sets isMoved first, because 150 is at least 50, so the lift
                    // that ends a swipe never also reports a click.
                    isConsumed = onClick(view);
                }
                break;

            default:
                break;
        }

        return isConsumed;
    }

    /**
     * Override these hooks. The value returned becomes the result of onTouch for that event.
     */
    public boolean onSwipeRight(View view) {
        return false;
    }

    public boolean onSwipeLeft(View view) {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    public boolean onClick(View view) {
        return false;
    }

}
