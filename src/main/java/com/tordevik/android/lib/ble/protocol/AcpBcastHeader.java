/*
 * Holds a broadcast header of the same shape as the Apple variant, but with a six-element source
 * id.
 */
package com.tordevik.android.lib.ble.protocol;

public class AcpBcastHeader {
    public short[] src;
    public long tstamp;
    public short devType;
    public short pktType;

    @SuppressWarnings("UnusedDeclaration")
    public AcpBcastHeader(short[] src, long tstamp, short devType, short pktType) {
        // Only the first six elements of src are copied into a new array, and shorter input makes
        // arraycopy throw.
        this.src = new short[TordeVikCommConstants.BT_ADDR_SIZE];
        System.arraycopy(src, 0, this.src, 0, TordeVikCommConstants.BT_ADDR_SIZE);
        this.tstamp = tstamp;
        this.devType = devType;
        this.pktType = pktType;
    }

}
