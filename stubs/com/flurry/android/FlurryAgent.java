// Stand-in for the Flurry analytics SDK (analytics service): events and sessions are written to
// android.util.Log under the tag "FlurryAgent"; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Only logs "init" and ignores apiKey, unlike the real Flurry agent, which uses that key to
     * identify the app it reports for.
     */
    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init");
    }

    public static void setReportLocation(boolean reportLocation) {
        Log.d(TAG, "report location: " + reportLocation);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.i(TAG, "event " + eventId + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "event " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.i(TAG, "end timed event " + eventId);
    }
}
