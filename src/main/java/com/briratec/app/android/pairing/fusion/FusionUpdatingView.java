/*
 * Updating screen whose result callbacks store the follow-up screen in the inherited mNext field.
 * After a successful update, the matched flavour goes to the up-to-date screen and any other
 * flavour goes to the connected screen. A failed update goes to the unable-to-complete screen with
 * its reason.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

public class FusionUpdatingView
extends UpdatingView {

	public FusionUpdatingView(Context context, OnPairingAction listener) {
		// getImageId must be static because it runs as an argument to super, before the instance
		// exists.
		super(context, listener, R.string.briratec, R.string.fusion, getImageId(), R.drawable.fusion_logo);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation(params);
	}

	@Override
	public PairingView getDefaultNextView() {
		if ("acer".equals(BuildConfig.FLAVOR)) {
			return new FusionUpToDateView(getContext(), getListener());
		}
		return new FusionConnectedView(getContext(), getListener());
	}

	@Override
	public void onUpdateCompleted() {
		if ("acer".equals(BuildConfig.FLAVOR)) {
			mNext = new FusionUpToDateView(getContext(), getListener());
		} else {
			mNext = new FusionConnectedView(getContext(), getListener());
		}
		// mNext is assigned before the superclass handler runs, so that handler already sees the
		// chosen screen.
		super.onUpdateCompleted();
	}

	@Override
	public void onUpdateFailed(String reason) {
		mNext = new FusionUnableToCompleteUpdateView(getContext(), getListener(), reason);
		// The superclass failure handler is not called here; the step is moved on directly once
		// the failure screen is stored.
		notifyNextClicked();
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		// Returns a new up-to-date screen on every call, whatever the flavour and whatever mNext
		// holds.
		return new FusionUpToDateView(getContext(), getListener());
	}

	private static int getImageId() {
		switch (BuildConfig.FLAVOR) {
		case "acer":
			return R.drawable.meet_fusion;
		default:
			return R.drawable.image_fusion;
		}
	}

}
