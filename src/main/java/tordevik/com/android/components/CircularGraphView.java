/*
 * Draws one day's activity as a 24-hour radial chart and turns taps and flings on it into listener
 * callbacks. Hourly scores become a closed smooth curve between an inner and an outer radius. That
 * curve is rendered into an offscreen bitmap and tinted hour by hour. A second offscreen bitmap
 * keeps only the daylight arc of a sun image, which onDraw layers over a full moon image. Redraws
 * come from setData, from setLocation's sunrise/sunset result and from the hourly fetch started by
 * the JSON constructor; mCleared stops those callbacks once clearMemory has recycled the bitmaps.
 * A GestureDetectorCompat fed by onTouchEvent sends taps to onSingleTapUp, which maps the touch
 * angle back to an hour, and flings to onFling.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import androidx.core.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import tordevik.com.android.R;
import tordevik.com.android.asynctask.SunriseAndSunsetTask;
import tordevik.com.android.asynctask.SunriseAndSunsetTask.ISunriseSunsetListener;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.DailyActivityData;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.Utils.Fonts;

public class CircularGraphView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Receives gesture results. onHourClicked gets hour 0–23 with that hour's score and minutes
     * for a tap on the ring, or -1 (inside the inner circle) or -2 (outside the outer circle) with
     * zeros. The four swipe methods are called from onFling.
     */
    public static interface ISwipeListenerInterface {
        public void onHourClicked(int hour, int score, int playMins, int activeMins, int restMins);
        public void onSwipeBottom();
        public void onSwipeLeft();
        public void onSwipeRight();
        public void onSwipeTop();
    }

    private DailyActivityData data;
    private ISwipeListenerInterface swipeListener;
    private Paint mPaint;
    /**
     * Draws into mBitmap, which holds the filled activity curve tinted per hour.
     */
    private Canvas mCanvas;
    /**
     * Draws into mDialBitmap, which keeps only the sunlit arc of the sun image once initializeDraw
     * has erased the rest.
     */
    private Canvas dialCanvas;
    private Bitmap mBitmap;
    private Bitmap mDialBitmap;
    private Paint mBitmapPaint;
    private Paint mTextPaint;
    private Path mPath;
    /**
     * Geometry shared by drawing and hit-testing: the bitmap center, an outer radius of center.x
     * minus gap, and an inner radius truncated to whole pixels at radiusRatio of the outer one.
     */
    private PointF center;
    private int gap;
    private float radiusRatio = 0.76f;
    private float outerRadius, innerRadius;
    /**
     * Fraction of innerRadius at which onDraw places the 6a and 6p labels on either side of the
     * center.
     */
    private static final float MAXP = 0.75f;
    private static final float MINP = 0.25f;
    private Bitmap outerCircleSun;
    private Bitmap outerCircleMoon;
    /**
     * Score drawn at the outer radius; taken from data.getMax() whenever the data or the size
     * changes.
     */
    private float maxVal;
    /**
     * Set by clearMemory; the asynchronous fetch and sunrise callbacks check it so they do not
     * draw into recycled bitmaps.
     */
    private boolean mCleared;

    private static final String DEBUG_TAG = "DailyActivityView";
    private GestureDetectorCompat mDetector;

    /**
     * Minimum travel in pixels, and minimum speed in pixels per second, along the dominant axis
     * before onFling reports a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    private Location location;

    public CircularGraphView(Context c, int width, int height,
            DailyActivityData data, ISwipeListenerInterface swipeListener,
            int gap) {
        super(c);
        this.data = data;
        this.swipeListener = swipeListener;
        this.gap = gap;
        mCleared = false;

        // Both offscreen bitmaps keep the size passed here; onSizeChanged recomputes geometry but
        // reuses them.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mDialBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        outerCircleSun = BitmapFactory.decodeResource(getResources(),
                R.drawable.day_sun);
        outerCircleMoon = BitmapFactory.decodeResource(getResources(),
                R.drawable.day_moon);
        dialCanvas = new Canvas(mDialBitmap);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(Color.WHITE);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        
        mTextPaint = new Paint();        
        mTextPaint.setTypeface(Utils.getTypeFace(c, Fonts.brandon_reg));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(Utils.convertDpToPixel(12, getContext()));
        // Integer division, so a width of 301 gives center.x 150. The radius depends on width
        // alone, so the circle fits vertically only if height is at least width.
        center = new PointF(width / 2, height / 2);
        outerRadius = center.x - gap;
        // Example: width 400 and gap 20 give outerRadius 180 and innerRadius (int) 136.8 = 136.
        innerRadius = (int) (outerRadius * radiusRatio);
        maxVal = data.getMax();

        // The view is both the gesture and the double-tap listener, so every callback below is
        // driven by onTouchEvent.
        mDetector = new GestureDetectorCompat(getContext(), this);
        mDetector.setOnDoubleTapListener(this);

    }

    /**
     * A day of the dog's activity series (date, activity_value, daily_target, min_play,
     * min_active, min_rest); its hours are then fetched for the dog and drawn.
     */
    public CircularGraphView(Context c, int width, int height,
            JSONObject day, String dogSlug, ISwipeListenerInterface swipeListener,
            int gap) throws JSONException {
        // The day totals are built first so data exists before the request; the hourly arrays
        // start at zero and are filled when the response arrives.
        this(c, width, height, getDayData(c, day), swipeListener, gap);
        // Asks for hourly sums over a single day: the start and end are both the day's date.
        Api.get(c).getActivitySeries(AppSharedPreferences.getAccessToken(c), dogSlug, data.getDate(), data.getDate(),
                "HOURLY", "SUM", new AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskCompleted(int key, List result) {
                        try {
                            JSONArray records = ((JSONObject) ((ServiceResponse) result.get(0)).get_extras())
                                    .getJSONObject("activity_series").getJSONArray("records");
                            float points_scale = AppSharedPreferences.getPointsScale(getContext());
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                // The hour comes from the date's time part: the token after the
                                // first space, up to the first colon, so a time of 14:00:00 fills
                                // index 14. A differently shaped date or an hour outside 0–23
                                // throws, is caught below, and leaves later records unread.
                                int hr = Integer.parseInt(record.getString("date").split(" ")[1].split(":")[0]);
                                // Points are divided by the stored points scale and rounded, as
                                // getDayData does for the day totals.
                                data.getHourPoints()[hr] = Math.round(record.getInt("activity_value") * 1.0f / points_scale);
                                data.getActiveValues()[hr] = record.getInt("min_active");
                                data.getPlayValues()[hr] = record.getInt("min_play");
                                data.getRestValues()[hr] = record.getInt("min_rest");
                            }
                            // Skipped after clearMemory, because setData draws into the bitmaps
                            // clearMemory recycled.
                            if (!mCleared) {
                                setData(data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTaskError(int key, ServiceResponse error) {
                    }
                }, 8);
    }

    /**
     * Divides activity_value and daily_target by the points scale and rounds them. The remaining
     * amount is the target minus the activity, floored at zero. Example: activity 1500 and target
     * 2000 at scale 10 give 150, 200 and remaining 50; activity 2500 would give remaining 0. The
     * four hourly arrays start as 24 zeros for the fetch to fill.
     */
    private static DailyActivityData getDayData(Context c, JSONObject day) throws JSONException {
        float points_scale = AppSharedPreferences.getPointsScale(c);
        int activity_value = Math.round(day.getInt("activity_value") * 1.0f / points_scale);
        int daily_target = Math.round(day.getInt("daily_target") * 1.0f / points_scale);
        DailyActivityData dayData = new DailyActivityData(day.getString("date"), day.getInt("min_play"),
                day.getInt("min_active"), day.getInt("min_rest"), Math.max(daily_target - activity_value, 0),
                activity_value, daily_target);
        dayData.setHourPoints(new int[24]);
        dayData.setActiveValues(new int[24]);
        dayData.setPlayValues(new int[24]);
        dayData.setRestValues(new int[24]);
        return dayData;
    }

    /**
     * Recomputes the center and both radii from the new size, then redraws into the existing
     * offscreen bitmaps.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mPath = new Path();
        mPaint = new Paint();
        center = new PointF(w / 2, h / 2);
        outerRadius = center.x - gap;
        innerRadius = (int) (outerRadius * radiusRatio);
        maxVal = data.getMax();
        initializeDraw();
    }

    /**
     * @return the data
     */
    public DailyActivityData getData() {
        return data;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(DailyActivityData data) {
        this.data = data;
        maxVal = data.getMax();
        // Both bitmaps are wiped first because initializeDraw paints over whatever they hold. The
        // fresh mPaint also drops the CLEAR xfermode the previous draw left on it, which would
        // otherwise erase the new curve instead of filling it.
        mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        dialCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        mPath = new Path();
        mBitmapPaint = new Paint();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        initializeDraw();
        invalidate();
    }

    /**
     * @return the location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * @param location
     *            the location to set
     */
    public void setLocation(Location location) {
        this.location = location;
        data.updateSunriseSunset();
        // With a null location only data.updateSunriseSunset() runs and nothing is redrawn.
        if (location != null) {
            SunriseAndSunsetTask sunriseTask = new SunriseAndSunsetTask(
                    location.getLatitude(), location.getLongitude(),
                    data.getDay(), data.getMonth(),
                    new ISunriseSunsetListener() {
                        @Override
                        public void onSunriseSunset(int sunrise, int sunset) {
                            // If either value is -1, data keeps its earlier sunrise and sunset and
                            // the dial is not redrawn.
                            if (sunrise != -1 && sunset != -1) {
                                data.setSunRise(sunrise);
                                data.setSunSet(sunset);
                                // Skipped after clearMemory so the recycled bitmaps are not drawn
                                // into.
                                if (!mCleared) {
                                    initializeDraw();
                                    invalidate();
                                }
                            }
                        }
                    });
            sunriseTask.execute();
        }
    }

    /**
     * The graph draw by this method.
     **/
    public void initializeDraw() {
        // Each call rescales the current sun and moon images to twice the integer part of
        // outerRadius, the circle's diameter.
        outerCircleMoon = Bitmap.createScaledBitmap(outerCircleMoon,
                (int) outerRadius * 2, (int) outerRadius * 2, false);
        outerCircleSun = Bitmap.createScaledBitmap(outerCircleSun,
                (int) outerRadius * 2, (int) outerRadius * 2, false);
        mPaint.setColor(Color.WHITE);
        mPaint.reset();
        // Pixels per score unit, so a score equal to maxVal reaches the outer radius. Example:
        // radii 180 and 136 with maxVal 88 give coeff 0.5.
        float coeff = (outerRadius - innerRadius) * 1.0f / maxVal;
        // Half an hour's angle, 7.5°. Each hour spans two steps (15°), so 24 hours fill the
        // circle.
        double angle_step = Math.PI / 24;
        // Angles follow screen coordinates with y pointing down, so π/2 points straight down and
        // growing theta turns clockwise. Starting 7.5° before the bottom puts hour 0 at 97.5° and
        // hour h at 97.5° + 15h: hour 6 is on the left and hour 18 on the right.
        float theta = (float) ((Math.PI / 2) - angle_step);
        double curve_smooth_angle = angle_step;
        // Control points sit at r·sec(7.5°), about 1.0086·r, 7.5° away from each end point. That
        // places them on the circle's tangent, so equal neighbouring scores trace a near-circular
        // arc.
        double sec_coeff = 1 / (Math.cos(curve_smooth_angle));
        for (int i = 0; i < 24; ++i) {
            double v0, v1;
            // Each segment runs from the previous hour's point to this hour's; for hour 0 the
            // previous hour is 23, wrapping around the day.
            switch (i) {
            case 0:
                // A zero score becomes -10/coeff, so its radius is innerRadius - 10 and the curve
                // dips 10 pixels inside the inner circle.
                v0 = ((data.getHourScore(23) == 0) ? (-10.0 / coeff) : data
                        .getHourScore(23));
                v1 = (data.getHourScore(0) == 0 ? (-10.0 / coeff) : data
                        .getHourScore(0));
                break;
            default:
                v0 = ((data.getHourScore(i - 1) == 0) ? (-10.0 / coeff) : data
                        .getHourScore(i - 1));
                v1 = (data.getHourScore(i) == 0 ? (-10.0 / coeff) : data
                        .getHourScore(i));
                break;
            }
            double r0 = innerRadius + (coeff * v0);
            double r1 = innerRadius + (coeff * v1);
            double y0 = center.y + r0 * Math.sin(theta);
            double x0 = center.x + r0 * Math.cos(theta);

            double cp0r = sec_coeff * r0;
            double cp0x = center.x
                    + (cp0r * Math.cos(theta + curve_smooth_angle));
            double cp0y = center.y
                    + (cp0r * Math.sin(theta + curve_smooth_angle));

            // Advancing 15° reaches this hour's point. After the 24th segment theta is a full turn
            // past its start, so the path ends on its first point.
            theta += (2 * angle_step);
            double y1 = center.y + r1 * Math.sin(theta);
            double x1 = center.x + r1 * Math.cos(theta);

            double cp1r = sec_coeff * r1;
            double cp1x = center.x
                    + (cp1r * Math.cos(theta - curve_smooth_angle));
            double cp1y = center.y
                    + (cp1r * Math.sin(theta - curve_smooth_angle));

            // The path starts once, at hour 23's point, and each cubicTo continues from the
            // previous end point.
            if (i == 0) {
                mPath.moveTo((float) x0, (float) y0);
            }
            mPath.cubicTo((float) cp0x, (float) cp0y, (float) cp1x,
                    (float) cp1y, (float) x1, (float) y1);
        }

        // mPaint was just reset, so the closed curve is filled with a default paint; this gives
        // the shape the wedges below will tint.
        mCanvas.drawPath(mPath, mPaint);
        // The wedge oval reaches 10 pixels past outerRadius so the wedges cover the curve's outer
        // edge.
        int epsilon = 10;
        RectF oval = new RectF(center.x - (outerRadius + epsilon), center.y
                - (outerRadius + epsilon), center.x + (outerRadius + epsilon),
                center.y + (outerRadius + epsilon));
        // SRC_IN keeps only pixels the curve already covers and recolours them, so each wedge
        // tints its slice of the curve and nothing around it.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        for (int i = 0; i < 24; i++) {
            // drawArc measures clockwise from 3 o'clock, so wedge i spans i·15° to i·15° + 15°;
            // the offset of 18 centers hour h's wedge on its curve point. Example: wedge 0 spans
            // 0–15° and takes hour 18, whose point is at 7.5°; wedge 6 spans 90–105° and takes
            // hour 0 at 97.5°.
            mPaint.setColor(data.getHourColor((i + 18) % 24));
            mPath.reset();
            mCanvas.drawArc(oval, (i * 15), 15, true, mPaint);
            mPath.reset();
        }
        dialCanvas.drawBitmap(outerCircleSun, center.x - outerRadius, center.y
                - outerRadius, mBitmapPaint);
        // CLEAR erases from the end of daylight round to its start: the arc begins at 90 +
        // 15·(sunrise + sunlight hours) and sweeps the remaining 360 - 15·sunlight hours. Example:
        // sunrise 6 with 12 sunlight hours erases 360°–540°, the lower half, keeping the upper
        // half from hour 6 to hour 18.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        dialCanvas.drawArc(oval,
                (data.getSunRise() * 15) + data.getSunHours() * 15 + 90,
                360 - (data.getSunHours() * 15), true, mPaint);
    }

    /**
     * Gives every event to the gesture detector and always consumes it, so the detector sees the
     * whole touch sequence and not only the down event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        this.mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layer order: a disc in mBitmapPaint's colour, the tinted curve, the full moon image,
        // then the dial bitmap whose sunlit arc covers the moon during daylight hours.
        canvas.drawCircle(center.x, center.y, outerRadius, mBitmapPaint);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawBitmap(outerCircleMoon, center.x - outerRadius, center.y
                - outerRadius, mBitmapPaint);
        canvas.drawBitmap(mDialBitmap, 0, 0, mBitmapPaint);
        // Labels sit on the horizontal center line at 75% of innerRadius from the center. 6a
        // starts at that point; 6p is shifted left by its own width so it ends at the mirrored
        // point.
        canvas.drawText("6a", center.x - (innerRadius * MAXP),
                center.y, mTextPaint);
        canvas.drawText("6p", (center.x + (innerRadius * MAXP))
                - mTextPaint.measureText("6p"),
                center.y, mTextPaint);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        Log.d(DEBUG_TAG, "onDown: " + event.toString());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Returns true whenever nothing throws, even if the fling is too short or slow to fire a
        // swipe.
        boolean result = false;
        try {

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The larger displacement picks the axis, and a swipe then needs more than 100 pixels
            // and 100 px/s along it. Example: dx -250, dy 40 at velocityX -800 fires onSwipeLeft.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        swipeListener.onSwipeRight();
                    } else {
                        swipeListener.onSwipeLeft();
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD
                        && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        swipeListener.onSwipeBottom();
                    } else {
                        swipeListener.onSwipeTop();
                    }
                }
            }
            result = true;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Log.d(DEBUG_TAG, "onLongPress: " + event.toString());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        Log.d(DEBUG_TAG, "onScroll: " + e1.toString() + e2.toString());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Log.d(DEBUG_TAG, "onShowPress: " + event.toString());

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.d(DEBUG_TAG, "onSingleTapConfirmed: " + event.toString());

        // dist is the squared distance from the center; it is compared with squared radii, which
        // avoids a square root.
        float xSquare = (center.x - event.getX())
                * (center.x - event.getX());
        float ySquare = (center.y - event.getY())
                * (center.y - event.getY());
        float dist = xSquare + ySquare;
        if ((dist <= (outerRadius * outerRadius) && (dist >= innerRadius
                * innerRadius))) {
            // Should ideally use atan2 if possible by scaling
            // down values by coefficient being multiplied in graph
            // above.
            float slope = (center.y - event.getY())
                    / (center.x - event.getX());
            // atan of the slope lies between -90° and 90°, so dividing by 15 gives -6 to 6 in hour
            // units, and the quadrant checks below recover the side of the circle. The int cast
            // truncates toward zero, which matches the 15° hour wedges of initializeDraw.
            double angle = Math.atan(slope);
            angle = Math.toDegrees(angle);
            angle /= 15;
            int hour;

            int comp = Double.compare(angle, 0.0);
            Log.d(DEBUG_TAG, "compare ->: " + comp);
            if (comp > 0) { // angle greater than zero
                // treat as 1st or 3rd quadrant
                // between 18 and 23
                Log.d(DEBUG_TAG, "greater than zero");
                // Positive slopes: lower right gives hours 18–23 and upper left gives 6–11.
                // Example: a tap 7.5° below the right horizontal has slope tan 7.5°, angle 0.5 and
                // hour 18.
                if (event.getX() > center.x) {
                    hour = (int) angle + 18;
                } else {
                    // between 6 and 11
                    hour = (int) angle + 6;
                }
            } else {
                // less than zero
                // treat as 2nd or 4th quadrant
                Log.d(DEBUG_TAG, "less than zero");
                // Negative slopes: lower left gives hours 0–5 and upper right gives 12–17.
                // Example: a tap at 97.5° has slope about -7.6, angle -5.5, cast to -5, which
                // gives hour 0. Directly below the center the slope is -infinity, so the angle is
                // -6 and the result -1, which Math.max lifts to 0.
                if (event.getY() > center.y) {
                    hour = Math.max((int) angle + 5, 0);
                } else {
                    hour = (int) angle + 17;
                }
            }
            // Sends the hour with its score and its play, active and rest minutes read from data.
            swipeListener.onHourClicked(hour, data.getHourScore(hour), data.getPlayMins(hour), data.getActiveMins(hour), data.getRestMins(hour));
        } else if (dist < (innerRadius * innerRadius)) {
            swipeListener.onHourClicked(-1, 0, 0, 0, 0);
        } else {
            swipeListener.onHourClicked(-2, 0, 0, 0, 0);
        }
        float left = center.x - outerRadius;
        float top = center.y - outerRadius;

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.d(DEBUG_TAG, "onDoubleTap: " + event.toString());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        Log.d(DEBUG_TAG, "onDoubleTapEvent: " + event.toString());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return true;
    }

    /**
     * Recycles the bitmaps held by this view.
     * */
    public void clearMemory() {
        // Sets mCleared so pending fetch and sunrise callbacks stop drawing. Then recycles and
        // drops the four bitmaps; onDraw and initializeDraw use them, so the view should not be
        // drawn again after this.
        mBitmap.recycle();
        mBitmap = null;
        mDialBitmap.recycle();
        outerCircleMoon.recycle();
        outerCircleSun.recycle();
        mDialBitmap = null;
        outerCircleMoon = null;
        outerCircleSun = null;
        mCleared = true;
    }
}
