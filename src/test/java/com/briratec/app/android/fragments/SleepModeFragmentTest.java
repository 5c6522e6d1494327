/*
 * Checks that the sleep-mode bar keeps the state set on it before it has a view, and shows that
 * state once attached. The fragment gets its arguments, showTapBand, setCurrentSleepState and show
 * first, and is then added to a plain FragmentActivity. Pending transactions and the main looper
 * are run so the view exists before it is read.
 */
package com.briratec.app.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepModeFragmentTest {

	@Test
	public void stateAskedForBeforeTheViewExistsIsShownAndNeverSentBack() {
		// The host is not the main activity: had the fragment sent anything to the background
		// service, its cast would fail the test.
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final SleepModeFragment fragment = new SleepModeFragment();
		final Bundle arguments = new Bundle();
		arguments.putBoolean("bundle_allow_sleep", true);
		fragment.setArguments(arguments);
		fragment.showTapBand();
		fragment.setCurrentSleepState(true);
		fragment.show();

		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit at once, so getView is not null once the looper has idled.
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();

		final View bar = fragment.getView();
		final CompoundButton sleepSwitch = (CompoundButton) bar.findViewById(R.id.sleep_switch);
		// The bar's visibility follows BuildConfig.HIDE_SLEEP_HEADER, while the text, the switch
		// and its checked state are expected in either case.
		assertEquals(BuildConfig.HIDE_SLEEP_HEADER ? View.GONE : View.VISIBLE, bar.getVisibility());
		assertEquals(activity.getString(R.string.double_tap_device_to_connect),
				((TextView) bar.findViewById(R.id.text)).getText().toString());
		assertEquals(View.VISIBLE, sleepSwitch.getVisibility());
		assertTrue(sleepSwitch.isChecked());

		// Once the view exists, a new sleep state reaches the switch at once, and hide makes the
		// bar GONE.
		fragment.setCurrentSleepState(false);
		assertFalse(sleepSwitch.isChecked());
		fragment.hide();
		assertEquals(View.GONE, bar.getVisibility());
	}
}
