package com.briratec.app.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.View;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.RunningApp;
import com.briratec.backend.DeviceEndpoints;
import com.briratec.sdk.PeripheralManagerWrapper;

import java.util.Collections;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Incoming calls, text messages and calendar reminders relayed by the running BackgroundService
 * to the paired stand-in device, delivered as Android delivers them, with the device options
 * screen's switches deciding which kinds go.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceNotificationsTest {

    /**
     * PhoneData matches the last path segment against this exact string, so the contact lookup
     * must carry the number in this form.
     */
    private static final String CALLER = "+31641600986";
    /** an SMS-DELIVER PDU (3GPP TS 23.040) from CALLER: "Hello World!" */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8329BFD065DDF72363904";
    /**
     * The reminder's URI ends in this time, and PhoneData only answers a by_instance query whose
     * first selection argument is its decimal string.
     */
    private static final long ALARM_TIME = 1718000000000L;

    /** the server keeps each device registered to its account: every test pairs a new one */
    private static int devices;

    private RunningApp app;
    private PeripheralManagerWrapper.Device device;

    @Before
    public void setUp() throws Exception {
        DeviceEndpoints.putFirmware(null, null);
        app = RunningApp.start();
        // Adding 10 keeps the suffix at two digits for the first 90 pairings, and each test gets a
        // serial the server has not seen.
        device = new PeripheralManagerWrapper.Device("H0123456789ABCDEF3" + (10 + devices++), "00:11:22:33:44:77");
        app.pairTouch(device);
        // the phone's contacts and calendar, as their providers answer
        Robolectric.setupContentProvider(PhoneData.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneData.class, "com.android.calendar");
        // Each call toggles the switches. From a new account's all-off state, this turns calls,
        // texts and meetings on.
        switches(R.id.incoming_calls_switch, R.id.text_messages_switch, R.id.meetings_switch);
    }

    /** Flips these switches of the device options screen (a new account has them all off). */
    private void switches(int... ids) {
        final View options = app.show(FragmentType.DEVICE_SETTINGS, new Bundle()).getView();
        for (int id : ids) {
            app.click(options.findViewById(id));
        }
        // Lets the changed settings take effect before a test sends its broadcast.
        app.settle(1);
    }

    @Test
    public void anIncomingCallShowsTheCallersContactName() {
        ring();
        // A call has no text, so only the trailing space follows the name. The list comparison
        // also fails if the call is relayed twice.
        assertEquals(Collections.singletonList("Dana: "), device.notifications);
    }

    @Test
    public void aTextMessageShowsItsSenderAndText() {
        text();
        assertEquals(Collections.singletonList("Dana: Hello World!"), device.notifications);
    }

    @Test
    public void aCalendarReminderShowsTheEventAndTimeToGo() {
        app.app.sendBroadcast(new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://com.android.calendar/" + ALARM_TIME)));
        app.settle(1);
        // A reminder has no sender, so the name part reads "null". 90 minutes reads as "1 hour 30
        // minutes".
        assertEquals(Collections.singletonList("null: Team meeting in 1 hour 30 minutes"), device.notifications);
    }

    @Test
    public void aKindSwitchedOffSendsNothing() {
        // Toggles calls and texts back off while meetings stays on, so the switches must act per
        // kind.
        switches(R.id.incoming_calls_switch, R.id.text_messages_switch);
        ring();
        text();
        assertEquals(Collections.emptyList(), device.notifications);
    }

    /** The phone rings: the call state is set and PHONE_STATE broadcast, as the telephony stack does. */
    private void ring() {
        // The call state is set before the broadcast, so a receiver that reads it from
        // TelephonyManager also sees ringing.
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLER);
        app.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, CALLER));
        app.settle(1);
    }

    private void text() {
        // "pdus" holds one byte array per message part. "3gpp" names the format the PDU is parsed
        // as.
        app.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{HexFormat.of().parseHex(PDU)})
                .putExtra("format", "3gpp"));
        app.settle(1);
    }

    /** Contact CALLER is Dana; the reminder at ALARM_TIME is for event 7, "Team meeting", 90 minutes ahead. */
    public static class PhoneData extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns are the caller's projection. addRow with one value needs a one-column
            // projection, while newRow().add skips columns not projected.
            final MatrixCursor cursor = new MatrixCursor(projection);
            final String path = uri.getPath();
            if (path.startsWith("/phone_lookup/") && uri.getLastPathSegment().equals(CALLER)) {
                cursor.addRow(new Object[]{"Dana"});
            } else if (path.equals("/calendar_alerts/by_instance") && args[0].equals(String.valueOf(ALARM_TIME))) {
                cursor.newRow().add(CalendarContract.CalendarAlerts.EVENT_ID, 7).add(CalendarContract.CalendarAlerts.MINUTES, 90);
            } else if (path.equals("/events/7")) {
                cursor.addRow(new Object[]{"Team meeting"});
            }
            // Unmatched queries get an empty cursor rather than null, so other numbers and events
            // simply find nothing.
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
