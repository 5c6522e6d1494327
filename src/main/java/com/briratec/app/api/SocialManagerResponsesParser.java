/*
 * Turns JSON response bodies from the social endpoints into the caller's in-memory collections,
 * then tells the registered listeners. The caller passes in the target collections and the
 * listener list, so the caller owns that state. The leaderboard, pending request, chat thread and
 * search parsers clear or rebuild their target, while the friends parser merges into what is
 * already there. A static table of hidden user ids, chosen by build type, filters users and chat
 * threads out before they are stored. Picture URLs are handed to the photo library for loading,
 * and JSON errors propagate to the caller as JSONException.
 */
package com.briratec.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.Extra;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocialManagerResponsesParser {

    /**
     * Visibility flag per user id. An id with no entry in the table counts as allowed, so only ids
     * that must be hidden need an entry.
     */
    private enum UserStatus {
        ALLOWED, HIDDEN
    }

    /**
     * Keyed by user id and filled once in the static block, with entries chosen by build type.
     * Builds other than debug and release get no entries and hide nobody. parseChatThreadsResponse
     * also looks up chat thread ids in this table.
     */
    private final static LongSparseArray<UserStatus> userStatusMap = new LongSparseArray<UserStatus>();

    static {
        /*
         *  Add in rules here if there are specific users to hide
         */
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            userStatusMap.put(1408L, UserStatus.HIDDEN);
        } else if (BuildConfig.BUILD_TYPE.equals("release")) {
            userStatusMap.put(145704L, UserStatus.HIDDEN);
        }

    }

    /**
     * True unless the user's id maps to HIDDEN; a null lookup, meaning no entry, is treated as
     * allowed.
     */
    private static boolean isAllowed(User u) {
        UserStatus status = userStatusMap.get(u.getBriratecUserId());
        return status == null || status == UserStatus.ALLOWED;

    }

    /**
     * Replaces the leaderboard contents with the allowed entries from the leaderBoard array, keyed
     * by user id. It then fires leaderboardUpdated on every listener, even when the array is
     * empty.
     */
    static void parseLeaderBoardResponse( String responseBody,
                                          LongSparseArray<User> leaderboardFriends,
                                          User me,
                                          ArrayList<SocialManager.SocialManagerListener> listeners) throws JSONException {
        JSONObject responseJSON = null;
        responseJSON = new JSONObject(responseBody);

        JSONArray leaderboardArray = responseJSON.getJSONArray("leaderBoard");
        // Cleared only after the body and the leaderBoard array have been read, so a body without
        // a valid leaderBoard array leaves the previous leaderboard intact.
        leaderboardFriends.clear();

        for (int i = 0; i < leaderboardArray.length(); i++) {
            JSONObject userObject = leaderboardArray.getJSONObject(i);
            User leaderBoardUser = new User(userObject);
            if (isAllowed(leaderBoardUser)) {
                // An entry flagged "you" stores the me object passed by the caller, under me's id,
                // instead of the parsed copy. The hidden check above still uses the parsed copy's
                // id.
                if (userObject.optBoolean("you", false)) {
                    leaderboardFriends.put(me.getBriratecUserId(), me);
                } else {
                    leaderboardFriends.put(leaderBoardUser.getBriratecUserId(), leaderBoardUser);
                }
            }
        }
        //notify this leaderboard is Updated
        for (SocialManager.SocialManagerListener listener : listeners){
            listener.leaderboardUpdated();
        }

    }

    /**
     * Rebuilds the pending request list and SocialManager's requestId table from the result array,
     * marking each allowed user as the requestor. It then asks the photo library to load any
     * picture URLs found, and notifies listeners through leaderboardUpdated.
     */
    static void parsePendingFriendRequestResponse(Context context,
                                             String responseBody,
                                             ArrayList<User> pendingFriendRequests,
                                             ArrayList<SocialManager.SocialManagerListener> listeners,
                                             ProfilePhotoLibrary mPhotoLibrary) throws JSONException {
        JSONObject responseJson;

        responseJson = new JSONObject(responseBody);
        JSONArray friendsArray = responseJson.getJSONArray("result");
        pendingFriendRequests.clear();
        // Cleared together with the list so that both describe the same set of requests.
        SocialManager.getInstance(context).clearPendingFriendRequestIds();

        // Collects id-to-URL pairs for users that carry a profile_picture_url; the map is passed
        // to the library even when it is empty.
        LongSparseArray<String> mTempFriendPicturePaths = new LongSparseArray<String>();
        if (friendsArray.length() > 0) {
            for (int i = 0; i < friendsArray.length(); i++) {
                JSONObject userObject = friendsArray.getJSONObject(i);
                User friend = new User(userObject);

                if (isAllowed(friend)) {
                    friend.setRequestor(true);
                    pendingFriendRequests.add(friend);
                    // requestId is read with getLong, so an entry without it throws JSONException
                    // after the earlier entries have already been added.
                    SocialManager.getInstance(context).addPendingFriendRequest(friend.getBriratecUserId(), userObject.getLong("requestId"));
                    if (userObject.has("profile_picture_url")) {
                        mTempFriendPicturePaths.put(friend.getBriratecUserId(), userObject.getString("profile_picture_url"));
                    }
                }
            }
        }

        mPhotoLibrary.loadPhotosFromUrls(context, mTempFriendPicturePaths);

        //notify this leaderboard is Updated
        for (SocialManager.SocialManagerListener listener : listeners){
            listener.leaderboardUpdated();
        }
    }

    /**
     * Merges the friends array into briratecFriends rather than replacing it. Unknown ids are
     * added, known ones are updated in place, and friends missing from the response stay.
     * Listeners hear friendsUpdated before photos are requested for the whole merged map.
     */
    static void parseLoadFriendsResponse(Context context,
                                         String responseBody,
                                         LongSparseArray<User> briratecFriends,
                                         ArrayList<SocialManager.SocialManagerListener> listeners, ProfilePhotoLibrary mPhotoLibrary) throws JSONException {
        JSONObject responseJson;

        responseJson = new JSONObject(responseBody);
        JSONArray friendsArray = responseJson.getJSONArray("friends");

        for (int i = 0; i < friendsArray.length(); i++) {
            JSONObject userObject = friendsArray.getJSONObject(i);
            User newOrUpdatedFriend = new User(userObject);

            if (isAllowed(newOrUpdatedFriend)) {
                long id = newOrUpdatedFriend.getBriratecUserId();

                User oldUserObject = briratecFriends.get(id);

                // if user doesn't currently exist, add them
                if (oldUserObject == null) {
                    briratecFriends.put(id, newOrUpdatedFriend);
                } else {
                    // Updating the existing object, instead of putting the new one, means any
                    // other holder of that same instance sees the new values.
                    oldUserObject.updateFrom(userObject);
                }
            }
        }

        // Snapshot of every friend in the map, including ones absent from this response, so photos
        // are requested for the full list. Walking the map by keyAt visits ids in ascending order.
        final ArrayList<User> users = new ArrayList<User>(briratecFriends.size());
        for (int i = 0; i < briratecFriends.size(); ++i) {
            final User user = briratecFriends.get(briratecFriends.keyAt(i));
            users.add(user);
        }

        //Notify this friendlist is Updated
        for (SocialManager.SocialManagerListener listener : listeners) {
            listener.friendsUpdated();
        }


        mPhotoLibrary.loadFriendPhotos(context, users);
    }

    /**
     * Rebuilds chatThreads from the message_board array and records thread ids in response order
     * in orderedThreadUserIds. It reports to chatThreadsUpdated the number of kept threads that
     * are unread and were not sent by me.
     */
    static void parseChatThreadsResponse( String responseBody,
                                          ArrayList<Long> orderedThreadUserIds,
                                          User me,
                                          LongSparseArray<ChatThreadsAdapter.ChatThread> chatThreads,
                                          ArrayList<SocialManager.SocialManagerListener> listeners)  throws JSONException {

        JSONObject responseJSON = new JSONObject(responseBody);
        JSONArray allChatJsons = responseJSON.getJSONArray("message_board");
        LongSparseArray<ChatThreadsAdapter.ChatThread> tempChatThreadMap = new LongSparseArray<ChatThreadsAdapter.ChatThread>();
        orderedThreadUserIds.clear();
        int countUnread = 0;

        for (int i = 0; i < allChatJsons.length(); i++) {
            JSONObject chatJson = allChatJsons.getJSONObject(i);
            ChatThreadsAdapter.ChatThread newChatThread = new ChatThreadsAdapter.ChatThread(chatJson);
            long threadId = newChatThread.getChatThreadId();

            // Thread ids are checked against the hidden-user table, so a thread whose id has a
            // HIDDEN entry is left out of both the order list and the map.
            UserStatus status = userStatusMap.get(threadId);

            if (status != null && status != UserStatus.ALLOWED) {
                continue;
            }

            orderedThreadUserIds.add(threadId);

            ChatThreadsAdapter.ChatThread oldChatThread = chatThreads.get(threadId);
            // Keeps whichever copy has the larger time count. For example, a stored thread at 5 is
            // replaced by a new one at 7, while two equal counts keep the stored thread.
            if (oldChatThread == null || oldChatThread.getTimeCount() < newChatThread.getTimeCount()) {
                tempChatThreadMap.put(threadId, newChatThread);

                //Messages sent by me don't count as unread
                countUnread += newChatThread.isUnread() && newChatThread.getFromUserId() != me.getBriratecUserId() ? 1 : 0;
            } else {
                tempChatThreadMap.put(threadId, oldChatThread);
                // The unread rule is applied to whichever copy was kept, so the count matches what
                // ends up in chatThreads.
                countUnread += oldChatThread.isUnread() && oldChatThread.getFromUserId() != me.getBriratecUserId() ? 1 : 0;
            }
        }


        // Clearing and refilling from the temporary map drops threads absent from this response,
        // while keeping the same map object the caller holds.
        chatThreads.clear();

        for ( int i = 0; i < tempChatThreadMap.size(); i++ ){

            long key = tempChatThreadMap.keyAt(i);
            ChatThreadsAdapter.ChatThread chatThread = tempChatThreadMap.get(key);

            chatThreads.put(key,chatThread);
        }

        //notify this chatthreads is Updated
        for (SocialManager.SocialManagerListener listener : listeners){
            listener.chatThreadsUpdated(countUnread);
        }
    }

    /**
     * Stores the messages array whole under userId, replacing any earlier conversation for that
     * id, then notifies listeners with that id.
     */
    static void parseChatMessagesResponse( String responseBody,
                                           final long userId,
                                           LongSparseArray<JSONArray> conversations,
                                           ArrayList<SocialManager.SocialManagerListener> listeners       ) throws JSONException {

        JSONObject responseJSON = new JSONObject(responseBody);
        JSONArray messages = responseJSON.getJSONArray("messages");

        conversations.put(userId, messages);

        //Notify this conversation is Updated
        for (SocialManager.SocialManagerListener listener : listeners){
            listener.conversationUpdated(userId);
        }
    }

    /**
     * Reads chat_thread as the conversation key and delegates to parseChatMessagesResponse, which
     * parses the body again. optLong yields 0 when chat_thread is missing or not numeric, so the
     * messages are then stored under 0.
     */
    static long parseNewUserMessageResponse( String responseBody,
                                             LongSparseArray<JSONArray> conversations,
                                             ArrayList<SocialManager.SocialManagerListener> listeners) throws JSONException{
        JSONObject responseJSON = new JSONObject(responseBody);
        long chatThreadId = responseJSON.optLong("chat_thread");
        parseChatMessagesResponse(responseBody,chatThreadId,conversations,listeners);
        return chatThreadId;
    }

    /**
     * Returns the new profile_picture_url and saves it as an Extra on the user stored in
     * preferences. When the key is absent or JSON null, it returns null without touching
     * preferences.
     */
    static String parseSaveProfilePicToServerResponse( Context mContext, String responseBody ) throws JSONException {
        final String profilePictureUrl;
        JSONObject responseJSON = new JSONObject(responseBody);

        // The isNull check stops a JSON null from being read by getString as text and saved.
        if ( responseJSON.has("profile_picture_url") && !responseJSON.isNull("profile_picture_url") ) {
            SharedPreferences mPrefs = SharedPreferencesUtil.getUserPrefs(mContext);
            User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);

            Extra profilePictureUrlExtra = new Extra();
            profilePictureUrl = responseJSON.getString("profile_picture_url");
            profilePictureUrlExtra.putValue("profile_picture_url", profilePictureUrl);
            user.putExtra("profile_picture_url", profilePictureUrlExtra);
            // Writes the whole user back so that the stored copy carries the new extra.
            SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        } else {
            profilePictureUrl = null;
        }

        return profilePictureUrl;
    }

    /**
     * Replaces the search results with every user in the result array, applying no hidden-user
     * filter. Photo loading is requested only when there is at least one result.
     */
    static void handleSearchFriendsResult( Context context,
                                    String responseBody,
                                    ArrayList<User> searchFriendsResultList,
                                    ProfilePhotoLibrary mPhotoLibrary) throws JSONException {
        JSONObject responseJSON = new JSONObject(responseBody);
        JSONArray resultsArray = responseJSON.getJSONArray("result");
        searchFriendsResultList.clear();

        if (resultsArray != null && resultsArray.length() > 0) {
            LongSparseArray<String> profilePhotoUrlsMap = new LongSparseArray<String>();
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject userObject = resultsArray.getJSONObject(i);
                User searchResultUser = new User(userObject);
                searchFriendsResultList.add(searchResultUser);
                if (userObject.has("profile_picture_url")) {
                    profilePhotoUrlsMap.put(searchResultUser.getBriratecUserId(), userObject.getString("profile_picture_url"));
                }

            }
            mPhotoLibrary.loadPhotosFromUrls(context, profilePhotoUrlsMap);
        }
    }

}
