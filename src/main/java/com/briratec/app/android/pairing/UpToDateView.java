package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Tells the user the device runs the latest firmware. Its button (next) moves on, or ends the
 * pairing when there is no next step.
 */
public abstract class UpToDateView extends PairingView {

	/**
	 * title is the device-name string id. It is inserted into device_up_to_date and reaches
	 * onViewCreation as params[0].
	 */
	public UpToDateView(Context context, OnPairingAction listener, int title, int image) {
		super(context, listener, title, image);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		// Called without params, because the base part does not read them.
		super.onViewCreation();
		// params[0] is the device-name string id and params[1] the device image.
		addView(R.layout.up_to_date_layout);

		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.device_up_to_date,
				getResources().getString(params[0])));
		((ImageView) findViewById(R.id.image)).setImageResource(params[1]);
	}
}
