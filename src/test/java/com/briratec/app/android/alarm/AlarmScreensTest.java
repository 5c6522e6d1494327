/*
 * Drives the alarm list and alarm set screens through a SettingsHost and follows one alarm from
 * add through edit, disable and delete, checking the alarm table, the server's alarm list and
 * host.device after each step. Every action on a view is followed by an idle call on the host, so
 * the work it queued has run before the checks. The steps depend on their order: editing, toggling
 * and deleting all act on row 0, the only alarm, which the first accepted save created.
 */
package com.briratec.app.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.features.settings.SettingsHost;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.backend.BackendStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The alarm screens: each change is kept in the alarm table and synced to the server and the
 * device through the bound BackgroundService.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void addEditDisableAndDeleteReachTableServerAndDevice() throws Exception {
        SettingsHost host = new SettingsHost();
        host.open(FragmentType.ALARMS_LIST, null);
        // The add button sits in the activity, not in the list fragment, and idle(1) lets the set
        // screen come up before set() looks up its views.
        host.activity.findViewById(R.id.add_alarm).performClick();
        host.idle(1);
        set(host, 7, 30, "Run run run run run run");   // longer than the device shows: refused
        // The expected text is the resource formatted with AlarmSetFragment.MAX_MESSAGE_LENGTH, so
        // the check follows whatever limit the fragment declares.
        assertEquals(host.activity.getString(R.string.VIBRATING_ALARM_MESSAGE_TOO_LONG, AlarmSetFragment.MAX_MESSAGE_LENGTH), SettingsHost.shownMessage());
        assertEquals(0, AlarmTable.getAllAlarms(host.app).size());
        set(host, 7, 30, "Run");
        // RepeatDays is empty because only the time and message were set, and a new alarm goes to
        // the server with Enabled true.
        assertEquals("[{\"Hour\":7,\"Minute\":30,\"RepeatDays\":[],\"Message\":\"Run\",\"Enabled\":true}]", serverAlarms(host).toString());
        assertEquals("Run", host.device.alarms[0].message);

        // Clicking position 0 opens the saved alarm for editing; the checks after the save read
        // index 0 on both server and device and find "Swim" there.
        ListView list = (ListView) host.content().getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        host.idle(1);
        set(host, 7, 30, "Swim");
        assertEquals("Swim", serverAlarms(host).getJSONObject(0).getString("Message"));
        assertEquals("Swim", host.device.alarms[0].message);

        // Looked up again rather than reusing the earlier reference, since set() left the list for
        // the set screen in between.
        list = (ListView) host.content().getView().findViewById(android.R.id.list);
        ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.toggle)).setChecked(false);
        host.idle(1);
        assertFalse(serverAlarms(host).getJSONObject(0).getBoolean("Enabled"));
        // A disabled alarm stays on the server with Enabled false, but the device is left with no
        // alarms.
        assertEquals(0, host.device.alarms.length);

        // Delete asks first; host.confirm() accepts, and only then are the server list and the
        // table both empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        host.confirm();
        host.idle(1);
        assertEquals(0, serverAlarms(host).length());
        assertEquals(0, AlarmTable.getAllAlarms(host.app).size());
    }

    /** Sets the shown alarm's time and message and presses the header's save button. */
    private static void set(SettingsHost host, int hour, int minute, String message) {
        View screen = host.content().getView();
        ((TimePicker) screen.findViewById(R.id.time_picker)).setCurrentHour(hour);
        ((TimePicker) screen.findViewById(R.id.time_picker)).setCurrentMinute(minute);
        ((EditText) screen.findViewById(R.id.alarm_message)).setText(message);
        // The save button belongs to the activity's header, not to the fragment's view, and
        // idle(2) lets the save's work run before the caller checks.
        host.activity.findViewById(R.id.saveButton).performClick();
        host.idle(2);
    }

    private static JSONArray serverAlarms(SettingsHost host) throws Exception {
        // The server's reply wraps the list as body.Alarms, which is unwrapped here.
        return host.server(RootUrlConstants.GET_ALARMS, null).getJSONObject("body").getJSONArray("Alarms");
    }
}
