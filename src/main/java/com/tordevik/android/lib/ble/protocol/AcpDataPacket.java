/*
 * Holds a packet header, a payload length and a short-array payload; the second constructor builds
 * the header from its parts and delegates.
 */
package com.tordevik.android.lib.ble.protocol;

public class AcpDataPacket {
    public AcpPacketHeader header;
    public short dataLen;
    public short[] data;

    @SuppressWarnings("unused")
    public AcpDataPacket(AcpPacketHeader header, short dataLen, short[] data) {
        this.header = header;
        this.dataLen = dataLen;
        this.data = new short[252];
        System.arraycopy(data, 0, this.data, 0, 252);
    }

    /**
     * Wraps devType, packetId and packetType in a new AcpPacketHeader and delegates, so data must
     * still hold at least 252 elements for the copy in the primary constructor.
     */
    public AcpDataPacket(AcpDeviceType devType, int packetId, AcpPacketType packetType, short dataLen, short[] data) {
        this(new AcpPacketHeader(devType, packetId, packetType), dataLen, data);
    }
}
