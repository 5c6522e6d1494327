// Stand-in for Google Analytics (analytics service): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId xml resource with the tracker's settings; the stand-in reads none of them
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
