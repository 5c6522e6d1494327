/*
 * Updating screen whose result callbacks record the follow-up screen in the inherited mNext field.
 * On success, the matched flavour goes to the up-to-date screen and any other flavour goes to the
 * connected screen. On failure, the unable-to-complete screen carries the reason string.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

public class FusionLiteUpdatingView
extends UpdatingView {

	public FusionLiteUpdatingView(Context context, OnPairingAction listener) {
		// getImageId is static because it runs as a super argument, before the instance exists;
		// the matched flavour gets meet_fusion_lite and any other flavour gets
		// fusion_lite_updating.
		super(context, listener, R.string.briratec, R.string.sh03p, getImageId(), R.drawable.fusion_lite_logo);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation(params);
	}

	@Override
	public PairingView getDefaultNextView() {
		if ("acer".equals(BuildConfig.FLAVOR)) {
			return new FusionLiteUpToDateView(getContext(), getListener());
		}
		return new FusionLiteConnectedView(getContext(), getListener());
	}

	@Override
	public void onUpdateCompleted() {
		if ("acer".equals(BuildConfig.FLAVOR)) {
			mNext = new FusionLiteUpToDateView(getContext(), getListener());
		} else {
			mNext = new FusionLiteConnectedView(getContext(), getListener());
		}
		// mNext must be set before this call so the superclass handler finds the chosen screen.
		super.onUpdateCompleted();
	}

	@Override
	public void onUpdateFailed(String reason) {
		// The superclass failure handler is bypassed, and notifyNextClicked runs right after the
		// failure screen is stored.
		mNext = new FusionLiteUnableToCompleteUpdateView(getContext(), getListener(), reason);
		notifyNextClicked();
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		// A new up-to-date screen is returned on each call, whatever the flavour and whatever
		// mNext holds.
		return new FusionLiteUpToDateView(getContext(), getListener());
	}

	private static int getImageId() {
		switch (BuildConfig.FLAVOR) {
		case "acer":
			return R.drawable.meet_fusion_lite;
		default:
			return R.drawable.fusion_lite_updating;
		}
	}

}
