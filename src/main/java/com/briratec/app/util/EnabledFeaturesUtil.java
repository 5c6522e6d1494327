/*
 * Holds the vendor, device type and enabled feature flags that decide what the current user may
 * use, as static or enum-constant state shared across the process. Feature sets arrive as JSON,
 * either from the backend for a device serial or vendor ID, or from the copy saved in shared
 * preferences, and enableFeaturesFromJSONObject applies both forms. A backend reply first clears
 * all features and reapplies those bought in-app. It then turns on the listed features and saves
 * the JSON when the user is allowed. Readers such as getNameIdForSH02Plus derive display choices
 * from the stored vendor and device type.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility to get the features that a particular user is allowed to use.
 * <p/>
 * New features should be added to this class.
 */
public class EnabledFeaturesUtil {

    private static final String TAG = "EnabledFeaturesUtil";

    public enum Vendor {

        BRIRATEC("briratec"),
        WALGREENS("walgreens"),
        THREE_PLUS("3plus"),
        THREE_SIXTY("3sixt"),
        ACER("acer"),
        SBW("sbw"),
        E3("e3"),
        PFIZER("pfizer"),
        HITEC("hitec"),
        THREE_PLUS_DEMO_ONE("3plus_demo_1"),
        THREE_PLUS_DEMO_TWO("3plus_demo_2"),
        DEFAULT("default");

        private final String name;

        Vendor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Starts as BRIRATEC and changes only when an applied feature set names a known vendor.
     */
    private static Vendor vendor = Vendor.BRIRATEC;

    public static Vendor getVendor() {
        return vendor;
    }

    /**
     * Uses an exact, case-sensitive match on the vendor name; an unknown ID leaves the current
     * vendor unchanged.
     */
    private static void setVendor(String vendorID) {
        for (Vendor v : Vendor.values()) {
            if (v.name.equals(vendorID)) {
                vendor = v;
            }
        }
    }

    /**
     * Resolved once when the class loads, from the build's default vendor name; an unrecognised
     * name yields Vendor.DEFAULT. Used by onNoDeviceRegistered.
     */
    private static final Vendor DEFAULT_VENDOR = getVendorFromString(BuildConfig.DEFAULT_VENDOR_NAME);

    /**
     * Unlike setVendor, this reports an unknown string to Crashlytics and maps it to DEFAULT
     * instead of ignoring it.
     */
    private static Vendor getVendorFromString(String s) {
        for (Vendor vendor : Vendor.values()) {
            if (vendor.name.equals(s)) {
                return vendor;
            }
        }
        Crashlytics.getInstance().core.logException(new IllegalStateException("Invalid vendor ID: " + s));
        return Vendor.DEFAULT;
    }

    /**
     * The constructor takes name, then the branded string resource, then shName, so SH02 has name
     * touch and shName sh02.
     */
    public enum DeviceType {
        PLAY("play", R.string.play, "play"),
        SH01("band", R.string.band, "sh01"),
        SH02("touch", R.string.touch, "sh02"),
        SH03("fusion", R.string.fusion, "sh03"),
        SH03P("fusionlite", R.string.sh03p, "sh03p"),
        SH05_YF("bio", R.string.bio, "sh05");

        private final String name;
        private final String shName;
        private final int brandedName;

        DeviceType(String name, int brandedNameId, String shName) {
            this.name = name;
            this.brandedName = brandedNameId;
            this.shName = shName;
        }

        public String getName() {
            return name;
        }

        public String getShName() {
            return shName;
        }

        public int getBrandedName() {
            return brandedName;
        }
    }

    /**
     * Defaults to SH02, which is also the type applied when a feature set has no device_type.
     */
    private static DeviceType deviceType = DeviceType.SH02;

    public static DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Matches on name, ignoring case, and not on shName. For example, "FUSION" selects SH03, while
     * "sh03" matches nothing and keeps the current type.
     */
    private static void setDeviceType(String s) {
        for (DeviceType d : DeviceType.values()) {
            if (d.name.equalsIgnoreCase(s)) {
                deviceType = d;
            }
        }
    }

    public enum Feature {
        /*
         * If a service to enable a given feature for users exists,
         * create an enum value for it.
         */

        /**
         * Team up button should be active
         */
        TEAM_UP("team up"),
        /**
         * Chat tile should be active
         */
        CHAT_TILE("chat"),

        LEADERBOARD_TILE("leaderboard"),
        FIND_FRIENDS("find friends"),
        /**
         * App Gallery should be active
         */
        APP_GALLERY("app gallery"),
        /**
         * Walgreens Rewards should be active
         */
        WALGREENS_REWARDS("walgreens rewards"),
        /**
         * Myland tile should activate
         */
        MYLAND("myland"),
        /**
         * Alert when sms arrives should be enabled
         */
        SMS_ALERT("sms alert"),
        /**
         * Alert when phone call comes in should be enabled
         */
        INCOMING_CALL_ALERT("incoming call alert"),
        /**
         * Alert on calendar meeting reminder should be enabled
         */
        MEETING_REMINDERS("meeting reminders"),
        /**
         * Alert for general notification should be enabled
         */
        GENERAL_NOTIFICATIONS("general notifications"),
        /**
         * Music controls should activate
         */
        MUSIC_CONTROL("music control"),
        /**
         * Weather widget should activate
         */
        WEATHER("weather"),
        /**
         * HR tile and HR measurement should activate
         */
        HEART_RATE("heartrate"),
        /**
         * Vibrating alarm should be enabled
         */
        VIBRATING_ALARM("vibrating alarm"),

        PAIN_JOURNAL("pain journal"),

        ANXIETY_JOURNAL("anxiety journal"),

        SLEEP_JOURNAL("sleep journal"),

        SUPPORT_TILE("support tile");

        /**
         * A per-constant flag shared process-wide. It starts false and changes only through
         * enableFeature, enableFeaturesFromPurchases and disableAllFeatures.
         */
        private boolean isEnabled;
        private final String serverString;

        Feature(String serverString) {
            this.serverString = serverString;
            isEnabled = false;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * Turns on every feature whose server string equals the given one exactly. Unknown strings
         * are ignored, and this method never turns a feature off.
         */
        public static void enableFeature(String serverString) {
            for (Feature feature : Feature.values()) {
                if (feature.serverString.equals(serverString)) {
                    feature.isEnabled = true;
                }
            }
        }

        /**
         * Clearing is followed by reapplying in-app purchases, so a purchased feature stays
         * enabled after a reset.
         */
        public static void disableAllFeatures() {
            for (Feature feature : Feature.values()) {
                feature.isEnabled = false;
            }
            enableFeaturesFromPurchases();
        }
    }

    /**
     * Returns only the server strings of features this call turned on, and skips a purchased
     * product whose feature was already on. For example, if two products are bought and one of
     * their features is already enabled, the list has one entry.
     */
    public static ArrayList<String> enableFeaturesFromPurchases() {
        ArrayList<String> featuresEnabled = new ArrayList<>();
        for (InAppPurchasesFragment.Product p : InAppPurchasesFragment.Product.values()) {
            if (p.isPurchased() && !p.getFeature().isEnabled) {
                p.getFeature().isEnabled = true;
                featuresEnabled.add(p.getFeature().serverString);
            }
        }
        return featuresEnabled;
    }

    /**
     * Returns false only when allowed is present and false; a missing allowed counts as true.
     * vendor_id is required in every case, and its lookup reports an unknown vendor even for
     * denied users. A missing features array throws after the vendor and device type are already
     * set. Features are only switched on here, so a caller wanting a fresh set must clear first,
     * as getFeatureSetFromBackend does.
     */
    private static boolean enableFeaturesFromJSONObject(JSONObject j) throws JSONException {
        boolean allowed = true;
        Vendor vendor = getVendorFromString(j.getString("vendor_id"));

        if (j.optBoolean("allowed", true)) {
            setVendor(j.getString("vendor_id"));
            setDeviceType(j.optString("device_type", DeviceType.SH02.getName()));

            JSONArray enabledFeatures = j.getJSONArray("features");

            for (int i = 0; i < enabledFeatures.length(); i++) {
                Feature.enableFeature(enabledFeatures.getString(i));
            }
            // Alarm settings are read from the same object, and only for allowed users.
            AlarmUtil.setAlarmSettingsFromJSON(j);
        } else {
            allowed = false;
        }
        return allowed;
    }


    /**
     * Parses the saved JSON on a background thread and applies it in onPostExecute on the main
     * thread. Saved text that is not valid JSON is erased. context must be a BriratecMainActivity,
     * because it is cast to notify the activity of the new set.
     */
    public static void getFeatureSetFromSharedPrefs(final Context context) {

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject j = null;
                try {
                    String jsonString = SharedPreferencesUtil.loadFeatures(context);
                    if (jsonString != null) {
                        j = new JSONObject(jsonString);
                    }
                } catch (JSONException e) {
                    SharedPreferencesUtil.saveFeatures(context, null);
                    Crashlytics.getInstance().core.logException(e);
                }
                return j;
            }

            @Override
            protected void onPostExecute(JSONObject j) {
                if (j != null) {
                    try {
                        enableFeaturesFromJSONObject(j);
                        if (context != null)
                            ((BriratecMainActivity) context).onUpdatedFeatureSet();
                    } catch (JSONException e) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }.execute();
    }

    /**
     * Does the same work as getFeatureSetFromSharedPrefs, but on the caller's thread and with no
     * notification. Here saved JSON is also erased when it parses but lacks a required field.
     */
    public static void getFeatureSetFromSharedPrefsImmediate(final Context context) {

            String jsonString = SharedPreferencesUtil.loadFeatures(context);
            if (jsonString != null) {
                try {
                    enableFeaturesFromJSONObject(new JSONObject(jsonString));
                } catch (JSONException e) {
                    SharedPreferencesUtil.saveFeatures(context, null);
                    Crashlytics.getInstance().core.logException(e);
                }
            }
    }

    /**
     * Returns null when nothing is saved, or when the saved JSON is invalid or has no
     * vendor_serial.
     */
    public static String getVendorSerialFromSharedPrefs(final Context context) {
        String vendorSerial = null;
        try {
            String jsonString = SharedPreferencesUtil.loadFeatures(context);
            if (jsonString != null) {
                JSONObject j = new JSONObject(jsonString);
                vendorSerial = j.getString("vendor_serial");
                Log.d(TAG, "vendorSerial: " + vendorSerial);
            }
        } catch (JSONException e) {
            Log.e(TAG, "problem getting feature set from shared prefs", e);
            Crashlytics.getInstance().core.logException(e);
        }

        return vendorSerial;
    }

    public interface ServiceResultListener {
        void onServiceResultReceived(int resultCode, boolean allowed);
    }

    public static void getFeatureSetForSerial(final Context context, User user, String deviceSerialNumber, String firmwareVersion, final ServiceResultListener l) {
        // Builds, for example, <get_serial url>?device_serial=ABC123&version=<fw>; the version
        // parameter is added only when firmwareVersion is non-null.
        String url = RootUrl.getInstance().getUrlFromMap("get_serial") + "?device_serial=" + deviceSerialNumber;
        if (firmwareVersion != null) {
            url += "&version=" + firmwareVersion;
        }
        getFeatureSetFromBackend(context, user, l, url);
    }

    public static void getFeatureSetForVendor(final Context context, User user, String vendor, final ServiceResultListener l) {
        String url = RootUrl.getInstance().getUrlFromMap("get_enabled_features");
        url += "?vendor_id=" + vendor;
        getFeatureSetFromBackend(context, user, l, url);
    }

    /**
     * user must be non-null, since its ID, expiry and token are attached to the request.
     */
    private static void getFeatureSetFromBackend(final Context context, User user, final ServiceResultListener l, String url) {
        ExtendedResultReceiver rec = new ExtendedResultReceiver(new Handler(), context) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                String response = BaseRestService.getResponseStringFromBundle(resultData);

                Log.d(TAG, "" + resultCode);
                Log.d(TAG, "response: " + response);

                // Runs before the result code is checked, so any reply, including a failure, drops
                // server-granted features and leaves only the purchased ones.
                Feature.disableAllFeatures();

                boolean allowed = false;

                switch (resultCode) {

                    case 200:

                        try {
                            JSONObject j = new JSONObject(response);
                            allowed = enableFeaturesFromJSONObject(j);
                            // Only an allowed set is saved, so a denied reply leaves the
                            // previously saved JSON in place for the shared-preferences loaders.
                            if (allowed) {
                                SharedPreferencesUtil.saveFeatures(context, j.toString());
                            }
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        } finally {
                            // Being in finally, this reports once per 200 reply, with allowed
                            // still false if parsing failed.
                            if (l != null) {
                                l.onServiceResultReceived(resultCode, allowed);
                            }
                        }

                        break;
                    // Any non-200 code reports allowed as false. There is no break, but as the
                    // last case it needs none.
                    default:
                        Log.e(TAG, "failure to get feature set, http code:" + resultCode);

                        if (l != null) {
                            l.onServiceResultReceived(resultCode, false);
                        }

                }
            }

        };

        Intent intent;
        // Create IntentParams object
        IntentParams params = new IntentParams.Builder(context, url, rec)
                .cls(StriivRestService.class)
                .build();

        intent = StriivRestService.buildGetIntent(params);

        // Attach the user's credentials
        intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        // The request runs in the service, and the receiver above handles the reply through the
        // Handler created on this thread.
        context.startService(intent);
    }
    /**
     * Picks a display string resource from the vendor and device type. WALGREENS with SH05_YF
     * gives advanced_tracker, and WALGREENS with any other type gives premium_tracker. Otherwise
     * SH03 gives fusion, SH05_YF gives bio, and every other case returns currentId unchanged.
     */
    public static int getNameIdForSH02Plus(int currentId){
        if (Vendor.WALGREENS.equals(vendor)) {
            if (EnabledFeaturesUtil.DeviceType.SH05_YF.equals(deviceType)) {
                currentId = R.string.advanced_tracker;
            } else {
                currentId = R.string.premium_tracker;
            }
        } else if (DeviceType.SH03.equals(deviceType)) {
            currentId = R.string.fusion;
        } else if (DeviceType.SH05_YF.equals(deviceType)) {
            currentId = R.string.bio;
        }
        return currentId;
    }

    /**
     * With no device to ask about, this falls back to the feature set of the build's default
     * vendor.
     */
    public static void onNoDeviceRegistered(final Context context, User user, final ServiceResultListener l) {
        getFeatureSetForVendor(context, user, DEFAULT_VENDOR.getName(), l);
    }

}
