/*
 * Holds the Bluetooth LE identifiers the library matches a device against: hardware-type enums
 * with conversions to and from API strings and integer codes, GPS message descriptor and ID codes,
 * service and characteristic UUID strings, and a table of known 12-hex-character device values.
 * All lookups are static and keep no state. A TordeVikDevice instance only pairs a BluetoothDevice
 * with the DEV_TYPE chosen for it.
 */
package com.tordevik.android.lib.ble.bluetooth;

import android.bluetooth.BluetoothDevice;

public class TordeVikDevice {
    /**
     * These are the hardware-type strings used by the API. fromStr maps them to DEV_TYPE and
     * devTypeToAPIstring maps back, so editing one here changes both directions.
     */
    private static final String kAPIValueDevHWV1       = "fitbarkv1";
    private static final String kAPIValueDevHWV2       = "fitbarkv2";
    /**
     * The _bl variant has no DEV_TYPE of its own. It reads as DEV_TYPE_TORDEVIK_2, and writing that
     * type back yields kAPIValueDevHWV2, so a round trip does not return this string.
     */
    private static final String kAPIValueDevHWV2BL     = "fitbarkv2_bl";
    private static final String kAPIValueDevHWVGPS     = "fitbarkv3";
    private static final String kAPIValueDevHWVV4      = "fitbarkv4";

    /**
     * Each constant's code is the previous constant's code plus one, so codes run 0 to 7 in
     * declaration order. For example, DEV_TYPE_TORDEVIK_GPS is 0+1+1+1+1+1 = 5. Inserting a
     * constant shifts every later code. Earlier constants can be referenced because enum constants
     * are built in declaration order.
     */
    public enum DEV_TYPE {
        DEV_TYPE_TORDEVIK_1(0),
        DEV_TYPE_MOBILE(DEV_TYPE_TORDEVIK_1.getValue() + 1),
        DEV_TYPE_BASE_STATION_1(DEV_TYPE_MOBILE.getValue() + 1),
        DEV_TYPE_TORDEVIK_2(DEV_TYPE_BASE_STATION_1.getValue() + 1),
        DEV_TYPE_BASE_STATION_2(DEV_TYPE_TORDEVIK_2.getValue() + 1),
        DEV_TYPE_TORDEVIK_GPS(DEV_TYPE_BASE_STATION_2.getValue() + 1),
        DEV_TYPE_TORDEVIK_V4(DEV_TYPE_TORDEVIK_GPS.getValue() + 1),
        DEV_TYPE_UNKNOWN(DEV_TYPE_TORDEVIK_V4.getValue() + 1);
        private final int type;
        DEV_TYPE (int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }

        /**
         * Does a linear search over the eight constants. A code outside 0 to 7, such as 8, returns
         * null rather than DEV_TYPE_UNKNOWN, so callers must check for null.
         */
        public static DEV_TYPE fromInt(int i) {
            for (DEV_TYPE devType : DEV_TYPE.values()) {
                if (devType.getValue() == i) {
                    return devType;
                }
            }
            return null;
        }

        /**
         * Matches the API strings exactly and case-sensitively. Any other non-null text, such as
         * an upper-case variant, gives DEV_TYPE_UNKNOWN. A null str throws NullPointerException
         * from the string switch.
         */
        public static DEV_TYPE fromStr(String str) {
            switch (str) {
                case kAPIValueDevHWV1:
                    return DEV_TYPE_TORDEVIK_1;
                case kAPIValueDevHWV2:
                case kAPIValueDevHWV2BL:
                    return DEV_TYPE_TORDEVIK_2;
                case kAPIValueDevHWVGPS:
                    return DEV_TYPE_TORDEVIK_GPS;
                case kAPIValueDevHWVV4:
                    return DEV_TYPE_TORDEVIK_V4;
                default:
                break;
            }

            return DEV_TYPE_UNKNOWN;
        }
    };

    /**
     * Only the four tracker types have API strings. Mobile, base-station and unknown types all
     * fall through to "unknown". A null devType throws NullPointerException from the enum switch.
     */
    public static String devTypeToAPIstring(DEV_TYPE devType) {
        switch (devType) {
            case DEV_TYPE_TORDEVIK_1:
                return kAPIValueDevHWV1;

            case DEV_TYPE_TORDEVIK_2:
                return kAPIValueDevHWV2;

            case DEV_TYPE_TORDEVIK_GPS:
                return kAPIValueDevHWVGPS;

            case DEV_TYPE_TORDEVIK_V4:
                return kAPIValueDevHWVV4;

            case DEV_TYPE_MOBILE:
            case DEV_TYPE_BASE_STATION_1:
            case DEV_TYPE_BASE_STATION_2:
            case DEV_TYPE_UNKNOWN:
            default:

                break;
        }

        return "unknown";
    }

    /**
     * Descriptor codes run 0 to 3. There is no reverse lookup, so incoming values must be compared
     * against getValue().
     */
    public enum GPS_MSG_DESCRIPTOR {
        MSG_DESCRIPTOR_NO_ACK_REQ(0),
        MSG_DESCRIPTOR_ACK_REQ(1),
        MSG_DESCRIPTOR_ACK_RESP(2),
        MSG_DESCRIPTOR_INVALID(3);
        private final int descr;

        GPS_MSG_DESCRIPTOR(int descr) {
            this.descr = descr;
        }

        public int getValue() {
            return descr;
        }
    };

    /**
     * IDs are grouped by hundreds: 1000s for safe zones, 1100s for Wi-Fi access points, 1400s for
     * cellular identifiers. Most requests pair with a response one higher, for example
     * SAFE_ZONE_COUNT 1000 and SAFE_ZONE_COUNT_RSP 1001. SAFE_ZONE_WIFI_VERIFY 1010 has no
     * response entry, and the next pair starts at 1011.
     */
    public enum GPS_MSG_ID {
        SAFE_ZONE_COUNT                 (1000),
        SAFE_ZONE_COUNT_RSP             (1001),
        SAFE_ZONE_CONFIG                (1002),
        SAFE_ZONE_CONFIG_RSP            (1003),
        SAFE_ZONE_READ                  (1004),
        SAFE_ZONE_READ_RSP              (1005),
        SAFE_ZONE_REMOVE                (1006),
        SAFE_ZONE_REMOVE_RSP            (1007),
        SAFE_ZONE_GET_TSTAMP            (1008),
        SAFE_ZONE_GET_TSTAMP_RSP        (1009),
        SAFE_ZONE_WIFI_VERIFY           (1010),
        SAFE_ZONE_WIFI_LAST_CNCT        (1011),
        SAFE_ZONE_WIFI_LAST_CNCT_RSP    (1012),
        WIFI_AP_START_SCAN              (1100),
        WIFI_AP_START_SCAN_RSP          (1101),
        WIFI_AP_COUNT                   (1102),
        WIFI_AP_COUNT_RSP               (1103),
        WIFI_AP_DETAILS                 (1104),
        WIFI_AP_DETAILS_RSP             (1105),
        WIFI_AP_CONNECT_RQST            (1106),
        WIFI_AP_CONNECT_RQST_RSP        (1107),
        WIFI_AP_DISCONNECT_RQST         (1108),
        WIFI_AP_DISCONNECT_RQST_RSP     (1109),
        CELL_GET_IMEI_NUM               (1400),
        CELL_GET_IMEI_NUM_RSP           (1401),
        CELL_GET_ICCID_NUM              (1402),
        CELL_GET_ICCID_NUM_RSP          (1403);
        private final int id;

        GPS_MSG_ID(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        /**
         * Returns null for any number not listed, such as 1013 or 1200, so the caller must handle
         * an unrecognised message ID.
         */
        public static GPS_MSG_ID fromInt(int n) {
            for (GPS_MSG_ID msgId : GPS_MSG_ID.values()) {
                if (msgId.getValue() == n) {
                    return msgId;
                }
            }
            return null;
        }
    }

    public static final String TORDEVIK_SCANNED_SERVICE_ID           = "6f66576f-6f66-576f-6b21-617274424669";   // advertised ID when scanning
    /**
     * 16-bit IDs are written out in full on the Bluetooth base UUID,
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static final String TORDEVIK_SCANNED_16_BIT_SERVICE_ID   = "0000ffa0-0000-1000-8000-00805f9b34fb";   // advertised ID when scanning using a 16-bit string

    public static final String TORDEVIK_SERVICE_ID                   = "46697442-6172-6b21-576f-6f66576f6f66";
    public static final String TORDEVIK_CHARACTERISTIC_ID            = "46697442-6173-6b21-576f-6f66576f6f66";
    public static final String TORDEVIK_CHARACTERISTIC_ID_16_BIT     = "0000ffa3-0000-1000-8000-00805f9b34fb";
    /**
     * This is the client characteristic configuration descriptor from the Bluetooth standard,
     * which a client writes to turn notifications on for a characteristic.
     */
    public static final String NOTIFICATIONS_DESCRIPTOR_ID          = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * From here on the constants use upper-case hex, unlike those above. Java's UUID.toString()
     * output is lower case, so comparisons need equalsIgnoreCase or UUID parsing.
     */
    public final static String TORDEVIK_2_SERVICE_ID                             = "46697442-6172-6b21-576f-6f66576f6f67";
    public final static String TORDEVIK_GPS_WRITE_CHARACTERISTIC_ID              = "46697449-6172-6B21-576F-6F66576F6F67";
    public final static String TORDEVIK_GPS_NOTIFICATION_CHARACTERISTIC_ID       = "4669744A-6172-6B21-576F-6F66576F6F67";
    public final static String TORDEVIK_2_MINUTE_DATA_CHARACTERISTIC_ID          = "46697444-6172-6B21-576F-6F66576F6F67";
    public final static String TORDEVIK_2_PASSWORD_CHARACTERISTIC_ID             = "46697447-6172-6B21-576F-6F66576F6F67";
    public final static String TORDEVIK_2_TIME_SYNC_CHARACTERISTIC_ID            = "46697443-6172-6B21-576F-6F66576F6F67";
    public final static String TORDEVIK_2_HOURS_STORED_CHARACTERISTIC_ID         = "46697445-6172-6B21-576F-6F66576F6F67";
    public final static String TORDEVIK_2_SERIAL_NUM_CHARACTERISTIC_ID           = "46697446-6172-6B21-576F-6F66576F6F67";

    // device info
    public final static String TORDEVIK_2_DEVICE_INFO_SERVICE_ID                = "0000180A-0000-1000-8000-00805F9B34FB";
    public final static String TORDEVIK_2_FIRMWARE_VERSION_CHARACTERISTIC_ID     = "00002A28-0000-1000-8000-00805F9B34FB";
    // battery status
    public final static String TORDEVIK_2_BATTERY_STATUS_SERVICE_ID              = "0000180F-0000-1000-8000-00805F9B34FB";
    public final static String TORDEVIK_2_BATTERY_STATUS_CHARACTERISTIC_ID       = "00002A19-0000-1000-8000-00805F9B34FB";

    public static final String TORDEVIK_2_BL_SERVICE_ID                          = "0000fe59-0000-1000-8000-00805f9b34fb";


    /**
     * Every value is 12 upper-case hexadecimal characters. Lookup needs that exact form, so
     * lower-case or colon-separated text is not found.
     */
    public enum KNOWN_DEVICE {
        UNKNONW         ("000000000000"),
        V1_O_RING       ("C94E9239CD20"),
        V1_BLU_OPN      ("98C2A139CD20"),
        V2_NKD          ("A3D1DF5010EF"),
        V2_NKD_BTL      ("A4D1DF5010EF"),
        V2_OLD          ("FA4C8B02A2C2"),
        V2_OLD_BTL      ("FB4C8B02A2C2"),
        V2_1            ("9CBB1C7832E1"),
        V2_1_BTL        ("9DBB1C7832E1"),
        V2_2            ("ED8EEDF070D0"),
        V2_2_BTL        ("EE8EEDF070D0"),
        V2_3            ("0D75BDDCC5F0"),
        V2_3_BTL        ("0E75BDDCC5F0"),
        V2_4            ("3411E48F23F4"),
        V2_4_BTL        ("3511E48F23F4"),
        BASE_OLD        ("A9B5A139CD20"),
        BASE_V2_03      ("240AC402115A"),
        GPS_1           ("D26F4F4FFDE6"),
        GPS_1_BTL       ("D36F4F4FFDE6"),
        GPS_2           ("C5917F78F8CE"),
        GPS_2_BTL       ("C6917F78F8CE"),
        GPS_3           ("C1CFC36F26CB"),
        GPS_3_BTL       ("C2CFC36F26CB");

        private final String knownDevice;

        KNOWN_DEVICE(String name) {
            this.knownDevice = name;
        }

        public String getValue() {
            return knownDevice;
        }

        /**
         * Null text, or text matching no entry, returns null. Each value appears only once, so the
         * first match is the only match.
         */
        public  static KNOWN_DEVICE fromString(String text) {
            if (text != null) {
                for (KNOWN_DEVICE device : KNOWN_DEVICE.values()) {
                    if (text.equals(device.getValue())) {
                        return device;
                    }
                }
            }
            return null;
        }

    }

    /**
     * Set only by the constructor, with no null check. There are no setters, so the pairing is
     * fixed for the object's life.
     */
    private BluetoothDevice device;
    private DEV_TYPE deviceType;


    public TordeVikDevice(BluetoothDevice device, DEV_TYPE devType) {
        this.device = device;
        this.deviceType = devType;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public DEV_TYPE getDeviceType() {
        return deviceType;
    }
}
