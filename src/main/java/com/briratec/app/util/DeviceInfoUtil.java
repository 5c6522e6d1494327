package com.briratec.app.util;

import com.briratec.sdk.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device info report posted to the server.
 */
public class DeviceInfoUtil {

    /**
     * @param pebbleId       the device's name
     * @param manufacturerId the SDK's id of the device's manufacturer
     * @param vendorId       the SDK's id of the device's vendor
     * @return the report, or null when the info is missing or lacks its hardware or software
     * version
     */
    public static JSONObject buildDeviceInfoJSON(DeviceInfo info, String pebbleId, int manufacturerId, int vendorId)
            throws JSONException {
        // Only the two firmware versions are required.
        if (info == null || info.getMcuHW() == null || info.getMcuSW() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("device_serial", pebbleId);
        json.put("manufacturer_id", manufacturerId);
        json.put("vendor_id", vendorId);
        json.put("mcu_hw", info.getMcuHW());
        json.put("mcu_sw", info.getMcuSW());
        // A null radio version or other value leaves its key out, since JSONObject.put drops a
        // name whose value is null.
        json.put("radio_hw", info.getRadioHW());
        json.put("crc", info.getCrc());
        json.put("reset_count", info.getResetCount());
        json.put("battery", info.getBatteryPercent());
        return json;
    }
}
