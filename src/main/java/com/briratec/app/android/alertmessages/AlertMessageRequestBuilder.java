/*
 * Builds the alert-messages request URL by appending a fixed sequence of "/name/value" path
 * segments to the base URL stored under "get_alerts". The constructor captures the trigger, the
 * "user" preferences, the device info, the app version name and the locale, and build() then walks
 * PARAMETERS in order, dispatching each name to its formatter. The trigger decides which saved
 * values are sent: 1 sends the stored last app version, 0 the stored last firmware version, and 2
 * the last-fetched time. Missing device info turns the brand, device and firmware values into "-".
 */
package com.briratec.app.android.alertmessages;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;

import java.util.Locale;

public class AlertMessageRequestBuilder {

    /**
     * Yields one segment such as "/locale/en"; values are inserted as they are, without URL
     * encoding.
     */
    private static final String URL_PARAM_FORMAT_STRING = "/%s/%s";
    /**
     * Used with Locale.US so numbers always print with ASCII digits, e.g. "/triggers/2".
     */
    private static final String URL_PARAM_FORMAT_INT = "/%s/%d";
    private static final String TAG = "AlertMessages";
    /**
     * The order here is the order of the segments in the URL; a name without a matching branch in
     * getStringFromParamType adds nothing.
     */
    private static final String[] PARAMETERS = {
            "triggers",
            "brands",
            "devices",
            "apps",
            "current-app-versions",
            "last-app-versions",
            "current-firmware-versions",
            "last-firmware-versions",
            "locale",
            "last-fetched"
    };
    // application variables
    private final SharedPreferences mPrefs;
    private final int trigger;
    private final String locale;
    private String currentAppVersion;

    // Briratec devices variables
    private final DeviceInfo deviceInfo;

    public AlertMessageRequestBuilder(int trigger, Context context, DeviceInfo mostRecentDeviceInfo) {

        this.trigger = trigger;

        mPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        deviceInfo = mostRecentDeviceInfo;

        // Stays empty if the package lookup fails, giving the segment "/current-app-versions/".
        currentAppVersion = "";
        try {
            currentAppVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception in AlertMessageRequestBuilder constructor", e);
            // The exception is only logged and reported, so construction still completes.
            Crashlytics.getInstance().core.logException(e);
        }

        locale = LocationUtil.getLocale(context);
    }

    public String build() {
        // Every segment is appended directly to this base, so it is expected to have no trailing
        // slash.
        String url = RootUrl.getInstance().getUrlFromMap("get_alerts");

        for (String param : PARAMETERS) {
            url += getStringFromParamType(param);
        }

        return url;
    }

    private String getStringFromParamType(String paramType) {
        // Any name not listed falls through to an empty string.
        return paramType.equals("triggers") ? getTriggerString() :
                paramType.equals("brands") ? getBrandString() :
                        paramType.equals("devices") ? getDeviceString() :
                                paramType.equals("apps") ? getAppString() :
                                        paramType.equals("current-app-versions") ? getCurrentAppVersionString() :
                                                paramType.equals("last-app-versions") ? getLastAppVersionString() :
                                                        paramType.equals("current-firmware-versions") ? getCurrentFirmwareVersionString() :
                                                                paramType.equals("last-firmware-versions") ? getLastFirmwareVersionString() :
                                                                        paramType.equals("locale") ? getLocaleString() :
                                                                                paramType.equals("last-fetched") ? getLastFetchedString() :
                                                                                        "";
    }

    private String getTriggerString() {
        return String.format(Locale.US, URL_PARAM_FORMAT_INT, "triggers", trigger);
    }

    private String getBrandString() {
        // Only the presence of device info is checked; the brand name itself comes from
        // EnabledFeaturesUtil.
        return deviceInfo != null ?
                String.format(URL_PARAM_FORMAT_STRING, "brands", EnabledFeaturesUtil.getVendor().getName())
                : String.format(URL_PARAM_FORMAT_STRING, "brands", "-");
    }

    private String getDeviceString() {
        return deviceInfo != null ?
                String.format(URL_PARAM_FORMAT_STRING, "devices", EnabledFeaturesUtil.getDeviceType().getName())
                : String.format(URL_PARAM_FORMAT_STRING, "devices", "-");
    }

    private String getAppString() {
        return String.format(URL_PARAM_FORMAT_STRING, "apps", "com.briratec.app.android");
    }

    private String getCurrentAppVersionString() {
        return String.format(URL_PARAM_FORMAT_STRING, "current-app-versions", currentAppVersion);
    }

    private String getLastAppVersionString() {
        // the saved last app version is only sent for trigger 1, otherwise "-"
        return trigger == 1 ?
                String.format(URL_PARAM_FORMAT_STRING, "last-app-versions", SharedPreferencesUtil.getLastAppVersion(mPrefs, currentAppVersion))
                : String.format(URL_PARAM_FORMAT_STRING, "last-app-versions", "-");
    }

    private String getCurrentFirmwareVersionString() {
        String currentFirmwareVersion = null;
        // Without device info the segment is "/current-firmware-versions/-" either way; the
        // trigger only decides whether an error is logged.
        if (deviceInfo != null) {
            currentFirmwareVersion = String.format(URL_PARAM_FORMAT_STRING, "current-firmware-versions", deviceInfo.getMcuSW());
        } else if (trigger == 2) {
            currentFirmwareVersion = String.format(URL_PARAM_FORMAT_STRING, "current-firmware-versions", "-");
        } else {
            // no device info and not a global request: no firmware version available
            Log.e(TAG, "Device info is null and type != global");
            currentFirmwareVersion = String.format(URL_PARAM_FORMAT_STRING, "current-firmware-versions", "-");
        }

        return currentFirmwareVersion;
    }

    private String getLastFirmwareVersionString() {
        // Only trigger 0 sends a saved value; without one it sends the device's current version,
        // or "-" without device info.
        return trigger == 0 ?
                String.format(URL_PARAM_FORMAT_STRING, "last-firmware-versions", SharedPreferencesUtil.getLastFirmwareVersion(mPrefs, deviceInfo != null ? deviceInfo.getMcuSW() : "-"))
                : String.format(URL_PARAM_FORMAT_STRING, "last-firmware-versions", "-");
    }

    private String getLocaleString() {
        return String.format(URL_PARAM_FORMAT_STRING, "locale", locale);
    }

    private String getLastFetchedString() {
        String lastFetchedString = "";

        // Other triggers, or a stored value of 0, omit the segment entirely, so the URL then ends
        // after the locale.
        if (trigger == 2) {
            long lastFetched = SharedPreferencesUtil.getLastFetchedMessages(mPrefs);
            // stored in milliseconds, sent in seconds
            lastFetchedString = lastFetched == 0 ? "" : String.format(Locale.US, URL_PARAM_FORMAT_INT, "last-fetched", lastFetched / 1000);
        }

        return lastFetchedString;
    }

}
