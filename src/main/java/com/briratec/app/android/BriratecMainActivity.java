/*
 * Hosts the app's main screen: it checks agreements and the signed-in user, loads the server URL
 * map, then starts and binds the background service and shows the home screen inside a
 * sliding-menu layout. Navigation goes through switchToFragment, which keeps its own FragmentStack
 * of FragmentRecords and mirrors the top record into the content frame with replace transactions
 * tagged by FragmentType. Messages from the bound service arrive through mMessenger's SafeHandler
 * in handleMessage, which finds live screens by tag and forwards data only to those present.
 * Requests to the service go out through sendMessageToBackgroundService, which drops them while no
 * service messenger is connected. A separate binding to the in-app billing service pages through
 * owned purchases and sends receipts for the current user.
 */
package com.briratec.app.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rest.BaseRestService;
import com.rest.GaeApi;
import com.rest.InternalStorageUtil;
import com.briratec.app.android.agreements.AgreementsActivity;
import com.briratec.app.android.alarm.AlarmSetFragment;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.alarm.AlarmsListFragment;
import com.briratec.app.android.alertmessages.AlertMessageUtil;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.chat.ChatConversationFragment;
import com.briratec.app.android.chat.ChatNewFragment;
import com.briratec.app.android.chat.ChatThreadsFragment;
import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.android.datastructures.AgreementLevel;
import com.briratec.app.android.dialogs.FirmwareUpdateDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.features.journal.JournalEditFragment;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.journal.JournalManagerInstance;
import com.briratec.app.android.features.settings.AppSettingsFragment;
import com.briratec.app.android.features.settings.GeneralNotificationSettingsFragment;
import com.briratec.app.android.features.settings.GoalSettingsFragment;
import com.briratec.app.android.features.settings.UserSettingsFragment;
import com.briratec.app.android.fragments.AddFriendsFragment;
import com.briratec.app.android.fragments.AppGalleryFragment;
import com.briratec.app.android.fragments.AppLinkFragment;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.android.fragments.DeviceDebugInfoFragment;
import com.briratec.app.android.fragments.DeviceOptionsFragment;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.fragments.BriratecNavigationFragment;
import com.briratec.app.android.fragments.BriratecWebViewFragment;
import com.briratec.app.android.fragments.TestFragment;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.fragments.TipsFragment;
import com.briratec.app.android.fragments.TutorialFragment;
import com.briratec.app.android.fragments.TutorialVideoFragment;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.android.fragments.UserProfileFragment;
import com.briratec.app.android.fragments.WalgreensFragment;
import com.briratec.app.android.handler.SafeHandler;
import com.briratec.app.android.handler.SafeHandlerListener;
import com.briratec.app.android.leaderboard.LeaderboardFragment;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.pairing.PairingErrors;
import com.briratec.app.android.pairing.PairingFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.MobihelpConstants;
import com.briratec.app.feedback.EmailFeedback;
import com.briratec.app.feedback.Feedback;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.ConfirmUserUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.PurchasesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.TerminateUtil;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.PeripheralState;
import com.briratec.sdk.datatypes.BriratecManufacturer;
import com.briratec.sdk.datatypes.BriratecOperationStatus;
import com.briratec.sdk.datatypes.BriratecVendor;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the social, profile, firmware-dialog, SafeHandler and feature-set listener interfaces
 * so those components call straight back into this activity, and implements DependencyInjector
 * through getChartUtil, getFeedback and getJournalManager.
 */
@SuppressLint("NewApi")
public class BriratecMainActivity extends FragmentActivity implements SocialManager.SocialManagerListener, UserProfileFragment.UserProfileFragmentOnCompleteListener, FirmwareUpdateDialog.FirmwareUpdateCallBack, SafeHandlerListener, EnabledFeaturesUtil.ServiceResultListener, DependencyInjector {

	private static final String TAG = "TAG_Briratec_MainActivity";

	/**
	 * Each constant carries the header view id that setLeftButtonVisible passes to
	 * HeaderBar.setLeftViewById; setVisibilityAndTextFromFragmentType picks one per screen.
	 */
	public enum LeftButton {
		/**Left button, reserved for menu**/
		MENU(R.id.nav_button),
		/**Left button, reserved for "back" functionality**/
		BACK(R.id.back_button);

		private final int viewId;

		LeftButton(int viewId) {
			this.viewId = viewId;
		}

		public int getViewId() {
			return viewId;
		}
	}

	/**
	 * View ids for the single right header slot; setVisibilityAndTextFromFragmentType passes one
	 * of these, or -1 when the screen uses none of them.
	 */
	public enum RightButton {
		REFRESH(R.id.refreshButton),
		COMPOSE(R.id.composeButton),
		PORTRAIT(R.id.portrait),
		ADD_FRIENDS(R.id.addFriendButton),
		SAVE(R.id.saveButton),
		CALENDAR(R.id.calendarButton);

		private final int viewId;

		RightButton(int viewId) {
			this.viewId = viewId;
		}

		public int getViewId() {
			return viewId;
		}
	}

	/**
	 * Each tag serves as the FragmentManager tag in switchToFragment and
	 * getExistingFragmentByFragmentType, and is matched against the stored home tag in
	 * getFragmentTypeByTag, so tags must stay unique. MY_LAND and FEEDBACK never become fragments;
	 * startActivityFromFragmentType handles them.
	 */
	public enum FragmentType {

		MY_PROFILE("fragment_USER_PROFILE"),
		USER_PROFILE("fragment_USER_PROFILE:other"),
		CHART("fragment_CHART"),
		APP_GALLERY("fragment_APP_GALLERY"),
		APP_LINK("fragment_APP_LINK"),
		ADD_FRIENDS("fragment_ADD_FRIENDS"),
		TIPS("fragment_TIPS"),
		PAIRING("fragment_PAIRING"),
		TEST("fragment_TEST"),
		TILES("fragment_TILES"),
		CHAT_THREADS("fragment_CHAT_THREADS"),
		CHAT_CONVERSATION("fragment_CHAT_CONV"),
		CHAT_NEW("fragment_CHAT_NEW"),
		LEADERBOARD("fragment_LEADERBOARD"),
		GOAL_SETTINGS("fragment_GOAL_SETTINGS"),
		APP_SETTINGS("fragment_APP_SETTINGS"),
		USER_SETTINGS("fragment_USER_SETTINGS"),
		WEB_VIEW("fragment_WEB_VIEW"),
		DEVICE_SETTINGS("fragment_DEVICE_OPTIONS"),
		DEVICE_INFO("fragment_DEVICE_DEBUG_INFO"),
		MY_LAND("my_land_not_a_fragment"),
		FEEDBACK("feedback_not_a_fragment"),
		ALARMS_LIST("fragment_ALARMS"),
		ALARM_SET("fragment_ALARM_SET"),
        WALGREENS("fragment_WALGREENS"),
		IN_APP_PURCHASES("InAppPurchasesFragment"),
		TUTORIAL("fragment_TUTORIAL"),
		GENERAL_NOTIFICATION_SETTINGS("fragment_NOTIFICATIONS"),
		TUTORIAL_VIDEO_WEBVIEW("fragment_TUTORIAL_VDIEO"),
		CHART_JOURNAL_EDIT("fragment_JOURNAL_EDIT");

		private final String tag;

		FragmentType(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}

		/**
		 * TILES is the screen that removeAllButHome rebuilds and the type for which a clear-stack
		 * request empties the history completely.
		 */
		public static FragmentType getDefaultHomeType() {
			return FragmentType.TILES;
		}
	}

	/**
	 * One history entry: the fragment instance that was shown, its type, and the bundle it was
	 * opened with, which goBack and reincarnateOrUpdateCurrentFragment replay.
	 */
	private class FragmentRecord {
		public final Fragment fragment;
		public final FragmentType fragmentType;
		public final Bundle bundle;

		private FragmentRecord(Fragment fragment, FragmentType fragmentType, Bundle bundle) {
			this.fragment = fragment;
			this.fragmentType = fragmentType;
			this.bundle = bundle;
		}
	}

	/**
	 * LIFO list of FragmentRecords, top at the end. pop and peek on an empty list throw
	 * IndexOutOfBoundsException (index -1), so callers check isEmpty first.
	 */
	private class FragmentStack {
		/**
		 * Bundle flag read by the public switchToFragment; when true the call is a replay, so no
		 * record is pushed and the same-type short-circuit is skipped.
		 */
		public static final String FROM_STACK = "from_stack";
		private final ArrayList<FragmentRecord> mStack = new ArrayList<FragmentRecord>();

		public boolean isEmpty() { return mStack.isEmpty(); }
		public void clear() { mStack.clear(); }

		/**
		 * Resets history to a single freshly built home record with a null bundle;
		 * switchToFragment then pushes the new screen on top, so back from it lands on home.
		 */
		public void removeAllButHome() {
			mStack.clear();
			mStack.add(new FragmentRecord(setUpNewFragment(FragmentType.getDefaultHomeType(), null), FragmentType.getDefaultHomeType(), null));
		}
		public void add(FragmentRecord ftab) { mStack.add(ftab); }
		public FragmentRecord pop() { return mStack.remove(mStack.size() - 1); }
		public FragmentRecord peek() { return mStack.get(mStack.size() - 1); }
		public int size() { return mStack.size(); }
	}

	/**
	 * SHOW_MENU is read in setVisibilityAndTextFromFragmentType with default true;
	 * BUNDLE_CLEAR_STACK is read in switchToFragment.
	 */
	public static final String	SHOW_MENU = "show_menu";
	public static final String BUNDLE_CLEAR_STACK = "bundle_clear_stack";
	private static final String	DEBUG = "debug";
	/**
	 * Local broadcast actions for logoutReceiver and alarmsChangedReceiver, registered in onResume
	 * and unregistered in onPause.
	 */
	public static final String	LOGGED_OUT_RECEIVER = "loggedout";
	public static final String ALARMS_CHANGED_RECEIVER = "alarms_changed";

	/**
	 * Current user, loaded from the "user" preferences file; it is null before the first
	 * validation succeeds and after exitAndStartSignIn(true), and several paths reload it from
	 * mPrefs.
	 */
	private User				me;
	/**
	 * prefs is the default preference file that holds the home fragment tag; mPrefs is the private
	 * "user" file holding the stored user.
	 */
	private SharedPreferences	prefs;
	private SharedPreferences	mPrefs;
	private SocialManager		socialManager;
	private SlidingMenu			menu;
	/**
	 * Result of bindService; true means a bind was requested, not that backgroundServiceMessenger
	 * is already set.
	 */
	private boolean				backgroundServiceBound;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every outgoing request
	 * checks it.
	 */
	private Messenger			backgroundServiceMessenger;
	private FragmentStack		fragmentStack;
	/**
	 * When setHeartbeatPostProbability runs without a messenger it sets this flag, and
	 * onServiceConnected resends heartbeatPostProbability once connected.
	 */
	private boolean				needsSetHeartbeatPostProbability = false;
	private float				heartbeatPostProbability;

	/**
	 * Last daily ActivityData received (message 1001); switchToFragment pushes it into
	 * TilesFragment each time that screen is shown.
	 */
	private ActivityData		currentActivityData;
	private BriratecInfoDialog autoSignOutDialog;
	private HeaderBar			headerBar;
	/**
	 * Updated by messages 1101, 2228 and 2229 and returned by isConnected().
	 */
	private boolean				isConnected = false;
	private BriratecInfoDialog	updateWaitDialog;
	private BriratecInfoDialog	needsConnectionDialog;
	/**
	 * Set by checkFirmwareFile(boolean); decides whether an update-check result (1050 with arg1
	 * 1053) shows dialogs, and is cleared once the result is handled.
	 */
	private boolean				userIsAskingForUpdate;
	/**
	 * Makes the first connected status (1101) with the tiles screen present trigger onConnected
	 * and a new-data check; it stays true until that happens.
	 */
	private boolean				firstStatusUpdate = true;
	/**
	 * Kept while an update runs so progress, completion and failure messages reach the same
	 * dialog; set back to null when the update ends.
	 */
	private FirmwareUpdateDialog	firmwareUpdateDialog;
	private BriratecManufacturer	linkedManufacturer;
	private BriratecVendor		linkedVendor;
	private BriratecInfoDialog	batteryWarningDialog;
	/**
	 * Reused so only one alarm-sync failure dialog is shown at a time.
	 */
	private BriratecInfoDialog	alarmResultDialog;
	private JournalManager      journalManager;

    /**
     * Builds a new ChartUtil for the build's UI type on every call;
     * setVisibilityAndTextFromFragmentType calls it to decide on the chart calendar button.
     */
    @Override
    public ChartUtil getChartUtil() {
        return ChartUtil.create(BuildConfig.UI_TYPE);
    }

    /**
	 * Initializes the feedback mechanism for the app.
	 */
	@Override
	public Feedback getFeedback() {
		return new EmailFeedback();
	}

    /**
     * Creates the manager on first call and registers that instance with the
     * JournalManagerInstance singleton, so later calls and singleton users share one object.
     */
    @Override
    public JournalManager getJournalManager() {
        if(journalManager == null) {
            journalManager = new JournalManager();
            JournalManagerInstance.getInstance().setJournalManager(journalManager);
        }
        return journalManager;
    }

    /**
     * Starts up only when agreements are not required or already accepted; otherwise it hands off
     * to AgreementsActivity and finishes without building any layout. User validation is
     * asynchronous through runnables, so the rest of startup lives in completeOnCreate.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setWebContentsDebuggingEnabled exists from API 19, hence the version check; it runs only
		// in debug builds.
		if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		final SharedPreferences agreementsPref = getSharedPreferences("agreementsAccepted", Context.MODE_PRIVATE);
		// Reads the flag from the separate "agreementsAccepted" file; with a REQUIRE level and no
		// stored true, the else branch runs and menu stays null, so onBackPressed falls back to
		// the default behavior.
		if (!(BuildConfig.AGREEMENT_LEVEL.equals(AgreementLevel.REQUIRE)) || agreementsPref.getBoolean("agreementsAccepted", false)) {
			Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
			fragmentStack = new FragmentStack();
			setContentView(R.layout.content_frame);
			headerBar = (HeaderBar) findViewById(R.id.header_bar);

			// Tells completeOnCreate whether this launch follows a sign-in, which forces a URL-map
			// refresh.
			final boolean fromLogin = getIntent().getBooleanExtra("from_login", false);

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			mPrefs = this.getSharedPreferences("user", MODE_PRIVATE);

			// me is still null here, so the success path loads the user from mPrefs before
			// finishing startup.
			Runnable onSuccessRun = new Runnable() {
				@Override
				public void run() {
					me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
					completeOnCreate(fromLogin);
				}
			};
			Runnable onFailureRun = new Runnable() {
				@Override
				public void run() {
					// Failure goes to sign-in without the logout flag, so me is not cleared there
					// and no "logout" extra is sent.
					exitAndStartSignIn(false);
				}
			};
			// make sure there is a valid user and session
			ConfirmUserUtil.checkValidUserAndSession(this, me, mPrefs, onSuccessRun, onFailureRun);
		} else {
			final Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AgreementsActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Finishes startup once a valid user exists. The URL map is fetched from the server behind a
	 * blocking dialog when this launch follows sign-in, no map is stored, or the stored app
	 * version differs; for example a stored "2.1" with a current "2.2" forces the fetch.
	 * getLastAppVersion is given the current version as its default, so a missing value alone does
	 * not force it.
	 */
	private void completeOnCreate(final boolean fromLogin) {
		//Root Urls
		if (fromLogin || !SharedPreferencesUtil.hasRootUrlMap(SharedPreferencesUtil.getUserPrefs(this)) || !SharedPreferencesUtil.getLastAppVersion(mPrefs, BuildConfig.VERSION_NAME).equals(BuildConfig.VERSION_NAME)) {
            //Refresh URL map or first of its kind
			Log.d("RootUrlService", "app has been updated, loading map from server");

			// Not cancelable, so the user cannot reach the UI until the map callback dismisses it
			// in either branch.
			final BriratecProgressDialog dialog = new BriratecProgressDialog(this);
			dialog.setMessage(R.string.configuring_app);
			dialog.setCancelable(false);
			dialog.show();

			RootUrl.getInstance().getRootUrlMapFromServer(this, me, true, 5, new RootUrl.UrlMapReceivedListener() {
				@Override
				public void onMapReceivedFromServer(Context context, JSONObject mapJson) {
					// Both branches end in onUrlMapReady, so the background service starts whether
					// the download returned a map or fell back to the stored one.
					if (mapJson != null) {
						SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil.getUserPrefs(BriratecMainActivity.this), mapJson.toString());
						onUrlMapReady();
						dialog.dismiss();
						Log.d("RootUrlService", "refreshRootUrlMap() on starting BriratecMainActivity");
						Log.d("RootUrlService", "does contain map on BriratecMainActivity launch after refresh: " + SharedPreferencesUtil.hasRootUrlMap(mPrefs));
					} else {
						RootUrl.getInstance().loadUrlMapFromSharedPrefs(BriratecMainActivity.this);
						onUrlMapReady();
						dialog.dismiss();
					}
				}
			});
		} else {
			//load map from shared prefs
			Log.d("RootUrlService", "app has not been updated, loading existing map from shared prefs");
			// Stored map is loaded and the service started at once; the later server result is
			// only written to preferences, not loaded into RootUrl, so it takes effect on a later
			// launch.
			RootUrl.getInstance().loadUrlMapFromSharedPrefs(this);
			onUrlMapReady();
			RootUrl.getInstance().getRootUrlMapFromServer(this, me, false, 0, new RootUrl.UrlMapReceivedListener() {
				@Override
				public void onMapReceivedFromServer(Context context, JSONObject mapJson) {
					if (mapJson != null) {
						SharedPreferencesUtil.putUrlMapIntoSharedPrefs(SharedPreferencesUtil.getUserPrefs(BriratecMainActivity.this), mapJson.toString());
					}
				}
			});
		}

		Crashlytics.getInstance().core.setUserIdentifier(me.getBriratecUserId() + "");

		this.setTheme(R.style.AppTheme);

		EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);

		if (me != null) {
			Crashlytics.getInstance().core.setUserEmail(me.getUsername());
			getFeedback().init(this, me);
		}

		// Reads the same extra as fromLogin. After sign-in, cached purchase flags are reset,
		// alarms are pulled from the server and notificationSettingsCheck is set so
		// onServiceConnected fetches notification settings once; otherwise local unsynced alarms
		// are pushed up.
		if (getIntent().getBooleanExtra("from_login", false)) {
			InAppPurchasesFragment.Product.resetAllPurchases();
			AlarmUtil.pullAlarmsFromServer(this);
            notificationSettingsCheck = true;
		} else {
			AlarmUtil.pushUnsyncedAlarmsToServer(this);
		}

		// The layout is built first because switchToFragment needs menu and headerBar; the
		// remaining calls are independent background or dialog checks.
		initStartingLayout();
		writeToHeartbeatFile();
		checkVersionValidation();
		checkCertainVersions();

		//inapps
		bindInAppBillingService();
	}


	/**
	 * Builds the left sliding menu around the content; swipe opening (margin touch mode) is
	 * enabled only for one build flavor, others open it through the nav button, and
	 * swipeToOpenMenu can change that later.
	 */
	private void initStartingLayout() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		switch(BuildConfig.FLAVOR) {
			case "acer": menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN); break;
			default: menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE); break;
		}
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setSecondaryShadowDrawable(R.drawable.reverse_shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.nav_menu_frame);

		// Routed through onBackPressed so an open menu closes first and a BackableFragment can
		// consume the press before the stack is popped.
		headerBar.setButtonOnClickListener(R.id.back_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		headerBar.setButtonOnClickListener(R.id.nav_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the menu; on opening it also closes the chart popup and the keyboard and
				// logs a menu event.
				if (menu.isMenuShowing()) {
					menu.showContent();
				}
				else {
					menu.showMenu();
					dismissPopUpViews();
					LoggingManager.logEvent(LoggingManager.LOGEVENT.MENU_SCREEN);
				}
			}
		});

		BriratecNavigationFragment briratecNavigationFragment = new BriratecNavigationFragment();
		// In debug mode the navigation fragment receives the user id as an argument.
		if (BriratecApplication.isDebugMode()) {
			Bundle bundle = new Bundle();
			bundle.putLong("briratecUserId", me.getBriratecUserId());
			briratecNavigationFragment.setArguments(bundle);
		}
		// The tag given here is what updateMenuSelection and reincarnateOrUpdateCurrentFragment
		// search for.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.nav_menu_frame, briratecNavigationFragment, "Briratec_Navigation_Fragment")
				.commit();
		final Bundle bundle = new Bundle();
		bundle.putSerializable("user", me);
		// Opens whichever screen's tag is stored as home in default preferences, passing the user
		// in the bundle.
		switchToFragment(getFragmentTypeByTag(SharedPreferencesUtil.getHomeFragmentTag(prefs)), bundle);
	}

	/**
	 * Closes the chart screen's menu when that screen exists and hides the soft keyboard using the
	 * sliding menu's window token.
	 */
	private void dismissPopUpViews() {
		ChartFragment chartFragment = (ChartFragment)getExistingFragmentByFragmentType(FragmentType.CHART);
		if (chartFragment != null) {
			chartFragment.dismissMenu();
		}

		InputMethodManager	imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(menu.getWindowToken(), 0);
	}

	/**
	 * Linear scan over all FragmentType values; returns null when no tag matches.
	 */
	private FragmentType getFragmentTypeByTag(String tag) {
		for (FragmentType fragmentType : FragmentType.values()) {
			if (fragmentType.getTag().equals(tag)) {
				return fragmentType;
			}
		}
		return null;
	}

	/**
	 * Appends a line such as "m,<current UTC time>,BriratecMainActivity onCreate()" to
	 * heartbeat.csv in internal storage, off the main thread.
	 */
	private void writeToHeartbeatFile() {
		String newString = "m," + DateUtil.getCurrentTimeUTC() + ",BriratecMainActivity onCreate()\n";
		InternalStorageUtil.appendFileInBackground(this, "heartbeat.csv", newString);
	}

	/**
	 * Asks the server through a service intent whether this version is obsolete. Only code 200 is
	 * handled: a true "obsolete" shows a non-cancelable dialog whose button finishes the activity;
	 * a malformed body is logged and reported to Crashlytics.
	 */
	private void checkVersionValidation() {
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), this) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle responseBundle) {

				switch (resultCode) {
					case 200:
						try {
							JSONObject responseBody = new JSONObject(BaseRestService.getResponseStringFromBundle(responseBundle));
							boolean obsolete = responseBody.getBoolean("obsolete");
                            Log.d(TAG,"responseBody: " + responseBody);
							if (obsolete) {
								final BriratecInfoDialog briratecDialog = new BriratecInfoDialog(BriratecMainActivity.this);
								briratecDialog.setCancelable(false);
								briratecDialog.setTitle(R.string.force_update_header);
								briratecDialog.setMessage(R.string.force_update_desc);
								briratecDialog.setPositiveButton(new OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
									}
								});
								briratecDialog.show();
							}
						} catch (JSONException e) {
							Log.e(TAG, "exception thrown when getting response body for obsolete version validation", e);
							Crashlytics.getInstance().core.logException(e);
						}
						break;
				}
			}
		};
		Intent intent = GaeApi.getInstance().getObsoleteVersionsIntent(this, resultReceiver);
		startService(intent);
	}

	private void checkCertainVersions() {
		// Exact string match on one device model and OS release; any other combination shows
		// nothing.
		if (Build.MODEL.equals("Nexus 5") && Build.VERSION.RELEASE.equals("4.4.2")) {
			final BriratecInfoDialog briratecDialog = new BriratecInfoDialog(this);
			briratecDialog.setMessage(R.string.suggest_upgrade);
			briratecDialog.show();
		}
	}

	/**
	 * Binds the platform in-app billing service; the explicit package is needed because newer
	 * Android rejects implicit service intents. mBillingServiceConn then loads purchases.
	 */
	private void bindInAppBillingService() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The analytics session opened here is closed in onStop; location reporting is switched off
	 * before the session starts.
	 */
	@Override
	protected void onStart() {
		Log.i(TAG, "BriratecMainActivity onStart() " + DateUtil.getCurrentDateAsString());
		super.onStart();

		// flurry initialization
		FlurryAgent.setReportLocation(false); // no location reporting
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "BriratecMainActivity onRestart() " + DateUtil.getCurrentDateAsString());
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "BriratecMainActivity onPause() " + DateUtil.getCurrentDateAsString());
		super.onPause();
		// Both receivers are re-registered in onResume's success path, so they only receive
		// broadcasts while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmsChangedReceiver);
	}

	/**
	 * Re-validates the user on every resume. On success it reloads me, registers the receivers,
	 * asks a bound service for fresh data, checks the device for new data if it is connected, and
	 * reloads social data and alert messages; on failure the user is logged out.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Runnable onSuccessRun = new Runnable() {
			@Override
			public void run() {
				me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
				LocalBroadcastManager.getInstance(BriratecMainActivity.this).registerReceiver(logoutReceiver, new IntentFilter(BriratecMainActivity.LOGGED_OUT_RECEIVER));
				LocalBroadcastManager.getInstance(BriratecMainActivity.this).registerReceiver(alarmsChangedReceiver, new IntentFilter(BriratecMainActivity.ALARMS_CHANGED_RECEIVER));
				Log.i(TAG, "BriratecMainActivity onResume() " + DateUtil.getCurrentDateAsString());
				Log.i(TAG, "setting service to interactive");
				// The bound flag does not guarantee a messenger yet;
				// requestBackgroundServiceUpdate silently skips when none is set, and
				// onServiceConnected sends the same request later.
				if (backgroundServiceBound) {
					requestBackgroundServiceUpdate();
					// check if there's any new data to be read right away
					Peripheral p = PeripheralManager.getInstance(BriratecMainActivity.this).getPeripheral(BriratecMainActivity.this.me.getPebbleId());
					if (p.isConnected()) {
						PeripheralManager.getInstance(BriratecMainActivity.this).checkForNewData(p);
					}
				}

				// get the latest friends, chat, etc.
				socialManager = SocialManager.getInstance(BriratecMainActivity.this);
				// The social manager is a shared instance, so the user and listener are set on
				// each resume before loadAll triggers the callbacks below.
				socialManager.setCurrentUser(me);
				socialManager.addSocialManagerListener(BriratecMainActivity.this);
				socialManager.loadAll();

				checkGlobalAlertMessages();
			}
		};
		Runnable onFailureRun = new Runnable() {
			@Override
			public void run() {
				Log.e("TerminateUtil", "User was kicked out by BriratecMainActivity because he wasn't a valid user in onResume()");
				TerminateUtil.logoutUser(BriratecMainActivity.this);
			}
		};
		// make sure there is a valid user and session
		ConfirmUserUtil.checkValidUserAndSession(this, me, mPrefs, onSuccessRun, onFailureRun);
	}

	/**
	 * Refreshes app-link availability, then handles a return from system settings. Each flag is
	 * set by openLocationSettings or openNotificationAccessSettings and cleared here, so the
	 * follow-up runs once per visit.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		AppLinkUtil.getAllAvailabilities(this, me);

		// check if we came back from location settings
		if (inLocationSettings) {
			inLocationSettings = false;
			// checking if location services were turned on
			if (LocationUtil.isLocationEnabled(this)) {
				// Tells the device options screen that location services were turned on while the
				// user was in settings.
				DeviceOptionsFragment myDeviceOptionsFragment = (DeviceOptionsFragment) getExistingFragmentByFragmentType(FragmentType.DEVICE_SETTINGS);
				myDeviceOptionsFragment.onLocationServicesTurnedOn();
			}
		}

		if (inNotificationAccessSettings) {
			inNotificationAccessSettings = false;
			// checking if notification access was turned on
			if (GeneralNotificationSettingsUtil.isNotificationAccessOn(this)) {
				setUpGeneralNotificationSettingsFragment();
			}
		}
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "BriratecMainActivity onStop() " + DateUtil.getCurrentDateAsString());
		super.onStop();

		// flurry shutdown
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Unbinds both services after super.onDestroy; the unbind helpers check their own state,
		// so an earlier logout unbind is not repeated.
		Log.i(TAG, "BriratecMainActivity onDestroy() " + DateUtil.getCurrentDateAsString());
		super.onDestroy();

		doUnbindBackgroundService();
		unbindInAppBillingService();
	}

	/**
	 * Unbinds only after onServiceConnected set mBillingService; onServiceDisconnected sets it
	 * back to null.
	 */
	private void unbindInAppBillingService() {
		if (mBillingService != null) {
			unbindService(mBillingServiceConn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1001 with RESULT_OK is handled: the purchase result goes to
		// PurchasesUtil and an open purchases screen refreshes its list.
		switch (requestCode) {
			case 1001:
				if (resultCode == RESULT_OK) {
					PurchasesUtil.onPurchaseAttemptComplete(this, data, me);
					InAppPurchasesFragment inAppPurchasesFragment = (InAppPurchasesFragment) getExistingFragmentByFragmentType(FragmentType.IN_APP_PURCHASES);
					if (inAppPurchasesFragment != null) {
						inAppPurchasesFragment.notifyDataSetChanged();
					}
				}
				break;
		}
	}

	/**
	 * Order matters: with no menu (startup not finished) the default back runs; an open menu is
	 * closed; otherwise the content fragment may consume the press by returning true from
	 * BackableFragment.onBackPressed, and only if it does not is the stack popped.
	 */
	@Override
	public void onBackPressed() {
		if (menu != null) {
			if (menu.isMenuShowing()) {
				menu.showContent();
			}
			else {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if ((!(fragment instanceof BackableFragment)) || (!((BackableFragment)fragment).onBackPressed(this))) {
					goBack();
				}
			}
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Neither calls super nor writes to outState, so no fragment or view state is saved here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Receives messages from the background service.
	 */
	private final Messenger mMessenger = new Messenger(new SafeHandler(this));

	/**
	 * Reloads an open leaderboard after the profile screen finishes an unfriend.
	 */
	@Override
	public void onCompleteWithUnfriend() {
		LeaderboardFragment lbfragment = (LeaderboardFragment)getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);

		if (lbfragment != null) {
			lbfragment.reloadLeaderboardData(true);
		}
	}

	/**
	 * Runs only after onResume has set socialManager. Friends are sorted before the tiles screen
	 * gets them; the leaderboard reloads with false instead of true as in onCompleteWithUnfriend.
	 */
	@Override
	public void leaderboardUpdated() {

		if (socialManager != null) {
			Log.i(TAG, "leaderboardUpdated");
			TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
			ArrayList<User> friends = socialManager.getAllFriendsOnLeaderBoard(false);
			Log.d(TAG,"friends size = " + friends.size());
			if (tilesFragment != null) {
				Log.d(TAG,"tilesFragment not null");
				socialManager.sortFriends(friends);
				tilesFragment.updateFriends(friends);
				tilesFragment.refreshTiles();
				Log.i(TAG, "TilesFragment updated with new user info");
			}
			LeaderboardFragment leaderboardFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
			if (leaderboardFragment != null) {
				leaderboardFragment.reloadLeaderboardData(false);
				Log.i(TAG, "LeaderboardFragment updated with new user info");
			}
		}
	}

	/**
	 * Pushes the unread count to the tiles screen and reloads the thread list if either is
	 * present.
	 */
	@Override
	public void chatThreadsUpdated(int unreadCount) {
		TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
		if (tilesFragment != null) {
			tilesFragment.updateUnreadChatCount(unreadCount);
		}

		ChatThreadsFragment chatThreadsFragment = (ChatThreadsFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_THREADS);
		if (chatThreadsFragment != null) {
			chatThreadsFragment.loadChatThreads();
		}
	}

	/**
	 * A changed friends list reloads both the new-chat picker and the thread list when shown.
	 */
	@Override
	public void friendsUpdated() {
		ChatNewFragment chatNewFragment = (ChatNewFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_NEW);
		if (chatNewFragment != null) {
			chatNewFragment.loadFriends();
		}
		ChatThreadsFragment chatThreadsFragment = (ChatThreadsFragment) getExistingFragmentByFragmentType(FragmentType.CHAT_THREADS);
		if (chatThreadsFragment != null) {
			chatThreadsFragment.loadChatThreads();
		}
	}

	@Override
	public void conversationUpdated(long threadId) {
		ChatConversationFragment chatConversationFragment = (ChatConversationFragment)getExistingFragmentByFragmentType(FragmentType.CHAT_CONVERSATION);
		if (chatConversationFragment != null) {
			chatConversationFragment.conversationUpdated(threadId);
		}
	}

	/**
	 * No-op without a user. Outside the pairing flow it opens the pairing screen in
	 * firmware-update mode with a peripheral built from the user's stored device id and address;
	 * inside that flow it sends the file name to the service as message 1049.
	 */
	@Override
	public void onInstall(String fileName, boolean fromPairingFlow) {
		if (me != null) {
			if (!fromPairingFlow) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("bundle_firmware_update", true);
				bundle.putString("bundle_connected_peripheral", new Peripheral(me.getPebbleId(), me.getPeripheralAddress(), 0).toString());
				switchToFragment(FragmentType.PAIRING, bundle);
			}
			else {
				sendInstallMessage(fileName);
			}
		}
	}

	private void sendInstallMessage(String fileName) {
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("bundle_filename", fileName);
		message.what = 1049;
		message.setData(bundle);
		sendMessageToBackgroundService(message);
	}

	@Override
	public void onServiceResultReceived(int resultCode, boolean allowed) {
		onUpdatedFeatureSet();
	}

	/**
	 * A user-triggered check clears the "don't show update" preference so the resulting dialog in
	 * handleMessage is not suppressed.
	 */
	public void checkFirmwareFile(boolean userIsAskingForUpdate) {
		this.userIsAskingForUpdate = userIsAskingForUpdate;
		if (userIsAskingForUpdate) {
			SharedPreferencesUtil.setDontShowUpdate(this, false);
		}
		checkFirmwareFile();
	}

	/**
	 * If an update is already running for the user's peripheral, it skips the check and opens the
	 * pairing screen in update mode; otherwise it asks the service with message 2030 and the
	 * answer is handled in handleMessage.
	 */
	private void checkFirmwareFile() {
		final Peripheral peripheral = PeripheralManager.getInstance(this).getPeripheral(me.getPebbleId());
		if (PeripheralManager.getInstance(this).isUpdating(peripheral)) {
			userIsAskingForUpdate = false;
			onInstall("njienugsj", false);
		}
		else {
			Message message = Message.obtain();
			message.what = 2030;
			sendMessageToBackgroundService(message);
		}
	}

	/**
	 * Turns on debug mode and starts a fresh instance of this activity, finishing the current one;
	 * debug mode adds the user id to the navigation fragment and enables the Bluetooth error
	 * dialog.
	 */
	public void enableTestFragmentAndRestart() {
		BriratecApplication.setDebugMode(true);
		Intent intent = new Intent();
		intent.setClass(this, BriratecMainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called by SafeHandler for every message the service sends to mMessenger, dispatching on
	 * msg.what. The tiles, pairing and device options screens are looked up once by tag, and each
	 * case null-checks them, so data for a screen that is not shown is dropped.
	 */
	@Override
	public void handleMessage(Message msg) {
		Bundle messageBundle = msg.getData();
		TilesFragment tilesFragment = (TilesFragment) getExistingFragmentByFragmentType(FragmentType.TILES);
		PairingFragment pairingFragment = (PairingFragment) getExistingFragmentByFragmentType(FragmentType.PAIRING);
		DeviceOptionsFragment deviceOptionsFragment = (DeviceOptionsFragment) getExistingFragmentByFragmentType(FragmentType.DEVICE_SETTINGS);

		switch (msg.what) {
			// Activity data is cached for the tiles screen and written into the user's daily
			// motion state, creating a Motion first if the user has none.
			case 1001:
				Log.v(TAG, "Received activity data from background service");
				ActivityData ad = (ActivityData) messageBundle.getSerializable("activityData");
				currentActivityData = ad;
				LeaderboardFragment lbFragment = (LeaderboardFragment) getExistingFragmentByFragmentType(FragmentType.LEADERBOARD);
				if (lbFragment != null) {
					lbFragment.updateActivityData(ad);
				}
				if (tilesFragment != null) {
					tilesFragment.updateActivityData(ad);
				}
				TestFragment testFragment = (TestFragment) getExistingFragmentByFragmentType(FragmentType.TEST);
				if (testFragment != null) {
					testFragment.showSteps(ad.getWalkCount());
				}
				if (me != null) {
					if (me.getMotionState() == null) {
						me.setMotionState(new Motion());
					}
					me.getMotionState().setActivityData(ad, Motion.ActivityType.ACTIVITY_TYPE_DAILY);
				}
				break;
			// Energy data updates the user's motion state and, if shown, the user's own profile
			// screen.
			case 1011:
				if (me != null) {
					if (me.getMotionState() == null) {
						me.setMotionState(new Motion());
					}
					me.getMotionState().setEnergyData((Energy)messageBundle.getSerializable("energy"));
					UserProfileFragment myProfileFragment = (UserProfileFragment) getExistingFragmentByFragmentType(FragmentType.MY_PROFILE);
					if (myProfileFragment != null) {
						myProfileFragment.setUser(me, true);
					}
				}
				break;
			// Replaces me with the user object sent by the service and hands it to the social
			// manager, so both hold the same instance.
			case 1047:
				Log.i(TAG, "Persist user message received");
				Bundle bundle = msg.getData();
				me = (User)bundle.getSerializable("user");
				SocialManager.getInstance(this).setCurrentUser(me);
				break;
			// Sign-out result; "boolean" defaults to true when absent. Navigation to sign-in
			// happens only if the settings screen is present and the result is success; feedback
			// is ended either way.
			case 1048: {
				UserSettingsFragment settingsFragment = (UserSettingsFragment) getExistingFragmentByFragmentType(FragmentType.USER_SETTINGS);
				boolean success = msg.getData().getBoolean("boolean", true);
				if (settingsFragment != null) {
					settingsFragment.finishSignOut();
					if (success) {
						exitAndStartSignIn(true);
					}
				}

				getFeedback().end(this);
				break;
			}
			// Firmware messages share one what value; arg1 selects the step (file ready, progress,
			// done, check result, failure).
			case 1050:
				switch (msg.arg1) {
					// File ready: any "preparing" dialog is closed, the pairing screen gets the
					// file if shown, otherwise the update dialog appears unless the user opted
					// out, and the tiles screen is marked as having an update.
					case 1050:
						final String fileName = messageBundle.getString("bundle_filename");
						int nameId = messageBundle.getInt("nameId", R.string.play);

						if ((updateWaitDialog != null) && (updateWaitDialog.isShowing())) {
							updateWaitDialog.dismiss();
							updateWaitDialog = null;
						}

						if (pairingFragment != null) {
							pairingFragment.onInstallReady(fileName);
						}
						else {
							if (!SharedPreferencesUtil.getDontShowUpdate(this)) {
								showFirmwareUpdateDialog(fileName, nameId);
							}
							else {
								Log.w(TAG, "Suppressing firmware update dialog; user preference");
							}
						}

						userIsAskingForUpdate = false;
						if (tilesFragment != null) {
							tilesFragment.setUpdateAvailable(true);
						}
						break;

					case 1051:
						// Progress is stored under the key "1051"; it goes to the pairing screen
						// if present, else to the open update dialog.
						double progress = messageBundle.getDouble(String.valueOf(1051));
						if (pairingFragment != null) {
							pairingFragment.onUpdateProgress(progress);
						}
						else if (firmwareUpdateDialog != null) {
							firmwareUpdateDialog.setProgress(progress);
						}
						break;

					// On completion the dialog is dropped so the next update builds a new one, and
					// both screens clear their update-available state.
					case 1052:
						if (pairingFragment != null) {
							pairingFragment.onUpdateCompleted();
						}
						else {
							if (firmwareUpdateDialog != null) {
								firmwareUpdateDialog.dismiss();
								firmwareUpdateDialog = null;
							}
						}
						if (tilesFragment != null) {
							tilesFragment.setUpdateAvailable(false);
						}
						if (deviceOptionsFragment != null) {
							deviceOptionsFragment.updateAvailable(false);
						}
						break;

					// With the pairing screen present and no update, only the pairing screen is
					// told. Otherwise dialogs appear only for a user-requested check; for example
					// a found update with the device disconnected shows the needs-connection
					// dialog, and the flag is then cleared.
					case 1053:
						final boolean foundUpdate = messageBundle.getBoolean("bundle_has_update");
						final int foundNameId = messageBundle.getInt("nameId", R.string.play);

						if (deviceOptionsFragment != null) {
							deviceOptionsFragment.updateAvailable(foundUpdate);
						}

						if ((pairingFragment != null) && (!foundUpdate)) {
							pairingFragment.updateFound(false);
						}
						else if(userIsAskingForUpdate) {
							if (foundUpdate) {
								// make sure that the device is actually connected
								final Peripheral peripheral = PeripheralManager.getInstance(this).getPeripheral(me.getPebbleId());
								if (peripheral.isConnected()) {
									showPreparingUpdate();
								}
								else {
									showFirmwareUpdateNeedsConnection(foundNameId);
								}
							}
							else {
								showNoUpdateAvailable();
							}
							userIsAskingForUpdate = false;
						}
						break;

					// Failure text goes to the pairing screen if shown; otherwise the update
					// dialog is simply closed.
					case 1054:
						if (pairingFragment != null) {
							final String errorText = msg.getData().getString("string");
							pairingFragment.onUpdateFailed(errorText);
						}
						else if (firmwareUpdateDialog != null) {
							firmwareUpdateDialog.dismiss();
							firmwareUpdateDialog = null;
						}
						break;

					default:
						break;
				}
				break;
			case 1010:
				Log.i("TAG","got goal data");
				break;
			case 1008:
				Log.i("TAG","got expired goal message");
				break;
			case 1007:
				Log.i("TAG","got completed goal message");
				break;
			case 1700:
				onUpdatedFeatureSet();
				break;
			// Connection status. The first connected status seen while the tiles screen exists
			// also triggers a new-data check; vendor info is saved only when the bundle carries
			// both ids.
			case 1101:
				isConnected = messageBundle.getBoolean("connection_status", false);

				if (firstStatusUpdate) {
					if (isConnected) {
						if (tilesFragment != null) {
							tilesFragment.onConnected();
							final Peripheral peripheral = PeripheralManager.getInstance(this).getPeripheral(me.getPebbleId());
							PeripheralManager.getInstance(this).checkForNewData(peripheral);
							firstStatusUpdate = false;
						}
					}
				}

				if (tilesFragment != null) {
					tilesFragment.onDeviceStatusResponse(messageBundle);
				}

				if (extractLinkedVendorInfo(messageBundle)) {
					saveLinkedVendorInfo();
				}

				if (pairingFragment != null) {
					if (messageBundle.getBoolean("has_device_info", false)) {
						pairingFragment.setDeviceInfoReceived();
					}
				}

				break;
			// The firmware version string is recorded as feedback custom data; the tiles screen is
			// told the device is connected and a new status request follows.
			case 2224:
				getFeedback().addCustomData(MobihelpConstants.FIRMWARE_VERSION.getValue(), messageBundle.getString("string"));
				if (tilesFragment != null) {
					tilesFragment.onConnected();
					makeDeviceStatusRequest();
				}
				if (extractLinkedVendorInfo(messageBundle)) {
					saveLinkedVendorInfo();
				}
				if (tilesFragment != null) {
					tilesFragment.updateDevice();
				}
				if (pairingFragment != null) {
					pairingFragment.setDeviceInfoReceived();
				}
				break;
			case 2045:
				Log.d(TAG, "Received operation status from service");
				if (messageBundle != null) {
					// Rebuilds the operation status from an ordinal and a progress value in the
					// bundle.
					BriratecOperationStatus status = new BriratecOperationStatus(messageBundle.getInt("ordinal"), messageBundle.getInt("progress"));
					if (tilesFragment != null) {
						tilesFragment.onOpStateChange(status);
					}
				}
				break;
			case 1110:
				// Shown only in debug mode, with arg1 filled into the message.
				if (BriratecApplication.isDebugMode()) {
					BriratecInfoDialog dialog = new BriratecInfoDialog(this);
					dialog.setTitle(R.string.bluetooth_error);
					dialog.setMessage(R.string.characteristic_discovery_failure, msg.arg1);
					dialog.show();
				}
				break;
			case 1062:
				if (tilesFragment != null) {
					tilesFragment.updateCurrentSleepState(msg.getData().getBoolean("boolean"));
				}
				break;
			case 1071:
				// arg1 is the battery percentage, sent both to the tiles screen and to feedback
				// custom data.
				if (tilesFragment != null) {
					tilesFragment.updateBatteryPercent(msg.arg1);
				}

				getFeedback().addCustomData(MobihelpConstants.BATTERY_LEVEL.getValue(), Integer.toString(msg.arg1));
				break;
			case 1072:
				// arg1 is passed on as the device id used to pick the device name.
				showBatteryWarningDialog(msg.arg1);
				break;
			case 2225:
				if (pairingFragment != null) {
					pairingFragment.onAuthorizingDeviceWithServer();
				}
				break;
			case 2233:
				Log.d(TAG, "Searching message received");
				if (tilesFragment != null) {
					tilesFragment.onSearching();
				}
				break;
			case 2231:
				if (tilesFragment != null) {
					boolean timedout = (msg.arg1 != 0);
					Log.d(TAG, "Scan stopped with timeout " + String.valueOf(timedout));
					tilesFragment.onScanStopped(timedout);
				}
				break;
			case 2223:
				// After deregistration both screens get the success flag, the tiles header is
				// hidden and the stored vendor info is removed.
				if (pairingFragment != null) {
					pairingFragment.onDeviceDeregisteredFromServer(messageBundle.getBoolean("bundle_deregister_success"));
				}
				if (deviceOptionsFragment != null) {
					deviceOptionsFragment.onDeviceDeregisteredFromServer(messageBundle.getBoolean("bundle_deregister_success"));
				}
				if (tilesFragment != null) {
					tilesFragment.hideHeader();
				}
				removeLinkedVendorInfo();
				break;
			case 2222:
				if (pairingFragment != null) {
					pairingFragment.updateStatus(msg.arg1);
				}
				if (tilesFragment != null) {
					// arg1 is a PeripheralState value; only the not-authorized state hides the
					// tiles header.
					switch (PeripheralState.fromInt(msg.arg1)) {
						case BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED:
							tilesFragment.hideHeader();
							break;
					}
				}
				break;
			case 2235:
				if (pairingFragment != null) {
					pairingFragment.onAuthComplete();
				}
				break;
			case 2228:
				// Connect and disconnect events (2228, 2229) keep isConnected in step with the
				// screens.
				isConnected = true;
				if (tilesFragment != null) {
					tilesFragment.onConnected();
					makeDeviceStatusRequest();
				}
				if (pairingFragment != null) {
					pairingFragment.onConnected();
				}
				break;
			case 2229:
				isConnected = false;
				if (tilesFragment != null) {
					tilesFragment.onDisconnected();
				}
				if (pairingFragment != null) {
					pairingFragment.onDisconnected();
				}
				break;
			case 1111:
				if (pairingFragment != null) {
					Log.e(TAG, "failing connection...");
					// "integer" holds a ConnectionStage ordinal and must be in range, or the array
					// lookup throws.
					ConnectionStage connectionStage = ConnectionStage.values()[messageBundle.getInt("integer")];
					pairingFragment.onConnectionFailed(connectionStage, null);
				}
				if (tilesFragment != null) {
					Log.d(TAG, "connection failed, resetting manual connect bar");
					tilesFragment.onDisconnected();
				}
				break;
			case 2230:
				if (tilesFragment != null) {
					tilesFragment.onConnecting();
				}
				break;
			case 2234:
				if (pairingFragment != null) {
					pairingFragment.setCradleState(messageBundle.getBoolean("boolean"));
				}
				break;
			case 2221:
				if (pairingFragment != null) {
					pairingFragment.setPeripherals((ArrayList) messageBundle.getSerializable(String.valueOf(2221)));
				}
				break;
			case 1091:
				// Guarantees a bundle with a peripheral id, defaulting to the user's stored one,
				// before it reaches the device options screen.
				if (messageBundle == null) {
					messageBundle = new Bundle();
				}
				if (messageBundle.getString("bundle_peripheral") == null && me != null) {
					messageBundle.putString("bundle_peripheral", me.getPebbleId());
				}
				if (deviceOptionsFragment != null) {
					deviceOptionsFragment.onDataReceived(messageBundle);
				}
				break;
			case 2236:
				if (pairingFragment != null) {
					pairingFragment.setSelectedPeripheral(messageBundle.getString("peripheral_name"));
				}
				break;
			case 1081:
				if (pairingFragment != null) {
					pairingFragment.onBluetoothResetFinished();
				}
				break;
			case 2100:
				if (tilesFragment != null) {
					tilesFragment.updateHeartRateValue(messageBundle.getLong("lastupdate"), messageBundle.getInt("value"));
				}
				else {
					Log.d(TAG, "tiles fragment was null in BriratecMainActivity.handleMessage() method");
				}
				break;
			case 1200:
				final String errorText = messageBundle.getString("string");
				final boolean clearUserData = messageBundle.getBoolean("boolean");
				// arg1, the text and the clear-data flag are handed to the shared error dialog
				// helper.
				BriratecInfoDialog.showErrorDialog(this, msg.arg1, errorText, clearUserData);
				break;
			case 1300:
				if (tilesFragment != null) {
					tilesFragment.updateGoals(messageBundle);
				}
				break;

			// Alarm sync result: the alarms list gets the outcome; a failure shows the warning
			// only when none is already showing, a success shows a toast.
			case 1500:
				if (messageBundle != null) {
					AlarmsListFragment alarmListFragment = (AlarmsListFragment) getExistingFragmentByFragmentType(FragmentType.ALARMS_LIST);
					final boolean success = messageBundle.getBoolean("boolean");
					if (alarmListFragment != null) {
						alarmListFragment.handleSyncResult(success);
					}

					final int stringId = messageBundle.getInt("integer");
					if (!success) {
						if ((alarmResultDialog == null) || (!alarmResultDialog.isShowing())) {
							alarmResultDialog = new BriratecInfoDialog(this);
							alarmResultDialog.setMessage(stringId);
							alarmResultDialog.setWarningMode();
							alarmResultDialog.show();
						}
					}
					else {
						Toast.makeText(this, R.string.VIBRATING_ALARM_ALARMS_SAVED, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case 1082:
				UserSettingsFragment userSettingsFragment = (UserSettingsFragment) getExistingFragmentByFragmentType(FragmentType.USER_SETTINGS);
				if (userSettingsFragment != null) {
					userSettingsFragment.userSettingsPushed(true);
				}

				break;

			case 1084:
				UserSettingsFragment userSettingsFragment2 = (UserSettingsFragment) getExistingFragmentByFragmentType(FragmentType.USER_SETTINGS);
				if (userSettingsFragment2 != null) {
					userSettingsFragment2.userSettingsPushed(false);
				}
				break;

            case 56:
                // msg.obj must be non-null here, since toString is called on it.
                toastFormatResult(msg.obj.toString());
                break;

            case 1600:
                showAlertMessages();
                break;
            case 1083:
                unlinkWalgreens();
				break;
			case 2226:
				if (pairingFragment != null) {
					pairingFragment.onEncryptedTokenRecieved();
				}
				break;
			// "integer" is an optional PairingErrors ordinal, -1 when absent; the feature set is
			// reset for a missing device whether or not the pairing screen is shown.
			case 2227:
				if (pairingFragment != null) {
					PairingErrors.Error pairingError = null;
					final int i = messageBundle.getInt("integer", -1);
					if (i >= 0) {
						pairingError = PairingErrors.Error.values()[messageBundle.getInt("integer")];
					}
					pairingFragment.onConnectionFailed(ConnectionStage.NOT_SCANNING, pairingError);
				}
				EnabledFeaturesUtil.onNoDeviceRegistered(this, me, null);
				break;
			case 1079:
				displayPopupDialog();
				break;
			case 1077:
				displayLocationServicesPopup();
				break;
			default:
				break;
		}
	}

	/**
	 * The dialog is created once per update and reused; file name and device name id are refreshed
	 * on each call before showing.
	 */
	private void showFirmwareUpdateDialog(final String fileName, int nameId) {
		if (firmwareUpdateDialog == null) {
			firmwareUpdateDialog = new FirmwareUpdateDialog(this, fileName, this);
		}

		firmwareUpdateDialog.setFileName(fileName);
		nameId = EnabledFeaturesUtil.getNameIdForSH02Plus(nameId);
		firmwareUpdateDialog.setNameId(nameId);
		firmwareUpdateDialog.show();
	}

	/**
	 * The message is built only when the dialog is first created, so later calls with another
	 * nameId reuse the first text.
	 */
	private void showFirmwareUpdateNeedsConnection(int nameId) {
		if (needsConnectionDialog == null) {
			needsConnectionDialog = new BriratecInfoDialog(this);
			needsConnectionDialog.setTitle(R.string.DEVICE_UPDATE_TITLE);

			nameId = EnabledFeaturesUtil.getNameIdForSH02Plus(nameId);
			final String formattedString = String.format(getString(R.string.needs_connection), getString(nameId));
			needsConnectionDialog.setUntranslateableMessage(formattedString);
		}
		needsConnectionDialog.show();
	}

	/**
	 * Any previous wait dialog is closed before a new one is shown; the file-ready message closes
	 * it.
	 */
	private void showPreparingUpdate() {
		Log.v(TAG, "Showing manual firmware update available message");
		if (updateWaitDialog != null) {
			updateWaitDialog.dismiss();
			updateWaitDialog = null;
		}

		updateWaitDialog = new BriratecInfoDialog(this);
		updateWaitDialog.setMessage(R.string.preparing_update);
		updateWaitDialog.show();
	}

	private void showNoUpdateAvailable() {
		Log.v(TAG, "Showing no firmware update available");
		final BriratecInfoDialog briratecDialog = new BriratecInfoDialog(this);
		briratecDialog.setMessage(R.string.no_update_available);
		briratecDialog.show();
	}

	/**
	 * Built once and reused. The positive button stores -1 as the battery reminder time before
	 * closing; the negative button only closes.
	 */
	private void showBatteryWarningDialog(final int deviceId) {
		if (batteryWarningDialog == null) {
			batteryWarningDialog = new BriratecInfoDialog(this);
			batteryWarningDialog.setTitle(R.string.battery_warning);

			final int nameId = EnabledFeaturesUtil.getNameIdForSH02Plus(deviceId);
			batteryWarningDialog.setMessage(R.string.battery_warning_message, getString(nameId));
			batteryWarningDialog.setPositiveButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, -1L);
					batteryWarningDialog.dismiss();
				}
			});
			batteryWarningDialog.setNegativeButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					batteryWarningDialog.dismiss();
				}
			});

		}

		batteryWarningDialog.show();
	}

	/**
	 * Clears stored and in-memory vendor and manufacturer, then resets the feature set with this
	 * activity as listener, so the result returns through onServiceResultReceived and refreshes
	 * the current screen.
	 */
	private void removeLinkedVendorInfo() {
		SharedPreferencesUtil.removeSavedManufacturerAndVendor(this);
		linkedManufacturer = null;
		linkedVendor = null;
		EnabledFeaturesUtil.onNoDeviceRegistered(this, me, this);
	}

	private void showAlertMessages() {
		AlertMessageUtil.getUnexpiredAlertMessagesAndDisplayDialogs(this);
	}

	private void toastFormatResult(String result) {
        Toast.makeText(this, "format result: " + result, Toast.LENGTH_LONG).show();
    }

	/**
	 * Marks the partner link as off and updates the tiles screen if present.
	 */
	private void unlinkWalgreens() {
		AppLinkUtil.setLinkedToWalgreens(false);
		Fragment tilesFragment = getExistingFragmentByFragmentType(FragmentType.TILES);
		if (tilesFragment != null) {
			((TilesFragment)tilesFragment).updateWalgreensStatus(false);
		}
	}

	/**
	 * On confirmation asks the service, with message 1078, to act on Bluetooth, then closes the
	 * dialog.
	 */
	private void displayPopupDialog() {
		final BriratecInfoDialog briratecDialog = new BriratecInfoDialog(this);
		briratecDialog.setOptionalMode();
		briratecDialog.setTitle(R.string.restart_bluetooth_title);
		briratecDialog.setMessage(R.string.restart_bluetooth_dialog);

		briratecDialog.setPositiveButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain();
				message.what = 1078;
				sendMessageToBackgroundService(message);
				briratecDialog.dismiss();
			}
		});
		briratecDialog.show();
	}

	/**
	 * Unlike openLocationSettings, this does not set inLocationSettings, so onPostResume does no
	 * follow-up after it.
	 */
	private void displayLocationServicesPopup() {
		final BriratecInfoDialog briratecDialog = new BriratecInfoDialog(this);
		briratecDialog.setOptionalMode();
		briratecDialog.setTitle(R.string.prompt_location_services_title, getResources().getString(R.string.app_name));
		briratecDialog.setMessage(R.string.prompt_location_services_dialog);
		briratecDialog.setPositiveButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// open location settings screen
				Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				startActivity(myIntent);
				briratecDialog.dismiss();
			}
		});
		briratecDialog.show();
	}

	/**
	 * Public entry point: a bundle carrying FROM_STACK true is treated as a replay, otherwise as
	 * new navigation.
	 */
	public void switchToFragment(FragmentType fragmentType, Bundle bundle) {
		switchToFragment(fragmentType, bundle, ((bundle != null) ? bundle.getBoolean(FragmentStack.FROM_STACK, false) : false));
	}

	/**
	 * 0 shows the navigation icon instead of a title.
	 */
	public void setFragmentTitle(final int resId) {
		if (resId == 0) {
			headerBar.setMiddleViewById(R.id.briratecNavIcon);
		}
		else {
			headerBar.setMiddleViewById(R.id.briratecFragmentTitle);
			headerBar.setTitle(resId);
		}
	}

	public void setFragmentTitle(String title) {
		headerBar.setMiddleViewById(R.id.briratecFragmentTitle);
		headerBar.setTitle(title);
	}

	/**
	 * Reads the FragmentManager back stack, which is separate from fragmentStack; switchToFragment
	 * never adds to it.
	 */
	public boolean isAtTopOfStack(FragmentType fragmentType) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        return (count > 0) && (fragmentType.getTag().equals(fragmentManager.getBackStackEntryAt(count - 1).getName()));
	}

	public void disconnect() {
		Message message = Message.obtain();
		message.what = 1218;
		sendMessageToBackgroundService(message);
	}

	public void makeDeviceStatusRequest() {
		Message message = Message.obtain();
		message.what = 1100;
		sendMessageToBackgroundService(message);
	}

	/**
	 * Sends only while a messenger is connected; otherwise the message is logged and dropped. A
	 * RemoteException is logged and reported, not rethrown.
	 */
	public void sendMessageToBackgroundService(final Message msg) {
		if (backgroundServiceMessenger != null) {
			try {
				backgroundServiceMessenger.send(msg);
			}
			catch (RemoteException e) {
				Log.e(TAG, "RemoteException in sendMessageToBackgroundService()", e);
				Crashlytics.getInstance().core.logException(e); 
			}
		}
		else {
			Log.i(TAG, "background service is null, cant send message what: " + msg.what);
		}
	}

	/**
	 *
	 * @return whether the Briratec is connected currently
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Dispatches both key down and key up, since the activity's back handling runs onBackPressed
	 * on key up.
	 */
	public void pressBackButton() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		dispatchKeyEvent(back);
		KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		dispatchKeyEvent(backUp);
	}

	/**
	 * Pops the current screen and redisplays the record below it with its stored fragment and
	 * bundle. For example [TILES, CHART] becomes [TILES] with TILES shown again, while [TILES]
	 * becomes empty and finishes the activity.
	 */
	public void goBack() {
		if (!fragmentStack.isEmpty()) {
			fragmentStack.pop();
		}

		if (fragmentStack.isEmpty()) {
			finish();
		}
		else {
			final FragmentRecord fragmentRecord = fragmentStack.peek();
			switchToFragment(fragmentRecord.fragmentType, fragmentRecord.bundle, true);
		}
	}

	/**
	 * Starts the launcher, so the app moves to the background while this activity stays alive.
	 */
	public void sendAppToBackground() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// set when opening the location or notification access settings, checked in onPostResume
	private boolean inLocationSettings = false;
	private boolean inNotificationAccessSettings = false;

	public void openLocationSettings() {
		inLocationSettings = true;
		Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		startActivity(myIntent);
	}

	/**
	 * Sets the flag first so onPostResume checks for notification access after the user returns.
	 */
	public void openNotificationAccessSettings() {
		inNotificationAccessSettings = true;
		Intent myIntent = new Intent( "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS" );
		startActivity(myIntent);
	}

	/**
	 * arg1 is 1 to start and 0 to stop.
	 */
	public void enableInteractiveMode(final boolean start) {
		Message message = Message.obtain();
		message.what = 1043;
		message.arg1 = (start) ? 1 : 0;
		sendMessageToBackgroundService(message);
	}

	/**
	 * Reloads the user from preferences only when me is null; the result can still be null if none
	 * is stored.
	 */
	public User getCurrentUser() {
		if(me == null) {
			reloadMe();
		}
		return me;
	}

	/**
	 * Also pushes the reloaded user into the user's own profile screen if it is shown.
	 */
	private void reloadMe() {
		me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
		UserProfileFragment myProfileFragment = (UserProfileFragment) getExistingFragmentByFragmentType(FragmentType.MY_PROFILE);
		if (myProfileFragment != null) {
			myProfileFragment.setUser(me, true);
		}
	}

	public void onUpdatedFeatureSet() {
		reincarnateOrUpdateCurrentFragment();
	}


	// State Logic ..................................................................

	private void reincarnateOrUpdateCurrentFragment() {
		// Redisplays the top screen with a copy of its bundle marked FROM_STACK, so no record is
		// pushed and the stored bundle stays unchanged; on a replay switchToFragment reuses the
		// stored fragment. Pairing, tutorial and both settings screens are left as they are. The
		// navigation menu is refreshed in every case.
		if (fragmentStack != null && !fragmentStack.isEmpty()) {
			final FragmentRecord fragmentRecord = fragmentStack.peek();
			switch (fragmentRecord.fragmentType) {
				case PAIRING:
				case TUTORIAL:
				case USER_SETTINGS:
				case APP_SETTINGS:
					break;
				default:
					final Bundle bundle;
					if (fragmentRecord.bundle != null)
						bundle = new Bundle(fragmentRecord.bundle); // copy bundle
					else
						bundle = new Bundle();
					bundle.putBoolean(FragmentStack.FROM_STACK, true);
					switchToFragment(fragmentRecord.fragmentType, bundle);
			}
		}

		BriratecNavigationFragment briratecNavigationFragment = (BriratecNavigationFragment)getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment");
		if (briratecNavigationFragment != null) {
			briratecNavigationFragment.refreshMenu();
		}
	}

	// InApp Purchase Logic ..................................................................

	private IInAppBillingService mBillingService;
	/**
	 * Once connected, the service interface is stored and the first page of purchases is loaded.
	 */
	private final ServiceConnection mBillingServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			getPurchases();
		}
	};

	/**
	 * Null until the billing connection is up or after it drops.
	 */
	public IInAppBillingService getBillingService() {
		return mBillingService;
	}

	private void getPurchases() {
		getPurchases(null);
	}

	/**
	 * Loads owned in-app purchases page by page with billing API version 3. The call runs in
	 * doInBackground; a RemoteException leaves the result null and processing stops. In
	 * onPostExecute a response code of 0 means success.
	 */
	private void getPurchases(final String token) {
		new AsyncTask<String, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(final String... strings) {
				Bundle purchases = null;
				try {
					String continuationToken = null;
					// execute(token) with a null token still passes a one-element array holding
					// null, so the first page is requested with a null continuation token.
					if (strings.length > 0) {
						continuationToken = strings[0];
					}

					Log.d("InAppPurchasesFragment", "getting purchases");
					purchases = mBillingService.getPurchases(3, getPackageName(), "inapp", continuationToken);
				}
				catch (RemoteException e) {
					Crashlytics.getInstance().core.logException(e);
				}

				return purchases;
			}

			@Override
			protected void onPostExecute(final Bundle result) {
				if (result != null) {
					int response = result.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> purchaseDataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						String continuationToken = result.getString("INAPP_CONTINUATION_TOKEN");

						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							Log.d("InAppPurchasesFragment", purchaseData);

							JSONObject jsonObject = null;
							try {
								// Each purchase's developerPayload is itself JSON holding a
								// userId; only purchases whose userId matches the current user
								// mark the product as purchased and send a receipt, with the
								// signature at the same index when a list exists.
								jsonObject = new JSONObject(purchaseData);
								String productId = jsonObject.getString("productId");
								String developerPayload = jsonObject.getString("developerPayload");
								JSONObject developerObject = new JSONObject(developerPayload);
								long userId = developerObject.getLong("userId");
								Log.d("InAppPurchasesFragment", userId + "");

								String purchaseToken = jsonObject.getString("purchaseToken");

								final InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(productId);
								if (product != null) {
									if (me.getBriratecUserId() == userId) {
										product.setPurchased(true);
										product.setPurchaseToken(purchaseToken);
										if (signatureList != null) {
											PurchasesUtil.sendReceiptData(BriratecMainActivity.this, null, purchaseData, signatureList.get(i), me);
										}
										else {
											PurchasesUtil.sendReceiptData(BriratecMainActivity.this, null, purchaseData, null, me);
										}
									}
								}
								else {
									Crashlytics.getInstance().core.logException(new RuntimeException("unknown productId: " + productId));
								}
							}
							catch (JSONException e) {
								Log.e(TAG, purchaseData, e);
							}
						}

						// A continuation token means more pages, so it calls itself again; only
						// after the last page are features enabled from purchases.
						if (continuationToken != null) {
							getPurchases(continuationToken);
						}
						else {
							EnabledFeaturesUtil.enableFeaturesFromPurchases();
						}
					}
				}
			}
		}.execute(token);
	}

	/**
	 * On connect it registers mMessenger with the service so replies reach handleMessage, then
	 * requests an update, resends any deferred heartbeat probability, requests device status, the
	 * value for message 64 and alert messages, and runs the one-time notification fetch set by a
	 * sign-in.
	 */
	private final ServiceConnection backgroundServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			backgroundServiceMessenger = new Messenger(service);
			Log.i(TAG, "Background Service Attached.");
			try {
				Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				backgroundServiceMessenger.send(msg);
				Log.i(TAG, "requesting update from service");
				requestBackgroundServiceUpdate();
                if(needsSetHeartbeatPostProbability) {
                    setHeartbeatPostProbability(heartbeatPostProbability);
                }
			}
			catch (RemoteException e) {
				Log.e(TAG, "RemoteException in onServiceConnected()", e);
				Crashlytics.getInstance().core.logException(e); 
			}

			Log.i(TAG, "Remote service connected");
			// Set again here because the connection, not only bindService's return value, confirms
			// the binding.
			backgroundServiceBound = true;
			makeDeviceStatusRequest();
            getSnid();
			checkGlobalAlertMessages();
            if(notificationSettingsCheck) {
                sendGeneralNotificationGetRequest();
                sendNotificationSettingsGetRequest();
                notificationSettingsCheck = false;
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the messenger is cleared; backgroundServiceBound stays true so
			// doUnbindBackgroundService still unbinds later.
			backgroundServiceMessenger = null;
			Log.i(TAG, "Remote service Disconnected.");
		}
	};

	/**
	 * Handles a server-side session loss: clears the stored user, deletes OTA files, ends
	 * feedback, unbinds the service and logs the current screen's tag. The sign-out dialog cannot
	 * be canceled; its button goes to sign-in in logout mode.
	 */
	private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Intercepts when the server lets us know that we no longer
			// have an active valid session
			Log.i(TAG, "Got logged out broadcast");
			SharedPreferencesUtil.removeUserFromSharedPref(mPrefs);
			BackgroundService.deleteAllOtaFiles(BriratecMainActivity.this);
			getFeedback().end(BriratecMainActivity.this);
			doUnbindBackgroundService();

			HashMap<String, String> autoLogoutValues = new HashMap<>();
			if (!fragmentStack.isEmpty()) { autoLogoutValues.put("fragment", fragmentStack.peek().fragmentType.getTag()); }
			LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTO_LOGOUT, autoLogoutValues);

			// Using an instance object so the dialog isn't shown more than once
			// if this broadcast is received repeatedly
			if (autoSignOutDialog == null) {
				autoSignOutDialog = new BriratecInfoDialog(BriratecMainActivity.this);
				autoSignOutDialog.setTitle(R.string.force_sign_out_title);
				autoSignOutDialog.setMessage(R.string.force_sign_out_message);
				autoSignOutDialog.setCancelable(false);
				autoSignOutDialog.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						autoSignOutDialog.dismiss();
						exitAndStartSignIn(true);
					}
				});
			}
			if (!autoSignOutDialog.isShowing()) {
				autoSignOutDialog.show();
			}
		}
	};

	/**
	 * Asks an open alarms list to refresh when alarms change elsewhere.
	 */
	private final BroadcastReceiver alarmsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Fragment fragment = getExistingFragmentByFragmentType(FragmentType.ALARMS_LIST);
			if (fragment != null) {
				((AlarmsListFragment) fragment).notifyDataSetChanged();
			}
		}
	};

	/**
	 * Stops the background service so it does not keep running without a user; with logout true,
	 * me is cleared and the sign-in screen gets a "logout" extra.
	 */
	private void exitAndStartSignIn(final boolean logout) {
		stopService(new Intent(this, BackgroundService.class));
		Intent intent = new Intent();
		intent.setClass(this, RegistrationSignInActivity.class);
		if (logout) {
			me = null;
			intent.putExtra("logout", true);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Message 1014 carries replyTo so the service answers through mMessenger; skipped while no
	 * messenger exists.
	 */
	private void requestBackgroundServiceUpdate() {
		if (backgroundServiceMessenger != null) {
			Message msg = Message.obtain();
			msg.replyTo = mMessenger;
			msg.what = 1014;
			try {
				backgroundServiceMessenger.send(msg);
			}
			catch (RemoteException e) {
				Log.e(TAG, "RemoteException in requestBackgroundServiceUpdate()", e);
				Crashlytics.getInstance().core.logException(e); 
			}
		}
	}

	/**
	 * Loads the user from preferences if needed and logs it; returns false only when no user is
	 * stored.
	 */
	private boolean checkValidUserAndSession() {
		// make sure there is a valid user in prefs
		boolean validInstance = true;
		if (me == null) {
			me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
			if (me != null) {
				me.logUserInfo();
			}
			else {
				validInstance = false;
			}
		}
		else {
			me.logUserInfo();
		}
		return validInstance;
	}

	/**
	 * Builds a new fragment for the type. Many types get the user under "user", which mutates the
	 * caller's bundle, and that same bundle object is what switchToFragment stores in the record.
	 * A null bundle is replaced by a new one here, so the stored record keeps null while the
	 * fragment gets the new one.
	 */
	private Fragment setUpNewFragment(final FragmentType fragmentType, Bundle bundle) {

		if (bundle == null) {
			bundle = new Bundle();
		}

		Fragment newFragment = null;
		switch (fragmentType) {
			case PAIRING:
				// Without BLE support a blocking dialog is shown whose button switches to the
				// tiles screen; a PairingFragment is still returned, but without the user entry.
				if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
					final BriratecInfoDialog dialog = new BriratecInfoDialog(BriratecMainActivity.this);
					dialog.setTitle(R.string.ble_not_supported_title);
					dialog.setMessage(R.string.ble_not_supported_text);
					dialog.setCancelable(false);
					dialog.setPositiveButton(new OnClickListener() {
						@Override
						public void onClick(View v) {
							switchToFragment(FragmentType.TILES, null);
							dialog.dismiss();
						}
					});
					dialog.show();
					newFragment = new PairingFragment();
				} else {
					bundle.putSerializable("user",me);
					newFragment = new PairingFragment();
				}
				break;
			case TUTORIAL:
				newFragment = new TutorialFragment();
				break;
			case USER_SETTINGS:
				newFragment = new UserSettingsFragment();
				break;
			case GOAL_SETTINGS:
				bundle.putSerializable("user", me);
				newFragment = new GoalSettingsFragment();
				break;
            case APP_SETTINGS:
                bundle.putSerializable("user", me);
                newFragment = new AppSettingsFragment();
                break;
			case MY_PROFILE:
				bundle.putSerializable("user", me);
				bundle.putBoolean("isMe", true);
				newFragment = new UserProfileFragment();
				break;
			case USER_PROFILE:
				newFragment = new UserProfileFragment();
				break;
			case CHART:
				bundle.putSerializable("user", me);
				newFragment = new ChartFragment();
				break;
			case LEADERBOARD:
				bundle.putSerializable("user", me);
				newFragment = new LeaderboardFragment();
				break;
			case CHAT_THREADS:
				bundle.putSerializable("user", me);
				newFragment = new ChatThreadsFragment();
				break;
			case CHAT_NEW:
				newFragment = new ChatNewFragment();
				break;
			case CHAT_CONVERSATION:
				bundle.putSerializable("user", me);
				newFragment = new ChatConversationFragment();
				break;
			case ADD_FRIENDS:
				newFragment = new AddFriendsFragment();
				break;
			case APP_GALLERY:
				newFragment = new AppGalleryFragment();
				break;
			case APP_LINK:
				newFragment = new AppLinkFragment();
				break;
			case TIPS:
				newFragment = new TipsFragment();
				break;
			case TILES:
				newFragment = new TilesFragment();
				break;
			case GENERAL_NOTIFICATION_SETTINGS:
				bundle.putSerializable("user", me);
				newFragment = new GeneralNotificationSettingsFragment();
				break;
			case TEST:
				// The test screen gets the service messenger as it is at creation time, which is
				// null if the service is not connected yet.
				TestFragment testFragment = new TestFragment();
				testFragment.setService(backgroundServiceMessenger);
				newFragment = testFragment;
				break;
			// Both return null; switchToFragment handles these types before it ever calls this
			// method.
			case MY_LAND:
				break;
			case FEEDBACK:
				break;
			case WEB_VIEW:
				newFragment = new BriratecWebViewFragment();
				break;
			case DEVICE_SETTINGS:
				newFragment = new DeviceOptionsFragment();
				break;
			case DEVICE_INFO:
				newFragment = new DeviceDebugInfoFragment();
				break;
			case ALARMS_LIST:
				newFragment = new AlarmsListFragment();
				break;
			case ALARM_SET:
				newFragment = new AlarmSetFragment();
				break;
			case WALGREENS:
				newFragment = new WalgreensFragment();
				break;
			case IN_APP_PURCHASES:
				newFragment = new InAppPurchasesFragment();
				break;
			case TUTORIAL_VIDEO_WEBVIEW:
				newFragment = new TutorialVideoFragment();
				break;
            case CHART_JOURNAL_EDIT:
                newFragment = new JournalEditFragment();
                break;
		}

		if (newFragment != null) {
			newFragment.setArguments(bundle);
		}

		return newFragment;
	}

	/**
	 * Passes new arguments only to fragments that implement UpdatableFragment; others are left
	 * unchanged.
	 */
	private void setNewArguments(final Fragment fragment, final Bundle bundle) {
		if (fragment instanceof UpdatableFragment) {
			final UpdatableFragment updatableFragment = (UpdatableFragment) fragment;
			updatableFragment.setNewArguments(bundle);
		}
	}

	/**
	 * Core navigation. New navigation pushes a record unless that type is already on top; a replay
	 * reuses the top record's fragment if its type matches. The chosen fragment then replaces the
	 * content frame under its type tag, and header, menu and tiles data are updated.
	 */
	private void switchToFragment(final FragmentType fragmentType, Bundle bundle, final boolean isComingFromStack) {

		// MY_LAND and FEEDBACK open another activity or the support screen and leave the stack
		// untouched.
		if (!startActivityFromFragmentType(fragmentType)) {
			Fragment fragment;
			final FragmentManager fragmentManager = getSupportFragmentManager();
			if (!isComingFromStack) {

				// Selecting the screen already on top only closes the menu and highlights the
				// entry; the new bundle is ignored.
				if (!fragmentStack.isEmpty() && (fragmentStack.peek().fragmentType == fragmentType)) {
					menu.showContent();
					updateMenuSelection(fragmentType);
					return;
				}

				// A clear request empties history for the home type, since home is pushed next
				// anyway, and otherwise keeps a fresh home below. For example [TILES, CHART,
				// LEADERBOARD] to TIPS with the flag becomes [TILES, TIPS].
				if ((bundle != null) && (bundle.getBoolean(BUNDLE_CLEAR_STACK, false))) {
					if (fragmentType == FragmentType.getDefaultHomeType()) {
						fragmentStack.clear();
					}
					else {
						fragmentStack.removeAllButHome();
					}
				}

				fragment = setUpNewFragment(fragmentType, bundle);

				fragmentStack.add(new FragmentRecord(fragment, fragmentType, bundle));
			}
			else {
				// Reuses the stored instance so a screen returned to by back keeps its fragment
				// object; a new one is built only when none is stored or the types differ.
				if (fragmentStack.peek().fragmentType == fragmentType) {
					if (fragmentStack.peek().fragment != null) {
						fragment = fragmentStack.peek().fragment;
					}
					else {
						fragment = setUpNewFragment(fragmentType, bundle);
					}
				}
				else {
					fragment = setUpNewFragment(fragmentType, bundle);
				}
			}

			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Tagging with the type's tag is what lets getExistingFragmentByFragmentType and
			// handleMessage find the live screen.
			fragmentTransaction.replace(R.id.content_frame, fragment, fragmentType.getTag());

			// Make sure activity has not been destroyed while we were updating layout
			if (!isDestroyed()) {
				// Allowing state loss lets this commit run even after the activity state has been
				// saved, for example from service callbacks, without throwing.
				fragmentTransaction.commitAllowingStateLoss();

				setVisibilityAndTextFromFragmentType(fragmentType, bundle);

				// The tiles screen gets the cached activity data, or the daily data from the
				// user's motion state; with no stored user at all it logs out and returns before
				// the menu is updated.
				if (fragment instanceof TilesFragment) {
					if (currentActivityData == null) {
						if (me == null) {
							me = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
							if (me == null) {
								Log.e("TerminateUtil", "User was kicked out while trying to change fragments because he was null");
								TerminateUtil.logoutUser(this);
								return;
							}
						}
						if (me.getMotionState() != null) {
							currentActivityData = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
						}
					}

					if (currentActivityData != null) {
						((TilesFragment) fragment).updateActivityData(currentActivityData);
					}
				}

				menu.showContent();
				updateMenuSelection(fragmentType);
			}
		}
	}

	/**
	 * Returns true when the type was handled by launching something instead of showing a fragment.
	 */
	private boolean startActivityFromFragmentType(final FragmentType fragmentType) {
		boolean handled = true;
		switch (fragmentType) {
			case MY_LAND:
				Intent intent = new Intent(this,CCMyLandActivity.class);
				startActivity(intent);
				break;

			case FEEDBACK:
				getFeedback().showSupport(this, me);
				break;
			default: handled = false; break;
		}
		return handled;
	}

	/**
	 * Starts from defaults (menu per SHOW_MENU, default true, header visible), then applies
	 * per-type overrides. The menu option and the left button share one header slot, so the last
	 * call wins: ALARMS_LIST sets MENU, then showMenuOption(false) hides the left slot.
	 */
	private void setVisibilityAndTextFromFragmentType(final FragmentType fragmentType, final Bundle bundle) {
		boolean showMenu = true;
		if (bundle != null) {
			showMenu = bundle.getBoolean(SHOW_MENU, true);
		}

		showMenuOption(showMenu);
		showHeader(true);

		switch (fragmentType) {
			// These full-screen flows hide the header, the menu button and the right button.
			case PAIRING:
			case WALGREENS:
			case IN_APP_PURCHASES:
				setRightButtonVisible(-1);
				showMenuOption(false);
				showHeader(false);
				break;
			case TUTORIAL:
				setRightButtonVisible(-1);
				showHeader(false);
				break;
			case GOAL_SETTINGS:
			case USER_SETTINGS:
            case APP_SETTINGS:
				setFragmentTitle(R.string.SETTINGS_TITLE);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case MY_PROFILE:
				setFragmentTitle(R.string.my_profile);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case USER_PROFILE:
				setFragmentTitle(R.string.FRIENDS_PROFILE_TITLE);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case CHART:
                if(getChartUtil().showMenu()) setRightButtonVisible(RightButton.CALENDAR.getViewId());
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				setFragmentTitle(R.string.charts);
				break;
			case LEADERBOARD:
				setFragmentTitle(R.string.friends);
				setRightButtonVisible(RightButton.ADD_FRIENDS.getViewId());
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case CHAT_THREADS:
				setFragmentTitle(R.string.CHAT_TITLE);
				setRightButtonVisible(RightButton.COMPOSE.getViewId());
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case CHAT_NEW:
				setFragmentTitle(R.string.CHAT_NEW_MESSAGE);
				setRightButtonVisible(-1);
				// Only one build flavor shows a back button on the chat and friend screens; others
				// keep whatever showMenuOption set.
				if ("acer".equals(BuildConfig.FLAVOR)) {
					setLeftButtonVisible(LeftButton.BACK.getViewId());
				}
				break;
			case CHAT_CONVERSATION:
				setRightButtonVisible(RightButton.PORTRAIT.getViewId());
				if ("acer".equals(BuildConfig.FLAVOR)) {
					setLeftButtonVisible(LeftButton.BACK.getViewId());
				}
				break;
			case ADD_FRIENDS:
				setFragmentTitle(R.string.SLIDEOUT_FIND_FRIENDS);
				setRightButtonVisible(-1);
				if ("acer".equals(BuildConfig.FLAVOR)) {
					setLeftButtonVisible(LeftButton.BACK.getViewId());
				}
				break;
			case APP_GALLERY:
				setFragmentTitle(R.string.APP_GALLERY_TITLE);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case APP_LINK:
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case TIPS:
				setFragmentTitle(R.string.tips_and_tricks);
				setRightButtonVisible(RightButton.REFRESH.getViewId());
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case TILES:
				setFragmentTitle(0);
				headerBar.setMiddleViewById(R.id.briratecNavIcon);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case GENERAL_NOTIFICATION_SETTINGS:
				setFragmentTitle(R.string.notifications);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case TEST:
				setFragmentTitle(R.string.testing);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case WEB_VIEW:
				break;
			case DEVICE_SETTINGS:
				// The header is kept only for one build flavor; the title and buttons are set
				// either way.
				if ("acer".equals(BuildConfig.FLAVOR)) {
					showHeader(true);
				}
				else {
					showHeader(false);
				}
				setFragmentTitle(R.string.device_settings);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case DEVICE_INFO:
				showHeader(false);
				setFragmentTitle(R.string.SETTINGS_DEVICE_TITLE);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
			case ALARMS_LIST:
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				showMenuOption(false);
				break;
			case ALARM_SET:
				setRightButtonVisible(RightButton.SAVE.getViewId());
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				showMenuOption(false);
				break;
			default:
				setFragmentTitle(0);
				setRightButtonVisible(-1);
				setLeftButtonVisible(LeftButton.MENU.getViewId());
				break;
		}
	}

	/**
	 * Highlights the entry for the type in the navigation fragment when that fragment exists.
	 */
	private void updateMenuSelection(final FragmentType fragmentType) {
		// Change menu item selection
		final Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment");
		if (menuFragment != null) {
			((BriratecNavigationFragment)menuFragment).setSelected(fragmentType);
		}
	}

	/**
	 * Finds any fragment currently added under the type's tag; callers cast the result and must
	 * handle null.
	 */
	private Fragment getExistingFragmentByFragmentType(FragmentType fragmentType) {
		return getSupportFragmentManager().findFragmentByTag(fragmentType.getTag());
	}

	private void setLeftButtonVisible(final int buttonId) {
		headerBar.setLeftViewById(buttonId);
	}

	/**
	 * Sets which right header button is visible
	 */
	private void setRightButtonVisible(final int buttonId) {
		headerBar.setRightViewById(buttonId);
	}

	/**
	 * Sets visibility of the menu button in the header
	 */
	private void showMenuOption(final boolean show) {
		// Writes the same left slot as setLeftButtonVisible, showing the nav button or -1.
		headerBar.setLeftViewById(show ? R.id.nav_button : -1);
	}

	/**
	 * Shows or hides the header area
	 */
	private void showHeader(final boolean show) {
		headerBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	// Handles unbinding from background service.
	private void doUnbindBackgroundService() {
		// The flag is cleared after unbinding, so a second call (for example logout, then
		// onDestroy) does nothing. Unregistering uses the same mMessenger as registration.
		if (backgroundServiceBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (backgroundServiceMessenger != null) {
				try {
					Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					backgroundServiceMessenger.send(msg);
				}
				catch (RemoteException e) {
					Log.e(TAG, "RemoteException in doUnbindBackgroundService()", e);
					Crashlytics.getInstance().core.logException(e); 
				}
			}
			unbindService(backgroundServiceConnection);
			backgroundServiceBound = false;
			Log.i(TAG, "Unbinding.");
		}
	}

	/**
	 * Sends message 1015 with the value under "prob" when connected; otherwise sets the flag so
	 * onServiceConnected sends it later.
	 */
	private void setHeartbeatPostProbability(final float p){
		if(backgroundServiceMessenger!= null) {
			Bundle b = new Bundle();
			b.putFloat("prob", p);
			Message m = Message.obtain();
			m.what = 1015;
			m.setData(b);
			try {
				backgroundServiceMessenger.send(m);
			}
			catch (RemoteException e) {
				Log.e(TAG, "RemoteException in setHeartbeatPostProbability", e);
				Crashlytics.getInstance().core.logException(e); 
			}
			needsSetHeartbeatPostProbability = false;
		}
		else {
            needsSetHeartbeatPostProbability = true;
            Log.i(TAG, "no probability");
		}
	}

	/**
	 * arg1 is 1 for on and 0 for off.
	 */
	public void onWeatherAlertToggled(boolean on) {
		Message msg = Message.obtain();
		msg.what = 1400;
		msg.arg1 = (on) ? 1 : 0;
		sendMessageToBackgroundService(msg);
	}

    public void setUpGeneralNotificationSettingsFragment() {
        GeneralNotificationSettingsUtil.populateGeneralNotificationSettingsListFromTable(this);
    }

    /**
     * Serializes each setting to JSON; entries that fail are logged and skipped. The resulting
     * array string is passed under "installedAppList" to the notification settings screen.
     */
    public void setUpGeneralNotificationSettingsFragmentCallback(ArrayList<GeneralNotificationSettings> settingsList) {
        Bundle bundle = new Bundle();
        JSONArray settingsListJSON = new JSONArray();

        for(GeneralNotificationSettings settings:settingsList) {
            try {
                settingsListJSON.put(GeneralNotificationSettingsUtil.toJSONObject(settings));
            } catch (JSONException e) {
                Log.e(TAG,"JSONException in setUpGeneralNotificationSettingsFragmentCallback()", e);
                Crashlytics.getInstance().core.logException(e);
            }
        }

        bundle.putString("installedAppList", settingsListJSON.toString());
        switchToFragment(FragmentType.GENERAL_NOTIFICATION_SETTINGS, bundle);
    }

    /**
     * Message 1700 is also sent once after a sign-in from onServiceConnected.
     */
    public void sendGeneralNotificationGetRequest() {
        Message msg = Message.obtain();
        msg.what = 1700;
        sendMessageToBackgroundService(msg);
    }

    /**
     * The enabled-apps JSON travels in msg.obj.
     */
    public void sendGeneralNotificationPostRequest(String enabledAppsJSON) {
        Message msg = Message.obtain();
        msg.what = 1701;
        msg.obj = enabledAppsJSON;
        sendMessageToBackgroundService(msg);
    }

    public void sendNotificationSettingsPostRequest() {
        Message msg = Message.obtain();
        msg.what = 1704;
        sendMessageToBackgroundService(msg);
    }

    public boolean checkNewInstalledApps() {
        return SharedPreferencesUtil.getNewAppInstalled(this);
    }

    /**
     * Margin mode lets a swipe from the edge open the menu; none requires the nav button.
     */
    public void swipeToOpenMenu(boolean enabled) {
        if(enabled) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        }
        else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

	/**
	 * Runs after the URL map is available. startService keeps the service running beyond this
	 * binding, and doBindBackgroundService then connects to it; the remaining calls refresh
	 * partner status and send unsynced receipts.
	 */
	private void onUrlMapReady() {
		startService(new Intent(this, BackgroundService.class));
		doBindBackgroundService();
		AppLinkUtil.findWalgreensStatus(this);
		PurchasesUtil.sendUnsyncedReceipts(this, me);
	}

	private void doBindBackgroundService() {
		Intent i = new Intent(this, BackgroundService.class);
		// Stores bindService's result; the messenger arrives later in onServiceConnected.
		backgroundServiceBound = bindService(i, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, "Binding.");
	}

	/**
	 * Ids are enum ordinals, each applied independently when present (not -1); it returns true
	 * only when both are present. For example vendorId 2 with no manufacturerId updates
	 * linkedVendor but returns false, so nothing is saved.
	 */
	private boolean extractLinkedVendorInfo(final Bundle messageBundle) {
		final int vendorId = messageBundle.getInt("vendorId", -1);
		if (vendorId > -1) {
			linkedVendor = BriratecVendor.values()[vendorId];
		}

		final int manufacturerId = messageBundle.getInt("manufacturerId", -1);
		if (manufacturerId > -1) {
			linkedManufacturer = BriratecManufacturer.values()[manufacturerId];
		}

		return ((vendorId > -1) && (manufacturerId > -1));
	}

	/**
	 * Persists whatever values the fields currently hold, including ones set by earlier messages.
	 */
	private void saveLinkedVendorInfo() {
		SharedPreferencesUtil.saveManufacturer(this, linkedManufacturer);
		SharedPreferencesUtil.saveVendor(this, linkedVendor);
	}

	private void checkGlobalAlertMessages() {    // check if there are any messages to display
		Message msg = Message.obtain();
		// Sent on every resume and again in onServiceConnected, because the first send is dropped
		// if the service is not yet connected.
		msg.what = 49;
        Log.e(TAG,"checking global messages");
		sendMessageToBackgroundService(msg);
	}

    /**
     * Set after a sign-in in completeOnCreate and cleared in onServiceConnected after the
     * notification fetches, so they run once per sign-in.
     */
    private boolean notificationSettingsCheck = false;

    private void sendNotificationSettingsGetRequest() {
        Message msg = Message.obtain();
        msg.what = 1703;
        sendMessageToBackgroundService(msg);
    }

	/**
	 * Sends message 64 through the same path, so it is dropped while the service is not connected;
	 * onServiceConnected calls this.
	 */
	private void getSnid() {
        Message message = Message.obtain();
        message.what = 64;
        sendMessageToBackgroundService(message);
	}
}
