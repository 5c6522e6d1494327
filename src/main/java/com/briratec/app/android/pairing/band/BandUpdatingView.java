/*
 * Firmware update step for the band, set up with the brand and band name strings and two band
 * images; its default next step is a new band up-to-date step.
 */
package com.briratec.app.android.pairing.band;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

/**
 * Runs the firmware update and then shows the device up to date.
 */
public class BandUpdatingView
extends UpdatingView {

	public BandUpdatingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.band, R.drawable.firmware_band_android, R.drawable.firmware_band_logo_android);
	}

	@Override
	public PairingView getDefaultNextView() {
		return new BandUpToDateView(getContext(), getListener());
	}

	@Override
	public void onUpdateFailed(String reason) {
		// A failed update ends the pairing at once, with no error step and without showing the
		// reason.
		notifyPairingFinished();
	}

}
