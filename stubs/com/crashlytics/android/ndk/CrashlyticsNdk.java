// Stand-in for the Crashlytics NDK kit (native crash reporting service): a kit with nothing to do.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
