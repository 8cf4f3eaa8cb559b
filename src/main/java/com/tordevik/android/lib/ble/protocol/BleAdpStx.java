/*
 * Defines a start-of-transfer frame holding the marker, packet count, packet size and a CRC;
 * toByteArray writes it and from parses it.
 */
package com.tordevik.android.lib.ble.protocol;

public class BleAdpStx {
    public AdpPacketType packetType;
    public int numPackets;
    public int packetSize;
    public short crc;

    public byte[] toByteArray() {
        final ByteBuf b = new ByteBuf();
        // The output is five bytes: marker, count, size, then the CRC as two little-endian bytes,
        // because ByteBuf defaults to little-endian order.
        b.append(packetType.getValue());
        b.append((byte) numPackets);
        b.append((byte) packetSize);
        b.append((short) ByteBuf.unsign(crc));
        return b.toArray();
    }

    public static BleAdpStx from(ByteBufReader reader) {
        BleAdpStx stx = new BleAdpStx();
        stx.packetType = AdpPacketType.from(reader.readByte());
        stx.numPackets = reader.readByte();
        stx.packetSize = 0;
        // readShort decodes big-endian, so reversing the bytes yields the little-endian value that
        // toByteArray writes.
        stx.crc = (short) ByteBuf.unsign(Short.reverseBytes(reader.readShort()));
        return stx;
    }
}
