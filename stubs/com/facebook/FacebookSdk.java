// Stand-in for the Facebook SDK (sign-in service): see login/LoginManager for how a login is
// completed.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** The stand-in keeps no settings, so there is nothing to set up. */
    public static void sdkInitialize(Context context) {
    }
}
