/*
 * Checks that ByteUtils finds the manufacturer-data structure in a raw BLE advertisement, and
 * gives null when there is none.
 */
package tordevik.com.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void deviceTypeIsReadFromTheManufacturerBlockOfTheAdvertisement() {
        byte[] adv = {
                2, 0x01, 0x06,                                        // flags
                3, 0x03, (byte) 0xA0, (byte) 0xFF,                    // 16-bit service uuid
                14, (byte) 0xFF, 0x59, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xC2, 9, 10, // manufacturer data
                0, 0, 0};
        // Length byte 14 covers type 0xFF plus 13 payload bytes, company id first, so index 10 is
        // 0xC2.
        byte[] data = ByteUtils.getManufacturerData(adv, 13);

        assertEquals(13, data.length);
        assertEquals(0xC2, ByteUtils.toUnsignedByte(data[10]));
        assertNull(ByteUtils.getManufacturerData(new byte[]{2, 0x01, 0x06, 0, 0}, 13));
    }
}
