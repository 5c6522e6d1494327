package com.briratec.app.offload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The names of the device files that stay on the device (all others are offloaded to the server),
 * as the server lists them.
 */
public class Whitelist {

    private static final String TAG = "Whitelist";

    private static final String URL_KEY = "get_whitelist";
    private static final String WHITELIST = "whitelist";

    /**
     * Asks the server for the whitelist and hands it to the listener; a failed request or an
     * unreadable answer hands over null.
     */
    public void getWhitelist(Context context, User user, final FileOffloader.FileOffloadListener listener) {
        // new Handler() takes the calling thread's looper. getWhitelist needs a thread that has
        // one, and the result is delivered there.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String[] whitelist = null;
                // Only 200 is parsed, and any other code, including other 2xx codes, gives null.
                if (resultCode == 200) {
                    whitelist = parseWhitelist(StriivRestService.getResponseStringFromBundle(resultData));
                } else {
                    Log.e(TAG, "could not get whitelist, http code:" + resultCode);
                }
                // The listener is told even on failure, since it gets null then.
                listener.setWhiteList(whitelist);
            }
        };

        IntentParams intentParams = new IntentParams.Builder(context, RootUrl.getInstance().getUrlFromMap(URL_KEY), receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        // Unlike FileOffloader.offload, a user is required here.
        intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);
    }

    /**
     * Reads {"whitelist": ["name", ...]}; returns null when the body is not of that form.
     */
    private static String[] parseWhitelist(String response) {
        if (response == null) {
            return null;
        }
        try {
            // A missing "whitelist" key, or a value that is not an array, throws JSONException and
            // gives null. An empty array gives an empty list, not null.
            JSONArray names = new JSONObject(response).getJSONArray(WHITELIST);
            String[] whitelist = new String[names.length()];
            for (int i = 0; i < names.length(); i++) {
                // Entries that are not strings, such as numbers, are converted to text.
                whitelist[i] = names.getString(i);
            }
            return whitelist;
        } catch (JSONException e) {
            Log.e(TAG, "unreadable whitelist: " + response, e);
            return null;
        }
    }
}
