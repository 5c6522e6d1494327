package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The device alarms, one row each, keyed by the alarm's index. Two flags per row say whether the
 * server and the device have the row's latest state; a row is sent again while its flag is 0.
 * Every method touches the database, so callers run them off the main thread.
 */
public class AlarmTable {

    static final String TABLE = "alarms";
    static final String COLUMN_INDEX = "alarm_index";
    static final String COLUMN_HOUR = "hour";
    static final String COLUMN_MINUTE = "minute";
    static final String COLUMN_REPEAT_DAYS = "repeat_days";
    static final String COLUMN_MESSAGE = "message";
    static final String COLUMN_ON = "is_on";
    static final String COLUMN_DELETED = "deleted";
    static final String COLUMN_SYNCED_TO_SERVER = "synced_to_server";
    static final String COLUMN_SYNCED_TO_DEVICE = "synced_to_device";
    static final String COLUMN_EPOCH = "epoch";

    /**
     * INTEGER PRIMARY KEY makes alarm_index the SQLite rowid. An insert without it therefore gets
     * a fresh index, and the row id returned equals the index.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + COLUMN_INDEX + " INTEGER PRIMARY KEY, "
            + COLUMN_HOUR + " INTEGER NOT NULL, "
            + COLUMN_MINUTE + " INTEGER NOT NULL, "
            + COLUMN_REPEAT_DAYS + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_MESSAGE + " TEXT, "
            + COLUMN_ON + " INTEGER NOT NULL DEFAULT 1, "
            + COLUMN_DELETED + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_SYNCED_TO_SERVER + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_SYNCED_TO_DEVICE + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_EPOCH + " INTEGER NOT NULL DEFAULT 0)";

    private static SQLiteDatabase db(Context context) {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private static String[] whereIndex(Alarm alarm) {
        return new String[] {String.valueOf(alarm.getIndex())};
    }

    private static ContentValues toValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_HOUR, alarm.getHour());
        values.put(COLUMN_MINUTE, alarm.getMinute());
        values.put(COLUMN_REPEAT_DAYS, alarm.getRepeatDays());
        values.put(COLUMN_MESSAGE, alarm.getMessage());
        // SQLite stores booleans as 1 and 0, which is why the flag queries compare against "0" and
        // "1".
        values.put(COLUMN_ON, alarm.isOn());
        values.put(COLUMN_DELETED, alarm.isDeleted());
        values.put(COLUMN_SYNCED_TO_SERVER, alarm.isSyncedToServer());
        values.put(COLUMN_SYNCED_TO_DEVICE, alarm.isSyncedToDevice());
        values.put(COLUMN_EPOCH, alarm.getEpoch());
        return values;
    }

    private static Alarm fromCursor(Cursor cursor) {
        Alarm alarm = new Alarm();
        alarm.setIndex(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INDEX)));
        alarm.setHour(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_HOUR)));
        alarm.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MINUTE)));
        alarm.setRepeatDays(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REPEAT_DAYS)));
        alarm.setMessage(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE)));
        alarm.setOn(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ON)) != 0);
        alarm.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DELETED)) != 0);
        alarm.setSyncedToServer(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNCED_TO_SERVER)) != 0);
        alarm.setSyncedToDevice(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNCED_TO_DEVICE)) != 0);
        alarm.setEpoch(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_EPOCH)));
        return alarm;
    }

    /**
     * Stores the alarm with the sync flags it carries. An alarm without an index (-1) gets the next
     * free one, which is set on it.
     */
    public static void addNewAlarm(Context context, Alarm alarm) {
        ContentValues values = toValues(alarm);
        // An index of 0 or more is written as given, and one already in use makes insertOrThrow
        // throw. An index of -1 is left out so SQLite picks one.
        if (alarm.getIndex() >= 0) {
            values.put(COLUMN_INDEX, alarm.getIndex());
        }
        long rowId = db(context).insertOrThrow(TABLE, null, values);
        // Because the row id is the index, an alarm stored with a given index keeps that same
        // value here.
        alarm.setIndex((int) rowId);
    }

    /**
     * Saves a change the user made (time, days, message, switch or deletion): the server and the
     * device no longer have this alarm's latest state.
     */
    public static void updateAlarm(Context context, Alarm alarm) {
        // The flags are cleared on the object as well as the row, so the caller's copy matches
        // what is stored.
        alarm.setSyncedToServer(false);
        alarm.setSyncedToDevice(false);
        // No row has this index, so nothing is written and no row is added.
        db(context).update(TABLE, toValues(alarm), COLUMN_INDEX + " = ?", whereIndex(alarm));
    }

    /**
     * Every alarm, deleted ones included, in index order.
     */
    public static List<Alarm> getAllAlarms(Context context) {
        List<Alarm> alarms = new ArrayList<>();
        Cursor cursor = db(context).query(TABLE, null, null, null, null, null, COLUMN_INDEX);
        try {
            while (cursor.moveToNext()) {
                alarms.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return alarms;
    }

    public static void removeAllAlarms(Context context) {
        // Every row goes, including deletions and changes that neither the server nor the device
        // has yet.
        db(context).delete(TABLE, null, null);
    }

    public static boolean needsSyncToServer(Context context) {
        // The "0" is bound as text, and the column's INTEGER affinity makes it equal the stored 0.
        return DatabaseUtils.queryNumEntries(db(context), TABLE, COLUMN_SYNCED_TO_SERVER + " = ?", new String[] {"0"}) > 0;
    }

    public static boolean needsSyncToDevice(Context context) {
        return DatabaseUtils.queryNumEntries(db(context), TABLE, COLUMN_SYNCED_TO_DEVICE + " = ?", new String[] {"0"}) > 0;
    }

    /**
     * Stores the alarm's server flag and nothing else.
     */
    public static void setAlarmSyncedToServer(Context context, Alarm alarm) {
        ContentValues values = new ContentValues();
        // Only this column is written. The time, days and device flag keep whatever was stored
        // since the alarm was read.
        values.put(COLUMN_SYNCED_TO_SERVER, alarm.isSyncedToServer());
        db(context).update(TABLE, values, COLUMN_INDEX + " = ?", whereIndex(alarm));
    }

    /**
     * Stores the alarm's device flag and nothing else.
     */
    public static void setAlarmSyncedToDevice(Context context, Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SYNCED_TO_DEVICE, alarm.isSyncedToDevice());
        db(context).update(TABLE, values, COLUMN_INDEX + " = ?", whereIndex(alarm));
    }

    /**
     * Stores the alarm as it was sent to the device, with the epoch it was set to ring at.
     */
    public static void setAlarmAndEpoch(Context context, Alarm alarm) {
        // Unlike updateAlarm, this writes both flags exactly as the alarm carries them.
        db(context).update(TABLE, toValues(alarm), COLUMN_INDEX + " = ?", whereIndex(alarm));
    }

    /**
     * Drops deleted alarms once both the server and the device have the deletion, and switches off
     * one-time alarms whose ring time has passed (the device has rung them; the server still has
     * to learn they are off).
     */
    public static void clean(Context context) {
        SQLiteDatabase db = db(context);
        // A deleted row is kept while either side still lacks the deletion. That way it is still
        // there to be sent.
        db.delete(TABLE, COLUMN_DELETED + " = ? AND " + COLUMN_SYNCED_TO_SERVER + " = ? AND " + COLUMN_SYNCED_TO_DEVICE + " = ?",
                new String[] {"1", "1", "1"});

        // Epochs are stored in seconds, for example 90500 ms becomes 90 s.
        long nowSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put(COLUMN_ON, false);
        values.put(COLUMN_EPOCH, 0);
        values.put(COLUMN_SYNCED_TO_SERVER, false);
        // Epoch 0 means no ring time, so those alarms are skipped. Resetting epoch to 0 keeps a
        // switched-off alarm from matching again, and the device flag is left as it is.
        db.update(TABLE, values, COLUMN_ON + " = ? AND " + COLUMN_EPOCH + " > ? AND " + COLUMN_EPOCH + " < ?",
                new String[] {"1", "0", String.valueOf(nowSeconds)});
    }
}
