package com.briratec.app.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Log;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.services.BackgroundService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which apps' notifications go to the device. The table (its own preferences file, one entry per
 * package id) lists the phone's launchable apps with a switch each; the server keeps the enabled
 * ones as {"enabledApps": ["package.id", ...]}.
 * <p>
 * Calls, text messages and calendar reminders reach the device through their own switches (the
 * device settings' incoming calls, text messages and meetings), so the phone's dialer, default
 * SMS app and calendar app are left out of the table, as is this app.
 */
public class GeneralNotificationSettingsUtil {

    private static final String TAG = "GeneralNotifications";

    /**
     * Name of the preferences file. rebuildTable clears the whole file, so it must hold only these
     * entries.
     */
    static final String TABLE = "general_notification_settings";
    static final String ENABLED_APPS = "enabledApps";

    private static final String KEY_PACKAGE_ID = "packageId";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_ENABLED = "enabled";

    /**
     * Notification access is granted to the app's notification listener in the system settings;
     * the granted listeners are kept there as a list of component names.
     */
    public static boolean isNotificationAccessOn(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // Null when no listener has been granted access.
        return listeners != null && listeners.contains(context.getPackageName());
    }

    /**
     * Brings the table up to date with the apps on the phone, off the main thread, and hands the
     * list (sorted by app name) to the activity, which opens the settings screen with it.
     */
    public static void populateGeneralNotificationSettingsListFromTable(final BriratecMainActivity activity) {
        // The application context serves the package and preference work in the background. The
        // activity is used only in onPostExecute.
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, ArrayList<GeneralNotificationSettings>>() {
            @Override
            protected ArrayList<GeneralNotificationSettings> doInBackground(Void... params) {
                // The current switches are read before the rebuild because rebuildTable clears the
                // table.
                return rebuildTable(context, getEnabledPackages(context));
            }

            @Override
            protected void onPostExecute(ArrayList<GeneralNotificationSettings> settingsList) {
                activity.setUpGeneralNotificationSettingsFragmentCallback(settingsList);
            }
        }.execute();
    }

    /**
     * Fills the table from the server's answer: an app is on when the answer names it. With no
     * answer (null, the request failed) or one that is not JSON, the switches stay as they were.
     */
    public static void populateGeneralNotificationTable(Context context, String responseBody) {
        Set<String> enabled;
        if (responseBody == null) {
            // The switches are kept, but the rebuild still adds new apps switched off and drops
            // apps that are gone.
            enabled = getEnabledPackages(context);
        } else {
            try {
                // Starts empty, so an answer without enabledApps switches every app off.
                enabled = new HashSet<String>();
                JSONArray apps = new JSONObject(responseBody).optJSONArray(ENABLED_APPS);
                if (apps != null) {
                    for (int i = 0; i < apps.length(); i++) {
                        enabled.add(apps.getString(i));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "general notification settings are not JSON", e);
                // Any JSON error, even after some names were read, drops the partial set and keeps
                // the stored switches.
                enabled = getEnabledPackages(context);
            }
        }
        // Runs on the caller's thread, package queries included.
        rebuildTable(context, enabled);
    }

    /**
     * A notification of an app that is switched on goes to the device, titled with the app's name.
     * Apps that are not in the table (calls, SMS, calendar, this app, or unknown) send nothing.
     */
    public static void onIncomingNotification(BackgroundService service, String packageId, String notificationText) {
        // Null for a package with no entry or an unreadable one, so neither sends anything.
        GeneralNotificationSettings settings = getSettings(service, packageId);
        if (settings != null && settings.isEnabled()) {
            service.postGeneralNotification(notificationText, settings.getAppName());
        }
    }

    /**
     * A newly installed app joins the table switched off, unless it is left out.
     *
     * @throws PackageManager.NameNotFoundException when no such package is installed
     */
    public static void onPackageAdded(Context context, String packageId) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // Throws before anything is stored. The label is read even for a package that is then
        // skipped.
        String appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageId, 0)).toString();
        // A package with no launcher activity is not added. An entry already stored for the
        // package is replaced, so its switch goes off.
        if (getLaunchablePackages(context).contains(packageId) && !getLeftOutPackages(context).contains(packageId)) {
            saveSettings(context, new GeneralNotificationSettings(packageId, appName, false));
        }
    }

    public static void onPackageRemoved(Context context, String packageId) {
        // Removing a package that has no entry changes nothing.
        getTable(context).edit().remove(packageId).apply();
    }

    /**
     * Keeps one app's switch as the user set it.
     */
    public static void saveSettings(Context context, GeneralNotificationSettings settings) {
        try {
            // Replaces any earlier entry for the package. apply writes in the background.
            getTable(context).edit().putString(settings.getPackageId(), toJSONObject(settings).toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "could not store settings of " + settings.getPackageId(), e);
        }
    }

    /**
     * The server's form of the switches: {"enabledApps": [package ids of the apps switched on]}.
     */
    public static String toEnabledAppsJSON(List<GeneralNotificationSettings> settingsList) {
        JSONArray enabled = new JSONArray();
        for (GeneralNotificationSettings settings : settingsList) {
            if (settings.isEnabled()) {
                enabled.put(settings.getPackageId());
            }
        }
        try {
            return new JSONObject().put(ENABLED_APPS, enabled).toString();
        } catch (JSONException e) {
            // ENABLED_APPS is never null, so put does not throw here. The checked exception is
            // only rethrown.
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject toJSONObject(GeneralNotificationSettings settings) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_PACKAGE_ID, settings.getPackageId());
        json.put(KEY_APP_NAME, settings.getAppName());
        json.put(KEY_ENABLED, settings.isEnabled());
        return json;
    }

    public static GeneralNotificationSettings fromJSONObject(JSONObject json) throws JSONException {
        // An entry without packageId is unreadable. A missing appName reads as "" and a missing
        // enabled as false.
        return new GeneralNotificationSettings(json.getString(KEY_PACKAGE_ID), json.optString(KEY_APP_NAME),
                json.optBoolean(KEY_ENABLED));
    }

    private static SharedPreferences getTable(Context context) {
        return context.getSharedPreferences(TABLE, Context.MODE_PRIVATE);
    }

    private static GeneralNotificationSettings getSettings(Context context, String packageId) {
        String stored = getTable(context).getString(packageId, null);
        if (stored == null) {
            return null;
        }
        try {
            return fromJSONObject(new JSONObject(stored));
        } catch (JSONException e) {
            Log.e(TAG, "stored settings of " + packageId + " are not JSON", e);
            return null;
        }
    }

    private static Set<String> getEnabledPackages(Context context) {
        Set<String> enabled = new HashSet<String>();
        for (Map.Entry<String, ?> entry : getTable(context).getAll().entrySet()) {
            // Each entry is read again by its key. Entries that are not JSON are skipped and
            // logged.
            GeneralNotificationSettings settings = getSettings(context, entry.getKey());
            if (settings != null && settings.isEnabled()) {
                enabled.add(settings.getPackageId());
            }
        }
        return enabled;
    }

    /**
     * Replaces the table with the phone's launchable apps, less the ones left out, each switched
     * on when enabledPackages names it.
     */
    private static ArrayList<GeneralNotificationSettings> rebuildTable(Context context, Set<String> enabledPackages) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> leftOut = getLeftOutPackages(context);
        Set<String> seen = new HashSet<String>();
        ArrayList<GeneralNotificationSettings> settingsList = new ArrayList<GeneralNotificationSettings>();
        for (ResolveInfo info : queryLaunchable(context)) {
            String packageId = info.activityInfo.packageName;
            // seen.add is false for a package's second launcher activity. An app with several
            // therefore appears once, named by the label of its first activity.
            if (leftOut.contains(packageId) || !seen.add(packageId)) {
                continue;
            }
            settingsList.add(new GeneralNotificationSettings(packageId, info.loadLabel(packageManager).toString(),
                    enabledPackages.contains(packageId)));
        }
        Collections.sort(settingsList, new Comparator<GeneralNotificationSettings>() {
            @Override
            public int compare(GeneralNotificationSettings a, GeneralNotificationSettings b) {
                // Sorts by name only, ignoring case. Collections.sort is stable, so equal names
                // keep the query order.
                return a.getAppName().compareToIgnoreCase(b.getAppName());
            }
        });

        // An editor's clear is applied before its puts whatever the order, so apps that are no
        // longer launchable or now left out drop out.
        SharedPreferences.Editor editor = getTable(context).edit().clear();
        for (GeneralNotificationSettings settings : settingsList) {
            try {
                editor.putString(settings.getPackageId(), toJSONObject(settings).toString());
            } catch (JSONException e) {
                // An entry that cannot be stored is missing from the table but still in the
                // returned list.
                Log.e(TAG, "could not store settings of " + settings.getPackageId(), e);
            }
        }
        editor.apply();
        return settingsList;
    }

    private static List<ResolveInfo> queryLaunchable(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(launcher, 0);
    }

    private static Set<String> getLaunchablePackages(Context context) {
        Set<String> packages = new HashSet<String>();
        for (ResolveInfo info : queryLaunchable(context)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    /**
     * This app, and the phone's default dialer, SMS app and calendar app, whose events the device
     * gets through the call, text message and meeting switches.
     */
    private static Set<String> getLeftOutPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> leftOut = new HashSet<String>();
        leftOut.add(context.getPackageName());

        // Null when the phone has no default SMS app.
        String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        if (smsPackage != null) {
            leftOut.add(smsPackage);
        }

        Intent[] handledBySwitches = {
                new Intent(Intent.ACTION_DIAL),
                new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)};
        for (Intent intent : handledBySwitches) {
            // Null when no app handles the intent, in which case nothing is added.
            ResolveInfo handler = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (handler != null && handler.activityInfo != null) {
                leftOut.add(handler.activityInfo.packageName);
            }
        }
        return leftOut;
    }
}
