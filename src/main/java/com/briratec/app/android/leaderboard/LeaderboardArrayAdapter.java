/*
 * Binds leaderboard rows from a list of users, reusing each row's cached child views through a
 * holder stored as the row's tag. getView picks one of three looks: the current user's row,
 * another user's row, or a friend-request row with accept and decline buttons. The setters for the
 * current user, the request count, the current time and the callback must run before rows are
 * bound. Accepting or declining a request removes it from the shared list, lowers the request
 * count and redraws the list.
 */
package com.briratec.app.android.leaderboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.chat.ChatConversationFragment;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.NumberFormatterUtil;

import java.util.ArrayList;

/**
 * This adapter binds User model data to leaderboard rows. The user holder view
 * changes depending on whether the row is the current user, another user or a
 * pending friend request.
 */
public class LeaderboardArrayAdapter extends ArrayAdapter<User> {

	/**
	 * Receives the user of a tapped row; the row click listener calls it with no null check, so it
	 * must be set before rows are tapped.
	 */
	public interface LeaderboardArrayAdapterCallback {
		void showProfile(User user);
	}

	private LeaderboardArrayAdapterCallback callback;

	/**
	 * The same list handed to the superclass, so removals in the request click handlers change
	 * what the adapter shows.
	 */
	private ArrayList<User> data = null;
	private User me;
	/**
	 * Offsets displayed ranks and is lowered by one on each accepted or declined request.
	 */
	private int pendingRequests;
	private long epochSec = 0; // Keeps track of the current time
	private int layoutResourceId;
	/**
	 * Fetched once in the constructor; when it is null, avatars are left unset.
	 */
	private final ProfilePhotoLibrary photoLibrary;

	public LeaderboardArrayAdapter(Context context, ArrayList<User> data) {
		super(context, R.layout.leaderboard_item, data);
		this.data = data;
		photoLibrary = ProfilePhotoLibrary.getInstance();
	}

	/**
	 * Sets the current time, in epoch seconds, used to format the last update
	 * time of each user.
	 * 
	 * @param epochSec
	 */
	public void setEpochSec(long epochSec) {
		this.epochSec = epochSec;
	}

	// Sets the callback used to show a user's profile
	public void setCallBack(LeaderboardArrayAdapterCallback callback) {
		this.callback = callback;
	}

	// Sets the current user, whose row is shown as "you"
	public void setMe(User user) {
		this.me = user;
	}

	/**
	 * Ranks are computed as position minus this count plus one.
	 */
	public void setPendingRequests(int count) {
		this.pendingRequests = count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Get a reference to a reusable list item using the ViewHolder pattern
		UserHolder uHolder;
		// A null convertView means no recycled row exists, so the layout is inflated and its views
		// are looked up once and cached in a new holder.
		if (row == null) {
			// The cast requires the adapter's context to be an Activity.
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			row = inflater.inflate(R.layout.leaderboard_item, parent, false);

			uHolder = new UserHolder();
			uHolder.youIndicator = row.findViewById(R.id.you_indicator);
			uHolder.rank = (TextView) row.findViewById(R.id.leaderboardRank);
			uHolder.avatar = (ImageView) row
					.findViewById(R.id.leaderboardAvatar);
			uHolder.name = (TextView) row.findViewById(R.id.leaderboardName);
			uHolder.steps = (TextView) row.findViewById(R.id.leaderboardSteps);
			uHolder.lastUpdated = (TextView) row
					.findViewById(R.id.leaderboardLastUpdate);
			uHolder.acceptButton = row.findViewById(R.id.acceptButton);
			uHolder.declineButton = row.findViewById(R.id.declineButton);
			uHolder.countLabel = (TextView) row
					.findViewById(R.id.leaderboardCountLabel);
			uHolder.sentOn = (TextView) row.findViewById(R.id.sentOn);
			uHolder.requestLayout = row.findViewById(R.id.request_layout);
			uHolder.chatBubble = (ImageView) row.findViewById(R.id.chatBubble);

			// Storing the holder lets a recycled row skip the view lookups in the else branch.
			row.setTag(uHolder);
		} else {
			uHolder = (UserHolder) row.getTag();
		}

		// .. then find the apropos data. Then, figure out what data is actually
		// there and display it.
		final User user = data.get(position);

		// Requires setMe to have been called, since the current user's id is read here for every
		// row.
		if (user.getBriratecUserId() == me.getBriratecUserId()) {
			// One specific build flavor hides the "you" indicator and the last-updated text; the
			// same check guards those views throughout.
			if (!"acer".equals(BuildConfig.FLAVOR)) {
				uHolder.youIndicator.setVisibility(View.VISIBLE);
			}
			uHolder.name.setText(R.string.TILES_LEADERBOARD_YOU);
			uHolder.steps.setTextColor(this.getContext().getResources()
					.getColor(R.color.step_count_text));
			uHolder.steps.setText(NumberFormatterUtil
					.formatIntWithCommas(user.getSteps()));

			if (!"acer".equals(BuildConfig.FLAVOR)) {
				uHolder.lastUpdated.setText(R.string.LEADERBOARD_TIME_NOW);
			}

		} else {
			// Hides the indicator pill
			uHolder.youIndicator.setVisibility(View.INVISIBLE);

			uHolder.name.setText(user.getFirstName());
			uHolder.steps.setTextColor(this.getContext().getResources()
					.getColor(R.color.mine_shaft));
			uHolder.steps.setText(NumberFormatterUtil
					.formatIntWithCommas(user.getSteps()));

			// The elapsed time is measured against epochSec, which stays 0 until setEpochSec is
			// called.
			if (!"acer".equals(BuildConfig.FLAVOR)) {
				String formattedTime = DateUtil.timeStringFromTimeStamp(
						getContext(), user.getLastUpdatedTimeStamp(), epochSec);
				uHolder.lastUpdated.setText(formattedTime);
			}

		}
		// Example: with 2 pending requests, position 2 shows rank 1 and position 3 shows rank 2.
		uHolder.rank.setText(String.valueOf(position - pendingRequests + 1));

		if (photoLibrary != null) {
			Bitmap bitmap = photoLibrary.getScaledRoundedProfilePhoto(
					getContext(), user.getBriratecUserId());
			uHolder.avatar.setImageBitmap(bitmap);
		}

		// Rows are recycled, so each branch resets the visibility of every view the other branch
		// changes.
		if (user.isRequestor()) {
			uHolder.rank.setVisibility(View.GONE);
			uHolder.countLabel.setVisibility(View.GONE);
			uHolder.steps.setVisibility(View.GONE);
			uHolder.lastUpdated.setVisibility(View.GONE);
			uHolder.requestLayout.setVisibility(View.VISIBLE);
			if (!"acer".equals(BuildConfig.FLAVOR)) {
				uHolder.sentOn.setVisibility(View.VISIBLE);
			}

			// The position is captured when the row is bound, and the handlers remove that index
			// from the list.
			final int index = position;
			uHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SocialManager.getInstance(getContext())
							.acceptFriendRequest(user.getBriratecUserId());
					data.remove(index);
					pendingRequests--;
					// Redraws all rows, so the remaining ranks use the lowered request count.
					notifyDataSetChanged();
				}
			});

			uHolder.declineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SocialManager.getInstance(getContext())
							.declineFriendRequest(user.getBriratecUserId());
					data.remove(index);
					pendingRequests--;
					notifyDataSetChanged();
				}
			});

		} else {
			if (!"acer".equals(BuildConfig.FLAVOR)) {
				uHolder.lastUpdated.setVisibility(View.VISIBLE);
				uHolder.countLabel.setVisibility(View.VISIBLE);
			}
			uHolder.rank.setVisibility(View.VISIBLE);
			uHolder.steps.setVisibility(View.VISIBLE);
			uHolder.requestLayout.setVisibility(View.GONE);
			uHolder.sentOn.setVisibility(View.GONE);
			uHolder.chatBubble.setVisibility(View.VISIBLE);
		}

		// Set on every bind so a recycled row reports its current user.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.showProfile(user);

			}
		});

		uHolder.chatBubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Bundle b = new Bundle();

				// Look for an existing chat thread with this user:
				ChatThreadsAdapter.ChatThread thread = SocialManager.getInstance(getContext())
						.getChatThreadFromUserId(user.getBriratecUserId());

				// Stays -1 when the user has no existing thread; the bundle then carries the
				// target user id instead of a thread.
				long threadId = -1;
				if (thread != null) {
					threadId = thread.getChatThreadId();
					// chat_thread now contains the chat thread bundle:
					b.putSerializable(ChatConversationFragment.INTENT_CHAT_THREAD, thread);
				} else {
					// Start a new chat thread with this user
					b.putLong(ChatConversationFragment.INTENT_NEW_CHAT_TARGET_ID, user.getBriratecUserId());
				}
				// The thread id is always put, whether or not a thread was found; the switch below
				// requires the context to be a BriratecMainActivity.
				b.putLong(ChatConversationFragment.INTENT_CHAT_THREAD_ID, threadId);
				((BriratecMainActivity) getContext()).switchToFragment(
						BriratecMainActivity.FragmentType.CHAT_CONVERSATION, b);
			}
		});

		return row;
	}

	/**
	 * Caches the row's child views so they are looked up only when a row is first inflated.
	 */
	static class UserHolder {
		View youIndicator;
		TextView rank;
		ImageView avatar;
		TextView name;
		TextView steps;
		TextView lastUpdated;
		View acceptButton;
		View declineButton;
		TextView countLabel;
		TextView sentOn;
		View requestLayout;
		ImageView chatBubble;
	}

}
