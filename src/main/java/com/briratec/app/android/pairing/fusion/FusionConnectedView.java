/*
 * Connected screen whose back and next targets are always the same and depend only on the build
 * flavour. The flavour matched in the switch gets a new update-check screen, and any other flavour
 * gets a new post-pairing screen.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

public class FusionConnectedView
extends ConnectedView {

	public FusionConnectedView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.fusion, R.drawable.meet_fusion);
	}

	@Override
	public PairingView getBackView() {
		PairingView view;
		switch (BuildConfig.FLAVOR) {
		case "acer":
			view = new FusionCheckUpdatesView(getContext(), getListener());
			break;
		default:
			view = new FusionPostPairingView(getContext(), getListener());
			break;
		}
		return view;
	}

	@Override
	public PairingView getNextView() {
		PairingView view;
		// A fresh screen object is built on each call; nothing is kept between calls.
		switch (BuildConfig.FLAVOR) {
		case "acer":
			view = new FusionCheckUpdatesView(getContext(), getListener());
			break;
		default:
			view = new FusionPostPairingView(getContext(), getListener());
			break;
		}
		return view;
	}

}
