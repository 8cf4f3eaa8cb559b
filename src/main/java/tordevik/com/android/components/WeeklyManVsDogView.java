/*
 * Draws a week of paired bars comparing dog and human activity: for each day a dog bar on the left
 * and a human bar on the right, above a goal line and seven day letters. setData stores the
 * values, normalizeData turns the dog values into percentages of the dog goal and finds the scale
 * maximum, and the goal line sits at 100 on that same scale. onSizeChanged sets the column unit
 * and rescales the two icons drawn above the first day's bars. Taps and flings go to
 * WeeklyGraphView.IDaySelectedListner. setData must run before the first draw, because onDraw and
 * onSingleTapUp read the arrays it sets.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import tordevik.com.android.R;

public class WeeklyManVsDogView extends RelativeLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private Context _context;
    private Paint dogPaint, humanPaint, goalPaint, textPaint;
    private WeeklyGraphView.IDaySelectedListner mDaySelectedListner;
    /**
     * The maximum value is drawn at a tenth of the height and zero at nine tenths.
     */
    private static final float FACTOR_TOP = 10f / 100f;
    private static final float FACTOR_BOTTOM = 90f / 100f;
    private float gap;
    private Bitmap dogIcon, humanIcon;
    private int dog_goal, humanGoal;
    /**
     * After normalizeData the dog values hold percentages of the dog goal, while the human values
     * are plotted on the same scale as given. The human array must be at least as long as the dog
     * array, because both are indexed over the dog length.
     */
    private int[] dogActivities, humanActivities;
    private GestureDetectorCompat mDetector;
    /**
     * Scale maximum, never below 100, so the goal line stays inside the drawn range.
     */
    private int max;
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;


    public WeeklyManVsDogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        dogPaint = new Paint();
        dogPaint.setColor(Color.parseColor("#187a6f"));
        humanPaint = new Paint();
        humanPaint.setColor(Color.parseColor("#7a7a7a"));
        goalPaint = new Paint();
        goalPaint.setColor(Color.parseColor("#8bc5c1"));
        goalPaint.setStrokeWidth(WeeklyGraphView.pxFromDp(_context, 1.95f));
        textPaint = new Paint();
        textPaint.setTextSize(WeeklyGraphView.pxFromDp(_context, 16.6f));
        textPaint.setStrokeWidth(15);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        dogIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icondog);
        humanIcon = BitmapFactory.decodeResource(getResources(), R.drawable.iconhuman);
        mDetector = new GestureDetectorCompat(getContext(), this);
        mDetector.setOnDoubleTapListener(this);

    }

    public void setDaySelectedListner(WeeklyGraphView.IDaySelectedListner listner) {
        this.mDaySelectedListner = listner;
    }

    /**
     * dogValues is cloned because normalizeData rewrites the dog array in place, which leaves the
     * caller's array unchanged; the human values are stored by reference.
     */
    public void setData(int[] dogValues, int[] humanValues, int dog_goal, int human_goal) {
        this.dogActivities = dogValues.clone();
        this.humanActivities = humanValues;
        this.dog_goal = dog_goal;
        this.humanGoal = human_goal;

        // With no dog goal, the mean of the dog values is used, by integer division: {300, 600,
        // 900} gives 1800 / 3 = 600.
        if (this.dog_goal == 0) {
            int total = 0;
            for (int i = 0; i < dogActivities.length; i++) {
                total += dogActivities[i];
            }
            if (dogActivities.length != 0)
                this.dog_goal = total / dogActivities.length;
        }
        normalizeData();
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    /**
     * this method will normalize the data wrt goal
     */

    private void normalizeData() {
        // Starting at 100 keeps the goal line on the scale. Each dog value becomes a percentage of
        // dog_goal: with a goal of 600, a value of 900 becomes 150 and max rises to 150. Human
        // values enter max unchanged.
        max = 100;
        for (int i = 0; i < dogActivities.length; i++) {
            dogActivities[i] = (int) (((float) dogActivities[i] * 100f) / ((float) dog_goal));
            if (dogActivities[i] > max)
                max = dogActivities[i];
            if (humanActivities[i] > max)
                max = humanActivities[i];
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division, as in WeeklyGraphView: each pair of bars spans 32/9 gap and columns
        // step by 41/9 gap.
        gap = w / 33;
        resizeIcons(gap);
        invalidate();
    }

    /**
     * Scales both icons to the width of one bar less 4 px, which matches the +2 offset in onDraw,
     * and keeps each source's aspect ratio; the 1 px floors keep createScaledBitmap from getting a
     * zero size. With gap 30 the width is 49 px. Decoding from the resource each time means every
     * resize starts from the full-size image rather than the previous scaled copy.
     */
    private void resizeIcons(float gap) {
        float d = Math.max(1f, (16 * gap) / 9 - 4);
        Bitmap dogSrc = BitmapFactory.decodeResource(getResources(), R.drawable.icondog);
        float aspectRatio = (float) dogSrc.getHeight() / dogSrc.getWidth();

        float height = d * aspectRatio;

        dogIcon = Bitmap.createScaledBitmap(dogSrc, (int) d, Math.max(1, (int) height), false);

        Bitmap humanSrc = BitmapFactory.decodeResource(getResources(), R.drawable.iconhuman);
        aspectRatio = (float) humanSrc.getHeight() / humanSrc.getWidth();

        height = d * aspectRatio;

        humanIcon = Bitmap.createScaledBitmap(humanSrc, (int) d, Math.max(1, (int) height), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = gap;
        // y of the goal line, since the goal is 100 after normalisation. Example with max 150: 100
        // × (0.10 − 0.90) / 150 + 0.90 ≈ 0.367 of the height.
        float goal_line = getHeight() * (getHeightRatio(100, max));
        for (int i = 0; i < dogActivities.length; i++) {
            float dogHeight = this.getHeight() * (getHeightRatio(dogActivities[i], max));
            float manHeight = this.getHeight() * (getHeightRatio(humanActivities[i], max));
            float bottomHeight = this.getHeight() * FACTOR_BOTTOM;
            // The dog bar fills the left half of the column and the human bar the right half, both
            // down to the baseline.
            canvas.drawRect(x, dogHeight, x + 16 * gap / 9, bottomHeight, dogPaint);
            canvas.drawRect(x + 16 * gap / 9, manHeight, x + 32 * gap / 9, bottomHeight, humanPaint);
            // Icons mark only the first day's bars, each drawn 1.2 icon heights above its bar top,
            // which leaves a small space under it.
            if (i == 0) {
                canvas.drawBitmap(dogIcon, x + 2, dogHeight - (dogIcon.getHeight() * 1.2f), dogPaint);
                canvas.drawBitmap(humanIcon, x + 16 * gap / 9 + 2, manHeight - (humanIcon.getHeight() * 1.2f), dogPaint);
            }
            x += gap + 32 * gap / 9;
        }

        canvas.drawLine(0, goal_line, getWidth(), goal_line, goalPaint);

        x = gap;
        // All seven letters are drawn whatever the data length, with baselines one text height
        // below the bar baseline.
        for (int i = 0; i < 7; i++) {
            float textwidth = textPaint.measureText(getDay(i));
            float textHeight = textPaint.descent() - textPaint.ascent();
            canvas.drawText(getDay(i), x + 16 * gap / 9 - textwidth / 2, (getHeight() * 0.9f) + textHeight, textPaint);
            x += gap + 32 * gap / 9;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true keeps the rest of the touch sequence coming to the detector.
        this.mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * Each hit area is the whole column, both bars included, from the top of the view down to the
     * baseline, so a tap anywhere above a day's bars selects that day.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        float x = gap;
        for (int i = 0; i < dogActivities.length; i++) {
            float valueHeight = 0;
            RectF rect = new RectF(x, valueHeight, x + 32 * gap / 9, FACTOR_BOTTOM * this.getHeight());
            if (rect.contains(motionEvent.getX(), motionEvent.getY())) {
                if (mDaySelectedListner != null)
                    mDaySelectedListner.onDaySelected(i);
            }
            x += gap + 32 * gap / 9;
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
     * Same swipe rules as WeeklyGraphView.onFling: the larger axis decides, both thresholds must
     * be passed, and an exception such as a missing listener is printed and yields false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        mDaySelectedListner.onPreviousWeek();
                    } else {
                        mDaySelectedListner.onNextWeek();
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        mDaySelectedListner.onSlideDown();
                    } else {
                        mDaySelectedListner.onSlideUp();
                    }
                }
            }
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }


        return result;
    }

    /**
     * Linear map from zero at FACTOR_BOTTOM to max at FACTOR_TOP; the float product keeps the
     * division by max from truncating.
     */
    private float getHeightRatio(int x, int max) {
        float y;
        y = (x * (FACTOR_TOP - FACTOR_BOTTOM)) / max + FACTOR_BOTTOM;
        return y;
    }

    /**
     * Same letters as in WeeklyGraphView: S M T W T F S for 0 to 6, and M for any other index.
     */
    private String getDay(int i) {
        String text = "";
        switch (i) {
            case 0:
                text = "S";
                break;
            case 1:
                text = "M";
                break;
            case 2:
                text = "T";
                break;
            case 3:
                text = "W";
                break;
            case 4:
                text = "T";
                break;
            case 5:
                text = "F";
                break;
            case 6:
                text = "S";
                break;
            default:
                text = "M";
        }
        return text;

    }

}
