/*
 * Exercises UserUtil with a sign-in answer, a stored-account relogin and a new-account reset. The
 * first test passes one JSON answer through updateUser for userInfo and through
 * updateUserFromUserState for profile, goals, device id and motions, then checks which User fields
 * change and which keep their old values. The second stores a user, builds the relogin body with
 * HttpRequestUtil.constructUser, and checks that updateUser writes the new session back to the
 * prefs. The third saves and clears the Cocos2dxPrefsFile preferences and checks that
 * initUserState gives a zeroed daily record.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openudid.OpenUDID_manager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserUtilTest {

    /**
     * The answer has the sign-in layout: userInfo, profile and userState, where userState holds
     * goals, the paired device id and the motion counts.
     */
    private static final String SIGN_IN_ANSWER = "{"
            + "\"userInfo\":{\"userId\":42,\"userAccessToken\":\"tok\",\"expires\":1436000000,\"username\":\"ann@example.com\","
            + "\"firstName\":\"Ann\"},"
            + "\"profile\":{\"birthday\":\"1990-07-04\",\"gender\":1,\"strideLength\":70,\"height\":170,\"weight\":60.5,\"units\":1},"
            + "\"userState\":{\"goals\":{\"steps\":12000,\"distance\":8,\"sleep\":450,\"stairs\":10},"
            + "\"pebbleId\":\"H3CB6EDA18BD325F632E\",\"motions\":{\"walkCount\":3000,\"runCount\":500,\"distance\":2.5}}}";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signInAnswerFillsTheUser() throws Exception {
        User user = new User();
        user.setLastName("Lee");
        user.setPassword("secret");
        JSONObject answer = new JSONObject(SIGN_IN_ANSWER);

        // The prefs argument is null here, so only the in-memory User is checked.
        UserUtil.updateUser(null, user, answer);
        // The last argument is the date the motion counts belong to, and it comes back as the
        // daily record's activity date.
        UserUtil.updateUserFromUserState(context, user, answer, "2015-07-04");

        assertEquals(42, user.getBriratecUserId());
        assertEquals("tok", user.getUserAccessToken());
        assertEquals(1436000000L, user.getExpires());
        assertEquals("ann@example.com", user.getUsername());
        assertEquals("Ann", user.getFirstName());
        // what the answer leaves out stays
        assertEquals("Lee", user.getLastName());
        assertEquals("secret", user.getPassword());
        assertEquals("1990-07-04", user.getProfile().getBirthday());
        assertEquals(170, user.getProfile().getHeight(), 0);
        // the server's stride wins over the estimate a new height makes, whatever the key order
        assertEquals(70, user.getProfile().getStrideLength(), 0);
        assertEquals(60.5, user.getProfile().getWeight(), 0);
        assertEquals(1, user.getProfile().getUnits());
        assertEquals(12000, user.getGoalSteps());
        assertEquals(8, user.getGoalDistance(), 0);
        assertEquals(450, user.getGoalSleep(), 0);
        assertEquals(10, user.getGoalStairs());
        assertEquals("H3CB6EDA18BD325F632E", user.getPebbleId());
        ActivityData today = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        // 3500 is walkCount 3000 plus runCount 500 from the answer's motions.
        assertEquals(3500, today.getStepCount());
        assertEquals("2015-07-04", today.getActivityDate());

        // a device the server says is gone is unpaired
        UserUtil.updateUserFromUserState(context, user, new JSONObject("{\"userState\":{\"pebbleId\":null}}"), "2015-07-05");
        assertNull(user.getPebbleId());
        // With no motions in that answer, the daily step count keeps the earlier 3500.
        assertEquals(3500, user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount());
    }

    @Test
    public void reloginUsesTheStoredAccountAndSavesTheNewSession() throws Exception {
        // Syncing OpenUDID first gives getOpenUDID a value for constructUser's deviceId to match.
        OpenUDID_manager.sync(context);
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        User user = new User();
        user.setUsername("ann@example.com");
        user.setPassword("secret");
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(prefs, user);

        // constructUser reads the account back from the prefs just written and wraps it under a
        // user key.
        JSONObject body = new JSONObject(HttpRequestUtil.constructUser(prefs, context)).getJSONObject("user");
        assertEquals("ann@example.com", body.getString("username"));
        assertEquals("secret", body.getString("password"));
        assertEquals(OpenUDID_manager.getOpenUDID(), body.getString("deviceId"));

        // Prefs are passed this time, so the new token and expiry are read back from storage and
        // not from the User object.
        UserUtil.updateUser(prefs, user, new JSONObject("{\"userInfo\":{\"userId\":42,\"userAccessToken\":\"fresh\",\"expires\":99}}"));
        User saved = SharedPreferencesUtil.getUserFromSharedPref(prefs);
        assertEquals("fresh", saved.getUserAccessToken());
        assertEquals(99, saved.getExpires());
    }

    @Test
    public void newAccountStartsAFreshStateAndLand() throws Exception {
        SharedPreferences land = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        land.edit().putInt("castle_level", 3).putString("name", "Hill").commit();
        // contructMyLandSave copies each key of the Cocos2dxPrefsFile preferences into the myland
        // object, as the two values below show.
        JSONObject saved = new JSONObject(HttpRequestUtil.contructMyLandSave(context)).getJSONObject("myland");
        assertEquals(3, saved.getInt("castle_level"));
        assertEquals("Hill", saved.getString("name"));

        UserUtil.clearMyLandData(context);
        assertTrue(land.getAll().isEmpty());
        // After clearing, the saved myland object has no keys at all.
        assertEquals(0, new JSONObject(HttpRequestUtil.contructMyLandSave(context)).getJSONObject("myland").length());

        User user = new User();
        UserUtil.initUserState(user);
        ActivityData today = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        assertEquals(0, today.getStepCount());
        // The expected date is computed with the same DateUtil call that initUserState's result is
        // compared against.
        assertEquals(DateUtil.getCurrentDateAsString(), today.getActivityDate());
        assertEquals(0, user.getGemsData().getGems());
    }
}
