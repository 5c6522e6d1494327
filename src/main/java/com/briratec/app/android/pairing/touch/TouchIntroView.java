/*
 * Intro screen that always moves on to the charge-in-cradle step and shows an image picked by
 * build flavour.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchIntroView
extends IntroView {

	public TouchIntroView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.touch, getImageId());
	}

	@Override
	public PairingView getNextView() {
		return new TouchChargeInCradleView(getContext(), getListener());
	}

	/**
	 * Static because it is called within the super argument list, before the instance can run
	 * methods; the matched flavour gets meet_touch and any other flavour gets touch_big.
	 */
	private static int getImageId() {
		switch (BuildConfig.FLAVOR) {
		case "acer":
			return R.drawable.meet_touch;
		default:
			return R.drawable.touch_big;
		}
	}

}
