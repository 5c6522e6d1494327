// Stand-in for a Google Analytics tracker (analytics service): callers only hold it.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
