/*
 * Draws a week of daily scores as stacked bars in a RelativeLayout, one column per day, with a
 * line joining the bar tops, a horizontal goal line and an optional dashed reference line with a
 * grey label tag. The caller passes parallel per-day arrays to setDayValues, which recomputes the
 * vertical scale and requests a redraw. onDraw maps every value through getHeightRatio, so bars,
 * dots, the goal line and the tag share one scale. Column geometry comes from gap, set in
 * onSizeChanged, and onSingleTapUp reuses the same geometry to hit-test taps. Taps and flings
 * reach the IDaySelectedListner through a GestureDetectorCompat that onTouchEvent feeds.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import tordevik.com.android.R;
import tordevik.com.android.utils.Utils;

public class WeeklyGraphView extends RelativeLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Parallel per-day arrays: dayValues sets each bar's height and its score label, and the three
     * point arrays split that bar into play, active and rest segments. All of them must be at
     * least as long as dayValues, because onDraw indexes them with the same i.
     */
    private int[] dayValues;
    private int[] playPoints;
    private int[] activePoints;
    private int[] restPoints;
    /**
     * Largest value on the vertical scale, taken from getMax; a value equal to max is drawn at
     * FACTOR_TOP.
     */
    private int max;
    /**
     * Fractions of the view height where a value of max (FACTOR_TOP) and a value of zero
     * (FACTOR_BOTTOM) are drawn; y grows downward, so the top fraction is the smaller one.
     */
    private static final float FACTOR_TOP = 4f / 100f;
    private static final float FACTOR_BOTTOM = 90f / 100f;
    private Paint mLinePaint;
    private Paint mDashLinePaint;
    private Context _context;
    /**
     * Horizontal unit of the column layout, a thirty-third of the width: each bar is 32/9 gap wide
     * and bars are separated by one gap.
     */
    private float gap;
    private Paint mActivePaint;
    private Paint mPlayPaint;
    private Paint mRestPaint;
    private Paint mGraphPaint;
    private Paint textPaint;
    private Paint scorePaint;
    private Path mPath;
    private IDaySelectedListner mDaySelectedListner;
    private GestureDetectorCompat mDetector;


    private int goal = 1500;
    /**
     * Per-day flags; a 1 puts the bone bitmap under that day's dot. It stays null until
     * setDayValues, and until then dayValues is empty, so the loop in onDraw that reads it does
     * not run.
     */
    private int[] trophy;
    private Bitmap boneBitmap;
    /**
     * Reference value for the dashed line; onDraw draws the line only when the value is above
     * zero, so the default of -1 hides it.
     */
    private int similar_dogs_activity = -1;
    /**
     * Minimum travel in pixels and speed in pixels per second that a fling needs before onFling
     * reports a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * Builds every Paint once, with sizes given in dp and turned into pixels by pxFromDp, so
     * strokes and text keep their size across screen densities.
     */
    public WeeklyGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;

        mDashLinePaint = new Paint();
        mDashLinePaint.setARGB(0xff, 177, 177, 177);
        mDashLinePaint.setStrokeWidth(5f);
        mDashLinePaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 10 px on and 10 px off for the reference line.
        mDashLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 0));


        mLinePaint = new Paint();

        mActivePaint = new Paint();
        mActivePaint.setColor(_context.getResources().getColor(R.color.active_activity));

        mPlayPaint = new Paint();
        mPlayPaint.setColor(_context.getResources().getColor(R.color.play_activity));

        mRestPaint = new Paint();
        mRestPaint.setColor(_context.getResources().getColor(R.color.rest_activity));

        mGraphPaint = new Paint();
        mGraphPaint.setColor(Color.parseColor("#707070"));
        mGraphPaint.setStyle(Paint.Style.STROKE);
        mGraphPaint.setAntiAlias(true);

        mGraphPaint.setStrokeWidth(pxFromDp(_context, 1.25f));

        scorePaint = new Paint();
        scorePaint.setTextSize(pxFromDp(_context, 13.3f));
        scorePaint.setStrokeWidth(15);
        mLinePaint.setColor(Color.parseColor("#4daca5"));
        mLinePaint.setStrokeWidth(pxFromDp(_context, 1.95f));
        mPath = new Path();

        textPaint = new Paint();
        textPaint.setTextSize(pxFromDp(_context, 16.6f));
        textPaint.setStrokeWidth(15);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        scorePaint.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_med));
        // Starting with empty arrays makes the loops in onDraw and onSingleTapUp run zero times
        // before data arrives; max then equals the default goal of 1500.
        dayValues = new int[]{};
        playPoints = new int[]{};
        activePoints = new int[]{};
        restPoints = new int[]{};
        max = getMax(dayValues, goal, similar_dogs_activity);
        boneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bone_week);

        // The view is both listeners, so the detector passes taps, double taps and flings back to
        // the overrides below.
        mDetector = new GestureDetectorCompat(getContext(), this);
        mDetector.setOnDoubleTapListener(this);

    }

    /**
     * Returns the largest of goal, every day value and the reference value, so the goal line,
     * every bar top and the dashed line stay inside the drawn range. For values {800, 2100, 1200},
     * goal 1500 and reference 1800, the result is 2100.
     */
    private int getMax(int[] dayValues, int goal, int similar_dogs_activity) {
        int max = goal;
        for (int i = 0; i < dayValues.length; i++) {
            if (max < dayValues[i])
                max = dayValues[i];
        }
        return Math.max(max, similar_dogs_activity);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // w / 33 is integer division, so gap is a whole number of pixels: a width of 1000 gives
        // 30, not 30.3. With seven columns the last bar ends near 31.9 gap, which leaves about one
        // gap of margin on the right.
        gap = w / 33;
        invalidate();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true claims the whole touch sequence, so the detector also receives the move
        // and up events it needs to recognise taps and flings.
        this.mDetector.onTouchEvent(event);
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path starts on the baseline at the left edge and gains one vertex per day, at the
        // centre of that day's bar top.
        mPath.reset();
        mPath.moveTo(0, FACTOR_BOTTOM * this.getHeight());
        float x = gap;
        for (int i = 0; i < dayValues.length; i++) {
            float valueHeight = this.getHeight() *
                    getHeightRatio(dayValues[i], max);
            float bottomHeight = this.getHeight() * FACTOR_BOTTOM;

            // calcHeight is the bar's length in pixels, split in proportion to the three point
            // counts. Example: view height 1000, baseline 900 and top 470 give 430 px; with play
            // 1, active 2 and rest 1, play runs from 470 to 577.5, active to 792.5 and rest to
            // 900.
            float calcHeight = bottomHeight - valueHeight;
            int totalPoints = playPoints[i] + activePoints[i] + restPoints[i];

            float activePointsHeight = valueHeight + (playPoints[i] * (calcHeight) / ((float) totalPoints * 1.f));
            float restPointsHeight = activePointsHeight + (activePoints[i] * (calcHeight) / ((float) totalPoints * 1.f));
            canvas.drawRect(x, valueHeight, x + 32 * gap / 9, activePointsHeight, mPlayPaint);
            canvas.drawRect(x, activePointsHeight, x + 32 * gap / 9, restPointsHeight, mActivePaint);
            canvas.drawRect(x, restPointsHeight, x + 32 * gap / 9, bottomHeight, mRestPaint);


            mPath.lineTo(x + 16 * gap / 9, valueHeight);

            String score = dayValues[i] + "";


            mLinePaint.setColor(Color.BLACK);
            scorePaint.setColor(Color.parseColor("#c3c3c3"));

            // The custom font is set here on every data day; the grey letters drawn after the data
            // reuse whatever typeface this last set.
            textPaint.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_blk));
            float textwidth = textPaint.measureText(getDay(i));
            float textScore = scorePaint.measureText(score);
            float textHeight = textPaint.descent() - textPaint.ascent();
            Log.i("tester", "Width -->" + textwidth + " height-->" + textPaint.ascent());
            textPaint.setColor(Color.BLACK);
            // The day letter is centred on the bar with its baseline half a text height above the
            // bar baseline; the score sits one text height below the bar baseline.
            canvas.drawText(getDay(i), x + 16 * gap / 9 - textwidth / 2, (getHeight() * 0.9f) - (textHeight / 2), textPaint);
            canvas.drawText(score, x + 16 * gap / 9 - 0.5f * textScore, getHeight() * 0.9f + textHeight, scorePaint);
            x += gap + 32 * gap / 9;
        }
        // Days without data still get a grey letter, so the axis shows seven columns whenever
        // there are seven or fewer data days; x continues from where the data loop stopped.
        for (int i = dayValues.length; i < 7; i++) {
            float textwidth = textPaint.measureText(getDay(i));
            float textHeight = textPaint.descent() - textPaint.ascent();
            textPaint.setColor(Color.parseColor("#c3c3c3"));
            canvas.drawText(getDay(i), x + 16 * gap / 9 - textwidth / 2, (getHeight() * 0.9f) - (textHeight / 2), textPaint);
            x += gap + 32 * gap / 9;
        }
        // Restores the teal colour for the goal line, because the data loop left this paint black.
        mLinePaint.setColor(Color.parseColor("#4daca5"));

        canvas.drawLine(0, getHeight() * (getHeightRatio(goal, max)), getWidth(), getHeight() * getHeightRatio(goal, max), mLinePaint);

        canvas.drawPath(mPath, mGraphPaint);
        x = gap;
        for (int i = 0; i < dayValues.length; i++) {
            float valueHeight = this.getHeight() *
                    getHeightRatio(dayValues[i], max);
            // Smaller y is higher on screen, so a dot above the goal line (a day value over the
            // goal) is drawn light blue and any other dot dark grey.
            if (valueHeight < getHeight() * (getHeightRatio(goal, max)))
                mLinePaint.setColor(Color.parseColor("#30cdd7"));
            else
                mLinePaint.setColor(Color.parseColor("#555555"));
            canvas.drawCircle(x + 16 * gap / 9, valueHeight, pxFromDp(_context, 3.3f), mLinePaint);
            // The bone bitmap is centred under the dot, 5 dp below the bar top.
            if (trophy[i] == 1)
                canvas.drawBitmap(boneBitmap, x + 16 * gap / 9 - (boneBitmap.getWidth() / 2), valueHeight + pxFromDp(_context, 5f), mLinePaint);

            x += gap + 32 * gap / 9;
        }

        // No reference line or tag is drawn when the value is zero or negative.
        if (similar_dogs_activity <= 0)
            return;
        //similar dogs lines
        canvas.drawLine(0, getHeight() * (getHeightRatio(similar_dogs_activity, max)), getWidth(), getHeight() * getHeightRatio(similar_dogs_activity, max), mDashLinePaint);
        mLinePaint.setColor(Color.rgb(177, 177, 177));

        // The line graph has already been drawn, so mPath can be reset and reused for the tag.
        mPath.reset();
        textPaint.setTextSize(pxFromDp(_context, 13.6f));
        int padding = (int) pxFromDp(_context, 18f);
        String similar = "SIMILAR DOGS";
        // width is the label text plus padding; the tag reaches this far left from the right edge.
        float width = padding + textPaint.measureText(similar);
        float height = textPaint.ascent();
        // The tag has five points: a tip on the reference line at its left end, then a body 20 dp
        // tall that runs from half a padding right of the tip out to the right edge. It is filled,
        // because mLinePaint keeps the default fill style.
        mPath.moveTo(getWidth() - width, getHeight() * (getHeightRatio(similar_dogs_activity, max)));
        mPath.lineTo(getWidth() - width + padding / 2, getHeight() * (getHeightRatio(similar_dogs_activity, max)) + Utils.convertDpToPixel(10, getContext()));
        mPath.lineTo(getWidth(), getHeight() * getHeightRatio(similar_dogs_activity, max) + Utils.convertDpToPixel(10, getContext()));
        mPath.lineTo(getWidth(), getHeight() * getHeightRatio(similar_dogs_activity, max) - Utils.convertDpToPixel(10, getContext()));
        mPath.lineTo(getWidth() - width + padding / 2, getHeight() * (getHeightRatio(similar_dogs_activity, max)) - Utils.convertDpToPixel(10, getContext()));
        mPath.close();
        canvas.drawPath(mPath, mLinePaint);
        textPaint.setColor(Color.WHITE);
        // The label starts five sixths of a padding in from the tip, with its baseline a quarter
        // padding below the line.
        canvas.drawText(similar, getWidth() - width + padding * 5 / 6, getHeight() * getHeightRatio(similar_dogs_activity, max) + padding / 4, textPaint);

        // Restores the normal label size so the next onDraw measures day letters at 16.6 dp; the
        // white colour left here is replaced before any letter is drawn.
        textPaint.setTextSize(pxFromDp(_context, 16.6f));
    }

    public void setDaySelectedListner(IDaySelectedListner listner) {
        this.mDaySelectedListner = listner;
    }

    /**
     * Maps a value linearly to a fraction of the view height, from FACTOR_BOTTOM at zero to
     * FACTOR_TOP at max. The product is a float, so dividing by max does not truncate. Example:
     * max 2000 and value 1000 give 1000 × (0.04 − 0.90) / 2000 + 0.90 = 0.47.
     */
    private float getHeightRatio(int x, int max) {
        float y;
        y = (x * (FACTOR_TOP - FACTOR_BOTTOM)) / max + FACTOR_BOTTOM;
        return y;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param context Context to get resources and device specific display metrics
     * @param px      A value in px (pixels) unit. Which we need to convert into db
     * @return A float value to represent dp equivalent to px value
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context Context to get resources and device specific display metrics
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float pxFromDp(final Context context, final float dp) {
        // Example: at density 2, 16.6 dp becomes 33.2 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }


    /**
     * Maps a column index to a letter in the order S M T W T F S; any index outside 0 to 6 gives
     * M.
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

    /**
     * Stores the arrays by reference, so changes the caller makes to them appear on the next
     * redraw. max is recomputed before invalidate so the new draw uses the new scale.
     */
    public void setDayValues(int[] dayValues, int[] playPoints, int[] activePoints, int[] restPoints, int goal, int[] trophy, int similar_dogs_activity) {

        this.dayValues = dayValues;
        this.playPoints = playPoints;
        this.activePoints = activePoints;
        this.restPoints = restPoints;
        this.trophy = trophy;
        this.goal = goal;
        this.similar_dogs_activity = similar_dogs_activity;
        max = getMax(dayValues, goal, similar_dogs_activity);
        invalidate();
    }

    /**
     * Only requests a redraw; the data does not change, so the same values are drawn again until
     * setDayValues supplies new ones.
     */
    public void setNextWeek() {
        invalidate();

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
     * Hit-tests each bar with the geometry onDraw uses, from the bar top down to the baseline, and
     * reports every bar that contains the tap. Taps above a bar's top or in the gaps select
     * nothing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        float x = gap;
        for (int i = 0; i < dayValues.length; i++) {
            float valueHeight = this.getHeight() *
                    getHeightRatio(dayValues[i], max);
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
     * A fling counts as horizontal when its x travel exceeds its y travel, and it must then pass
     * both thresholds. Rightward means the previous week and leftward the next; downward and
     * upward call onSlideDown and onSlideUp. Any exception, such as a NullPointerException when no
     * listener is set, is printed and false is returned. Otherwise the result is true, even when
     * the fling was too short to trigger anything.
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
     * Callbacks shared by both weekly views. onDaySelected receives the column index, which is
     * also the index into the data arrays; flings fire the other four.
     */
    public interface IDaySelectedListner {
        void onDaySelected(int day);

        void onNextWeek();
        void onPreviousWeek();

        void onSlideUp();
        void onSlideDown();
    }

}
