package tordevik.com.android.utils;

import android.graphics.PointF;

/**
 * A cubic Bézier curve from p0 to p3 with the control points p1 and p2.
 */
public class BezierSegment {

    private final PointF p0, p1, p2, p3;

    public BezierSegment(PointF p0, PointF p1, PointF p2, PointF p3) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    /** The point at t, 0 giving p0 and 1 giving p3. */
    public PointF getValue(double t) {
        double u = 1 - t;
        double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
        return new PointF((float) (a * p0.x + b * p1.x + c * p2.x + d * p3.x),
                (float) (a * p0.y + b * p1.y + c * p2.y + d * p3.y));
    }
}
