/*
 * Keeps in-memory link and availability flags for a fixed set of partner apps, refreshes them from
 * the backend and mirrors them to shared preferences. The flags are mutable fields on the
 * LinkedApp constants, so every caller in the process shares one copy. getAllAvailabilities sends
 * one request per server-checked app, and each successful reply updates that app, saves the whole
 * set and notifies the single registered listener. loadLinkedAppSettingsFromSharedPrefs rebuilds
 * the flags from the saved JSON, while findWalgreensStatus and the Walgreens setters handle the
 * app that is not checked through availability requests.
 */
package com.briratec.app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.rest.BaseRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkUtil {

    private static final String TAG = "AppLinkUtil";

    /**
     * Each constant carries a short tag used as the key in saved settings, a what code matched by
     * the switch in getAvailability, and the URL key for its availability request. WALGREENS has
     * no what code or key, and getAllAvailabilities skips it while its server flag stays false.
     */
    public enum LinkedApp {

        MY_FITNESS_PAL("mfp", true, 28, "get_MFP_availability"),
        RUN_KEEPER("rk", true, 31, "get_RK_availability"),
        EVERY_MOVE("em", true, 34, "get_EM_availability"),
        WALGREENS("wg", false, 0, null);

        /**
         * Not final, so setGetAvailabilityFromServer can change at runtime whether
         * getAllAvailabilities requests this app.
         */
        private boolean getAvailabilityFromServer;
        private final String tag;
        private final int what;
        /**
         * Both linked and available start false and are shared process-wide.
         */
        private boolean linked;
        private boolean available;
        private String availabilityUrlKey;

        LinkedApp(String tag, boolean getAvailabilityFromServer, int what, String availabilityUrlKey) {
            this.tag = tag;
            this.what = what;
            setGetAvailabilityFromServer(getAvailabilityFromServer);
            this.available = false;
            this.linked = false;
            this.availabilityUrlKey = availabilityUrlKey;
        }

        public String getTag() {
            return tag;
        }

        public boolean shouldGetAvailabilityFromServer() {
            return getAvailabilityFromServer;
        }

        public int getWhat() {
            return what;
        }

        public boolean isLinked() {
            return linked;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }

        public void setGetAvailabilityFromServer(boolean getAvailabilityFromServer) {
            this.getAvailabilityFromServer = getAvailabilityFromServer;
        }

        /**
         * Sets available on the app whose tag equals the given one. Tags are distinct, so at most
         * one constant matches, and an unknown tag changes nothing.
         */
        public static void setAppAvailability(String tag, boolean available) {
            for (LinkedApp app : LinkedApp.values()) {
                if (app.tag.equals(tag)) {
                    app.setAvailable(available);
                }
            }
        }

        /**
         * Uses the same lookup as setAppAvailability but writes linked instead; an unknown tag is
         * ignored.
         */
        public static void setAppLinked(String tag, boolean linked) {
            for (LinkedApp app : LinkedApp.values()) {
                if (app.tag.equals(tag)) {
                    app.linked = linked;
                }
            }
        }

        /**
         * Clears only the two status flags, so the set of apps that getAllAvailabilities requests
         * stays as configured.
         */
        public static void resetAll() {
            for (LinkedApp app : LinkedApp.values()) {
                app.available = false;
                app.linked = false;
            }
        }

        public String getAvailabilityUrlKey() {
            return availabilityUrlKey;
        }

    }

    /**
     * JSON key used both in server availability replies and in each saved settings entry.
     */
    private static final String AVAILABLE = "available";


    public interface AppLinkUtilListener {
        void onLinkedAppsLoaded();
    }

    /**
     * Only one listener is held: setting another replaces it, and passing null stops
     * notifications.
     */
    private static AppLinkUtilListener mListener;

    public static void setListener(AppLinkUtilListener listener) {
        mListener = listener;
    }

    /**
     * Fires one independent request per app whose server flag is true. Each reply is handled on
     * its own by the receiver in getAvailability, so the listener can be notified once per
     * requested app.
     */
    public static void getAllAvailabilities(Context context, User user) {
        for (LinkedApp app : LinkedApp.values()) {
            if (app.shouldGetAvailabilityFromServer()) {
                Log.i(TAG, "requesting availability of " + app.getTag());
                getAvailability(context, user, app);
            }
        }
    }

    /**
     * The receiver captures app to choose its branch, then writes to the matching constant
     * directly.
     */
    private static void getAvailability(final Context context, User user, final LinkedApp app) {
        ExtendedResultReceiver rec = new ExtendedResultReceiver(new Handler(), context) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                // Any code other than 200 only logs, so the app keeps its previous availability
                // and nothing is saved or announced.
                if (resultCode == 200) {
                    String response = BaseRestService.getResponseStringFromBundle(resultData);
                    // Dispatches on the app's what code. A what value with no case skips the
                    // update but still reaches the save and notify steps below.
                    switch (app.getWhat()) {
                        case 28:
                            try {
                                JSONObject j = new JSONObject(response);
                                LinkedApp.MY_FITNESS_PAL.setAvailable(j.getBoolean(AVAILABLE));
                                Log.i(TAG, LinkedApp.MY_FITNESS_PAL.getTag() + " available?: " + Boolean.toString(j.getBoolean(AVAILABLE)));
                            } catch (JSONException e) {
                                LinkedApp.MY_FITNESS_PAL.setAvailable(false);
                                Log.e(TAG, "problem with mfp available response:" + response, e);
                            }
                            break;
                        case 31:
                            try {
                                JSONObject j = new JSONObject(response);
                                LinkedApp.RUN_KEEPER.setAvailable(j.getBoolean(AVAILABLE));
                                Log.i(TAG, LinkedApp.RUN_KEEPER.getTag() + " available?: " + Boolean.toString(j.getBoolean(AVAILABLE)));
                            } catch (JSONException e) {
                                LinkedApp.RUN_KEEPER.setAvailable(false);
                                Log.e(TAG, "problem with runkeeper available response:" + response, e);
                            }
                            break;
                        case 34:
                            try {
                                JSONObject j = new JSONObject(response);
                                LinkedApp.EVERY_MOVE.setAvailable(j.getBoolean(AVAILABLE));
                                Log.i(TAG, LinkedApp.EVERY_MOVE.getTag() + " available?: " + Boolean.toString(j.getBoolean(AVAILABLE)));
                            } catch (JSONException e) {
                                LinkedApp.EVERY_MOVE.setAvailable(false);
                                Log.e(TAG, "problem with every move available response:" + response, e);
                            }
                            break;
                    }

                    // Saves all apps, not only the one just updated, so the stored JSON matches
                    // the in-memory flags of every app at this moment.
                    saveLinkedAppSettings(context);
                    if (mListener != null) {
                        mListener.onLinkedAppsLoaded();
                    }

                } else {
                    Log.e(TAG, "failure to get linkedapp " + app.getTag() + " availability, http code:" + resultCode);
                }

            }

        };

        APIAccessUtil.getAppLinkAvailability(context, user, rec, app);
    }

    /**
     * Asks the backend whether the user is linked to Walgreens. This handler does not save
     * settings, so the new value reaches shared preferences only when saveLinkedAppSettings next
     * runs.
     */
    public static void findWalgreensStatus(final Context context) {

        ExtendedResultReceiver rec = new ExtendedResultReceiver(new Handler(), context) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case 200:
                        String response = BaseRestService.getResponseStringFromBundle(resultData);
                        try {
                            JSONObject j = new JSONObject(response);
                            // A 200 reply with no linked field leaves the current flag as it was,
                            // while malformed JSON forces it to false. The listener is notified in
                            // both cases.
                            if (j.has("linked"))
                                LinkedApp.WALGREENS.linked = j.getBoolean("linked");
                        } catch (JSONException e) {
                            LinkedApp.WALGREENS.linked = false;
                        }

                        if (mListener != null) {
                            mListener.onLinkedAppsLoaded();
                        }

                        break;
                    default:
                        Log.e(TAG, "failure to get wg status, http code:" + resultCode);
                        break;
                }
            }

        };

        APIAccessUtil.getWalgreensAvailability(context, rec);
    }

    /**
     * Serializes every app as an entry such as
     * {"linked_app_tag":"mfp","available":true,"linked":false} inside a linked_app_settings array,
     * the shape loadLinkedAppSettingsFromSharedPrefs reads back. If building the JSON fails, the
     * object built so far is still saved.
     */
    private static void saveLinkedAppSettings(Context context) {
        JSONObject appLinkSettingsJSON = new JSONObject();
        JSONArray appLinkSettingsArray = new JSONArray();
        try {
            for (LinkedApp app : LinkedApp.values()) {
                JSONObject eachAppSettings = new JSONObject();
                eachAppSettings.put("linked_app_tag", app.getTag());
                eachAppSettings.put(AVAILABLE, app.available);
                eachAppSettings.put("linked", app.linked);
                appLinkSettingsArray.put(eachAppSettings);
            }
            appLinkSettingsJSON.put("linked_app_settings", appLinkSettingsArray);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e.getMessage());
        }
        Log.v(TAG, appLinkSettingsJSON.toString());
        SharedPreferencesUtil.saveAppLinkSettings(context, appLinkSettingsJSON.toString());
    }

    public static void loadLinkedAppSettingsFromSharedPrefs(Context context) {
        Log.i(TAG, "Loading linked app settings from sharedPrefs");
        // Clearing first means any app that is missing from the saved array, or not reached before
        // a parse error, ends up neither linked nor available.
        LinkedApp.resetAll();
        JSONObject appLinkSettingsJSON = null;
        try {
            appLinkSettingsJSON = new JSONObject(SharedPreferencesUtil.getAppLinkSettings(context));
        } catch (JSONException e) {
            Log.e(TAG, "No saved linked app settings, somehow?");
        }
        // The listener is notified whenever the top-level object parsed, even if reading the array
        // failed partway through.
        if (appLinkSettingsJSON != null) {
            try {
                JSONArray appLinkSettingsArray = appLinkSettingsJSON.getJSONArray("linked_app_settings");
                for (int i = 0; i < appLinkSettingsArray.length(); i++) {
                    JSONObject app = appLinkSettingsArray.getJSONObject(i);
                    String tag = app.getString("linked_app_tag");
                    // A flag missing from an entry defaults to false, and an entry whose tag
                    // matches no app is ignored.
                    LinkedApp.setAppAvailability(tag, app.optBoolean(AVAILABLE, false));
                    LinkedApp.setAppLinked(tag, app.optBoolean("linked", false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mListener != null) {
                mListener.onLinkedAppsLoaded();
            }
        }
    }

    /**
     * Changes only the in-memory flag; nothing is saved here.
     */
    public static void setLinkedToWalgreens(boolean isLinked) {
        LinkedApp.WALGREENS.linked = isLinked;
    }

    public static boolean isLinkedToWalgreens() {
        return LinkedApp.WALGREENS.linked;
    }

}
