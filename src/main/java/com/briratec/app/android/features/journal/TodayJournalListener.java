package com.briratec.app.android.features.journal;

/**
 * Hears today's value of one journal type from the JournalManager.
 */
public interface TodayJournalListener {

    /**
     * The journal type this listener wants values of.
     */
    JournalType getType();

    /**
     * @param value today's value, or JournalManager.NO_DATA when nothing is logged today
     */
    void onNewValueAvailable(int value);
}
