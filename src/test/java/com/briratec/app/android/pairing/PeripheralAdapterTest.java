/*
 * Checks PeripheralAdapter's filtering and ordering: it keeps only peripherals of the chosen kind,
 * lists them strongest signal first, and counts as close only those strong enough. The kind can be
 * changed after the list is set and is applied to that same list; an empty list gives no items and
 * no close ones.
 */
package com.briratec.app.android.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briratec.app.util.PeripheralUtil;
import com.briratec.sdk.Peripheral;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeripheralAdapterTest {

	@Test
	public void showsTheChosenKindClosestFirstAndCountsOnlyCloseOnes() {
		// The third argument is the signal strength in dBm; going by the counts below, the adapter
		// classes the first three as TOUCH and the fourth as PLAY.
		final Peripheral touchNear = new Peripheral("H3CB6EDA18", "00:00:00:00:00:01", -60);
		final Peripheral touchFar = new Peripheral("H3CB6EDA19", "00:00:00:00:00:02", -75);
		final Peripheral touchNearest = new Peripheral("H3CB6EDA20", "00:00:00:00:00:03", -50);
		final Peripheral play = new Peripheral("BriratecPlay01", "00:00:00:00:00:04", -40);

		final PeripheralAdapter adapter = new PeripheralAdapter();
		// Mixed kinds in unsorted order, with the PLAY peripheral strongest at -40, so it would
		// come first if the kind filter were not applied.
		adapter.setPeripherals(Arrays.asList(touchNear, touchFar, play, touchNearest));
		adapter.setDevice(PeripheralUtil.Device.TOUCH);

		assertEquals(3, adapter.getCount());
		assertEquals(touchNearest, adapter.getItem(0));
		assertEquals(touchNear, adapter.getItem(1));
		assertEquals(touchFar, adapter.getItem(2));
		// Positions past the end return null rather than throwing.
		assertNull(adapter.getItem(3));
		// -75 dBm is out of reach of the cradle next to the phone
		assertEquals(2, adapter.getClosePeripheralsCount());

		// Switching kind refilters the stored list without calling setPeripherals again.
		adapter.setDevice(PeripheralUtil.Device.PLAY);
		assertEquals(1, adapter.getCount());
		assertEquals(play, adapter.getItem(0));

		adapter.setPeripherals(Arrays.<Peripheral>asList());
		assertEquals(0, adapter.getClosePeripheralsCount());
		assertNull(adapter.getItem(0));
	}
}
