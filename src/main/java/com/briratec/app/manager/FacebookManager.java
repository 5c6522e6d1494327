package com.briratec.app.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Talks to the Facebook SDK for the sign-in screen: starts the Facebook login, takes the login
 * screen's activity result, reads the signed-in user's data and logs out.
 */
public class FacebookManager {

    /**
     * Tag for this class's logcat lines.
     */
    private static final String TAG = "FacebookManager";

    /**
     * The user data a Briratec account is made from: names (public profile), the email as the
     * account name, and the birthday.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday");

    /**
     * Must list every field read in onCompleted. The me request returns only a default subset
     * unless fields are named.
     */
    private static final String ME_FIELDS = "id,email,first_name,last_name,birthday,gender";

    public interface GetUserCallback {
        /**
         * @param fwParams email, facebookId, firstName, lastName, birthday (MM/dd/yyyy, empty when
         *                 not shared) and gender (null when not shared)
         */
        void success(Map<String, String> fwParams);

        /**
         * @param message "email" or "birthday" when that permission was declined or the email is
         *                missing, otherwise the Graph error text
         */
        void failure(String message);
    }

    private final CallbackManager callbackManager;

    public FacebookManager(Context context) {
        // The SDK must be initialised before the CallbackManager and LoginManager are used. The
        // application context lives as long as the app.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Opens the Facebook login; the callback runs once the activity passes the login screen's
     * result to {@link #handleActivityResult}.
     */
    public void startFbLogin(Activity activity, FacebookCallback<LoginResult> callback) {
        // The callback is tied to this instance's callbackManager, so the result reaches it only
        // through this same FacebookManager's handleActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Call this from the activity's onActivityResult with the arguments unchanged, or the
        // login callback never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void logoutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Reads the signed-in user's data. A declined email or birthday permission fails at once,
     * without asking Facebook.
     */
    public void getUser(AccessToken token, final GetUserCallback callback) {
        // Checked before any request, email first, so a user who declined both gets "email".
        if (token.getDeclinedPermissions().contains("email")) {
            callback.failure("email");
            return;
        }
        if (token.getDeclinedPermissions().contains("user_birthday")) {
            callback.failure("birthday");
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // object is only read once no error is reported.
                if (response.getError() != null) {
                    Log.e(TAG, "me request failed: " + response.getError().getErrorMessage());
                    callback.failure(response.getError().getErrorMessage());
                    return;
                }
                // An account without an email can't become a Briratec account, whose name it is.
                if (!object.has("email")) {
                    callback.failure("email");
                    return;
                }
                Map<String, String> fwParams = new HashMap<String, String>();
                fwParams.put("email", object.optString("email"));
                fwParams.put("facebookId", object.optString("id"));
                fwParams.put("firstName", object.optString("first_name"));
                fwParams.put("lastName", object.optString("last_name"));
                // optString gives "" when the birthday wasn't shared, which the callback documents
                // as empty.
                fwParams.put("birthday", object.optString("birthday"));
                // Gender is put as null instead of "" when missing; HashMap accepts the null
                // value.
                fwParams.put("gender", object.has("gender") ? object.optString("gender") : null);
                callback.success(fwParams);
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", ME_FIELDS);
        request.setParameters(parameters);
        // The callback runs later, after this method has returned.
        request.executeAsync();
    }
}
