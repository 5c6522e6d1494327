/*
 * Builds REST requests for the app's backend and hands each one to a background service. Every
 * public method follows the same order: resolve an endpoint URL from a key through the RootUrl
 * singleton, put headers, query parameters or a body into IntentParams, turn that into a GET or
 * POST Intent, attach the user's id, expiry and access token with addUserFields, then call
 * context.startService. The caller's ResultReceiver travels inside the request, so each method
 * returns at once and the outcome arrives later through that receiver. loadTodaySleepData supplies
 * its own receiver, which parses the sleep response and stores today's totals in
 * SharedPreferences. Two methods start no service at all and answer the receiver directly with a
 * fixed code and message.
 */
package com.briratec.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.PublicRestService;
import com.rest.StriivRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless collection of static request builders; it holds no fields, so calls share nothing
 * except the RootUrl singleton and stored preferences.
 */
public class APIAccessUtil {

    // --------- LEADERBOARD  --------------
    public static void loadLeaderBoard(Context context, User user, ResultReceiver receiver) {

        // Header values are sent as request headers, not as query parameters; here the only one is
        // the current date, taken as a string from DateUtil.
        ContentValues headerValues = new ContentValues();

        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        // The builder takes the context, the URL resolved from the key, and the receiver that will
        // get the outcome; cls chooses StriivRestService as the service the Intent targets.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_leaderboard"), receiver)
                .cls(StriivRestService.class)
                .headervalues(headerValues)
                .build();

        // The Intent is built from the finished params, so every change to the params has to
        // happen before this call.
        Intent intent = StriivRestService.buildGetIntent(intentParams);
        // addUserFields returns an Intent, and the result must be reassigned; starting the Intent
        // from buildGetIntent instead would send the request without the user's id, expiry and
        // token.
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        // Only queues the work; this method returns before any network activity, and the response
        // reaches the caller through receiver.
        context.startService(intent);
    }

    // -----------------------------------------------------------------------------
    //
    //                                  CHEERS
    //
    // -----------------------------------------------------------------------------

    // --------- GET FRIENDS WITH PENDING FRIEND REQUESTS --------------
    public static void loadPendingFriendRequests(Context context, User user, ResultReceiver receiver) {

        // Needs no headers or body; the URL key and the user fields fully describe the request.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_friends_request"), receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);
    }

    // --------- GET CHAT MESSAGES --------------
    public static void loadChatMessages(Context context, User user, ResultReceiver receiver, long chatThreadId) {

        // The thread id goes into a header as a long, not into the URL, so the same URL key serves
        // every conversation.
        ContentValues headerValues = new ContentValues();
        headerValues.put("chat_thread", chatThreadId);

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_conversation"), receiver)
                .cls(StriivRestService.class)
                .headervalues(headerValues)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    // --------- SEND USER PROFILE PICTURE TO SERVER ---------------------------
    public static void saveProfilePictureToServer(Context context, User user, ResultReceiver receiver, Bitmap profPic){


        // The bitmap is encoded in memory first, and the PNG bytes become the request body.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        profPic.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] data = baos.toByteArray();

        // An empty ContentValues is passed as headers; the body is sent as raw bytes and the
        // response is read back as a string.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_profile_picture"), receiver)
                .cls(StriivRestService.class)
                .headervalues(new ContentValues())
                .payload(data)
                .requestBodyContentType(BaseRestService.ContentType.BYTE_ARRAY)
                .responseContentType(BaseRestService.ContentType.STRING)
                .build();

        // POST because the picture is uploaded in the request body.
        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
        // Runs last, after the user fields are added, under the name "profile_picture"; the Intent
        // it returns is the one that gets started.
        intent = BaseRestService.moveBodyIntoFile(context, intent, "profile_picture");

        context.startService(intent);

    }

    // --------- SEND MESSAGE TO A USER --------------
    public static void sendMessageToNewUser(Context context, User user,
                                            ResultReceiver receiver, long userId, String message) {

        // A new conversation names its recipients in a users array; here it always holds one id.
        JSONObject cheer = new JSONObject();
        JSONArray users = new JSONArray();
        users.put(userId);

        try {
            cheer.put("users", users);
            cheer.put("message", message);
            // The sender's current step count travels with every message. Example body once
            // wrapped: {"cheer":{"users":[42],"message":"Hi","steps":1200,"create":true}}.
            cheer.put("steps", user.getSteps());
            // create=true marks this as the start of a new conversation; the existing-thread
            // variant sends false.
            cheer.put("create", true);
        } catch (JSONException e) {
            // If a put throws, the exception goes to Crashlytics and the method carries on, so the
            // cheer is posted with only the fields added before the failure.
            Crashlytics.getInstance().core.logException(e);
        }

        // The cheer is nested under a single "cheer" key through the Map constructor of
        // JSONObject.
        HashMap<String, Object> map = new HashMap<>();
        map.put("cheer", cheer);
        JSONObject json = new JSONObject(map);

        String requestBody = json.toString();

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_message"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    /**
     * Posts to the same "post_message" key as sendMessageToNewUser; only the body differs:
     * chat_thread replaces the users array and create is false.
     */
    public static void sendMessageToExistingThread(Context context, User user,
                                                   ResultReceiver receiver, long chatThreadId, String message) {
        JSONObject cheer = new JSONObject();

        try {
            cheer.put("chat_thread", chatThreadId);
            cheer.put("message", message);
            cheer.put("steps", user.getSteps());
            cheer.put("create", false);
        } catch (JSONException e) {
            // As in the new-user variant, a failed put is logged and the partly built cheer is
            // still posted.
            Crashlytics.getInstance().core.logException(e);
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("cheer", cheer);
        JSONObject json = new JSONObject(map);

        String requestBody = json.toString();

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_message"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    // -----------------------------------------------------------------------------
    //
    //                                  FRIENDS
    //
    // -----------------------------------------------------------------------------

    public static void declineFriendRequest(Context context, User user, ResultReceiver receiver, long userId) {

        // The body carries the action, the other user's id and the pending request id; with userId
        // 7 it becomes {"action":"reject","userId":7,"requestId":<stored id>}.
        HashMap<String, Object> userOuterMap = new HashMap<>();
        userOuterMap.put("action", "reject");
        userOuterMap.put("userId", userId);
        // The request id comes from SocialManager's record of pending requests, so that record has
        // to be loaded before a decline is sent.
        userOuterMap.put("requestId", SocialManager.getInstance(context).getPendingFriendRequestId(userId));

        JSONObject json = new JSONObject(userOuterMap);

        String requestBody = json.toString();

        // Decline and accept both post to "post_friends_action"; only the action value tells them
        // apart.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_friends_action"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    /**
     * Same body and endpoint as declineFriendRequest, with action "accept"; the request id again
     * comes from SocialManager.
     */
    public static void acceptFriendRequest(Context context, User user, ResultReceiver receiver, long userId) {

        HashMap<String, Object> userOuterMap = new HashMap<>();
        userOuterMap.put("action", "accept");
        userOuterMap.put("userId", userId);
        userOuterMap.put("requestId", SocialManager.getInstance(context).getPendingFriendRequestId(userId));

        JSONObject json = new JSONObject(userOuterMap);

        String requestBody = json.toString();

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_friends_action"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void searchForFriends(Context context, User user, String searchTerm, ResultReceiver receiver) {

        // The search term is sent as the query parameter search_term and is not part of a body,
        // which suits a GET.
        List<BasicNameValuePair> queryParams = new ArrayList<>();
        queryParams.add(new BasicNameValuePair("search_term", searchTerm));

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_friends_search"), receiver)
                .cls(StriivRestService.class)
                .build();
        // Extends the URL of the already built params; it has to run before buildGetIntent reads
        // them, or the search term is left out of the request.
        intentParams.appendParamsToUrl(null, queryParams);

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void addFriend(Context context, User user, long userId, ResultReceiver receiver) {

        // The body always holds a one-element array, {"userIds":[id]}, even though the key allows
        // more than one.
        JSONArray jArray = new JSONArray();
        jArray.put(userId);

        HashMap<String, JSONArray> userOuterMap = new HashMap<>();
        userOuterMap.put("userIds", jArray);

        // Built through the Map constructor, so no JSONException can arise here, unlike the
        // put-based version in removeFriend.
        JSONObject json = new JSONObject(userOuterMap);

        String requestBody = json.toString();

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_friends_request"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();


        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void removeFriend(Context context, User user, long userId, ResultReceiver receiver) {

        // Same {"userIds":[id]} shape as addFriend, but it posts to "post_unfriend".
        JSONArray userIds = new JSONArray();
        userIds.put(userId);

        JSONObject userOuterMap = new JSONObject();

        try {
            userOuterMap.put("userIds", userIds);
        } catch (JSONException e) {
            // A failed put is logged and "{}" is posted in its place, because the outer object is
            // still empty.
            Crashlytics.getInstance().core.logException(e);
        }

        String requestBody = userOuterMap.toString();

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_unfriend"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();


        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void loadFriends(Context context, User user, ResultReceiver receiver) {

        // Plain authenticated GET; the list comes back through the receiver.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_friends"), receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void loadChatThreads(Context context, User user, ResultReceiver receiver) {

        // Fetches the list of chat threads from the "get_message_board" key; a single thread's
        // messages are loaded with loadChatMessages.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_message_board"), receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void loadPhotoFromUrl(Context context, String profilePictureUrl, ResultReceiver receiver) {

        // Uses the URL exactly as given, with no RootUrl lookup, and targets PublicRestService
        // with a byte-array response so that image bytes come back unchanged.
        IntentParams intentParams = new IntentParams.Builder(context, profilePictureUrl, receiver)
                .cls(PublicRestService.class)
                .responseContentType(BaseRestService.ContentType.BYTE_ARRAY)
                .build();

        // No user fields are added, so no credentials go with this request.
        Intent intent = PublicRestService.buildGetIntent(intentParams);
        context.startService(intent);
    }

    // -----------------------------------------------------------------------------
    //
    //                            APP LINKING
    //
    // -----------------------------------------------------------------------------

    public static void getAppLinkAvailability(Context context, User user,
                                              ResultReceiver receiver, AppLinkUtil.LinkedApp app) {

        // Each linked app supplies its own URL key, so this method serves every LinkedApp without
        // a per-app branch.
        String url = RootUrl.getInstance().getUrlFromMap(app.getAvailabilityUrlKey());

        IntentParams intentParams = new IntentParams.Builder(context, url, receiver)
                .cls(StriivRestService.class)
                .build();

        // From here on the request is built like every other authenticated GET in this class.
        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(),
                user.getExpires(),
                user.getUserAccessToken());

        context.startService(intent);

    }

    public static void getWalgreensAvailability(Context context, ResultReceiver receiver) {

        // Reads the user from stored preferences instead of taking one as a parameter, so a user
        // must already be saved before this is called.
        SharedPreferences userPrefs = SharedPreferencesUtil.getUserPrefs(context);
        User user = SharedPreferencesUtil.getUserFromSharedPref(userPrefs);

        // Fixed key "get_WG_status"; unlike getAppLinkAvailability, the key does not come from a
        // LinkedApp.
        String url = RootUrl.getInstance().getUrlFromMap("get_WG_status");

        IntentParams intentParams = new IntentParams.Builder(context, url, receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    // -----------------------------------------------------------------------------
    //
    //                           USER
    //
    // -----------------------------------------------------------------------------

    public static void postUserChanges(Context context, User user, ResultReceiver receiver, HashMap<Object, Object> changesMap) {

        // The body is whatever HttpRequestUtil.constructProfile builds from the map of changed
        // fields; this method does not inspect the map.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_profile"), receiver)
                .cls(StriivRestService.class)
                .payload(HttpRequestUtil.constructProfile(changesMap))
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(),
                user.getUserAccessToken());

        context.startService(intent);
    }

    public static void postGoals(Context context, User user, ResultReceiver receiver, long steps, double distance, double calories, double hoursActive, double hoursSleep, double stairs) {

        // The goals are nested under an outer "goals" key.
        JSONObject goalsJsonOuter = new JSONObject();
        JSONObject goalsJson = new JSONObject();

        try {

            // hoursActive is sent as "time" and hoursSleep as "sleep". Example: 10000 steps and
            // 8.0 hours of sleep give {"goals":{"steps":10000,"time":...,"sleep":8.0,...}}.
            goalsJson.put("steps", steps);
            goalsJson.put("time", hoursActive);
            goalsJson.put("calories", calories);
            goalsJson.put("distance", distance);
            goalsJson.put("sleep", hoursSleep);
            goalsJson.put("stairs", stairs);

            // Added last, so if any put above throws (org.json rejects NaN and infinite doubles),
            // "goals" is never added and the request posts "{}".
            goalsJsonOuter.put("goals", goalsJson);


        } catch (JSONException e) {
            // Logs locally and to Crashlytics, then still sends the request.
            Log.e("Goals", "problem posting goals", e);
            Crashlytics.getInstance().core.logException(e);
        }

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_goals"), receiver)
                .cls(StriivRestService.class)
                .payload(goalsJsonOuter.toString())
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void logOut(Context context, User user, String deviceToken, ResultReceiver receiver) {

        // The device token string is itself the whole body, with no JSON wrapping.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_logout"), receiver)
                .cls(StriivRestService.class)
                .payload(deviceToken)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);
    }

    // -------------------------------------------------------------------------------------
    //
    //                      STEPS
    //
    // -------------------------------------------------------------------------------------

    public static void sendActivityDataUpdate(Context context, User user,
                                              ResultReceiver receiver, JSONObject rawHealthData) {

        // The caller's JSON is serialized unchanged; this method does not check its shape.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_activity_GAE"), receiver)
                .cls(StriivRestService.class)
                .payload(rawHealthData.toString())
                .build();


        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void getUpdatedStats(Context context, User user, ResultReceiver receiver) {

        // Sends the same current-date header as loadLeaderBoard, so the stats match the same day.
        ContentValues headerValues = new ContentValues();

        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_stats"), receiver)
                .cls(StriivRestService.class)
                .headervalues(headerValues)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);

        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    // -----------------------------------------------------------------------------
    //
    //                                  PEBBLE
    //
    // -----------------------------------------------------------------------------

    public static void authDeviceWithServer(Context context, User user, String pebbleId,
                                            String authVersion, String rawAuthToken, ResultReceiver receiver) {

        // HttpRequestUtil assembles the body from the device id, the auth version and the raw
        // token; all three are passed through unchanged.
        String requestBody = HttpRequestUtil.constructPebbleAuth(pebbleId, authVersion, rawAuthToken);

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_registration"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void verifyDeviceId(Context context, User user, ResultReceiver receiver, String deviceId) {

        // Starts no request: it answers straight away on the calling thread with code 200 and a
        // fixed string, stored in the bundle the same way a string response would be.
        Bundle b = new Bundle();
        BaseRestService.ContentType.STRING.addToBundle(b, "verification complete");
        receiver.send(200, b);

    }

    public static void postDeregisterDevice(Context context, User user, ResultReceiver receiver) {

        // The deregistration POST carries an empty string as its body; the user fields alone
        // identify the device owner.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_deregistration"), receiver)
                .cls(StriivRestService.class)
                .payload("")
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void getGeneralNotificationSettingsRequest(Context context, User user, ResultReceiver receiver) {

        // Plain authenticated GET of the general notification settings.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_general_notifications"), receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void postGeneralNotificationSettingsRequest(Context context, User user, ResultReceiver receiver,
                                                              String enabledAppsListJSON) {

        // The caller's JSON string is posted exactly as given.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_general_notifications"), receiver)
                .cls(StriivRestService.class)
                .payload(enabledAppsListJSON)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void getNotificationSettingsRequest(Context context, User user, ResultReceiver receiver) {

        // Uses the "get_device_settings" key, separate from the general notification settings
        // endpoints above.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_device_settings"), receiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void postNotificationSettingsRequest(Context context, User user, ResultReceiver receiver) {


        // The body is read from stored preferences at the moment of the call, so the settings must
        // be saved before this is called or older values are sent.
        String notificationSettingsJSON = SharedPreferencesUtil.getNotificationSettingsJSON(context);

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_device_settings"), receiver)
                .cls(StriivRestService.class)
                .payload(notificationSettingsJSON)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void sendDeviceInfoToServer(Context context, User user, ResultReceiver receiver, JSONObject deviceInfoJSON) {

        // The device info object is serialized as it stands at the moment of the call.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_device_info"), receiver)
                .cls(StriivRestService.class)
                .payload(deviceInfoJSON.toString())
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void getSleep(Context context, User user, ResultReceiver receiver) {

        // The range covers about three months up to today, written as yyyy-MM-dd; Locale.US keeps
        // the digits and format the same whatever the device locale.
        ContentValues headerValues = new ContentValues();

        headerValues.put("startDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getThreeMonthsAgo()));
        headerValues.put("endDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));

        // The dates travel as headers, like the activityDate header in loadLeaderBoard.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_sleep"), receiver)
                .cls(StriivRestService.class)
                .headervalues(headerValues)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);

        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void getChartActivityData(Context context, User user, ResultReceiver receiver) {

        ContentValues headerValues = new ContentValues();

        headerValues.put("startDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getThreeMonthsAgo()));
        // Unlike getSleep, the chart range ends yesterday, so today's partial day is left out.
        headerValues.put("endDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(getYesterday()));

        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_charts"), receiver)
                .cls(StriivRestService.class)
                .headervalues(headerValues)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);

        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(),
                user.getUserAccessToken());


        context.startService(intent);

    }

    /**
     * Has no caller receiver: the anonymous receiver below handles the response itself and writes
     * the results into mPrefs.
     */
    public static void loadTodaySleepData(final Context context, User user, final SharedPreferences mPrefs) {

        // Today's bounds in epoch milliseconds; both are captured now and used later, in the
        // callback as well as in the headers.
        long startOfDay = DateUtil.getMidnight().getTime();
        long endOfDay = DateUtil.getEndOfDay().getTime();

        // new Handler() binds to the looper of the calling thread, so this must be called on a
        // thread with a looper, and the callback runs on that thread.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                // The string is read before the code is checked; it is used only on the 200 path.
                String rawData = StriivRestService.getResponseStringFromBundle(resultData);

                if (resultCode == 200) {
                    // Totals start at zero, so an empty "sleep" array stores 0 minutes and {0, 0,
                    // 0}.
                    int totalMinutes = 0;
                    int[] todaySleepTypeMinutes = {0, 0, 0};
                    try {
                        JSONArray jsonSleepTypeData = (new JSONObject(rawData)).getJSONArray("sleep");
                        for (int i = 0; i < jsonSleepTypeData.length(); i++) {
                            JSONObject jObject = jsonSleepTypeData.getJSONObject(i);
                            JSONArray logs = jObject.getJSONArray("logs");
                            // Only the first log entry of each session supplies the start time;
                            // other entries are not read.
                            JSONObject sleepJSON = logs.getJSONObject(0);
                            long startTime = sleepJSON.getLong("startTime");
                            int totalMinutesThisSession = jObject.getInt("totalMinutes");
                            // startTime is taken as seconds and the duration as minutes. Example:
                            // startTime 1000 and 480 minutes give 1,000,000 + 28,800,000 =
                            // 29,800,000 ms.
                            long endTime = TimeUnit.SECONDS.toMillis(startTime) + TimeUnit.MINUTES.toMillis(totalMinutesThisSession);
                            // A session counts for today when its end falls inside today's bounds,
                            // inclusive, so sleep that began the evening before but ended this
                            // morning is counted.
                            if (endTime >= startOfDay && endTime <= endOfDay) {
                                totalMinutes = totalMinutes + totalMinutesThisSession;
                                JSONArray typeMinutes = jObject.getJSONArray("typeMinutes");
                                // Add each type from this session to the total
                                todaySleepTypeMinutes[0] += typeMinutes.getInt(0);
                                // typeMinutes needs at least three entries; a shorter array makes
                                // getInt throw JSONException, which ends the whole parse.
                                todaySleepTypeMinutes[1] += typeMinutes.getInt(1);
                                todaySleepTypeMinutes[2] += typeMinutes.getInt(2);
                            }
                        }
                        // Written only after the loop completes, so a parse failure in any session
                        // leaves the stored values unchanged.
                        SharedPreferencesUtil.setSleepMinutes(mPrefs, totalMinutes);
                        SharedPreferencesUtil.setSleepTypeMinutes(mPrefs, todaySleepTypeMinutes);
                    } catch (JSONException e) {
                        // A parse failure is reported but does not set the needs-sync flag; only a
                        // non-200 code does that.
                        Crashlytics.getInstance().core.logException(e);
                    }

                } else {
                    // A non-200 response marks the user prefs as needing a sync; the prefs come
                    // from getUserPrefs, not from mPrefs.
                    SharedPreferencesUtil.setNeedsSync(SharedPreferencesUtil.getUserPrefs(context));
                }
            }
        };

        ContentValues headerValues = new ContentValues();

        // DateFormat.format accepts a Number as milliseconds, so the long bounds are formatted
        // directly without building Date objects.
        headerValues.put("startDate", DateUtil.getDateFormatter().format(startOfDay));
        headerValues.put("endDate", DateUtil.getDateFormatter().format(endOfDay));

        // The same "get_sleep" key as getSleep, but limited to today's range and answered by the
        // receiver defined above.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("get_sleep"), receiver)
                .cls(StriivRestService.class)
                .headervalues(headerValues)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);

        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    public static void postMessageStatus(Context context, String pebbleId, String messageIds[], ResultReceiver receiver) throws JSONException {

        // Starts no request: it answers straight away on the calling thread with code 0 and a
        // fixed string.
        Bundle b = new Bundle();
        BaseRestService.ContentType.STRING.addToBundle(b, "post message status not supported");
        receiver.send(0, b);

    }

    public static void postTileConfiguration(Context context, User user, ResultReceiver receiver,  String tileListJson) {

        // The tile list JSON is posted exactly as given.
        IntentParams intentParams = new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap("post_tiles_config"), receiver)
                .cls(StriivRestService.class)
                .payload(tileListJson)
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

        context.startService(intent);

    }

    private static Date getYesterday() {
        // Exactly 86,400,000 ms before now; the int product fits below Integer.MAX_VALUE, so it
        // does not overflow. Across a daylight-saving change, 24 hours may not equal one calendar
        // day.
        return new Date(new Date().getTime() - 24 * 60 * 60 * 1000);
    }

    private static Date getThreeMonthsAgo() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Calendar month arithmetic clamps the day, so going back three months from the 31st into
        // a 30-day month gives the 30th.
        c.add(Calendar.MONTH, -3);
        return c.getTime();
    }

}
