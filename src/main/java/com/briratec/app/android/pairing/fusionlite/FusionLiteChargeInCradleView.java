/*
 * Charging step for the fusion lite, built from the sh03p name string and the cradle image; the
 * back button leads to a new fusion lite intro step.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

public class FusionLiteChargeInCradleView
extends ChargeInCradleView {

	public FusionLiteChargeInCradleView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.sh03p, R.drawable.cradle_fusion);
	}

	@Override
	public PairingView getBackView() {
		return new FusionLiteIntroView(getContext(), getListener());
	}

}
