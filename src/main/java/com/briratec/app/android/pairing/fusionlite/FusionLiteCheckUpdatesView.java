/*
 * Pairing step that reacts to the outcome of an update search. Each callback stores the next
 * screen in mNext and then calls notifyNextClicked, and getNextView returns the stored screen. A
 * needed update leads to updating, a failed search leads to the unable-to-complete screen with its
 * reason, and no update leads to a flavour-dependent screen.
 */
package com.briratec.app.android.pairing.fusionlite;

import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

public class FusionLiteCheckUpdatesView
extends CheckUpdatesView {
	
	/**
	 * Null until a callback runs; it is set before notifyNextClicked so the new value is in place.
	 */
	private PairingView				mNext;

	public FusionLiteCheckUpdatesView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.sh03p, R.drawable.meet_fusion_lite);
	}
	
	@Override
	public void onUpdateFound(boolean needUpdate) {
		if (needUpdate) {
			mNext = new FusionLiteUpdatingView(getContext(), getListener());
		} else {
			switch (BuildConfig.FLAVOR) {
			case "acer":
				mNext = new FusionLiteUpToDateView(getContext(), getListener());
				break;
			default:
				mNext = new FusionLiteConnectedView(getContext(), getListener());
				break;
			}
		}
		notifyNextClicked();
	}

	@Override
	public void onUnableToSearchUpdates(String reason) {
		mNext = new FusionLiteUnableToCompleteUpdateView(getContext(), getListener(), reason);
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
