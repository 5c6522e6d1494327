/*
 * Connected screen whose back and next targets are always the same and depend only on the build
 * flavour. The matched flavour gets a new update-check screen, and any other flavour gets a new
 * post-pairing screen.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Suppresses lint's ViewConstructor warning, because the view has no constructor taking an
 * AttributeSet and is created in code.
 */
@SuppressLint("ViewConstructor")
public class TouchConnectedView
extends ConnectedView {

	public TouchConnectedView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.touch, R.drawable.touch_big);
	}

	@Override
	public PairingView getBackView() {
		PairingView view;
		switch (BuildConfig.FLAVOR) {
		case "acer":
			view = new TouchCheckUpdatesView(getContext(), getListener());
			break;
		default:
			view = new TouchPostPairingView(getContext(), getListener());
			break;
		}
		return view;
	}

	@Override
	public PairingView getNextView() {
		PairingView view;
		switch (BuildConfig.FLAVOR) {
		case "acer":
			view = new TouchCheckUpdatesView(getContext(), getListener());
			break;
		default:
			view = new TouchPostPairingView(getContext(), getListener());
			break;
		}
		return view;
	}

}
