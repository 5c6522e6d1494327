package com.briratec.app.android.charts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.SharedPreferencesUtil;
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

    private SignedInUser() {
    }

    /**
     * Starts the backend stand-in, loads its URL map, signs up a new user there and stores it as
     * the phone's signed-in user.
     */
    public static User signUp(Context context) throws Exception {
        BackendStandIn.start();
        RootUrl.getInstance().getRootUrlMapFromServer(context, new User(), true, 1, (c, map) -> { });
        StartedRequests.run();

        JSONObject body = new JSONObject().put("user", new JSONObject()
                .put("username", UUID.randomUUID() + "@example.invalid").put("password", "pw")
                .put("firstName", "Chart").put("lastName", "User"));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_REGISTER)).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        JSONObject userInfo = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("userInfo");
        in.close();

        User user = new User();
        user.setBriratecUserId(userInfo.getLong("userId"));
        user.setUserAccessToken(userInfo.getString("userAccessToken"));
        user.setExpires(userInfo.getLong("expires"));
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(context), user);
        return user;
    }
}
