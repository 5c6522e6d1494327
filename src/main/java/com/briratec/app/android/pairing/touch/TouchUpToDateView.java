/*
 * Up-to-date screen with no back screen and a flavour-dependent next screen.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

@SuppressLint("ViewConstructor")
public class TouchUpToDateView
extends UpToDateView {

	public TouchUpToDateView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.touch, R.drawable.touch_big);
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		// The matched flavour gets null as its next screen, and every other flavour moves on to a
		// new post-pairing screen built on each call.
		if ("acer".equals(BuildConfig.FLAVOR)) {
			return null;
		}
		return new TouchPostPairingView(getContext(), getListener());
	}

}
