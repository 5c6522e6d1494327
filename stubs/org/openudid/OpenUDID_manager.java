// Stand-in for the OpenUDID library (a device id shared between apps): here a stable per-install
// id, made once at random and kept in SharedPreferences.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    /**
     * Loads the id kept for this install, making and keeping one the first time.
     */
    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = new BigInteger(64, new SecureRandom()).toString(16);
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        openUDID = id;
    }

    /**
     * @return the id, or null before the first sync
     */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }

    public static synchronized boolean isInitialized() {
        return openUDID != null;
    }
}
