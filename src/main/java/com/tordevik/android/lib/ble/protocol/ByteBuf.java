/*
 * Grows a byte list by appending encoded values and never writes by index. Multi-byte primitives
 * and arrays go through a java.nio.ByteBuffer set to the byte order chosen at construction,
 * little-endian unless stated. Each typed append allocates a ByteBuffer of exactly the needed
 * size, fills it, and funnels its bytes through append(byte[]). toArray copies the content out for
 * ByteBufReader to decode. The static unsign helpers widen signed values to their unsigned
 * magnitude.
 */
package com.tordevik.android.lib.ble.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Mutable byte buffer, differs from other libs in that values are appended rather than accessed by index
 */
@SuppressWarnings("UnusedDeclaration")
public class ByteBuf {
    /**
     * Bytes are stored boxed in a List, so equals and hashCode follow List semantics over the
     * contents.
     */
    private final ArrayList<Byte> mData = new ArrayList<>();
    /**
     * Affects only multi-byte appends through allocByteBuffer; raw byte arrays, other buffers and
     * the string body are copied verbatim.
     */
    private final ByteOrder mByteOrder;
    @SuppressWarnings("UnusedDeclaration")
    static final String TAG = ByteBuf.class.getSimpleName();

    /**
     * Create new byte buffer
     *
     * @param bytes Initialize buffer with byte array data
     */
    @SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
    public ByteBuf(byte[] bytes, ByteOrder byteOrder) {
        // A null array skips the initial append and leaves the buffer empty.
        mByteOrder = byteOrder;
        if (bytes != null) {
            append(bytes);
        }
    }

    /**
     * Integer.toHexString sees the byte after sign extension, so 0xff prints as ffffffff while
     * 0x7f prints as 7f.
     */
    public static String dumpHex(ByteBuf buf) {
        final ArrayList<String> list = new ArrayList<>();
        for (Byte b : buf.mData) {
            final int value = b;
            list.add(Integer.toHexString(value));
        }
        return list.toString();
    }

    /**
     * Bytes print as signed decimals, so 0xff appears as -1.
     */
    public static String dump(ByteBuf buf) {
        final ArrayList<String> list = new ArrayList<>();
        for (Byte b : buf.mData) {
            final int value = b;
            list.add(Integer.toString(value));
        }
        return list.toString();
    }

    /**
     * Unsign a byte
     *
     * @param b byte to unsign
     * @return unsigned byte extended to short for widest positive representation
     */
    public static short unsign(byte b) {
        // Masking drops the sign extension: (byte) -1 becomes 255 and 0x80 becomes 128.
        return (short) (b & 0xff);
    }

    /**
     * Unsign a short
     *
     * @param s short to unsign
     * @return unsigned short extended to int for widest positive representation
     */
    public static int unsign(short s) {
        // For example, (short) -2 becomes 65534.
        return s & 0xffff;
    }

    /**
     * Unsign an int
     *
     * @param i int to unsign
     * @return unsigned int extended to long for widest positive representation
     */
    public static long unsign(int i) {
        // The L suffix makes the mask a long, so -1 becomes 4294967295 instead of being
        // sign-extended again.
        return i & 0xffffffffL;
    }

    /**
     * create empty byte buffer with given byte order
     *
     * @param byteOrder byte order
     */
    public ByteBuf(ByteOrder byteOrder) {
        this(null, byteOrder);
    }

    public ByteBuf(byte[] data) {
        // Uses little-endian order for later multi-byte appends; the given bytes themselves are
        // copied as they are.
        this(data, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Create empty byte buffer with little endian byte order
     */
    public ByteBuf() {
        this(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Append long array or long to this buffer
     *
     * @param data array of longs to append
     * @return Byte count inserted
     */

    public int append(long[] data) {
        if (data == null) {
            return 0;
        }
        // Eight bytes go in per long; with little-endian order, 1L appends 01 followed by seven
        // zero bytes.
        final ByteBuffer buf = allocByteBuffer(data.length * 8);
        for (long l : data) {
            buf.putLong(l);
        }
        final byte[] out = buf.array();
        return append(out);
    }

    public int append(long data) {
        return append(new long[]{data});
    }

    /**
     * Appends a String to this buffer in a manner often used in C++.
     * There is no null byte at the end, but a short giving the string length is prepended to the raw bytes
     * encoded with the platform default charset
     *
     * @param data string to encode
     * @return Number of string bytes inserted, not counting the length prefix
     */
    public int append(String data) {
        if (data == null) {
            return 0;
        }
        // The prefix is the count of encoded bytes in the body; the prefix follows this
        // buffer's byte order.
        final byte[] bytes = data.getBytes();
        append((short) bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            mData.add(bytes[i]);
        }
        return bytes.length;
    }

    /**
     * Append char array to this buffer
     *
     * @param data char array to append
     * @return Byte count inserted
     */
    public int append(char[] data) {
        if (data == null) {
            return 0;
        }
        // Two bytes go in per char, its UTF-16 code unit in this buffer's order.
        final ByteBuffer buf = allocByteBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            buf.putChar(data[i]);
        }
        return append(buf.array());
    }

    /**
     * Append char to this buffer
     *
     * @param data char to append
     * @return byte count inserted
     */
    public int append(char data) {
        return append(new char[]{data});
    }

    /**
     * Append int array or int to this buffer
     *
     * @param data array of ints to append
     * @return Byte count inserted
     */
    public int append(int[] data) {
        if (data == null) {
            return 0;
        }
        // Four bytes go in per int; with little-endian order, 0x01020304 appends 04 03 02 01.
        final ByteBuffer buf = allocByteBuffer(data.length * 4);
        for (int i : data) {
            buf.putInt(i);
        }
        final byte[] out = buf.array();
        return append(out);
    }

    public int append(int data) {
        return append(new int[]{data});
    }

    /**
     * Append short array or short to this buffer
     *
     * @param data array of shorts to append
     * @return Byte count inserted
     */
    public int append(short[] data) {
        if (data == null) {
            return 0;
        }
        // Two bytes go in per short, so 0x0102 appends 02 01 in little-endian order.
        final ByteBuffer buf = allocByteBuffer(data.length * 2);
        for (short e : data) {
            buf.putShort(e);
        }
        final byte[] out = buf.array();
        return append(out);
    }

    public int append(short data) {
        return append(new short[]{data});
    }

    /**
     * Append float array or float to this buffer
     *
     * @param data array of floats to append
     * @return Byte count inserted
     */
    public int append(float[] data) {
        if (data == null) {
            return 0;
        }
        // Floats go in as their 32-bit IEEE 754 bit patterns, four bytes each.
        final ByteBuffer b = allocByteBuffer(data.length * 4);
        for (float element : data) {
            b.putFloat(element);
        }
        return append(b.array());
    }

    public int append(float data) {
        return append(new float[]{data});
    }

    /**
     * Append double array or double to this buffer
     * Data are stored as 64-bit IEEE 754 values
     *
     * @param data Array of doubles to append
     * @return Byte count inserted
     */
    public int append(double[] data) {
        if (data == null) {
            return 0;
        }
        final ByteBuffer b = allocByteBuffer(data.length * 8);
        for (double element : data) {
            b.putDouble(element);
        }
        return append(b.array());
    }

    public int append(double data) {
        return append(new double[]{data});
    }

    /**
     * Append byte array or byte to this buffer
     *
     * @param data array of bytes to append, in array order
     * @return Byte count inserted
     */
    public int append(byte[] data) {
        if (data == null) {
            return 0;
        }
        // Bytes are copied one by one, so later changes to the caller's array do not affect this
        // buffer.
        for (byte b : data) {
            mData.add(b);
        }
        return data.length;
    }

    public int append(byte data) {
        return append(new byte[]{data});
    }

    /**
     * Append ByteBuf to this buffer
     *
     * @param data ByteBuf to append
     * @return Byte count inserted
     */
    public int append(ByteBuf data) {
        if (data == null) {
            return 0;
        }
        // Copies the other buffer's bytes as they are; neither buffer's byte order is consulted.
        mData.addAll(data.mData);
        return data.mData.size();
    }

    /**
     * Clear this buffer
     *
     * @return Self reference
     */
    public ByteBuf clear() {
        mData.clear();
        return this;
    }

    /**
     * Size of this buffer in bytes
     *
     * @return Size in bytes
     */
    public int size() {
        return mData.size();
    }

    /**
     * Whether this buffer is empty
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return mData.isEmpty();
    }

    /**
     * Get a copy of all the data in the current buffer as a byte array
     *
     * @return A byte[] with all the bytes in this buffer
     */
    public byte[] toArray() {
        final int size = mData.size();
        final byte[] buf = new byte[size];
        // Unboxes each element into a new array, so the result is independent of later appends or
        // clear.
        for (int i = 0; i < size; i++) {
            buf[i] = mData.get(i);
        }
        return buf;
    }

    /**
     * Allocate a byte buffer with given byte order
     *
     * @param size      Buffer size
     * @return          Byte buffer with byte order set
     */
    protected ByteBuffer allocByteBuffer(int size) {
        // The buffer is sized exactly to the payload, so array() returns only the written bytes,
        // with no spare capacity.
        final ByteBuffer bb = ByteBuffer.allocate(size);
        bb.order(mByteOrder);
        return bb;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // Compares contents only, so two buffers with the same bytes but different byte-order
        // settings are equal.
        if (o instanceof ByteBuf) {
            return mData.equals(((ByteBuf) o).mData);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Depends only on mData, like equals, so equal buffers hash the same.
        return mData.hashCode();
    }

    @Override
    public String toString() {
        return String.format("{%s: data=%s}", this.getClass().getSimpleName(), mData);
    }
}
