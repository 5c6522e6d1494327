package com.rest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.briratec.app.android.BuildConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Requests to the app-engine backend at BuildConfig.GAE_DEFAULT_SERVER that need no user.
 */
public class GaeApi {

    static final String OBSOLETE_VERSIONS_PATH = "/obsolete_versions";

    private static GaeApi instance;

    public static GaeApi getInstance() {
        if (instance == null) {
            instance = new GaeApi();
        }
        return instance;
    }

    private GaeApi() {
    }

    /**
     * A GET asking whether this app version is obsolete; the answer is a JSON object with a
     * boolean "obsolete".
     */
    public Intent getObsoleteVersionsIntent(Context context, ResultReceiver receiver) {
        // Sent as the query string
        // ?platform=android&app_bundle_id=...&app_version=...&version_code=..., with each value
        // URL-encoded.
        List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
        args.add(new BasicNameValuePair("platform", "android"));
        args.add(new BasicNameValuePair("app_bundle_id", context.getPackageName()));
        args.add(new BasicNameValuePair("app_version", BuildConfig.VERSION_NAME));
        args.add(new BasicNameValuePair("version_code", String.valueOf(BuildConfig.VERSION_CODE)));

        // This URL is on a fixed server, so resolveUrl can redirect it through SERVER_PROPERTY.
        // PublicRestService adds no user headers.
        IntentParams params = new IntentParams.Builder(context,
                BuildConfig.GAE_DEFAULT_SERVER + OBSOLETE_VERSIONS_PATH, receiver)
                .cls(PublicRestService.class)
                .build();
        // Adds query parameters only, no path segments. This rewrites params' URL in place before
        // buildGetIntent copies it.
        params.appendParamsToUrl(null, args);
        return PublicRestService.buildGetIntent(params);
    }
}
