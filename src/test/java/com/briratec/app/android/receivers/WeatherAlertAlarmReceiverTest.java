/*
 * Tests the morning weather alarm: it starts a new alert day only while weather alerts are
 * switched on in the notification settings. The stored user has 120 daily steps, and the flags
 * read as if yesterday's alert went out. With alerts off the receiver leaves both flags as they
 * were; with alerts on it clears the sent flag, turns step checks back on and takes the 120 as its
 * baseline.
 */
package com.briratec.app.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherAlertAlarmReceiverTest {

    @Test
    public void morningAlarmStartsANewAlertDayOnlyWhileAlertsAreOn() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        User user = new User();
        Motion motion = new Motion();
        // The first value, 120, is the one the baseline later picks up: 220 steps then give a
        // delta of 100.
        motion.setActivityData(new ActivityData(120, 0, 0, 0, 0, 0), Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        user.setMotionState(motion);
        // The receiver reads the user from these preferences, so the user has to be stored before
        // it runs.
        SharedPreferencesUtil.putUserIntoSharedPref(prefs, user);
        // Yesterday's alert went out and the step checks stopped.
        prefs.edit().putBoolean("weather_alert_sent", true).putBoolean("check_weather_steps", false).apply();

        SharedPreferencesUtil.saveNotificationSettingsFromJSON(context, "{\"weather_alerts_on\":false}");
        // An empty intent; the receiver acts on the stored settings alone.
        new WeatherAlertAlarmReceiver().onReceive(context, new Intent());
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the assertion.
        assertTrue(prefs.getBoolean("weather_alert_sent", false));
        assertFalse(prefs.getBoolean("check_weather_steps", true));

        SharedPreferencesUtil.saveNotificationSettingsFromJSON(context, "{\"weather_alerts_on\":true}");
        new WeatherAlertAlarmReceiver().onReceive(context, new Intent());
        assertFalse(prefs.getBoolean("weather_alert_sent", true));
        assertTrue(prefs.getBoolean("check_weather_steps", false));
        // Steps are counted from the 120 already walked when the alarm rang.
        assertEquals(100, SharedPreferencesUtil.getWeatherStepDelta(prefs, 220));
    }
}
