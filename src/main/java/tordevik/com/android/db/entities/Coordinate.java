/*
 * A latitude/longitude pair as the database keeps it: embedded in DogEntity (last_location_lat,
 * last_location_lng) and SafePlaceEntity (center), and stored as a list of points through
 * DataConverter.
 */
package tordevik.com.android.db.entities;

import com.google.android.gms.maps.model.LatLng;

public class Coordinate {
    public double lat;
    public double lng;

    public Coordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLng() {
        return this.lng;
    }

    public LatLng toLatLng() {
        return new LatLng(this.lat, this.lng);
    }
}
