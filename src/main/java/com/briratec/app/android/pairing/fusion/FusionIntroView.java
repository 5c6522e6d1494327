/*
 * Intro screen that always moves on to the charge-in-cradle step and shows an image chosen by
 * build flavour.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

public class FusionIntroView
extends IntroView {

	public FusionIntroView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.fusion, getImageId());
	}

	@Override
	public PairingView getNextView() {
		return new FusionChargeInCradleView(getContext(), getListener());
	}

	/**
	 * Static because it is called inside the argument list of super, where no instance method may
	 * run yet; the matched flavour gets logo_fusion_grid and any other flavour gets meet_fusion.
	 */
	private static int getImageId() {
		switch (BuildConfig.FLAVOR) {
		case "acer":
			return R.drawable.logo_fusion_grid;
		default:
			return R.drawable.meet_fusion;
		}
	}

}
