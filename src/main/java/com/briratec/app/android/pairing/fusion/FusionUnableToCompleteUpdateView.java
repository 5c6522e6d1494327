/*
 * Failure step for a fusion update, showing its name and image, and the reason only when one is
 * given.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UnableToCompleteUpdateView;

/**
 * Trying again searches for the update again.
 */
public class FusionUnableToCompleteUpdateView
extends UnableToCompleteUpdateView {

	public FusionUnableToCompleteUpdateView(Context context, OnPairingAction listener, String reason) {
		super(context, listener, R.string.fusion, R.drawable.meet_fusion, reason);
	}

	@Override
	public PairingView getNextView() {
		// Try again checks Bluetooth and network first, then shows a fresh fusion update check
		// step.
		return new FusionCheckUpdatesView(getContext(), getListener());
	}

}
