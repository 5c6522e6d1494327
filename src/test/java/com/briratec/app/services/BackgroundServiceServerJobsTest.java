/*
 * Runs the app's background service end to end under Robolectric. Each test starts the app through
 * RunningApp and often pairs a simulated device. It then drives the service with messages, device
 * syncs, simulated locations and a fired alarm, and settles the main looper before checking the
 * device's notifications, the latest dialog or the saved preferences. The helpers share the
 * current app, the paired device and a minute counter, so walk and weatherAlertsOn need
 * startPaired to have run first. setUp moves the default time zone and tearDown puts it back.
 */
package com.briratec.app.services;

import static com.briratec.app.android.pairing.RunningApp.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingFragment;
import com.briratec.app.android.pairing.RunningApp;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.ActivityEndpoints;
import com.briratec.backend.BackendStandIn;
import com.briratec.backend.DeviceEndpoints;
import com.briratec.backend.ExtrasEndpoints;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.PeripheralManagerWrapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The background service's server jobs, run as the app starts it (RunningApp) against the backend
 * stand-in: weather alerts, alert messages, enabled features and the URL map, and the sign-out
 * when the server no longer takes the session.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceServerJobsTest {

    /** the server keeps each device registered to its account: every pairing uses a new one */
    private static int devices;

    /**
     * Captured when the instance is built, before setUp changes the default. The default zone is
     * process-wide, so without the restore in tearDown later tests would run in the shifted zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private RunningApp app;
    /**
     * Device of the latest pairing, null until pair runs. walk adds to its records, and
     * weatherAlerts reads its notifications.
     */
    private PeripheralManagerWrapper.Device device;
    /**
     * Minute offset for record timestamps: the first walk is stamped at the current UTC minute,
     * the next one minute later, and so on, so each sync carries a newer record.
     */
    private int minute;

    /**
     * The offset is 12 minus the UTC hour, printed with a sign. At 03 UTC that gives GMT+9 and at
     * 20 UTC it gives GMT-8, both reading 12 locally. The offset always falls between -11 and +12.
     */
    @Before
    public void setUp() {
        // the forecast is asked for from 5 am on: the phone's clock reads about noon
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // Runs before each test, so firmware values put by an earlier test in the same run are
        // replaced by nulls.
        DeviceEndpoints.putFirmware(null, null);
    }

    @After
    public void tearDown() {
        // Restores the zone saved in the field, undoing the shift made in setUp.
        TimeZone.setDefault(zone);
    }

    @Test
    public void stepsWalkedBringTheForecastOfThePhonesPlaceToTheDevice() throws Exception {
        // Registered before the app starts and keyed by the same coordinates that phoneIsAt
        // reports later. The alert built from it carries the high of 20 and the low of 10.
        ActivityEndpoints.putForecast(48.85, 2.35, "chancerain", 20, 10);
        startPaired();
        weatherAlertsOn();
        // 150 steps is past the hundred-step mark that the next test pins down.
        walk(150);
        phoneIsAt(48.85, 2.35);
        assertEquals(1, weatherAlerts());
        // Only the newest notification is checked, which is the one the alert added.
        assertTrue(device.notifications.get(device.notifications.size() - 1).contains("Rain expected today. High 20°C, low 10°C."));
    }

    @Test
    public void oneAlertADayAfterAHundredStepsAndANewDayAtFiveInTheMorning() throws Exception {
        // Negative highs and lows are used, so the alert path is run with values below zero.
        ActivityEndpoints.putForecast(40.71, -74.01, "snow", -2, -8);
        startPaired();
        weatherAlertsOn();
        // One step short of 100, so the location that follows brings no alert.
        walk(99);
        phoneIsAt(40.71, -74.01);
        assertEquals(0, weatherAlerts());
        // Reaches 100 steps, so the first alert goes out.
        walk(100);
        phoneIsAt(40.71, -74.01);
        assertEquals(1, weatherAlerts());
        // Far past the mark, but today's alert has already been sent, so the count stays at 1.
        walk(900);
        phoneIsAt(40.71, -74.01);
        assertEquals(1, weatherAlerts());

        // the daily alarm, at 5 am tomorrow, starts a new alert day from the steps walked by then
        AlarmManager alarms = (AlarmManager) app.app.getSystemService(Context.ALARM_SERVICE);
        // Picks the alarm whose saved intent targets a class ending in WeatherAlertAlarmReceiver.
        // get() throws if none is scheduled, which fails the test.
        ShadowAlarmManager.ScheduledAlarm morning = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent()
                        .getClassName().endsWith("WeatherAlertAlarmReceiver")).findFirst().get();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(morning.getTriggerAtMs());
        // Read in the default zone that setUp moved, so 5 is the local hour.
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
        // The alarm repeats every day rather than firing once.
        assertEquals(AlarmManager.INTERVAL_DAY, morning.getIntervalMs());
        app.settle(60); // the service keeps the day's steps within a minute
        // fireAlarm sends the saved broadcast, and settle(0) runs the work it queued.
        shadowOf(alarms).fireAlarm(morning);
        app.settle(0);
        // The new day counts from the 900 steps kept before the alarm, so 950 is only 50 steps and
        // brings no alert.
        walk(950);
        phoneIsAt(40.71, -74.01);
        assertEquals(1, weatherAlerts());
        // 1000 is 100 steps past 900, which brings the second alert.
        walk(1000);
        phoneIsAt(40.71, -74.01);
        assertEquals(2, weatherAlerts());
    }

    @Test
    public void anAlertForADeviceOutOfReachWaitsUntilItConnectsAgain() throws Exception {
        ActivityEndpoints.putForecast(35.68, 139.69, "tstorms", 30, 24);
        startPaired();
        weatherAlertsOn();
        walk(300);
        toService(1218); // the device drops the link
        phoneIsAt(35.68, 139.69);
        // The location arrives while the link is down, so no alert is delivered yet.
        assertEquals(0, weatherAlerts());
        toService(2043); // the service connects to it again
        // Eight seconds of settling lets the reconnect happen and the held alert go out.
        app.settle(8);
        assertEquals(1, weatherAlerts());
    }

    @Test
    public void globalMessagesFromTheServerShowOnTheMainScreen() throws Exception {
        app = RunningApp.start();
        // A random suffix means the assertion cannot match a message added by another test.
        String text = "Service news " + UUID.randomUUID();
        // short-lived, so later tests in this run don't see it
        ExtrasEndpoints.addAlertMessage(2, new JSONObject().put("id", UUID.randomUUID().toString())
                .put("title", "News").put("message", text).put("expires", System.currentTimeMillis() / 1000 + 20));
        // The check sends the message to the service and settles. Any dialog it opens is what
        // shownMessage reads.
        checkMessages();
        assertEquals(text, shownMessage());
    }

    @Test
    public void withADevicePairedMessagesAreFetchedOnceADay() throws Exception {
        // Pairing comes first, so the daily limit for a paired device applies to both checks
        // below.
        startPaired();
        checkMessages();
        ExtrasEndpoints.addAlertMessage(2, new JSONObject().put("id", UUID.randomUUID().toString())
                .put("title", "News").put("message", "Later news").put("expires", System.currentTimeMillis() / 1000 + 20));
        // Clears the dialog record, so a dialog from the first check cannot satisfy the null
        // assertion.
        ShadowDialog.reset();
        checkMessages();
        // A message added after the day's fetch is not shown on a second check the same day.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startAndPairingRefreshTheFeaturesAndTheUrlMap() throws Exception {
        // Turning all features off first means the assertion below proves that starting the app
        // fetched them again.
        EnabledFeaturesUtil.Feature.disableAllFeatures();
        app = RunningApp.start();
        // the service's start fetched the default vendor's features and kept them
        assertTrue(EnabledFeaturesUtil.Feature.WEATHER.isEnabled());
        // The saved features JSON names the default vendor id.
        assertEquals("acer", new JSONObject(SharedPreferencesUtil.loadFeatures(app.app)).getString("vendor_id"));

        // a map kept from a server that had no weather endpoint yet
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(app.app);
        JSONObject old = new JSONObject(SharedPreferencesUtil.getUrlMapFromSharedPrefs(prefs));
        // Drops the weather key from the stored map, as a map saved before that endpoint existed
        // would lack it.
        old.remove(RootUrlConstants.GET_WEATHER);
        SharedPreferencesUtil.putUrlMapIntoSharedPrefs(prefs, old.toString());
        // RootUrl is a singleton, so it has to reload from preferences to see the trimmed map.
        RootUrl.getInstance().loadUrlMapFromSharedPrefs(app.app);
        assertNull(RootUrl.getInstance().getUrlFromMap(RootUrlConstants.GET_WEATHER));

        // Pairing fetches the map again, which brings the weather URL back, and stores a vendor
        // serial.
        pair();
        assertNotNull(RootUrl.getInstance().getUrlFromMap(RootUrlConstants.GET_WEATHER));
        assertNotNull(EnabledFeaturesUtil.getVendorSerialFromSharedPrefs(app.app));
    }

    @Test
    public void anExpiredSessionThatCannotSignInAgainSignsOut() throws Exception {
        app = RunningApp.start();
        // the password is changed on another phone, then the session runs out
        HttpURLConnection change = (HttpURLConnection) new URL(RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_CHANGE_PW)).openConnection();
        change.setDoOutput(true);
        change.setRequestProperty("userId", String.valueOf(app.user.getBriratecUserId()));
        change.setRequestProperty("userAccessToken", app.user.getUserAccessToken());
        change.getOutputStream().write("{\"currentPassword\":\"secret1\",\"newPassword\":\"secret2\"}".getBytes(StandardCharsets.UTF_8));
        // The new password is in place before the sessions expire, so signing in again with the
        // old one can no longer work.
        assertEquals(200, change.getResponseCode());
        BackendStandIn.expireSessions();

        // The message check is the server call that meets the expired session.
        checkMessages();
        // The stored user is removed, which is the sign-out.
        assertNull(SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(app.app)));
        // This reads the app's own message view (R.id.message), not the platform one that
        // shownMessage uses.
        assertEquals(app.app.getString(R.string.force_sign_out_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void aServiceWithNoUserOutlivesBluetoothAndMusicChangesAndItsStart() {
        Context context = RuntimeEnvironment.getApplication();
        // create() only: the start command comes last, after the broadcasts and the music change.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        // Sends Bluetooth going off and then back on, in that order.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        shadowOf(context.getSystemService(AudioManager.class)).setIsMusicActive(true);
        // Two seconds of idling runs the broadcast receivers and any delayed tasks. The test
        // passes as long as nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        service.startCommand(0, 1); // and reaches the sign-out
    }

    // ---------------------------------------------------------------------------------------------

    private void startPaired() throws Exception {
        app = RunningApp.start();
        pair();
    }

    private void pair() {
        // The serial ends in 10 plus the counter, so the first pairing ends in 10 and the next in
        // 11. The counter is static, so it keeps rising across the tests of one run.
        device = new PeripheralManagerWrapper.Device("H0123456789ABCDEF5" + (10 + devices++), "00:11:22:33:44:77");
        PairingFragment pairing = app.pairTouch(device);
        // The first next button is clicked, and settle(1) lets the following step appear before
        // step(pairing) is looked up again for the second click.
        app.click(step(pairing).findViewById(R.id.next));
        app.settle(1);
        app.click(step(pairing).findViewById(R.id.next));
    }

    /** The main screen's check for messages from the server, as on each resume. */
    private void checkMessages() {
        // Settling for two seconds after the send lets the service's server round trip finish
        // before assertions run.
        toService(49);
        app.settle(2);
    }

    private void toService(int what) {
        // Message.obtain takes a message from the platform's pool.
        Message message = Message.obtain();
        message.what = what;
        app.activity.sendMessageToBackgroundService(message);
        // settle(0) runs what the send queued, so callers see its effect at once.
        app.settle(0);
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cast throws if the latest dialog is null or is not an AlertDialog.
        // android.R.id.message is the platform dialog's text view.
        return ((TextView) ((AlertDialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }

    /** The device options' weather switch turned on (the phone's location is on). */
    private void weatherAlertsOn() {
        // Opens device settings with an empty bundle and clicks the switch once. A click toggles
        // it, so this relies on alerts being off at that point.
        app.click(app.show(FragmentType.DEVICE_SETTINGS, new Bundle()).getView().findViewById(R.id.weather_alerts_switch));
        app.settle(1);
    }

    /** The device has counted this many steps today, and syncs. */
    private void walk(int steps) {
        // Records are stamped in UTC, and minute++ makes each one later than the last.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.add(Calendar.MINUTE, minute++);
        // Calendar months count from 0, hence the +1. The other values come from steps, for
        // example 150 steps gives 75, 0.075 and 6.0.
        device.records.add(new BriratecCumulativeActivityData(new BriratecDateTime(utc.get(Calendar.YEAR),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE)),
                new BriratecActivityData(steps, 0, 0, steps / 2, steps * 0.0005, steps * 0.04)));
        PeripheralManager manager = PeripheralManager.getInstance(app.app);
        // Looks up the peripheral by the device's name and asks it for new data, which is the
        // sync.
        manager.checkForNewData(manager.getPeripheral(device.name));
        app.settle(1);
    }

    /** The phone's location comes in, as asked for. */
    private void phoneIsAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time, so the location is as new as the clock.
        location.setTime(System.currentTimeMillis());
        // The shadow delivers the location to the app's registered listeners.
        shadowOf((LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        app.settle(1);
    }

    private int weatherAlerts() {
        int alerts = 0;
        for (String notification : device.notifications) {
            // Every weather alert text contains this phrase, so other notifications are not
            // counted.
            if (notification.contains("expected today")) {
                alerts++;
            }
        }
        return alerts;
    }
}
