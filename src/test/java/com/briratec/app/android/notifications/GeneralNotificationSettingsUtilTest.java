/*
 * Tests which incoming notifications GeneralNotificationSettingsUtil passes to the device through
 * the service's postGeneralNotification. setUp installs five apps with launcher activities in the
 * Robolectric package manager. It also makes the sms app the default SMS package, the dialer the
 * ACTION_DIAL handler and the calendar the handler for inserting events.
 * populateGeneralNotificationTable loads the server's JSON list of enabled apps. onPackageAdded,
 * onPackageRemoved and saveSettings then change the table between notifications, and
 * RecordingService captures each post as title and message.
 */
package com.briratec.app.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;

import com.briratec.app.services.BackgroundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/**
 * Which apps' notifications GeneralNotificationSettingsUtil sends on to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralNotificationSettingsUtilTest {

    /** Keeps what would go to the device. */
    public static class RecordingService extends BackgroundService {
        final List<String> sent = new ArrayList<String>();

        @Override
        public void postGeneralNotification(String message, String title) {
            // The title comes first, so each entry starts with the label that install gave the
            // app.
            sent.add(title + ": " + message);
        }
    }

    /**
     * Every package notifyAll sends from: the five installed apps, this app's own package, and one
     * package that was never installed.
     */
    private static final String[] APPS = {"com.example.chat", "com.example.news", "com.example.sms",
            "com.example.dialer", "com.example.calendar", "com.briratec.app.android", "com.example.unknown"};

    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingService service;

    @Before
    public void setUp() {
        install("com.example.chat", "Chat");
        install("com.example.news", "News");
        install("com.example.sms", "Messages");
        install("com.example.dialer", "Phone");
        install("com.example.calendar", "Calendar");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // Each of these resolve entries makes the package the handler for its intent, which the
        // first test expects to keep its notifications back even when enabled.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), resolveInfo("com.example.dialer", "Phone"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI), resolveInfo("com.example.calendar", "Calendar"));
        // get() without create() skips the service's onCreate, and the tests use only the
        // overridden postGeneralNotification.
        service = Robolectric.buildService(RecordingService.class).get();
    }

    @Test
    public void onlyAppsSwitchedOnReachTheDeviceNeverCallsSmsCalendarOrThisApp() {
        // the server switched on chat, and the apps whose events have their own switches
        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(app,
                "{\"enabledApps\":[\"com.example.chat\",\"com.example.sms\",\"com.example.dialer\",\"com.example.calendar\",\"com.briratec.app.android\"]}");
        notifyAll("hi");
        // Of the five enabled packages only chat is posted; news and the uninstalled package were
        // never enabled.
        assertEquals(Arrays.asList("Chat: hi"), service.sent);

        // a failed fetch keeps the switches as they were; a bad answer too
        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(app, null);
        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(app, "<html>");
        notifyAll("again");
        assertEquals(Arrays.asList("Chat: hi", "Chat: again"), service.sent);

        // the server's list is what counts on the next fetch
        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(app, "{\"enabledApps\":[\"com.example.news\"]}");
        // The new list replaces the old one instead of adding to it, so chat is off and only news
        // posts.
        notifyAll("news");
        assertEquals("News: news", service.sent.get(2));
        // Three entries in all shows that nothing but news was added.
        assertEquals(3, service.sent.size());
    }

    @Test
    public void installedAppsJoinSwitchedOffAndRemovedAppsLeave() throws Exception {
        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(app, "{\"enabledApps\":[\"com.example.chat\"]}");

        install("com.example.game", "Game");
        // An app added after the fetch joins the table switched off, so its first notification is
        // dropped.
        GeneralNotificationSettingsUtil.onPackageAdded(app, "com.example.game");
        GeneralNotificationSettingsUtil.onIncomingNotification(service, "com.example.game", "level up");
        assertEquals(0, service.sent.size());
        // Switching the app on through saveSettings lets the same notification through.
        GeneralNotificationSettingsUtil.saveSettings(app, new GeneralNotificationSettings("com.example.game", "Game", true));
        GeneralNotificationSettingsUtil.onIncomingNotification(service, "com.example.game", "level up");
        assertEquals(Arrays.asList("Game: level up"), service.sent);

        // Removing chat drops its entry, so it stays silent even though the server enabled it.
        GeneralNotificationSettingsUtil.onPackageRemoved(app, "com.example.chat");
        GeneralNotificationSettingsUtil.onIncomingNotification(service, "com.example.chat", "gone");
        assertEquals(1, service.sent.size());

        try {
            // The label lookup throws NameNotFoundException for a package that is not installed,
            // and onPackageAdded lets it through to the caller.
            GeneralNotificationSettingsUtil.onPackageAdded(app, "com.example.missing");
            fail("a package that is not installed has no name");
        } catch (PackageManager.NameNotFoundException expected) {
            // as BackgroundService expects
        }
    }

    private void notifyAll(String text) {
        for (String packageId : APPS) {
            GeneralNotificationSettingsUtil.onIncomingNotification(service, packageId, text);
        }
    }

    /** An installed app with a launcher activity. */
    private void install(String packageId, String label) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageId;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageId;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        // The launcher resolve entry makes the app appear in queries for ACTION_MAIN with
        // CATEGORY_LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(packageId, label));
    }

    private static ResolveInfo resolveInfo(String packageId, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageId;
        info.activityInfo.name = packageId + ".Main";
        // nonLocalizedLabel gives the label directly, with no resource lookup.
        info.nonLocalizedLabel = label;
        return info;
    }
}
