/*
 * Shows a user's profile in a dialog fragment: the name, the avatar and a list of activity stats
 * that can be switched between personal bests, daily averages and, when the user carries a
 * "thirtyDayAverages" extra, lifetime totals. onCreate takes the fragment arguments,
 * setNewArguments merges later bundles into them, and onCreateView reads the user and the isMe
 * flag from them before building the view. buildListView calls buildEntryLists to fill three entry
 * lists, and one adapter swaps between them as the tab buttons are pressed. For another user who
 * is not a requestor, an unfriend button asks for confirmation and then sends a remove-friend API
 * call. Its result receiver, on HTTP 200, notifies the host listener, dismisses, reloads
 * leaderboard and pending requests and presses back.
 */
package com.briratec.app.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.UserStatsArrayAdapter;
import com.briratec.app.android.adapters.UserStatsArrayAdapter.Entry;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Extra;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class UserProfileFragment extends DialogFragment implements UpdatableFragment {

    private static final String TAG = "fragment_USER_PROFILE";
    public static final String FRAGMENT_TAG = "fragment_USER_PROFILE";

    /**
     * Implemented by the host activity; onAttach stores it, and the successful unfriend result
     * calls it.
     */
    public interface UserProfileFragmentOnCompleteListener {
        public void onCompleteWithUnfriend();
    }

    /**
     * Both are replaced from the arguments bundle in onCreateView, so values given through setUser
     * last only until the view is built.
     */
    private User user;
    private boolean isMe;
    private UserProfileFragmentOnCompleteListener listener;

    /**
     * Rebuilt by buildEntryLists on every onCreateView and shared with the adapter; lifetimeTotals
     * stays null when the user has no "thirtyDayAverages" extra.
     */
    private ArrayList<UserStatsArrayAdapter.Entry> personalBests;
    private ArrayList<UserStatsArrayAdapter.Entry> dailyAverages;
    private ArrayList<UserStatsArrayAdapter.Entry> lifetimeTotals;

    /**
     * Taken from getArguments in onCreate and updated by setNewArguments; it must hold "user" and
     * "isMe" by the time onCreateView runs.
     */
    private Bundle arguments;

    /**
     * onCreateView overwrites both fields from the arguments bundle, so this setting does not
     * survive view creation.
     */
    public void setUser(User u, boolean isMe) {
        this.user = u;
        this.isMe = isMe;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Ensure that the given activity can provide the expected interfaces
        try {
            // When the host does not implement the interface, the exception is logged and reported
            // and listener stays null, so a successful unfriend skips the callback.
            this.listener = (UserProfileFragmentOnCompleteListener) activity;
        } catch(ClassCastException cce) {
            Log.e(TAG, "Exception in onAttach()", cce);
            Crashlytics.getInstance().core.logException(cce);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = this.getArguments();
    }

    @Override
    public void setNewArguments(Bundle arguments) {
        // Keys in the new bundle replace same-named keys in the held one and other keys are kept;
        // with nothing held yet the new bundle is used as is, and a null bundle changes nothing.
        // The change shows only on the next onCreateView.
        if (this.arguments != null && arguments != null) {
            this.arguments.putAll(arguments);
        } else if (arguments != null) {
            this.arguments = arguments;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an activity there is no view; getString and the fragment manager both need it.
        if (getActivity() == null) {
            return null;
        }

        final View view = inflater.inflate(R.layout.user_profile_view, container, false);

        //Load the arguments
        // arguments is assumed to be non-null and to hold a serialized User. Otherwise the lines
        // below fail with a null dereference.
        this.user = (User) arguments.getSerializable("user");
        this.isMe = arguments.getBoolean("isMe");

        TextView name = (TextView) view.findViewById(R.id.profileName);
        // For another user, a last name of "Smith" is shown as "S"; an empty last name is kept
        // empty, so substring is never called on it.
        String lastName = user.getLastName();
        // For other users only the first letter of the last name is shown, when there is one.
        if (!isMe && lastName.length() > 0) {
            lastName = lastName.substring(0,1);
        }
        name.setText(String.format(getString(R.string.whole_name_concatenation), user.getFirstName(), lastName));
        Log.i("INFO", "showing profile for " + name.getText() + " " + user.getBriratecUserId());

        // The avatar is a fragment declared in the layout, so it exists only after the inflate
        // above; this support library adds such a fragment to the activity's fragment manager.
        final UserAvatarFragment avatarFragment = (UserAvatarFragment) getFragmentManager().findFragmentById(R.id.profileAvatar);
        // The avatar is looked up by the user's id, so it shows this user's photo and not the
        // signed-in user's.
        avatarFragment.setPhotoForId(user.getBriratecUserId());

        // On the viewer's own profile neither the unfriend button nor the avatar lock is set up.
        if (!isMe) {
            // show the remove button if not me and not a requester
            if (!user.isRequestor()) {
                ImageButton unfriendButton = (ImageButton) view.findViewById(R.id.profileUnfriendButton);
                unfriendButton.setVisibility(View.VISIBLE);
                unfriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "showing profile for " + user.getBriratecUserId());

                        // The unfriend request is sent only from the confirm dialog's positive
                        // button, never straight from the profile button.
                        final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                        dialog.setOptionalMode();
                        dialog.setMessage(R.string.FRIENDS_UNFRIEND_MESSAGE, user.getFirstName());
                        dialog.setPositiveButton(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The request is sent before the dialog closes; its result arrives
                                // later through the receiver built in unfriendRequest.
                                unfriendRequest(user.getBriratecUserId());
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
            }
            // another user's avatar cannot be changed from here
            avatarFragment.setNotChangeable();
        }

        buildListView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the avatar goes with this view, so the next inflate can declare it again
        Fragment avatarFragment = getFragmentManager().findFragmentById(R.id.profileAvatar);
        // The avatar may already be gone from the manager, so the removal is skipped then;
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where commit would throw.
        if (avatarFragment != null) {
            getFragmentManager().beginTransaction().remove(avatarFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to every child fragment, as the fragment framework does not pass
        // them on here; getFragments can return null when there are no children.
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (null != fragments) {
            for (Fragment f : fragments) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Personal bests start selected, matching the adapter's first list; each button selects
     * itself, clears the other two and points the adapter at its list.
     */
    private void buildListView(View rootView) {
        buildEntryLists();

        ListView lv = (ListView) rootView.findViewById(R.id.profileStats);
        // The same adapter instance is kept for all three lists; only its backing list changes on
        // each tab press.
        final UserStatsArrayAdapter adapt = new UserStatsArrayAdapter(personalBests);

        final View personalBestButton = rootView.findViewById(R.id.personal_best);
        final View dailyAverageButton = rootView.findViewById(R.id.daily_average);
        final View lifeTimeTotalButton = rootView.findViewById(R.id.lifetime_total);

        personalBestButton.setSelected(true);
        personalBestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalBestButton.setSelected(true);
                dailyAverageButton.setSelected(false);
                lifeTimeTotalButton.setSelected(false);
                adapt.setArrayList(personalBests);
            }
        });

        dailyAverageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personalBestButton.setSelected(false);
                dailyAverageButton.setSelected(true);
                lifeTimeTotalButton.setSelected(false);
                adapt.setArrayList(dailyAverages);
            }
        });

        // The lifetime button is only made visible and given a click handler when lifetime totals
        // exist.
        if (lifetimeTotals != null) {
            lifeTimeTotalButton.setVisibility(View.VISIBLE);
            lifeTimeTotalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    personalBestButton.setSelected(false);
                    dailyAverageButton.setSelected(false);
                    lifeTimeTotalButton.setSelected(true);
                    adapt.setArrayList(lifetimeTotals);
                }
            });
        }

        lv.setAdapter(adapt);
    }

    /**
     * Fills personalBests and dailyAverages always, and lifetimeTotals or null, from the current
     * user field.
     */
    private void buildEntryLists() {
        //Make personal bests and daily averages list.
        //Get motionstate data
        ActivityData personalBestData;
        ActivityData dailyAverageData;
        // With no motion state both data objects are null, and makeActivityDataList then builds
        // its entries from an empty ActivityData.
        if (user.getMotionState() != null) {
            personalBestData = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
            dailyAverageData = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
        } else {
            personalBestData = null;
            dailyAverageData = null;
        }
        personalBests = makeActivityDataList(personalBestData);
        dailyAverages = makeActivityDataList(dailyAverageData);

        //For life time totals, look for thirtyDayAverages extra
        Extra lifeTimeTotalsExtra = user.getExtra("thirtyDayAverages");
        if (null != lifeTimeTotalsExtra) {
            // Four entries are built in order: steps, calories, distance and minutes, each read
            // with 0 passed as the fallback for its key.
            lifetimeTotals = new ArrayList<UserStatsArrayAdapter.Entry>();

            lifetimeTotals.add(new Entry(R.string.steps, String.valueOf(lifeTimeTotalsExtra.getInt("steps", 0)), R.drawable.foot_icon));
            lifetimeTotals.add(new Entry(R.string.calories, String.valueOf(lifeTimeTotalsExtra.getInt("calories", 0)), R.drawable.calorie_icon));
            double distance = lifeTimeTotalsExtra.getDouble("distance", 0);
            // Units 0 means metric and any other value imperial; the distance is truncated, so
            // 12.9 shows as 12.
            if (user.getProfile().getUnits() == 0) {
                lifetimeTotals.add(new Entry(R.string.TILES_DISTANCE_METRIC_TITLE, String.valueOf((int) distance), R.drawable.distance_icon));
            } else {
                lifetimeTotals.add(new Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, String.valueOf((int) WeightsAndMeasuresUtil.convertToImperialMiles(distance)), R.drawable.distance_icon));
            }
            // The "time" value is shown as it is stored, with no conversion to minutes.
            lifetimeTotals.add(new Entry(R.string.minutes, String.valueOf(lifeTimeTotalsExtra.getLong("time", 0)), R.drawable.minutes_icon));
        } else {
            lifetimeTotals = null;
        }
    }

    /**
     * A null data argument is replaced by a new ActivityData, so the list always gets its entries.
     */
    private ArrayList<Entry> makeActivityDataList(ActivityData data) {

        ArrayList<Entry> list = new ArrayList<UserStatsArrayAdapter.Entry>();

        if(data == null) {
            data = new ActivityData();
        }

        // the company this build is made for decides the layout of the stats
        switch (BuildConfig.FLAVOR) {
            case "acer":
                list.add(new Entry(R.string.daily_steps, String.valueOf(data.getStepCount()), R.drawable.ic_color_steps, NumberFormatterUtil.formatIntWithCommas((int) user.getGoalSteps()), R.color.acer_steps_progress_text, R.color.steps_start));
                // Calories and distance are only listed on the viewer's own profile; other users
                // see steps and minutes only.
                if(isMe) {
                    list.add(new Entry(R.string.calories, NumberFormatterUtil.getOneDecimalPlaceString(data.getCalories()), R.drawable.ic_color_calories, NumberFormatterUtil.formatIntWithCommas((int) user.getGoalCalories()), R.color.acer_calories_progress_text, R.color.acer_calories_goal_text));
                    if (user.getProfile().getUnits() == 0) {
                        list.add(new Entry(R.string.TILES_DISTANCE_METRIC_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(data.getDistance()), R.drawable.ic_color_distance, NumberFormatterUtil.formatIntWithCommas((int) user.getGoalDistance()), R.color.acer_distance_progress_text, R.color.acer_distance_goal_text));
                    } else {
                        list.add(new Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(WeightsAndMeasuresUtil.convertToImperialMiles(data.getDistance())), R.drawable.ic_color_distance, NumberFormatterUtil.formatIntWithCommas((int) user.getConvertedGoalDistance()), R.color.acer_distance_progress_text, R.color.acer_distance_goal_text));
                    }
                }
                //goal is actually hours and minutes, so need that as well
                int hours = (int) (user.getGoalMinutes() / 60.);
                int minutes = (int) (user.getGoalMinutes() % 60);
                // The cast binds before the division, so the seconds are truncated to int and then
                // integer-divided: 150 seconds shows as 2 minutes.
                list.add(new Entry(R.string.minutes, String.valueOf((int) data.getActivitySeconds() / 60), R.drawable.ic_color_activity, String.format(getActivity().getResources().getString(R.string.sleep_goal_format), hours, minutes), R.color.acer_minutes_progress_text, R.color.acer_minutes_goal_text));
                break;
            default:
                list.add(new Entry(R.string.steps, String.valueOf(data.getStepCount()), R.drawable.foot_icon));
                // The stairs entry appears only when the user's device id is one that counts
                // stairs.
                if (PeripheralUtil.hasStairCountingAbilities(user.getPebbleId())) {
                    list.add(new Entry(R.string.stairs, String.valueOf(data.getStairCount()), R.drawable.stairs_icon));
                }
                if(isMe) {
                    list.add(new Entry(R.string.calories, NumberFormatterUtil.getOneDecimalPlaceString(data.getCalories()), R.drawable.calorie_icon));
                    if (user.getProfile().getUnits() == 0) {
                        list.add(new Entry(R.string.TILES_DISTANCE_METRIC_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(data.getDistance()), R.drawable.distance_icon));
                    } else {
                        list.add(new Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(WeightsAndMeasuresUtil.convertToImperialMiles(data.getDistance())), R.drawable.distance_icon));
                    }
                }
                list.add(new Entry(R.string.minutes, String.valueOf((int) data.getActivitySeconds() / 60), R.drawable.minutes_icon));
        }
        return list;
    }

    /**
     * Sends the remove-friend call for the signed-in user and handles its result; the receiver's
     * Handler is created here, so results are delivered on this thread's looper.
     */
    private void unfriendRequest(long friendId) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // The body is read before the switch so the success log can include it.
                String responseBody = BaseRestService.getResponseStringFromBundle(resultData);

                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        Log.i("INFO", "unfriend succeeded" + responseBody);
                        if (listener != null) {
                            listener.onCompleteWithUnfriend();
                        }

                        // Dismissal happens before the social reloads; when the activity is
                        // already gone the reloads and back press are skipped.
                        dismiss();
                        if (getActivity() != null) {
                            SocialManager.getInstance(getActivity()).loadLeaderboard();
                            SocialManager.getInstance(getActivity()).loadPendingFriendRequests();

                            // remove this fragment from the screen
                            BriratecMainActivity ma = (BriratecMainActivity) getActivity();
                            // The cast assumes the host is BriratecMainActivity.
                            ma.pressBackButton();
                        }
                        break;
                    default:
                        // Any other status is only logged; the profile stays open and the listener
                        // is not called.
                        Log.e(TAG, "failure to unfriend, http code:" + resultCode);
                        break;
                }
            }
        };

        // Call the API to remove friend
        APIAccessUtil.removeFriend(getActivity(), ((BriratecMainActivity) getActivity()).getCurrentUser(), friendId, resultReceiver);
    }
}
