package com.briratec.app.android.pairing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.sdk.datatypes.ConnectionStage;

/**
 * Asks the user to put the device in its charging cradle next to the phone, then finds and
 * connects it: connect scans for CREATE_DELAY, and when exactly one close device of the kind was
 * found it is connected and the four connecting steps run. With none, or more than one close
 * device the first time, the user is told so and can try again; a second try connects the closest
 * one. A failed connection can be tried again too. Back (id back) returns to the intro while no
 * connection runs.
 */
public abstract class ChargeInCradleView extends ConnectingView {

	private String deviceName;
	private TextView descView;
	private TextView connectButton;
	private View contactUsButton;
	private View backButton;
	private Runnable scanCheck;

	public ChargeInCradleView(Context context, OnPairingAction listener, int deviceName, int image) {
		super(context, listener, deviceName, image);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		// params[0] is the device-name string id and params[1] the image of the device in its
		// cradle.
		super.onViewCreation(params);
		addView(R.layout.charge_in_cradle_layout);

		// params[0] is a string resource id and is resolved to the name shown in every message.
		deviceName = getResources().getString(params[0]);
		((TextView) findViewById(R.id.charge_title)).setText(getResources().getString(R.string.charge_your_device, deviceName));
		descView = (TextView) findViewById(R.id.charge_in_cradle_desc);
		descView.setText(getResources().getString(R.string.charge_in_cradle_desc, deviceName));

		connectButton = (TextView) findViewById(R.id.connect_device);
		connectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchForDevice();
			}
		});

		contactUsButton = findViewById(R.id.contact_us);
		contactUsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PairingFragment.requestSupport(getContext(), getCurrentStep(), deviceName);
			}
		});
		backButton = findViewById(R.id.back);
	}

	private void searchForDevice() {
		// Hidden while the scan runs so no second scan, support request or return can start.
		connectButton.setVisibility(View.GONE);
		contactUsButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		descView.setText(R.string.searching);
		getListener().startScan();

		// Kept so a failed connection or a detach can remove it before it fires.
		scanCheck = new Runnable() {
			@Override
			public void run() {
				onScanTimeUp();
			}
		};
		postDelayed(scanCheck, CREATE_DELAY);
	}

	private void onScanTimeUp() {
		switch (getListener().getAdapterState()) {
			case ONE_DEVICE:
				// The scan is not stopped on this path. The name of the connected device is shown.
				final String foundName = getListener().connectClosestDevice();
				descView.setText(getResources().getString(R.string.PAIRING_DEVICE_KEEP_CHARGING, deviceName));
				showFirstAnimation();
				showDeviceName(foundName);
				break;
			case TOO_MANY_DEVICES:
				// Stopped so a new try starts a fresh scan.
				getListener().stopScan();
				descView.setText(getResources().getString(R.string.more_than_one_device_found_desc_1, deviceName));
				showTryAgain();
				break;
			case NO_DEVICES:
				getListener().stopScan();
				descView.setText(getResources().getString(R.string.PAIRING_DEVICE_CANTFIND_TITLE, deviceName));
				showTryAgain();
				break;
		}
	}

	private void showTryAgain() {
		// The same button starts the next try, only relabelled.
		connectButton.setText(R.string.PAIRING_TRY_AGAIN);
		connectButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The connecting steps are cleared and the user can try again or contact support about the step
	 * that failed.
	 */
	@Override
	public void onConnectionFailed(ConnectionStage stage) {
		// A scan check that is still pending would otherwise overwrite the failure message.
		stopScanCheck();
		// All four step circles and the three lines between them go back to their unstarted look.
		final int[] circles = {R.id.circle_one, R.id.circle_two, R.id.circle_three, R.id.circle_four};
		for (int id : circles) {
			final View circle = findViewById(id);
			circle.clearAnimation();
			circle.setSelected(false);
		}
		final int[] lines = {R.id.line_one, R.id.line_two, R.id.line_three};
		for (int id : lines) {
			final View line = findViewById(id);
			line.clearAnimation();
			line.setVisibility(View.INVISIBLE);
		}
		((TextView) findViewById(R.id.progress_text)).setText("");

		descView.setText(getResources().getString(R.string.PAIRING_DIDNT_WORK, deviceName));
		showTryAgain();
		// Support is offered only after a failed connection, not after a failed scan.
		contactUsButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Keeps onScanTimeUp from running on a view that is no longer shown.
		stopScanCheck();
		super.onDetachedFromWindow();
	}

	private void stopScanCheck() {
		if (scanCheck != null) {
			removeCallbacks(scanCheck);
		}
	}
}
