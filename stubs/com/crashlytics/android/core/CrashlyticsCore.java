// Stand-in for the Crashlytics core kit (crash-reporting service): everything it is given is
// written to android.util.Log under the tag "Crashlytics"; nothing is sent anywhere.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void log(String msg) {
        Log.i(TAG, msg);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }

    public void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id = " + identifier);
    }

    public void setUserEmail(String email) {
        Log.i(TAG, "user email = " + email);
    }
}
