package com.briratec.app.model;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * A timed challenge: reach something in one category before a deadline. The deadline is kept on
 * the elapsedRealtime clock, so changing the phone's time does not move it.
 */
public class Goal implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What a goal or an activity tile measures.
     */
    public enum Category {
        STEP,
        DISTANCE,
        STAIR,
        ACTIVITY_MINUTES,
        CALORIE,
        SLEEP
    }

    private final long goalId;
    private final Category category;
    private final long targetTime;
    private ActivityData initialActivityData;

    /**
     * @param durationSeconds time from now until the goal expires
     */
    public Goal(long goalId, Category category, long durationSeconds) {
        this.goalId = goalId;
        this.category = category;
        // Seconds to milliseconds: 3600 adds 3600000.
        this.targetTime = SystemClock.elapsedRealtime() + durationSeconds * 1000;
    }

    public long getGoalId() {
        return goalId;
    }

    /**
     * The deadline in SystemClock.elapsedRealtime() milliseconds.
     */
    public long getTargetTime() {
        return targetTime;
    }

    /**
     * Whole seconds left before the deadline, never below 0.
     */
    public long getSecRemaining() {
        // Integer division cuts, so 1999 ms left reads as 1; a passed deadline reads as 0.
        return Math.max(0, (targetTime - SystemClock.elapsedRealtime()) / 1000);
    }

    /**
     * The day's activity when the goal started; progress toward the goal is counted from it.
     */
    public void setInitialActivityData(ActivityData initialActivityData) {
        this.initialActivityData = initialActivityData;
    }

    @Override
    public String toString() {
        return "Goal{" + goalId + ", " + category + ", start=" + initialActivityData + "}";
    }
}
