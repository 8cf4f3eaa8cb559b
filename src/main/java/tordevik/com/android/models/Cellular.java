package tordevik.com.android.models;

/**
 * The identifiers of the GPS collar's cellular modem: its IMEI and its SIM's ICCID.
 */
public class Cellular {

    private String imei;
    private String iccid;

    public Cellular(String imei, String iccid) {
        this.imei = imei;
        this.iccid = iccid;
    }

    public String getImei() {
        return imei;
    }

    public String getIccid() {
        return iccid;
    }
}
