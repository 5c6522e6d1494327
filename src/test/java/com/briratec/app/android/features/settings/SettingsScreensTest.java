/*
 * Drives the goal, profile, app and general-notification settings screens of the main activity
 * through a SettingsHost. It then checks what reached the server, through SettingsEndpoints and
 * host.server, and what reached the device model in host.device. Each test gets a fresh
 * SettingsHost from setUp, and tearDown stops BackendStandIn so server state does not carry over
 * to the next test. The helpers install and notify feed the package manager and the manifest's
 * notification listener, so the last test can check which posted notifications reach the device.
 */
package com.briratec.app.android.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.RegistrationSignInActivity;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.briratec.backend.SettingsEndpoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The settings screens as the main activity shows them, through the bound BackgroundService to
 * the backend stand-in and the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Rebuilt before every test; its activity, app, user, device and server calls are what each
     * test reads and drives.
     */
    private SettingsHost host;

    @Before
    public void setUp() throws Exception {
        host = new SettingsHost();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so a saved goal or an ended session is not seen by
        // the next test.
        BackendStandIn.stop();
    }

    @Test
    public void goalIsSavedToServerAndDeviceAndAValueOverTenMillionIsRefused() throws Exception {
        host.open(FragmentType.GOAL_SETTINGS, null);
        host.enter(host.row(R.string.GOAL_SETTINGS_STEPS), "12000");
        // The row shows the number with a grouping separator: the entered "12000" is displayed as
        // "12,000".
        assertEquals("12,000", SettingsHost.value(host.row(R.string.GOAL_SETTINGS_STEPS)));
        assertEquals(12000, SettingsEndpoints.goals(host.user.getBriratecUserId()).getLong("steps"));
        // getValue is compared with a delta of 0, so the device goal must equal 12000 exactly.
        assertEquals(12000, host.device.goal.getValue(), 0);

        // exactly ten million passes; one more is refused and nothing changes
        host.enter(host.row(R.string.GOAL_SETTINGS_STEPS), "10000001");
        assertEquals(host.activity.getString(R.string.number_format_exception), SettingsHost.shownMessage());
        // Both the row and the server still hold the earlier 12000, so a refused entry leaves no
        // partial save on either side.
        assertEquals("12,000", SettingsHost.value(host.row(R.string.GOAL_SETTINGS_STEPS)));
        assertEquals(12000, SettingsEndpoints.goals(host.user.getBriratecUserId()).getLong("steps"));
    }

    @Test
    public void profileFieldAndUnitsReachTheServerWithAPasswordChangeAndBadValuesAreRefused() throws Exception {
        host.open(FragmentType.USER_SETTINGS, null);
        // An empty first name is refused with the blank-name message before anything is saved.
        host.enter(host.row(R.string.LOGIN_FIRSTNAME), "");
        assertEquals(host.activity.getString(R.string.blank_name), SettingsHost.shownMessage());
        host.enter(host.row(R.string.LOGIN_FIRSTNAME), "Dana");
        assertEquals("Dana", SettingsHost.value(host.row(R.string.LOGIN_FIRSTNAME)));

        // Units are picked in a dialog: the latest dialog's left radio button is clicked and
        // host.confirm accepts it, after which the row shows the US-units label and the server
        // later reports units as 1.
        host.row(R.string.APP_SETTINGS_UNITS).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_left).performClick();
        host.confirm();
        assertEquals(host.activity.getString(R.string.LOGIN_US_UNITS), SettingsHost.value(host.row(R.string.APP_SETTINGS_UNITS)));

        // enter takes the current password, then the new one twice; "abc12" has five characters
        // and fails the length check, while "secret7" against "secret8" fails as a mismatch.
        host.enter(host.row(R.string.SETTINGS_PASSWORD), host.user.getPassword(), "abc12", "abc12");
        assertEquals(host.activity.getString(R.string.SETTINGS_PASSWORD_LENGTH_INCORRECT), SettingsHost.shownMessage());
        host.enter(host.row(R.string.SETTINGS_PASSWORD), host.user.getPassword(), "secret7", "secret8");
        assertEquals(host.activity.getString(R.string.error_new_password_mismatch), SettingsHost.shownMessage());
        // a good one pushes the pending changes first, then changes the password
        host.enter(host.row(R.string.SETTINGS_PASSWORD), host.user.getPassword(), "secret7", "secret7");
        assertEquals(host.activity.getString(R.string.saved_new_password), SettingsHost.shownMessage());

        // The profile read after the password change still shows the first name and units set
        // earlier, so those pending edits were sent as well.
        JSONObject profile = host.server(RootUrlConstants.GET_PROFILE, null).getJSONObject("body");
        assertEquals(1, profile.getJSONObject("profile").getInt("units"));
        assertEquals("Dana", profile.getJSONObject("profile").getString("firstName"));
        String username = profile.getJSONObject("userInfo").getString("username");
        // The username comes from the profile; a login with "secret7" answering status 200 shows
        // the server took the new password.
        assertEquals(200, host.server(RootUrlConstants.POST_LOGIN_AUTH, new JSONObject().put("user",
                new JSONObject().put("username", username).put("password", "secret7")).toString()).getInt("status"));
    }

    @Test
    public void appSettingsShowTheVersionAndOpenTheStorePage() throws Exception {
        host.open(FragmentType.APP_SETTINGS, null);
        // The expected version is read from the package manager, so the check holds for whatever
        // versionName the app is built with.
        String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        assertEquals(version, SettingsHost.value(host.row(R.string.APP_SETTINGS_VERSION)));
        // The rate row is found by its text: rate_briratec formatted with the app name.
        host.row(host.activity.getString(R.string.rate_briratec, host.activity.getString(R.string.app_name))).performClick();
        Intent rate = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Only the end of the link is checked: it must end with the app's package name.
        assertTrue(rate.getDataString().endsWith(host.app.getPackageName()));
    }

    @Test
    public void signOutEndsTheSessionOnTheServerAndOpensSignIn() throws Exception {
        host.open(FragmentType.USER_SETTINGS, null);
        host.row(R.string.USER_SETTINGS_LOGOUT).performClick();
        // Tapping sign out only asks first; the session is kept until confirm.
        assertEquals(host.activity.getString(R.string.confirm_sign_out), SettingsHost.shownMessage());
        host.confirm();
        // Lets the sign-out work finish before the next started activity is read.
        host.idle(1);
        assertEquals(RegistrationSignInActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        // After sign-out no user is saved in prefs, and the server answers GET_PROFILE with 400.
        assertNull(SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(host.app)));
        assertEquals(400, host.server(RootUrlConstants.GET_PROFILE, null).getInt("status"));
    }

    @Test
    public void onlyAppsSwitchedOnSendNotificationsToTheDeviceAndSmsIsNotListed() throws Exception {
        // Three launchable apps are installed, and the one set as default SMS package must be left
        // out of the list.
        install("com.example.chat", "Chat");
        install("com.example.sms", "Messages");
        install("com.example.news", "News");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // The fragment is set up by the activity directly instead of through host.open.
        host.activity.setUpGeneralNotificationSettingsFragment();
        host.idle(1);

        ListView list = ((GeneralNotificationSettingsFragment) host.content()).getListView();
        List<String> names = new ArrayList<String>();
        // Each row is built by the adapter with a null convertView; only the row labelled "Chat"
        // has its switch turned on, and that change is what the server must later hold.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.general_notification_text)).getText().toString();
            names.add(name);
            if (name.equals("Chat")) {
                ((CompoundButton) row.findViewById(R.id.general_notification_switch)).setChecked(true);
            }
        }
        // "Messages", the default SMS package, must not be listed.
        assertFalse(names.contains("Messages"));
        // Lets the switch change reach the server before its enabled list is read, which must hold
        // only the chat package.
        host.idle(1);
        assertEquals("[\"com.example.chat\"]", host.server(RootUrlConstants.GET_GENERAL_NOTIFICATIONS, null)
                .getJSONObject("body").getJSONArray("enabledApps").toString());

        // the feature set of a paired device is asked for by serial ("get_serial"), which the
        // stand-in's URL map lacks: switched on here as the server would
        EnabledFeaturesUtil.Feature.enableFeature("general notifications");
        notify("com.example.chat", "lunch?");
        notify("com.example.sms", "hi");
        notify("com.example.news", "headline");
        // Of the three posts only the chat one reaches the device, written as the app label, a
        // colon and the text.
        assertEquals(Arrays.asList("Chat: lunch?"), host.device.notifications);
    }

    /** The app posts a notification: Android hands it to the notification listener the manifest declares. */
    private void notify(String packageId, String text) throws Exception {
        // The listener class is not named: it is the first service the package manager returns for
        // NotificationListenerService.SERVICE_INTERFACE, and it must require the bind permission
        // Android demands of notification listeners.
        ServiceInfo declared = host.app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo;
        assertEquals(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, declared.permission);
        // Built by class name and created through Robolectric, so its onCreate runs before it
        // receives a post.
        NotificationListenerService listener = (NotificationListenerService) Robolectric.buildService(
                Class.forName(declared.name).asSubclass(Service.class)).create().get();
        // Only the content text is set, on channel "messages".
        Notification notification = new Notification.Builder(host.app, "messages").setContentText(text).build();
        // The package name is given as both package and op package, with notification id 1 and the
        // current process's user handle.
        listener.onNotificationPosted(new StatusBarNotification(packageId, packageId, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0));
        // Lets the listener's work finish before the next post or the assertion.
        host.idle(1);
    }

    /** An installed app with a launcher activity. */
    private void install(String packageId, String label) {
        // Registers the package with its label, the name the settings list and the device text
        // show.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageId;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageId;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).installPackage(packageInfo);
        // A MAIN/LAUNCHER ResolveInfo, with activity name package plus ".Main", makes the app
        // resolve as launchable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageId;
        info.activityInfo.name = packageId + ".Main";
        info.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }
}
