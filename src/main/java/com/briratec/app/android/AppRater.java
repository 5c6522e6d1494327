package com.briratec.app.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to the app's store page to rate it.
 */
public class AppRater {

    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void startRateActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + context.getPackageName()));
        // resolveActivity is null when no installed app handles market: links; the store's web
        // page is then opened, which a browser can handle.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL + context.getPackageName()));
        }
        context.startActivity(intent);
    }
}
