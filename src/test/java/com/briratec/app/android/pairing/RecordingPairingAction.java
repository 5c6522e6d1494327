/*
 * Records each pairing request a step makes as a short tag, with any argument appended (for
 * example "next:true" or "register:<code>"), so tests compare exact call sequences. Queries give
 * fixed answers, apart from getAdapterState, which returns the field a test sets.
 */
package com.briratec.app.android.pairing;

import com.briratec.app.util.PeripheralUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for PairingFragment in tests of single pairing steps: it records what a step asks
 * for and answers the scan with the state a test sets.
 */
class RecordingPairingAction implements PairingView.OnPairingAction {

	/**
	 * Package-private and mutable so tests can clear it between phases; entries are in call order.
	 */
	final List<String> calls = new ArrayList<>();
	/**
	 * NO_DEVICES by default, so a cradle scan finds nothing unless a test sets ONE_DEVICE.
	 */
	PeripheralAdapter.PeripheralAdapterState adapterState = PeripheralAdapter.PeripheralAdapterState.NO_DEVICES;

	@Override
	public void onNextClicked(boolean checkBtAndNetwork) {
		calls.add("next:" + checkBtAndNetwork);
	}

	@Override
	public boolean onBackClicked() {
		calls.add("back");
		return true;
	}

	@Override
	public void onShowPeripherals() {
		calls.add("showPeripherals");
	}

	@Override
	public void onDeviceChanged(PeripheralUtil.Device device, PairingFragment.DeviceType type) {
		// Only the type is recorded; the device argument is dropped.
		calls.add("device:" + type);
	}

	@Override
	public void onPairingFinished() {
		calls.add("finished");
	}

	@Override
	public PeripheralAdapter.PeripheralAdapterState getAdapterState() {
		return adapterState;
	}

	@Override
	public void startScan() {
		calls.add("startScan");
	}

	@Override
	public void startConnection() {
		calls.add("startConnection");
	}

	@Override
	public void registerDevice(String code) {
		calls.add("register:" + code);
	}

	@Override
	public void searchUpdates() {
		calls.add("searchUpdates");
	}

	@Override
	public void onInstallUpdateClicked(String newFirmwareVersion) {
		calls.add("install:" + newFirmwareVersion);
	}

	@Override
	public boolean fromTileNavigation() {
		return false;
	}

	@Override
	public void deregisterDevice() {
		calls.add("deregister");
	}

	@Override
	public String connectClosestDevice() {
		// The call is recorded before the fixed device label is returned.
		calls.add("connectClosest");
		return "Touch (H3CB6EDA18)";
	}

	@Override
	public void stopScan() {
		calls.add("stopScan");
	}

	@Override
	public boolean didComeFromPairing() {
		return true;
	}
}
