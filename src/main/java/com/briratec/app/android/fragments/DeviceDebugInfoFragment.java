/*
 * Shows debug details for one peripheral whose id comes from the arguments: the current user's
 * snid, or a not-available text, plus device id, hardware, software and radio versions, CRC and
 * reset count. Device info comes from the peripheral when it has any, otherwise from the copy kept
 * in shared preferences.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;

public class DeviceDebugInfoFragment extends Fragment {

	public static final String FRAGMENT_TAG = "fragment_DEVICE_DEBUG_INFO";
	public static final String BUNDLE_PERIPHERAL_NAME = "bundle_peripheral";

	private static final boolean showFormat = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_debug_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The value under this key is used both as the id for the PeripheralManager lookup and as
		// the shown device id.
		String peripheralId = getArguments().getString(BUNDLE_PERIPHERAL_NAME);

		User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
		String snid = (user != null && user.getSnid() != null) ?
				user.getSnid() :
				getString(R.string.not_available);

		setText(R.id.snid, snid);
		// The snid row and its divider are made visible even when the value shown is the
		// not-available text.
		getView().findViewById(R.id.snid_element).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.snid_divider).setVisibility(View.VISIBLE);

		PeripheralManager manager = PeripheralManager.getInstance(getActivity());
		Peripheral peripheral = manager.getPeripheral(peripheralId);

		DeviceInfo deviceInfo = peripheral.getDeviceInfo();
		if (deviceInfo == null) {
			deviceInfo = SharedPreferencesUtil.getDeviceInfo(getActivity());
		}

		setText(R.id.device_id, peripheralId);
		setText(R.id.hardware_version, deviceInfo.getMcuHW());
		setText(R.id.software_version, deviceInfo.getMcuSW());
		setText(R.id.radio_version, deviceInfo.getRadioHW());
		setText(R.id.crc, deviceInfo.getCrc());
		// The reset count goes through String.valueOf because setText takes a String.
		setText(R.id.debug_count, String.valueOf(deviceInfo.getResetCount()));
	}

	/**
	 * Looks the view up under the fragment's root, so it only works once onCreateView has returned
	 * a view, as in onActivityCreated.
	 */
	private void setText(int id, String text) {
		((TextView)getView().findViewById(id)).setText(text);
	}
}
