/*
 * Handles REST service results before passing them to a subclass. On 200 it reads an optional
 * "userInfo" object to refresh the stored user's access token and expiry and broadcasts the
 * updated user. On 400 it looks for service codes in the body: "1500" queues the original request
 * behind a single automatic relogin, and "1600" forces a logout. The request queue is static, so
 * requests from every receiver instance wait on the same relogin and are replayed together once it
 * succeeds. All other results reach the subclass's onReceiveValidResult.
 */
package com.briratec.app.android.receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.TerminateUtil;
import com.briratec.app.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * This class will handle any commonalities of responses from the server, such as 
 * handling of user information returned from the server 
 * 
 */
public abstract class ExtendedResultReceiver extends ResultReceiver {

	private static final String TAG = "StriivRestService";
	/**
	 * True for every public construction; only the relogin receiver is built with false, so a
	 * "1500" on the login request itself forces a logout instead of starting another relogin.
	 */
	private final boolean allowRelogin;
	/**
	 * Shared by all instances: the first entry starts the login, and the list is emptied on
	 * relogin success, on relogin failure and on forced logout.
	 */
	private static final List<Intent> intentQueue = new ArrayList<Intent>();
	private final Context context;
    /**
     * Kept so the relogin receiver delivers its result through the same handler as this one.
     */
    private final Handler handler;
	
	/**
	 * Public instances always allow relogin.
	 */
	public ExtendedResultReceiver(Handler handler, Context context){
		this(handler, context, true);
	}

    private ExtendedResultReceiver(Handler handler, Context context, boolean allowRelogin) {
		super(handler);
		this.handler = handler;
		this.context = context;
		this.allowRelogin = allowRelogin;
	}

    /**
     * Final so subclasses cannot bypass the token refresh and relogin handling and only see
     * results through onReceiveValidResult.
     */
    @Override
    final public void onReceiveResult(int resultCode, final Bundle responseBundle) {
        // With no context nothing is delivered, not even to the subclass.
        if (context == null) return;

        // The request that produced this result; when it is null a "1500" response starts no
        // relogin.
        Intent originalIntent = responseBundle.getParcelable("originalIntent");
        // May be null; on a 400 the contains() call then throws, and the catch below logs it and
        // returns without notifying the subclass.
        String responseBody = BaseRestService.getResponseStringFromBundle(responseBundle);

        switch (resultCode) {
            case 200:
                // A 200 is passed on to the subclass at the end of the method once the user data
                // is handled.
                handleStandardResponses(responseBody);
                break;
            case 400:
                try {
	                // A plain substring test, so "1500" anywhere in the body counts, not only in a
	                // code field.
	                if (responseBody.contains("1500")) {
                        // Session expired, but user can be re-logged in with permanent authentication token.
	                    if (allowRelogin) {
	                    	if(originalIntent != null){
	                    		autoRelogin(originalIntent);
	                    	}
	                    } else {
                            forceLogout(originalIntent, responseBody, "trying to auto-relogin when auto-relogin is not allowed");
	                    }
                        // The subclass never sees this response; the queued request is replayed
                        // after the relogin instead.
                        return;
                    }
	                if (responseBody.contains("1600")) {
                        // User kicked out. Hard logout required
                        forceLogout(originalIntent, responseBody, "kicked out of app by service code 1600");
	                    return;
	                }
                    // A 400 without either code reaches the subclass like any other result.
                    onReceiveValidResult(resultCode, responseBundle);
                    return;
                } catch (NullPointerException npe) {
		            Crashlytics.getInstance().core.logException(npe);
                    return;
	            }
        }

        onReceiveValidResult(resultCode, responseBundle);
	}

    /**
     * A body that is not JSON, or a "userInfo" with no numeric "userId", throws JSONException,
     * which is only logged; fields other than these are ignored.
     */
    private void handleStandardResponses(String responseBody) {
        if (responseBody != null) {
            try {
                final JSONObject response = new JSONObject(responseBody);

                if (response.has("userInfo")) {
                    final JSONObject responseData = response.getJSONObject("userInfo");
                    long userId = responseData.getLong("userId");
                    SharedPreferences mPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                    User u = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);

                    // Updates happen only when the response is for the stored user; the changed
                    // user is broadcast, not written back to preferences here.
                    if (u != null && userId == u.getBriratecUserId()) {
                        if (responseData.has("userAccessToken")) {
                            u.setUserAccessToken(responseData.getString("userAccessToken"));
                        }
                        if (responseData.has("expires")) {
                            u.setExpires(responseData.getLong("expires"));
                        }
                        Intent intent = new Intent("BRIRATEC_USER_UPDATE");
                        Bundle b = new Bundle();
                        b.putSerializable("user", u);
                        intent.putExtra("BRIRATEC_BUNDLE_EXTRA", b);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            } catch (JSONException jsone) {
                Log.i(TAG, "not a standard response in ExtendedResultReceiver");
            }
        }
    }

    /**
     * Logs what it can about the failed request, then deletes the stored user and drops the
     * requests waiting on a relogin before the app logs out.
     */
    private void forceLogout(Intent originalIntent, String responseBody, String message) {
        // An empty intent makes every getStringExtra and getSerializableExtra below return null,
        // so the logging can run without a request.
        if (originalIntent == null) {
            originalIntent = new Intent();
        }
        Log.e("TerminateUtil", "User was kicked out by server, error code :" + responseBody);
        Crashlytics.getInstance().core.setString("serviceUrl", originalIntent.getStringExtra("serviceUrl"));
        Crashlytics.getInstance().core.logException(new IllegalStateException(message));
        Log.e("TerminateUtil", "The url was: " + originalIntent.getStringExtra("serviceUrl"));
        User user = (User) originalIntent.getSerializableExtra("user");
        if (user == null) {
            Log.e("TerminateUtil", "the passed in user was null");
        } else {
            Log.e("TerminateUtil", "the passed in user's name is: " + user.getFirstName() + " " + user.getLastName());
        }
        Log.e("TerminateUtil", "The request body was: " + originalIntent.getStringExtra("requestBody"));


        // Removing the stored user also means a later autoRelogin finds no user and logs out at
        // once.
        SharedPreferences mPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferencesUtil.removeUserFromSharedPref(mPrefs);
        TerminateUtil.logoutUser(context);
        // Requests waiting on a relogin are dropped, not replayed.
        intentQueue.clear();
    }

    /**
     * Only the call that makes the queue size 1 sends a login. For example, if three requests get
     * "1500" before the login answers, the queue grows to 1, 2, 3, one login is sent, and on
     * success all three are restarted.
     */
    private void autoRelogin(final Intent originalIntent) {
        intentQueue.add(originalIntent);
        if (intentQueue.size() == 1) {
            OpenUDID_manager.sync(context);
            SharedPreferences mPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            final User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            // Without a saved user there is nothing to log in with, so the app logs out and the
            // queue is emptied.
            if(user != null){
                // Built with relogin disabled, and as an ExtendedResultReceiver its own 200 and
                // 400 handling runs before onReceiveValidResult.
                ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context, false) {
                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                        String responseBody = BaseRestService.getResponseStringFromBundle(responseBundle);
                        // Success needs both a 200 and a body; anything else reaching this
                        // callback logs the user out.
                        if (responseBody != null && resultCode == 200) {
                            Log.i(TAG, "auto relogin response in signin received");
                            try {
                                JSONObject responseJSON = new JSONObject(responseBody);
                                // If parsing fails the exception is logged and the queued requests
                                // are still replayed with the user's current fields.
                                UserUtil.updateUser(mPrefs, user, responseJSON);
                            } catch (JSONException jsone) {
                                Crashlytics.getInstance().core.logException(jsone);
                            }
                            for (Intent intent : intentQueue) {
                                // Each queued intent gets the user's id, expiry and token again
                                // before it is restarted.
                                intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
                                context.startService(intent);
                            }
                            intentQueue.clear();
                        } else {
                            Log.i("TerminateUtil", "User was kicked out during auto-relogin");
                            Log.i("TerminateUtil", "The url was: " + originalIntent.getStringExtra("serviceUrl"));
                            Log.i("TerminateUtil", "the saved user's name is: " + user.getFirstName() + " " + user.getLastName());
                            TerminateUtil.logoutUser(context);
                            intentQueue.clear();
                        }
                    }
                };

                // The login request carries the current date as an "activityDate" header.
                ContentValues headervalues = new ContentValues();
                headervalues.put("activityDate", DateUtil.getCurrentDateAsString());
                // The login body is built from what is stored in the "user" preferences.
                String autoReloginUserRequestBody = HttpRequestUtil.constructUser(mPrefs, context);
                IntentParams intentParams = new IntentParams.Builder(context, RootUrl.getInstance().getUrlFromMap("post_login_auth"), resultReceiver)
                        .headervalues(headervalues)
                        .payload(autoReloginUserRequestBody)
                        .cls(StriivRestService.class)
                        .build();

                Intent intent = StriivRestService.buildPostIntent(intentParams);
                intent.putExtra("appAuthRequest", true);

                // The login request itself carries the stored user's current id, expiry and token.
                intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
                context.startService(intent);
            } else {
                // With no stored user there is nothing to log in with.
                TerminateUtil.logoutUser(context);
                intentQueue.clear();
            }
        }
    }

    /**
     * Receives every result except those dropped for a null context, 400 responses holding "1500"
     * or "1600", and 400 responses whose missing body throws.
     */
    public abstract void onReceiveValidResult(int resultCode, Bundle resultData);
}
