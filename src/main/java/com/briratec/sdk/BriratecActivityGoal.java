/*
 * Pairs one goal type with a number; both are fixed at construction.
 */
package com.briratec.sdk;

import java.io.Serializable;

/**
 * A daily goal the device shows progress against.
 */
public class BriratecActivityGoal implements Serializable {

    public enum GoalType {
        BRIRATEC_GOAL_TYPE_STEPS,
        BRIRATEC_GOAL_TYPE_DISTANCE,
        BRIRATEC_GOAL_TYPE_ACTIVE_TIME,
        BRIRATEC_GOAL_TYPE_CALORIES,
        BRIRATEC_GOAL_TYPE_STAIRS,
        BRIRATEC_GOAL_TYPE_SLEEP
    }

    private final GoalType type;
    /**
     * The value is a double for every goal type, so whole-number goals such as steps are stored as
     * doubles too.
     */
    private final double value;

    public BriratecActivityGoal(GoalType type, double value) {
        this.type = type;
        this.value = value;
    }

    public GoalType getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints the enum constant's name, for example "BRIRATEC_GOAL_TYPE_STEPS=10000.0".
        return type + "=" + value;
    }
}
