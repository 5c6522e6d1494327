package com.briratec.app.android.features.journal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One journal log: a value of a journal type at a moment (epoch seconds).
 */
public class LogEntry {

    private final JournalType type;
    private final long epochSeconds;
    private final int value;

    public LogEntry(JournalType type, long epochSeconds, int value) {
        this.type = type;
        this.epochSeconds = epochSeconds;
        this.value = value;
    }

    /**
     * @param json an entry as the server lists it: {"timestamp": epoch seconds, "value": n}
     */
    public LogEntry(String json, JournalType type) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        this.type = type;
        // Throws JSONException when "timestamp" or "value" is missing or not a number.
        this.epochSeconds = jsonObject.getLong("timestamp");
        this.value = jsonObject.getInt("value");
    }

    public JournalType getType() {
        return type;
    }

    public long getEpochSeconds() {
        return epochSeconds;
    }

    public int getValue() {
        return value;
    }
}
