/*
 * Abstract base for custom chart views that draw a primary and a secondary data series. The
 * constructor builds every shared Paint, the bubble bitmap and two Paths once. Subclasses fill the
 * arrays, gap, startGap and height, then call the curve helpers from their drawing code; each
 * helper reads those fields, appends to the caller's Path and returns where the next run of data
 * begins. Touch events update x, y and isTouchEnabled, report long-press state to the listener and
 * always invalidate, so drawing can follow the finger. The value and unit helpers map a factor key
 * to display text.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.utils.BezierSegment;
import tordevik.com.android.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply the texts, the date and refreshUI; everything else here is shared drawing and
 * formatting support.
 */
public abstract class ChartView extends View implements AsyncTaskCompleteListener {

    public static int FPS = 40;
    public static int ANIMATION_INTERVAL = 400;

    // common properties
    protected double primaryMax, secondaryMax;
    /**
     * Updated on ACTION_DOWN and ACTION_MOVE only, so after ACTION_UP they keep the last touched
     * position.
     */
    protected float x, y;// touch x,y points
    protected int height, width;
    protected int primaryAvgInt;
    /**
     * The curve helpers place data index i at x = startGap + i*4*gap + 1.5*gap, so each index
     * spans four gaps and its point sits one and a half gaps into that span.
     */
    protected float gap, startGap, endGap;
    protected float primaryScaleTextWidth, secondaryScaleTextWidth;
    protected float circleRadius;
    protected float pointScale;
    protected String primaryFactor, secondaryFactor;
    protected String primaryAvg, secondaryAvg, json, date;
    protected Paint mPaintLine, mTextPaint, mPaint, mWhitePaint, mCirclePaint, mScalePaint, mScaleTextPaint, mBubblePaint,
            mBubbleLinePaint,mBubblePaintLite;
    /**
     * Becomes true through enableTouch or a long press, and is cleared on ACTION_UP and
     * ACTION_CANCEL.
     */
    protected boolean isTouchEnabled = false, hasAnimation;
    /**
     * The curve helpers treat normalizeSecondaryArray entries as pixel heights above a baseline at
     * 95% of the view height; a zero entry ends a run of points.
     */
    protected double[] primaryArray, normalizePrimaryArray, secondaryArray, normalizeSecondaryArray;
    /**
     * Stays -1 until startGraphAnimation stores the current time.
     */
    protected long  startTime = -1;
    protected float   maxFactor = 1;
    protected Path mPath, mTempPath;
    /**
     * Time of the last ACTION_DOWN, used to decide when a move becomes a long press.
     */
    private long startTimestamp;

    protected Bitmap bubble;
    /** The bubble as decoded; scaleBubble scales from it, never from an already scaled copy. */
    private Bitmap bubbleSource;
    protected Context _context;
    protected BubbleObject[] bubbleArray;
    protected ScaleObject[] primaryScaleArray;
    protected IDataLoadListener listener;

    abstract public String getPrimaryText();

    abstract public String getSecondaryText();

    abstract public String getDate();

    abstract public void refreshUI();

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        mPaint = new Paint();

        mPaintLine = new Paint();
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setColor(Color.BLUE);
        mPaintLine.setStrokeWidth(Utils.convertDpToPixel(3f, getContext()));
        mPaintLine.setAntiAlias(true);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setStrokeWidth(Utils.convertDpToPixel(24, getContext()));

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        // density is the dp-to-pixel factor, so 15*px is a 15 dp text size; at density 2.0 the
        // paint gets 30 px.
        float px = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(15*px);
        mTextPaint.setStrokeWidth(Utils.convertDpToPixel(10, getContext()));
        mTextPaint.setColor(Color.parseColor("#848484"));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_bold));


        mScalePaint = new Paint();
        mScalePaint.setColor(Color.parseColor("#848484"));
        mScalePaint.setStyle(Paint.Style.FILL);
        mScalePaint.setTextSize(10 * px);
        mScalePaint.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_reg));
        mScalePaint.setStrokeWidth(2);
        mScalePaint.setAntiAlias(true);

        mScaleTextPaint = new Paint();
        mScaleTextPaint.setColor(Color.parseColor("#464646"));
        mScaleTextPaint.setStyle(Paint.Style.FILL);
        mScaleTextPaint.setTextSize(10 * px);
        mScaleTextPaint.setTypeface(Utils.getTypeFace(_context, Utils.Fonts.brandon_bold));
        mScaleTextPaint.setStrokeWidth(2);
        mScaleTextPaint.setAntiAlias(true);

        mBubblePaint = new Paint();
        mBubblePaint.setTextSize(8 * px);
        mBubblePaint.setStrokeWidth(Utils.convertDpToPixel(10, getContext()));
        mBubblePaint.setColor(Color.parseColor("#464646"));
        mBubblePaint.setAntiAlias(true);
        mBubblePaint.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.brandon_reg));

        // The copy keeps the size, stroke width and colour of mBubblePaint and only swaps the
        // typeface.
        mBubblePaintLite = new Paint(mBubblePaint);
        mBubblePaintLite.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.brandon_light));

        mBubbleLinePaint = new Paint();
        mBubbleLinePaint.setColor(Color.WHITE);
        mBubbleLinePaint.setAntiAlias(true);
        mBubbleLinePaint.setStrokeWidth(1*px);
        mBubbleLinePaint.setShadowLayer(8,0f,0f,Color.parseColor("#424242"));

        // Decoded once per view and reused on every draw.
        bubble = bubbleSource = BitmapFactory.decodeResource(getResources(),R.drawable.bubble);
        // Dot radius of 3 dp, scaled by the same density factor.
        circleRadius = px * 3;

        mPath = new Path();
        mTempPath = new Path();
    }

    /** Scales the bubble to 20% of the view width and 11% of its height, at least 1 px each way. */
    protected void scaleBubble(int w, int h) {
        bubble = Bitmap.createScaledBitmap(bubbleSource, Math.max(1, (int) (w * 0.2)), Math.max(1, (int) (h * 0.11)), true);
    }

    public void setListener(IDataLoadListener listener){
        this.listener = listener;
    }

    /**
     * Tells whether two factor keys belong to a pair listed here; most pairs match in either
     * order, but activity_goal matches only as the second key after activity. Comparison is exact
     * and case-sensitive, and a null factor1 throws.
     */
    protected boolean isSameRangePair(String factor1, String factor2) {
        if (factor1.equals("activity") && factor2.equals("user_steps"))
            return true;

        if (factor1.equals("activity") && factor2.equals("activity_goal"))
            return true;

        if (factor1.equals("user_steps") && factor2.equals("activity"))
            return true;

        if (factor1.equals("sleep_score") && factor2.equals("health_index"))
            return true;

        if (factor1.equals("health_index") && factor2.equals("sleep_score"))
            return true;

        if (factor1.equals("active_hours") && factor2.equals("rest_hours"))
            return true;

        if (factor1.equals("rest_hours") && factor2.equals("active_hours"))
            return true;

        return false;
    }

    /**
     * The flag is also switched on by a long press in onTouchEvent and switched off again on
     * ACTION_UP or ACTION_CANCEL.
     */
    public void enableTouch(boolean flag) {
        Log.i("ChartView", "onTouch enabled");
        isTouchEnabled = flag;
    }

    /**
     * onLongPressed(true) may arrive many times during one gesture, once per move after the
     * threshold, and is followed by one onLongPressed(false) when the gesture ends.
     */
    public interface IDataLoadListener {
        void onDataLoad(String date, String primaryValue, String secondaryValue);
        void onLongPressed(boolean isPressed);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                startTimestamp = System.currentTimeMillis();
                x = event.getX();
                y = event.getY();

                break;

            case MotionEvent.ACTION_MOVE:

                // a move after 400 ms counts as a long press
                if (isTouchEnabled || System.currentTimeMillis() - startTimestamp >= 400L) {
                    if (listener != null)
                        listener.onLongPressed(true);
                    isTouchEnabled = true;
                }

                x = event.getX();
                y = event.getY();

                break;

            // Up and cancel both end the long press the same way, so a gesture taken over by a
            // parent view still clears the state.
            case MotionEvent.ACTION_UP:

                if (listener != null)
                    listener.onLongPressed(false);
                isTouchEnabled = false;

                break;
            case MotionEvent.ACTION_CANCEL:

                if (listener != null)
                    listener.onLongPressed(false);
                isTouchEnabled = false;
                break;

        }

        // Runs for every action, including ones not handled above, so the chart redraws at the
        // newest x, y.
        invalidate();

        // Returning true on ACTION_DOWN is what makes Android deliver the following MOVE and UP
        // events to this view.
        return true;
    }


    /**
     * Formats a value for display by factor key; an unknown key returns null, and a null key
     * throws in the switch. Casts truncate rather than round.
     */
    protected String getAvgTextValue(double value, String primaryFactor) {
        String avg = null;
        switch (primaryFactor) {
            case "activity":
                // Uses locale grouping, e.g. 12345.9 becomes "12,345" in a US locale.
                avg = String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault()).format((int) value));
                break;
            case "sleep_score":
                avg = "" + (int) value + "%";
                break;
            // The value is in minutes: 135 gives 2 and 15, shown "2:15"; 65 gives "1:05" through
            // the zero-padding branch.
            case "play_minutes":
                int value1 = (int) (value);
                int hour = value1 / 60;
                int min = value1 % 60;
                if (min < 10) {
                    avg = hour + ":0" + min;
                } else {
                    avg = hour + ":" + min;
                }
                break;
            case "active_hours":
                // The value is in hours and is turned into whole minutes first: 1.5 becomes 90 and
                // shows "1:30"; 1.999 becomes 119 and shows "1:59".
                int value2 = (int) (value * 60);
                int hour2 = value2 / 60;
                int min2 = value2 % 60;
                if (min2 < 10) {
                    avg = hour2 + ":0" + min2;
                } else {
                    avg = hour2 + ":" + min2;
                }
                break;
            case "rest_hours":
                int value3 = (int) (value * 60);
                int hour3 = value3 / 60;
                int min3 = value3 % 60;
                if (min3 < 10) {
                    avg = hour3 + ":0" + min3;
                } else {
                    avg = hour3 + ":" + min3;
                }
                break;
            case "distance_in_miles":
                // String.format without a Locale uses the default locale, so the decimal separator
                // can be a comma.
                avg = String.format("%.2f", value);
                break;
            case "health_index":
                avg = "" + (int) value + "%";
                break;
            case "activity_kcalories":
                avg = String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault()).format((int) value));
                break;
            case "weight_in_lbs":
                avg = String.format("%.2f", value);
                break;
            case "user_steps":
                avg = String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault()).format((int) value));
                break;
            case "activity_goal":
                avg = String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault()).format((int) value));
                break;
        }
        return avg;
    }

    /**
     * Collects the consecutive non-zero entries of normalizeSecondaryArray starting at x0, smooths
     * them into curves through control points at each joint, and returns the index just past the
     * zero that ended the run, or the array length. Example: [5, 7, 0, 3] with x0 = 0 builds
     * points for indexes 0 and 1 and returns 3, so the next call starts at the 3.
     */
    protected int drawSmoothCurve(int x0, Path mPath, ArrayList<PointF> arrayListPoint) {

        int count = x0;

        if (count < normalizeSecondaryArray.length) {
            // Moves to the x of index 0 whatever x0 is; the moveTo calls below start the actual
            // drawing from the first collected point.
            mPath.moveTo(startGap + gap * 3 / 2, height * 0.95f - (float) normalizeSecondaryArray[count]);
        }

        ArrayList<PointF> tempPointList = new ArrayList<PointF>();
        ArrayList<PointF> dupList = new ArrayList<PointF>();
        for (int i = count; i < normalizeSecondaryArray.length; i++) {
            // the terminating zero entry is counted as well
            count++;

            if (normalizeSecondaryArray[i] == 0)
                break;

            float x = startGap + i * 4 * gap + gap * 3 / 2;
            float y;
            if (i < normalizeSecondaryArray.length)
                y = height * 0.95f - (float) normalizeSecondaryArray[i];
            else
                y = height * 0.8f;

            PointF newPoint = new PointF(x, y);

            tempPointList.add(newPoint);
            // tempPointList gets one point per iteration, so i - x0 is the newest point and i - 1
            // - x0 the one before it.
            if (i > x0 && tempPointList.get(i - x0).equals(tempPointList.get(i - 1 - x0))) {
                PointF dupPoint = new PointF(tempPointList.get(i - x0).x, tempPointList.get(i - x0).y);
                dupList.add(dupPoint);
            }
        }

        // Removed from the end of dupList backwards.
        for (int i = dupList.size() - 1; i >= 0; i--) {
            tempPointList.remove(dupList.get(i));
        }


        // Three or more points get smooth joints; fewer are handled as a plain line or a single
        // point at the end.
        if (tempPointList.size() > 2) {
            int start = 0;
            int end = tempPointList.size() - 1;

            // When the run is closed, first point equal to last, every joint including index 0
            // gets control points and neighbours wrap around. Otherwise start = 1 and end = size -
            // 1, so the two end points have no joint of their own.
            if (tempPointList.get(0).equals(tempPointList.get(tempPointList.size() - 1))) {
                start = 0;
                end = tempPointList.size();
            } else {
                start = 1;
            }

            // Indexed by joint; entries below start stay null and, in the open case, the last
            // point has no entry.
            PointF[][] bisectors = new PointF[end][];

            // Find the bisectors for the the joints.
            for (int i = start; i < end; i++) {
                int ia = i - 1;

                // Wrapping to size - 2 rather than size - 1 skips the last point, which in the
                // closed case equals the first.
                if (ia < 0)
                    ia = tempPointList.size() - 2;

                PointF v1 = tempPointList.get(ia);
                PointF v2 = tempPointList.get(i);

                int ib = i + 1;
                if (ib == tempPointList.size())
                    ib = 1;

                PointF v3 = tempPointList.get(ib);

                // Vectors v1-v2 and v2-v3.
                float v12 = distance(v1, v2);
                // Clamped so the cosine formula below never divides by zero when points coincide.
                if (v12 < 0.001)
                    v12 = 0.001f;

                float v23 = distance(v2, v3);
                if (v23 < 0.001)
                    v23 = 0.001f;

                float v13 = distance(v1, v3);
                if (v13 < 0.001)
                    v13 = 0.001f;

                // Law of cosines for the interior angle at v2: sides 3, 4 and 5 give (9 + 16 - 25)
                // / 24 = 0, a right angle.
                float angle = (v12 * v12 + v23 * v23 - v13 * v13) / (2 * v12 * v23);
//              because of precision float limit, the value can be greater than float range of -1 < x < 1
                if(angle < -1 )
                     angle = -1 ;
                else if(angle >1 )
                    angle = 1;

                // ca is the joint angle in radians, 0 for a full fold back and PI for a straight
                // line.
                double ca = Math.acos(angle);

                // Take the bisector at rCorner.
                PointF p1 = new PointF(v1.x - v2.x, v1.y - v2.y);
                PointF rc = new PointF(v2.x, v2.y);
                PointF p2 = new PointF(v3.x - v2.x, v3.y - v2.y);

                // After the offset p1 equals v1 and p2 equals v3, so p3 and p4 point from each
                // neighbour into v2 and their sum p5 gives the direction of the joint.
                p1.offset(v2.x, v2.y);
                p2.offset(v2.x, v2.y);

                float p3x = rc.x - p1.x;
                float p3y = rc.y - p1.y;
                float p4x = rc.x - p2.x;
                float p4y = rc.y - p2.y;

                float p5x = p3x + p4x;
                float p5y = p3y + p4y;
                // The sum is zero when both neighbours sit symmetrically on a straight line
                // through v2, which leaves no direction; one vector with x mirrored is used
                // instead.
                if (p5x == 0 && p5y == 0) {
                    p5x = -p4x;
                    p5y = p4y;
                }
                // When both neighbours are level with v2 the direction is made vertical, so the
                // tangent turned by PI/2 below comes out horizontal; when both are vertically
                // aligned the tangent comes out vertical.
                if (p3y == 0 && p4y == 0) {
                    p5x = 0;
                    p5y = 1;
                } else if (p3x == 0 && p4x == 0) {
                    p5x = 1;
                    p5y = 0;
                }

                float hypo = (float) Math.sqrt(p5x * p5x + p5y * p5y);
                double angle2 = Math.atan2(p5y, p5x);
                // f runs from 0 to 1 with the joint angle, and distor from 0.25 to 1, so sharper
                // joints get shorter handles. Example: straight joint with neighbours 40 and 60
                // away gives hyp = 0.5*40*1 = 20; a right angle gives 0.5*40*0.625 = 12.5.
                double f = ca / Math.PI;
                double distor = 0.25 + (1 - 0.25) * f;
                double hyp = 0.5f * Math.min(v12, v23) * distor;

                // Two control points on opposite sides of v2, each hyp away along the tangent,
                // perpendicular to the joint direction.
                PointF bisector1 = new PointF((float) (hyp * Math.cos(angle2 + Math.PI / 2.f)),
                        (float) (hyp * Math.sin(angle2 + Math.PI / 2.f)));
                PointF bisector2 = new PointF((float) (hyp * Math.cos(angle2 + Math.PI / 2.f + Math.PI)),
                        (float) (hyp * Math.sin(angle2 + Math.PI / 2.f + Math.PI)));
                bisector2.offset(v2.x, v2.y);
                bisector1.offset(v2.x, v2.y);

                // Index 0 receives the point farther from v3, the incoming handle, and index 1 the
                // point nearer v3, the outgoing handle.
                float p2px1 = distance(bisector1, v3);
                float p2px2 = distance(bisector2, v3);
                if (p2px1 > p2px2)
                    bisectors[i] = new PointF[]{bisector1, bisector2};
                else
                    bisectors[i] = new PointF[]{bisector2, bisector1};
            }

            mPath.moveTo(tempPointList.get(0).x, tempPointList.get(0).y);

            // In the open case the first point has no handles, so the first stretch is a quadratic
            // using only the incoming handle of joint 1.
            if (start == 1) {
                mPath.quadTo(bisectors[1][0].x, bisectors[1][0].y, tempPointList.get(1).x, tempPointList.get(1).y);
            }

            for (int i = start; i < end - 1; i++) {
                boolean isFlatCurve = false;

                if (i > 0) {
                    double angleA = Math.atan2(tempPointList.get(i).y - tempPointList.get(i - 1).y, tempPointList.get(i).x - tempPointList.get(i - 1).x);
                    double angleB = Math.atan2(tempPointList.get(i + 1).y - tempPointList.get(i).y, tempPointList.get(i + 1).x - tempPointList.get(i).x);

                    if (angleA == angleB) {
                        isFlatCurve = true;
                    }
                }
                if (!isFlatCurve && i < tempPointList.size() - 2) {

                    double angleA = Math.atan2(tempPointList.get(i + 2).y - tempPointList.get(i + 1).y, tempPointList.get(i + 2).x - tempPointList.get(i + 1).x);
                    double angleB = Math.atan2(tempPointList.get(i + 1).y - tempPointList.get(i).y, tempPointList.get(i + 1).x - tempPointList.get(i).x);
                }

                // Each stretch is a cubic from point i to point i+1 using the outgoing handle of i
                // and the incoming handle of i+1.
                BezierSegment bezierSegment = new BezierSegment(tempPointList.get(i), bisectors[i][1], bisectors[i + 1][0], tempPointList.get(i + 1));

                // About 100 samples added as straight lines, the last close to t = 1, so the path
                // ends near point i+1.
                for (double t = 0.01; t < 1.01; t = t + 0.01) {
                    PointF p = bezierSegment.getValue(t);
                    mPath.lineTo(p.x, p.y);
                }
            }

            // Only in the open case; the last stretch is a quadratic from the last joint's
            // outgoing handle to the final point.
            if (end == tempPointList.size() - 1) {
                int curve = end - 1;
                mPath.quadTo(bisectors[curve][1].x, bisectors[curve][1].y, tempPointList.get(end).x, tempPointList.get(end).y);
            }
        } else if (tempPointList.size() == 2) {
            mPath.moveTo(tempPointList.get(0).x, tempPointList.get(0).y);
            mPath.lineTo(tempPointList.get(1).x, tempPointList.get(1).y);
        } else if (tempPointList.size() == 1) {
            // A single point cannot form a path, so it is handed back through arrayListPoint for
            // the caller to draw on its own.
            arrayListPoint.add(new PointF(tempPointList.get(0).x, tempPointList.get(0).y));
        }

        return count;
    }


    /**
     * Same run rule and return value as drawSmoothCurve, but it smooths with midpoint quadratics
     * and keeps duplicate points. Example with points A, B, C, D: move to A, quadratic with
     * control A ending midway between A and B, quadratic with control B ending midway between B
     * and C, a line to C, then a line to D.
     */
    protected int drawBezierCurve(int x0, Path mPath, ArrayList<PointF> arrayListPoint) {

        int count = x0;

        if (count < normalizeSecondaryArray.length) {
            mPath.moveTo(startGap + gap * 3 / 2, height * 0.95f - (float) normalizeSecondaryArray[count]);
        }

        ArrayList<PointF> tempPointList = new ArrayList<PointF>();
        ArrayList<PointF> dupList = new ArrayList<PointF>();
        for (int x = x0; x < normalizeSecondaryArray.length; x++) {
            // the terminating zero entry is counted as well
            count++;

            if (normalizeSecondaryArray[x] == 0)
                break;

            float x1 = startGap + x * 4 * gap + gap * 3 / 2;
            float y;
            if (x < normalizeSecondaryArray.length)
                y = height * 0.95f - (float) normalizeSecondaryArray[x];
            else
                y = height * 0.8f;

            PointF newPoint = new PointF(x1, y);

            tempPointList.add(newPoint);
        }


        if (tempPointList.size() > 2) {
            float pX = 0, pY = 0;
            for (int x = 0; x < tempPointList.size(); x++) {
                PointF ellipsePoint = tempPointList.get(x);

                if (x == 0) {
                    mPath.moveTo(ellipsePoint.x, ellipsePoint.y);
                    pX = ellipsePoint.x;
                    pY = ellipsePoint.y;
                } else if (x == tempPointList.size() - 1) {
                    mPath.lineTo(pX, pY);
                } else {
                    mPath.quadTo(pX, pY, (ellipsePoint.x + pX) / 2, (ellipsePoint.y + pY) / 2);
                    pX = ellipsePoint.x;
                    pY = ellipsePoint.y;
                }
            }
            mPath.lineTo(tempPointList.get(tempPointList.size() - 1).x, tempPointList.get(tempPointList.size() - 1).y);

        } else if (tempPointList.size() == 2) {
            mPath.moveTo(tempPointList.get(0).x, tempPointList.get(0).y);
            mPath.lineTo(tempPointList.get(1).x, tempPointList.get(1).y);
        } else if (tempPointList.size() == 1) {
            arrayListPoint.add(new PointF(tempPointList.get(0).x, tempPointList.get(0).y));
        }

        return count;
    }

    /**
     * Euclidean distance between two points.
     */
    private float distance(PointF a, PointF b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }


    /**
     * Short suffix for scale labels: "k" for the two count factors, "%" for the two percentage
     * factors, and empty for every other or unknown key; a null key throws.
     */
    protected String getUnit(String primaryFactor) {
        if (primaryFactor.equals("activity")) {
            return "k";
        } else if (primaryFactor.equals("sleep_score")) {
            return "%";
        } else if (primaryFactor.equals("play_minutes")) {
            return "";
        } else if (primaryFactor.equals("active_hours")) {
            return "";
        } else if (primaryFactor.equals("rest_hours")) {
            return "";
        } else if (primaryFactor.equals("distance_in_miles")) {
            return "";
        } else if (primaryFactor.equals("health_index")) {
            return "%";
        } else if (primaryFactor.equals("activity_kcalories")) {
            return "";
        } else if (primaryFactor.equals("weight_in_lbs")) {
            return "";
        } else if (primaryFactor.equals("user_steps")) {
            return "k";
        }

        return "";
    }


    /**
     * Each label starts with a space so it can be appended directly after a value. Distance and
     * weight read the user's unit preference on every call, so a change shows on the next draw.
     */
    protected String getBubbleUnit(String primaryFactor) {
        if (primaryFactor.equals("activity")) {
            return " BarkPoints";
        } else if (primaryFactor.equals("sleep_score")) {
            return " Sleep Score";
        } else if (primaryFactor.equals("play_minutes")) {
            return " Play Time";
        } else if (primaryFactor.equals("active_hours")) {
            return " Active Time";
        } else if (primaryFactor.equals("rest_hours")) {
            return " Rest Time";
        } else if (primaryFactor.equals("distance_in_miles")) {
            if (AppSharedPreferences.isDistUnitsKms(getContext()))
                return " kms";
            else
                return " miles";
        } else if (primaryFactor.equals("health_index")) {
            return " Health Index";
        } else if (primaryFactor.equals("activity_kcalories")) {
            return " kcal";
        } else if (primaryFactor.equals("weight_in_lbs")) {
            if (AppSharedPreferences.isWtUnitsKgs(getContext()))
                return " kgs";
            else
                return " lbs";
        } else if (primaryFactor.equals("user_steps")) {
            return " steps";
        } else if (primaryFactor.equals("activity_goal")) {
            return " Goal";
        }

        return "";
    }


    /**
     * Texts for one touch bubble: its date and the primary and secondary values.
     */
    class BubbleObject {
        String date, primaryText, secondaryText;

        public BubbleObject(String date, String primaryText, String secondaryText) {
            this.date = date;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }
    }

    /**
     * One tick on the primary scale: its numeric value and the unit texts drawn with it.
     */
    class ScaleObject {
        String scaleUnit;
        double scaleValue;
        String secondaryUnit;

        public ScaleObject(String scaleUnit, double scaleValue, String secondaryUnit) {
            this.scaleUnit = scaleUnit;
            this.scaleValue = scaleValue;
            this.secondaryUnit = secondaryUnit;
        }
    }

    /**
     * if animation not given then start manually.
     */
    public void startGraphAnimation() {
        if (hasAnimation) {
            hasAnimation = false;
            startTime = System.currentTimeMillis();
            invalidate();

        }
    }

    public boolean hasAnimation() {
        return hasAnimation;
    }

    public double getPrimaryMax() {
        return primaryMax;
    }

    /**
     * Only stores the value; nothing is redrawn until the next invalidate.
     */
    public void setPrimaryMax(double primaryMax) {
        this.primaryMax = primaryMax;
    }

    public double getSecondaryMax() {
        return secondaryMax;
    }

    public void setSecondaryMax(double secondaryMax) {
        this.secondaryMax = secondaryMax;
    }

}
