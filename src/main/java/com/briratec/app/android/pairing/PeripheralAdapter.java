package com.briratec.app.android.pairing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.sdk.Peripheral;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The found peripherals of the kind being paired, strongest signal first, so the first item is
 * the closest device.
 */
public class PeripheralAdapter extends BaseAdapter {

	/**
	 * How many devices of the kind being paired are close to the phone.
	 */
	public enum PeripheralAdapterState {
		NO_DEVICES, ONE_DEVICE, TOO_MANY_DEVICES
	}

	/**
	 * Signal strength (dBm) from which a device counts as close, as one lying next to the phone.
	 */
	static final int CLOSE_RSSI = -70;

	/**
	 * Holds everything from the last scan. The shown list is rebuilt from it whenever the scan or
	 * the device kind changes.
	 */
	private final List<Peripheral> found = new ArrayList<>();
	private final List<Peripheral> shown = new ArrayList<>();
	private PeripheralUtil.Device device;

	/**
	 * Sets the kind of device being paired; only peripherals of that kind are shown. With none
	 * set, every found peripheral is.
	 */
	public void setDevice(PeripheralUtil.Device device) {
		this.device = device;
		refresh();
	}

	public PeripheralUtil.Device getDevice() {
		return device;
	}

	/**
	 * Replaces the found peripherals with the latest scan's.
	 */
	public void setPeripherals(List<Peripheral> peripherals) {
		found.clear();
		found.addAll(peripherals);
		refresh();
	}

	private void refresh() {
		shown.clear();
		for (Peripheral peripheral : found) {
			if (device == null || PeripheralUtil.getDeviceFromPeripheralName(peripheral.getName()) == device) {
				shown.add(peripheral);
			}
		}
		// The order is strongest first: -50 sorts before -80. Integer.compare avoids the overflow
		// a subtraction could cause. The sort is stable, so equal signals keep their scan order.
		Collections.sort(shown, new Comparator<Peripheral>() {
			@Override
			public int compare(Peripheral p1, Peripheral p2) {
				return Integer.compare(p2.getRSSI(), p1.getRSSI());
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * @return how many shown peripherals are close enough to be the one being paired
	 */
	public int getClosePeripheralsCount() {
		int count = 0;
		for (Peripheral peripheral : shown) {
			// The comparison is inclusive, so a device at exactly -70 counts as close and one at
			// -71 does not.
			if (peripheral.getRSSI() >= CLOSE_RSSI) {
				count++;
			}
		}
		return count;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	/**
	 * @return the peripheral at the position, null when there is none there
	 */
	@Override
	public Peripheral getItem(int position) {
		// A position past the end gives null rather than throwing. A negative position still
		// throws.
		return position < shown.size() ? shown.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever a refresh re-sorts the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its text is replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.peripheral_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.peripheral_name))
				.setText(PeripheralUtil.translateName(parent.getContext(), getItem(position)));
		return convertView;
	}
}
