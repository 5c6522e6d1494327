package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.User;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.datatypes.BriratecManufacturer;
import com.briratec.sdk.datatypes.BriratecVendor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes everything the app keeps in shared preferences. Almost all of it lives in the
 * "user" preferences file; the methods taking a SharedPreferences work on whichever file the
 * caller passes (the home fragment tag, for example, goes to the default preferences).
 */
public class SharedPreferencesUtil {

    private static final String TAG = "SharedPreferencesUtil";

    /**
     * Renaming this file loses everything already stored on installed phones.
     */
    private static final String USER_PREFS = "user";

    /**
     * These strings are the stored keys, so renaming one makes the value already saved under it
     * unreachable.
     */
    private static final String USER = "user_object";
    private static final String URL_MAP = "root_url_map";
    private static final String APP_LINK_SETTINGS = "app_link_settings";
    private static final String FEATURES = "enabled_features";
    private static final String NOTIFICATION_SETTINGS = "notification_settings";
    private static final String DEVICE_INFO = "device_info";
    private static final String LAST_DEVICE_INFO_UPDATE = "last_device_info_update";
    private static final String MANUFACTURER = "device_manufacturer";
    private static final String VENDOR = "device_vendor";
    private static final String TILE_CONFIGURATION = "tile_configuration";
    private static final String HOME_FRAGMENT_TAG = "home_fragment_tag";
    private static final String HAS_SEEN_TUTORIAL = "has_seen_tutorial";
    private static final String DONT_SHOW_UPDATE = "dont_show_update";
    private static final String NEW_APP_INSTALLED = "new_app_installed";
    private static final String LAST_SYNC = "last_sync";
    private static final String NEEDS_SYNC = "needs_sync";
    private static final String BATTERY_REMINDER_TIME = "battery_level_reminder_time";
    private static final String LAST_APP_VERSION = "last_app_version";
    private static final String LAST_FIRMWARE_VERSION = "last_firmware_version";
    private static final String LAST_FETCHED_MESSAGES = "last_fetched_messages";
    private static final String LAST_500_DAILY_STEPS = "last_500_daily_steps_date";
    /**
     * DAILY_COUNT, DAILY_COUNT_DATE and ETAG are prefixes; the event or type name is appended to
     * make the key.
     */
    private static final String DAILY_COUNT = "daily_count_";
    private static final String DAILY_COUNT_DATE = "daily_count_date_";
    private static final String ETAG = "etag_";
    private static final String HEART_RATE_LAST_UPDATED = "heart_rate_last_updated";
    private static final String MEDIAN_HEART_RATE = "median_heart_rate";
    private static final String SLEEP_MINUTES = "sleep_minutes";
    private static final String SLEEP_TYPE_MINUTES = "sleep_type_minutes";
    private static final String SLEEP_START_TIME = "sleep_start_time";
    // The weather keys below are also read and written directly by BackgroundService.
    private static final String WEATHER_ALERT_SENT = "weather_alert_sent";
    private static final String CHECK_WEATHER_STEPS = "check_weather_steps";
    private static final String WEATHER_STEPS_BASELINE = "weather_alert_steps_baseline";

    public static SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------------
    // Signed-in user
    // ---------------------------------------------------------------------------------------------

    /**
     * The user is kept as its Java serialized form in Base64, the same form it travels in between
     * the activities and the service (bundles carry it as a Serializable). Written with apply(), so
     * the write reaches disk later.
     */
    public static void putUserIntoSharedPref(SharedPreferences prefs, User user) {
        prefs.edit().putString(USER, serializeUser(user)).apply();
    }

    /**
     * Like putUserIntoSharedPref, but written before returning.
     *
     * @return whether the write reached disk
     */
    public static boolean putUserIntoSharedPrefImmediate(SharedPreferences prefs, User user) {
        return prefs.edit().putString(USER, serializeUser(user)).commit();
    }

    /**
     * @return the stored user, or null when none is stored or it can no longer be read (for
     * example after the User class changed)
     */
    public static User getUserFromSharedPref(SharedPreferences prefs) {
        String encoded = prefs.getString(USER, null);
        if (encoded == null) {
            return null;
        }
        try {
            // NO_WRAP matches the encoding in serializeUser. Text that is not Base64 makes decode
            // throw IllegalArgumentException, which is caught below.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            try {
                // A stored object of another class fails the cast here and is caught below.
                return (User) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            Log.e(TAG, "stored user could not be read", e);
            return null;
        }
    }

    public static void removeUserFromSharedPref(SharedPreferences prefs) {
        prefs.edit().remove(USER).apply();
    }

    private static String serializeUser(User user) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(user);
            // Closing flushes the object stream's buffered data into bytes; reading bytes before
            // that could give a truncated form.
            out.close();
            // NO_WRAP keeps line breaks out of the stored text.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            // Only a field that is not serializable gets here, which is a coding error.
            throw new IllegalStateException("user could not be serialized", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Root URL map
    // ---------------------------------------------------------------------------------------------

    /**
     * @param urlMapJson the key-to-URL map as the server sent it, a JSON object text
     */
    public static void putUrlMapIntoSharedPrefs(SharedPreferences prefs, String urlMapJson) {
        prefs.edit().putString(URL_MAP, urlMapJson).apply();
    }

    /**
     * True even when the stored text does not parse, in which case getUrlMapFromSharedPrefs still
     * returns an empty map.
     */
    public static boolean hasRootUrlMap(SharedPreferences prefs) {
        return prefs.contains(URL_MAP);
    }

    /**
     * @return the stored map with every value in its text form; empty when nothing is stored or
     * the stored text is not a JSON object
     */
    public static HashMap<String, String> getUrlMapFromSharedPrefs(SharedPreferences prefs) {
        HashMap<String, String> map = new HashMap<String, String>();
        String urlMapJson = prefs.getString(URL_MAP, null);
        if (urlMapJson != null) {
            try {
                JSONObject json = new JSONObject(urlMapJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Numbers, booleans and nested objects are kept as their JSON text, so every
                    // value comes back as a String.
                    map.put(key, json.get(key).toString());
                }
            } catch (JSONException e) {
                Log.e(TAG, "stored url map is not a JSON object", e);
                // Cleared so a failure never hands back a partly filled map.
                map.clear();
            }
        }
        return map;
    }

    public static void removeUrlMapFromSharedPrefs(SharedPreferences prefs) {
        prefs.edit().remove(URL_MAP).apply();
    }

    // ---------------------------------------------------------------------------------------------
    // Server-side settings kept as JSON text
    // ---------------------------------------------------------------------------------------------

    public static void saveAppLinkSettings(Context context, String appLinkSettingsJson) {
        getUserPrefs(context).edit().putString(APP_LINK_SETTINGS, appLinkSettingsJson).apply();
    }

    /**
     * @return the saved settings, or "" (which does not parse as JSON) when none were saved
     */
    public static String getAppLinkSettings(Context context) {
        return getUserPrefs(context).getString(APP_LINK_SETTINGS, "");
    }

    /**
     * A null json removes the saved features.
     */
    public static void saveFeatures(Context context, String featuresJson) {
        getUserPrefs(context).edit().putString(FEATURES, featuresJson).apply();
    }

    /**
     * @return the saved features JSON, or null when none were saved
     */
    public static String loadFeatures(Context context) {
        return getUserPrefs(context).getString(FEATURES, null);
    }

    /**
     * Keeps the device notification settings (the get_device_settings answer) as they came, for
     * example {"text_messages_on":true,"incoming_calls_on":true,"meetings_on":false,
     * "weather_alerts_on":true}; they are posted back unchanged by getNotificationSettingsJSON.
     */
    public static void saveNotificationSettingsFromJSON(Context context, String settingsJson) {
        getUserPrefs(context).edit().putString(NOTIFICATION_SETTINGS, settingsJson).apply();
    }

    /**
     * @return the saved notification settings, or "{}" when none were saved
     */
    public static String getNotificationSettingsJSON(Context context) {
        return getUserPrefs(context).getString(NOTIFICATION_SETTINGS, "{}");
    }

    /**
     * One switch of the saved notification settings. A switch that was never saved, or settings
     * that are not JSON, count as off, so nothing is sent to the device before the settings
     * arrive.
     */
    public static boolean getTouchSetting(SharedPreferences prefs, String setting) {
        try {
            // The caller must pass the user preferences, because saveNotificationSettingsFromJSON
            // always writes there.
            return new JSONObject(prefs.getString(NOTIFICATION_SETTINGS, "{}")).optBoolean(setting, false);
        } catch (JSONException e) {
            Log.e(TAG, "saved notification settings are not JSON", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Device
    // ---------------------------------------------------------------------------------------------

    /**
     * Keeps the last device info as JSON; a null info is kept as null.
     */
    public static void saveDeviceInfo(Context context, DeviceInfo info) {
        // Gson writes a null info as the text "null", which getDeviceInfo reads back as null.
        getUserPrefs(context).edit().putString(DEVICE_INFO, new Gson().toJson(info)).apply();
    }

    /**
     * @return the last saved device info, or null when none was saved
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        String json = getUserPrefs(context).getString(DEVICE_INFO, null);
        return json == null ? null : new Gson().fromJson(json, DeviceInfo.class);
    }

    /**
     * Stamps now as the time the device info last reached the server.
     */
    public static void setLastDeviceInfoUpdatedTime(SharedPreferences prefs) {
        // Uses the phone's wall clock, so changing the phone time shifts later comparisons with
        // this stamp.
        prefs.edit().putLong(LAST_DEVICE_INFO_UPDATE, System.currentTimeMillis()).apply();
    }

    /**
     * @return milliseconds since the epoch, 0 when the device info was never sent
     */
    public static long getLastDeviceInfoUpdatedTime(SharedPreferences prefs) {
        return prefs.getLong(LAST_DEVICE_INFO_UPDATE, 0);
    }

    public static void saveManufacturer(Context context, BriratecManufacturer manufacturer) {
        // The enum constant's name is stored, so renaming a constant makes a saved value
        // unreadable as that constant. A null value removes the key.
        getUserPrefs(context).edit().putString(MANUFACTURER, manufacturer == null ? null : manufacturer.name()).apply();
    }

    public static void saveVendor(Context context, BriratecVendor vendor) {
        getUserPrefs(context).edit().putString(VENDOR, vendor == null ? null : vendor.name()).apply();
    }

    public static void removeSavedManufacturerAndVendor(Context context) {
        getUserPrefs(context).edit().remove(MANUFACTURER).remove(VENDOR).apply();
    }

    /**
     * @param time milliseconds since the epoch of the last activity sync
     */
    public static void setLastSync(Context context, long time) {
        getUserPrefs(context).edit().putLong(LAST_SYNC, time).apply();
    }

    /**
     * @return milliseconds since the epoch, 0 when the device never synced
     */
    public static long getLastSync(Context context) {
        return getUserPrefs(context).getLong(LAST_SYNC, 0);
    }

    /**
     * Marks that the device data must be downloaded again (a file failed to reach the server).
     */
    public static void setNeedsSync(SharedPreferences prefs) {
        setNeedsSync(prefs, true);
    }

    public static void setNeedsSync(SharedPreferences prefs, boolean needsSync) {
        prefs.edit().putBoolean(NEEDS_SYNC, needsSync).apply();
    }

    public static boolean needsSync(SharedPreferences prefs) {
        return prefs.getBoolean(NEEDS_SYNC, false);
    }

    /**
     * @param time when to remind of a low battery again, in milliseconds since the epoch; 0 means
     *             remind at once, -1 never
     */
    public static void setBatteryLevelReminderTime(SharedPreferences prefs, long time) {
        prefs.edit().putLong(BATTERY_REMINDER_TIME, time).apply();
    }

    public static long getBatteryLevelReminderTime(SharedPreferences prefs) {
        // 0 when never set, which by the setter's rule means remind at once.
        return prefs.getLong(BATTERY_REMINDER_TIME, 0);
    }

    public static void setDontShowUpdate(Context context, boolean dontShowUpdate) {
        getUserPrefs(context).edit().putBoolean(DONT_SHOW_UPDATE, dontShowUpdate).apply();
    }

    public static boolean getDontShowUpdate(Context context) {
        return getUserPrefs(context).getBoolean(DONT_SHOW_UPDATE, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Versions, used to ask the server for messages about an upgrade
    // ---------------------------------------------------------------------------------------------

    /**
     * @return the app version whose upgrade messages were last fetched, or defaultVersion when
     * none was saved
     */
    public static String getLastAppVersion(SharedPreferences prefs, String defaultVersion) {
        return prefs.getString(LAST_APP_VERSION, defaultVersion);
    }

    public static void updateLastAppVersion(SharedPreferences prefs, String version) {
        prefs.edit().putString(LAST_APP_VERSION, version).apply();
    }

    /**
     * True when the saved app version differs from the running one. The first run saves the
     * running version and is not an upgrade.
     */
    public static boolean getJustUpgradedApp(SharedPreferences prefs, String currentAppVersion) {
        if (!prefs.contains(LAST_APP_VERSION)) {
            // The first call writes the running version, so this getter changes the stored state.
            updateLastAppVersion(prefs, currentAppVersion);
            return false;
        }
        // Once it returns true it stays true until updateLastAppVersion saves the new version.
        // currentAppVersion must not be null.
        return !currentAppVersion.equals(getLastAppVersion(prefs, currentAppVersion));
    }

    public static String getLastFirmwareVersion(SharedPreferences prefs, String defaultVersion) {
        return prefs.getString(LAST_FIRMWARE_VERSION, defaultVersion);
    }

    public static void updateLastFirmwareVersion(SharedPreferences prefs, String version) {
        prefs.edit().putString(LAST_FIRMWARE_VERSION, version).apply();
    }

    /**
     * True when the saved firmware version differs from the connected device's. The first device
     * seen saves its version and is not an upgrade.
     */
    public static boolean getJustUpgradedFirmware(SharedPreferences prefs, String currentFirmwareVersion) {
        if (!prefs.contains(LAST_FIRMWARE_VERSION)) {
            updateLastFirmwareVersion(prefs, currentFirmwareVersion);
            return false;
        }
        // Stays true until updateLastFirmwareVersion saves the new version. currentFirmwareVersion
        // must not be null.
        return !currentFirmwareVersion.equals(getLastFirmwareVersion(prefs, currentFirmwareVersion));
    }

    public static void setLastFetchedMessagesNow(SharedPreferences prefs) {
        prefs.edit().putLong(LAST_FETCHED_MESSAGES, System.currentTimeMillis()).apply();
    }

    /**
     * @return milliseconds since the epoch, 0 when global messages were never fetched
     */
    public static long getLastFetchedMessages(SharedPreferences prefs) {
        return prefs.getLong(LAST_FETCHED_MESSAGES, 0);
    }

    /**
     * A new app on the phone that could send notifications to the device; nothing sets it yet.
     */
    public static boolean getNewAppInstalled(Context context) {
        return getUserPrefs(context).getBoolean(NEW_APP_INSTALLED, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Screens
    // ---------------------------------------------------------------------------------------------

    public static void setHomeFragmentTag(SharedPreferences prefs, String tag) {
        prefs.edit().putString(HOME_FRAGMENT_TAG, tag).apply();
    }

    /**
     * @return the tag of the screen to open at start, the default home screen's when none was set
     */
    public static String getHomeFragmentTag(SharedPreferences prefs) {
        // The default is taken afresh on every call and is never saved.
        return prefs.getString(HOME_FRAGMENT_TAG, BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
    }

    public static boolean hasSeenTutorial(Context context) {
        return getUserPrefs(context).getBoolean(HAS_SEEN_TUTORIAL, false);
    }

    public static void setHasSeenTutorial(Context context) {
        setHasSeenTutorial(context, true);
    }

    public static void setHasSeenTutorial(Context context, boolean hasSeenTutorial) {
        getUserPrefs(context).edit().putBoolean(HAS_SEEN_TUTORIAL, hasSeenTutorial).apply();
    }

    /**
     * Keeps the home tile order as the tile type names, comma separated.
     */
    public static void putTileConfiguration(SharedPreferences prefs, List<TileSaveType> tiles) {
        // Enum names cannot contain a comma, so the comma separator is unambiguous. An empty list
        // is stored as "". That is not null, so the getter then returns a list rather than null.
        StringBuilder names = new StringBuilder();
        for (TileSaveType tile : tiles) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(tile.name());
        }
        prefs.edit().putString(TILE_CONFIGURATION, names.toString()).apply();
    }

    /**
     * @return the saved tile order, or null when none was saved; names of tile types that no
     * longer exist are left out
     */
    public static List<TileSaveType> getTileConfiguration(SharedPreferences prefs) {
        String names = prefs.getString(TILE_CONFIGURATION, null);
        if (names == null) {
            return null;
        }
        List<TileSaveType> tiles = new ArrayList<TileSaveType>();
        // split drops trailing empty strings, so a trailing comma adds nothing.
        for (String name : names.split(",")) {
            TileSaveType tile = TileSaveType.getTileSaveTypeFromName(name);
            // Skipping unknown names keeps the order of the remaining tiles.
            if (tile != null) {
                tiles.add(tile);
            }
        }
        return tiles;
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads
    // ---------------------------------------------------------------------------------------------

    public static void setEtag(SharedPreferences prefs, String etag, String etagType) {
        // One key per type: type "a" is stored under "etag_a".
        prefs.edit().putString(ETAG + etagType, etag).apply();
    }

    /**
     * @return the ETag of the last download of that type, or null
     */
    public static String getEtag(SharedPreferences prefs, String etagType) {
        return prefs.getString(ETAG + etagType, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Activity, heart rate and sleep
    // ---------------------------------------------------------------------------------------------

    /**
     * @return the date (DateUtil.getCurrentDateAsString) of the last day with 500 steps, "" if none
     */
    public static String getLast500DailyStepsDate(SharedPreferences prefs) {
        // "" never equals a real date, so callers comparing with today see no day reached.
        return prefs.getString(LAST_500_DAILY_STEPS, "");
    }

    public static void reached500DailySteps(SharedPreferences prefs, String date) {
        prefs.edit().putString(LAST_500_DAILY_STEPS, date).apply();
    }

    /**
     * Counts one more occurrence of an event today and returns today's count including it, so the
     * first call of a day returns 1.
     */
    public static int getDailyCount(Context context, String event) {
        SharedPreferences prefs = getUserPrefs(context);
        String today = DateUtil.getCurrentDateAsString();
        // A count saved on an earlier day counts as 0. For example, event "sync" uses
        // "daily_count_date_sync" and "daily_count_sync".
        int count = today.equals(prefs.getString(DAILY_COUNT_DATE + event, null)) ? prefs.getInt(DAILY_COUNT + event, 0) : 0;
        count++;
        // The date and the count are written in one edit, so they always change together.
        prefs.edit().putString(DAILY_COUNT_DATE + event, today).putInt(DAILY_COUNT + event, count).apply();
        return count;
    }

    /**
     * @param time milliseconds since the epoch of the newest heart rate sample
     */
    public static void setHeartRateLastUpdated(SharedPreferences prefs, long time) {
        prefs.edit().putLong(HEART_RATE_LAST_UPDATED, time).apply();
    }

    public static long getHeartRateLastUpdated(SharedPreferences prefs) {
        return prefs.getLong(HEART_RATE_LAST_UPDATED, 0);
    }

    public static void setMedianHeartRateValue(SharedPreferences prefs, int value) {
        prefs.edit().putInt(MEDIAN_HEART_RATE, value).apply();
    }

    /**
     * @return beats per minute, 0 when there is no reading
     */
    public static int getMedianHeartRateValue(SharedPreferences prefs) {
        return prefs.getInt(MEDIAN_HEART_RATE, 0);
    }

    public static void setSleepMinutes(SharedPreferences prefs, int minutes) {
        prefs.edit().putInt(SLEEP_MINUTES, minutes).apply();
    }

    /**
     * @return today's minutes of sleep, 0 when none were saved
     */
    public static int getSleepMinutes(SharedPreferences prefs) {
        return prefs.getInt(SLEEP_MINUTES, 0);
    }

    /**
     * @param typeMinutes today's minutes of each sleep type
     */
    public static void setSleepTypeMinutes(SharedPreferences prefs, int[] typeMinutes) {
        // Arrays.toString joins with ", ", so {300, 90, 45} is stored as "[300, 90, 45]", which
        // parses as a JSON array. A null array is stored as "null".
        prefs.edit().putString(SLEEP_TYPE_MINUTES, Arrays.toString(typeMinutes)).apply();
    }

    /**
     * @return the minutes of each sleep type as a JSON array text, "[0, 0, 0]" when none were
     * saved
     */
    public static String getSleepTypeMinutes(SharedPreferences prefs) {
        // The default keeps the same ", " form and three entries as the stored value.
        return prefs.getString(SLEEP_TYPE_MINUTES, "[0, 0, 0]");
    }

    /**
     * @param time milliseconds since the epoch when the device went into sleep mode
     */
    public static void setSleepStartTime(SharedPreferences prefs, long time) {
        prefs.edit().putLong(SLEEP_START_TIME, time).apply();
    }

    /**
     * @return when sleep mode started, 0 when it is not on
     */
    public static long getSleepStartTime(SharedPreferences prefs) {
        return prefs.getLong(SLEEP_START_TIME, 0);
    }

    public static void eraseSleepStartTime(SharedPreferences prefs) {
        // After removal the getter returns 0, which means sleep mode is off.
        prefs.edit().remove(SLEEP_START_TIME).apply();
    }

    // ---------------------------------------------------------------------------------------------
    // Weather alert: once a day, after 100 more steps than at the daily reset, one forecast is
    // fetched and sent to the device.
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts a new weather day: no alert sent yet, step checks on, steps counted from currentSteps.
     */
    public static void resetWeatherAlertValues(SharedPreferences prefs, int currentSteps) {
        // All three values go in one edit, so a new baseline is never paired with the old flags.
        prefs.edit()
                .putBoolean(WEATHER_ALERT_SENT, false)
                .putBoolean(CHECK_WEATHER_STEPS, true)
                .putInt(WEATHER_STEPS_BASELINE, currentSteps)
                .apply();
    }

    /**
     * Stops the step checks until the next reset, once a forecast has been asked for.
     */
    public static void cancelWeatherAlertValues(SharedPreferences prefs) {
        // The sent flag and the baseline are left as they were.
        prefs.edit().putBoolean(CHECK_WEATHER_STEPS, false).apply();
    }

    /**
     * @return the steps walked since the last reset
     */
    public static int getWeatherStepDelta(SharedPreferences prefs, int currentSteps) {
        // Before any reset the baseline is 0, so every step counts. With a baseline of 4200 and
        // 4350 steps now, the delta is 150, past the 100 needed. Steps below the baseline give a
        // negative delta.
        return currentSteps - prefs.getInt(WEATHER_STEPS_BASELINE, 0);
    }
}
