package com.briratec.app.android.pairing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.MainScreen;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.model.User;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.PeripheralManagerWrapper;
import com.briratec.sdk.StandInDevice;
import com.rest.StartedRequests;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the app as it runs on a phone (MainScreen: a signed-in user, BriratecMainActivity
 * and the real BackgroundService, which owns PeripheralManager, bound to it through its
 * Messenger), with a fresh PeripheralManager, time passing, and the pairing screens driven.
 */
public final class RunningApp {

	public final Application app = RuntimeEnvironment.getApplication();
	/** the signed-in user, as signed up */
	public final User user;
	public final BriratecMainActivity activity;

	private RunningApp() throws Exception {
		// PeripheralManager is a process-wide singleton: each app starts with a fresh one
		final Field instance = PeripheralManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so the target object is null.
		instance.set(null, null);
		// Clears any device an earlier app left in the wrapper.
		PeripheralManagerWrapper.setDevice(null);
		user = SignedInUser.signUp(app);
		activity = MainScreen.open(app);
		// Lets the startup requests run and a first second pass.
		settle(1);
	}

	public static RunningApp start() throws Exception {
		return new RunningApp();
	}

	/** Lets the app run for that many seconds, with its REST requests answered by the stand-in. */
	public void settle(int seconds) {
		// Each second, the requests started so far are answered before the clock moves. Their
		// replies are handled within that second.
		for (int i = 0; i < seconds; i++) {
			StartedRequests.run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Answers the requests the last second started and runs what it posted. With 0 seconds,
		// this is all settle does.
		StartedRequests.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public PairingFragment pairTouch(PeripheralManagerWrapper.Device device) {
		return pair(device, SelectDeviceGridView.TOUCH_TAG);
	}

	/**
	 * Pairs the stand-in device through the pairing screens: the kind whose tile has that tag
	 * (SelectDeviceGridView's TOUCH_TAG or FUSION_TAG), its intro, then connect in the cradle; the
	 * app scans, connects and registers it with the server's token.
	 */
	public PairingFragment pair(PeripheralManagerWrapper.Device device, String tileTag) {
		// The device is in range before the pairing screen opens, so the scan can find it.
		StandInDevice.bringInRange(app, device);
		final PairingFragment pairing = (PairingFragment) show(BriratecMainActivity.FragmentType.PAIRING, new Bundle());
		click(step(pairing).findViewWithTag(tileTag));
		click(step(pairing).findViewById(R.id.next));
		click(step(pairing).findViewById(R.id.connect_device));
		// Eight seconds of running give the scan delay, the connection and the registration time
		// to finish.
		settle(8);
		return pairing;
	}

	/** @return the pairing step on screen */
	public static View step(PairingFragment pairing) {
		return ((ViewGroup) pairing.getView()).getChildAt(0);
	}

	public void click(View view) {
		view.performClick();
		settle(0);
	}

	/** Opens a screen as the app's menu and tiles do. */
	public Fragment show(BriratecMainActivity.FragmentType type, Bundle bundle) {
		activity.switchToFragment(type, bundle);
		settle(0);
		// The screen is found by its type's tag, the one it was added under.
		return activity.getSupportFragmentManager().findFragmentByTag(type.getTag());
	}
}
