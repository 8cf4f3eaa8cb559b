/*
 * Pairs a DogLocation with the map Marker drawn for it, copying the location's timestamp once at
 * construction and passing message, icon and colour lookups through to the wrapped location.
 */
package tordevik.com.android.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.Marker;

public class TrackingPoint {

    private DogLocation dogLocation;
    private long timestamp;
    private Marker marker;

    public TrackingPoint(final DogLocation dog) {
        this.dogLocation = dog;
        // Copied once, so later setTimestamp calls on the DogLocation do not change this value.
        this.timestamp = dog.getTimestamp();
        // Stays null until setMarker is called.
        this.marker = null;
    }

    public DogLocation getDogLocation() {
        return dogLocation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMarker(final Marker marker) {
        this.marker = marker;
    }

    public Marker getMarker() {
        return this.marker;
    }

    public String getMsg() {
        return this.dogLocation.getMsg();
    }

    public Drawable getIcon(final Context ct) {
        return this.dogLocation.getIcon(ct);
    }

    public int getColor(final Context ct) {
        return this.dogLocation.getColor(ct);
    }
}
