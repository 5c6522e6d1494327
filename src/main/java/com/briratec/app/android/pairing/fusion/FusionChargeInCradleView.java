/*
 * Charging step for the fusion, built from its name and charging image; the back button leads to a
 * new fusion intro step.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

public class FusionChargeInCradleView
extends ChargeInCradleView {

	public FusionChargeInCradleView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.fusion, R.drawable.charge_fusion);
	}

	@Override
	public PairingView getBackView() {
		return new FusionIntroView(getContext(), getListener());
	}

}
