/*
 * Up-to-date screen with no back screen; its next screen depends on the build flavour.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

public class FusionUpToDateView
extends UpToDateView {

	public FusionUpToDateView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.fusion, R.drawable.meet_fusion);
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		// The matched flavour gets null as its next screen, and every other flavour moves on to a
		// new post-pairing screen.
		if ("acer".equals(BuildConfig.FLAVOR)) {
			return null;
		}
		return new FusionPostPairingView(getContext(), getListener());
	}

}
