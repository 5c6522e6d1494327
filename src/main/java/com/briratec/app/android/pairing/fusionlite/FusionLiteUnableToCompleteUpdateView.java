/*
 * Failure step for a fusion lite update, naming the device by the sh03p string and hiding the
 * reason line when no reason is given.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UnableToCompleteUpdateView;

/**
 * Trying again searches for the update again.
 */
public class FusionLiteUnableToCompleteUpdateView
extends UnableToCompleteUpdateView {

	public FusionLiteUnableToCompleteUpdateView(Context context, OnPairingAction listener, String reason) {
		super(context, listener, R.string.sh03p, R.drawable.meet_fusion_lite, reason);
	}

	@Override
	public PairingView getNextView() {
		// Try again, after the Bluetooth and network check, shows a fresh update check step.
		return new FusionLiteCheckUpdatesView(getContext(), getListener());
	}

}
