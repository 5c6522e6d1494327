/*
 * Builds and drives a grid of tiles inside a DraggableTileView. When the activity is created, it
 * reads the saved tile order from the "user" preferences, or uses a default order, then appends
 * every tile type that order lacks, adding each tile whose feature, vendor or peripheral checks
 * pass. BriratecMainActivity then pushes activity data, goals, friends, heart rate, chat counts
 * and device connection events into the public methods. These find tiles either by walking the
 * grid's linked list from firstTile or by looking one up by TileSaveType. A child
 * SleepModeFragment serves as a header whose visibility follows a static connected flag shared by
 * all instances, and onStop saves a rearranged layout to preferences and posts it to the server.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.customviews.scrollheader.BriratecScrollView;
import com.briratec.app.android.features.journal.JournalTile;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.FileManager;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;
import com.briratec.app.tiles.ActivityProgressTile;
import com.briratec.app.tiles.ChatTile;
import com.briratec.app.tiles.CustomerSupportTile;
import com.briratec.app.tiles.DeviceTile;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.app.tiles.HeartrateTile;
import com.briratec.app.tiles.LeaderboardTile;
import com.briratec.app.tiles.MyLandTile;
import com.briratec.app.tiles.StoreTile;
import com.briratec.app.tiles.Tile;
import com.briratec.app.tiles.WalgreensTile;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show a grid layout of tiles
 */
public class TilesFragment extends Fragment implements ProfilePhotoLibrary.ProfilePhotoLibraryListener, AppLinkUtil.AppLinkUtilListener, NeedsScrollListener {

	public static final String FRAGMENT_TAG = "fragment_TILES";

	/**
	 * When true, initTileList ignores the saved configuration and always builds the default order;
	 * with false, the saved order is used whenever one exists.
	 */
	private static final boolean TEST_USE_DEFAULT_TILES = false;

	private DraggableTileView tileGridView;
	/**
	 * Latest data from updateActivityData. It may arrive before the grid exists, in which case
	 * onActivityCreated applies it after building the tiles.
	 */
	private ActivityData currentActivityData;

	/**
	 * Set once initTileList has filled the grid. Until then updateActivityData only stores the
	 * data, since the tiles refreshTiles would update do not exist yet.
	 */
	private boolean initialized;

	/**
	 * Kept for the leaderboard tile. updateFriends only stores the list, and it reaches the tile
	 * on the next refreshTiles.
	 */
	private ArrayList<User> friends;

	/**
	 * Created lazily by setUpSleepFragment and reused afterwards. While it is null, every header
	 * and connection-state call leaves the header alone.
	 */
	private SleepModeFragment sleepModeFragment = null;

	/**
	 * Static, so the last connection state outlives this instance. onResume and
	 * checkPeripheralInfo read it to choose the header state; only onConnected and onDisconnected
	 * change it, and only when the sleep header exists.
	 */
	private static boolean connected = false;

	/**
	 * Mirrors onPause and onResume so onConnected does not turn interactive mode back on while the
	 * fragment is paused.
	 */
	private boolean paused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add this fragment as a listener to get notified when photos are updated
		ProfilePhotoLibrary.getInstance().addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.i(FRAGMENT_TAG, "TileFragment onCreateView");

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.tile_view, container, false);
		tileGridView = (DraggableTileView) v.findViewById(R.id.tileGridView);
		// The launcher lets tiles open other screens, or message the background service, through
		// the hosting activity.
		tileGridView.setFragmentLauncher(new FragmentLauncher());


		// Listen for linked app updates
		AppLinkUtil.setListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.i(FRAGMENT_TAG, "TileFragment onActivityCreated");

		// Fill the tile grid with the correct tiles
		initTileList();

		// Set only after the grid is filled, so from here on updateActivityData refreshes tiles at
		// once.
		initialized = true;

		// Update variables
		((BriratecMainActivity) getActivity()).leaderboardUpdated();
		// Applies data that arrived through updateActivityData before the tiles existed.
		if (currentActivityData != null) {
			refreshTiles(); // Update data in the activity tiles
		}

		// Check peripheral, then update
		checkPeripheralInfo();

		((BriratecMainActivity) getActivity()).makeDeviceStatusRequest();

		// Add the web banner, if the API is high enough
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			WebBannerFragment banner = new WebBannerFragment();
			banner.setScrollListener(this);
			// Uses the activity's platform FragmentManager rather than this fragment's support
			// child manager, and allows state loss so the commit does not throw if state was
			// already saved.
			getActivity().getFragmentManager().beginTransaction().replace(R.id.banner_container, banner).commitAllowingStateLoss();
		}

	}

	/**
	 * If the tile list exists, add tiles, else, create a default tile list
	 */
	private void initTileList() {
		// Get the user preferences
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"user", Context.MODE_PRIVATE);
		// Retrieve the tile list from preferences
		List<TileSaveType> tilesList = null;

		if (!TEST_USE_DEFAULT_TILES) {
			tilesList = SharedPreferencesUtil.getTileConfiguration(prefs);
		}
		// Check that the tile list exists
		if (tilesList == null) {
			// If the tile list is null, create the default list
			Log.i("TILES", "couldn't find tileList, creating default");
			// Marks the layout as changed so onStop saves this default order to preferences and
			// the server.
			tileGridView.setConfigChanged(true);

			tilesList = new ArrayList<TileSaveType>();
			// Create the default list
			tilesList.add(TileSaveType.TILE_CONTENT_STEPS);
			tilesList.add(TileSaveType.TILE_CONTENT_TIME);
			tilesList.add(TileSaveType.TILE_CONTENT_DISTANCE);
			tilesList.add(TileSaveType.TILE_CONTENT_CALORIES);
			tilesList.add(TileSaveType.TILE_CONTENT_LEADERBOARD);
			tilesList.add(TileSaveType.TILE_CONTENT_STAIRS);
			tilesList.add(TileSaveType.TILE_CONTENT_PLAY);
			tilesList.add(TileSaveType.TILE_CONTENT_CHAT);
			tilesList.add(TileSaveType.TILE_CONTENT_SLEEP);
			tilesList.add(TileSaveType.TILE_CONTENT_HEARTRATE);
			tilesList.add(TileSaveType.TILE_CONTENT_STRESS);
			tilesList.add(TileSaveType.TILE_CONTENT_HEALTH_STATUS);
			tilesList.add(TileSaveType.TILE_CONTENT_CUSTOMER_SUPPORT);
			tilesList.add(TileSaveType.TILE_CONTENT_MYLAND);
			tilesList.add(TileSaveType.TILE_CONTENT_JOURNAL_PAIN);
			tilesList.add(TileSaveType.TILE_CONTENT_JOURNAL_ANXIETY);
			tilesList.add(TileSaveType.TILE_CONTENT_JOURNAL_SLEEP_QUALITY);
		}

		TileSaveType[] allTiles = TileSaveType.values();
		// One flag per enum constant, indexed by ordinal, records which types the configuration
		// named.
		boolean[] includedTiles = new boolean[allTiles.length];

		Log.i("TILES", "tileList is of length " + tilesList.size());

		// Continue to fill the grid from the tile grid from the tile list
		for (TileSaveType tileType : tilesList) {
			try {
				// A type listed twice is added twice; the flag only keeps the second loop from
				// appending it again.
				includedTiles[tileType.ordinal()] = true;
				addTileFromTileType(tileType);
			} catch (IndexOutOfBoundsException e) {
				Log.e(FRAGMENT_TAG, e.getMessage(), e);
			}
		}

		// Iterate through all available tiles to see if any were missing in the configuration
		for (int i = 0; i < includedTiles.length; i++) {
			// Any type the configuration lacks is appended after it in enum order. A saved list of
			// STEPS then CHAT yields those two, followed by every other type from the first
			// constant on. The default list has no vendor or store entries, so they arrive here.
			// Each type still passes through addTileFromTileType, so gated tiles may still be left
			// out.
			if(!includedTiles[i]) {
				addTileFromTileType(allTiles[i]);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		((BriratecMainActivity) getActivity()).enableInteractiveMode(true);
		paused = false;

		// The static flag carries the header state from the last connection event, even across
		// instances.
		if (connected) {
			hideHeader();
		} else {
			showHeader();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		((BriratecMainActivity) getActivity()).enableInteractiveMode(false);
		paused = true;
	}

	@Override
	public void onDestroy() {
		// Pairs with the addListener call in onCreate.
		ProfilePhotoLibrary.getInstance().removeListener(this);
		super.onDestroy();
		// The activity adds this same instance again when the user comes back to it, but the
		// support library keeps its destroyed child manager, where setUpSleepFragment's
		// transaction would throw; a fresh one is made on the next getChildFragmentManager.
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Update the data for all of the relevant tiles
	 * @param ad The updated activity data
	 */
	public void updateActivityData(ActivityData ad) {
		currentActivityData = ad;
		if (initialized) {
			refreshTiles(); // Update tile data now
		}
	}

	/**
	 * Updated the leaderboard data
	 * @param friends A list of the friends
	 */
	public void updateFriends(ArrayList<User> friends) {
		this.friends = friends;
	}

	public void refreshTiles() {
		ActivityData ad = currentActivityData;

		// Tiles form a singly linked list from firstTile through next. Each kind of tile is
		// updated from its own source, and other kinds are left alone.
		Tile currTile = tileGridView.firstTile;
		while (currTile != null) {
			if (currTile instanceof ActivityProgressTile) {
				// Skips activity tiles when detached, since the current user comes from the
				// activity.
				if (getActivity() != null) {
					((ActivityProgressTile) currTile).updateProgress(ad, ((BriratecMainActivity)getActivity()).getCurrentUser());
				}
			} else if (currTile instanceof LeaderboardTile) {
                ((LeaderboardTile) currTile).updateFriends(friends);
            } else if (currTile instanceof WalgreensTile) {
                ((WalgreensTile) currTile).setPoints(ad);
			} else if (currTile instanceof ChatTile) {
				((ChatTile) currTile).setNewMessagesAmount(SocialManager.getInstance(getActivity()).getUnreadMessagesCount());
			}
			currTile = currTile.next;
		}
	}

	public void updateGoals(Bundle goalBundle) {
		// Goals come from the bundle keys below; a missing key yields 0 through Bundle's defaults.
		Tile currTile = tileGridView.firstTile;

		while (currTile != null) {
			if (currTile instanceof ActivityProgressTile) {

				switch (((ActivityProgressTile) currTile).getActivity()) {
					case STEP:
						((ActivityProgressTile)currTile).setGoal(goalBundle.getLong("tile_goal_steps"));
						break;
					case CALORIE:
						((ActivityProgressTile)currTile).setGoal(goalBundle.getDouble("tile_goal_calories"));
						break;
					case DISTANCE:
						goalBundle.getDouble("tile_goal_distance");
						// The distance goal comes from the user's converted goal rather than the
						// bundle. It is left unchanged when the user or profile is missing.
						User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
						if (user != null && user.getProfile() != null) {
							((ActivityProgressTile) currTile).setGoal(user.getConvertedGoalDistance());
						}

						break;
					case ACTIVITY_MINUTES:
						((ActivityProgressTile)currTile).setGoal(goalBundle.getDouble("tile_goal_time"));
						break;
					// The bundle holds minutes and the tile takes hours, as in
					// addTileFromTileType.
					case SLEEP:
						((ActivityProgressTile) currTile).setGoal(goalBundle.getDouble("tile_goal_sleep") / 60.0);
						break;
					case STAIR:
						((ActivityProgressTile)currTile).setGoal(goalBundle.getLong("tile_goal_stairs"));
						break;
					default:
						break;
				}
			}
			currTile = currTile.next;
		}
	}

	/**
	 * Add a tile, given its type
	 * @param tileType the enum corresponding to the desired tile
	 */
	private void addTileFromTileType(TileSaveType tileType) {
		// Get the current logged in user
		User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
		// Each case builds and adds at most one tile. A tile tied to a feature, vendor or
		// peripheral ability is silently skipped when its check fails, so the grid can hold fewer
		// tiles than the configuration lists.
		switch (tileType) {
			case TILE_CONTENT_STEPS:
				ActivityProgressTile stepTile = new ActivityProgressTile(getActivity(), null);
				stepTile.setActivity(Goal.Category.STEP, user);
				stepTile.setGoal(user.getGoalSteps());
				stepTile.setContentDescription(getString(R.string.step_tile_cont_desc));
				tileGridView.addTile(stepTile);
				break;
			case TILE_CONTENT_STAIRS:
				// Stairs need a paired peripheral whose id reports stair counting.
				if (PeripheralUtil.hasStairCountingAbilities(user.getPebbleId())) {
					ActivityProgressTile stairTile = new ActivityProgressTile(getActivity(), null);
					stairTile.setActivity(Goal.Category.STAIR, user);
					stairTile.setGoal(user.getGoalStairs());
					stairTile.setContentDescription(getString(R.string.stair_tile_cont_desc));
					tileGridView.addTile(stairTile);
				}
				break;
			case TILE_CONTENT_TIME:
				ActivityProgressTile timeTile = new ActivityProgressTile(getActivity(), null);
				timeTile.setActivity(Goal.Category.ACTIVITY_MINUTES, user);
				timeTile.setGoal(user.getGoalMinutes());
				timeTile.setContentDescription(getString(R.string.activity_minutes_cont_desc));
				tileGridView.addTile(timeTile);
				break;
			case TILE_CONTENT_DISTANCE:
				ActivityProgressTile distanceTile = new ActivityProgressTile(getActivity(), null);
				distanceTile.setActivity(Goal.Category.DISTANCE, user);
				distanceTile.setGoal(user.getConvertedGoalDistance());
				distanceTile.setContentDescription(getString(R.string.distance_tile_cont_desc));
				tileGridView.addTile(distanceTile);
				break;
			case TILE_CONTENT_CALORIES:
				ActivityProgressTile calorieTile = new ActivityProgressTile(getActivity(), null);
				calorieTile.setActivity(Goal.Category.CALORIE, user);
				calorieTile.setGoal(user.getGoalCalories());
				calorieTile.setContentDescription(getString(R.string.calorie_tile_cont_desc));
				tileGridView.addTile(calorieTile);
				break;
			case TILE_CONTENT_SLEEP:
				// Needs both a paired peripheral and one that counts sleep.
				if (user.hasPebbleId()) {
					if (PeripheralUtil.hasSleepCountingAbilities(user.getPebbleId())) {
						ActivityProgressTile sleepTile = new ActivityProgressTile(getActivity(), null);
						sleepTile.setActivity(Goal.Category.SLEEP, user);
						// The sleep goal is kept in minutes and the tile takes hours, so a goal of 450
						// becomes 7.5.
						sleepTile.setGoal(user.getGoalSleep() / 60.0);
						sleepTile.setContentDescription(getString(R.string.sleep_tile_cont_desc));
						tileGridView.addTile(sleepTile);
					}
				}
				break;

			case TILE_CONTENT_LEADERBOARD:
				if (EnabledFeaturesUtil.Feature.LEADERBOARD_TILE.isEnabled()) {
					Tile friendsTile = new LeaderboardTile(getActivity(), null);
					friendsTile.setContentDescription(getString(R.string.friends_tile_cont_desc));
					tileGridView.addTile(friendsTile);
				}
				break;
			case TILE_CONTENT_PLAY:
				// The device tile appears only for a user with a paired peripheral, so every
				// method that looks up TILE_CONTENT_PLAY checks for null.
				if (((BriratecMainActivity) getActivity()).getCurrentUser().hasPebbleId()) {
					Tile play = new DeviceTile(getActivity(), null);
					play.setContentDescription(getString(R.string.device_tile_cont_desc));
					tileGridView.addTile(play);
				}
				break;

			case TILE_CONTENT_CHAT:
				if (EnabledFeaturesUtil.Feature.CHAT_TILE.isEnabled()) {
					ChatTile chatTile = new ChatTile(getActivity(), null);
					chatTile.setNewMessagesAmount(SocialManager.getInstance(getActivity()).getUnreadMessagesCount());
					chatTile.setContentDescription(getString(R.string.chat_tile_cont_desc));
					tileGridView.addTile(chatTile);
				}
				break;

			case TILE_CONTENT_MYLAND:
				if (EnabledFeaturesUtil.Feature.MYLAND.isEnabled()) {
				    MyLandTile myLandTile = new MyLandTile(getActivity(), null);
					myLandTile.setContentDescription(getString(R.string.myland_tile_cont_desc));
					tileGridView.addTile(myLandTile);
				}
				break;

			case TILE_CONTENT_WALGREENS:

				if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS){
					WalgreensTile walgreensTile = new WalgreensTile(getActivity(), null);
					walgreensTile.setContentDescription(getString(R.string.walgreens_tile_cont_desc));
					tileGridView.addTile(walgreensTile);
					// Applies the current link state at once; onLinkedAppsLoaded applies it again
					// once linked apps load.
					updateWalgreensStatus(AppLinkUtil.isLinkedToWalgreens());
				}
				break;


			case TILE_CONTENT_STORE:

				if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS){
					// The store tile is left out for the SH05_YF device type and added for every
					// other.
					switch (EnabledFeaturesUtil.getDeviceType()) {
						case SH05_YF:
							break;
						default:
							StoreTile storeTile = new StoreTile(getActivity(), null);
							storeTile.setContentDescription(getString(R.string.walgreens_store_cont_desc	));
							tileGridView.addTile(storeTile);
					}
				}
				break;
			case TILE_CONTENT_HEARTRATE:
                if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
                    HeartrateTile heartrateTile = new HeartrateTile(getActivity(), null);
                    heartrateTile.setContentDescription(getString(R.string.heartrate_tile_cont_desc));
                    tileGridView.addTile(heartrateTile);
                }
				break;

			case TILE_CONTENT_CUSTOMER_SUPPORT:
                if (EnabledFeaturesUtil.Feature.SUPPORT_TILE.isEnabled()) {
                    tileGridView.addTile(new CustomerSupportTile(getActivity()));
                }
				break;

			case TILE_CONTENT_JOURNAL_PAIN:
                if (EnabledFeaturesUtil.Feature.PAIN_JOURNAL.isEnabled()) {
                    tileGridView.addTile(new JournalTile(getActivity(), JournalType.PAIN,
                            ((BriratecMainActivity) getActivity()).getJournalManager(), user));
                }
				break;

			case TILE_CONTENT_JOURNAL_ANXIETY:
                if (EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL.isEnabled()) {
                    tileGridView.addTile(new JournalTile(getActivity(), JournalType.ANXIETY,
                            ((BriratecMainActivity) getActivity()).getJournalManager(), user));
                }
				break;

			case TILE_CONTENT_JOURNAL_SLEEP_QUALITY:
                if (EnabledFeaturesUtil.Feature.SLEEP_JOURNAL.isEnabled()) {
                    tileGridView.addTile(new JournalTile(getActivity(), JournalType.SLEEP,
                            ((BriratecMainActivity) getActivity()).getJournalManager(), user));
                }
				break;
			default:
				Log.i("TILES", "Unknown tile in tile configuration");
				break;
		}
	}

	public void updateHeartRateValue(long date, int heartRateValue) {
		// Nothing happens when the heart rate tile was not added, for instance with the feature
		// disabled.
		HeartrateTile heartrateTile = (HeartrateTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_HEARTRATE);
		if (heartrateTile != null) {
			heartrateTile.updateHeartRateData(date, heartRateValue);
		}
	}

	/**
	 * Update the unread message count on the chat tile
	 * @param unreadCount The current count for unread messages
	 */
	public void updateUnreadChatCount(int unreadCount) {
		ChatTile chatTile = (ChatTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_CHAT);
		if (chatTile != null)
			chatTile.setNewMessagesAmount(unreadCount);
	}

	public void updateWalgreensStatus(boolean linked) {
		WalgreensTile walgreensTile = (WalgreensTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_WALGREENS);
		if (walgreensTile != null) {
			// Linked maps to the SYNCED category and unlinked to UNSYNCED; nothing happens when
			// the tile is absent.
			if (linked) {
				walgreensTile.changeCatagory(WalgreensTile.Category.SYNCED);
			} else {
				walgreensTile.changeCatagory(WalgreensTile.Category.UNSYNCED);
			}
		}
	}

	public void onDeviceStatusResponse(Bundle bundle) {

		DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
		// Defaults to not connected when the key is absent; battery_level and last_sync likewise
		// fall back to 0.
		boolean connected = bundle.getBoolean("connection_status", false);

		if (deviceTile != null) {
			deviceTile.setBatteryPercent(bundle.getInt("battery_level"));
			deviceTile.setConnected(connected);
			deviceTile.setSynced(bundle.getLong("last_sync"));
		}

	}

	public void updateBatteryPercent(int percent) {
		DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
		if (deviceTile != null) {
			deviceTile.setBatteryPercent(percent);
		}
	}

	@Override
	public void onPhotosUpdated() {
		Tile currTile = tileGridView.firstTile;
		while (currTile != null) {
			// Only leaderboard tiles reload their images when profile photos change.
			if (currTile instanceof LeaderboardTile) {
				((LeaderboardTile)currTile).refreshImages();
			}
			currTile = currTile.next;

		}
	}

	/**
	 * Check the paired peripheral and set up the sleep header and device tile
	 */
	private void checkPeripheralInfo() {
		// The sleep header, device icon and update check are set up only from API 18 on; on older
		// releases none of them is set up here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			User user = (((BriratecMainActivity) getActivity())).getCurrentUser();
			if (user.hasPebbleId()) {
				setUpSleepFragment();

				if (TilesFragment.connected) {
					hideHeader();
				} else {
					showHeader();
				}

				// Swaps the device tile's icon to match the paired peripheral's name.
				tileGridView.updateDevice(PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId()));
				// Starts a background check whose result reaches the device tile later, through
				// setUpdateAvailable.
				checkUpdateStatus(user.getPebbleId());

			} else {
				hideHeader();
			}
		}
	}



	/**
	 * Changes the drawable of the DeviceTile to the current Device
	 */
	public void updateDevice() {
		if (getActivity() != null) {
			User user = (((BriratecMainActivity) getActivity())).getCurrentUser();
			if (user != null) {
				PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId());
				tileGridView.updateDevice(device);
			} else {
				// Logged rather than thrown, so a missing user only leaves the device icon
				// unchanged.
				Crashlytics.getInstance().core.logException(new IllegalStateException("User was null when trying to update device"));
			}
		}
	}

	private void checkUpdateStatus(final String peripheralName) {

		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {


				// This runs off the main thread, so the activity is read once: the fragment may be
				// detached meanwhile.
				Context context = getActivity();
				FileManager fileManager = FileManager.getInstance(context);
				PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(params[0]);

				// Without a file manager or a recognised device, no update is reported.
				if (fileManager != null && device != null) {
					return fileManager.hasNewFile(context.getString(device.getFileNameId()));
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean hasNewFile) {
				// Runs on the main thread, so it may touch the device tile.
				setUpdateAvailable(hasNewFile);
			}

		}.execute(peripheralName);

	}

	public void setUpdateAvailable(boolean available) {

		DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
		if (deviceTile != null) {
			deviceTile.setHasUpdate(available);
		}

	}

	private void setUpSleepFragment() {

		// Only the first call builds the fragment; bundle_allow_sleep records whether the
		// peripheral counts sleep.
		if (sleepModeFragment == null) {
			User user = (((BriratecMainActivity)getActivity())).getCurrentUser();
			Bundle arguments = new Bundle();
			arguments.putBoolean("bundle_allow_sleep", PeripheralUtil.hasSleepCountingAbilities(user.getPebbleId()));
			sleepModeFragment = new SleepModeFragment();
			sleepModeFragment.setArguments(arguments);
		}

		// Each call adds the same instance to the header container, allowing state loss so the
		// commit does not throw if state was already saved.
		getChildFragmentManager().beginTransaction().add(R.id.sleep_header_container, sleepModeFragment).commitAllowingStateLoss();
	}

	private void showHeader() {
		if (sleepModeFragment != null) {
			sleepModeFragment.show();
		}
		// Showing the header also scrolls to the top, while hiding it leaves the scroll position
		// alone.
		scrollUp();
	}

	public void hideHeader() {
		if (sleepModeFragment != null) {
			sleepModeFragment.hide();
		}
	}

	public void onConnected() {
		if (sleepModeFragment != null) {
			sleepModeFragment.showConnected();
			// The flag changes only when the header exists, so without it the stored state stays
			// as it was.
			connected = true;
			hideHeader();
		}

		DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
		if (deviceTile != null) {
			deviceTile.setConnected(true);
		}

		// Interactive mode is re-enabled only while resumed, matching what onResume and onPause
		// do.
		if (getActivity() != null && !paused) {
			(((BriratecMainActivity) getActivity())).enableInteractiveMode(true);
		}
	}

	public void onConnecting() {
		if (sleepModeFragment != null) {
			sleepModeFragment.showConnecting();
		}
	}

	public void onDisconnected() {

		Log.d(FRAGMENT_TAG, "Tiles fragment reports disconnected, setting sleepmode");

		if (sleepModeFragment != null) {
			// Clears the static flag only when the header exists, as onConnected does when setting
			// it.
			connected = false;
			showHeader();
			sleepModeFragment.showTapHere();
		}

		DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
		if (deviceTile != null) {
			deviceTile.setConnected(false);
		}

	}

	public void onSearching() {
		Log.d(FRAGMENT_TAG, "Searching started...");
		if (sleepModeFragment != null) {
			sleepModeFragment.showTapBand();
		}
	}

	/** If the scan stopped because of a normal timeout, just show the Tap here message **/
	public void onScanStopped(boolean timeout) {
		Log.d(FRAGMENT_TAG, "Scan stopped with timeout "+timeout);
		if (sleepModeFragment != null) {
			// A scan that stopped for another reason leaves the header message as it was.
			if (timeout) {
				sleepModeFragment.showTapHere();
			}
		}
	}

	public void onOpStateChange(BriratecOperationStatus status) {
		DeviceTile deviceTile = (DeviceTile) tileGridView.getTileFromType(TileSaveType.TILE_CONTENT_PLAY);
		if (deviceTile != null) {
			deviceTile.setOpStatus(status);
		}
	}

	public void updateCurrentSleepState(boolean on) {
		if (sleepModeFragment != null) {
			sleepModeFragment.setCurrentSleepState(on);
		}
	}

	@Override
	public void onLinkedAppsLoaded() {
		updateWalgreensStatus(AppLinkUtil.isLinkedToWalgreens());
	}

	@Override
	public void onStop() {
		// Saves only when the grid reports a change, before super.onStop, and only while attached,
		// because saving needs the activity.
		if (tileGridView.isConfigChanged()) {
			// Save the changed tile configuration
			if (getActivity() != null) {
				saveTileConfig();
			}

		}
		super.onStop();

	}

	/**
	 * Save the current layout of the tiles
	 */
	private void saveTileConfig() {
		// Stores the layout locally first, so it persists on the device even if the server post
		// fails.
		final SharedPreferences mPrefs = SharedPreferencesUtil.getUserPrefs(getActivity());

		// Save list of enum tile types to prefs
		SharedPreferencesUtil.putTileConfiguration(mPrefs, tileGridView.getListOfTiles());

		// Construct JSON array of the tile types
		JSONArray tileListJson = new JSONArray();
		for (TileSaveType t : tileGridView.getListOfTiles()) {
			// The sbw flavor sends ordinals, which follow the enum's declaration order, so
			// reordering constants changes what is sent. Other flavors send constant names such as
			// TILE_CONTENT_STEPS.
			switch (BuildConfig.FLAVOR) {
				case "sbw":
					// Use ordinal value instead of enum name
					tileListJson.put(t.ordinal());
					break;
				default:
					// Use enum value name
					tileListJson.put(t.name());
					break;
			}

		}


		// Wrap in a JSON object
		JSONObject wrapper = new JSONObject();
		try {
			wrapper.put("tiles_configuration", tileListJson);
		} catch (JSONException e) {
			Log.e("TILES", e.getMessage(), e);
			Crashlytics.getInstance().core.logException(e);
		}
		String tileList = wrapper.toString();

		// The Handler is created on the calling thread here, so results are handled there.
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					case HttpURLConnection.HTTP_OK:
						Log.i("TILES", "tiles configuration persisted");
						// Reset the "config changed" boolean flag for the tile layout
						tileGridView.setConfigChanged(false);
						break;
					default:
						Log.e("TILES", BaseRestService.getResponseStringFromBundle(resultData));
						break;
				}
			}
		};
		APIAccessUtil.postTileConfiguration(getActivity(), ((BriratecMainActivity) getActivity()).getCurrentUser(),
				resultReceiver, tileList);
	}

	/**
	 * Scroll the fragment's scrollview to the top
	 */
	@Override
	public void scrollUp() {
		// Does nothing before the view exists or after it is gone.
		if (getView() != null) {
			final BriratecScrollView scrollView = (BriratecScrollView) getView().findViewById(R.id.scrollingTileView);
			// Posted so the scroll runs after pending layout, rather than against stale sizes.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		}
	}

	/**
	 * Handed to the grid in onCreateView. Callers set the type and bundle, then run it to switch
	 * screens through the hosting activity.
	 */
	public class FragmentLauncher implements Runnable {

		private Bundle bundle;
		private BriratecMainActivity.FragmentType fragmentType;

		@Override
		public void run() {
			// With no type set, running does nothing; the bundle may stay null.
			if (fragmentType != null){
				((BriratecMainActivity) getActivity()).switchToFragment(fragmentType, bundle);

			}
		}

		/**
		 * Forwards straight to the activity's background service, so the fragment must be
		 * attached.
		 */
		public void sendMessage(Message message) {

			((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);

		}

		public void setFragmentType(BriratecMainActivity.FragmentType fragmentType) {
			this.fragmentType = fragmentType;
		}

		public void setBundle(Bundle bundle) {
			this.bundle = bundle;
		}
	}
}
