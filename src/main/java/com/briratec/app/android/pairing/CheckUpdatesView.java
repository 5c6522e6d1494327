package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;

/**
 * params[0] is the company string id, params[1] the device name string id and params[2] the device
 * image. The order must match what the subclasses pass in.
 */
public abstract class CheckUpdatesView extends PairingView implements PairingFragment.FirmwareUpdateFoundListener {

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation();
		addView(R.layout.check_updates_layout);

		((TextView) findViewById(R.id.desc)).setText(String.format(getResources().getString(R.string.check_for_updates_desc),
				getResources().getString(params[1])));

		// Only the acer flavor fills desc2 and the image.
		if ("acer".equals(BuildConfig.FLAVOR)) {
			((TextView) findViewById(R.id.desc2)).setText(String.format(getResources().getString(R.string.important_update_message),
					getResources().getString(params[0]), getResources().getString(params[1])));
			((ImageView) findViewById(R.id.image)).setImageResource(params[2]);
		}

		// Starts the update search once the layout and text are in place.
		searchUpdates();
	}

	public CheckUpdatesView(Context context, OnPairingAction listener, int title, int desc, int image) {
		super(context, listener, title, desc, image);
	}

}
