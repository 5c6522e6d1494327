package com.briratec.sdk.datatypes;

/**
 * The vendor a device was made for, with the id the SDK reports for it.
 */
public enum BriratecVendor {
    VENDOR_UNKNOWN(-1, "unknown"),
    VENDOR_BRIRATEC(0, "briratec"),
    VENDOR_SBW(1, "sbw"),
    VENDOR_ACER(2, "acer"),
    VENDOR_TOFASCO(3, "tofasco"),
    VENDOR_WALGREENS(4, "walgreens"),
    VENDOR_ACTIV(5, "activ"),
    VENDOR_GENERIC(6, "generic"),
    VENDOR_PFIZER(7, "pfizer"),
    /**
     * Ids are explicit, not ordinals. Named vendors use 0 to 7, and NONE uses 0xFFFF (65535).
     */
    VENDOR_NONE(0xFFFF, "none");

    private final int id;
    private final String vendorName;

    BriratecVendor(int id, String vendorName) {
        this.id = id;
        this.vendorName = vendorName;
    }

    public int getId() {
        return id;
    }

    public String getVendorName() {
        return vendorName;
    }
}
