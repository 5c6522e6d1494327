/*
 * Keeps alarms in step between the local AlarmTable database and the server, and holds global
 * vibration settings read from server JSON. pullAlarmsFromServer fetches the server's list and
 * replaces every stored alarm with it. pushUnsyncedAlarmsToServer posts all non-deleted stored
 * alarms when the table reports unsynced changes, then saves each sent alarm's sync state from the
 * HTTP result and cleans the table. Both paths share static state: pullingFromServer makes a push
 * wait while a pull is running, and alarmTransaction lets only the latest push act on its
 * response. Changes reach the UI through a local alarms_changed broadcast.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtil {


    private static final String TAG = "AlarmUtil";

    /**
     * Incremented for each push; a push acts on its response only if no later push has started
     * since.
     */
    private static long alarmTransaction = 0;
    /**
     * Reset to 0 when a pull fails, when its JSON cannot be parsed, or once the pulled alarms are
     * stored.
     */
    private static int pullingFromServer = 0; // 0 => no, 1 => pulling, 2 => pulling with a push waiting
    /**
     * Changed only through setDeviceSyncInProgress; isDeviceSyncInProgress and isSyncInProgress
     * both read it.
     */
    private static boolean deviceSyncInProgress = false;

    public static int getNumberOfVibrations() {
        return numberOfVibrations;
    }

    public static void setNumberOfVibrations(int numberOfVibrations) {
        AlarmUtil.numberOfVibrations = numberOfVibrations;
    }

    public static int getNumberOfSnoozeCycles() {
        return numberOfSnoozeCycles;
    }

    public static void setNumberOfSnoozeCycles(int numberOfSnoozeCycles) {
        AlarmUtil.numberOfSnoozeCycles = numberOfSnoozeCycles;
    }

    public static int getVibrationDurationInSeconds() {
        return vibrationDurationInSeconds;
    }

    public static void setVibrationDurationInSeconds(int vibrationDurationInSeconds) {
        AlarmUtil.vibrationDurationInSeconds = vibrationDurationInSeconds;
    }

    /**
     * Defaults that stay in use until setAlarmSettingsFromJSON overrides them.
     */
    private static int numberOfVibrations = 15;
    private static int numberOfSnoozeCycles = 5;
    private static int vibrationDurationInSeconds = 15;

    public static boolean isDeviceSyncInProgress(){
        return deviceSyncInProgress;
    }

    public static void setDeviceSyncInProgress(boolean value){
        deviceSyncInProgress = value;
    }

    public static boolean isSyncInProgress(){
        return deviceSyncInProgress;
    }

    public static void setAlarmSettingsFromJSON(JSONObject jsonObject) throws JSONException {

        // Without a vibrating_alarm_global_settings object all values stay as they are. Inside it,
        // optInt keeps the current value for any key that is missing or not an integer, so an
        // object holding only NumberOfSnoozeCycles 3 changes the snooze count from 5 to 3 and
        // leaves the rest.
        if(jsonObject.has("vibrating_alarm_global_settings")){
            JSONObject alertsGlobalSetting = jsonObject.getJSONObject("vibrating_alarm_global_settings");

            numberOfVibrations = alertsGlobalSetting.optInt("NumberOfVibrationsDuringTrigger",numberOfVibrations);
            numberOfSnoozeCycles = alertsGlobalSetting.optInt("NumberOfSnoozeCycles",numberOfSnoozeCycles);
            vibrationDurationInSeconds = alertsGlobalSetting.optInt("VibrationDurationInSeconds",vibrationDurationInSeconds);
        }
    }

    public static void pullAlarmsFromServer(final Context context) {
        // Marked as pulling before the request starts, so a push called in the meantime waits.
        pullingFromServer = 1;
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Only a 200 response is parsed; any other code clears the pull flag at once.
                switch (resultCode) {
                    case 200:
                        String resultString = BaseRestService.getResponseStringFromBundle(resultData);
                        try {
                            JSONObject jsonObject = new JSONObject(resultString);
                            // savePulledAlarms clears the pull flag itself once its database write
                            // finishes, so the flag stays set during that write.
                            savePulledAlarms(context, jsonObject);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            pullingFromServer = 0;
                        }
                        break;
                    default:
                        pullingFromServer = 0;
                        Log.e(TAG, "failure to pull alarms, http code:" + resultCode);
                        break;
                }
            }
        };

        SharedPreferences userPref = SharedPreferencesUtil.getUserPrefs(context);
        // User credentials are read from shared preferences and attached to the request intent.
        User user = SharedPreferencesUtil.getUserFromSharedPref(userPref);

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_alarms"), resultReceiver)
                .cls(StriivRestService.class)
                .build();

        //set the get alarms request
        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),
                user.getUserAccessToken());
        // StriivRestService runs the request, and the result comes back on resultReceiver through
        // a Handler bound to the calling thread's looper.
        context.startService(intent);
    }

    /**
     * If the Alarms array is missing, getJSONArray throws, and the caller logs the error and
     * clears the pull flag.
     */
    private static void savePulledAlarms(final Context context, JSONObject jsonObject) throws JSONException {
        final List<Alarm> alarms = new ArrayList<>();

        JSONArray jsonArray = jsonObject.getJSONArray("Alarms");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            Alarm alarm = new Alarm(object);

            // The index follows the order of the server array, and each alarm is marked synced
            // because it came from the server.
            alarm.setIndex(i);
            alarm.setSyncedToServer(true);

            alarms.add(alarm);
        }

        // store alarms to database on an asynchronous thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Removing everything first makes the server list replace the local alarms rather
                // than merge with them.
                AlarmTable.removeAllAlarms(context);
                for (Alarm alarm : alarms) {
                    AlarmTable.addNewAlarm(context, alarm);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The pull flag drops to 0 only here, after the table write, whatever value a
                // waiting push left in it.
                pullingFromServer = 0;
            }
        }.execute();

    }

    public static void pushUnsyncedAlarmsToServer(final Context context) {
        // While a pull runs (1), the first push sets 2 and schedules a retry in 5 seconds, and
        // further pushes at 2 do nothing. The retry sets the flag back to 1 and calls again, which
        // reschedules itself every 5 seconds until the pull sets 0. The next call then goes on to
        // the upload branch.
        if (pullingFromServer == 1) {
            pullingFromServer = 2; // added flag to indicate that we need to re-push alarms after pulling
            // keep retrying every 5 seconds
            Handler handler = new Handler();
            // The Handler is bound to the calling thread's looper, so the retry runs on that
            // thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pullingFromServer == 2) {
                        pullingFromServer = 1;
                    }
                    pushUnsyncedAlarmsToServer(context);
                }
            }, 5000l);
        } else if (pullingFromServer == 2) {
            // do nothing since we're waiting for pull watcher thread
        } else {
            new AsyncTask<Void, Void, List<Alarm>>() {
                @Override
                protected List<Alarm> doInBackground(Void... params) {
                    List<Alarm> alarms = null;
                    // The table is queried off the main thread; a null result means nothing needs
                    // sending, and onPostExecute then skips the upload.
                    if (context != null && AlarmTable.needsSyncToServer(context)) {
                        alarms = AlarmTable.getAllAlarms(context);
                    }
                    return alarms;
                }

                @Override
                protected void onPostExecute(List<Alarm> alarms) {
                    if (alarms != null) {
                        try {
                            alarmTransaction++; // increment transaction counter to guard against async calls
                            pushUnsyncedAlarmsToServerHelper(context, alarmTransaction, alarms);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                    }
                }
            }.execute();
        }
    }

    private static void pushUnsyncedAlarmsToServerHelper(final Context context, final long thisTransaction,
                                                         final List<Alarm> alarms) throws JSONException {

        // filter deleted alarms from getting sent
        List<Alarm> alarmsToSend = new ArrayList<>();
        // Deleted alarms are left out of the payload but stay in the alarms list, so
        // onPostPushAlarms still marks them afterwards.
        for (Alarm alarm : alarms) {
            if (!alarm.isDeleted()) {
                alarmsToSend.add(alarm);
            }
        }

        // The body holds an AlarmVersion array with the single string 1 and an Alarms array made
        // of each kept alarm's toJsonObject output.
        JSONObject jsonObject = new JSONObject();

        JSONArray alarmVersionJSONArray = new JSONArray();
        alarmVersionJSONArray.put("1");
        jsonObject.put("AlarmVersion", alarmVersionJSONArray);

        JSONArray alarmArray = new JSONArray();
        for (Alarm alarm : alarmsToSend) {
            JSONObject obj = alarm.toJsonObject();
            alarmArray.put(obj);
        }

        jsonObject.put("Alarms", alarmArray);

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // For example, if push 3 starts before push 2's response arrives, alarmTransaction
                // is 3 and push 2's response is ignored.
                if (thisTransaction == alarmTransaction) { // only handle "current" transaction
                    boolean success;
                    switch (resultCode) {
                        case 200:
                            success = true;
                            break;
                        default:
                            success = false;
                            Log.e(TAG, "failure to pull alarms, http code:" + resultCode);
                            break;
                    }
                    // A non-200 code still reaches onPostPushAlarms, which then saves the alarms
                    // with synced set to false.
                    onPostPushAlarms(context, success, alarms);
                }
            }
        };

        // This broadcast goes out before the request so listeners refresh as the push starts;
        // another follows once sync state is saved.
        notifyDataSetChanged(context);

        SharedPreferences userPref = SharedPreferencesUtil.getUserPrefs(context);
        User user = SharedPreferencesUtil.getUserFromSharedPref(userPref);
        IntentParams intentParams = new IntentParams.Builder(context, RootUrl.getInstance().getUrlFromMap("post_alarms"), resultReceiver)
                .payload(jsonObject.toString())
                .cls(StriivRestService.class)
                .build();


        //set the post alarms request
        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),
                user.getUserAccessToken());
        context.startService(intent);
    }

    /**
     * Runs the database updates on a background thread, then broadcasts from onPostExecute.
     */
    private static void onPostPushAlarms(final Context context, final boolean success, final List<Alarm> alarmsSent) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Alarm alarm : alarmsSent) {
                    alarm.setSyncedToServer(success);  //if the push succeeded then mark alarm as synced
                    AlarmTable.setAlarmSyncedToServer(context, alarm);
                }
                // clean runs only after every sent alarm's sync flag has been written.
                AlarmTable.clean(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // notify UI that the alarm data set changed
                notifyDataSetChanged(context);
            }
        }.execute();
    }

    private static void notifyDataSetChanged(Context context) {
        // A local broadcast stays inside this app's process; receivers register for the
        // alarms_changed action.
        Intent intent = new Intent("alarms_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
