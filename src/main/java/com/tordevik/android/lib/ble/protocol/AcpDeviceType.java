/*
 * Maps device kinds to the integer codes carried in packet headers.
 */
package com.tordevik.android.lib.ble.protocol;

public enum AcpDeviceType {
    BRACELET(0),
    MOBILE(1),
    BASE_STATION(2),
    UNKNOWN(-1);

    private final int type;

    AcpDeviceType(int type) {
        this.type = type;
    }

    public int getValue() {
        return type;
    }

    /**
     * Searches values linearly, and any code without a match, such as 5, maps to UNKNOWN, whose
     * own code is -1.
     */
    public static AcpDeviceType from(int value) {
        for (AcpDeviceType t : values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
