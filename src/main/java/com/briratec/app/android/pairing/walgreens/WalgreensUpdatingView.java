/*
 * Firmware update step for the premium tracker, set up with a brand string, the tracker name and
 * two images; its default next step is a new up-to-date step.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

/**
 * Runs the firmware update and then shows the device up to date.
 */
public class WalgreensUpdatingView
extends UpdatingView {

	public WalgreensUpdatingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.walgreens, R.string.premium_tracker, R.drawable.image_fusion, R.drawable.logo_walgreens_top);
	}

	@Override
	public PairingView getDefaultNextView() {
		return new WalgreensUpToDateView(getContext(), getListener());
	}

	@Override
	public void onUpdateFailed(String reason) {
		// A failed update ends the pairing at once, without an error step.
		notifyPairingFinished();
	}

}
