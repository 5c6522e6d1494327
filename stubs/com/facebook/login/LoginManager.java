// Stand-in for the Facebook SDK's LoginManager (sign-in service). A login never completes by
// itself: logInWithReadPermissions starts the "login screen" with startActivityForResult(intent,
// REQUEST_CODE), and whoever drives the run or test answers it with an activity result, e.g. under
// Robolectric:
//     ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
//     shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
//             LoginManager.newLoginResultData("token", "1234", me));          // signed in
//     ... Activity.RESULT_OK, LoginManager.newLoginErrorData("no network")   // failed
//     ... Activity.RESULT_CANCELED, null                                      // cancelled
// The activity must pass that result to a CallbackManager on which registerCallback put the login
// callback; the callback then gets onSuccess, onError or onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    /** Request code the login screen is started with. */
    public static final int REQUEST_CODE = 0xface;

    private static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_USER = "user";
    private static final String EXTRA_DECLINED = "declined";
    private static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    private Set<String> requestedPermissions = Collections.emptySet();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared here; the Facebook SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Reports the login screen's result to the callback; called by CallbackManager.
     */
    public boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
            JSONObject user;
            try {
                user = new JSONObject(data.getStringExtra(EXTRA_USER));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return true;
            }
            Set<String> declined = new HashSet<>(data.getStringArrayListExtra(EXTRA_DECLINED));
            // This token holds only this login's grants, while a real token lists every permission
            // the user has granted the app.
            Set<String> granted = new HashSet<>(requestedPermissions);
            granted.removeAll(declined);
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID), user, granted, declined);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token, granted, declined));
        } else {
            callback.onCancel();
        }
        return true;
    }

    /**
     * Stand-in only: the result data of a login screen where the user signed in.
     *
     * @param user the user's Graph data, e.g. {"email": ..., "first_name": ..., "last_name": ...,
     *             "birthday": "07/04/1990", "gender": "female"}; a field left out is one the
     *             user did not share
     * @param declinedPermissions asked permissions the user refused
     */
    public static Intent newLoginResultData(String token, String userId, JSONObject user, String... declinedPermissions) {
        return new Intent()
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_USER, user.toString())
                .putStringArrayListExtra(EXTRA_DECLINED, new ArrayList<>(Arrays.asList(declinedPermissions)));
    }

    /**
     * Stand-in only: the result data of a login screen where the login failed.
     */
    public static Intent newLoginErrorData(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}
