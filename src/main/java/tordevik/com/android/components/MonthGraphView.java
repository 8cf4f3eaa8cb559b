/*
 * Draws per-week bars from arrays given to setWeekData, which stores them and invalidates so
 * onDraw repaints. Drawing and tap handling share one geometry: the width is split into one column
 * per entry of weekValues, and the same column width that places a bar turns a tap's x back into a
 * week. Bars and goal ticks are scaled against one shared maximum. Each touch goes to a gesture
 * detector whose tap and fling callbacks become calls on the listener; nothing is reported until a
 * listener is set.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar graph of one month by week: one bar per week of its summed activity points, a tick across
 * each bar at that week's summed goal, the selected week highlighted. A tap on a week reports its
 * week of month (1 for the first bar); swipes turn the month or slide the screen.
 */
public class MonthGraphView extends View implements GestureDetector.OnGestureListener {

    /**
     * The plot runs from 10% of the height down to 80%; the band below the bars holds the week
     * labels.
     */
    private static final float FACTOR_TOP = 10f / 100f;
    private static final float FACTOR_BOTTOM = 80f / 100f;
    /**
     * A fling must exceed 100 px of travel and 100 px per second on its dominant axis to count.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private int[] weekValues = new int[]{};
    private int[] weekGoals = new int[]{};
    /**
     * Zero-based bar index; -1 matches no bar, so none is highlighted.
     */
    private int selectedWeek = -1;
    private IMonthGraphGestureListner mGestureListner;
    private GestureDetectorCompat mDetector;
    private Paint mBarPaint;
    private Paint mSelectedPaint;
    private Paint mGoalPaint;
    private Paint mTextPaint;

    public MonthGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(Color.parseColor("#c3c3c3"));

        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(Color.parseColor("#30cdd7"));

        mGoalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGoalPaint.setColor(Color.parseColor("#1e8c82"));
        mGoalPaint.setStrokeWidth(3 * density);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.parseColor("#464646"));
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        setMinimumHeight((int) (120 * density));
        mDetector = new GestureDetectorCompat(getContext(), this);
    }

    /**
     * @param weekValues   activity points summed per week of the month
     * @param weekGoals    goals summed per week, same length
     * @param selectedWeek index of the bar drawn highlighted
     */
    public void setWeekData(int[] weekValues, int[] weekGoals, int selectedWeek) {
        this.weekValues = weekValues;
        this.weekGoals = weekGoals;
        this.selectedWeek = selectedWeek;
        invalidate();
    }

    public void setMonthGestureListner(IMonthGraphGestureListner listner) {
        this.mGestureListner = listner;
    }

    private int getMax() {
        // Starting at 1 keeps getY from dividing by zero when every value is zero or the arrays
        // are empty. Goals count too, so a tick above its bar stays in the plot: values {300, 500}
        // with goals {400, 450} give 500.
        int max = 1;
        for (int i = 0; i < weekValues.length; i++) {
            max = Math.max(max, weekValues[i]);
            if (i < weekGoals.length)
                max = Math.max(max, weekGoals[i]);
        }
        return max;
    }

    private float getY(int value, int max) {
        float bottom = getHeight() * FACTOR_BOTTOM;
        float top = getHeight() * FACTOR_TOP;
        // Negative values are drawn as zero. With height 200 the plot spans y 20 to 160, and value
        // 250 of max 500 gives 160 - 140 * 250 / 500 = 90.
        return bottom - (bottom - top) * Math.max(value, 0) / max;
    }

    private float getColumnWidth() {
        // At least one column, so empty data does not divide by zero; width 500 with five weeks
        // gives columns of 100.
        return getWidth() / (float) Math.max(weekValues.length, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        float column = getColumnWidth();
        float bottom = getHeight() * FACTOR_BOTTOM;
        for (int i = 0; i < weekValues.length; i++) {
            // Each bar takes the middle half of its column: for column 100 and i = 2 it spans 225
            // to 275, and the goal tick 215 to 285.
            float left = i * column + column * 0.25f;
            float right = left + column * 0.5f;
            canvas.drawRect(left, getY(weekValues[i], max), right, bottom, i == selectedWeek ? mSelectedPaint : mBarPaint);
            if (i < weekGoals.length && weekGoals[i] > 0) {
                float goalY = getY(weekGoals[i], max);
                canvas.drawLine(left - column * 0.1f, goalY, right + column * 0.1f, goalY, mGoalPaint);
            }
            // Left plus a quarter column is the bar's middle; subtracting ascent, which is
            // negative, puts the label's top just below the bar's base, 4 px lower.
            canvas.drawText("W" + (i + 1), left + column * 0.25f, bottom - mTextPaint.ascent() + 4, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true whatever the detector says keeps the rest of the gesture coming to this
        // view.
        this.mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Truncation maps a tap to its column: width 500, five weeks, x = 430 gives 4, reported as
        // week 5, while setWeekData takes a zero-based index.
        int week = (int) (motionEvent.getX() / getColumnWidth());
        if (week >= 0 && week < weekValues.length && mGestureListner != null) {
            // Calendar.WEEK_OF_MONTH counts from 1.
            mGestureListner.onWeekSelected(week + 1);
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
     * Right to left is the next month, left to right the previous one.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || mGestureListner == null)
            return false;
        // Screen y grows downward, so a positive diffY is a downward swipe and a positive diffX a
        // rightward one.
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    mGestureListner.onPreviousMonth();
                } else {
                    mGestureListner.onNextMonth();
                }
                return true;
            }
        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffY > 0) {
                mGestureListner.onSlideDown();
            } else {
                mGestureListner.onSlideUp();
            }
            return true;
        }
        return false;
    }

    public interface IMonthGraphGestureListner {
        void onWeekSelected(int week);

        void onNextMonth();

        void onPreviousMonth();

        void onSlideUp();

        void onSlideDown();
    }
}
