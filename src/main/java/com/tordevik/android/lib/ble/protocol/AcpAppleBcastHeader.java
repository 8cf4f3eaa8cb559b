/*
 * Holds a broadcast header: a 16-element source id, a timestamp, and device and packet type codes.
 */
package com.tordevik.android.lib.ble.protocol;

public class AcpAppleBcastHeader {
    public short[] src;
    public long tstamp;
    public short devType;
    public short pktType;

    public AcpAppleBcastHeader(short[] src, long tstamp, short devType, short pktType) {
        // Exactly the first 16 elements are copied into a new array, so src must have at least 16
        // elements or arraycopy throws.
        this.src = new short[TordeVikCommConstants.APPLE_ADDR_SIZE];
        System.arraycopy(src, 0, this.src, 0, TordeVikCommConstants.APPLE_ADDR_SIZE);
        this.tstamp = tstamp;
        this.devType = devType;
        this.pktType = pktType;
    }

}
