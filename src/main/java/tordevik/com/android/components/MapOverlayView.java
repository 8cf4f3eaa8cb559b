/*
 * Shows a translucent quadrilateral with four round handles that the user drags to reshape it. The
 * corners start as a 300-pixel square centred on the view at the first size change, or come from
 * setRectPoints. Every change rebuilds the shared outline path that onDraw fills. Touch handling
 * picks a corner on ACTION_DOWN and moves it on that and later events. getRectPoints returns the
 * corners as integer points in left-top, right-top, right-bottom, left-bottom order.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapOverlayView extends View {

    /**
     * Holds 1 to 4 for leftTop, rightTop, rightBottom and leftBottom. It is -1 until a corner is
     * first picked and keeps the last pick after a gesture ends.
     */
    private int selectedPoint = -1;

    private int size = 300;

    private Paint mPaint, mMarkerPaint;
    private Path mPath;

    /**
     * Compared with a squared distance, so a touch must land within 50 pixels of a corner.
     */
    private int TOUCH_RADIUS = 2500;
    private PointF center, leftTop, rightTop, rightBottom, leftBottom;

    private int width, height;
    private boolean isRect = true;
    public MapOverlayView(Context context, AttributeSet ats) {
        super(context, ats);

        mPaint = new Paint();
        // The fill shares the handles' RGB but carries an alpha prefix, so the area under it stays
        // visible.
        mPaint.setColor(Color.parseColor("#3630cdd7"));

        mMarkerPaint = new Paint();
        mMarkerPaint.setColor(Color.parseColor("#30cdd7"));
        mPath = new Path();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Integer division: an odd width or height puts the centre half a pixel left or up.
        center = new PointF(w / 2, h / 2);

        // Corners are created only when null, so corners set earlier by setRectPoints or by
        // dragging survive a resize. For example, 1080 by 1920 gives centre (540, 960) and leftTop
        // (390, 810).
        if (leftTop == null)
            leftTop = new PointF((center.x - size / 2), (center.y - size / 2));
        if (rightTop == null)
            rightTop = new PointF((center.x + size / 2), (center.y - size / 2));
        if (rightBottom == null)
            rightBottom = new PointF((center.x + size / 2), (center.y + size / 2));
        if (leftBottom == null)
            leftBottom = new PointF((center.x - size / 2), (center.y + size / 2));

        updatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(mPath, mPaint);

        // Each handle is a filled circle of radius 25 on its corner.
        canvas.drawCircle(leftTop.x, leftTop.y, 25, mMarkerPaint);
        canvas.drawCircle(rightTop.x, rightTop.y, 25, mMarkerPaint);
        canvas.drawCircle(rightBottom.x, rightBottom.y, 25, mMarkerPaint);
        canvas.drawCircle(leftBottom.x, leftBottom.y, 25, mMarkerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        PointF newPoint = new PointF(x, y);
        int id = -1;
        switch (event.getAction()) {
            // A touch near no corner returns false, so the rest of that gesture does not reach
            // this view. A hit falls through to the move handling and snaps the corner to the
            // touch point at once.
            case MotionEvent.ACTION_DOWN:
                id = getNearestPoint(newPoint);
                if (id != -1)
                    selectedPoint = id;
                else
                    return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            default:
                return false;
        }

        // Moves the selected corner to the touch point; with -1 no case matches and only the path
        // is rebuilt.
        if (validateNewPoint(selectedPoint, newPoint)) {
            switch (selectedPoint) {
                case 1:
                    leftTop = newPoint;
                    break;
                case 2:
                    rightTop = newPoint;
                    break;
                case 3:
                    rightBottom = newPoint;
                    break;
                case 4:
                    leftBottom = newPoint;
                    break;
            }
        }
        updatePath();
        invalidate();
        return true;
    }

    private boolean validateNewPoint(int point, PointF newPoint) {
        return true;
    }

    /**
     * Corners are tested in a fixed order, so where handles lie within 50 pixels of each other the
     * earlier one wins.
     */
    private int getNearestPoint(PointF current) {
        if (getDistance(leftTop, current) < TOUCH_RADIUS) {
            return 1;
        }
        if (getDistance(rightTop, current) < TOUCH_RADIUS) {
            return 2;
        }
        if (getDistance(rightBottom, current) < TOUCH_RADIUS) {
            return 3;
        }
        if (getDistance(leftBottom, current) < TOUCH_RADIUS) {
            return 4;
        }
        return -1;
    }

    /**
     * The outline is closed by drawing back to leftTop.
     */
    private void updatePath() {
        mPath.reset();
        mPath.moveTo(leftTop.x, leftTop.y);
        mPath.lineTo(rightTop.x, rightTop.y);
        mPath.lineTo(rightBottom.x, rightBottom.y);
        mPath.lineTo(leftBottom.x, leftBottom.y);
        mPath.lineTo(leftTop.x, leftTop.y);
    }

    // squared distance, compared against TOUCH_RADIUS
    private float getDistance(PointF pt1, PointF pt2) {
        return (pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y);
    }

    public Point[] getRectPoints() {
        Point points[];

        // Coordinates are truncated toward zero when converted to int.
        points = new Point[]{new Point((int) leftTop.x, (int) leftTop.y), new Point((int) rightTop.x, (int) rightTop.y), new Point((int) rightBottom.x, (int) rightBottom.y), new Point((int) leftBottom.x, (int) leftBottom.y)};

        return points;
    }

    public boolean isRect() {
        return isRect;
    }

    /**
     * Expects at least 8 floats as x,y pairs in the same corner order; fewer throws
     * ArrayIndexOutOfBoundsException. All four corners are set before updatePath, so calling this
     * before the first layout also works.
     */
    public void setRectPoints(float x[]) {
        leftTop = new PointF(x[0], x[1]);
        rightTop = new PointF(x[2], x[3]);
        rightBottom = new PointF(x[4], x[5]);
        leftBottom = new PointF(x[6], x[7]);

        updatePath();
        invalidate();
    }
}
