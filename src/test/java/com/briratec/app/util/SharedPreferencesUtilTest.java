/*
 * Checks what SharedPreferencesUtil keeps in the user preferences and how it reads back. Covered
 * are the signed-in user, the URL map and its load into RootUrl, and tile order with unknown names
 * dropped. Version checks, per-day counters, weather step deltas, notification switches and the
 * last device info follow. Robolectric gives each test a fresh application, so every test starts
 * with empty preferences.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratec.app.model.Motion;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.sdk.DeviceInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every check below goes through this one preferences file, which the app opens by the
        // name user.
        prefs = SharedPreferencesUtil.getUserPrefs(context);
    }

    @Test
    public void signedInUserRoundTrip() {
        // Nothing is stored yet, so reading gives null rather than an empty user.
        assertNull(SharedPreferencesUtil.getUserFromSharedPref(prefs));

        User user = new User();
        user.setBriratecUserId(42);
        user.setUserAccessToken("token-1");
        user.setExpires(1436000000L);
        user.setUsername("ann@example.com");
        user.setPebbleId("H3CB6EDA18BD325F632E");
        user.setGoalSteps(12000);
        Profile profile = new Profile();
        profile.setHeight(170);
        profile.setUnits(1);
        user.setProfile(profile);
        Motion motion = new Motion();
        // The daily motion's first two values add up to the step count read back below: 3000 + 200
        // = 3200.
        motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).setActivityData(3000, 200, 4, 600, 120.5, 2.4);
        user.setMotionState(motion);

        // The immediate variant reports whether the write succeeded, and it returns true here.
        assertTrue(SharedPreferencesUtil.putUserIntoSharedPrefImmediate(prefs, user));
        // the file written is the "user" preferences the rest of the app opens by name
        User read = SharedPreferencesUtil.getUserFromSharedPref(context.getSharedPreferences("user", Context.MODE_PRIVATE));
        // A new object is parsed from storage, so a field compared below can only match if it was
        // really written.
        assertNotSame(user, read);
        assertEquals(42, read.getBriratecUserId());
        assertEquals("token-1", read.getUserAccessToken());
        assertEquals(1436000000L, read.getExpires());
        assertEquals("ann@example.com", read.getUsername());
        assertEquals("H3CB6EDA18BD325F632E", read.getPebbleId());
        assertEquals(12000, read.getGoalSteps());
        assertEquals(170, read.getProfile().getHeight(), 0);
        assertEquals(1, read.getProfile().getUnits());
        assertEquals(3200, read.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());

        user.setUserAccessToken("token-2");
        // The non-immediate write still shows at once, because SharedPreferences updates its
        // in-memory values before saving to disk.
        SharedPreferencesUtil.putUserIntoSharedPref(prefs, user);
        assertEquals("token-2", SharedPreferencesUtil.getUserFromSharedPref(prefs).getUserAccessToken());

        // After removal the read goes back to null.
        SharedPreferencesUtil.removeUserFromSharedPref(prefs);
        assertNull(SharedPreferencesUtil.getUserFromSharedPref(prefs));
    }

    @Test
    public void urlMapRoundTripFeedsRootUrl() {
        assertFalse(SharedPreferencesUtil.hasRootUrlMap(prefs));
        // With no map stored, the getter returns an empty map, not null.
        assertTrue(SharedPreferencesUtil.getUrlMapFromSharedPrefs(prefs).isEmpty());

        SharedPreferencesUtil.putUrlMapIntoSharedPrefs(prefs,
                "{\"get_profile\":\"http://127.0.0.1:8080/profile\",\"post_login_auth\":\"http://127.0.0.1:8080/login\",\"version\":3}");
        assertTrue(SharedPreferencesUtil.hasRootUrlMap(prefs));
        // Map values come back as strings, so the number 3 reads as "3".
        assertEquals("3", SharedPreferencesUtil.getUrlMapFromSharedPrefs(prefs).get("version"));

        // RootUrl is a singleton that takes its URLs from the stored map.
        RootUrl.getInstance().loadUrlMapFromSharedPrefs(context);
        assertEquals("http://127.0.0.1:8080/login", RootUrl.getInstance().getUrlFromMap("post_login_auth"));
        assertEquals("http://127.0.0.1:8080/profile", RootUrl.getInstance().getUrlFromMap("get_profile"));

        // Removing the map leaves the same empty state as before any write.
        SharedPreferencesUtil.removeUrlMapFromSharedPrefs(prefs);
        assertFalse(SharedPreferencesUtil.hasRootUrlMap(prefs));
        assertTrue(SharedPreferencesUtil.getUrlMapFromSharedPrefs(prefs).isEmpty());

        // Text that is not a JSON map is stored but reads back as an empty map.
        SharedPreferencesUtil.putUrlMapIntoSharedPrefs(prefs, "not a map");
        assertTrue(SharedPreferencesUtil.getUrlMapFromSharedPrefs(prefs).isEmpty());
    }

    @Test
    public void storedSettingsRules() {
        // tiles: saved order comes back, names that are no longer tiles are dropped, none saved is null
        assertNull(SharedPreferencesUtil.getTileConfiguration(prefs));
        // Tiles are saved in order as one string of names.
        SharedPreferencesUtil.putTileConfiguration(prefs, Arrays.asList(TileSaveType.TILE_CONTENT_CHAT, TileSaveType.TILE_CONTENT_STEPS));
        assertEquals(Arrays.asList(TileSaveType.TILE_CONTENT_CHAT, TileSaveType.TILE_CONTENT_STEPS), SharedPreferencesUtil.getTileConfiguration(prefs));
        // Writes the raw comma-separated form under the key the util reads.
        prefs.edit().putString("tile_configuration", "TILE_CONTENT_GONE,TILE_CONTENT_SLEEP").apply();
        // The unknown first name is dropped and the known one is kept.
        assertEquals(Arrays.asList(TileSaveType.TILE_CONTENT_SLEEP), SharedPreferencesUtil.getTileConfiguration(prefs));

        // versions: the first one seen is not an upgrade, a different one later is
        assertFalse(SharedPreferencesUtil.getJustUpgradedApp(prefs, "1.0.700"));
        // The first version seen is stored and is not an upgrade, and asking again with the same
        // one is not either.
        assertFalse(SharedPreferencesUtil.getJustUpgradedApp(prefs, "1.0.700"));
        // A different version counts as an upgrade.
        assertTrue(SharedPreferencesUtil.getJustUpgradedApp(prefs, "1.0.739p"));
        // The new version becomes the one compared against, so the next check is false.
        SharedPreferencesUtil.updateLastAppVersion(prefs, "1.0.739p");
        assertFalse(SharedPreferencesUtil.getJustUpgradedApp(prefs, "1.0.739p"));
        // Firmware follows the same rule: the first value seen is not an upgrade, a different one
        // is.
        assertFalse(SharedPreferencesUtil.getJustUpgradedFirmware(prefs, "2.1"));
        assertTrue(SharedPreferencesUtil.getJustUpgradedFirmware(prefs, "2.2"));

        // daily counts start at 1 each day
        assertEquals(1, SharedPreferencesUtil.getDailyCount(context, "AUTH_BEGIN"));
        // Counts are per key and per day: the second call for the same key gives 2, and another
        // key starts at 1.
        assertEquals(2, SharedPreferencesUtil.getDailyCount(context, "AUTH_BEGIN"));
        assertEquals(1, SharedPreferencesUtil.getDailyCount(context, "OTA_UPDATE_BEGIN"));
        // Storing an earlier day under the key's date entry makes the next call treat it as a new
        // day and restart at 1.
        prefs.edit().putString("daily_count_date_AUTH_BEGIN", "2015-07-04").apply();
        assertEquals(1, SharedPreferencesUtil.getDailyCount(context, "AUTH_BEGIN"));

        // weather: steps count from the last reset; cancelling stops the step checks
        SharedPreferencesUtil.resetWeatherAlertValues(prefs, 1500);
        // Steps count from the reset value: 1620 − 1500 = 120.
        assertEquals(120, SharedPreferencesUtil.getWeatherStepDelta(prefs, 1620));
        // The default passed is the opposite of the expected value, so the assertion proves a
        // value was stored, here that the sent flag was cleared.
        assertFalse(prefs.getBoolean("weather_alert_sent", true));
        // The reset also turns the step checks on.
        assertTrue(prefs.getBoolean("check_weather_steps", false));
        SharedPreferencesUtil.cancelWeatherAlertValues(prefs);
        // Cancelling turns the step checks off.
        assertFalse(prefs.getBoolean("check_weather_steps", true));

        // notification switches are off until the settings arrive, then follow them
        assertFalse(SharedPreferencesUtil.getTouchSetting(prefs, "text_messages_on"));
        // Settings arrive as JSON, and each switch becomes a stored boolean.
        SharedPreferencesUtil.saveNotificationSettingsFromJSON(context, "{\"text_messages_on\":true,\"meetings_on\":false}");
        assertTrue(SharedPreferencesUtil.getTouchSetting(prefs, "text_messages_on"));
        assertFalse(SharedPreferencesUtil.getTouchSetting(prefs, "meetings_on"));
        // The JSON is kept and returned exactly as it was given.
        assertEquals("{\"text_messages_on\":true,\"meetings_on\":false}", SharedPreferencesUtil.getNotificationSettingsJSON(context));

        // the last device info survives, and a null one reads back as none
        SharedPreferencesUtil.saveDeviceInfo(context, new DeviceInfo("42", "hw1", "2.2", "r1", "ab12", 3, 80));
        // The saved device info is read back field by field.
        assertEquals("2.2", SharedPreferencesUtil.getDeviceInfo(context).getMcuSW());
        assertEquals(80, SharedPreferencesUtil.getDeviceInfo(context).getBatteryPercent());
        // Saving null clears the stored info, so the next read gives null.
        SharedPreferencesUtil.saveDeviceInfo(context, null);
        assertNull(SharedPreferencesUtil.getDeviceInfo(context));
    }
}
