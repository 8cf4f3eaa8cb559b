package tordevik.com.android.utils;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.SphericalUtil;

import java.util.List;

public class MapHelpers {

    private static final long ANIMATION_MS = 1000;

    public interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /** Along the great circle from a to b. */
        class Spherical implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                return SphericalUtil.interpolate(a, b, fraction);
            }
        }
    }

    /**
     * Moves the marker to the final position and the polygon's vertex at that index with it.
     */
    public static void animateMarkerToPositionWithPolygon(final Marker marker, final Polygon polygon, final int vertex,
                                                          final LatLng finalPosition, final LatLngInterpolator interpolator) {
        final LatLng startPosition = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            LatLng position = interpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition);
            marker.setPosition(position);
            List<LatLng> points = polygon.getPoints();
            // A closed ring repeats its first vertex at the end; that copy moves with it.
            if (vertex == 0 && points.size() > 1 && points.get(points.size() - 1).equals(points.get(0)))
                points.set(points.size() - 1, position);
            points.set(vertex, position);
            polygon.setPoints(points);
        });
        animator.start();
    }
}
