/*
 * Runs the paired device's options screen against the device model and the server: sleep mode,
 * call notifications, unpairing, debug info and firmware update. setUp clears the server's
 * firmware, starts RunningApp, pairs a new device through two next steps and opens
 * DEVICE_SETTINGS. Each test clicks through RunningApp and then calls settle so the work a click
 * starts is done before anything is asserted.
 */
package com.briratec.app.android.fragments;

import static com.briratec.app.android.pairing.RunningApp.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingFragment;
import com.briratec.app.android.pairing.RunningApp;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.DeviceEndpoints;
import com.briratec.sdk.PeripheralManagerWrapper;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The options of a paired device, run through the app with the stand-in device and server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceOptionsFragmentTest {

	/** the server keeps each device registered to its account: every test pairs a new one */
	private static int devices;

	private RunningApp app;
	private PeripheralManagerWrapper.Device device;
	private DeviceOptionsFragment options;

	@Before
	public void setUp() throws Exception {
		// Leaves the server with no firmware from an earlier test; only the update test puts one.
		DeviceEndpoints.putFirmware(null, null);
		app = RunningApp.start();
		// The counter grows with each test, so the name ends in 10, then 11 and so on, and each
		// test pairs a device the server has not seen.
		device = new PeripheralManagerWrapper.Device("H0123456789ABCDEF1" + (10 + devices++), "00:11:22:33:44:66");
		final PairingFragment pairing = app.pairTouch(device);
		// The two next taps, with a settle between them, finish the pairing steps that pairTouch
		// leaves on screen.
		app.click(step(pairing).findViewById(R.id.next));
		app.settle(1);
		app.click(step(pairing).findViewById(R.id.next));
		options = (DeviceOptionsFragment) app.show(FragmentType.DEVICE_SETTINGS, new Bundle());
		app.settle(1);
	}

	private void confirm() {
		app.click(ShadowDialog.getLatestDialog().findViewById(R.id.positive_button));
		app.settle(1);
	}

	@Test
	public void sleepModeReachesTheDeviceAndNotificationSwitchesTheServer() {
		app.click(options.getView().findViewById(R.id.sleep_switch));
		app.settle(1);
		assertTrue(device.sleepTracking);
		// Switching sleep on also saves a positive sleep start time in the user prefs.
		assertTrue(SharedPreferencesUtil.getSleepStartTime(SharedPreferencesUtil.getUserPrefs(app.app)) > 0);
		app.click(options.getView().findViewById(R.id.sleep_switch));
		app.settle(1);
		assertFalse(device.sleepTracking);

		app.click(options.getView().findViewById(R.id.incoming_calls_switch));
		app.settle(1);
		// the phone forgets its copy; the background service fetches the server's
		SharedPreferencesUtil.saveNotificationSettingsFromJSON(app.app, "{}");
		final Message fetch = Message.obtain();
		// A message with what 1703 is sent to the background service; the saved incoming_calls_on
		// coming back true shows the server kept the switch.
		fetch.what = 1703;
		app.activity.sendMessageToBackgroundService(fetch);
		app.settle(1);
		assertTrue(SharedPreferencesUtil.getTouchSetting(SharedPreferencesUtil.getUserPrefs(app.app), "incoming_calls_on"));
	}

	@Test
	public void unpairingRemovesTheUserFromTheDeviceAndTheDeviceFromTheAccount() {
		app.click(options.getView().findViewById(R.id.deregister_device));
		confirm();
		// Unpairing clears the device's userID and the saved user's getPebbleId, and the pairing
		// screen is shown next.
		assertNull(device.userID);
		assertNull(SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(app.app)).getPebbleId());
		assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PairingFragment);
	}

	@Test
	public void debugInfoShowsTheServersVendorSerialAndTheDevicesVersions() {
		app.click(options.getView().findViewById(R.id.debug_info));
		final View info = app.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		assertEquals(device.name, text(info, R.id.device_id));
		assertEquals(device.firmwareVersion, text(info, R.id.software_version));
		assertEquals(device.hardwareVersion, text(info, R.id.hardware_version));
		// Only the "SN" prefix of the shown serial is checked.
		assertTrue(text(info, R.id.snid).startsWith("SN"));
	}

	@Test
	public void firmwareUpdateFailingPartWayCanBeRunAgainToCompletion() {
		DeviceEndpoints.putFirmware("2.1.0", "firmware 2.1.0".getBytes(StandardCharsets.UTF_8));
		device.updateVersion = "2.1.0";
		// The device model fails the first install partway, leaving the BRIRATEC_ERROR state and
		// firmware still at 1.0.0; settle(3) gives the install more time than a single step.
		device.updateFailsAt = 50;
		app.click(options.getView().findViewById(R.id.software_update));
		app.settle(1);
		app.click(ShadowDialog.getLatestDialog().findViewById(R.id.install));
		app.settle(3);
		assertEquals(UpdateManager.UpdateEvent.BRIRATEC_ERROR, UpdateManager.getInstance().getState());
		assertEquals("1.0.0", device.firmwareVersion);

		final PairingFragment updating = (PairingFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The failed update is shown on a PairingFragment step, which is left before the options
		// are reopened.
		app.click(step(updating).findViewById(R.id.leave_update_button));
		// -1 lets the second install run to the end and report 2.1.0.
		device.updateFailsAt = -1;
		options = (DeviceOptionsFragment) app.show(FragmentType.DEVICE_SETTINGS, new Bundle());
		app.click(options.getView().findViewById(R.id.software_update));
		app.settle(1);
		app.click(ShadowDialog.getLatestDialog().findViewById(R.id.install));
		app.settle(3);
		assertEquals("2.1.0", device.firmwareVersion);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
