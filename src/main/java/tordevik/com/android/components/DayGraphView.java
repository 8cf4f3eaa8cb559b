/*
 * Draws one bar per value with its number above it, scaled against the larger of the goal and the
 * highest value. Touches go to a GestureDetectorCompat whose callbacks, implemented by this view,
 * turn taps and flings into calls on IDaySelectedListner. setDayValues, setCurrentDay and
 * setDailyGoal only store state and invalidate, so onDraw always works from the latest values.
 * Without a listener, taps and flings do nothing.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar graph of the days around the day shown by the daily screen: one column per value, the
 * current day highlighted and the daily goal as a dashed line. A tap on a column selects that
 * day, a horizontal swipe moves to the next or previous day and a swipe up opens the week.
 */
public class DayGraphView extends View implements GestureDetector.OnGestureListener {

    /**
     * Bars grow from 90% of the height at value 0 up to 20% at the maximum, which leaves room
     * above for the value text.
     */
    private static final float FACTOR_TOP = 20f / 100f;
    private static final float FACTOR_BOTTOM = 90f / 100f;
    /**
     * Both are compared with raw pixel distances and pixels-per-second velocities from
     * MotionEvent.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private int[] dayValues = new int[]{};
    private int dailyGoal;
    /**
     * -1 highlights no column.
     */
    private int currentDay = -1;
    private IDaySelectedListner mDaySelectedListner;
    private GestureDetectorCompat mDetector;
    private Paint mBarPaint;
    private Paint mGoalReachedPaint;
    private Paint mSelectedPaint;
    private Paint mGoalPaint;
    private Paint mTextPaint;

    public DayGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(Color.parseColor("#c3c3c3"));

        mGoalReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGoalReachedPaint.setColor(Color.parseColor("#30cdd7"));

        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(Color.parseColor("#1e8c82"));

        mGoalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGoalPaint.setColor(Color.parseColor("#4daca5"));
        mGoalPaint.setStyle(Paint.Style.STROKE);
        mGoalPaint.setStrokeWidth(2 * density);
        mGoalPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.parseColor("#464646"));
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        setMinimumHeight((int) (120 * density));
        mDetector = new GestureDetectorCompat(getContext(), this);
    }

    /**
     * @param dayValues  activity points per day, oldest first
     * @param dailyGoal  goal drawn as a line; -1 or 0 draws none
     * @param currentDay index of the day shown, drawn highlighted
     */
    public void setDayValues(int[] dayValues, int dailyGoal, int currentDay) {
        this.dayValues = dayValues;
        this.dailyGoal = dailyGoal;
        this.currentDay = currentDay;
        invalidate();
    }

    public void setCurrentDay(int currentDay) {
        this.currentDay = currentDay;
        invalidate();
    }

    public void setDailyGoal(int dailyGoal) {
        this.dailyGoal = dailyGoal;
        invalidate();
    }

    public void setDaySelectedListner(IDaySelectedListner listner) {
        this.mDaySelectedListner = listner;
    }

    private int getMax() {
        // The floor of 1 keeps getY from dividing by zero. Counting the goal keeps its line inside
        // the drawing even when every day is below it.
        int max = Math.max(dailyGoal, 1);
        for (int value : dayValues) {
            if (max < value)
                max = value;
        }
        return max;
    }

    private float getY(int value, int max) {
        float bottom = getHeight() * FACTOR_BOTTOM;
        float top = getHeight() * FACTOR_TOP;
        // Example: height 200 gives bottom 180 and top 40; value 5000 with max 10000 gives 180 -
        // 140 * 0.5 = 110. Negative values sit on the baseline.
        return bottom - (bottom - top) * Math.max(value, 0) / max;
    }

    private float getColumnWidth() {
        // The divisor is at least 1, so an empty array gives one full-width column and no division
        // by zero.
        return getWidth() / (float) Math.max(dayValues.length, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        float column = getColumnWidth();
        float bottom = getHeight() * FACTOR_BOTTOM;
        for (int i = 0; i < dayValues.length; i++) {
            // The bar takes the middle 60% of its column. With columns of 100 px, bar 2 spans 220
            // to 280, and its label at left + 30 is centred over it.
            float left = i * column + column * 0.2f;
            float right = left + column * 0.6f;
            float top = getY(dayValues[i], max);
            Paint paint;
            // The selected day wins over the goal-reached colour.
            if (i == currentDay)
                paint = mSelectedPaint;
            else if (dailyGoal > 0 && dayValues[i] >= dailyGoal)
                paint = mGoalReachedPaint;
            else
                paint = mBarPaint;
            canvas.drawRect(left, top, right, bottom, paint);
            canvas.drawText(String.valueOf(dayValues[i]), left + column * 0.3f, top - mTextPaint.descent() - 2, mTextPaint);
        }
        if (dailyGoal > 0) {
            float goalY = getY(dailyGoal, max);
            canvas.drawLine(0, goalY, getWidth(), goalY, mGoalPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * The whole column of a day answers the tap, not only its bar, so low values stay easy to hit.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Example: x = 250 with columns of 100 px gives day 2; touches beyond the last column are
        // dropped.
        int day = (int) (motionEvent.getX() / getColumnWidth());
        if (day >= 0 && day < dayValues.length && mDaySelectedListner != null) {
            mDaySelectedListner.onDaySelected(day);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    /**
     * Right to left is the next day, left to right the previous one, bottom to top the week.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null when the event stream was incomplete.
        if (e1 == null || mDaySelectedListner == null)
            return false;
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        // The larger movement decides the axis, so a diagonal fling counts only once.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    mDaySelectedListner.onPreviousDay();
                } else {
                    mDaySelectedListner.onNextDay();
                }
                return true;
            }
        } else if (diffY < -SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            // Reached only for an upward fling, with y falling by more than 100 px; downward
            // flings are ignored.
            mDaySelectedListner.onWeekSelected();
            return true;
        }
        return false;
    }

    public interface IDaySelectedListner {
        void onDaySelected(int day);

        void onWeekSelected();

        void onNextDay();

        void onPreviousDay();
    }
}
