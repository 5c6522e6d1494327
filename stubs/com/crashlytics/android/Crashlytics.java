// Stand-in for the Crashlytics kit (crash-reporting service): reports go to android.util.Log
// through CrashlyticsCore; nothing is sent anywhere.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }
}
