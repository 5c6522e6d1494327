/*
 * Shows the friends leaderboard through LeaderboardArrayAdapter, which shares this fragment's
 * friends list. The user comes from the "user" argument, and onActivityCreated wires the header's
 * add-friend button and starts a server load. reloadLeaderboardData copies SocialManager's sorted
 * friends into the shared list, counts pending requests and redraws. updateActivityData also
 * triggers a redraw, as do ProfilePhotoLibrary photo updates, which are heard only between
 * onResume and onPause.
 */
package com.briratec.app.android.leaderboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;

import java.util.ArrayList;

/**
 * The friends screen: pending friend requests on top, then the user and the friends ranked by
 * today's steps. The header's add-friend button opens the find-friends screen.
 */
public class LeaderboardFragment extends Fragment implements LeaderboardArrayAdapter.LeaderboardArrayAdapterCallback,
        ProfilePhotoLibrary.ProfilePhotoLibraryListener {

    /** The rows shown; the adapter removes answered requests from it directly. */
    private final ArrayList<User> friends = new ArrayList<User>();
    private LeaderboardArrayAdapter adapter;
    private User me;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaderboard_listview, container, false);

        // The arguments must hold the user under "user"; it is later compared by id in
        // updateActivityData and showProfile.
        me = (User) getArguments().getSerializable("user");

        // The adapter keeps this same list object, so refreshes change friends in place and never
        // assign a new list.
        adapter = new LeaderboardArrayAdapter(getActivity(), friends);
        adapter.setMe(me);
        adapter.setCallBack(this);
        ((ListView) view.findViewById(R.id.leaderboardPullToRefreshListview)).setAdapter(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The button belongs to the activity's header, so the listener is set once the activity's
        // views exist.
        getActivity().findViewById(BriratecMainActivity.RightButton.ADD_FRIENDS.getViewId())
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.ADD_FRIENDS, null);
                    }
                });

        reloadLeaderboardData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so photo updates redraw the list only while the
        // screen is shown.
        ProfilePhotoLibrary.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProfilePhotoLibrary.getInstance().removeListener(this);
    }

    @Override
    public void onPhotosUpdated() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows what SocialManager holds now; with fromServer it also asks the server for the
     * leaderboard and the pending requests, whose answers call this again through the activity.
     */
    public void reloadLeaderboardData(boolean fromServer) {
        SocialManager socialManager = SocialManager.getInstance(getActivity());
        if (fromServer) {
            socialManager.loadLeaderboard();
            socialManager.loadPendingFriendRequests();
        }

        ArrayList<User> allFriends = socialManager.getAllFriendsOnLeaderBoard(true);
        socialManager.sortFriends(allFriends);
        // Every row whose isRequestor() is true is counted, wherever the sort placed it.
        int pendingRequests = 0;
        for (User friend : allFriends) {
            if (friend.isRequestor()) {
                pendingRequests++;
            }
        }

        // Clearing and refilling the shared list, rather than replacing it, is what lets the
        // adapter see the change on notifyDataSetChanged.
        friends.clear();
        friends.addAll(allFriends);
        adapter.setPendingRequests(pendingRequests);
        // Milliseconds to whole seconds: 1,500 ms becomes 1.
        adapter.setEpochSec(System.currentTimeMillis() / 1000);
        adapter.notifyDataSetChanged();
    }

    /**
     * Today's steps from the device become the user's own leaderboard steps, and the ranking is
     * redone.
     */
    public void updateActivityData(ActivityData activityData) {
        // The step count is written into SocialManager's own user objects, so the reload without a
        // server call picks it up; if no id matches, nothing changes.
        for (User user : SocialManager.getInstance(getActivity()).getAllFriends()) {
            if (user.getBriratecUserId() == me.getBriratecUserId()) {
                user.setSteps(activityData.getStepCount());
            }
        }
        reloadLeaderboardData(false);
    }

    @Override
    public void showProfile(User user) {
        // Both the "isMe" flag and the choice of profile screen come from comparing ids with the
        // user.
        boolean isMe = user.getBriratecUserId() == me.getBriratecUserId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putBoolean("isMe", isMe);
        ((BriratecMainActivity) getActivity()).switchToFragment(
                isMe ? BriratecMainActivity.FragmentType.MY_PROFILE : BriratecMainActivity.FragmentType.USER_PROFILE, bundle);
    }
}
