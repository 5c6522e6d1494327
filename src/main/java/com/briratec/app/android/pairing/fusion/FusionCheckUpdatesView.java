/*
 * Pairing step that waits for the result of an update search and picks the screen that follows.
 * Each callback stores the chosen screen in mNext before calling notifyNextClicked, so any
 * getNextView call that follows sees it. A needed update leads to the updating screen, a failed
 * search leads to the unable-to-complete screen with its reason, and no update leads to a screen
 * chosen by build flavour.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

public class FusionCheckUpdatesView
extends CheckUpdatesView {

	/**
	 * Stays null until onUpdateFound or onUpdateFailed runs, so getNextView returns null before
	 * either callback.
	 */
	private PairingView				mNext;

	public FusionCheckUpdatesView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.fusion, R.drawable.meet_fusion);
	}
	
	@Override
	public void onUpdateFound(boolean needUpdate) {
		if (needUpdate) {
			mNext = new FusionUpdatingView(getContext(), getListener());
		} else {
			// The switch on the flavour always takes the "acer" case, so a device that
			// needs no update goes to the up-to-date screen.
			switch (BuildConfig.FLAVOR) {
			case "acer":
				mNext = new FusionUpToDateView(getContext(), getListener());
				break;
			default:
				mNext = new FusionConnectedView(getContext(), getListener());
				break;
			}
		}
		notifyNextClicked();
	}

	@Override
	public void onUnableToSearchUpdates(String reason) {
		mNext = new FusionUnableToCompleteUpdateView(getContext(), getListener(), reason);
		notifyNextClicked();
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		return mNext;
	}

}
