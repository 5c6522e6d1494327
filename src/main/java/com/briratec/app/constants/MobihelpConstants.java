package com.briratec.app.constants;

/**
 * Keys of the custom data that is attached to support requests.
 */
public enum MobihelpConstants {

    /**
     * The value, not the constant's name, is the key that appears in the request.
     */
    FIRMWARE_VERSION("Firmware Version"),
    BATTERY_LEVEL("Battery Level");

    private final String value;

    MobihelpConstants(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
