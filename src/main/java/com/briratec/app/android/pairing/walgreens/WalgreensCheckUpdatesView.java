package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Update check after pairing: a found update is installed, otherwise the device is up to date.
 * When the search fails the pairing ends; the update is offered again later.
 */
public class WalgreensCheckUpdatesView
extends CheckUpdatesView {

	/**
	 * Null until onUpdateFound chooses the next step.
	 */
	private PairingView				mNext;

	public WalgreensCheckUpdatesView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.walgreens, R.string.premium_tracker, R.drawable.image_fusion);
	}

	@Override
	public void onUpdateFound(boolean needUpdate) {
		if (needUpdate) {
			mNext = new WalgreensUpdatingView(getContext(), getListener());
		} else {
			mNext = new WalgreensUpToDateView(getContext(), getListener());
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
