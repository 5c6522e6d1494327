package com.rest;

import android.content.Intent;

import java.net.HttpURLConnection;

/**
 * The REST service for the app's own backend: besides the request itself it sends the signed-in
 * user's id, session expiry and access token, attached to the intent with
 * {@link #addUserFields(Intent, long, long, String)}.
 */
public class StriivRestService extends BaseRestService {

    static final String EXTRA_USER_ID = "userId";
    static final String EXTRA_EXPIRES = "expires";
    static final String EXTRA_USER_ACCESS_TOKEN = "userAccessToken";
    /**
     * Set by callers on sign-in requests, which authenticate through their body.
     */
    static final String EXTRA_APP_AUTH_REQUEST = "appAuthRequest";

    public StriivRestService() {
        super("StriivRestService");
    }

    /**
     * Puts the user's credentials into the intent (replacing earlier ones, so a request can be
     * sent again after a relogin) and returns the same intent.
     */
    public static Intent addUserFields(Intent intent, long userId, long expires, String userAccessToken) {
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_EXPIRES, expires);
        intent.putExtra(EXTRA_USER_ACCESS_TOKEN, userAccessToken);
        return intent;
    }

    /**
     * Sends the user fields as the headers "userId", "expires" and "userAccessToken". A sign-in
     * request leaves them out: the session they carry may be the expired one it replaces.
     */
    @Override
    protected void addRequestHeaders(HttpURLConnection connection, Intent intent) {
        // Without a user id nothing is sent, even if the other fields are present.
        if (intent.getBooleanExtra(EXTRA_APP_AUTH_REQUEST, false) || !intent.hasExtra(EXTRA_USER_ID)) {
            return;
        }
        // Header names equal the extra keys. expires reads as 0 if it was never set. These headers
        // override intent headers of the same name.
        connection.setRequestProperty(EXTRA_USER_ID, String.valueOf(intent.getLongExtra(EXTRA_USER_ID, 0)));
        connection.setRequestProperty(EXTRA_EXPIRES, String.valueOf(intent.getLongExtra(EXTRA_EXPIRES, 0)));
        String token = intent.getStringExtra(EXTRA_USER_ACCESS_TOKEN);
        // A missing token omits only that header.
        if (token != null) {
            connection.setRequestProperty(EXTRA_USER_ACCESS_TOKEN, token);
        }
    }
}
