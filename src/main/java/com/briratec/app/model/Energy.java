package com.briratec.app.model;

import java.io.Serializable;

/**
 * MyLand energy. The device's activity creates it (one unit per walking step, running step and
 * stair), the game spends it, and what is left to spend is created plus earned minus consumed.
 * Today's created energy follows the device's day totals; at a new day it is banked, so energy
 * made on earlier days stays.
 */
public class Energy implements Serializable {

    private static final long serialVersionUID = 1L;

    private long bankedCreated;
    private long todayCreated;
    private long earned;
    private long consumed;

    /**
     * Takes the device's running totals for today, so calling it again with the same totals
     * changes nothing.
     */
    public void updatePebbleCreatedEnergy(int walking, int running, int stairs) {
        // Summed as long so the int totals cannot overflow: 6000 + 2000 + 40 gives 8040.
        todayCreated = (long) walking + running + stairs;
    }

    public void consumeEnergy(int amount) {
        consumed += amount;
    }

    /**
     * Keeps today's energy and starts counting the new day's from 0.
     */
    void newDay() {
        // Called twice in a row, the second call banks 0.
        bankedCreated += todayCreated;
        todayCreated = 0;
    }

    public long getCreated() {
        // With 20000 banked and 8040 today this gives 28040.
        return bankedCreated + todayCreated;
    }

    public long getEarned() {
        return earned;
    }

    public long getConsumed() {
        return consumed;
    }

    @Override
    public String toString() {
        return "Energy{created=" + getCreated() + ", earned=" + earned + ", consumed=" + consumed + "}";
    }
}
