package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.briratec.app.model.Profile;
import com.briratec.app.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * Builds the JSON bodies of requests to the backend. Sign-in bodies carry a "user" object that
 * also describes the app and phone: deviceId (the install's OpenUDID, so OpenUDID_manager.sync
 * must have run), appVersion, platform and osVersion.
 */
public class HttpRequestUtil {

    private static final String TAG = "HttpRequestUtil";

    /**
     * cocos2d-x keeps the game's saved state (UserDefault) in shared preferences of this name.
     */
    static final String MYLAND_PREFS = "Cocos2dxPrefsFile";

    /**
     * Email sign in: {"user": {"username", "password", deviceId, appVersion, platform, osVersion}}.
     */
    public static String constructUser(String username, String password, Context context) {
        try {
            JSONObject user = newUserObject(context);
            user.put("username", username);
            user.put("password", password);
            return wrapUser(user);
        } catch (JSONException e) {
            Log.e(TAG, "problem building sign in body", e);
            return null;
        }
    }

    /**
     * Sign in again as the user stored in prefs, for a session that expired: the stored username
     * and password, and the Facebook id for a Facebook account.
     */
    public static String constructUser(SharedPreferences prefs, Context context) {
        // With no stored user the body holds only the phone's fields.
        User stored = SharedPreferencesUtil.getUserFromSharedPref(prefs);
        try {
            JSONObject user = newUserObject(context);
            if (stored != null) {
                user.put("username", stored.getUsername());
                user.put("password", stored.getPassword());
                // Without a Facebook id the key is left out, since JSONObject.put drops a name
                // whose value is null.
                user.put("facebookId", stored.getFacebookId());
            }
            return wrapUser(user);
        } catch (JSONException e) {
            Log.e(TAG, "problem building relogin body", e);
            return null;
        }
    }

    /**
     * Facebook sign in: the "user" object holds the Facebook account's email as username, names,
     * facebookId, the Facebook access token and, under "profile", birthday and gender.
     */
    public static String constructUserFromFacebookParams(User facebookUser, String facebookToken, Context context) {
        try {
            JSONObject user = newUserObject(context);
            user.put("username", facebookUser.getUsername());
            user.put("firstName", facebookUser.getFirstName());
            user.put("lastName", facebookUser.getLastName());
            user.put("facebookId", facebookUser.getFacebookId());
            user.put("facebookToken", facebookToken);
            // Without a profile the "profile" key is left out altogether.
            Profile profile = facebookUser.getProfile();
            if (profile != null) {
                JSONObject profileJson = new JSONObject();
                profileJson.put("birthday", profile.getBirthday());
                profileJson.put("gender", profile.getGender());
                user.put("profile", profileJson);
            }
            return wrapUser(user);
        } catch (JSONException e) {
            Log.e(TAG, "problem building facebook sign in body", e);
            return null;
        }
    }

    /**
     * @return {"profile": {height, weight, strideLength, units}}, lengths in centimetres and weight
     * in kilograms
     */
    public static String constructProfile(double height, double weight, double strideLength, int units) {
        // Stored as boxed numbers, so the JSON holds numbers, not strings.
        HashMap<Object, Object> profile = new HashMap<Object, Object>();
        profile.put("height", height);
        profile.put("weight", weight);
        profile.put("strideLength", strideLength);
        profile.put("units", units);
        return constructProfile(profile);
    }

    /**
     * @param changes the changed user fields by name (firstName, lastName, weight, height, gender,
     *                units, strideLength, peripheralAddress)
     * @return {"profile": {...}} holding just those fields
     */
    public static String constructProfile(HashMap<Object, Object> changes) {
        try {
            JSONObject profile = new JSONObject();
            for (Map.Entry<Object, Object> change : changes.entrySet()) {
                // Keys become strings, so any key type works; a NaN or infinite double makes put
                // throw and the whole body null.
                profile.put(String.valueOf(change.getKey()), change.getValue());
            }
            return new JSONObject().put("profile", profile).toString();
        } catch (JSONException e) {
            Log.e(TAG, "problem building profile body", e);
            return null;
        }
    }

    /**
     * @return {"currentPassword", "newPassword"}
     */
    public static String constructPasswordChange(String currentPassword, String newPassword) {
        try {
            JSONObject json = new JSONObject();
            json.put("currentPassword", currentPassword);
            json.put("newPassword", newPassword);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "problem building password change body", e);
            return null;
        }
    }

    /**
     * Registers a device to the user: {"pebbleId", "authVersion", "authToken"}, the token as the
     * device gave it.
     */
    public static String constructPebbleAuth(String pebbleId, String authVersion, String authToken) {
        try {
            JSONObject json = new JSONObject();
            json.put("pebbleId", pebbleId);
            json.put("authVersion", authVersion);
            json.put("authToken", authToken);
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "problem building device auth body", e);
            return null;
        }
    }

    /**
     * @return {"myland": {...}} holding every value the game saved, keyed as the game keys them
     */
    public static String contructMyLandSave(Context context) {
        // A missing or empty prefs file gives {"myland": {}}.
        Map<String, ?> saved = context.getSharedPreferences(MYLAND_PREFS, Context.MODE_PRIVATE).getAll();
        try {
            JSONObject land = new JSONObject();
            for (Map.Entry<String, ?> entry : saved.entrySet()) {
                // Each value keeps the type the game stored it with.
                land.put(entry.getKey(), entry.getValue());
            }
            return new JSONObject().put("myland", land).toString();
        } catch (JSONException e) {
            Log.e(TAG, "problem building myland body", e);
            return null;
        }
    }

    /**
     * Every sign in body starts with these phone fields, and each caller adds its own on top.
     */
    private static JSONObject newUserObject(Context context) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("deviceId", OpenUDID_manager.getOpenUDID());
        user.put("appVersion", getAppVersion(context));
        user.put("platform", "android");
        // The Android version the user sees, for example "5.0.1".
        user.put("osVersion", Build.VERSION.RELEASE);
        return user;
    }

    /**
     * Every sign in body has the shape {"user": {...}}.
     */
    private static String wrapUser(JSONObject user) throws JSONException {
        return new JSONObject().put("user", user).toString();
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            // Empty rather than null, so appVersion stays in the body; a null would drop the key.
            return "";
        }
    }
}
