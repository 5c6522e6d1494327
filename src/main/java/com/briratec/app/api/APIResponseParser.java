/*
 * Static entry points for parsing server responses. Each method passes its arguments unchanged to
 * ChartResponseParser or SocialManagerResponsesParser and returns that result, letting any
 * JSONException reach the caller. The two convert methods return their input as is. The
 * collections and listener lists passed in are the caller's own objects, so any change a parser
 * makes to them is visible to the caller afterwards.
 */
package com.briratec.app.api;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * contains the handler method for the server responses
 *
 */
public class APIResponseParser {

	/**
	 * Returns whatever array ChartResponseParser builds from the response, the given activity
	 * data, user and map.
	 */
	public static ActivityData[] parseChartResponses(String newResponse, ActivityData activityData, User user, LongSparseArray<Integer> mapInSeconds)
			throws JSONException {
		return ChartResponseParser.parseChartResponses(newResponse, activityData, user, mapInSeconds);
	}

	/**
	 * Returns the given string unchanged.
	 */
	public static String convertChartResponse(String newResponse) throws JSONException {
		return newResponse;
	}

	/**
	 * Returns the given string unchanged, like convertChartResponse.
	 */
	public static String convertSleepChartResponse(String newResponse) throws JSONException {
		return newResponse;
	}

	/**
	 * The caller's friends map and listener list are handed over as they are.
	 */
	public static void parseLeaderBoardResponse(String response, LongSparseArray<User> friends, User user,
												ArrayList<SocialManager.SocialManagerListener> mSocialManagerListeners)
			throws JSONException {
		SocialManagerResponsesParser.parseLeaderBoardResponse(response, friends, user, mSocialManagerListeners);
	}

	/**
	 * Arguments keep their order apart from the context and photo library, which go first and last
	 * as received.
	 */
	public static void parsePendingFriendRequestResponse(Context context, String responeString, ArrayList<User> friends,
														 ArrayList<SocialManager.SocialManagerListener> mSocialManagerListeners,
														 ProfilePhotoLibrary photoLibrary)
			throws JSONException {
		SocialManagerResponsesParser.parsePendingFriendRequestResponse(context, responeString, friends, mSocialManagerListeners,
				photoLibrary);
	}

	/**
	 * Same argument pattern as the pending request parser, but friends are passed as a map keyed
	 * by long.
	 */
	public static void parseLoadFriendsResponse(Context context, String pendingRequestsResponse, LongSparseArray<User> friendsMap,
												ArrayList<SocialManager.SocialManagerListener> mSocialManagerListeners,
												ProfilePhotoLibrary photoLibrary)
			throws JSONException {
		SocialManagerResponsesParser.parseLoadFriendsResponse(context, pendingRequestsResponse, friendsMap, mSocialManagerListeners,
				photoLibrary);
	}

	/**
	 * The thread order list and thread map are the caller's own objects.
	 */
	public static void parseChatThreadsResponse(String result, ArrayList<Long> chatThreadsOrder, User user,
												LongSparseArray<ChatThreadsAdapter.ChatThread> chatThreads,
												ArrayList<SocialManager.SocialManagerListener> mSocialManagerListeners)
			throws JSONException {
		SocialManagerResponsesParser.parseChatThreadsResponse(result, chatThreadsOrder, user,
				chatThreads, mSocialManagerListeners);
	}

	/**
	 * The thread id is passed along with the map keyed by long that holds message arrays.
	 */
	public static void parseChatMessagesResponse(String result, long chatThreadId, LongSparseArray<JSONArray> chatMessageHashMap,
												 ArrayList<SocialManager.SocialManagerListener> mSocialManagerListeners)
			throws JSONException {
		SocialManagerResponsesParser.parseChatMessagesResponse(result, chatThreadId, chatMessageHashMap, mSocialManagerListeners);
	}

	/**
	 * Returns the long produced by the parser.
	 */
	public static long parseNewUserMessageResponse(String result, LongSparseArray<JSONArray> chatMessageHashMap,
												   ArrayList<SocialManager.SocialManagerListener> mSocialManagerListeners)
			throws JSONException {
		return SocialManagerResponsesParser.parseNewUserMessageResponse(result, chatMessageHashMap, mSocialManagerListeners);
	}

	/**
	 * Returns the string produced by the parser for the profile picture upload response.
	 */
	public static String parseSaveProfilePicToServerResponse(Context context, String result) throws JSONException {
		return SocialManagerResponsesParser.parseSaveProfilePicToServerResponse(context, result);
	}

	/**
	 * The caller's users list and photo library are handed over as they are.
	 */
	public static void handleSearchFriendsResult(Context context, String responseBody, ArrayList<User> users, ProfilePhotoLibrary photoLibrary)
			throws JSONException {
		SocialManagerResponsesParser.handleSearchFriendsResult(context, responseBody, users, photoLibrary);
	}
}
