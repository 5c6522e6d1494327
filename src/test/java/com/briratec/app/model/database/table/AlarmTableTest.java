/*
 * Exercises AlarmTable's sync bookkeeping, in which each stored alarm carries one flag for the
 * server and one for the device, and the table reports whether any row still needs either. One
 * test walks an alarm through pull, device sync, edit, push, add and remove all. Another shows
 * what clean drops or switches off. The last compares the JSON sent to the server with what is
 * parsed back from it.
 */
package com.briratec.app.model.database.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briratec.app.android.alarm.Alarm;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmTableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an enabled alarm at the given time with message wake; sync flags, epoch and repeat
     * days keep whatever a new Alarm starts with.
     */
    private static Alarm alarm(int hour, int minute) {
        Alarm alarm = new Alarm();
        alarm.setHour(hour);
        alarm.setMinute(minute);
        alarm.setMessage("wake");
        alarm.setOn(true);
        return alarm;
    }

    /**
     * Epochs here are in seconds, so the clock is converted from milliseconds, e.g.
     * 1,700,000,000,000 ms gives 1,700,000,000.
     */
    private static long nowSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    @Test
    public void syncFlagsFollowPullEditAndMarkSynced() throws Exception {
        // an alarm pulled from the server: the server has it, the device does not yet
        Alarm pulled = new Alarm(new JSONObject("{\"Hour\":7,\"Minute\":30,\"RepeatDays\":[2,6],\"Message\":\"run\",\"Enabled\":true}"));
        // Index 0 is set by hand here; a later addNewAlarm assigns the next free index, 1, on its
        // own.
        pulled.setIndex(0);
        pulled.setSyncedToServer(true);
        AlarmTable.addNewAlarm(context, pulled);
        assertFalse(AlarmTable.needsSyncToServer(context));
        assertTrue(AlarmTable.needsSyncToDevice(context));

        Alarm stored = AlarmTable.getAllAlarms(context).get(0);
        assertEquals(7, stored.getHour());
        assertEquals(30, stored.getMinute());
        // RepeatDays [2,6] come out as Monday and Friday in Calendar's numbering, where Sunday is
        // 1, so Sunday stays off.
        assertTrue(stored.isRepeatingOn(Calendar.MONDAY) && stored.isRepeatingOn(Calendar.FRIDAY));
        assertFalse(stored.isRepeatingOn(Calendar.SUNDAY));
        assertEquals("run", stored.getMessage());

        stored.setSyncedToDevice(true);
        // Setting the flag on the object alone does not change the table; this call writes it to
        // the row.
        AlarmTable.setAlarmSyncedToDevice(context, stored);
        assertFalse(AlarmTable.needsSyncToDevice(context));

        // an edit has to reach both again
        stored.setMinute(45);
        // After updateAlarm both queries report pending work again, whatever flags the object held
        // before the edit.
        AlarmTable.updateAlarm(context, stored);
        assertTrue(AlarmTable.needsSyncToServer(context));
        assertTrue(AlarmTable.needsSyncToDevice(context));

        // a failed push leaves it unsynced, a good one marks it
        stored.setSyncedToServer(false);
        // setAlarmSyncedToServer writes the flag the object holds, so passing false keeps the row
        // pending.
        AlarmTable.setAlarmSyncedToServer(context, stored);
        assertTrue(AlarmTable.needsSyncToServer(context));
        stored.setSyncedToServer(true);
        AlarmTable.setAlarmSyncedToServer(context, stored);
        assertFalse(AlarmTable.needsSyncToServer(context));

        // a new alarm takes the next free index; removeAllAlarms empties the table
        Alarm added = alarm(6, 0);
        AlarmTable.addNewAlarm(context, added);
        assertEquals(1, added.getIndex());
        assertEquals(2, AlarmTable.getAllAlarms(context).size());
        AlarmTable.removeAllAlarms(context);
        assertTrue(AlarmTable.getAllAlarms(context).isEmpty());
    }

    @Test
    public void cleanDropsSyncedDeletionsAndSwitchesOffRungOneTimeAlarms() {
        Alarm deletedEverywhere = alarm(1, 0);
        deletedEverywhere.setDeleted(true);
        deletedEverywhere.setSyncedToServer(true);
        deletedEverywhere.setSyncedToDevice(true);
        Alarm deletedOnServerOnly = alarm(2, 0);
        deletedOnServerOnly.setDeleted(true);
        deletedOnServerOnly.setSyncedToServer(true);
        Alarm rung = alarm(3, 0);
        // An epoch a minute in the past stands for a one-time alarm that has already rung;
        // upcoming's is an hour ahead.
        rung.setEpoch(nowSeconds() - 60);
        rung.setSyncedToServer(true);
        rung.setSyncedToDevice(true);
        Alarm upcoming = alarm(4, 0);
        upcoming.setEpoch(nowSeconds() + 3600);
        upcoming.setSyncedToServer(true);
        upcoming.setSyncedToDevice(true);
        for (Alarm a : new Alarm[] {deletedEverywhere, deletedOnServerOnly, rung, upcoming}) {
            AlarmTable.addNewAlarm(context, a);
        }

        AlarmTable.clean(context);

        List<Alarm> left = AlarmTable.getAllAlarms(context);
        // Only the alarm deleted and synced to both sides is dropped; the one deleted on the
        // server only stays, its device flag still false.
        assertEquals(3, left.size());
        assertEquals(2, left.get(0).getHour());
        assertTrue(left.get(0).isDeleted());
        assertFalse("a deleted alarm is never sent to the device as on", left.get(0).isOn());
        // The rung alarm is switched off and its server flag cleared so the change is pushed,
        // while its device flag stays true.
        assertFalse(left.get(1).isOn());
        assertFalse(left.get(1).isSyncedToServer());
        assertTrue(left.get(1).isSyncedToDevice());
        // The upcoming alarm keeps both its on state and its server flag.
        assertTrue(left.get(2).isOn());
        assertTrue(left.get(2).isSyncedToServer());
    }

    @Test
    public void serverFormLeavesDeviceStateOnThePhone() throws Exception {
        Alarm a = alarm(22, 5);
        a.setRepeatingOn(Calendar.SATURDAY, true);
        a.setSyncedToServer(true);
        a.setEpoch(123);
        JSONObject json = a.toJsonObject();
        // The server form holds only time, repeat days, message and enabled; Saturday becomes 7,
        // and the sync flags and epoch are not written.
        assertEquals("{\"Hour\":22,\"Minute\":5,\"RepeatDays\":[7],\"Message\":\"wake\",\"Enabled\":true}", json.toString());
        Alarm back = new Alarm(json);
        assertTrue(back.isRepeatingOn(Calendar.SATURDAY));
        // So a parsed alarm starts unsynced with epoch 0, whatever the source alarm held.
        assertFalse(back.isSyncedToServer());
        assertEquals(0, back.getEpoch());
    }
}
