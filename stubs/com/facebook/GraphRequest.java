// Stand-in for the Facebook SDK (sign-in service): a "me" request, answered on the main thread
// from the Graph data the access token was issued with (see login/LoginManager). Only the fields
// named in the "fields" parameter that the user has are returned (id and name when none are
// named), and a token that is no longer the current one (after logOut) gets an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookRequestError("Error validating access token"));
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject user = accessToken.getUser();
        JSONObject answer = new JSONObject();
        try {
            answer.put("id", accessToken.getUserId());
            for (String field : fields.split(",")) {
                field = field.trim();
                // Granted permissions are not checked here, unlike the Graph API, which leaves out
                // fields such as email without their permission.
                if (user != null && user.has(field) && !field.equals("id")) {
                    answer.put(field, user.get(field));
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(answer, null);
    }
}
