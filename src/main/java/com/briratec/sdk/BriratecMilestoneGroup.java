package com.briratec.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The set of daily goals (milestones) sent to a device together. A negative value means the goal
 * is not set.
 */
public class BriratecMilestoneGroup {

    private final BriratecActivityGoal[] goals;

    /**
     * @param steps    steps per day
     * @param distance distance per day
     * @param time     active minutes per day
     * @param calories calories per day
     * @param stairs   stairs per day
     * @param sleep    hours of sleep per night
     */
    public BriratecMilestoneGroup(long steps, double distance, double time, double calories, long stairs, double sleep) {
        // The order follows GoalType, which is the order toArray promises.
        goals = new BriratecActivityGoal[]{
                new BriratecActivityGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS, steps),
                new BriratecActivityGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_DISTANCE, distance),
                new BriratecActivityGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_ACTIVE_TIME, time),
                new BriratecActivityGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_CALORIES, calories),
                new BriratecActivityGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STAIRS, stairs),
                new BriratecActivityGoal(BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_SLEEP, sleep)
        };
    }

    /**
     * @return the goal of the given type, or null when that goal is not set
     */
    public BriratecActivityGoal getGoal(BriratecActivityGoal.GoalType type) {
        for (BriratecActivityGoal goal : goals) {
            // Zero counts as set; only a negative value means unset.
            if (goal.getType() == type && goal.getValue() >= 0) {
                return goal;
            }
        }
        return null;
    }

    /**
     * @return the goals that are set, in GoalType order
     */
    public BriratecActivityGoal[] toArray() {
        List<BriratecActivityGoal> set = new ArrayList<>();
        for (BriratecActivityGoal goal : goals) {
            if (goal.getValue() >= 0) {
                set.add(goal);
            }
        }
        // The result is empty when no goal is set.
        return set.toArray(new BriratecActivityGoal[0]);
    }
}
