package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Last step of a pairing: the device is ready and the user is told how to begin. Its button
 * (next) ends the pairing.
 */
public abstract class PostPairingView extends PairingView {

	/**
	 * deviceName is a string id and image a drawable id. They reach onViewCreation as params[0]
	 * and params[1].
	 */
	public PostPairingView(Context context, OnPairingAction listener, int deviceName, int image) {
		super(context, listener, deviceName, image);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		// Called without params, because the base part does not read them.
		super.onViewCreation();
		// params[0] is the device-name string id and params[1] the device image.
		addView(R.layout.post_pairing_layout);

		((TextView) findViewById(R.id.to_begin)).setText(getResources().getString(R.string.to_begin,
				getResources().getString(params[0])));
		((ImageView) findViewById(R.id.image)).setImageResource(params[1]);
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	/**
	 * With no next step, the next button ends the pairing.
	 */
	@Override
	public PairingView getNextView() {
		return null;
	}
}
