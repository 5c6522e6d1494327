/*
 * Checks how server JSON becomes User and Extra objects: a leaderboard array loaded through
 * SocialManager, a partial update merged into a User, and typed reads from an Extra with defaults.
 * Each test builds its input as a JSON literal and asserts only through getters.
 */
package com.briratec.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.briratec.app.manager.SocialManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserJsonTest {

    @Test
    public void leaderboardJsonBecomesUsers() throws Exception {
        SocialManager socialManager = SocialManager.getInstance(RuntimeEnvironment.getApplication());
        User me = new User();
        me.setBriratecUserId(5);
        // Id 5 matches the second entry's userId, so that entry can be shown to resolve to this
        // same object.
        socialManager.setCurrentUser(me);

        socialManager.loadLeaderboardFromJSON(new JSONArray("["
                + "{\"userId\":9,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"steps\":4200,\"lastUpdated\":1436000000,"
                + "\"facebookId\":null,\"extras\":{\"profile_picture_url\":{\"profile_picture_url\":\"http://pic\"}}},"
                + "{\"userId\":5,\"firstName\":\"Me\",\"steps\":1,\"you\":true}]"));

        ArrayList<User> board = socialManager.getAllFriendsOnLeaderBoard(false);
        assertEquals(2, board.size());
        // assertSame, not assertEquals: the userId 5 entry comes back as the current-user object
        // itself, and it is listed first although it is second in the array.
        assertSame(me, board.get(0));
        User ann = board.get(1);
        assertEquals(9, ann.getBriratecUserId());
        assertEquals("Ann", ann.getFirstName());
        assertEquals("Lee", ann.getLastName());
        assertEquals(4200, ann.getSteps());
        assertEquals(4200, socialManager.getSteps(9));
        assertEquals(1436000000L, ann.getLastUpdatedTimeStamp());
        assertNull(ann.getFacebookId());
        // extras nests an object under each name, so the URL sits two levels down, under
        // profile_picture_url inside the extra of that name.
        assertEquals("http://pic", ann.getExtra("profile_picture_url").getString("profile_picture_url", null));
    }

    @Test
    public void updateFromKeepsWhatTheObjectLeavesOut() throws Exception {
        User friend = new User(new JSONObject("{\"userId\":9,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"steps\":10,"
                + "\"friendStatus\":\"PENDING\",\"extras\":{\"a\":{\"x\":\"1\"},\"b\":{\"y\":\"2\"}}}"));
        // The update omits firstName and lastName and carries only extra a; the asserts show
        // omitted fields keep their old values.
        friend.updateFrom(new JSONObject("{\"userId\":9,\"steps\":250,\"friendStatus\":\"ALREADY_FRIENDS\",\"extras\":{\"a\":{\"z\":\"3\"}}}"));

        assertEquals("Ann", friend.getFirstName());
        assertEquals("Lee", friend.getLastName());
        assertEquals(250, friend.getSteps());
        assertEquals("ALREADY_FRIENDS", friend.getFriendStatus());
        // a named extra is replaced whole, others stay
        assertNull(friend.getExtra("a").getString("x", null));
        assertEquals("3", friend.getExtra("a").getString("z", null));
        assertEquals("2", friend.getExtra("b").getString("y", null));
    }

    @Test
    public void extraReadsNumbersFromTextOrFallsBack() throws Exception {
        Extra sonic = new Extra(new JSONObject("{\"earnedPoints\":120,\"ratio\":0.75,\"time\":\"12.9\",\"name\":\"mach\"}"));
        assertEquals(120, sonic.getInt("earnedPoints", 0));
        assertEquals(120L, sonic.getLong("earnedPoints", 0));
        assertEquals(0.75, sonic.getDouble("ratio", 0), 1e-9);
        // time is the text 12.9, and getLong gives 12: numeric text is accepted and its fraction
        // dropped.
        assertEquals(12L, sonic.getLong("time", 0));
        // name holds non-numeric text, so the default -1 comes back, just as for an absent key.
        assertEquals(-1, sonic.getInt("name", -1));
        assertEquals(-1, sonic.getInt("missing", -1));
        assertEquals("fallback", sonic.getString("missing", "fallback"));
    }
}
