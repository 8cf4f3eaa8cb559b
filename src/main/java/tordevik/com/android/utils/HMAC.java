/*
 * Computes an HMAC-SHA256 with the JDK's Mac, encoding both the key and the message as UTF-8.
 */
package tordevik.com.android.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {

    /** Lower-case hex HMAC-SHA256 of the message under the key. */
    public static String getHMAC_SHA256(String secretKey, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The format pads each byte to two digits, e.g. 10 becomes 0a, so the result is
                // always 64 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a null key or message, is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
