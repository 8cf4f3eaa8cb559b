/*
 * Room row for a safe place, stored as a center, a radius, a list of points and optional Wi-Fi
 * identity, together with its conversion to and from the SafePlace model. fromSafePlaceToEntity
 * and toSafePlace map between the two, turning LatLng values into Coordinate and back. The getters
 * return stored fields in model types. match decides whether observed Wi-Fi data identifies this
 * place.
 */
package tordevik.com.android.db.entities;

import android.os.Build;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.google.android.gms.maps.model.LatLng;

import tordevik.com.android.models.SafePlace;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@Entity(tableName = "safe_places")
public class SafePlaceEntity {
    /**
     * This is the Room key, while SafePlaceDao lookups go by slug.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String slug;
    public String name;
    public String address;
    /**
     * Stores SafePlace.TYPE as its int value, written with getValue and read back with fromInt.
     */
    public int shape;

    /**
     * The list is stored through DataConverter, since Room cannot put a list into a column
     * directly.
     */
    @TypeConverters({DataConverter.class})
    public ArrayList<Coordinate> points;
    @Embedded(prefix = "center_")
    public Coordinate center;
    public double radius;
    public String wifiSsid;
    public String wifiPassword;
    public String macAddress;

    public SafePlaceEntity(String slug,
                           String name,
                           String address,
                           int shape,
                           Coordinate center,
                           ArrayList<Coordinate> points,
                           double radius,
                           String wifiSsid,
                           String wifiPassword,
                           String macAddress) {
        this.slug = slug;
        this.name = name;
        this.address = address;
        this.shape = shape;
        this.points = points;
        this.center = center;
        this.radius = radius;
        this.wifiSsid = wifiSsid;
        this.wifiPassword = wifiPassword;
        this.macAddress = macAddress;
    }

    public static SafePlaceEntity fromSafePlaceToEntity(SafePlace sp) {
        ArrayList<Coordinate> points = new ArrayList<>();
        // Each polygon vertex is copied into a new Coordinate, keeping its order.
        for (final LatLng latLng : sp.getPolygonArray()) {
            points.add(new Coordinate(latLng.latitude, latLng.longitude));
        }

        return new SafePlaceEntity(sp.getSlug(),
                sp.getName(),
                sp.getAddress(),
                sp.getType().getValue(),
                new Coordinate(sp.getCenter().latitude, sp.getCenter().longitude),
                points,
                sp.getRadius(),
                sp.getSsid(),
                sp.getPassword(),
                sp.getMacAddress()
        );
    }

    public String getSlug() {
        return this.slug;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getMacAddress() {
        // The MAC is returned in upper case whatever case it was stored in.
        return this.macAddress.toUpperCase();
    }

    public String getWifiSsid() {
        return this.wifiSsid;
    }

    public LatLng getCenter() {
        return this.center.toLatLng();
    }

    public double getRadius() {
        return this.radius;
    }

    public SafePlace.TYPE getType() {
        return SafePlace.TYPE.fromInt(this.shape);
    }

    public ArrayList<LatLng> getPoints() {
        // API 24 and above use the stream path; older versions lack java.util.stream, so the loop
        // below builds the same list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (ArrayList)this.points.stream().map(point -> point.toLatLng()).collect(Collectors.toList());
        }

        ArrayList<LatLng> coos = new ArrayList<>();

        for (Coordinate point : this.points) {
            coos.add(point.toLatLng());
        }

        return coos;
    }

    public SafePlace toSafePlace() {
        // Holds the points in stored order as an array for the SafePlace constructor.
        LatLng points[] = new LatLng[this.points.size()];

        for (int i = 0; i < this.points.size(); ++i) {
            points[i] = this.points.get(i).toLatLng();
        }

        return new SafePlace(this.slug,
                SafePlace.TYPE.fromInt(this.shape),
                this.center.toLatLng(),
                this.name,
                this.address,
                this.wifiSsid,
                this.wifiPassword,
                this.macAddress,
                points,
                this.center.toLatLng(),
                this.radius);
    }

    public boolean match(List<String> macAddresses, String ssid) {
        // The length check stops an empty ssid from matching a place whose stored SSID is also
        // empty.
        if (ssid.equalsIgnoreCase(this.wifiSsid) && ssid.length() > 0) {
            return true;
        }

        // One observed MAC equal to the stored one, ignoring case, is enough for a match.
        for (String mac : macAddresses) {
            if (mac.equalsIgnoreCase(this.macAddress)) {
                return true;
            }
        }

        return Utils.strstr(ssid, this.wifiSsid) == 0;
    }

}
