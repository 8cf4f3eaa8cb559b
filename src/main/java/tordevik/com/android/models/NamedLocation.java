/*
 * Immutable record pairing a place name, an address and a Wi-Fi network name with a LatLng, all in
 * final public fields.
 */
package tordevik.com.android.models;

import com.google.android.gms.maps.model.LatLng;

public class NamedLocation {
    public final String name;
    public final String address;
    public final String wifiName;
    public final LatLng location;

    public NamedLocation(String name, String address, String wifiName, LatLng location) {
        this.name = name;
        this.address = address;
        this.wifiName = wifiName;
        this.location = location;
    }

}
