package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.GemsData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;

import org.json.JSONObject;

/**
 * Fills the signed-in user from the server's sign-in and registration answers. Such an answer
 * holds up to three objects:
 * <ul>
 * <li>"userInfo": userId, userAccessToken, expires, username, firstName, lastName, facebookId;</li>
 * <li>"profile": birthday ("yyyy-MM-dd"), gender (1 female, 2 male), height and strideLength
 * (centimetres), weight (kilograms), units (0 metric, 1 imperial);</li>
 * <li>"userState": goals (steps, distance in km, minutes, calories, sleep in minutes, stairs),
 * the paired device (pebbleId, peripheralAddress, snid; null when none) and today's motions.</li>
 * </ul>
 * A key that is missing leaves the user's value as it was.
 */
public class UserUtil {

    /**
     * Takes the account, session and profile from a sign-in or registration answer.
     *
     * @param prefs where to save the updated user, or null to leave saving to the caller
     */
    public static void updateUser(SharedPreferences prefs, User user, JSONObject response) {
        // The token, its expiry and the username change only when their key is in the answer, so
        // an answer without them keeps the current session.
        JSONObject userInfo = response.optJSONObject("userInfo");
        if (userInfo != null) {
            user.updateFrom(userInfo);
            if (userInfo.has("userAccessToken")) {
                user.setUserAccessToken(userInfo.optString("userAccessToken"));
            }
            if (userInfo.has("expires")) {
                user.setExpires(userInfo.optLong("expires"));
            }
            if (userInfo.has("username")) {
                user.setUsername(userInfo.optString("username"));
            }
        }

        // The profile is read even when there is no "userInfo"; a missing "profile" changes
        // nothing.
        updateProfile(user, response.optJSONObject("profile"));

        // With null prefs nothing is saved here, and the caller has to save the user itself.
        if (prefs != null) {
            SharedPreferencesUtil.putUserIntoSharedPref(prefs, user);
        }
    }

    /**
     * Takes the "profile" object of a sign-in answer or of a friend from the server into the
     * user's profile (a new one when the user has none). A null object changes nothing.
     */
    public static void updateProfile(User user, JSONObject profileJson) {
        if (profileJson != null) {
            // The existing profile is reused, so fields the answer leaves out keep their values.
            Profile profile = user.getProfile() != null ? user.getProfile() : new Profile();
            if (profileJson.has("birthday")) {
                // An explicit JSON null clears the birthday, while a missing key keeps it.
                profile.setBirthday(profileJson.isNull("birthday") ? null : profileJson.optString("birthday"));
            }
            if (profileJson.has("gender")) {
                // optInt gives 0 for a value that is not a number.
                profile.setGender(profileJson.optInt("gender"));
            }
            // Height goes before stride, because a new height also resets the stride estimate.
            if (profileJson.has("height")) {
                profile.setHeight(profileJson.optDouble("height"));
            }
            if (profileJson.has("strideLength")) {
                profile.setStrideLength(profileJson.optDouble("strideLength"));
            }
            if (profileJson.has("weight")) {
                profile.setWeight(profileJson.optDouble("weight"));
            }
            if (profileJson.has("units")) {
                profile.setUnits(profileJson.optInt("units"));
            }
            // This is needed for a new profile; for the user's own profile it sets the same object
            // again.
            user.setProfile(profile);
        }
    }

    /**
     * Takes goals, the paired device and today's activity from the "userState" of a sign-in
     * answer. The user always ends up with a motion state; today's motions are dated syncDate.
     */
    public static void updateUserFromUserState(Context context, User user, JSONObject response, String syncDate) {
        // The motion state is made before the early return, so the user has one even when the
        // answer holds no "userState".
        Motion motionState = user.getMotionState();
        if (motionState == null) {
            motionState = new Motion();
            user.setMotionState(motionState);
        }

        JSONObject state = response.optJSONObject("userState");
        if (state == null) {
            return;
        }

        JSONObject goals = state.optJSONObject("goals");
        if (goals != null) {
            if (goals.has("steps")) {
                user.setGoalSteps(goals.optLong("steps"));
            }
            if (goals.has("distance")) {
                // The distance goal is in kilometres and the sleep goal in minutes.
                user.setGoalDistance(goals.optDouble("distance"));
            }
            if (goals.has("minutes")) {
                user.setGoalMinutes(goals.optDouble("minutes"));
            }
            if (goals.has("calories")) {
                user.setGoalCalories(goals.optDouble("calories"));
            }
            if (goals.has("sleep")) {
                user.setGoalSleep(goals.optDouble("sleep"));
            }
            if (goals.has("stairs")) {
                user.setGoalStairs(goals.optLong("stairs"));
            }
        }

        if (state.has("pebbleId")) {
            // For each device field, a JSON null unpairs it and a missing key leaves it as it was.
            user.setPebbleId(state.isNull("pebbleId") ? null : state.optString("pebbleId"));
        }
        if (state.has("peripheralAddress")) {
            user.setPeripheralAddress(state.isNull("peripheralAddress") ? null : state.optString("peripheralAddress"));
        }
        if (state.has("snid")) {
            user.setSnid(state.isNull("snid") ? null : state.optString("snid"));
        }

        JSONObject motions = state.optJSONObject("motions");
        if (motions != null) {
            // Only the daily activity is set here, and only when "motions" is present.
            ActivityData today = new ActivityData(motions);
            today.setActivityDate(syncDate);
            motionState.setActivityData(today, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        }
    }

    /**
     * A new account starts with an empty day (dated today), no energy and no gems.
     */
    public static void initUserState(User user) {
        // This replaces any motion and gems state the user already had.
        user.setMotionState(new Motion());
        user.setGemsData(new GemsData());
    }

    /**
     * Forgets the MyLand game state kept on the phone, so a new account does not inherit the
     * land of the one used before.
     */
    public static void clearMyLandData(Context context) {
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        context.getSharedPreferences(HttpRequestUtil.MYLAND_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
