package com.briratec.app.android.features.journal;

import android.content.Context;

import com.briratec.app.model.User;

/**
 * Lets the background service reach the JournalManager the main activity made, to refresh today's
 * journal values after a sync.
 */
public class JournalManagerInstance {

    /**
     * One instance for the whole process, shared by the activity and the service.
     */
    private static final JournalManagerInstance instance = new JournalManagerInstance();

    private JournalManager journalManager;

    public static JournalManagerInstance getInstance() {
        return instance;
    }

    public void setJournalManager(JournalManager journalManager) {
        // A later activity's manager replaces the earlier one.
        this.journalManager = journalManager;
    }

    /**
     * Has the manager fetch today's values again; does nothing while no main activity has made one
     * (no journal tile is listening then).
     */
    public void notifyDataSetChanged(Context context, User user) {
        if (journalManager != null) {
            journalManager.notifyDataSetChanged(context, user);
        }
    }
}
