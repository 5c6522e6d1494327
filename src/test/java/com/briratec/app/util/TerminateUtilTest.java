/*
 * Checks the two ways TerminateUtil.logoutUser can end a session under Robolectric. With no local
 * receiver listening, it must clear the stored user and start the sign-in screen itself. With a
 * receiver registered for BriratecMainActivity.LOGGED_OUT_RECEIVER, the broadcast reaches that
 * receiver once and no activity is started.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.RegistrationSignInActivity;
import com.briratec.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminateUtilTest {

    @Test
    public void logoutForgetsTheUserAndOpensSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // A blank User is stored first, so the null read after logout shows that a stored user was
        // removed and not that none was ever there.
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(app), new User());

        TerminateUtil.logoutUser(app);

        assertNull(SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(app)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RegistrationSignInActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("logout", false));
        // The new-task flag is needed because the activity is started from the Application context
        // rather than from an Activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aListeningMainActivityTakesOverTheLogout() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver count its calls, because a captured
        // local must be effectively final.
        final int[] heard = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0]++;
            }
        }, new IntentFilter(BriratecMainActivity.LOGGED_OUT_RECEIVER));

        TerminateUtil.logoutUser(app);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so the looper is run to
        // idle before the count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard[0]);
        // Null means logoutUser left the screen change to the listening receiver.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
