/*
 * Describes a geofenced place that is either a polygon of boundary points or a circle with a
 * centre and radius, together with its name, address and Wi-Fi details. Instances come from a
 * server JSON object, from explicit values or from a Parcel, and toEntity turns one into a
 * SafePlaceEntity for storage. The shape type is kept as the string "POLYGON" or "CIRCLE", and the
 * TYPE enum converts it to the integer code the entity holds. As a ViewModel it also returns
 * LiveData of stored places fetched through the DataManager singleton.
 */
package tordevik.com.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;

import tordevik.com.android.db.entities.Coordinate;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SafePlace extends ViewModel implements Parcelable {

    /**
     * These are the only strings getType maps back to an enum constant.
     */
    private static final String TYPE_POLYGON = "POLYGON";
    private static final String TYPE_CIRCLE = "CIRCLE";

    public enum TYPE {

        POLYGON(0),
        CIRCLE(1);

        private final int type;

        private TYPE(final int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        @Override
        public String toString() {
            // fromInt on the constant's own code always finds that constant, so POLYGON yields
            // "POLYGON", CIRCLE yields "CIRCLE", and the default branch is never reached.
            switch (fromInt(this.type)) {
                case POLYGON:
                    return TYPE_POLYGON;
                case CIRCLE:
                    return TYPE_CIRCLE;
                default:
                    return null;
            }
        }

        public static TYPE fromInt(int type) {
            for (TYPE tp : TYPE.values()) {
                if (tp.getValue() == type) {
                    return tp;
                }
            }
            return null;
        }
    }

    private String slug;
    private String type;
    private LatLng wifiLatLng;
    private String name;
    private String address;
    private String ssid;
    private String password;

    private LatLng center;
    private double radius;

    private String macAddress;
    private LatLng[] boundaryPts;

    /**
     * A no-argument constructor lets the default ViewModelProvider factory create the model; every
     * field stays null or zero until set.
     */
    public SafePlace() {

    }

    /**
     * type is turned into its string form here, so a null TYPE throws NullPointerException; center
     * is stored as given and is not recomputed from boundaryPts.
     */
    public SafePlace(
            final String slug,
            final TYPE type,
            final LatLng wifiLatLng,
            final String name,
            final String address,
            final String ssid,
            final String password,
            final String macAddress,
            final LatLng[] boundaryPts,
            final LatLng center,
            final double radius) {
        this.slug = slug;
        this.type = type.toString();
        this.wifiLatLng = wifiLatLng;
        this.name = name;
        this.address = address;
        this.ssid = ssid;
        this.password = password;
        this.macAddress = macAddress;
        this.boundaryPts = boundaryPts;
        this.center = center;
        this.radius = radius;
    }

    public SafePlace(Parcel src) {
        this.readFromParcel(src);
    }

    /**
     * getString and getJSONArray throw JSONException when a key is missing, so "wifi", "slug",
     * "type", "name", "address", "ssid" and "mac_address" are required, while "password" is
     * optional and becomes null. wifiLatLng is never set here.
     */
    public SafePlace(JSONObject json) throws Exception {
        JSONObject wifiJson = json.getJSONObject("wifi");

        this.slug = json.getString("slug");
        this.type = json.getString("type");
        this.name = json.getString("name");
        this.address = json.getString("address");

        this.password = wifiJson.has("password") ? wifiJson.getString("password") : null;
        this.ssid = wifiJson.getString("ssid");
        this.macAddress = wifiJson.getString("mac_address");
        // Only the exact string "POLYGON" selects this branch; every other type value is parsed as
        // a circle.
        if (this.type.equals(TYPE_POLYGON)) {
            JSONArray polygonJson = json.getJSONArray("boundary_polygon");
            // Every entry except the last becomes a boundary point, so five [lat, lng] pairs give
            // four points; an empty array makes the size -1 and the constructor throws
            // NegativeArraySizeException.
            boundaryPts = new LatLng[polygonJson.length() - 1];
            for (int i = 0; i < polygonJson.length() - 1; i++) {
                JSONArray latlnJson = polygonJson.getJSONArray(i);
                double lat = latlnJson.getDouble(0);
                double lng = latlnJson.getDouble(1);
                LatLng latLng = new LatLng(lat, lng);
                boundaryPts[i] = latLng;
            }
            // Calculate center
            double totalLat = 0;
            double totalLng = 0;
            for (LatLng pt : boundaryPts) {
                totalLng += pt.longitude;
                totalLat += pt.latitude;
            }
            // Same averaging as calculatePolygonCenter, done inline because boundaryPts was
            // assigned directly instead of through setBoundaryPts.
            this.center = new LatLng(totalLat / boundaryPts.length, totalLng / boundaryPts.length);
        } else {// CIRCLE
            // A circle reads its centre from a [lat, lng] array under "point" and converts
            // "radius_in_yards" with Utils.yardsToMeters before storing it; boundaryPts stays
            // null.
            JSONArray centerJson = json.getJSONArray("point");
            double lat = centerJson.getDouble(0);
            double lng = centerJson.getDouble(1);
            this.center = new LatLng(lat, lng);
            this.radius = Utils.yardsToMeters(json.getDouble("radius_in_yards"));
        }
    }

    /**
     * An unset or unrecognised type string gives null.
     */
    public TYPE getType() {
        switch (this.type) {
            case TYPE_POLYGON:
                return TYPE.POLYGON;
            case TYPE_CIRCLE:
                return TYPE.CIRCLE;
            default:
                return null;
        }
    }

    private LatLng calculatePolygonCenter() {
        double totalLat = 0;
        double totalLng = 0;
        for (LatLng latLng : boundaryPts) {
            totalLng += latLng.longitude;
            totalLat += latLng.latitude;
        }
        return new LatLng(totalLat / boundaryPts.length, totalLng / boundaryPts.length);
    }

    /**
     * The raw string is stored unchecked, so getType returns null unless it is exactly "POLYGON"
     * or "CIRCLE".
     */
    public void setType(final String type) {
        this.type = type;
    }

    public LatLng getWifiLatLng() {
        return wifiLatLng;
    }

    public void setWifiLatLng(final LatLng wifiLatLng) {
        this.wifiLatLng = wifiLatLng;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(final String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return this.radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getSlug() {
        return slug;
    }

    public LatLng[] getBoundaryPts() {
        return boundaryPts;
    }

    /**
     * Setting the boundary also overwrites center with the calculatePolygonCenter result, so call
     * setCenter afterwards to keep a different centre; a null array throws inside that
     * calculation.
     */
    public void setBoundaryPts(LatLng[] boundaryPts) {
        this.boundaryPts = boundaryPts;
        this.center = calculatePolygonCenter();
    }

    /**
     * Always returns a new list, empty when there are no boundary points, so callers can change it
     * without touching boundaryPts.
     */
    public ArrayList<LatLng> getPolygonArray() {
        if (boundaryPts == null || boundaryPts.length == 0) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Arrays.asList(this.getBoundaryPts()));
        }
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Neither repository method reads this object's fields; both delegate to the DataManager
     * singleton and return its LiveData.
     */
    public LiveData<SafePlaceEntity> getSafePlaceFromRepository(Context context, String slug) {
        DataManager dataManager = DataManager.getInstance(context);
        return dataManager.getSafePlaceBySlug(slug);
    }

    public LiveData<List<SafePlaceEntity>> getSafePlacesFromRepository(Context context) {
        DataManager dataManager = DataManager.getInstance(context);
        return dataManager.getUserSafePlaces();
    }

    /**
     * Boundary points become Coordinates in stored order, giving an empty list for circles; the
     * type goes in as its integer code, and a null center throws NullPointerException.
     */
    public SafePlaceEntity toEntity() {
        ArrayList<Coordinate> polygon = new ArrayList<>();
        for (LatLng latLng : getPolygonArray()) {
            polygon.add(new Coordinate(latLng.latitude, latLng.longitude));
        }

        return new SafePlaceEntity(
                getSlug(),
                getName(),
                getAddress(),
                getType().getValue(),
                new Coordinate(getCenter().latitude, getCenter().longitude),
                polygon,
                getRadius(),
                getSsid(),
                getPassword(),
                getMacAddress()
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // This order is the wire format shared with readFromParcel, so both must change together.
        // writeTypedArray records a null boundary array, and createTypedArray reads it back as
        // null.
        dest.writeString(slug);
        dest.writeString(type);
        dest.writeParcelable(wifiLatLng, flags);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeTypedArray(this.boundaryPts, flags);
        dest.writeParcelable(center, flags);
        dest.writeDouble(radius);
        dest.writeString(macAddress);
    }

    private void readFromParcel(Parcel src) {
        this.slug = src.readString();
        this.type = src.readString();
        this.wifiLatLng = src.readParcelable(LatLng.class.getClassLoader());
        this.name = src.readString();
        this.address = src.readString();
        this.ssid = src.readString();
        this.password = src.readString();
        this.boundaryPts =  src.createTypedArray(LatLng.CREATOR);
        this.center = src.readParcelable(LatLng.class.getClassLoader());
        this.radius = src.readDouble();
        this.macAddress = src.readString();
    }

    public static final Creator<SafePlace> CREATOR = new Creator<SafePlace>() {
        @Override
        public SafePlace createFromParcel(Parcel source) {
            return new SafePlace(source);
        }

        @Override
        public SafePlace[] newArray(int size) {
            return new SafePlace[size];
        }
    };
}
