package com.briratec.sdk;

/**
 * One activity record kept on the device: the day's running activity totals at a moment (UTC).
 */
public class BriratecCumulativeActivityData {

    /**
     * This is a UTC time, not the device's local time.
     */
    private final BriratecDateTime utc;
    /**
     * The totals are cumulative for the day, so the activity between two records is their
     * difference.
     */
    private final BriratecActivityData activityData;

    public BriratecCumulativeActivityData(BriratecDateTime utc, BriratecActivityData activityData) {
        this.utc = utc;
        this.activityData = activityData;
    }

    public BriratecDateTime getUtc() {
        return utc;
    }

    public BriratecActivityData getActivityData() {
        return activityData;
    }

    @Override
    public String toString() {
        return utc + ": " + activityData;
    }
}
