/*
 * Builds the first pairing screen: params[0] is a device name string id used in both the title and
 * the description, and params[1] is the device image.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

public abstract class IntroView extends PairingView {

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation();
		addView(R.layout.intro_layout);

		((TextView) findViewById(R.id.title)).setText(String.format(
				getResources().getString(R.string.meet_your_device),
				getResources().getString(params[0])));
		((TextView) findViewById(R.id.desc)).setText(getResources().getString(
				R.string.meet_your_device_desc,
				getResources().getString(R.string.briratec),
				getResources().getString(params[0])));
		((ImageView) findViewById(R.id.image)).setImageResource(params[1]);
	}

	@Override
	public PairingView getBackView() {
		// A fresh device selection grid is made on each call, sharing this view's listener.
		return new SelectDeviceGridView(getContext(), getListener());
	}

	public IntroView(Context context, OnPairingAction listener, int title, int image) {
		super(context, listener, title, image);
	}

}
