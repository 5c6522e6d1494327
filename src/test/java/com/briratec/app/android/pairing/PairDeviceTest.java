/*
 * Drives whole pairing flows through RunningApp. Each test first sets what DeviceEndpoints
 * reports: the firmware offered and the kind and vendor of a serial. It then starts the app and
 * pairs a device through a pairing tile. After that it reads the step on screen with
 * step(pairing), moves on with click, and lets time pass with settle, whose argument the tests use
 * as seconds. Assertions cover which step view shows, what is stored for the user, feature flags,
 * and the device object's fields after pairing or an update.
 */
package com.briratec.app.android.pairing;

import static com.briratec.app.android.pairing.RunningApp.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.pairing.fusion.FusionConnectedView;
import com.briratec.app.android.pairing.fusionlite.FusionLiteUpToDateView;
import com.briratec.app.android.pairing.touch.TouchCheckUpdatesView;
import com.briratec.app.android.pairing.touch.TouchConnectedView;
import com.briratec.app.android.pairing.touch.TouchUpToDateView;
import com.briratec.app.android.pairing.touch.TouchUpdatingView;
import com.briratec.app.android.pairing.walgreens.WalgreensUpToDateView;
import com.briratec.app.model.User;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.DeviceEndpoints;
import com.briratec.sdk.PeripheralManagerWrapper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pairing a device through the app as it runs: BriratecMainActivity's pairing screens, the
 * background service's PeripheralManager with the stand-in device, and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PairDeviceTest {

	private static PeripheralManagerWrapper.Device touch(String serial) {
		// Builds a device with the given serial and a fixed Bluetooth address.
		return new PeripheralManagerWrapper.Device(serial, "00:11:22:33:44:55");
	}

	@Test
	public void pairsWithTheServersTokenAndFindsTheDeviceUpToDate() throws Exception {
		// No firmware is offered, so the update check should end at up to date.
		DeviceEndpoints.putFirmware(null, null);
		final RunningApp app = RunningApp.start();
		final PeripheralManagerWrapper.Device device = touch("H0123456789ABCDEF001");
		final PairingFragment pairing = app.pairTouch(device);

		assertTrue(step(pairing) instanceof TouchConnectedView);
		// Pairing gives the device a user id, and the stored user keeps the device's name and
		// address.
		assertNotNull(device.userID);
		final User stored = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(app.app));
		assertEquals(device.name, stored.getPebbleId());
		assertEquals(device.address, stored.getPeripheralAddress());

		app.click(step(pairing).findViewById(R.id.next));
		assertTrue(step(pairing) instanceof TouchCheckUpdatesView);
		// One second is enough for the update check to finish.
		app.settle(1);
		assertTrue(step(pairing) instanceof TouchUpToDateView);

		app.click(step(pairing).findViewById(R.id.next));
		// Next on the up-to-date step leaves pairing, so the content frame no longer holds a
		// PairingFragment.
		assertFalse(app.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PairingFragment);
	}

	@Test
	public void aDeviceTooLowToUpdateIsNotCalledUpToDateOnceItsInfoCame() throws Exception {
		final RunningApp app = RunningApp.start();
		final PeripheralManagerWrapper.Device device = offeredUpdate("H0123456789ABCDEF006");
		device.battery = 5;
		final PairingFragment pairing = app.pairTouch(device);

		// an update is found but not started on so low a battery; the minute waited for the
		// device's info, which came, passes without turning the check into "up to date"
		app.click(step(pairing).findViewById(R.id.next));
		app.settle(61);
		assertTrue(step(pairing) instanceof TouchCheckUpdatesView);
	}

	/** A stand-in touch that can take firmware 2.0.0, which the server offers. */
	private static PeripheralManagerWrapper.Device offeredUpdate(String serial) {
		// The server offers version 2.0.0 with these bytes, and the device's updateVersion lets it
		// accept exactly that version.
		DeviceEndpoints.putFirmware("2.0.0", "firmware 2.0.0".getBytes(StandardCharsets.UTF_8));
		final PeripheralManagerWrapper.Device device = touch(serial);
		device.updateVersion = "2.0.0";
		return device;
	}

	/**
	 * Pairs a stand-in device that the server knows as that kind and vendor, through the pairing
	 * tile with that tag; no firmware is offered.
	 */
	private static PairingFragment pairKnownAs(RunningApp app, String serial, String kind, String vendor, String tileTag) {
		DeviceEndpoints.putFirmware(null, null);
		// The server reports this serial as the given kind and vendor, and that report picks the
		// screens whichever tile was used.
		DeviceEndpoints.putDevice(serial, kind, vendor);
		return app.pair(touch(serial), tileTag);
	}

	@Test
	public void aFusionIsConnectedAsTheFusionTheServerKnowsItAs() throws Exception {
		// Paired through the fusion tile, and known as a fusion, it reaches the fusion connected
		// screen.
		final PairingFragment pairing = pairKnownAs(RunningApp.start(), "H0123456789ABCDEF003", "fusion", "acer", SelectDeviceGridView.FUSION_TAG);

		assertTrue(step(pairing) instanceof FusionConnectedView);
		assertEquals("Your Fusion is connected!", ((TextView) step(pairing).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aFusionLiteIsFoundUpToDateOnItsOwnScreens() throws Exception {
		// It is paired through the touch tile, yet the server's fusionlite kind leads to the lite
		// screens.
		final PairingFragment pairing = pairKnownAs(RunningApp.start(), "H0123456789ABCDEF004", "fusionlite", "acer", SelectDeviceGridView.TOUCH_TAG);

		// its own update check found it up to date
		assertTrue(step(pairing) instanceof FusionLiteUpToDateView);
	}

	@Test
	public void aWalgreensDeviceBringsItsTilesAndTheStoreTileOpensUnpaidPurchases() throws Exception {
		final RunningApp app = RunningApp.start();
		// The vendor reported by the server picks that vendor's up-to-date screen and turns on its
		// rewards feature.
		assertTrue(step(pairKnownAs(app, "H0123456789ABCDEF005", "touch", "walgreens", SelectDeviceGridView.TOUCH_TAG)) instanceof WalgreensUpToDateView);
		assertTrue(EnabledFeaturesUtil.Feature.WALGREENS_REWARDS.isEnabled());

		final TilesFragment tiles = (TilesFragment) app.show(BriratecMainActivity.FragmentType.TILES, null);
		final DraggableTileView grid = (DraggableTileView) tiles.getView().findViewById(R.id.tileGridView);
		assertNotNull(grid.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_WALGREENS));
		// The store tile is clicked with a FragmentLauncher from the tiles fragment, and settle(0)
		// runs the fragment change it queues.
		grid.getTileFromType(DraggableTileView.TileSaveType.TILE_CONTENT_STORE).onClick(tiles.new FragmentLauncher());
		app.settle(0);
		assertTrue(app.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof InAppPurchasesFragment);
		// None of the products is marked purchased once the store opens.
		for (InAppPurchasesFragment.Product product : InAppPurchasesFragment.Product.values()) {
			assertFalse(product.isPurchased());
		}
	}

	@Test
	public void pairingInstallsNewerFirmwareFromTheServer() throws Exception {
		final RunningApp app = RunningApp.start();
		final PeripheralManagerWrapper.Device device = offeredUpdate("H0123456789ABCDEF002");
		final PairingFragment pairing = app.pairTouch(device);

		app.click(step(pairing).findViewById(R.id.next));
		app.settle(1);
		assertTrue(step(pairing) instanceof TouchUpdatingView);
		// After one second the update is running but not finished, so progress lies strictly
		// between 0 and 100.
		final int percent = ((ProgressBar) step(pairing).findViewById(R.id.progress)).getProgress();
		assertTrue(percent > 0 && percent < 100);
		// The percent text shows the progress value with one decimal: 42 becomes 42.0%.
		assertEquals(percent + ".0%", ((TextView) step(pairing).findViewById(R.id.percent_text)).getText().toString());
		// The device keeps its old version while the transfer is still running.
		assertEquals("1.0.0", device.firmwareVersion);

		// Three more seconds finish the transfer: the device reports 2.0.0 and the flow returns to
		// up to date.
		app.settle(3);
		assertEquals("2.0.0", device.firmwareVersion);
		assertTrue(step(pairing) instanceof TouchUpToDateView);
	}
}
