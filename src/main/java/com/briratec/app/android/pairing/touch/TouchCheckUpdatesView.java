/*
 * Pairing step that waits for the update-search result and chooses the following screen. Each
 * callback stores that screen in mNext before calling notifyNextClicked, and getNextView returns
 * it. A new update leads to the updating screen, a failed search leads to the unable-to-complete
 * screen with its reason, and no update leads to a screen chosen by build flavour.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

/**
 * The only constructor takes a listener and no AttributeSet, so this view is built in code, and
 * lint's ViewConstructor warning is suppressed.
 */
@SuppressLint("ViewConstructor")
public class TouchCheckUpdatesView
extends CheckUpdatesView {

	/**
	 * Null until onUpdateFound or onUpdateFailed assigns it.
	 */
	private PairingView				mNext;

	public TouchCheckUpdatesView(Context context, OnPairingAction listener) {
		super(context, listener, R.string.briratec, R.string.touch, R.drawable.touch_big);
	}
	
	@Override
	public void onUpdateFound(boolean newUpdate) {
		if (newUpdate) {
			mNext = new TouchUpdatingView(getContext(), getListener());
		} else {
			switch (BuildConfig.FLAVOR) {
			case "acer":
				mNext = new TouchUpToDateView(getContext(), getListener());
				break;
			default:
				mNext = new TouchConnectedView(getContext(), getListener());
				break;
			}
		}
		notifyNextClicked();
	}

	@Override
	public void onUnableToSearchUpdates(String reason) {
		mNext = new TouchUnableToCompleteUpdateView(getContext(), getListener(), reason);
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
