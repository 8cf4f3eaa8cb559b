package tordevik.com.android.models;

/**
 * A Wi-Fi access point, as the GPS collar reports it (WIFI_AP_DETAILS_RSP) or the phone scans it:
 * its index in the scan, SSID, password, security type, channel, BSSID and signal level (RSSI).
 */
public class WiFi {

    private int index;
    private String ssid;
    private String password;
    private byte security;
    private byte channel;
    private String bssid;
    private byte rssi;

    public WiFi(int index, String ssid, String password, byte security, byte channel, String bssid, byte rssi) {
        this.index = index;
        this.ssid = ssid;
        this.password = password;
        this.security = security;
        this.channel = channel;
        this.bssid = bssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public Byte getRssid() {
        return rssi;
    }

    /**
     * An access point can be chosen only by a name and an address.
     */
    public boolean isValid() {
        return ssid != null && !ssid.isEmpty() && bssid != null && !bssid.isEmpty();
    }
}
