package tordevik.com.android.utils;

import java.util.Arrays;

public class ByteUtils {

    private static final int AD_TYPE_MANUFACTURER_SPECIFIC = 0xFF;

    /**
     * The first length bytes of the manufacturer-specific data (AD type 0xFF, company id
     * included) in a raw advertisement of [length][type][data] structures, or null when the
     * advertisement holds no such block that long.
     */
    public static byte[] getManufacturerData(byte[] advertisement, int length) {
        if (advertisement == null)
            return null;
        int i = 0;
        while (i < advertisement.length) {
            int len = toUnsignedByte(advertisement[i]);
            if (len == 0 || i + len >= advertisement.length)
                break;
            int type = toUnsignedByte(advertisement[i + 1]);
            if (type == AD_TYPE_MANUFACTURER_SPECIFIC && len - 1 >= length)
                return Arrays.copyOfRange(advertisement, i + 2, i + 2 + length);
            i += len + 1;
        }
        return null;
    }

    public static int toUnsignedByte(byte b) {
        return b & 0xFF;
    }
}
