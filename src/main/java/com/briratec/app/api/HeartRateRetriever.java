/*
 * Fetches the latest heart rate reading for a user and passes it on to a HeartRateReceiver.
 * loadTodayHeartRateData sends an authenticated GET to the "get_heart_rate" URL through
 * StriivRestService. On a 200 the anonymous receiver takes the last entry of the "data" array,
 * converts its date from seconds to milliseconds, stores the date and value in the given
 * preferences and then calls the listener. Any other result is only logged, and the listener is
 * not called.
 */
package com.briratec.app.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * To set a listener to wait for the server request to finish
 *
 */
public class HeartRateRetriever {

    private final static String TAG = "HeartRateRetriever";
    /**
     * Called once for each successful response; failures never reach it.
     */
    private final HeartRateReceiver heartRateReceiver;

    public HeartRateRetriever(HeartRateReceiver listener) {
        this.heartRateReceiver = listener;
    }

    /**
     * The Handler made here is bound to the calling thread's Looper, so this must be called from a
     * thread that has one, and the result is delivered on that thread.
     */
    public void loadTodayHeartRateData(Context context, User user, final SharedPreferences mPrefs) {
        // We expect a JSON response of the format:
        /*  {
                "data": [
                    {"date": ..., "value": ...},
                    ...
                ]
            }

            The "date" field in the JSONObject is given in seconds.
         */
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Read before the switch so the default branch can log it too.
                String responseBody = StriivRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    case 200:
                        try {
                            Log.d(TAG, "response body: " + responseBody);
                            JSONObject response = new JSONObject(responseBody);
                            // A missing "data" array or a body that is not JSON throws; nothing is
                            // stored and the listener is not called.
                            JSONArray data = response.getJSONArray("data");

                            // Defaults used when the array is empty, so an empty list stores 0 for
                            // both the date and the value.
                            long dateInMilliseconds = 0;
                            int value = 0;

                            if (data.length() > 0) {
                                // Only the last element is used; earlier entries are ignored.
                                JSONObject jsonHeartRate = data.getJSONObject(data.length() - 1);
                                // The server gives seconds, so 1,000 becomes 1,000,000 ms; a
                                // missing "date" gives 0.
                                dateInMilliseconds = jsonHeartRate.optLong("date", 0L) * 1000;
                                value = jsonHeartRate.optInt("value", 0);
                            }

                            Log.d(TAG,"Heart rate dateInSeconds: " + dateInMilliseconds + " heart rate value: " + value);

                            //save in shared prefs to check for last date in future
                            SharedPreferencesUtil.setHeartRateLastUpdated(mPrefs, dateInMilliseconds);
                            // The date is stored before the value, and both are stored before the
                            // listener runs.
                            SharedPreferencesUtil.setMedianHeartRateValue(mPrefs, value);

                            //Pass it to the listener
                            Bundle b = new Bundle();
                            b.putLong("lastupdate", dateInMilliseconds);
                            b.putInt("value", value);
                            // The listener gets the raw result bundle and a second bundle holding
                            // "lastupdate" in milliseconds and "value".
                            heartRateReceiver.onReceiveHeartRateData(resultData, b);
                        } catch (JSONException jsone) {
                            Log.d(TAG, "json exception thrown in HeartRateRetriever", jsone);
                            Crashlytics.getInstance().core.logException(jsone);
                        }
                        break;
                    // Responses the base receiver handles itself, such as a 400 holding "1500",
                    // never reach this branch.
                    default:
        	            Log.d(TAG, "Did not get heart rate values. Result code: " + resultCode);
        	            Log.e(TAG, responseBody);
                        break;
                }
            }
        };

        Log.d(TAG, "Heart rate url: " + RootUrl.getInstance().getUrlFromMap("get_heart_rate"));
        IntentParams intentParams = new IntentParams.Builder(context, RootUrl.getInstance().getUrlFromMap("get_heart_rate"), resultReceiver)
                .cls(StriivRestService.class).build();
        // A GET with no payload or extra headers.
        Intent intent = StriivRestService.buildGetIntent(intentParams);
        // The user must be non-null; its id, expiry and token are attached to the request.
        intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
        // Returns at once; the result arrives later through resultReceiver.
        context.startService(intent);
    }
}
