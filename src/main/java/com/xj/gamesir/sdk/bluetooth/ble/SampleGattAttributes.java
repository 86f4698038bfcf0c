/*
 * Holds the pads' GATT UUID strings and a table that gives each of the eight a readable label.
 * Matching is by exact string against the lowercase form UUID.toString() gives, so any new
 * constant must also be lowercase, or its matches and lookups fail.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import java.util.HashMap;

/**
 * GATT service and characteristic UUIDs of the pads, in the lowercase form UUID.toString() gives.
 * All lie under one base, 7a5exxxx-0000-4000-8000-000000000000.
 */
public class SampleGattAttributes {
    /**
     * The first service (0001) holds characteristics 0002 to 0005, and the second service (0101)
     * holds 0102 and 0103.
     */
    public static final String GAMESIR_BLE_SERVICE_UUID_STR = "7a5e0001-0000-4000-8000-000000000000";
    public static final String GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR = "7a5e0002-0000-4000-8000-000000000000";
    public static final String GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR = "7a5e0003-0000-4000-8000-000000000000";
    public static final String GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR = "7a5e0004-0000-4000-8000-000000000000";
    public static final String GAMESIR_BLE_G5_CHARACTERISTICS_HANDLE_UUID_STR = "7a5e0005-0000-4000-8000-000000000000";
    public static final String CHIJISQ_BLE_SERVICE_UUID_STR = "7a5e0101-0000-4000-8000-000000000000";
    public static final String CHIJISQ_1_BLE_CHARACTERISTICS_HANDLE_UUID_STR = "7a5e0102-0000-4000-8000-000000000000";
    public static final String CHIJISQ_2_BLE_CHARACTERISTICS_HANDLE_UUID_STR = "7a5e0103-0000-4000-8000-000000000000";

    /**
     * The table is filled only by the static block below and is never written afterwards, so
     * lookups only read it.
     */
    private static final HashMap<String, String> names = new HashMap<String, String>();

    static {
        names.put(GAMESIR_BLE_SERVICE_UUID_STR, "gamepad service");
        names.put(GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, "handle");
        names.put(GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR, "device info / command");
        names.put(GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR, "encoded report");
        names.put(GAMESIR_BLE_G5_CHARACTERISTICS_HANDLE_UUID_STR, "G5 touch report");
        names.put(CHIJISQ_BLE_SERVICE_UUID_STR, "second service");
        names.put(CHIJISQ_1_BLE_CHARACTERISTICS_HANDLE_UUID_STR, "second service mode");
        names.put(CHIJISQ_2_BLE_CHARACTERISTICS_HANDLE_UUID_STR, "second service report");
    }

    /** The name of a known UUID, or defaultName. */
    public static String lookup(String uuid, String defaultName) {
        // An uppercase UUID or one not in the table returns defaultName; for example,
        // lookup("7A5E0001-0000-4000-8000-000000000000", "unknown") gives "unknown".
        String name = names.get(uuid);
        return name == null ? defaultName : name;
    }
}
