package com.briratec.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's gems. Every add or remove changes the count at once and is also kept as a change
 * not yet sent to the server. The get_gems answer is {"gems": total}; the post_gems body is
 * {"transactions": [{"type": "MYLAND", "amount": 5}, {"type": "MYLAND", "amount": -3}]}.
 */
public class GemsData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Where a gem change comes from.
     */
    public enum Type {
        MYLAND
    }

    private static class Change implements Serializable {
        private static final long serialVersionUID = 1L;
        final Type type;
        final int amount;

        Change(Type type, int amount) {
            this.type = type;
            this.amount = amount;
        }
    }

    private int gems;
    private final ArrayList<Change> unsynced = new ArrayList<Change>();
    /** How many of the unsynced changes the last getSyncData body held. */
    private int sentCount;

    public int getGems() {
        return gems;
    }

    public void addGems(int amount, Type type) {
        gems += amount;
        unsynced.add(new Change(type, amount));
    }

    public void removeGems(int amount, Type type) {
        gems -= amount;
        // Removals are kept as negative amounts, so the sum of all changes is the net change.
        unsynced.add(new Change(type, -amount));
    }

    /**
     * Takes the server's total from a get_gems answer. Changes not sent yet are not in that total,
     * so they are added on top. Returns false, leaving the count as it was, when the answer cannot
     * be read.
     */
    public boolean updateGems(String responseBody) {
        try {
            // Missing, non-numeric or unreadable text throws before gems is touched.
            int serverGems = new JSONObject(responseBody).getInt("gems");
            // Server 40 with unsent +5 and -3 gives 42.
            for (Change change : unsynced) {
                serverGems += change.amount;
            }
            gems = serverGems;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean needsSync() {
        return !unsynced.isEmpty();
    }

    /**
     * The post_gems body with every change not sent yet.
     */
    public JSONObject getSyncData() {
        // Remembered so changes added after this body was built are not cleared when its post
        // succeeds.
        sentCount = unsynced.size();
        JSONObject data = new JSONObject();
        JSONArray transactions = new JSONArray();
        try {
            for (Change change : unsynced) {
                JSONObject transaction = new JSONObject();
                // The enum name is sent as is, so renaming a constant changes what the server
                // receives.
                transaction.put("type", change.type.name());
                transaction.put("amount", change.amount);
                transactions.put(transaction);
            }
            data.put("transactions", transactions);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which ints never are
        }
        return data;
    }

    /**
     * After a post: on success the changes that body held are done with, while changes made since
     * wait for the next post; on failure everything stays for the next post.
     */
    public void gemsSynced(boolean success) {
        if (success) {
            // With 2 sent and 1 added since, the first 2 go and 1 stays; min keeps the range
            // inside the list.
            unsynced.subList(0, Math.min(sentCount, unsynced.size())).clear();
        }
        // Reset so a second report without a new body clears nothing.
        sentCount = 0;
    }
}
