package com.briratec.app.android.charts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.UserUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Test helper: a new user signed up on the backend stand-in and signed in on the phone.
 */
public final class SignedInUser {

    /**
     * Static helper only; no instances.
     */
    private SignedInUser() {
    }

    /**
     * Starts the backend stand-in, loads its URL map, signs up a new user there and stores it as
     * the phone's signed-in user.
     */
    public static User signUp(Context context) throws Exception {
        BackendStandIn.start();
        // The URL map must be loaded before POST_REGISTER is looked up in it, so the queued
        // requests are run right after; the result callback is left empty.
        RootUrl.getInstance().getRootUrlMapFromServer(context, new User(), true, 1, (c, map) -> { });
        StartedRequests.run();

        // what the sign-up form sends: names, e-mail, password and the profile it asks for
        String username = UUID.randomUUID() + "@example.invalid";
        JSONObject body = new JSONObject().put("user", new JSONObject()
                .put("username", username).put("password", "secret1")
                .put("firstName", "Chart").put("lastName", "User")
                .put("profile", new JSONObject().put("birthday", "1990-07-04").put("gender", 1)
                        .put("height", 170).put("weight", 65).put("units", 0)));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_REGISTER)).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        // A failed sign-up stops here rather than in the JSON parsing below.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();

        // as the sign-in screen keeps a new account
        User user = new User();
        // The password is set from the same value the form sent, so the stored user can sign in
        // with it.
        user.setPassword("secret1");
        UserUtil.updateUser(null, user, answer);
        UserUtil.initUserState(user);
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(context), user);
        return user;
    }
}
