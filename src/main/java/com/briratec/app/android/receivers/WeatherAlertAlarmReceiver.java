package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

/**
 * Woken every day at 5 am by the alarm the background service sets. While weather alerts are on,
 * it starts a new alert day: the day's alert counts as not yet sent, and the steps walked from now
 * on (from the stored user's daily count) decide when the forecast is asked for.
 */
public class WeatherAlertAlarmReceiver extends BroadcastReceiver {

    /**
     * Tag for this receiver's logcat lines.
     */
    private static final String TAG = "WeatherAlertAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        // With alerts off nothing is reset, so the stored alert values stay as they were.
        if (!SharedPreferencesUtil.getTouchSetting(prefs, "weather_alerts_on")) {
            return;
        }
        // Without a stored user or motion state, the new day starts counting from 0 steps.
        int currentSteps = 0;
        User user = SharedPreferencesUtil.getUserFromSharedPref(prefs);
        if (user != null && user.getMotionState() != null) {
            currentSteps = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount();
        }
        Log.i(TAG, "resetting weather alerts at " + currentSteps + " steps");
        SharedPreferencesUtil.resetWeatherAlertValues(prefs, currentSteps);
    }
}
