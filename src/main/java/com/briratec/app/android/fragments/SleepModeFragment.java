package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;

/**
 * The bar over the home tiles that tells how the paired device is connected and holds the sleep
 * mode switch (only for devices that track sleep, argument "bundle_allow_sleep"). While the device
 * is not connected, tapping the bar asks the background service to connect it. The tiles screen
 * may call in before the bar's view exists; what it asks for is kept and shown once it does.
 * Builds with BuildConfig.HIDE_SLEEP_HEADER never show the bar.
 */
public class SleepModeFragment extends Fragment {

	private static final String BUNDLE_ALLOW_SLEEP = "bundle_allow_sleep";

	/**
	 * Requested state, kept while no view exists and shown by applyState(). Defaults: bar shown,
	 * tap-to-connect message, sleep off.
	 */
	private boolean visible = true;
	private int messageId = R.string.tap_bar_to_connect;
	private boolean tapToConnect = true;
	private boolean sleepOn = false;

	private TextView messageView;
	private CompoundButton sleepSwitch;

	/**
	 * Sends the user's choice to the background service, one message code for on and another for
	 * off.
	 */
	private final CompoundButton.OnCheckedChangeListener sleepSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			sleepOn = isChecked;
			final Message message = Message.obtain();
			message.what = isChecked ? 1060 : 1061;
			((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sleep_mode_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		messageView = (TextView) view.findViewById(R.id.text);
		sleepSwitch = (CompoundButton) view.findViewById(R.id.sleep_switch);
		// Without arguments or without the flag the switch is hidden.
		final boolean allowSleep = getArguments() != null && getArguments().getBoolean(BUNDLE_ALLOW_SLEEP, false);
		sleepSwitch.setVisibility(allowSleep ? View.VISIBLE : View.GONE);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing unless the current message asks for a tap to connect.
				if (tapToConnect) {
					final Message message = Message.obtain();
					message.what = 2043;
					((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
				}
			}
		});

		// Shows whatever was asked for before the view existed.
		applyState();
	}

	public void show() {
		visible = true;
		applyState();
	}

	public void hide() {
		visible = false;
		applyState();
	}

	public void showConnected() {
		setMessage(R.string.manual_connected_msg, false);
	}

	public void showConnecting() {
		setMessage(R.string.manual_connecting_msg, false);
	}

	/**
	 * The device is not connected and no search runs: a tap on the bar starts one.
	 */
	public void showTapHere() {
		setMessage(R.string.tap_bar_to_connect, true);
	}

	/**
	 * A search runs: the user is asked to wake the device so it is found.
	 */
	public void showTapBand() {
		setMessage(R.string.double_tap_device_to_connect, false);
	}

	public void setCurrentSleepState(boolean on) {
		sleepOn = on;
		applyState();
	}

	/**
	 * Every message also sets whether a tap on the bar starts a connection.
	 */
	private void setMessage(int messageId, boolean tapToConnect) {
		this.messageId = messageId;
		this.tapToConnect = tapToConnect;
		applyState();
	}

	private void applyState() {
		final View view = getView();
		// Before onViewCreated only the fields change; onViewCreated calls this again and shows
		// them.
		if (view == null) {
			return;
		}
		// The build flag hides the bar whatever show() asked for.
		view.setVisibility(visible && !BuildConfig.HIDE_SLEEP_HEADER ? View.VISIBLE : View.GONE);
		messageView.setText(messageId);
		// The switch shows the device's state; only the user's own changes are sent to it.
		sleepSwitch.setOnCheckedChangeListener(null);
		sleepSwitch.setChecked(sleepOn);
		sleepSwitch.setOnCheckedChangeListener(sleepSwitchListener);
	}
}
