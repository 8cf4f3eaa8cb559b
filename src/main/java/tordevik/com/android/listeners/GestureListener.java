package tordevik.com.android.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;

import tordevik.com.android.components.WeeklyGraphView;

/**
 * Turns flings into week changes (left: next week, right: previous week) and slides (up, down)
 * for a WeeklyGraphView.IDaySelectedListner, with the thresholds WeeklyGraphView uses.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final WeeklyGraphView.IDaySelectedListner listener;

    public GestureListener(WeeklyGraphView.IDaySelectedListner listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The gesture is only followed to its fling when its first event is taken.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null)
            return false;
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    listener.onPreviousWeek();
                } else {
                    listener.onNextWeek();
                }
                return true;
            }
        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffY > 0) {
                listener.onSlideDown();
            } else {
                listener.onSlideUp();
            }
            return true;
        }
        return false;
    }
}
