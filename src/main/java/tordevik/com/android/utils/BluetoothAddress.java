/*
 * Converts Bluetooth addresses between the colon form, e.g. "AA:BB:CC:DD:EE:FF", and a bare hex
 * id, and offsets an address by a number. Both conversions split the colon form into bytes with
 * macify, pass the array through SocketApi.reverse and print each byte as two lowercase hex
 * digits. toMacAddress then regroups that text with colons and uppercases it.
 */
package tordevik.com.android.utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.tordevik.android.lib.socketapi.SocketApi;

public class BluetoothAddress {

    public static final String NONE = "000000000000";

    static final String TAG = BluetoothAddress.class.getSimpleName();

    /**
     * Expects the colon form and gives null for null. The id has no separators and two digits per
     * part, so six parts make twelve characters.
     */
    public static String toBluetoothId(String s) {

        String result = null;

        if (s != null) {

            final byte[] bytes = macify(s);

            SocketApi.reverse(bytes);

            final StringBuilder builder = new StringBuilder();

            for (int k = 0; k < bytes.length; k++) {

                // toHexString sign-extends negative bytes, so (byte) 0xAB gives "ffffffab";
                // padding one digit and keeping the last two gives "ab", and 0x0A gives "0a".
                String tmp = Integer.toHexString(bytes[k]);

                if (tmp.length() == 1) tmp = "0" + tmp;

                builder.append(tmp.substring(tmp.length() - 2));
            }

            result = builder.toString();
        }

        return result;
    }

    public static String toBluetoothId(BluetoothDevice bluetoothDevice) {

        String result = NONE;

        if (bluetoothDevice != null) {

            result = toBluetoothId(bluetoothDevice.getAddress());
        }

        return result;
    }

    /**
     * Only a string without any colon is converted. One with a colon, or one whose conversion
     * throws, is returned as given, and the failure is logged.
     */
    public static String toMacAddress(String s) {

        if (!s.contains(":")) {

            try {

                StringBuilder t = new StringBuilder();

                int size = s.length();

                // Pairs the digits, turning "aabbcc" into "aa:bb:cc", so macify can split them; an
                // odd length makes substring throw.
                for (int k = 0; k < size; k += 2) {

                    t.append(s.substring(k, k + 2));

                    if (k < size - 2) {

                        t.append(":");
                    }
                }

                final byte[] bytes = macify(t.toString());

                SocketApi.reverse(bytes);

                final StringBuilder builder = new StringBuilder();

                for (int k = 0; k < bytes.length; k++) {

                    String hex = Integer.toHexString(bytes[k]);

                    if (hex.length() < 2) hex = "0" + hex;

                    builder.append(hex.substring(hex.length() - 2));
                }

                final String tmp = builder.toString();

                t = new StringBuilder();

                for (int k = 0; k < size; k += 2) {

                    t.append(tmp.substring(k, k + 2));

                    if (k < size - 2) {

                        t.append(":");
                    }
                }

                s = t.toString().toUpperCase();

            } catch (Throwable t) {

                Log.e(TAG, t.getMessage(), t);

                Log.w(TAG, "Specified ID was " + s);
            }
        }

        return s;
    }

    /**
     * The colon MAC address plus increment, as one 48-bit number: the bootloader of a device
     * advertises under the device's address plus 1.
     */
    public static String getIncrementedDeviceAddress(String mac, int increment) {

        // Masking to 48 bits makes the sum wrap: "00:11:22:33:44:FF" plus 1 gives
        // "00:11:22:33:45:00", and "FF:FF:FF:FF:FF:FF" plus 1 gives all zeros.
        final String hex = String.format("%012X", (Long.parseLong(mac.replace(":", ""), 16) + increment) & 0xFFFFFFFFFFFFL);

        final StringBuilder t = new StringBuilder();

        for (int k = 0; k < hex.length(); k += 2) {

            t.append(hex.substring(k, k + 2));

            if (k < hex.length() - 2) {

                t.append(":");
            }
        }

        return t.toString();
    }

    /**
     * Each part is parsed as base 16 and cast to byte, keeping its low eight bits, so "ff" becomes
     * -1; a non-hex part throws NumberFormatException.
     */
    static byte[] macify(final String mac) {

        final String[] macAddressParts = mac.split("\\:");

        final byte[] macAddressBytes = new byte[macAddressParts.length];

        for (int i = 0; i < macAddressParts.length; i++) {

            final int hex = Integer.valueOf(macAddressParts[i], 16);

            macAddressBytes[i] = (byte) hex;
        }

        return macAddressBytes;
    }
}
