// Stand-in for the Fabric SDK (crash-reporting service): with() only notes the kits it is given;
// nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    /**
     * The real with() returns the Fabric instance; this returns nothing.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "kit started: " + kit.getClass().getSimpleName());
        }
    }
}
