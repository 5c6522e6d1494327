/*
 * Connected screen whose back and next targets are the same and depend only on the build flavour.
 * The matched flavour returns to a new update-check screen, and any other flavour moves on to a
 * new post-pairing screen.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

public class FusionLiteConnectedView
extends ConnectedView {

	public FusionLiteConnectedView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.sh03p, R.drawable.meet_fusion_lite);
	}

	@Override
	public PairingView getBackView() {
		PairingView view;
		switch (BuildConfig.FLAVOR) {
		case "acer":
			view = new FusionLiteCheckUpdatesView(getContext(), getListener());
			break;
		default:
			view = new FusionLitePostPairingView(getContext(), getListener());
			break;
		}
		return view;
	}

	@Override
	public PairingView getNextView() {
		PairingView view;
		// Each call builds a new screen object rather than reusing one.
		switch (BuildConfig.FLAVOR) {
		case "acer":
			view = new FusionLiteCheckUpdatesView(getContext(), getListener());
			break;
		default:
			view = new FusionLitePostPairingView(getContext(), getListener());
			break;
		}
		return view;
	}

}
