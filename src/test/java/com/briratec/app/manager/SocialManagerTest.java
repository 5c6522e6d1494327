/*
 * Each test signs up fresh accounts with a direct HTTP POST to BackendStandIn, then drives
 * SocialManager as one user or the other and reads back its cached friends, leaderboard, chat
 * threads and messages. Every request made through SocialManager or APIAccessUtil is followed by
 * StartedRequests.run() before any result is checked, and SocialManager reports back through the
 * Recorder listener. The search and call helpers go to APIAccessUtil directly and parse the answer
 * themselves, so their results do not pass through SocialManager's caches.
 */
package com.briratec.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.BaseRestService;
import com.rest.StartedRequests;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Friends, leaderboard, chat and profile pictures through SocialManager, the app's REST client
 * and its response parsers, against the backend stand-in. SocialManager is one object for the
 * whole app, so two users take turns in it through setCurrentUser.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test object for every test, so each test starts with fresh counts.
     */
    private final Recorder recorder = new Recorder();
    private SocialManager socialManager;

    @Before
    public void setUp() {
        BackendStandIn.start();
        // Loads the URL map from the backend; signUp and the API calls then resolve their
        // addresses from it. The callback ignores the result.
        RootUrl.getInstance().getRootUrlMapFromServer(context, new User(), true, 1, (c, map) -> { });
        StartedRequests.run();
        // the singleton keeps the first context it got, which an earlier test's application was
        ReflectionHelpers.setStaticField(SocialManager.class, "_instance", null);
        socialManager = SocialManager.getInstance(context);
        // Added after the reset so it is registered on the instance this test uses.
        socialManager.addSocialManagerListener(recorder);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void friendRequestsAreFoundSentAcceptedDeclinedAndUndone() throws Exception {
        User ann = signUp("Ann", "Lee");
        // Appending Ann's new id gives Bob a last name no other account shares, so the search
        // below finds exactly one user.
        User bob = signUp("Bob", "Zed" + ann.getBriratecUserId());
        User cat = signUp("Cat", "Moss");

        // Ann finds Bob by his last name and asks him; the search then shows the request as sent
        List<User> found = search(ann, bob.getLastName().toLowerCase());
        assertEquals(1, found.size());
        assertEquals(bob.getBriratecUserId(), found.get(0).getBriratecUserId());
        assertFalse("PENDING".equals(found.get(0).getFriendStatus()));
        assertEquals(200, call(ann, "addFriend", bob.getBriratecUserId()));
        assertEquals("PENDING", search(ann, bob.getLastName()).get(0).getFriendStatus());
        // Cat's request gives Bob a second pending one, to be declined later.
        assertEquals(200, call(cat, "addFriend", bob.getBriratecUserId()));

        // Bob's leaderboard: both requests first, then Bob himself
        socialManager.setCurrentUser(bob);
        socialManager.loadLeaderboard();
        // Both loads are queued before a single run; the board needs both the friends and the
        // pending requests.
        socialManager.loadPendingFriendRequests();
        StartedRequests.run();
        ArrayList<User> board = socialManager.getAllFriendsOnLeaderBoard(true);
        socialManager.sortFriends(board);
        // After sortFriends the two requestors come before Bob, and the last entry is the very
        // User object passed to setCurrentUser, not a copy.
        assertEquals(3, board.size());
        assertTrue(board.get(0).isRequestor() && board.get(1).isRequestor());
        assertSame(bob, board.get(2));
        assertNotNull(socialManager.getPendingFriendRequestId(ann.getBriratecUserId()));
        // Each of the two loads is expected to report at least one leaderboard update.
        assertTrue(recorder.leaderboardUpdates >= 2);

        // accepting Ann and declining Cat reload the leaderboard and the requests
        socialManager.acceptFriendRequest(ann.getBriratecUserId());
        socialManager.declineFriendRequest(cat.getBriratecUserId());
        StartedRequests.run();
        // ids sorts both lists, so only membership is compared: Cat is gone and Ann has joined.
        assertEquals(ids(bob, ann), ids(socialManager.getAllFriendsOnLeaderBoard(true)));
        assertNull(socialManager.getPendingFriendRequestId(cat.getBriratecUserId()));
        // Seen from Ann's side through the direct search, the accepted request now reads
        // ALREADY_FRIENDS.
        assertEquals("ALREADY_FRIENDS", search(ann, bob.getLastName()).get(0).getFriendStatus());

        // Ann unfriends Bob: he leaves her leaderboard
        socialManager.setCurrentUser(ann);
        // Sent directly through APIAccessUtil, so SocialManager's cache changes only after the
        // loadLeaderboard below.
        assertEquals(200, call(ann, "removeFriend", bob.getBriratecUserId()));
        socialManager.loadLeaderboard();
        StartedRequests.run();
        // Ann's own entry stays, so a user with no friends left still has a list of one.
        assertEquals(ids(ann), ids(socialManager.getAllFriends()));
    }

    @Test
    public void chatStartsAThreadAndCountsOnlyOthersUnreadMessages() throws Exception {
        User ann = signUp("Ann", "Chat");
        User bob = signUp("Bob", "Chat");
        makeFriends(ann, bob);

        // Ann writes to Bob: a new thread, whose message comes back at once
        socialManager.setCurrentUser(ann);
        // The thread id is not known until the answer comes; it reaches the recorder through
        // conversationUpdated.
        socialManager.sendMessageToNewUser(bob.getBriratecUserId(), "hi Bob");
        StartedRequests.run();
        long threadId = recorder.lastConversation;
        assertTrue(threadId > 0);
        // Index 0 holds the newest message, which the reply check below also relies on.
        assertEquals("hi Bob", socialManager.getChatMessages(threadId).getJSONObject(0).getString("text"));

        // Bob: one unread thread from Ann; reading it and replying
        socialManager.setCurrentUser(bob);
        socialManager.loadChatThreads();
        StartedRequests.run();
        // The unread count arrives through chatThreadsUpdated, not as a return value.
        assertEquals(1, recorder.lastUnreadCount);
        ChatThreadsAdapter.ChatThread thread = socialManager.getChatThreadFromUserId(ann.getBriratecUserId());
        assertEquals(threadId, thread.getChatThreadId());
        assertEquals(ann.getBriratecUserId(), thread.getFromUserId());
        assertEquals("hi Bob", thread.getText());
        socialManager.loadChatMessages(threadId);
        StartedRequests.run();
        assertEquals(1, socialManager.getChatMessages(threadId).length());
        socialManager.sendMessageToExistingThread(threadId, "hi Ann");
        StartedRequests.run();
        JSONArray messages = socialManager.getChatMessages(threadId);
        assertEquals(2, messages.length());
        // The reply sits at index 0, ahead of Ann's first message, so messages are kept newest
        // first.
        assertEquals("hi Ann", messages.getJSONObject(0).getString("text"));

        // Ann has Bob's reply unread; for Bob his own unread reply does not count
        socialManager.setCurrentUser(ann);
        socialManager.loadChatThreads();
        StartedRequests.run();
        assertEquals(1, recorder.lastUnreadCount);
        assertEquals(1, socialManager.getUnreadMessagesCount());
        socialManager.setCurrentUser(bob);
        socialManager.loadChatThreads();
        StartedRequests.run();
        // Bob's thread with Ann is still flagged unread below, yet the count is 0: a thread whose
        // unread message is the current user's own does not count.
        assertEquals(0, recorder.lastUnreadCount);
        assertTrue(socialManager.getChatThreadFromUserId(ann.getBriratecUserId()).isUnread());

        // a thread read here stays read until a newer message comes
        socialManager.setCurrentUser(ann);
        // markRead changes only the cached thread; the reload that follows must keep it read for
        // the count to be 0.
        socialManager.getChatThreadFromUserId(bob.getBriratecUserId()).markRead();
        socialManager.loadChatThreads();
        StartedRequests.run();
        assertEquals(0, recorder.lastUnreadCount);
        socialManager.setCurrentUser(bob);
        // There is no run between this send and Ann's reload, so the single run below must carry
        // out both for the count to return to 1.
        socialManager.sendMessageToExistingThread(threadId, "still there?");
        socialManager.setCurrentUser(ann);
        socialManager.loadChatThreads();
        StartedRequests.run();
        assertEquals(1, recorder.lastUnreadCount);
    }

    @Test
    public void savedProfilePictureIsStoredAndReachesFriends() throws Exception {
        User ann = signUp("Ann", "Photo");
        User bob = signUp("Bob", "Photo");
        makeFriends(ann, bob);
        // Ann is stored in the user preferences so that saving the picture can put its URL into
        // the stored user, where the test reads it back.
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        SharedPreferencesUtil.putUserIntoSharedPref(prefs, ann);

        // An 8 by 8 bitmap; the width check at the end shows the picture fetched on Bob's side is
        // this one.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        socialManager.setCurrentUser(ann);
        socialManager.saveProfilePicToServer(picture);
        StartedRequests.run();
        String url = SharedPreferencesUtil.getUserFromSharedPref(prefs).getExtra("profile_picture_url")
                .getString("profile_picture_url", null);
        assertNotNull(url);
        // Saving also places the picture in the shared photo library under Ann's id.
        assertNotNull(ProfilePhotoLibrary.getInstance().getProfilePhoto(ann.getBriratecUserId()));

        // Bob's friends list carries the address; his app loads the picture from it
        ProfilePhotoLibrary.getInstance().setProfilePhoto(ann.getBriratecUserId(), null);
        socialManager.setCurrentUser(bob);
        socialManager.loadFriends();
        StartedRequests.run();
        assertTrue(recorder.friendsUpdates > 0);
        assertEquals(url, socialManager.getFriend(ann.getBriratecUserId()).getExtra("profile_picture_url")
                .getString("profile_picture_url", null));
        assertEquals(8, ProfilePhotoLibrary.getInstance().getProfilePhoto(ann.getBriratecUserId()).getWidth());
    }

    /** Sends a friend request from a to b, which b accepts. */
    private void makeFriends(User a, User b) throws Exception {
        assertEquals(200, call(a, "addFriend", b.getBriratecUserId()));
        // Leaves b as the current user; callers set the user they need afterwards.
        socialManager.setCurrentUser(b);
        socialManager.loadPendingFriendRequests();
        StartedRequests.run();
        socialManager.acceptFriendRequest(a.getBriratecUserId());
        StartedRequests.run();
    }

    /** Runs the app's friend search for the user; returns what the parser made of the answer. */
    private List<User> search(User user, String term) {
        final ArrayList<User> results = new ArrayList<User>();
        // The receiver parses a valid answer into results, which are filled only when the queued
        // request is run below.
        APIAccessUtil.searchForFriends(context, user, term, new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                assertEquals(200, resultCode);
                try {
                    APIResponseParser.handleSearchFriendsResult(context, BaseRestService.getResponseStringFromBundle(resultData),
                            results, ProfilePhotoLibrary.getInstance());
                } catch (Exception e) {
                    // Wrapped so a parse failure fails the test instead of being lost inside the
                    // callback.
                    throw new AssertionError(e);
                }
            }
        });
        StartedRequests.run();
        return results;
    }

    /** Sends addFriend or removeFriend for the user; returns the answer's status. */
    private int call(User user, String what, long otherId) {
        // A one-element array lets the anonymous receiver write the status. It stays 0 if no valid
        // answer arrives, which fails the caller's 200 check.
        final int[] status = new int[1];
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                status[0] = resultCode;
            }
        };
        if (what.equals("addFriend")) {
            APIAccessUtil.addFriend(context, user, otherId, receiver);
        } else {
            APIAccessUtil.removeFriend(context, user, otherId, receiver);
        }
        StartedRequests.run();
        return status[0];
    }

    /** Creates an account on the stand-in; returns it signed in. */
    private User signUp(String firstName, String lastName) throws Exception {
        // A random username lets every call register a new account.
        JSONObject body = new JSONObject().put("user", new JSONObject()
                .put("username", UUID.randomUUID() + "@example.invalid").put("password", "pw")
                .put("firstName", firstName).put("lastName", lastName));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_REGISTER)).openConnection();
        // With output enabled, HttpURLConnection sends the body as a POST.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        JSONObject userInfo = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("userInfo");
        in.close();

        // Only the id, token and expiry come from the answer; the names are copied from the
        // arguments.
        User user = new User();
        user.setBriratecUserId(userInfo.getLong("userId"));
        user.setUserAccessToken(userInfo.getString("userAccessToken"));
        user.setExpires(userInfo.getLong("expires"));
        user.setFirstName(firstName);
        user.setLastName(lastName);
        return user;
    }

    private static List<Long> ids(User... users) {
        List<Long> ids = new ArrayList<Long>();
        for (User user : users) {
            ids.add(user.getBriratecUserId());
        }
        // Sorted so the tests compare which users are present regardless of order; duplicates are
        // kept.
        java.util.Collections.sort(ids);
        return ids;
    }

    private static List<Long> ids(List<User> users) {
        return ids(users.toArray(new User[0]));
    }

    private static final class Recorder implements SocialManager.SocialManagerListener {
        int leaderboardUpdates;
        int friendsUpdates;
        /**
         * Starts at -1 so a test can tell a missing chatThreadsUpdated call from a count of 0.
         */
        int lastUnreadCount = -1;
        long lastConversation;

        @Override
        public void leaderboardUpdated() {
            leaderboardUpdates++;
        }

        @Override
        public void friendsUpdated() {
            friendsUpdates++;
        }

        @Override
        public void chatThreadsUpdated(int unreadCount) {
            lastUnreadCount = unreadCount;
        }

        @Override
        public void conversationUpdated(long chatThreadId) {
            lastConversation = chatThreadId;
        }
    }
}
