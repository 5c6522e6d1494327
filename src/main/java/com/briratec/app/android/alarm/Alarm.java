package com.briratec.app.android.alarm;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vibrating alarm of the device. It rings at hour:minute, either on the days it repeats on or,
 * with no repeat days, once. Each alarm also records whether the server and the device have its
 * latest state, and for a one-time alarm the epoch second it was set to ring at.
 * <p>
 * The server's form is {"Hour": 7, "Minute": 30, "RepeatDays": [2, 3], "Message": "text",
 * "Enabled": true}, with days numbered as Calendar's (1 Sunday to 7 Saturday).
 */
public class Alarm {

    private int index = -1;
    private int hour;
    private int minute;
    /** Bit (day - 1) is set for each Calendar day of the week the alarm repeats on. */
    private int repeatDays;
    private String message;
    private boolean on;
    private boolean deleted;
    private boolean syncedToServer;
    private boolean syncedToDevice;
    private long epoch;

    public Alarm() {
    }

    public Alarm(JSONObject json) throws JSONException {
        hour = json.getInt("Hour");
        minute = json.getInt("Minute");
        // Message and Enabled may be absent: an empty message and a switched-on alarm are then
        // assumed.
        message = json.optString("Message", "");
        on = json.optBoolean("Enabled", true);
        // Without RepeatDays, or with an empty list, no bit is set and the alarm rings once.
        JSONArray days = json.optJSONArray("RepeatDays");
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                // Each entry must be a Calendar day, 1 to 7; a repeated day just sets the same bit
                // again.
                setRepeatingOn(days.getInt(i), true);
            }
        }
    }

    /**
     * The server's form; the sync flags, index and epoch stay on the phone.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Hour", hour);
        json.put("Minute", minute);
        JSONArray days = new JSONArray();
        // Days go out in Calendar order: bits 0b100110 give [2, 3, 6].
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (isRepeatingOn(day)) {
                days.put(day);
            }
        }
        json.put("RepeatDays", days);
        json.put("Message", message);
        json.put("Enabled", on);
        return json;
    }

    /**
     * The alarm's key in the alarm table; -1 until it is stored.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * @param calendarDay Calendar.SUNDAY to Calendar.SATURDAY
     */
    public boolean isRepeatingOn(int calendarDay) {
        // Monday (2) is bit 1, mask 0b10; Saturday (7) is bit 6, mask 0b1000000.
        return (repeatDays & (1 << (calendarDay - 1))) != 0;
    }

    public void setRepeatingOn(int calendarDay, boolean repeating) {
        if (repeating) {
            repeatDays |= 1 << (calendarDay - 1);
        } else {
            // Clears only this day's bit; the other days are kept.
            repeatDays &= ~(1 << (calendarDay - 1));
        }
    }

    /**
     * The repeat days as bits: bit (day - 1) for each Calendar day, so 0 means a one-time alarm.
     */
    public int getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(int repeatDays) {
        this.repeatDays = repeatDays;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A deleted alarm is never on, so it is not sent to the device.
     */
    public boolean isOn() {
        return on && !deleted;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * A deleted alarm stays in the table until the server and the device both have the deletion.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSyncedToServer() {
        return syncedToServer;
    }

    public void setSyncedToServer(boolean syncedToServer) {
        this.syncedToServer = syncedToServer;
    }

    public boolean isSyncedToDevice() {
        return syncedToDevice;
    }

    public void setSyncedToDevice(boolean syncedToDevice) {
        this.syncedToDevice = syncedToDevice;
    }

    /**
     * For a one-time alarm, the epoch second it rings at; 0 for a repeating alarm.
     */
    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    @Override
    public String toString() {
        // The days print as bits, so Monday and Tuesday show as "110".
        return "Alarm{" + index + " " + hour + ":" + minute + " days=" + Integer.toBinaryString(repeatDays) + " on=" + on
                + " deleted=" + deleted + " server=" + syncedToServer + " device=" + syncedToDevice + "}";
    }
}
