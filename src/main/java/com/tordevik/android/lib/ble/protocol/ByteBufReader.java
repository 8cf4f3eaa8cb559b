/*
 * Decodes a snapshot of a ByteBuf in sequence: attachTo copies the bytes, and each read advances a
 * cursor by the size it consumed, so fields must be read in the order they were written. Byte
 * order differs by method: readInt decodes little-endian, while readShort, readLong, readChar,
 * readFloat and readDouble use ByteBuffer's default big-endian order. Reads that run past the end
 * throw from ByteBuffer.wrap or the String constructor rather than returning partial data.
 */
package com.tordevik.android.lib.ble.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufReader {
    private final byte[] mBytes;
    /**
     * Holds the index of the next byte to read; seekTo and rewind move it without bounds checks,
     * so a bad position fails only at the next read.
     */
    private int mPosition = 0;

    private ByteBufReader(ByteBuf buf) {
        // Because the bytes are copied, anything appended to the ByteBuf after attaching is not
        // visible to this reader.
        mBytes = buf.toArray();
    }

    /**
     * Create a ByteBufReader for the specified ByteBuf
     *
     * @param buf data to attach
     * @return new ByteBufReader
     */
    public static ByteBufReader attachTo(ByteBuf buf) {
        return new ByteBufReader(buf);
    }

    /**
     * Current read position
     * @return marker position
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Rewind to beginning of this reader
     * @return self reference
     */
    @SuppressWarnings("UnusedDeclaration")
    public ByteBufReader rewind() {
        mPosition = 0;
        return this;
    }

    /**
     * Returns the previous position, so a caller can jump elsewhere and restore it afterwards.
     */
    public int seekTo(int position) {
        final int pos = mPosition;
        mPosition = position;
        return pos;
    }

    /**
     * Size of this ByteBufReader in bytes
     * @return data size in bytes
     */
    public int size() {
        return mBytes.length;
    }

    /**
     * Whether we are at the end of the buffer
     * @return True when we are at the end
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean atEnd() {
        return mPosition >= size();
    }

    public long readLong() {
        // wrap checks the range before the cursor moves, so a read that fails for lack of bytes
        // leaves the position unchanged.
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 8);
        mPosition += 8;
        return buf.getLong();
    }

    public int readInt() {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 4);
        mPosition += 4;
        // The order is set only on this wrapper, so bytes 01 00 00 00 read as 1.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    @SuppressWarnings("UnusedDeclaration")
    public char readChar() {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 2);
        mPosition += 2;
        return buf.getChar();
    }

    public short readShort() {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 2);
        mPosition += 2;
        // Decodes big-endian, so bytes 01 02 read as 0x0102 = 258.
        return buf.getShort();
    }

    @SuppressWarnings("UnusedDeclaration")
    public double readDouble() {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 8);
        mPosition += 8;
        return buf.getDouble();
    }

    @SuppressWarnings("UnusedDeclaration")
    public float readFloat() {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 4);
        mPosition += 4;
        return buf.getFloat();
    }

    public byte readByte() {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, 1);
        mPosition += 1;
        // The result is signed; callers that need 0 to 255 pass it through ByteBuf.unsign.
        return buf.get();
    }

    public byte[] readBytes(int count) {
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, count);
        // The range check in wrap runs before the cursor advances, and a negative count throws,
        // either there or at array allocation.
        final byte[] out = new byte[count];
        mPosition += count;
        buf.get(out);
        return out;
    }

    @SuppressWarnings("UnusedDeclaration")
    public byte[] readByteRange(int from, int to) {
        if (to < from) {
            throw new IllegalArgumentException("Start must be less than end in range");
        }
        final byte[] out = new byte[to - from];
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, from, to - from);
        buf.get(out);
        return out;
    }

    public byte[] readRemainingBytes() {
        final byte[] out = new byte[mBytes.length - mPosition];
        final ByteBuffer buf = ByteBuffer.wrap(mBytes, mPosition, mBytes.length - mPosition);
        buf.get(out);
        mPosition = mBytes.length;
        return out;
    }

    public String readString(int length) {
        // Decodes with the platform default charset, as ByteBuf.append(String) encodes; length
        // counts bytes, not chars, and a length prefix is not consumed here.
        final String str = new String(mBytes, mPosition, length);
        mPosition += length;
        return str;
    }
}
