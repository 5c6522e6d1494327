/*
 * Keeps one shared, in-memory copy of the signed-in user's social data: leaderboard, friends,
 * pending friend requests, chat threads and chat messages. Each load or send method builds a
 * result receiver, hands it to APIAccessUtil to send the request, and the receiver's callback
 * passes the 200 response to an APIResponseParser method that fills the matching collection here.
 * The registered listeners list goes to those parsers along with the data. The current user must
 * be set with setCurrentUser before loadAll or any request, because every call reads me. Per-kind
 * loading flags make a repeat call do nothing while the earlier request's callback has not run.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.StriivRestService;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.model.Extra;
import com.briratec.app.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager {

    private final String TAG = "TAG_SocialManager";

    private final ProfilePhotoLibrary photoLibrary;

    /**
     * Per-user visibility used by isAllowed; a user with no entry counts as ALLOWED, so only users
     * marked HIDDEN are filtered out.
     */
    private enum UserStatus {
        ALLOWED,
        HIDDEN
    }

    /**
     * Each flag is set once a request is dispatched and cleared at the end of its callback,
     * whatever the status code, so a second load of the same kind is dropped until then.
     */
    private boolean loadingLeaderboard = false;
    private boolean loadingPendingFriends = false;
    private boolean loadingFriends = false;
    private boolean loadingChatThreads = false;
    private boolean loadingChatMessages = false;

    private final Context context;

    private final LongSparseArray<UserStatus> userStatusMap;

    /**
     * Created on the thread that builds the singleton and passed to every result receiver this
     * class creates.
     */
    private final Handler handler = new Handler();

    /**
     * Keyed by user id; LongSparseArray keeps keys sorted ascending, so index loops over it run in
     * user-id order, not rank order.
     */
    private final LongSparseArray<User> leaderboardFriends;

    private final LongSparseArray<User> friends;

    /**
     * Request ids are not stored in the users; callers fill pendingFriendRequestIds by user id
     * through addPendingFriendRequest.
     */
    private final ArrayList<User> pendingFriends;
    private final LongSparseArray<Long> pendingFriendRequestIds;

    private final LongSparseArray<ChatThreadsAdapter.ChatThread> chatThreads;
    /**
     * Holds thread ids in display order, while chatThreads holds the threads by id; getChatThreads
     * joins the two.
     */
    private final ArrayList<Long> chatThreadsOrder;

    /**
     * Thread id to that thread's messages as a JSON array, filled by the message parsers.
     */
    private final LongSparseArray<JSONArray> conversations;

    private User me;

    private ArrayList<SocialManagerListener> listeners;

    private static SocialManager _instance;


    private SocialManager(Context context) {
        this.context = context;

        this.photoLibrary = ProfilePhotoLibrary.getInstance();

        this.userStatusMap = new LongSparseArray<UserStatus>();
        this.leaderboardFriends = new LongSparseArray<User>();
        this.friends = new LongSparseArray<User>();
        this.pendingFriends = new ArrayList<User>();
        this.pendingFriendRequestIds = new LongSparseArray<Long>();
        this.chatThreads = new LongSparseArray<ChatThreadsAdapter.ChatThread>();
        this.chatThreadsOrder = new ArrayList<Long>();
        this.conversations = new LongSparseArray<JSONArray>();

        this.listeners = new ArrayList<SocialManagerListener>();
    }

    /**
     * The first caller's context is kept for the life of the singleton; contexts passed on later
     * calls are ignored.
     */
    public static SocialManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SocialManager(context);
        }
        return _instance;
    }

    public void setCurrentUser(User user) {
        this.me = user;
    }

    public User getCurrentUser() {
        return me;
    }

    /**
     * loadMyProfilePicture dereferences me, so setCurrentUser must come first. The status map is
     * filled before any request goes out, and each load after it is skipped if its own request is
     * still in flight.
     */
    public void loadAll() {
        loadMyProfilePicture();
        loadUserStatusMap();
        loadLeaderboard();
        loadPendingFriendRequests();
        loadFriends();
        loadChatThreads();
    }


    public Bitmap getProfilePhoto(long userId) {
        return photoLibrary.getProfilePhoto(userId);
    }

    public User getFriend(long userId) {
        return friends.get(userId);
    }

    /**
     * Pending requests come first, followed by leaderboard users in ascending user-id order; the
     * result is unsorted, so callers pass it to sortFriends for ranking.
     */
    public ArrayList<User> getAllFriendsOnLeaderBoard(boolean includePending) {

        ArrayList<User> allFriends = new ArrayList<User>();
        if (includePending) {
            for (User pendingFriend : pendingFriends) {
                allFriends.add(pendingFriend);
            }
        }

        Long key;
        for (int i = 0; i < leaderboardFriends.size(); i++) {
            key = leaderboardFriends.keyAt(i);
            allFriends.add(leaderboardFriends.get(key));
        }

        return allFriends;
    }

    /**
     * Built only from leaderboardFriends; the friends map filled by loadFriends and the pending
     * list are not included.
     */
    public ArrayList<User> getAllFriends() {

        ArrayList<User> allFriends = new ArrayList<User>(leaderboardFriends.size());

        Long key;
        for (int i = 0; i < leaderboardFriends.size(); i++) {
            key = leaderboardFriends.keyAt(i);
            allFriends.add(leaderboardFriends.get(key));
        }

        return allFriends;
    }

    /**
     * Walks chatThreadsOrder so the array follows that order; an id in the order list with no
     * thread in chatThreads yields a null slot.
     */
    public ChatThreadsAdapter.ChatThread[] getChatThreads() {

        ChatThreadsAdapter.ChatThread[] returnedChatThreads = new ChatThreadsAdapter.ChatThread[chatThreadsOrder.size()];

        for (int i=0; i<returnedChatThreads.length; i++) {
            returnedChatThreads[i] = chatThreads.get(chatThreadsOrder.get(i));
        }

        return returnedChatThreads;
    }

    /**
     * Counts chatThreads entries, which can differ from the length getChatThreads returns if the
     * two collections fall out of step.
     */
    public int getChatThreadCount() {
        return chatThreads.size();
    }

    /**
     * A thread counts only when it is unread and its last sender is not me, so the user's own
     * unanswered messages are excluded; me must be set.
     */
    public int getUnreadMessagesCount() {
        int count = 0;
        for (int i=0; i<chatThreads.size(); i++) {
            ChatThreadsAdapter.ChatThread chatThread = chatThreads.get(chatThreads.keyAt(i));
            if (chatThread.isUnread() && chatThread.getFromUserId() != me.getBriratecUserId()) {
                count++;
            }
        }
        return count;
    }


    /**
     * Requestors sort ahead of non-requestors, then higher step counts come first. Example:
     * non-requestors with 500 and 300 steps compare as -1, so 500 precedes 300; equal counts
     * return 0 and Collections.sort is stable, so ties keep their input order.
     */
    public void sortFriends(ArrayList<User> allFriends) {

        if (allFriends == null) return;

        Collections.sort(allFriends, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                if (lhs.isRequestor() != rhs.isRequestor()) {
                    return rhs.isRequestor() ? 1 : -1;
                }
                if (lhs.getSteps() >= rhs.getSteps()) {
                    return lhs.getSteps() > rhs.getSteps() ? -1 : 0;
                } else {
                    return 1;
                }
            }
        });
    }

    /**
     * Reads only the leaderboard, returning 0 both for a user with no steps and for an id not on
     * it.
     */
    public int getSteps(long userId) {
        User friend = leaderboardFriends.get(userId);
        return friend != null ? friend.getSteps() : 0;
    }

    /**
     * The list is recreated if null; nothing blocks duplicates, so a listener added twice is
     * called twice by loadLeaderboardFromJSON.
     */
    public void addSocialManagerListener(SocialManagerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<SocialManagerListener>();
        }
        listeners.add(listener);
    }



    /**
     * A single hard-coded id is marked HIDDEN; isAllowed then drops that user when
     * loadLeaderboardFromJSON rebuilds the leaderboard.
     */
    private void loadUserStatusMap() {
        userStatusMap.put(145704L, UserStatus.HIDDEN);
    }

    /**
     * The response is parsed straight into leaderboardFriends together with me and the listeners;
     * parse errors are reported to Crashlytics rather than thrown, and other status codes are only
     * logged.
     */
    public void loadLeaderboard() {

        if (!loadingLeaderboard) {

            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {

                    String response = BaseRestService.getResponseStringFromBundle(resultData);

                    switch (resultCode) {
                        case 200:
                            try {
                                Log.i(TAG, "leaderboard response = " + response);
                                APIResponseParser.parseLeaderBoardResponse(response, leaderboardFriends, me, listeners);
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "status code in leaderboard response:" + resultCode);
                            break;
                    }

                    loadingLeaderboard = false;
                }
            };

            // The flag is raised after dispatch; the callback clears it once the response has been
            // handled, reopening the guard.
            APIAccessUtil.loadLeaderBoard(context, me, resultReceiver);
            loadingLeaderboard = true;
            Log.i(TAG, "sent leaderboard request");
        }
    }

    /**
     * Same guarded pattern as loadLeaderboard, but the parser fills pendingFriends and also gets
     * the context and photo library.
     */
    public void loadPendingFriendRequests() {

        if (!loadingPendingFriends) {

            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {

                    String response = BaseRestService.getResponseStringFromBundle(resultData);

                    switch (resultCode) {
                        case 200:
                            try {
                                APIResponseParser.parsePendingFriendRequestResponse(context, response, pendingFriends, listeners, photoLibrary);
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load pending friend requests, http code:" + resultCode);
                            break;
                    }

                    loadingPendingFriends = false;
                }
            };

            APIAccessUtil.loadPendingFriendRequests(context, me, resultReceiver);
            loadingPendingFriends = true;
            Log.i(TAG, "sent pending invitation request");
        }
    }

    /**
     * Returns null when no request id was recorded for that user, so callers must check before
     * unboxing.
     */
    public Long getPendingFriendRequestId(Long userId) {
        return pendingFriendRequestIds.get(userId);
    }

    public void clearPendingFriendRequestIds() {
        pendingFriendRequestIds.clear();
    }

    public void addPendingFriendRequest(Long userId, Long friendRequestId) {
        pendingFriendRequestIds.put(userId, friendRequestId);
    }

    /**
     * Has no in-flight guard. On 200 it reloads both the leaderboard and pending requests so the
     * declined user drops from both lists; either reload is skipped if one of that kind is already
     * running.
     */
    public void declineFriendRequest(long userId) {

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        loadLeaderboard();
                        loadPendingFriendRequests();
                        break;
                    default:
                        Log.e(TAG, "invitation decline request failed with code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.declineFriendRequest(context, me, resultReceiver, userId);
        Log.i(TAG, "declining friend request for " + userId);
    }

    /**
     * Mirrors declineFriendRequest: on 200 it refreshes the leaderboard and pending lists so the
     * accepted user moves from pending to the leaderboard.
     */
    public void acceptFriendRequest(long userId) {

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        loadLeaderboard();
                        loadPendingFriendRequests();
                        break;
                    default:
                        Log.e(TAG, "invitation accept request failed with code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.acceptFriendRequest(context, me, resultReceiver, userId);
        Log.i(TAG, "accepting friend request for "+userId);
    }

    /**
     * Fills the friends map read by getFriend, separate from leaderboardFriends, using the same
     * one-request-at-a-time flag pattern.
     */
    public void loadFriends() {

        if (!loadingFriends) {
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {

                    String response = BaseRestService.getResponseStringFromBundle(resultData);

                    switch (resultCode) {
                        case 200:
                            try {
                                APIResponseParser.parseLoadFriendsResponse(context, response, friends, listeners, photoLibrary);
                            } catch (JSONException e) {
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load friends, http code:" + resultCode);
                            break;
                    }

                    loadingFriends = false;
                }
            };

            APIAccessUtil.loadFriends(context, me, resultReceiver);
            loadingFriends = true;
            Log.i(TAG, "sent friends request");
        }
    }

    /**
     * The parser gets both chatThreadsOrder and chatThreads together with me, keeping the ordered
     * id list and the id map filled from the same response.
     */
    public void loadChatThreads() {

        if (!loadingChatThreads) {
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {

                    switch (resultCode) {
                        case 200:
                            // The body is read only on 200; on a parse failure the raw response is
                            // logged with the exception to help diagnose it.
                            String response = BaseRestService.getResponseStringFromBundle(resultData);
                            try {
                                APIResponseParser.parseChatThreadsResponse(response, chatThreadsOrder, me, chatThreads, listeners);
                            } catch (JSONException e) {
                                Log.e(TAG, "exception parsing response:" + response, e);
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load chat threads, http code:" + resultCode);
                            break;
                    }

                    loadingChatThreads = false;
                }
            };

            APIAccessUtil.loadChatThreads(context, me, resultReceiver);
            loadingChatThreads = true;
            Log.i(TAG, "sent messageBoard request");
        }
    }

    /**
     * Only threads with exactly two participants are checked, so group threads are never returned;
     * the first match in ascending thread-id order wins, and null means no one-to-one thread with
     * that user exists.
     */
    public ChatThreadsAdapter.ChatThread getChatThreadFromUserId(long userId) {

        long[] userIdsForThread;
        for (int i=0; i<chatThreads.size(); i++) {

            userIdsForThread = chatThreads.valueAt(i).getUserIds();

            if (userIdsForThread.length == 2) {
                for (long userIdForThread : userIdsForThread) {
                    if (userIdForThread == userId) {
                        return chatThreads.valueAt(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The thread id is captured by the callback so the parsed messages are stored in conversations
     * under the thread that was requested.
     */
    public void loadChatMessages(final long chatThreadId) {

        if (!loadingChatMessages) {

            loadingChatMessages = true;

            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {

                    switch (resultCode) {
                        case 200:
                            String response = BaseRestService.getResponseStringFromBundle(resultData);
                            try {
                                APIResponseParser.parseChatMessagesResponse(response, chatThreadId, conversations, listeners);
                            } catch (JSONException e) {
                                Log.e(TAG, "problem parsing chat messages", e);
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "failure to load chat messages, http code:" + resultCode);
                            break;
                    }
                }
            };

            APIAccessUtil.loadChatMessages(context, me, resultReceiver, chatThreadId);
            loadingChatMessages = false;
        }
    }

    /**
     * Returns null until loadChatMessages or a send to this thread has stored a message array for
     * it.
     */
    public JSONArray getChatMessages(long chatThreadId) {
        return conversations.get(chatThreadId);
    }

    /**
     * A non-cancelable progress dialog is shown after the request is dispatched and dismissed in
     * the callback whatever the status code, blocking the screen while the new thread is created.
     */
    public void sendMessageToNewUser(final long recipientId, String message) throws JSONException {

        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(context);
        progressDialog.setCancelable(false);

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case 200:
                        String response = StriivRestService.getResponseStringFromBundle(resultData);
                        try {
                            // The parser returns the server's new thread id; the thread is then
                            // added locally with me as sender and appended to the end of
                            // chatThreadsOrder, so it shows last until the next loadChatThreads.
                            long chatThreadId = APIResponseParser.parseNewUserMessageResponse(response, conversations, listeners);
                            // LongSparseArray.append still places the key correctly when it is not
                            // larger than the existing keys.
                            chatThreads.append(chatThreadId, new ChatThreadsAdapter.ChatThread(me.getBriratecUserId(), recipientId, chatThreadId));
                            chatThreadsOrder.add(chatThreadId);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send message to new user, http code:" + resultCode);
                        break;
                }
                progressDialog.dismiss();
            }
        };

        APIAccessUtil.sendMessageToNewUser(context, me, resultReceiver, recipientId, message);
        progressDialog.show();
    }

    /**
     * The response is parsed as a message list for threadId, so conversations gets that thread's
     * messages after the send; no dialog or loading flag is used here.
     */
    public void sendMessageToExistingThread(final long threadId, String message) throws JSONException {

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case 200:
                        String response = StriivRestService.getResponseStringFromBundle(resultData);
                        try {
                            APIResponseParser.parseChatMessagesResponse(response, threadId, conversations, listeners);
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send message to existing thread, http code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.sendMessageToExistingThread(context, me, resultReceiver, threadId, message);
    }

    /**
     * Rebuilds the leaderboard from scratch: the map is cleared first, so users missing from the
     * new array disappear. Example: with entries for users 7 and 9 where 9 is HIDDEN, only 7
     * remains after the call. Every listener's leaderboardUpdated runs after the rebuild.
     */
    public void loadLeaderboardFromJSON(JSONArray leaderboard) throws JSONException {

        Log.i(TAG, "loading leaderboard from JSON");

        leaderboardFriends.clear();

        for (int i = 0; i < leaderboard.length(); i++) {
            JSONObject friendJSON = leaderboard.getJSONObject(i);
            User friend = new User(friendJSON);
            if (isAllowed(friend)) {
                // An entry flagged "you" is stored as the existing me object under my id instead
                // of the freshly parsed User, so the current user's record keeps being shared with
                // getCurrentUser.
                if (friendJSON.optBoolean("you", false)) {
                    leaderboardFriends.put(me.getBriratecUserId(), me);
                } else {
                    leaderboardFriends.put(friend.getBriratecUserId(), friend);
                }
            }
        }

        for (SocialManagerListener listener : listeners) {
            listener.leaderboardUpdated();
        }
    }

    /**
     * A null status, meaning no entry, counts as allowed; only HIDDEN blocks.
     */
    private boolean isAllowed(User user) {
        UserStatus status = userStatusMap.get(user.getBriratecUserId());
        return status == null || status == UserStatus.ALLOWED;
    }

    /**
     * On 200 the parser may return a URL; when it does, the photo is loaded into the photo library
     * under my id so getProfilePhoto reflects the upload. A parse failure is logged, and the
     * upload itself still succeeded.
     */
    public void saveProfilePicToServer(Bitmap profilePic) {
        Log.i(TAG, "saving profile pic to server");
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        Log.i(TAG, "successful save of profile pic to server");
                        String response = StriivRestService.getResponseStringFromBundle(resultData);
                        try {
                            String profilePicUrl = APIResponseParser.parseSaveProfilePicToServerResponse(context, response);
                            if (profilePicUrl != null) {
                                ProfilePhotoLibrary.getInstance().loadPhotoFromUrl(context, me.getBriratecUserId(), profilePicUrl);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "saved profile pic, but failed to understand response", e);
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        // The response body is added to the error log so the server's failure
                        // reason is recorded.
                        Log.e(TAG, "failure to save profile pic, http code:" + resultCode + ", " + BaseRestService.getResponseStringFromBundle(resultData));
                        break;
                }
            }
        };
        APIAccessUtil.saveProfilePictureToServer(context, me, resultReceiver, profilePic);
    }

    /**
     * Both the extra and its string use the key "profile_picture_url"; if either is missing
     * nothing is loaded and no error is raised.
     */
    private void loadMyProfilePicture() {
        Extra profilePictureUrlExtra = me.getExtra("profile_picture_url");
        if (profilePictureUrlExtra != null) {
            String profilePictureUrl = profilePictureUrlExtra.getString("profile_picture_url", null);
            if (profilePictureUrl != null) {
                ProfilePhotoLibrary.getInstance().loadPhotoFromUrl(context, me.getBriratecUserId(), profilePictureUrl);
            }
        }
    }


    // listeners are notified from here when API responses update the social data

    public interface SocialManagerListener {

        /**
         * Called by loadLeaderboardFromJSON after each rebuild of the leaderboard map.
         */
        void leaderboardUpdated();

        void friendsUpdated();

        void chatThreadsUpdated(int unreadCount);

        void conversationUpdated(long chatThreadId);
    }
}
