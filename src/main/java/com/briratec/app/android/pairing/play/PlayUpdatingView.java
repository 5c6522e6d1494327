/*
 * Firmware update step for the play, set up with the brand and play name strings and two images.
 */
package com.briratec.app.android.pairing.play;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

/**
 * Runs the play's firmware update and then shows it connected.
 */
public class PlayUpdatingView
extends UpdatingView {

	public PlayUpdatingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.play, R.drawable.firmware_play_android, R.drawable.firmware_play_logo_android);
	}

	@Override
	public PairingView getDefaultNextView() {
		// Unlike the other devices, the default next step is the connected step, whose button ends
		// the pairing.
		return new PlayConnectedView(getContext(), getListener());
	}

	@Override
	public void onUpdateFailed(String reason) {
		notifyPairingFinished();
	}

}
