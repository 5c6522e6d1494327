package com.briratec.app.android.pairing;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Shown when the firmware could not be searched for or installed. Try again (next) goes to the
 * subclass's next step, contact us opens the support form, and skip ends the pairing: the device
 * is registered already and can be updated later.
 */
public abstract class UnableToCompleteUpdateView extends PairingView {

	/**
	 * The failure step reported to support.
	 */
	private static final int UPDATE_FAIL_STEP = 5;

	/**
	 * May be null, in which case no detail line is shown.
	 */
	private final String reason;

	/**
	 * @param reason what went wrong, shown under the description; may be null
	 */
	public UnableToCompleteUpdateView(Context context, OnPairingAction listener, int deviceName, int image, String reason) {
		super(context, listener, deviceName, image);
		this.reason = reason;
	}

	@Override
	protected void onViewCreation(Integer... params) {
		// Called without params, because the base part does not read them.
		super.onViewCreation();
		// params[0] is the device-name string id and params[1] the device image.
		addView(R.layout.unable_to_complete_update_layout);

		// Resolved once here and also sent with the support request.
		final String deviceName = getResources().getString(params[0]);
		((ImageView) findViewById(R.id.image)).setImageResource(params[1]);
		((TextView) findViewById(R.id.desc)).setText(getResources().getString(R.string.unable_to_complete_update_desc, deviceName));

		final TextView reasonText = (TextView) findViewById(R.id.detail_text);
		// With no reason, the detail line is removed rather than left empty, so it takes no space.
		if (reason != null) {
			reasonText.setText(reason);
		} else {
			reasonText.setVisibility(View.GONE);
		}

		findViewById(R.id.contact_us).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PairingFragment.requestSupport(getContext(), UPDATE_FAIL_STEP, deviceName);
			}
		});
		// This is the skip button: it ends the pairing without the update.
		findViewById(R.id.done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyPairingFinished();
			}
		});
	}

	/**
	 * There is no way back. The user can try again, contact support or skip.
	 */
	@Override
	public PairingView getBackView() {
		return null;
	}
}
