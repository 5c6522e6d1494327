/*
 * Tests single touch pairing steps on a plain Robolectric activity, with RecordingPairingAction
 * standing in for the host that a step drives. Each test builds a step, attaches it through show,
 * then clicks its buttons or calls its callbacks and compares the recorded call list. The main
 * looper's clock is moved by hand, so a step's delayed scan handling can be checked just before
 * and just after the delay. The call list is cleared between phases, so each assertion sees only
 * that phase's calls.
 */
package com.briratec.app.android.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.touch.TouchChargeInCradleView;
import com.briratec.app.android.pairing.touch.TouchCheckUpdatesView;
import com.briratec.app.android.pairing.touch.TouchConnectedView;
import com.briratec.app.android.pairing.touch.TouchIntroView;
import com.briratec.app.android.pairing.touch.TouchUnableToCompleteUpdateView;
import com.briratec.app.android.pairing.touch.TouchUpToDateView;
import com.briratec.sdk.datatypes.ConnectionStage;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingStepsTest {

	private Activity activity;
	private RecordingPairingAction action;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume; the theme is set before any
		// step is built, so steps built on this context pick up the pairing style.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.AppTheme_Pairing);
		// A fresh recorder per test: calls starts empty and the scan answers NO_DEVICES until a
		// test changes it.
		action = new RecordingPairingAction();
	}

	/**
	 * Attaching the step and then running the looper's pending tasks is what starts a step's work;
	 * the second test shows that building a step alone records nothing.
	 */
	private void show(PairingView view) {
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs only the tasks due by then, so a
	 * post delayed by CREATE_DELAY fires only once the whole delay has passed.
	 */
	private void waitForScan(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void cradleStepConnectsOnlyOneCloseDeviceAndOffersTryAgainOtherwise() {
		final TouchChargeInCradleView view = new TouchChargeInCradleView(activity, action);
		show(view);
		final TextView connect = (TextView) view.findViewById(R.id.connect_device);

		connect.performClick();
		assertEquals(Collections.singletonList("startScan"), action.calls);
		assertEquals(View.GONE, view.findViewById(R.id.back).getVisibility());
		// With the default NO_DEVICES answer, the step stops the scan when the delay ends instead
		// of connecting, and offers try again with back shown.
		waitForScan(ConnectingView.CREATE_DELAY);
		assertEquals(Arrays.asList("startScan", "stopScan"), action.calls);
		assertEquals(activity.getString(R.string.PAIRING_TRY_AGAIN), connect.getText().toString());
		assertEquals(View.VISIBLE, connect.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.back).getVisibility());

		action.calls.clear();
		action.adapterState = PeripheralAdapter.PeripheralAdapterState.ONE_DEVICE;
		connect.performClick();
		// With ONE_DEVICE, one millisecond short of the delay only the scan has started; the final
		// millisecond brings connectClosest, which lights the first circle and the connecting
		// text.
		waitForScan(ConnectingView.CREATE_DELAY - 1);
		assertEquals(Collections.singletonList("startScan"), action.calls);
		waitForScan(1);
		assertEquals(Arrays.asList("startScan", "connectClosest"), action.calls);
		assertTrue(view.findViewById(R.id.circle_one).isSelected());
		assertEquals(activity.getString(R.string.PLAY_CONNECTING_DEVICE),
				((TextView) view.findViewById(R.id.progress_text)).getText().toString());

		// A failure at the NOT_SCANNING stage undoes the progress and shows contact us beside the
		// connect button.
		view.onConnectionFailed(ConnectionStage.NOT_SCANNING);
		assertFalse(view.findViewById(R.id.circle_one).isSelected());
		assertEquals(View.VISIBLE, view.findViewById(R.id.contact_us).getVisibility());
		assertEquals(View.VISIBLE, connect.getVisibility());
	}

	@Test
	public void stepsAreBuiltWhenShownAndNextEndsThePairingOnTheLastStep() {
		final TouchCheckUpdatesView check = new TouchCheckUpdatesView(activity, action);
		assertTrue(action.calls.isEmpty());
		show(check);
		// Only showing the check step triggers the search.
		assertEquals(Collections.singletonList("searchUpdates"), action.calls);

		action.calls.clear();
		final TouchConnectedView connected = new TouchConnectedView(activity, action);
		show(connected);
		connected.findViewById(R.id.next).performClick();
		// The connected step asks for the next step with the Bluetooth and network check (true).
		assertEquals(Collections.singletonList("next:true"), action.calls);

		action.calls.clear();
		final TouchIntroView intro = new TouchIntroView(activity, action);
		show(intro);
		intro.findViewById(R.id.back).performClick();
		assertEquals(Collections.singletonList("back"), action.calls);

		action.calls.clear();
		final TouchUpToDateView upToDate = new TouchUpToDateView(activity, action);
		show(upToDate);
		upToDate.findViewById(R.id.next).performClick();
		// On the last step, next ends the pairing instead of asking for a next step.
		assertEquals(Collections.singletonList("finished"), action.calls);
	}

	@Test
	public void failedUpdateSearchShowsTheReasonAndTryAgainSearchesAgain() {
		final TouchCheckUpdatesView check = new TouchCheckUpdatesView(activity, action);
		show(check);
		action.calls.clear();

		check.onUnableToSearchUpdates("file missing");
		// A failed search moves on without the check (false), and the next view carries the reason
		// as its detail text.
		assertEquals(Collections.singletonList("next:false"), action.calls);
		final PairingView failed = check.getNextView();
		assertTrue(failed instanceof TouchUnableToCompleteUpdateView);
		show(failed);
		assertEquals("file missing", ((TextView) failed.findViewById(R.id.detail_text)).getText().toString());

		action.calls.clear();
		failed.findViewById(R.id.next).performClick();
		// Next on the failure step retries: it asks for the next step with the check, and that
		// step is a fresh update search.
		assertEquals(Collections.singletonList("next:true"), action.calls);
		assertTrue(failed.getNextView() instanceof TouchCheckUpdatesView);
		failed.findViewById(R.id.done).performClick();
		// The list was not cleared after the retry, so done's call follows it.
		assertEquals(Arrays.asList("next:true", "finished"), action.calls);
	}
}
