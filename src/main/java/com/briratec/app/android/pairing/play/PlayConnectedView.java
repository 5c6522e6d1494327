/*
 * Final play step, also reached after a finished play update, showing the play name and colour
 * image.
 */
package com.briratec.app.android.pairing.play;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Last pairing step of the play: its button ends the pairing.
 */
public class PlayConnectedView
extends ConnectedView {

	public PlayConnectedView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.play, R.drawable.play_color);
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		// With no next step, the next button ends the pairing instead of moving on.
		return null;
	}

}
