/*
 * Intro screen that always leads to the charge-in-cradle step and shows an image chosen by build
 * flavour.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

public class FusionLiteIntroView
extends IntroView {

	public FusionLiteIntroView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.sh03p, getImageId());
	}

	@Override
	public PairingView getNextView() {
		return new FusionLiteChargeInCradleView(getContext(), getListener());
	}

	/**
	 * Static because it is evaluated inside the super call, before any instance method may run;
	 * the matched flavour gets logo_lite_grid and any other flavour gets meet_fusion_lite.
	 */
	private static int getImageId() {
		switch (BuildConfig.FLAVOR) {
		case "acer":
			return R.drawable.logo_lite_grid;
		default:
			return R.drawable.meet_fusion_lite;
		}
	}

}
