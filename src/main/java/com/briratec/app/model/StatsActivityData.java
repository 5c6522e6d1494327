package com.briratec.app.model;

import org.json.JSONObject;

/**
 * Activity figures the stats endpoint sends, turned into ActivityData: personal bests and daily
 * averages.
 */
public class StatsActivityData extends ActivityData {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart because here steps need not equal walking plus running.
     */
    private final int stepCount;

    private StatsActivityData(ActivityData data, int stepCount) {
        // Only the counts are copied; the result has no activity date.
        super(data.getWalkCount(), data.getRunCount(), data.getStairCount(), data.getActivitySeconds(),
                data.getCalories(), data.getDistance());
        this.stepCount = stepCount;
    }

    /**
     * Personal bests. Every figure is the best ever reached on its own (bestIndividualMotions),
     * except steps: those are the steps of the best day (bestMotions), because the best walking
     * day and the best running day need not be the same day.
     */
    public static ActivityData createStatsActivityData(JSONObject bestMotions, JSONObject bestIndividualMotions) {
        ActivityData bestDay = new ActivityData(bestMotions);
        // Best walking 12000 and best running 5000 on different days give counts summing to 17000,
        // while steps are the best day's, say 14000.
        return new StatsActivityData(new ActivityData(bestIndividualMotions), bestDay.getStepCount());
    }

    /**
     * Daily averages: each total divided by the number of days; counts are cut to whole numbers.
     * With no days every average is 0.
     */
    public static ActivityData createAverageStatsActivityData(JSONObject totalMotions, int numDays) {
        // Int division by zero would throw, so no days gives an empty result.
        if (numDays <= 0) {
            return new ActivityData();
        }
        ActivityData total = new ActivityData(totalMotions);
        // Integer division cuts: 7003 walking steps over 7 days gives 1000. The result has no
        // date.
        return new ActivityData(total.getWalkCount() / numDays, total.getRunCount() / numDays,
                total.getStairCount() / numDays, total.getActivitySeconds() / numDays,
                total.getCalories() / numDays, total.getDistance() / numDays);
    }

    @Override
    public int getStepCount() {
        return stepCount;
    }
}
