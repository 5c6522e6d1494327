package com.briratec.app.android.charts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.SharedPreferencesUtil;
import com.rest.StartedRequests;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: opens the main screen for the signed-in user (SignedInUser) as the app starts it
 * after a sign-in: the URL map kept, the background service started and bound to it, and the
 * requests both start run. The phone has
 * no Play Store, so in-app billing does not bind.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /**
     * Expects a stored user; getProfile() is called on it without a null check.
     */
    public static BriratecMainActivity open(Context context) {
        // A sign-in stores the account's profile with the user; the helper's sign-up leaves none.
        User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        if (user.getProfile() == null) {
            user.setProfile(new Profile());
            SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(context), user);
        }
        // The app keeps the URL map it loaded at sign-in; the service reads it from there.
        RootUrl.getInstance().getRootUrlMapFromServer(context, user, true, 1, (c, map) ->
                SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil.getUserPrefs(c), map.toString()));
        StartedRequests.run();
        // Started with no flags and start id 1.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // A bind to BackgroundService gets this instance's binder, so the activity uses the
        // service created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundService.class), service.onBind(null));
        BriratecMainActivity activity = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        // Runs the requests the activity started while opening.
        StartedRequests.run();
        return activity;
    }
}
