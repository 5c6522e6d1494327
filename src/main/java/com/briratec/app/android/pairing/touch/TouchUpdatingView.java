/*
 * Updating screen whose callbacks write the follow-up screen into the inherited mNext field.
 * Success leads to the up-to-date screen for the matched flavour and to the connected screen
 * otherwise. Failure leads to the unable-to-complete screen carrying the reason.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

@SuppressLint("ViewConstructor")
public class TouchUpdatingView
extends UpdatingView {

	public TouchUpdatingView(Context context, OnPairingAction listener) {
		// getImageId is static because it is evaluated as a super argument, before the instance
		// exists; the matched flavour gets touch_big and any other flavour gets
		// firmware_touch_android.
		super(context, listener, R.string.briratec, R.string.touch, getImageId(), R.drawable.firmware_touch_logo_android);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation(params);
	}

	@Override
	public PairingView getDefaultNextView() {
		if ("acer".equals(BuildConfig.FLAVOR)) {
			// Unlike a plain getter, this also stores the chosen screen in mNext, so calling it
			// replaces any screen set earlier, such as the one from onUpdateFailed.
			mNext = new TouchUpToDateView(getContext(), getListener());
		} else {
			mNext = new TouchConnectedView(getContext(), getListener());
		}
		return mNext;
	}

	@Override
	public void onUpdateCompleted() {
		if ("acer".equals(BuildConfig.FLAVOR)) {
			mNext = new TouchUpToDateView(getContext(), getListener());
		} else {
			mNext = new TouchConnectedView(getContext(), getListener());
		}
		// mNext is assigned first so the superclass completion handler already sees it.
		super.onUpdateCompleted();
	}

	@Override
	public void onUpdateFailed(String reason) {
		mNext = new TouchUnableToCompleteUpdateView(getContext(), getListener(), reason);
		// The superclass failure handler is not called; the step moves on directly once the
		// failure screen is stored.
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
		return new TouchUpToDateView(getContext(), getListener());
	}

	private static int getImageId() {
		switch (BuildConfig.FLAVOR) {
		case "acer":
			return R.drawable.touch_big;
		default:
			return R.drawable.firmware_touch_android;
		}
	}

}
