package com.briratec.sdk.datatypes;

/**
 * The manufacturer that built a device, with the id the SDK reports for it.
 */
public enum BriratecManufacturer {
    MANUFACTURER_UNKNOWN(-1, "unknown"),
    MANUFACTURER_YF(0, "yf"),
    /**
     * Reported ids are these explicit values, not ordinals, so the constants may be reordered.
     * NONE is 0xFF (255).
     */
    MANUFACTURER_NONE(0xFF, "none");

    private final int id;
    private final String manufacturerName;

    BriratecManufacturer(int id, String manufacturerName) {
        this.id = id;
        this.manufacturerName = manufacturerName;
    }

    public int getId() {
        return id;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }
}
