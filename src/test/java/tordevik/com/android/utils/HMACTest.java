/*
 * Checks that HMAC.getHMAC_SHA256 takes the key first and the message second, and returns the
 * digest as lowercase hex.
 */
package tordevik.com.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HMACTest {

    @Test
    public void intercomSecureModeHashIsHexHmacSha256() {
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                HMAC.getHMAC_SHA256("Jefe", "what do ya want for nothing?"));
    }
}
