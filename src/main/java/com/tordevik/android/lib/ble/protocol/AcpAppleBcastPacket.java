/*
 * Pairs a broadcast header with a single long data value; both fields are public and mutable.
 */
package com.tordevik.android.lib.ble.protocol;

public class AcpAppleBcastPacket {
    public AcpAppleBcastHeader header;
    public long data;

    public AcpAppleBcastPacket(AcpAppleBcastHeader header, long data) {
        this.header = header;
        this.data = data;
    }
}
