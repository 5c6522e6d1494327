/*
 * Holds the device info as set in the constructor. Every field is final except battery, which
 * setBattery overwrites in place.
 */
package com.briratec.sdk;

import java.io.Serializable;

/**
 * The device info file a device reports after connecting: the registered user, hardware and
 * software versions, firmware CRC, reset count and battery level (percent).
 */
public class DeviceInfo implements Serializable {

    private final String userID;
    private final String mcuHW;
    private final String mcuSW;
    private final String radioHW;
    /**
     * The firmware CRC is kept as the String it was given, not as a number.
     */
    private final String crc;
    private final int resetCount;
    /**
     * Not final, unlike the other fields, so the level can be updated on an existing object.
     */
    private int battery;

    public DeviceInfo(String userID, String mcuHW, String mcuSW, String radioHW, String crc, int resetCount, int battery) {
        this.userID = userID;
        this.mcuHW = mcuHW;
        this.mcuSW = mcuSW;
        this.radioHW = radioHW;
        this.crc = crc;
        this.resetCount = resetCount;
        this.battery = battery;
    }

    public String getUserID() {
        return userID;
    }

    public String getMcuHW() {
        return mcuHW;
    }

    public String getMcuSW() {
        return mcuSW;
    }

    public String getRadioHW() {
        return radioHW;
    }

    public String getCrc() {
        return crc;
    }

    public int getResetCount() {
        return resetCount;
    }

    /**
     * Returns the value last given by the constructor or setBattery; neither checks the 0 to 100
     * range.
     */
    public int getBatteryPercent() {
        return battery;
    }

    /**
     * Changes this object in place, so every holder of a reference to it sees the new level.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }
}
