package com.briratec.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.RegistrationSignInActivity;
import com.briratec.app.services.BackgroundService;

/**
 * Ends the session of the signed-in user.
 */
public class TerminateUtil {

    private static final String TAG = "TerminateUtil";

    /**
     * Forgets the stored user and sends the app to the sign-in screen. A main activity in the
     * foreground hears the logged-out broadcast and takes the user there after telling them they
     * were signed out; with no one listening, the background service is stopped and the sign-in
     * screen is started here, in a new task replacing the app's screens, with its Facebook
     * session cleared too.
     */
    public static void logoutUser(Context context) {
        Log.i(TAG, "logging out the user");
        // Removed first, so a listener that reads the preferences on the broadcast already finds
        // no user.
        SharedPreferencesUtil.removeUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));

        // True only if some receiver is registered for this action. Delivery happens later, so
        // true does not mean the receiver has run.
        boolean heard = LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(BriratecMainActivity.LOGGED_OUT_RECEIVER));
        if (!heard) {
            context.stopService(new Intent(context, BackgroundService.class));
            Intent signIn = new Intent(context, RegistrationSignInActivity.class);
            signIn.putExtra("logout", true);
            // NEW_TASK lets a service or application context start the screen. CLEAR_TASK needs
            // NEW_TASK and removes the app's existing screens.
            signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(signIn);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }
}
