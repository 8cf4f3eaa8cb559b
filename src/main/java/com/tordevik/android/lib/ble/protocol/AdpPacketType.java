/*
 * Defines the marker bytes that frame a transfer: start, end and data, with ADP_UNKNOWN as the
 * fallback for unmatched values.
 */
package com.tordevik.android.lib.ble.protocol;

public enum AdpPacketType {

    ADP_UNKNOWN((byte) 0x00),
    ADP_MARK_STX((byte) 0x8e),
    ADP_MARK_ETX((byte) 0x8d),
    ADP_MARK_DATA((byte) 0x6a);

    final byte val;

    AdpPacketType(byte val) {
        this.val = val;
    }

    public byte getValue() {
        return val;
    }

    /**
     * The stored byte widens to a negative int for 0x8e and 0x8d, so callers must pass the signed
     * byte as readByte gives it, not an unsigned 0 to 255 value.
     */
    public static AdpPacketType from(int value) {
        for (AdpPacketType t : values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return ADP_UNKNOWN;
    }
}
