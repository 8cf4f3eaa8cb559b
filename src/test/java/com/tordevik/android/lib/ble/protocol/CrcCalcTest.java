package com.tordevik.android.lib.ble.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The CRC of an ACP packet, as the STX frame carries it. */
public class CrcCalcTest {

    @Test
    public void timeSyncPacketOfTheHardwareTestFrameHasCrc1152() {
        // TordeVikHardware.test(): STX 8e 01 12 52 11 (CRC little-endian), then 6a 00 and these bytes
        byte[] packet = {0x01, 0x00, 0x1f, 0x04, 0x00, 0x00, 0x00, 0x00};
        assertEquals(0x1152, CrcCalc.calc(packet));
    }
}
