package com.briratec.app.model;

import com.briratec.app.util.DateUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A user's activity state: today's activity (always present), the figures from the stats
 * endpoint (weekly, all-time, personal bests, daily average; absent until loaded) and the MyLand
 * energy.
 */
public class Motion implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ActivityType {
        ACTIVITY_TYPE_DAILY,
        ACTIVITY_TYPE_WEEKLY,
        ACTIVITY_TYPE_ALLTIME,
        ACTIVITY_TYPE_PERSONALBEST,
        ACTIVITY_TYPE_PERSONALBEST_WEEKLY,
        ACTIVITY_TYPE_DAILYAVERAGE
    }

    private final HashMap<ActivityType, ActivityData> activityData = new HashMap<ActivityType, ActivityData>();
    private Energy energyData = new Energy();

    public Motion() {
        // Put at construction so the daily entry is present on a new Motion.
        activityData.put(ActivityType.ACTIVITY_TYPE_DAILY, newDailyData());
    }

    private static ActivityData newDailyData() {
        ActivityData daily = new ActivityData();
        daily.setActivityDate(DateUtil.getCurrentDateAsString());
        return daily;
    }

    /**
     * Starts today with empty activity dated today and banks the energy made so far.
     */
    public void newDay() {
        // Replaced rather than cleared, so anyone holding the old day's object keeps its counts.
        activityData.put(ActivityType.ACTIVITY_TYPE_DAILY, newDailyData());
        // Banked in the same call so energy made on the day just ended is kept.
        energyData.newDay();
    }

    /**
     * Null for a type that was never set (every type but ACTIVITY_TYPE_DAILY starts unset).
     */
    public ActivityData getActivityData(ActivityType type) {
        return activityData.get(type);
    }

    public void setActivityData(ActivityData data, ActivityType type) {
        // Storing null here makes getActivityData return null for that type, ACTIVITY_TYPE_DAILY
        // included.
        activityData.put(type, data);
    }

    public Energy getEnergyData() {
        return energyData;
    }

    public void setEnergyData(Energy energyData) {
        this.energyData = energyData;
    }

    @Override
    public String toString() {
        return "Motion{" + activityData + ", " + energyData + "}";
    }
}
