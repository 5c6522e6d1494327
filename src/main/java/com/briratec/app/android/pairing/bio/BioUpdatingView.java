/*
 * Firmware update step for the bio, set up with the brand and bio name strings and two images; its
 * default next step is a new bio up-to-date step.
 */
package com.briratec.app.android.pairing.bio;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

/**
 * Runs the firmware update and then shows the device up to date.
 */
public class BioUpdatingView
extends UpdatingView {

	public BioUpdatingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.bio, R.drawable.image_fusion_bio_ota, R.drawable.logo_bio_ota);
	}

	@Override
	public PairingView getDefaultNextView() {
		return new BioUpToDateView(getContext(), getListener());
	}

	@Override
	public void onUpdateFailed(String reason) {
		// A failed update ends the pairing at once, without an error step.
		notifyPairingFinished();
	}

}
