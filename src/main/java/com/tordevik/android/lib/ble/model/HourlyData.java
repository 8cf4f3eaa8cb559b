/*
 * Collects one hour of activity samples in insertion order and returns them as a fresh int array;
 * it also decodes a little-endian timestamp from raw bytes.
 */
package com.tordevik.android.lib.ble.model;

import com.tordevik.android.lib.ble.protocol.ByteBuf;

import java.util.ArrayList;

public class HourlyData {
    private final ArrayList<Integer> mActivity = new ArrayList<>();
    public byte[] timestampBytes;

    public void addActivity(int data) {
        mActivity.add((int) ByteBuf.unsign(data));
    }

    public int[] getActivity() {
        int i = 0;
        int[] output = new int[mActivity.size()];
        for (int value : mActivity) {
            output[i++] = value;
        }
        return output;
    }

    public long getTimestamp() {
        long value = 0;
        // Byte i lands at bit 8*i, so bytes {0x10, 0x02} give 0x0210 = 528; timestampBytes must be
        // assigned before this is called.
        for (int i = 0; i < timestampBytes.length; i++) {
            value += ((long) timestampBytes[i] & 0xffL) << (8 * i);
        }
        return value;
    }
}
