/*
 * Stand-in for the backend's goals, alarms and general-notification settings endpoints (part of the backend server stand-in, see BackendStandIn).
 */
package com.briratec.backend;

import com.briratec.app.rootUrl.RootUrlConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsEndpoints {

    /** Each account's goals, in the shape sign-in answers carry them (userState.goals). */
    private static final Map<Long, JSONObject> goals = new HashMap<Long, JSONObject>();
    /** Each account's alarms, as the app last posted them. */
    private static final Map<Long, JSONArray> alarms = new HashMap<Long, JSONArray>();
    /** Each account's apps whose notifications go to the device. */
    private static final Map<Long, JSONArray> enabledApps = new HashMap<Long, JSONArray>();

    private SettingsEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
        endpoints.put(RootUrlConstants.POST_GOALS, BackendStandIn.withSession(SettingsEndpoints::postGoals));
        endpoints.put(RootUrlConstants.GET_ALARMS, BackendStandIn.withSession(SettingsEndpoints::getAlarms));
        endpoints.put(RootUrlConstants.POST_ALARMS, BackendStandIn.withSession(SettingsEndpoints::postAlarms));
        endpoints.put(RootUrlConstants.GET_GENERAL_NOTIFICATIONS, BackendStandIn.withSession(SettingsEndpoints::getGeneralNotifications));
        endpoints.put(RootUrlConstants.POST_GENERAL_NOTIFICATIONS, BackendStandIn.withSession(SettingsEndpoints::postGeneralNotifications));
    }

    /**
     * The account's goals as a sign-in answer's "userState" carries them ({"steps", "distance"
     * (km), "minutes", "calories", "sleep" (minutes), "stairs"}), or an empty object before any
     * were posted.
     */
    public static JSONObject goals(long userId) throws JSONException {
        JSONObject stored = goals.get(userId);
        return new JSONObject(stored == null ? "{}" : stored.toString());
    }

    /**
     * {"goals": {"steps", "time", "calories", "distance", "sleep", "stairs"}}: every goal at once;
     * "time" is kept as "minutes", the name sign-in answers read it by. Answers the stored goals.
     */
    private static BackendStandIn.Answer postGoals(BackendStandIn.Call call) throws JSONException {
        JSONObject posted = call.json().getJSONObject("goals");
        JSONObject stored = new JSONObject();
        stored.put("steps", posted.getLong("steps"));
        stored.put("distance", posted.getDouble("distance"));
        stored.put("minutes", posted.getDouble("time"));
        stored.put("calories", posted.getDouble("calories"));
        stored.put("sleep", posted.getDouble("sleep"));
        stored.put("stairs", posted.getLong("stairs"));
        goals.put(call.account.userId, stored);
        return BackendStandIn.Answer.ok(new JSONObject().put("goals", stored));
    }

    /** {"AlarmVersion": ["1"], "Alarms": [...]}: the alarms last posted (none at first). */
    private static BackendStandIn.Answer getAlarms(BackendStandIn.Call call) throws JSONException {
        JSONArray stored = alarms.get(call.account.userId);
        return BackendStandIn.Answer.ok(alarmsJson(stored == null ? new JSONArray() : stored));
    }

    /**
     * {"AlarmVersion": ["1"], "Alarms": [{"Hour", "Minute", "RepeatDays", "Message", "Enabled"}]}:
     * the whole list replaces the stored one. An alarm without a valid time is refused (422).
     */
    private static BackendStandIn.Answer postAlarms(BackendStandIn.Call call) throws JSONException {
        JSONArray posted = call.json().getJSONArray("Alarms");
        for (int i = 0; i < posted.length(); i++) {
            JSONObject alarm = posted.getJSONObject(i);
            int hour = alarm.getInt("Hour");
            int minute = alarm.getInt("Minute");
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return new BackendStandIn.Answer(422, "alarm " + i + " has no valid time");
            }
        }
        alarms.put(call.account.userId, posted);
        return BackendStandIn.Answer.ok(alarmsJson(posted));
    }

    /** {"enabledApps": [package ids]}: the apps last posted (none at first). */
    private static BackendStandIn.Answer getGeneralNotifications(BackendStandIn.Call call) throws JSONException {
        JSONArray stored = enabledApps.get(call.account.userId);
        return BackendStandIn.Answer.ok(new JSONObject().put("enabledApps", stored == null ? new JSONArray() : stored));
    }

    /** {"enabledApps": [package ids]}: replaces the stored list. */
    private static BackendStandIn.Answer postGeneralNotifications(BackendStandIn.Call call) throws JSONException {
        JSONArray posted = call.json().getJSONArray("enabledApps");
        enabledApps.put(call.account.userId, posted);
        return BackendStandIn.Answer.ok(new JSONObject().put("enabledApps", posted));
    }

    private static JSONObject alarmsJson(JSONArray list) throws JSONException {
        return new JSONObject().put("AlarmVersion", new JSONArray().put("1")).put("Alarms", list);
    }
}
