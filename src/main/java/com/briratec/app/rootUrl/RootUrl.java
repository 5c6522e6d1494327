package com.briratec.app.rootUrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WARNING: do not access the map of URLs before it is loaded from server / user preferences.
 * <p/>
 * You must call either {@link #getRootUrlMapFromServer(Context, User, boolean, int, UrlMapReceivedListener)}, which populates
 * the map on success, or {@link #loadUrlMapFromSharedPrefs(Context)} first.
 */
public class RootUrl {

    public static final String TAG = "RootUrlService";

    /**
     * Single shared holder of the key-to-URL map; every caller of getInstance() reads and replaces
     * the same map.
     */
    private static RootUrl instance;

    /**
     * Lazy creation without synchronization, so the first call is expected on one thread,
     * typically the main thread.
     */
    public static RootUrl getInstance() {
        if (instance == null) {
            instance = new RootUrl();
        }

        return instance;
    }

    private RootUrl() {

    }

    /**
     * Requests the key-to-URL map and calls the listener once per attempt chain: with the parsed
     * JSON on success, or with null after the last try fails. With tries = 3, a failing server is
     * asked three times, 2000 ms apart. With tries <= 1, the first failure reports null and
     * nothing is retried.
     */
    public void getRootUrlMapFromServer(final Context context, final User currentUser, final boolean clearOldData,
                                        final int tries, final UrlMapReceivedListener listener) {
        ExtendedResultReceiver urlReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String urlString = StriivRestService.getResponseStringFromBundle(resultData);
                Log.d(TAG, "resultCode: " + resultCode);
                switch(resultCode) {
                    case HttpStatus.SC_OK:
                        // Clear all existing data if requested
                        if (clearOldData) {
                            // Clearing happens only on a 200 response, so a failed request never
                            // wipes the URLs already held in memory or in preferences.
                            rootUrlMap.clear();
                            SharedPreferences userPrefs = SharedPreferencesUtil.getUserPrefs(context);
                            SharedPreferencesUtil.removeUrlMapFromSharedPrefs(userPrefs);
                        }

                        // Parse the URL list into the in-memory map.
                        JSONObject urlJson;
                        try {
                            urlJson = new JSONObject(urlString);
                            // The map is filled before the listener runs, so a listener can
                            // already look up URLs. If the body is not valid JSON, the exception
                            // is logged and the listener gets a null map.
                            populateUrlMap(urlJson);
                            listener.onMapReceivedFromServer(context, urlJson);
                        } catch(JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            listener.onMapReceivedFromServer(context, null);
                        }
                        break;
                    default:{
                        Log.e(TAG, "error getting root URL plist on try: " + tries);
                        // Retries count down from the caller's value; the original value is logged
                        // on each failure.
                        final int triesLeft = tries - 1;
                        if (triesLeft <= 0) {
                            // out of tries: report the failure with a null map
                            listener.onMapReceivedFromServer(context, null);
                        } else {
                            // A new Handler is bound to the looper of the thread running this
                            // callback, which is where the retry will run.
                            Handler tryAgainHandler = new Handler();
                            tryAgainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry reuses the same clearOldData flag and listener, so
                                    // a success after several failures behaves like a success on
                                    // the first try.
                                    getRootUrlMapFromServer(context, currentUser, clearOldData, triesLeft, listener);
                                }
                            }, 2000);
                        }
                        break;
                    }
                }
            }
        };

        List<BasicNameValuePair> rootUrlArgs = new ArrayList<BasicNameValuePair>();
        rootUrlArgs.add(new BasicNameValuePair(RootUrlConstants.TYPE, RootUrlConstants.URL));
        rootUrlArgs.add(new BasicNameValuePair(RootUrlConstants.APP_VERSION, BuildConfig.VERSION_NAME));
        rootUrlArgs.add(new BasicNameValuePair(RootUrlConstants.APP_PACKAGE, context.getPackageName()));

        // Tie the mapping to the logged-in user and device when known.
        if (currentUser.getBriratecUserId() != 0) {
            rootUrlArgs.add(new BasicNameValuePair(RootUrlConstants.USER_ID,
                    String.valueOf(currentUser.getBriratecUserId())));
            if (currentUser.hasPebbleId()) {
                rootUrlArgs.add(new BasicNameValuePair(RootUrlConstants.DEVICE_ID, currentUser.getPebbleId()));
            }
        }

        IntentParams urlParams = new IntentParams.Builder(context, RootUrlConstants.PLIST_URL, urlReceiver)
                .cls(StriivRestService.class)
                .build();
        // The query arguments are added to the plist URL itself, so the request is a GET with
        // everything carried in the query string.
        urlParams.appendParamsToUrl(null, rootUrlArgs);

        Intent rootUrlIntent = StriivRestService.buildGetIntent(urlParams);

        rootUrlIntent = StriivRestService.addUserFields(rootUrlIntent, currentUser.getBriratecUserId(), currentUser.getExpires(), currentUser.getUserAccessToken());
        context.startService(rootUrlIntent);
    }

    /**
     * Stays empty until a successful fetch or a load from preferences replaces it; lookups made
     * before then return null.
     */
    private HashMap<String, String> rootUrlMap = new HashMap<String, String>();

    /**
     * Populate the URL map here with root url string and server URL mapping in a hashmap in memory
     * @param urlJson the key to URL mapping received from the server
     * @return the number of entries in the map
     */
    private int populateUrlMap(JSONObject urlJson) {

        // Each successful parse replaces the whole map, so keys missing from the newest response
        // disappear even when clearOldData is false.
        if (rootUrlMap.size() > 0) {
            rootUrlMap.clear();
        }

        Iterator<String> rootUrls = urlJson.keys();
        while (rootUrls.hasNext()) {
            String key = rootUrls.next();
            try {
                Log.d(TAG, "key: " + key);
                Log.d(TAG, "value: " + urlJson.get(key).toString());
                // Values are stored with toString(), so a nested object or a number from the
                // server is kept as its text form.
                rootUrlMap.put(key, urlJson.get(key).toString());
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }

        return rootUrlMap.size();
    }

    public interface UrlMapReceivedListener {
        public void onMapReceivedFromServer(Context context, JSONObject jsonData);
    }

    /**
     * Load URLs back from shared prefs
     */
    public void loadUrlMapFromSharedPrefs(Context context) {
        SharedPreferences userPrefs = SharedPreferencesUtil.getUserPrefs(context);
        // Replaces the map object instead of merging, discarding anything fetched earlier in this
        // session.
        rootUrlMap = SharedPreferencesUtil.getUrlMapFromSharedPrefs(userPrefs);
    }

    // REST ENDPOINT STUFF
    // Example: RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_ALARMS)
    public String getUrlFromMap(String key) {
        // A missing key is logged as a non-fatal error, but null is still returned, so callers
        // must handle a null URL themselves.
        String url = rootUrlMap.get(key);
        if (url == null) {
            Crashlytics.getInstance().core.logException(new NullPointerException("null url for key " + key));
        }
        Log.d(TAG, String.format("URL for key %s: %s", key, url));
        return url;
    }
}
