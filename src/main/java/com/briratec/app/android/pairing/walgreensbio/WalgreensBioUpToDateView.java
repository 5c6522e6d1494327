/*
 * Up-to-date step for the advanced tracker, shown after a check finds no update or after an
 * update; with neither back nor next step, its button ends the pairing.
 */
package com.briratec.app.android.pairing.walgreensbio;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

/**
 * End of the pairing and update flow: its button ends the pairing.
 */
public class WalgreensBioUpToDateView
extends UpToDateView {

	public WalgreensBioUpToDateView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.advanced_tracker, R.drawable.meet_walgreens_bio);
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		return null;
	}

}
