/*
 * Failure step for a touch update, with its name and large image; the reason line is hidden when
 * no reason is given.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UnableToCompleteUpdateView;

/**
 * Trying again searches for the update again.
 */
@SuppressLint("ViewConstructor")
public class TouchUnableToCompleteUpdateView
extends UnableToCompleteUpdateView {

	public TouchUnableToCompleteUpdateView(Context context, OnPairingAction listener, String reason) {
		super(context, listener, R.string.touch, R.drawable.touch_big, reason);
	}

	@Override
	public PairingView getNextView() {
		// Try again first checks Bluetooth and network, then shows a fresh touch update check.
		return new TouchCheckUpdatesView(getContext(), getListener());
	}

}
