/*
 * Up-to-date screen with no back screen and a next screen chosen by build flavour.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

public class FusionLiteUpToDateView
extends UpToDateView {

	public FusionLiteUpToDateView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.sh03p, R.drawable.meet_fusion_lite);
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		// The matched flavour gets null here, and every other flavour gets a new post-pairing
		// screen.
		if ("acer".equals(BuildConfig.FLAVOR)) {
			return null;
		}
		return new FusionLitePostPairingView(getContext(), getListener());
	}

}
