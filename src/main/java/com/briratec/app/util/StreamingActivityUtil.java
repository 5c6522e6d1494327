package com.briratec.app.util;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body of the activity update posted while the device streams the day's counts.
 */
public class StreamingActivityUtil {

    /**
     * @return {"motions": {walkCount, runCount, stairCount, activitySeconds, calories, distance,
     * activityDate}, "energy": {created, earned, consumed}}; the motions keys are the ones the
     * server's motions objects use
     */
    public static JSONObject makeStreamingDataJson(ActivityData activityData, Energy energy) throws JSONException {
        // These key names must match what the server reads; renaming one drops that value on the
        // server side.
        JSONObject motions = new JSONObject();
        motions.put("walkCount", activityData.getWalkCount());
        motions.put("runCount", activityData.getRunCount());
        motions.put("stairCount", activityData.getStairCount());
        motions.put("activitySeconds", activityData.getActivitySeconds());
        motions.put("calories", activityData.getCalories());
        motions.put("distance", activityData.getDistance());
        motions.put("activityDate", activityData.getActivityDate());

        JSONObject energyJson = new JSONObject();
        energyJson.put("created", energy.getCreated());
        energyJson.put("earned", energy.getEarned());
        energyJson.put("consumed", energy.getConsumed());

        // A NaN or infinite number makes put throw JSONException, which the caller receives.
        JSONObject json = new JSONObject();
        json.put("motions", motions);
        // Both objects are nested under fixed top-level keys, so the body always has exactly
        // motions and energy.
        json.put("energy", energyJson);
        return json;
    }
}
