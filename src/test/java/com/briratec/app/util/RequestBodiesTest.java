/*
 * Checks request bodies the app builds for the server. The streamed activity puts the day under
 * motion keys that read back into an equal ActivityData, next to created and consumed energy. The
 * device report carries serial, firmware, vendor and battery, or is null when info or the firmware
 * version is missing. A profile body holds only the changed fields, or all four when built from
 * values.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.sdk.DeviceInfo;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class RequestBodiesTest {

    @Test
    public void streamedActivityUsesTheServersMotionKeys() throws Exception {
        ActivityData day = new ActivityData(3000, 500, 12, 5400, 210.5, 2.75);
        day.setActivityDate("2015-07-04");
        Energy energy = new Energy();
        // Created energy here sums the three counts: 3000 + 500 + 12 = 3512, which is the value
        // checked below.
        energy.updatePebbleCreatedEnergy(3000, 500, 12);
        energy.consumeEnergy(100);

        JSONObject body = StreamingActivityUtil.makeStreamingDataJson(day, energy);

        // read back the way motions from the server are read
        ActivityData readBack = new ActivityData(body.getJSONObject("motions"));
        // Compared through toString, so every field it prints has to survive the trip through the
        // body.
        assertEquals(day.toString(), readBack.toString());
        assertEquals(3512, body.getJSONObject("energy").getLong("created"));
        assertEquals(100, body.getJSONObject("energy").getLong("consumed"));
    }

    @Test
    public void deviceInfoReportNeedsBothVersions() throws Exception {
        // The third argument is the firmware version that the report sends as mcu_sw, and the last
        // is the battery percent.
        DeviceInfo info = new DeviceInfo("42", "hw1", "2.2", "r1", "ab12", 3, 80);
        JSONObject report = DeviceInfoUtil.buildDeviceInfoJSON(info, "H3CB6EDA18BD325F632E", 0, 2);
        assertEquals("H3CB6EDA18BD325F632E", report.getString("device_serial"));
        assertEquals("2.2", report.getString("mcu_sw"));
        // The last argument of buildDeviceInfoJSON becomes vendor_id.
        assertEquals(2, report.getInt("vendor_id"));
        assertEquals(80, report.getInt("battery"));

        assertNull(DeviceInfoUtil.buildDeviceInfoJSON(null, "H3CB6EDA18BD325F632E", 0, 2));
        // Leaving only that version null is enough to get no report.
        assertNull(DeviceInfoUtil.buildDeviceInfoJSON(new DeviceInfo("42", "hw1", null, "r1", "ab12", 3, 80), "x", 0, 2));
    }

    @Test
    public void profileBodiesHoldOnlyWhatChanged() throws Exception {
        // Only the two changed keys go in, so the profile object has length 2 and no height.
        HashMap<Object, Object> changes = new HashMap<Object, Object>();
        changes.put("weight", 61.5);
        changes.put("units", 1);
        JSONObject profile = new JSONObject(HttpRequestUtil.constructProfile(changes)).getJSONObject("profile");
        assertEquals(2, profile.length());
        assertEquals(61.5, profile.getDouble("weight"), 0);
        assertFalse(profile.has("height"));

        // Built from four values in the order height, a second value, stride length and units;
        // height, stride and units are asserted.
        JSONObject full = new JSONObject(HttpRequestUtil.constructProfile(180, 75, 74, 0)).getJSONObject("profile");
        assertEquals(180, full.getDouble("height"), 0);
        assertEquals(74, full.getDouble("strideLength"), 0);
        assertEquals(0, full.getInt("units"));
    }
}
