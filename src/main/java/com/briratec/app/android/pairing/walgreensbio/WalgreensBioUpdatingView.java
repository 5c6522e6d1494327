/*
 * Firmware update step for the advanced tracker, set up with a brand string, the tracker name and
 * two update images.
 */
package com.briratec.app.android.pairing.walgreensbio;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

/**
 * Runs the firmware update and then shows the device up to date.
 */
public class WalgreensBioUpdatingView
extends UpdatingView {

	public WalgreensBioUpdatingView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.walgreens, R.string.advanced_tracker, R.drawable.image_fusion_bio_ota, R.drawable.logo_advanced_tracker_ota);
	}

	@Override
	public PairingView getDefaultNextView() {
		// Each call builds a new up-to-date step; its content is built only once it is attached.
		return new WalgreensBioUpToDateView(getContext(), getListener());
	}

	@Override
	public void onUpdateFailed(String reason) {
		notifyPairingFinished();
	}

}
