package com.briratec.app.android.pairing.bio;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

/**
 * End of the pairing and update flow: its button ends the pairing.
 */
public class BioUpToDateView
extends UpToDateView {

	public BioUpToDateView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.bio, R.drawable.meet_bio);
	}

	/**
	 * No way back into the finished update, and the next button ends the pairing.
	 */
	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		return null;
	}

}
