/*
 * Defines a three-field packet header that serializes to three bytes and parses from them: device
 * type code, packet id, then packet type ordinal. toByteArray and from must keep that field order
 * in step.
 */
package com.tordevik.android.lib.ble.protocol;

import java.util.Locale;

public class AcpPacketHeader {
    public AcpDeviceType devType;
    public int packetId;
    public AcpPacketType packetType;

    public AcpPacketHeader(AcpDeviceType devType, int packetId, AcpPacketType packetType) {
        this.devType = devType;
        this.packetId = packetId;
        this.packetType = packetType;
    }

    public byte[] toByteArray() {
        // Each field is narrowed to one byte, so a packetId above 255 keeps only its low 8 bits,
        // and UNKNOWN's -1 becomes 0xff.
        byte[] bb = {
                (byte) devType.getValue(),
                (byte) packetId,
                (byte) packetType.ordinal()
        };
        return bb;
    }

    public static AcpPacketHeader from(ByteBufReader reader) {
        AcpDeviceType devType = AcpDeviceType.from(reader.readByte());
        // readByte returns a signed byte, so it is masked to keep ids from 128 to 255 positive; for
        // example, 0xc8 reads as 200.
        int packetId = reader.readByte() & 0xff;
        AcpPacketType packetType = AcpPacketType.from(reader.readByte());
        return new AcpPacketHeader(devType, packetId, packetType);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{%s: packetType=%s devType=%s packetId=%d}",
                this.getClass().getSimpleName(),
                this.packetType,
                this.devType,
                this.packetId);
    }
}
