package com.briratec.app.model;

import com.briratec.sdk.BriratecActivityData;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One set of activity counts: walking and running steps, stairs, active seconds, calories and
 * distance, with the date (DateUtil's current-date text) they belong to. Steps are walking plus
 * running.
 * <p>
 * The server sends these as a "motions" object with the keys walkCount, runCount, stairCount,
 * activitySeconds, calories, distance and activityDate; a missing key reads as 0 (or no date).
 */
public class ActivityData implements Serializable {

    /**
     * Fixed so stored objects still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private int walkCount;
    private int runCount;
    private int stairCount;
    private double activitySeconds;
    private double calories;
    private double distance;
    private String activityDate;

    public ActivityData() {
    }

    public ActivityData(int walkCount, int runCount, int stairCount, double activitySeconds, double calories, double distance) {
        setActivityData(walkCount, runCount, stairCount, activitySeconds, calories, distance);
    }

    public ActivityData(JSONObject motions) {
        // optInt gives 0 for a missing or non-numeric key, matching the 0 default given to
        // optDouble.
        this(motions.optInt("walkCount"), motions.optInt("runCount"), motions.optInt("stairCount"),
                motions.optDouble("activitySeconds", 0), motions.optDouble("calories", 0), motions.optDouble("distance", 0));
        // isNull is true for both a missing key and an explicit JSON null, so neither becomes
        // text.
        activityDate = motions.isNull("activityDate") ? null : motions.optString("activityDate");
    }

    /**
     * Replaces every count at once; the device reports running totals for the day, not increments.
     */
    public void setActivityData(int walkCount, int runCount, int stairCount, double activitySeconds, double calories, double distance) {
        this.walkCount = walkCount;
        this.runCount = runCount;
        this.stairCount = stairCount;
        this.activitySeconds = activitySeconds;
        this.calories = calories;
        this.distance = distance;
    }

    public int getStepCount() {
        // Stairs are not steps: 4000 walking and 1500 running give 5500.
        return walkCount + runCount;
    }

    public int getWalkCount() {
        return walkCount;
    }

    public int getRunCount() {
        return runCount;
    }

    public int getStairCount() {
        return stairCount;
    }

    public double getActivitySeconds() {
        return activitySeconds;
    }

    public double getCalories() {
        return calories;
    }

    public double getDistance() {
        return distance;
    }

    public String getActivityDate() {
        return activityDate;
    }

    public void setActivityDate(String activityDate) {
        this.activityDate = activityDate;
    }

    /**
     * The counts in the device SDK's form, handed to the device as its starting point when it
     * connects.
     */
    public BriratecActivityData toSdkActivityData() {
        // Seconds are cut to whole seconds (90.8 becomes 90), and the SDK takes distance before
        // calories, the reverse of this class's order.
        return new BriratecActivityData(walkCount, runCount, stairCount, (long) activitySeconds, distance, calories);
    }

    @Override
    public String toString() {
        return "ActivityData{date=" + activityDate + ", walk=" + walkCount + ", run=" + runCount + ", stairs=" + stairCount
                + ", seconds=" + activitySeconds + ", calories=" + calories + ", distance=" + distance + "}";
    }
}
