package com.briratec.app.services;

import static com.briratec.app.android.pairing.RunningApp.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.CCMyLandActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.MainScreen;
import com.briratec.app.android.dialogs.FirmwareUpdateDialog;
import com.briratec.app.android.pairing.PairingFragment;
import com.briratec.app.android.pairing.RunningApp;
import com.briratec.app.model.Goal;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.tiles.ActivityProgressTile;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.DeviceEndpoints;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecFile;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.PeripheralManagerWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The background service's device jobs as the app runs them: a user pairs the device through the
 * app, the phone goes off (the link closes), the device records meanwhile, and the app starts again
 * for the paired user: its new BackgroundService connects, syncs, uploads, pushes and checks.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceDeviceJobsTest {

	/** the server keeps each device registered to its account: every test pairs a new one */
	private static int devices;

	private RunningApp app;
	private PeripheralManagerWrapper.Device device;
	private BriratecMainActivity main;

	@Before
	public void setUp() throws Exception {
		// Firmware is reset to none before each test; the firmware test puts its own version.
		DeviceEndpoints.putFirmware(null, null);
		DeviceEndpoints.putWhitelist("Alarms.skd");
		// Ends an offload loop left from an earlier test so its first check is timed from this
		// test.
		FileOffloader.getInstance(null).endOffloadLoop();
		app = RunningApp.start();
		// The counter suffix gives names ending 10, 11, 12 and so on, one per test.
		device = new PeripheralManagerWrapper.Device("H0123456789ABCDEF4" + (10 + devices++), "00:11:22:33:44:77");
		final PairingFragment pairing = app.pairTouch(device);
		// Next is clicked twice, with a settle between, to step through the pairing screens.
		app.click(step(pairing).findViewById(R.id.next));
		app.settle(1);
		app.click(step(pairing).findViewById(R.id.next));
		final PeripheralManager manager = PeripheralManager.getInstance(app.app);
		// Closes the link after pairing, so restart shows the service reconnecting on its own.
		manager.disconnect(manager.getPeripheral(device.name));
		app.settle(1);
	}

	/** The app starts again for the paired user (MainScreen: service started and bound, main screen). */
	private void restart(int seconds) {
		main = MainScreen.open(app.app);
		app.settle(seconds);
	}

	private SharedPreferences prefs() {
		return SharedPreferencesUtil.getUserPrefs(app.app);
	}

	@Test
	public void connectsToTheRegisteredDeviceOnStartAndPushesProfileGoalAndMilestones() {
		// 64 is an arbitrary level that must turn up in the stored device info after the sync.
		device.battery = 64;
		restart(3);
		assertTrue(PeripheralManager.getInstance(app.app).getPeripheral(device.name).isConnected());
		final User user = SharedPreferencesUtil.getUserFromSharedPref(prefs());
		// Profile, goal and milestone count on the device are compared with the stored user's.
		assertEquals(user.toSDKUser().toString(), device.userProfile.toString());
		assertEquals(user.getGoalSteps(), device.goal.getValue(), 0);
		assertEquals(user.getMilestones().toArray().length, device.milestones.length);
		// the device info went to the server and the device status to the screens
		assertEquals(64, SharedPreferencesUtil.getDeviceInfo(app.app).getBatteryPercent());
	}

	@Test
	public void syncedActivityIsUploadedAndShownOnTilesAndInMyLand() {
		// One record for the current hour: 4321 walking, 79 running and 12 stairs.
		device.records.add(today(4321, 79, 12));
		restart(3);
		// CumulativeDataOffloader reports the records offloaded, so the device deletes them
		assertTrue(device.records.isEmpty());
		// The step tile shows walking plus running, 4321 + 79 = 4400, with a grouping comma; the
		// 12 stairs are not in it.
		assertEquals("4,400", stepTile());
		// the service posted the day and read the server's stats back (one minute after the sync)
		app.settle(61);
		final Motion motion = SharedPreferencesUtil.getUserFromSharedPref(prefs()).getMotionState();
		assertEquals(4400, motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_WEEKLY).getStepCount());
		// the settings screen's save keeps them
		main.sendMessageToBackgroundService(Message.obtain(null, 1045, 0, 1));
		app.settle(0);
		assertEquals(4400, SharedPreferencesUtil.getUserFromSharedPref(prefs()).getMotionState()
				.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_WEEKLY).getStepCount());

		Robolectric.buildActivity(CCMyLandActivity.class).setup();
		app.settle(0);
		// Energy counts all three parts of the record: 4321 + 79 + 12 = 4412.
		assertEquals(4321 + 79 + 12, CCMyLandActivity.getEnergy());
	}

	@Test
	public void eachOfTwoTimedGoalsExpiresOnce() {
		restart(1);
		final List<Long> expired = new ArrayList<>();
		// With a reply Messenger registered, the service's messages reach this handler; only code
		// 1008 replies are kept, as goal ids.
		final Message register = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), message -> {
			if (message.what == 1008) {
				expired.add(((Goal) message.getData().getSerializable("goal")).getGoalId());
			}
			return true;
		}));
		main.sendMessageToBackgroundService(register);
		// Two goals, ids 1 and 2, differing in their third argument (2 and 4), each sent under
		// code 1010.
		for (final Goal goal : new Goal[]{new Goal(1, Goal.Category.STEP, 2), new Goal(2, Goal.Category.STEP, 4)}) {
			final Message add = Message.obtain(null, 1010);
			add.getData().putSerializable("goal", goal);
			main.sendMessageToBackgroundService(add);
		}
		app.settle(6);
		// List equality checks order and count, so a duplicate or missing expiry fails the test.
		assertEquals(Arrays.asList(1L, 2L), expired);
	}

	@Test
	public void whitelistedFilesStayAndAFileRefusedByTheServerIsOffloadedAgain() {
		DeviceEndpoints.putWhitelist("Alarms.skd");
		device.files.add(file("Alarms.skd", "alarms", 0));
		device.files.add(file("hr.log", "hr 1700000000 71", 1));   // damaged on reading: refused
		restart(3);
		app.settle(61);   // the offload loop's first check
		// Both files remain: the whitelisted one is kept and the damaged one was refused, so a
		// sync is still pending.
		assertEquals(2, device.files.size());
		assertTrue(SharedPreferencesUtil.needsSync(prefs()));

		device.files.set(1, file("hr.log", "hr 1700000000 71", 0));   // read well next time
		app.settle(300);   // the service's resync check
		assertEquals(1, device.files.size());
		// After the resync only the whitelisted file is left and the pending flag is cleared.
		assertEquals("Alarms.skd", device.files.get(0).getFilename());
		assertFalse(SharedPreferencesUtil.needsSync(prefs()));
	}

	@Test
	public void yesterdaysActivityRollsOverBeforeTodaysSync() {
		final User user = SharedPreferencesUtil.getUserFromSharedPref(prefs());
		user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).setActivityData(5000, 0, 0, 0, 0, 0);
		user.getMotionState().getEnergyData().updatePebbleCreatedEnergy(5000, 0, 0);
		final Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY)
				.setActivityDate(DateUtil.getDateFormatter().format(yesterday.getTime()));
		// The stored user now holds 5000 steps and 5000 created energy dated yesterday, written at
		// once so the service reads it on start.
		SharedPreferencesUtil.putUserIntoSharedPrefImmediate(prefs(), user);
		device.records.add(today(300, 0, 0));
		restart(3);
		app.settle(60);   // the service keeps the day's data a minute after an update
		final Motion motion = SharedPreferencesUtil.getUserFromSharedPref(prefs()).getMotionState();
		assertEquals(DateUtil.getCurrentDateAsString(), motion.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getActivityDate());
		// The tile shows only today's 300, while created energy adds them up: 5000 + 300 = 5300.
		assertEquals("300", stepTile());
		assertEquals(5300, motion.getEnergyData().getCreated());
	}

	@Test
	public void newerFirmwareIsOfferedOnlyWhenTheBatteryAllows() {
		// The backend offers 2.0.0 and the device reports it as its update version; battery 5
		// brings the warning instead.
		DeviceEndpoints.putFirmware("2.0.0", "firmware 2.0.0".getBytes(StandardCharsets.UTF_8));
		device.updateVersion = "2.0.0";
		device.battery = 5;
		restart(4);
		// the low battery is reported and the update kept back
		assertTrue(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).contains(main.getString(R.string.battery_warning)));
		for (final Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof FirmwareUpdateDialog);
		}

		device.battery = 90;   // charged: the app asks again
		final Message check = Message.obtain();
		check.what = 2030;
		// Sent with code 2030 after the battery is set to 90; a second later the update dialog is
		// the latest shown.
		main.sendMessageToBackgroundService(check);
		app.settle(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof FirmwareUpdateDialog);
		app.click(ShadowDialog.getLatestDialog().findViewById(R.id.install));
		app.settle(3);
		// After the install click and three seconds, the device reports the new firmware.
		assertEquals("2.0.0", device.firmwareVersion);
	}

	private static BriratecCumulativeActivityData today(long walking, long running, long stairs) {
		// Month is Calendar's zero-based value plus one, and minute is 0, so the record falls at
		// the start of the current hour.
		final Calendar now = Calendar.getInstance();
		return new BriratecCumulativeActivityData(new BriratecDateTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), 0),
				new BriratecActivityData(walking, running, stairs, 1800, 2.5, 180));
	}

	private static BriratecFile file(String name, String text, int damage) {
		// damage moves the third argument off the fourth (1235 against 1234) and the fifth from 1
		// to 2; damage 0 leaves them matching.
		return new BriratecFile(name, text.getBytes(StandardCharsets.UTF_8), 1234 + damage, 1234, 1 + damage,
				new BriratecDateTime(2024, 5, 6, 8, 0), 0);
	}

	/** @return the steps tile's number on the main screen */
	private String stepTile() {
		return tileText(main.findViewById(R.id.tileGridView));
	}

	/** @return the texts shown in the view, one after another */
	private static String text(View view) {
		// Each TextView adds its text and a | separator, and children follow depth first, so a
		// container's own text precedes what it nests.
		String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += text(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	private static String tileText(View view) {
		// Returns the main text of the first step tile in depth-first order; other tiles and leaf
		// views give null.
		if (view instanceof ActivityProgressTile && ((ActivityProgressTile) view).getActivity() == Goal.Category.STEP) {
			return ((TextView) view.findViewById(R.id.main_text)).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final String text = tileText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
