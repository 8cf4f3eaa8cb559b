package com.tordevik.android.lib.ble.protocol;

/**
 * CRC-16/XMODEM (polynomial 0x1021, initial value 0, no reflection) over every byte of a packet,
 * as carried in the STX frame and checked against the firmware image; the result is 0..0xFFFF.
 */
public class CrcCalc {

    public static int calc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
            crc &= 0xffff;
        }
        return crc;
    }
}
