package com.briratec.app.android.pairing.walgreensbio;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Update check after pairing: a found update is installed, otherwise the device is up to date.
 * When the search fails the pairing ends; the update is offered again later.
 */
public class WalgreensBioCheckUpdatesView
extends CheckUpdatesView {

	/**
	 * Null until onUpdateFound chooses the next step.
	 */
	private PairingView				mNext;

	public WalgreensBioCheckUpdatesView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.walgreens, R.string.advanced_tracker, R.drawable.meet_walgreens_bio);
	}

	@Override
	public void onUpdateFound(boolean needUpdate) {
		if (needUpdate) {
			mNext = new WalgreensBioUpdatingView(getContext(), getListener());
		} else {
			mNext = new WalgreensBioUpToDateView(getContext(), getListener());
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
