package com.briratec.app.android.pairing.band;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Update check after pairing: a found update is installed, otherwise the device is up to date.
 * When the search fails the pairing ends; the update is offered again later.
 */
public class BandCheckUpdatesView
extends CheckUpdatesView {

	/**
	 * Null until onUpdateFound chooses the next step.
	 */
	private PairingView				mNext;

	public BandCheckUpdatesView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.band, R.drawable.band_big);
	}

	@Override
	public void onUpdateFound(boolean needUpdate) {
		if (needUpdate) {
			mNext = new BandUpdatingView(getContext(), getListener());
		} else {
			mNext = new BandUpToDateView(getContext(), getListener());
		}
		// mNext is set first because moving on asks getNextView for the step to show. Bluetooth
		// and network are not checked again.
		notifyNextClicked();
	}

	@Override
	public void onUnableToSearchUpdates(String reason) {
		// The reason is not shown, and the pairing simply ends.
		notifyPairingFinished();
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
