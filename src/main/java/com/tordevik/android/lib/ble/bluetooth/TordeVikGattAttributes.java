/*
 * Holds GATT UUID strings as public constants, plus a static table that maps some of those UUIDs
 * to readable names. Callers compare against the constants when matching services, characteristics
 * and descriptors. They call lookup to get a label for any UUID, falling back to a default they
 * supply. The static initializer fills the table once and only lookup reads it afterwards, so
 * every lookup sees the complete table.
 */
package com.tordevik.android.lib.ble.bluetooth;

import java.util.HashMap;

public class TordeVikGattAttributes {
    /**
     * Keys are full 128-bit UUIDs in lowercase dashed form, and lookup matches strings exactly, so
     * an uppercase or short form of the same UUID misses and yields the default.
     */
    private static final HashMap<String, String> sAttributes = new HashMap<>();

    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

    public static final String TORDEVIK_CHARACTERISTIC_ID = "46697442-6173-6b21-576f-6f66576f6f66";
    public static final String TORDEVIK_SERVICE_ID = "46697442-6172-6b21-576f-6f66576f6f66";

    /**
     * The 16-bit ids are written in the full Bluetooth base-UUID form, so they can be compared as
     * strings in the same way as the full-length ids.
     */
    public static final String TORDEVIK_CHARACTERISTIC_ID_16_BIT = "0000ffa3-0000-1000-8000-00805f9b34fb";
    public static final String TORDEVIK_SCANNED_SERVICE_ID_16_BIT = "0000ffa0-0000-1000-8000-00805f9b34fb";

    /**
     * This scanned service id and the two 16-bit ids above are not entered in the name table, so
     * lookup returns the default for them.
     */
    public static final String TORDEVIK_SCANNED_SERVICE_ID = "6f66576f-6f66-576f-6b21-617274424669";

    static {
        // Sample Services.
        sAttributes.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        sAttributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // Sample Characteristics.
        sAttributes.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        // TordeVik Services.
        sAttributes.put("46697442-6173-6b21-576f-6f66576f6f66", "TordeVik Characteristic");
        sAttributes.put("46697442-6172-6b21-576f-6f66576f6f66", "TordeVik Service");
        // Descriptors.
        sAttributes.put("00002900-0000-1000-8000-00805f9b34fb", "Extended Properties");
        sAttributes.put("00002901-0000-1000-8000-00805f9b34fb", "User Description");
        sAttributes.put("00002902-0000-1000-8000-00805f9b34fb", "Characteristic Client Config");
        sAttributes.put("00002903-0000-1000-8000-00805f9b34fb", "Client Server Config");
        // Device information characteristics.
        sAttributes.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
        sAttributes.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
        sAttributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
        sAttributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name String");
        sAttributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    /**
     * These descriptor and device-information constants repeat keys that the static table names,
     * so each of them resolves to a label through lookup.
     */
    public static final String CHARACTERISTIC_EXTENDED_PROPS = "00002900-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_USER_DESCRIPTION = "00002901-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_SERVER_CONFIG = "00002903-0000-1000-8000-00805f9b34fb";

    public static final String MODEL_NUMBER_STRING = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER_STRING = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REV_STRING = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME_STRING = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME_STRING = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Look the provided uuid string up in this class attributes.
     *
     * @param uuid The uuid.
     * @param defaultName The default name to return if the uuid was not found.
     * @return The name value for the uuid or a default one.
     */
    public static String lookup(String uuid, String defaultName) {
        // HashMap.get returns null both for an absent key and for a null uuid, so either case
        // falls through to defaultName; a null defaultName makes the method return null.
        String name = sAttributes.get(uuid);
        return name == null ? defaultName : name;
    }

}
