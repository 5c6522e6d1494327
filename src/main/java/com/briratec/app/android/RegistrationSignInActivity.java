/*
 * Runs the pre-login screens: it hosts the registration, sign-in and Facebook-details fragments in
 * one content frame and turns their callbacks into POST requests sent through an intent service.
 * Each request gets an ExtendedResultReceiver bound to the shared handler, whose result code
 * decides between an error dialog and continuing. On success the response is merged into the
 * shared user field, which saveUserAndShowHomePage writes to the "user" preferences before it
 * opens the main activity and finishes. The shared progress dialog is shown before each request
 * and dismissed in every receiver, and also in onStop.
 */
package com.briratec.app.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.FacebookRegistrationFragment;
import com.briratec.app.android.fragments.RegistrationFragment;
import com.briratec.app.android.fragments.RegistrationMainFragment;
import com.briratec.app.android.fragments.SignInFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.manager.FacebookManager;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.UserUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * This class is responsible for login activities prior to the briratec main activity starting.
 * <p/>
 * The class assumes when started that it should be starting from the main registration screen
 */
public class RegistrationSignInActivity extends FragmentActivity implements RegistrationFragment.OnRegistrationEntryCompleteListener, RegistrationMainFragment.OnRegistrationSelectedListener, SignInFragment.OnSignInPressed, FacebookRegistrationFragment.OnFacebookRegistrationEntryCompleteListener {
    /**
     * Log tag for this activity's own messages; several auth messages use the separate tag "INFO".
     */
    private static final String TAG = "RegistrationSignIn";

    /**
     * Created when the activity is constructed, so it is bound to the main thread; every result
     * receiver gets this handler, so their callbacks can touch views and the dialog.
     */
    private final Handler handler = new Handler();

    /**
     * The single user being signed in or registered. Each flow either replaces it with a new User
     * or updates it in place. saveUserAndShowHomePage saves whatever it holds at that moment, and
     * addUserFields reads its id, expiry and token when building each request.
     */
    private User user;

    /**
     * Shared, non-cancelable progress dialog created at the end of onCreate; every flow shows it
     * and every receiver dismisses it, so it must exist before any callback or onStop runs.
     */
    private BriratecProgressDialog dialog;

    /**
     * Passed by RegistrationMainFragment to onRegistrationSelected to pick which flow to start.
     */
    public enum RegistrationPath {
        FACEBOOK_SIGN_IN, EMAIL_SIGN_IN, REGISTER_NEW_USER
    }

    /**
     * fbManager interacts with the facebook sdk.
     * Activity results are forwarded to it.
     */
    private FacebookManager fbManager;

    /**
     * Order matters here: the Facebook manager must exist before the optional logout, and the user
     * must exist before the URL map request that takes it as an argument.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_signin);
        // Syncs OpenUDID with this context before any request is built.
        OpenUDID_manager.sync(this);
        fbManager = new FacebookManager(this);

        //mostly initialized with null fields, but has some appUTC fields for sign in purposes.
        user = new User();

        // A true "logout" extra clears the Facebook session first, so the next Facebook sign-in
        // starts fresh.
        boolean logoutFacebook = getIntent().getBooleanExtra("logout", false);
        if (logoutFacebook) {
            fbManager.logoutFacebook();
        }

        Log.d("RootUrlService", "does contain map on RegistrationSignInActivity launch: " + SharedPreferencesUtil.hasRootUrlMap(SharedPreferencesUtil.getUserPrefs(this)));

        // Requests the server's URL map; the fixed arguments false and 5 are passed through as
        // given. The URL keys used later ("post_login_auth", "post_facebook_auth",
        // "post_register", "get_profile") are looked up in this map.
        RootUrl.getInstance().getRootUrlMapFromServer(this, user, false, 5,
                new RootUrl.UrlMapReceivedListener() {
                    @Override
                    public void onMapReceivedFromServer(final Context c, JSONObject map) {
                        // A null map means the server could not be reached. The user only gets a
                        // close button, which stops the background service and ends this activity,
                        // so no sign-in can start without URLs.
                        if (map == null) {
                            // A local dialog that shadows the field, because this callback may run
                            // before the field dialog is created at the end of onCreate.
                            final BriratecProgressDialog dialog = new BriratecProgressDialog(RegistrationSignInActivity.this);
                            dialog.hideProgress();
                            dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                            dialog.setNegativeButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RegistrationSignInActivity.this.stopService(new Intent(RegistrationSignInActivity.this, BackgroundService.class));
                                    dialog.dismiss();
                                    RegistrationSignInActivity.this.finish();
                                }
                            });
                            dialog.show();
                        } else {
                            // Stores the map as a JSON string in the user preferences for later
                            // URL lookups.
                            SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil.getUserPrefs(RegistrationSignInActivity.this), map.toString());
                        }
                    }
                });

        // The main registration fragment is the starting screen. It is not added to the back
        // stack, so Back from it leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new RegistrationMainFragment()).commit();

        dialog = new BriratecProgressDialog(this);
        dialog.setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the progress dialog from outliving the visible activity; a
        // receiver that fires later dismisses it again.
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "=============onActivityResult()===========");
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result from the Facebook login screen so the callback passed in
        // beginFacebookLogin can fire.
        fbManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "=============onSaveInstanceState()===========");
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a briratec auth request from the user data supplied by a facebook login and sends it to the server.
     */
    private void loginBriratecWithFacebook(Map<String, String> fwParams, AccessToken token) {

        // Replaces any earlier user, so fields left from a previous attempt are not sent.
        user = new User();
        user.setUsername(fwParams.get("email"));
        user.setFacebookId(fwParams.get("facebookId"));
        user.setFirstName(fwParams.get("firstName"));
        user.setLastName(fwParams.get("lastName"));

        String birthday = fwParams.get("birthday");
        String gender = fwParams.get("gender");

        Profile profile = new Profile();
        // Converts Facebook's birthday format to the server's. For example, "07/04/1990" is parsed
        // and reformatted as "1990-07-04". If parsing fails, the error is logged and the profile
        // is sent without a birthday.
        SimpleDateFormat facebookDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat briratecDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            profile.setBirthday(briratecDateFormat.format(facebookDateFormat.parse(birthday)));
        } catch (ParseException exc) {
            Log.e(TAG, "problem in loginBriratecWithFacebook", exc);
            Crashlytics.getInstance().core.logException(exc);
        }

        // Any gender matching "FEMALE" in any case maps to 1, and any other non-null value maps to
        // 2. A missing gender also maps to 1.
        if (gender != null) {
            profile.setGender(gender.equalsIgnoreCase("FEMALE") ? 1 : 2);
        } else {
            profile.setGender(1);
        }
        user.setProfile(profile);

        String requestBody = HttpRequestUtil.constructUserFromFacebookParams(user, token.getToken(), this);
        try {
            // Adds the device clock and time zone to the nested "user" object. appUTCTime is epoch
            // seconds, and timeZoneOffset is the current offset in whole hours, truncated toward
            // zero, so UTC+5:30 sends 5 and UTC-3:30 sends -3.
            JSONObject obj = new JSONObject(requestBody);
            JSONObject userObj = obj.getJSONObject("user");
            userObj.put("appUTCTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            long tzoneMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            userObj.put("timeZoneOffset", TimeUnit.MILLISECONDS.toHours(tzoneMillis));
            Log.i("INFO", "Auth: loginStriivwithFacebook");
            obj.put("user", userObj);

            // requestBody is only overwritten after every put succeeds, so a JSON error leaves the
            // body from constructUserFromFacebookParams unchanged.
            requestBody = obj.toString(); //set it here so if anything breaks we don't care.
        } catch (JSONException exc) {
            Log.e(TAG,"problem adding gae fields", exc);
            Crashlytics.getInstance().core.logException(exc);
        }

        authFacebook(requestBody);
    }

    /**
     * Runs after the Facebook login succeeds. It fetches the user's Facebook data with the granted
     * token and then hands it to loginBriratecWithFacebook; the progress dialog stays up until
     * authFacebook's receiver dismisses it.
     */
    private void confirmPermissionsAccepted(final AccessToken token) {
        dialog.show();
        fbManager.getUser(token, new FacebookManager.GetUserCallback() {
            @Override
            public void success(Map<String, String> fwParams) {
                loginBriratecWithFacebook(fwParams, token);
            }

            @Override
            public void failure(String message) {
                // On failure the dialog is closed here, because no server request will follow to
                // dismiss it.
                dialog.dismiss();
                Log.e(TAG, "callback from facebook FAILED");
                Crashlytics.getInstance().core.logException(new IllegalStateException("callback from facebook FAILED"));
                switch (message) {
                    // "email" and any unknown message share the email warning; only "birthday"
                    // gets its own message about the missing permission.
                    case "email":
                    default:
                        final BriratecInfoDialog error = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        error.setWarningMode();
                        error.setMessage(R.string.email_error_warning);
                        error.show();
                        break;
                    case "birthday":
                        BriratecInfoDialog errorWarning = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        errorWarning.setWarningMode();
                        errorWarning.setMessage(R.string.missing_birthday_permission);
                        errorWarning.show();
                        break;
                }
            }
        });
    }

    /**
     * Starts a login for facebook so that it can start a login to briratec.
     */
    private void beginFacebookLogin() {
        // Cancel and error only log; no progress dialog has been shown yet, so the user stays on
        // the current screen.
        fbManager.startFbLogin(this, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                confirmPermissionsAccepted(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "the fb login request has been cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "the fb login request has encountered an error", error);
                Crashlytics.getInstance().core.logException(error);
            }
        });
    }

    /**
     * Facebook sign-in changes no fragment until the server answers. The email sign-in and
     * new-user paths push their fragment onto the back stack, so Back returns to the main screen.
     * commitAllowingStateLoss lets the switch go ahead even after the state has been saved.
     */
    @Override
    public void onRegistrationSelected(RegistrationPath path) {
        switch (path) {
            case FACEBOOK_SIGN_IN:
                Log.i(TAG, "begin Facebook Sign In flow.");
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_FB_START_LOGIN); //ANALYTICS
                beginFacebookLogin();
                break;
            case EMAIL_SIGN_IN:
                Log.i(TAG, "Begin Email Sign In flow.");
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new SignInFragment())
                        .addToBackStack("SignInFragment")
                        .commitAllowingStateLoss();
                break;
            case REGISTER_NEW_USER:
                Log.i(TAG, "Begin Create New User flow.");
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_EMAIL_START_SIGNUP); //ANALYTICS
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_content_frame, new RegistrationFragment())
                        .addToBackStack("registrationFragment")
                        .commitAllowingStateLoss();
                break;
            default: //This is a code bug, not a user bug.
                Log.e(TAG, "Unrecognized registration path: " + path.name());
                break;
        }
    }

    /**
     * Adopts the user built by the registration fragment, so authRegisterEmail's receiver updates
     * and saves that object.
     */
    @Override
    public void onRegistrationEntryComplete(User completedUser, String requestBody) {
        user = completedUser;
        Log.i("INFO", "Registartion Complete for " + user.getFirstName() + " " + user.getLastName());
        dialog.setMessage(R.string.registering_with_briratec, getString(R.string.briratec));
        dialog.show();

        Log.i("INFO", "Auth: onRegistrationEntryComplete");
        authRegisterEmail(requestBody);

        // The preferences are set right after the request is sent, without waiting for the
        // response, so the main activity opens on pairing with the tutorial marked unseen.
        showPairingScreenAfterSignIn(true);
    }

    /**
     * Reached from FacebookRegistrationFragment, which authFacebook shows for new or incomplete
     * profiles. The user here already holds the merged sign-in response, so its credentials go
     * with the profile update.
     */
    @Override
    public void onFacebookRegistrationEntryComplete(double height, double weight, double strideLength, int units) {
        Log.i("INFO", "Facebook Registartion Complete");
        dialog.setMessage(R.string.updating_your_profile);
        dialog.show();

        // The user may have no profile after the sign-in response is merged, so one is created
        // before height, weight and units are copied onto it.
        if (user.getProfile() == null) {
            user.setProfile(new Profile());
        }
        user.getProfile().setHeight(height);
        user.getProfile().setWeight(weight);
        user.getProfile().setUnits(units);


        // strideLength is only sent in the request; it is not stored on the local profile.
        submitProfileUpdateRequest(height, weight, strideLength, units);

        showPairingScreenAfterSignIn(true);
    }

    @Override
    public void onSignInPressed(String username, String password) {
        // A fresh user holding only the typed credentials; the server response fills in the rest
        // in handleSignInResponse.
        user = new User();
        user.setUsername(username);
        user.setPassword(password);
        String requestBody = HttpRequestUtil.constructUser(username, password, this);

        Log.i("INFO", "Auth: onSignInPressed");
        authSignInEmail(requestBody);

        dialog.setMessage(R.string.authenticating);
        dialog.show();

        // Returning users skip pairing and land on the default home fragment.
        showPairingScreenAfterSignIn(false);
    }

    /**
     * Starts and listens for a service that will log into the briratec update server and retrieve authentication information as well as other fields
     * Success: Calls handleSignInResponse to prepare data, saves the user to shared preferences and starts activity
     * Failure: Shows error dialog, does nothing.
     *
     * @param requestBody json representation of a briratec login.
     */
    private void authSignInEmail(String requestBody) {
        // The result code selects the outcome. 200 merges the response and saves the user. 203 and
        // any unlisted code both show the wrong name or password message. 0 shows the connection
        // error. A response that is not valid JSON logs the error and closes the activity without
        // a dialog.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                dialog.dismiss();
                String responseBody = StriivRestService.getResponseStringFromBundle(resultData);

                final BriratecInfoDialog d = new BriratecInfoDialog(RegistrationSignInActivity.this);
                switch (resultCode) {
                    case 200:
                        JSONObject response;
                        try {
                            response = new JSONObject(responseBody);
                            handleSignInResponse(response, DateUtil.getCurrentDateAsString());
                            saveUserAndShowHomePage();
                        } catch (JSONException e) {
                            Log.e(TAG, "problem in handleAuthResultFromServer", e);
                            Crashlytics.getInstance().core.logException(e);
                            finish();
                        }
                        break;
                    case 203:
                        d.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                        break;
                    case 0:
                        d.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                        Log.e(TAG, "can't connect to server, status code: " + resultCode
                                + "\nresponse body: " + responseBody);
                        break;
                    default:
                        Log.e(TAG, "unexpected error code on login:" + resultCode + "\nresponse body:" + responseBody);
                        d.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                }

                // Display error dialog
                if (resultCode != 200) {
                    d.setWarningMode();
                    d.show();
                }
            }
        };

        // Each auth request carries today's date as the "activityDate" header.
        ContentValues headerValues = new ContentValues();
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        final IntentParams params = new IntentParams.Builder(RegistrationSignInActivity.this,
                RootUrl.getInstance().getUrlFromMap("post_login_auth"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .headervalues(headerValues).build();
        Intent intent = StriivRestService.buildPostIntent(params);
        // Marks the intent as an auth request; the profile update request does not set this extra.
        intent.putExtra("appAuthRequest", true);
        // Add user auth info to intent
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(),
                user.getExpires(),
                user.getUserAccessToken());

        // The request runs in the service, and its result comes back through the receiver above.
        startService(intent);
    }

    /**
     * Starts a service that listens for callback when the service is done. Callback changes fragments.
     */
    private void authFacebook(String requestBody) {
        // Works like authSignInEmail's receiver, except that 0 and the other failures are logged
        // together and a 200 response may lead to the extra profile screen instead of straight to
        // home.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                dialog.dismiss();
                String responseBody = StriivRestService.getResponseStringFromBundle(resultData);

                final BriratecInfoDialog error = new BriratecInfoDialog(RegistrationSignInActivity.this);
                switch (resultCode) {
                    case 200:
                        JSONObject response;
                        try {
                            response = new JSONObject(responseBody);
                            handleSignInResponse(response, DateUtil.getCurrentDateAsString());
                            // handleSignInResponse has already merged the response into user, so
                            // this tests the server's data. For example, a first Facebook login
                            // with "create" true, or a profile whose weight is 0, goes to
                            // FacebookRegistrationFragment; only a known user with a positive
                            // height and weight goes straight home.
                            if (response.optBoolean("create", false) || user.getProfile() == null || user.getProfile().getHeight() <= 0 || user.getProfile().getWeight() <= 0) {
                                getSupportFragmentManager().beginTransaction().replace(R.id
                                                .registration_content_frame,
                                        new FacebookRegistrationFragment())
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();
                            } else {
                                saveUserAndShowHomePage();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "problem in handleAuthResultFromServer", e);
                            Crashlytics.getInstance().core.logException(e);
                            finish();
                        }
                        break;
                    case 203:
                        error.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                        break;
                    case 0:
                        error.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                        break;
                    default:
                        error.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                }

                // Display error dialog
                if (resultCode != 200) {
                    Log.e(TAG, "can't log in to server, status code: " + resultCode
                            + "\nresponse body: " + responseBody);
                    error.setWarningMode();
                    error.show();
                }
            }

        };

        ContentValues headerValues = new ContentValues();
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        IntentParams params = new IntentParams.Builder(RegistrationSignInActivity.this,
                RootUrl.getInstance().getUrlFromMap("post_facebook_auth"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .headervalues(headerValues).build();
        Intent intent = StriivRestService.buildPostIntent(params);
        intent.putExtra("appAuthRequest", true);
        // Add user auth info to intent
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(),
                user.getExpires(),
                user.getUserAccessToken());
        startService(intent);
    }

    /**
     * Submits an email registration. Up to the server to authenticate the user server side.
     */
    private void authRegisterEmail(String requestBody) {
        // 200 merges the registration response and saves the user. 0 shows the connection error.
        // Any unlisted code shows the wrong name or password message, and 203 shows the server's
        // text described below.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                dialog.dismiss();

                String responseBody = StriivRestService.getResponseStringFromBundle(resultData);
                final BriratecInfoDialog error = new BriratecInfoDialog(RegistrationSignInActivity.this);
                switch (resultCode) {
                    case 200:
                        JSONObject response;
                        try {
                            response = new JSONObject(responseBody);
                            handleRegistrationEmailResponse(response);
                            saveUserAndShowHomePage();
                        } catch (JSONException e) {
                            Log.e(TAG, "problem in handleAuthResultFromServer", e);
                            Crashlytics.getInstance().core.logException(e);
                            finish();
                        }
                        break;
                    case 203:
                        /* the server's error text is shown as-is unless it names the auth_id field */
                        String[] parts = responseBody.split(":");
                        if (parts.length > 1) {
                            switch (parts[1].trim()) {
                                case "auth_id":
                                    error.setMessage(R.string.EMAIL_EXISTS_ERROR);
                                    break;
                                default:
                                    error.setUntranslateableMessage(responseBody);
                            }
                        } else {
                            error.setUntranslateableMessage(responseBody);
                        }
                        break;
                    case 0:
                        error.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                        Log.e(TAG, "can't connect to server, status code: " + resultCode
                                + "\nresponse body: " + responseBody);
                        break;
                    default:
                        error.setMessage(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD);
                }

                if (resultCode != 200) {
                    error.setWarningMode();
                    error.show();
                }
            }
        };

        ContentValues headerValues = new ContentValues();
        headerValues.put("activityDate", DateUtil.getCurrentDateAsString());

        // Same request shape as the two sign-in requests: date header, auth extra, and the current
        // user's id, expiry and token.
        IntentParams params = new IntentParams.Builder(RegistrationSignInActivity.this,
                RootUrl.getInstance().getUrlFromMap("post_register"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody)
                .headervalues(headerValues)
                .build();
        Intent intent = StriivRestService.buildPostIntent(params);
        intent.putExtra("appAuthRequest", true);
        // Add user auth info to the intent
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(),
                user.getExpires(),
                user.getUserAccessToken());
        startService(intent);
    }

    /**
     * Only used by the facebook registration flow at this point.
     */
    private void submitProfileUpdateRequest(double height, double weight, double stridelength, int units) {
        // Any non-200 code, including a server rejection, shows the same cannot-connect message,
        // and the user stays on the Facebook details screen.
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                dialog.dismiss();
                switch (resultCode) {
                    case 200:
                        saveUserAndShowHomePage();
                        break;
                    default:
                        final BriratecInfoDialog error = new BriratecInfoDialog(RegistrationSignInActivity.this);
                        error.setWarningMode();
                        error.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
                        error.show();
                        break;
                }

            }
        };

        // Posted to the URL under the "get_profile" key with no date header and no auth-request
        // extra; only the user fields identify the account.
        String requestBody = HttpRequestUtil.constructProfile(height, weight, stridelength, units);
        IntentParams params = new IntentParams.Builder(
                RegistrationSignInActivity.this, RootUrl.getInstance().getUrlFromMap("get_profile"), receiver)
                .cls(StriivRestService.class)
                .payload(requestBody).build();
        Intent intent = StriivRestService.buildPostIntent(params);
        // Add user auth info to intent
        intent = StriivRestService.addUserFields(intent,
                user.getBriratecUserId(),
                user.getExpires(),
                user.getUserAccessToken());
        startService(intent);
    }

    /**
     * Writes which fragment the main activity shows first. Registration flows pass true, which
     * selects pairing and resets the tutorial-seen flag; sign-in passes false, which selects the
     * default home type.
     */
    private void showPairingScreenAfterSignIn(boolean showPairing) {
        if (showPairing) {
            SharedPreferencesUtil.setHomeFragmentTag(PreferenceManager.getDefaultSharedPreferences(this), BriratecMainActivity.FragmentType.PAIRING.getTag());
            SharedPreferencesUtil.setHasSeenTutorial(this, false);
        } else {
            SharedPreferencesUtil.setHomeFragmentTag(PreferenceManager.getDefaultSharedPreferences(this), BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
        }
    }

    /**
     * The last step of every successful flow. It reuses the shared dialog as a plain message
     * without progress while the user is written to disk.
     */
    private void saveUserAndShowHomePage() {
        dialog.hideProgress();

        dialog.setMessage(R.string.configuring_app);
        dialog.show();

        //could be a tiny bit laggy if saving to disk takes too long, but we need to save the auth tokens into currently signed in variable.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences mPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
                return SharedPreferencesUtil.putUserIntoSharedPrefImmediate(mPrefs, user);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                dialog.dismiss();
                // Either way this activity finishes. Only a successful save opens the main
                // activity, with "from_login" set; a failed save closes it without a message.
                if (success) {
                    Intent intent = new Intent();
                    intent.setClass(RegistrationSignInActivity.this, BriratecMainActivity.class);
                    intent.putExtra("from_login", true);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Merges the server's user data into the current user, then applies the user state with
     * syncDate, the current date string the receivers pass in.
     */
    private void handleSignInResponse(JSONObject response, String syncDate) {

        // need to update Username as well as profile data
        UserUtil.updateUser(null, user, response);

        UserUtil.updateUserFromUserState(this, user, response, syncDate);
    }

    /**
     * during registration, a different json response is received. this is just updating user object.
     */
    private void handleRegistrationEmailResponse(JSONObject response) {
        // Unlike sign-in, registration first clears locally stored data with clearMyLandData, then
        // merges the response and sets up a new user state rather than reading one from the
        // response.
        UserUtil.clearMyLandData(RegistrationSignInActivity.this);
        UserUtil.updateUser(null, user, response);
        UserUtil.initUserState(user);
    }
}
