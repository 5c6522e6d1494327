/*
 * Runs one user through two visits to CCMyLandActivity and checks energy, gems and land against
 * the server. The test signs a user up, loads the URL map into the user preferences and saves an
 * energy state before the activity is built with real services bound. It then checks energy and
 * gem counts, syncs gems and land, and reads them back over HTTP with the user's credentials.
 * Finally it reopens the activity, leaves it without a sync, and checks that a later sync leaves
 * the server's land unchanged. Each step relies on the state the steps before it left.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.SharedPreferencesUtil;
import com.rest.StartedRequests;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CCMyLandActivityTest {

    /**
     * The application context that supplies the user preferences and the game's own preferences
     * file.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The property is set inside the test and would otherwise stay set for later tests running
        // in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void opensWithTheUsersEnergyAndGemsAndSavesTheGemsAndTheLand() throws Exception {
        User user = SignedInUser.signUp(app);
        final SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(app);
        // The callback stores the map as a string in the user preferences, and the run that
        // follows answers the request, so serverAnswer can later look up GET_GEMS and GET_MYLAND.
        RootUrl.getInstance().getRootUrlMapFromServer(app, user, true, 1,
                (c, map) -> SharedPreferencesUtil.putUrlMapIntoSharedPrefs(prefs, map.toString()));
        StartedRequests.run();
        // The device made 540 energy today, 40 of which the game has spent.
        user.getMotionState().getEnergyData().updatePebbleCreatedEnergy(300, 200, 40);
        // The 540 made minus the 40 spent gives the 500 the activity reports once it opens.
        user.getMotionState().getEnergyData().consumeEnergy(40);
        // The user is saved at once, before the activity is built, so it starts from this energy
        // state.
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(prefs, user);

        // This must be set before buildActivity, because the services it binds during setup are
        // what later sync the gems.
        System.setProperty("robolectric.bindRealServices", "true");
        ActivityController<CCMyLandActivity> myLand = Robolectric.buildActivity(CCMyLandActivity.class).setup();
        // Runs the main-looper work posted during setup before the energy is read.
        idle();
        assertEquals(500, CCMyLandActivity.getEnergy());
        // 500 minus 25 gives the 475 checked next, and the idle lets the spend finish first.
        CCMyLandActivity.consumeEnergy(25);
        idle();
        assertEquals(475, CCMyLandActivity.getEnergy());

        // The game asks for the gems: the server's total, none yet.
        CCMyLandActivity.requestGems();
        // The request is started from main-looper work, so the idle comes before the run that
        // answers it.
        idle();
        StartedRequests.run();
        assertEquals(0, CCMyLandActivity.getGems());
        // 0 plus 7 minus 2 gives 5, and the count changes with no idle or request in between.
        CCMyLandActivity.addGems(7);
        CCMyLandActivity.removeGems(2);
        assertEquals(5, CCMyLandActivity.getGems());

        // The game keeps its land in its preferences; leaving, it saves gems and land.
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("land", "{\"trees\":3}").commit();
        // The land was written with commit, which finishes before returning, so syncData can
        // already read it.
        CCMyLandActivity.syncData();
        StartedRequests.run();
        // Gems and land are read back from the server, which shows that the sync reached it.
        assertEquals(5, serverAnswer(user, RootUrlConstants.GET_GEMS).getInt("gems"));
        assertEquals("{\"trees\":3}", serverAnswer(user, RootUrlConstants.GET_MYLAND).getJSONObject("myland").getString("land"));
        // The background service keeps the gems, with nothing left to send.
        assertFalse(SharedPreferencesUtil.getUserFromSharedPref(prefs).getGemsData().needsSync());
        // leaveMyLand finishes the activity, and destroy completes its teardown before the second
        // visit starts.
        CCMyLandActivity.leaveMyLand();
        assertTrue(myLand.get().isFinishing());
        myLand.destroy();

        // Next time the gems come from the server again.
        myLand = Robolectric.buildActivity(CCMyLandActivity.class).setup();
        // The second instance reports 5 gems from the server and still 475 energy, so both
        // outlived the first instance.
        idle();
        CCMyLandActivity.requestGems();
        idle();
        StartedRequests.run();
        assertEquals(5, CCMyLandActivity.getGems());
        assertEquals(475, CCMyLandActivity.getEnergy());

        // Left with back, without a sync: nothing saves the land any more.
        myLand.pause().stop().destroy();
        // The land changes only after the activity is destroyed.
        app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("land", "{\"trees\":4}").commit();
        CCMyLandActivity.syncData();
        // Five minutes of main-looper time runs any delayed work, yet the server still holds the
        // three-tree land saved earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        StartedRequests.run();
        assertEquals("{\"trees\":3}", serverAnswer(user, RootUrlConstants.GET_MYLAND).getJSONObject("myland").getString("land"));
    }

    /**
     * Runs every task that is due on the main looper now; delayed tasks wait.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject serverAnswer(User user, String key) throws Exception {
        // The key is looked up in the URL map loaded at the start of the test, and the user id and
        // access token go in as request headers.
        HttpURLConnection connection = (HttpURLConnection) new URL(RootUrl.getInstance().getUrlFromMap(key)).openConnection();
        connection.setRequestProperty("userId", String.valueOf(user.getBriratecUserId()));
        connection.setRequestProperty("userAccessToken", user.getUserAccessToken());
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        // The body is decoded as UTF-8 and parsed as one JSON object.
        JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        return answer;
    }
}
