/*
 * Holds one set of activity totals that cannot change. The constructor sets every field once, the
 * getters return them unchanged, and toString prints them as space-separated key=value pairs.
 */
package com.briratec.sdk;

import java.io.Serializable;

/**
 * The activity totals a device has counted: steps walking and running, stairs, active time,
 * distance and calories.
 */
public class BriratecActivityData implements Serializable {

    /**
     * Walking and running steps are kept apart, and no field holds their sum.
     */
    private final long walking;
    private final long running;
    private final long stairs;
    private final long activitySeconds;
    private final double distanceMiles;
    private final double calories;

    public BriratecActivityData(long walking, long running, long stairs, long activitySeconds,
                                double distanceMiles, double calories) {
        this.walking = walking;
        this.running = running;
        this.stairs = stairs;
        this.activitySeconds = activitySeconds;
        this.distanceMiles = distanceMiles;
        this.calories = calories;
    }

    public long getWalking() {
        return walking;
    }

    public long getRunning() {
        return running;
    }

    public long getStairs() {
        return stairs;
    }

    public long getActivitySeconds() {
        return activitySeconds;
    }

    public double getDistanceMiles() {
        return distanceMiles;
    }

    public double getCalories() {
        return calories;
    }

    @Override
    public String toString() {
        // Two labels are shorter than the getter names, so activitySeconds 90 and distanceMiles
        // 1.5 print as "seconds=90 miles=1.5".
        return "walking=" + walking + " running=" + running + " stairs=" + stairs
                + " seconds=" + activitySeconds + " miles=" + distanceMiles + " calories=" + calories;
    }
}
