package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratec.app.model.User;

/**
 * Decides which of two callbacks to run from the user passed in or the one stored in preferences.
 */
public class ConfirmUserUtil {

    /**
     * Checks that there is a logged-in user, falling back to the user stored
     * in shared preferences when none is given.
     *
     * @param context
     * @param user      the current user, or null to load it from prefs
     * @param prefs     preferences holding the stored user
     * @param onSuccess What to do if the Person is a valid user
     * @param onFailure What to do if the Person is not a valid user
     */
    public static void checkValidUserAndSession(final Context context, User user, SharedPreferences prefs, Runnable onSuccess, Runnable onFailure) {
        // A user passed in is accepted without checking isLoggedOut; only a user loaded from
        // preferences is checked.
        if (user == null) {
            user = SharedPreferencesUtil.getUserFromSharedPref(prefs);
            /*
             * If we didn't have a user stored, error. Log in!
             */
            if (user == null || user.isLoggedOut()) {
                // Exactly one of the two callbacks runs, synchronously, on the calling thread.
                onFailure.run();
            } else {
                user.logUserInfo();
                onSuccess.run();
            }
        } else {
            user.logUserInfo();
            onSuccess.run();
        }

    }

}
