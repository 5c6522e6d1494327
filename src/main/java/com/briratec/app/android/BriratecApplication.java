/*
 * Sets up process-wide services once when the app starts: the Facebook SDK (skipped for the sbw
 * build flavor), a universal image loader with memory and disk caching, Crashlytics with native
 * crash reporting through Fabric, Flurry event logging and a Google Analytics tracker. The
 * analytics instance and tracker are kept in static fields so other code can reach them through
 * static getters, but both are null until onCreate has run. A static debug flag is shared through
 * a getter and setter as well.
 */
package com.briratec.app.android;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA crash-report settings: when a report is made, the user sees a toast with the
 * crash_toast_text string.
 */
@ReportsCrashes(
        formKey = "YOUR_ACRA_FORM_KEY",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
)
public class BriratecApplication extends Application {

    private static final String TAG = "BriratecApplication";

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    /**
     * Starts as false on each process start and changes only through setDebugMode; it is not
     * persisted.
     */
    private static boolean debugMode = false;

    // ToDo: Disable strict mode for releases
    public static final boolean STRICTMODE_ENABLED = false;
    public static final boolean CRASHLYTICS_ENABLED = true;

    /**
     * Android calls this when the application is launched
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Facebook integration
        if(!BuildConfig.FLAVOR.equals("sbw")) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        // Init image loader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Any display request that passes no options of its own inherits defaultOptions, so images
        // are cached in memory and on disk by default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // The ImageLoader singleton has to be initialised before any view loads an image through
        // it, and Application.onCreate runs before any activity starts.
        ImageLoader.getInstance().init(config);

        // setup Crashlytics
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Init flurry event logger
        FlurryAgent.init(this, getResources().getString(R.string.flurry_key));

        analytics = GoogleAnalytics.getInstance(this);
        // The tracker is configured from the global_tracker_config XML resource, and getTracker
        // returns null if it is called before this line runs.
        tracker = analytics.newTracker(R.xml.global_tracker_config);
    }

    /**
     * Get the current version of the app
     * @return the version name, or an empty string if it cannot be read
     */
    public String getVersion() {
        // Starts empty so that a failed package lookup returns an empty string instead of
        // throwing.
        String v = "";
        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for the app's own package is logged as a warning and not
            // rethrown.
            Log.w(TAG, "problem getting version number", e );
        }
        return v;
    }

    public static GoogleAnalytics getAnalytics() {
        return analytics;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Static, so the value is shared by every caller in the process.
     */
    public static void setDebugMode(boolean debugMode) {
        BriratecApplication.debugMode = debugMode;
    }
}
