/*
 * Tests PairingFragment on its own inside a bare FragmentActivity. setUp adds it with empty
 * arguments under its tag, then runs pending transactions and the main looper so that its first
 * step view exists. currentStep reads the fragment's first child, which is the step on screen.
 * click idles the looper after each tap so that step changes take effect before the assertions.
 */
package com.briratec.app.android.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.touch.TouchChargeInCradleView;
import com.briratec.app.android.pairing.touch.TouchIntroView;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.datatypes.ConnectionStage;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PairingFragmentTest {

	private FragmentActivity activity;
	private PairingFragment fragment;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragment = new PairingFragment();
		fragment.setArguments(new Bundle());
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, PairingFragment.FRAGMENT_TAG).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View currentStep() {
		return ((ViewGroup) fragment.getView()).getChildAt(0);
	}

	private void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void severalCloseDevicesAreReportedOnlyOnce() {
		// Three peripherals in range at once are reported as too many devices.
		fragment.setPeripherals(new ArrayList<>(Arrays.asList(
				new Peripheral("H3CB6EDA18", "00:00:00:00:00:01", -50),
				new Peripheral("H3CB6EDA19", "00:00:00:00:00:02", -55),
				new Peripheral("H3CB6EDA20", "00:00:00:00:00:03", -60))));
		assertEquals(PeripheralAdapter.PeripheralAdapterState.TOO_MANY_DEVICES, fragment.getAdapterState());
		// A second read of the same list gives ONE_DEVICE, so the too-many warning is reported
		// only once.
		assertEquals(PeripheralAdapter.PeripheralAdapterState.ONE_DEVICE, fragment.getAdapterState());

		// An empty list gives NO_DEVICES.
		fragment.setPeripherals(new ArrayList<Peripheral>());
		assertEquals(PeripheralAdapter.PeripheralAdapterState.NO_DEVICES, fragment.getAdapterState());
	}

	@Test
	public void serverErrorStepsBackWithAPopupAndOtherFailuresStayOnTheStep() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(currentStep() instanceof SelectDeviceGridView);
		click(currentStep().findViewWithTag(SelectDeviceGridView.TOUCH_TAG));
		assertTrue(currentStep() instanceof TouchIntroView);
		click(currentStep().findViewById(R.id.next));
		assertTrue(currentStep() instanceof TouchChargeInCradleView);

		// A TOKEN_FAIL error steps back from charge-in-cradle to the intro and shows a popup with
		// the invalid-auth message.
		fragment.onConnectionFailed(ConnectionStage.NOT_SCANNING, PairingErrors.Error.TOKEN_FAIL);
		assertTrue(currentStep() instanceof TouchIntroView);
		final Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(activity.getString(R.string.PLAY_AUTH_INVALID),
				((TextView) popup.findViewById(R.id.message)).getText().toString());

		click(currentStep().findViewById(R.id.next));
		// A failure with no error code stays on the charge step, reveals contact-us and opens no
		// new dialog, since the latest dialog is still the earlier popup.
		fragment.onConnectionFailed(ConnectionStage.NOT_SCANNING, null);
		assertTrue(currentStep() instanceof TouchChargeInCradleView);
		assertEquals(View.VISIBLE, currentStep().findViewById(R.id.contact_us).getVisibility());
		assertSame(popup, ShadowDialog.getLatestDialog());
	}
}
