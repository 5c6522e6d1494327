package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

/**
 * End of the pairing and update flow: its button ends the pairing.
 */
public class WalgreensUpToDateView
extends UpToDateView {

	public WalgreensUpToDateView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.premium_tracker, R.drawable.image_fusion);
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
