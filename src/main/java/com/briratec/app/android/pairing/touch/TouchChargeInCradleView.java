/*
 * Touch charging step with its name and charging image; the back button leads to a new touch intro
 * step.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Lint asks views for the constructors that inflation uses; this step is only built in code, with
 * its listener.
 */
@SuppressLint("ViewConstructor")
public class TouchChargeInCradleView
extends ChargeInCradleView {

	public TouchChargeInCradleView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.touch, R.drawable.charge_touch);
	}

	@Override
	public PairingView getBackView() {
		return new TouchIntroView(getContext(), getListener());
	}

}
