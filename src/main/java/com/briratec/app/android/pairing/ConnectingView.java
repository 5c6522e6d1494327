/*
 * Shows a four-step progress indicator while a device connects and is authorized, then chooses the
 * next pairing screen. showFirstAnimation sets step 1; the authorization callbacks
 * onNotAuthedState, onAuthDeviceWithServerState and onEncryptedTokenRecieved advance it to steps
 * 2, 3 and 4. Each step stops the previous circle and line, stretches the next line into view,
 * blinks the next circle and updates the progress text. onAuthComplete picks the next view from
 * the device type, vendor and build flavor and reports it through notifyNextClicked; getNextView
 * returns that choice.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.pairing.band.BandCheckUpdatesView;
import com.briratec.app.android.pairing.bio.BioCheckUpdatesView;
import com.briratec.app.android.pairing.fusion.FusionCheckUpdatesView;
import com.briratec.app.android.pairing.fusion.FusionConnectedView;
import com.briratec.app.android.pairing.fusionlite.FusionLiteCheckUpdatesView;
import com.briratec.app.android.pairing.play.PlayConnectedView;
import com.briratec.app.android.pairing.touch.TouchCheckUpdatesView;
import com.briratec.app.android.pairing.touch.TouchConnectedView;
import com.briratec.app.android.pairing.walgreens.WalgreensCheckUpdatesView;
import com.briratec.app.android.pairing.walgreensbio.WalgreensBioCheckUpdatesView;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.PeripheralUtil;

/**
 * Pairing view shown while a device is connected and authorized
 * 
 */

public abstract class ConnectingView extends PairingView implements
		PairingFragment.AuthorizationListener {
	/**
	 * Loaded once in onViewCreation and reused for each connecting line in turn.
	 */
	private Animation stretchAnimation;
	/**
	 * Loaded once and reused by the triangle and each circle as its step becomes current.
	 */
	private Animation blinkAnimation;
	/**
	 * Set only by the fourth step and never cleared in this class.
	 */
	private boolean mReadyToFinish = false;

	protected PairingView mNext;

	/**
	 * Device name string id from params[0], inserted into the step-2 progress text.
	 */
	private int deviceStringId;

	/**
	 * Stays 0 until showFirstAnimation runs, then holds the last step shown, 1 to 4.
	 */
	private int currentStep;

	public ConnectingView(Context context, OnPairingAction listener, int title,
			int image) {
		super(context, listener, title, image);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation();

		addView(R.layout.connecting_layout);

		stretchAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.line_stretch);
		blinkAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.blink);

		// params[0] must be a string resource id and params[1] a drawable id; a missing entry
		// throws.
		deviceStringId = params[0];

		((ImageView) findViewById(R.id.image)).setImageResource(params[1]);

		findViewById(R.id.triangle).startAnimation(blinkAnimation);

		View cancelView = findViewById(R.id.cancel);
		if (cancelView != null) {

			cancelView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel does nothing.
				}

			});
		}
	}

	private void setProgressText(int textId) {
		((TextView) findViewById(R.id.progress_text)).setText(textId);
	}

	private void setProgressText(String text) {
		((TextView) findViewById(R.id.progress_text)).setText(text);
	}

	protected static final int CREATE_DELAY = 5000;

	/**
	 * Starts the sequence; the later steps clear animations that the earlier steps started, so
	 * they assume this ran first.
	 */
	protected void showFirstAnimation() {
		Log.i("TAG_Pairing", "Showing auth flow animation 1");
		View view = findViewById(R.id.circle_one);
		view.setSelected(true);
		view.startAnimation(blinkAnimation);
		setProgressText(R.string.PLAY_CONNECTING_DEVICE);
		currentStep = 1;
	}

	/**
	 * line_one keeps its stretch animation here; it is cleared only in the third step.
	 */
	private void showSecondAnimation() {
		Log.i("TAG_Pairing", "Showing auth flow animation 2");
		View view = findViewById(R.id.circle_one);
		view.clearAnimation();

		view = findViewById(R.id.line_one);
		view.startAnimation(stretchAnimation);
		view.setVisibility(View.VISIBLE);

		view = findViewById(R.id.circle_two);
		view.setSelected(true);
		view.startAnimation(blinkAnimation);

		// The step-2 text fills its format argument with the device name taken from
		// deviceStringId.
		String s = String.format(getResources().getString(
				R.string.PLAY_VALIDATING_DEVICE), getResources().getString(
				deviceStringId));

		setProgressText(s);
		currentStep = 2;
	}

	private void showThirdAnimation() {
		Log.i("TAG_Pairing", "Showing auth flow animation 3");
		View view = findViewById(R.id.circle_two);
		view.clearAnimation();

		view = findViewById(R.id.line_one);
		view.clearAnimation();

		view = findViewById(R.id.line_two);
		view.startAnimation(stretchAnimation);
		view.setVisibility(View.VISIBLE);

		view = findViewById(R.id.circle_three);
		view.setSelected(true);
		view.startAnimation(blinkAnimation);

		setProgressText(R.string.PLAY_CONTACTINGSERVER);
		currentStep = 3;
	}

	private void showFourthAnimation() {
		Log.i("TAG_Pairing", "Showing auth flow animation 4");
		View view = findViewById(R.id.circle_three);
		view.clearAnimation();

		view = findViewById(R.id.line_two);
		view.clearAnimation();

		view = findViewById(R.id.line_three);
		view.startAnimation(stretchAnimation);
		view.setVisibility(View.VISIBLE);

		view = findViewById(R.id.circle_four);
		view.setSelected(true);
		view.startAnimation(blinkAnimation);

		setProgressText(R.string.PLAY_REGISTERING_DEVICE);
		currentStep = 4;
	}

	protected void showDeviceName(String deviceName) {
		// Shown only in debug mode with a non-null name; otherwise the debug label is left
		// untouched.
		if (deviceName != null && BriratecApplication.isDebugMode()) {
			TextView textView = (TextView) findViewById(R.id.debug_device_name);
			textView.setText(deviceName);
		}
	}

	@Override
	public void onConnected() {
		// no implementation

	}

	@Override
	public void onDisconnected() {
		// no implementation

	}

	@Override
	public void onAuthComplete(PeripheralUtil.Device device) {
		// PLAY and BAND each map to one view; TOUCH branches on vendor and device type. Any other
		// device value leaves mNext unchanged, yet notifyNextClicked still runs.
		switch (device) {
		case PLAY:
			mNext = new PlayConnectedView(getContext(), getListener());
			break;
		case BAND:
			mNext = new BandCheckUpdatesView(getContext(), getListener());
			break;
		case TOUCH:
			// For this vendor, SH05_YF devices get one update screen and every other type gets
			// another.
			if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
				if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH05_YF) {
					mNext = new WalgreensBioCheckUpdatesView(getContext(),
							getListener());
				} else {
					mNext = new WalgreensCheckUpdatesView(getContext(),
							getListener());
				}
			} else {
				// For the other vendors, SH03 and plain touch devices skip the update check in one
				// build flavor and go straight to a connected view.
				if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH03) {
					if ("acer".equals(BuildConfig.FLAVOR)) {
						mNext = new FusionConnectedView(getContext(),
								getListener());
					} else {
						mNext = new FusionCheckUpdatesView(getContext(),
								getListener());
					}
				} else if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH03P) {
					mNext = new FusionLiteCheckUpdatesView(getContext(),
							getListener());
				} else if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH05_YF) {
					mNext = new BioCheckUpdatesView(getContext(), getListener());
				} else {
					if ("acer".equals(BuildConfig.FLAVOR)) {
						mNext = new TouchConnectedView(getContext(),
								getListener());
					} else {
						mNext = new TouchCheckUpdatesView(getContext(),
								getListener());
					}
				}
			}
			break;
		}
		// Reports the choice stored in mNext, which getNextView then returns.
		notifyNextClicked();
	}

	@Override
	public void onNotAuthedState() {
		showSecondAnimation();
	}

	@Override
	public void onAuthDeviceWithServerState() {
		showThirdAnimation();
	}

	@Override
	public void onEncryptedTokenRecieved() {
		// The flag is set before the last animation, so the connection counts as finishable as
		// soon as the token arrives.
		mReadyToFinish = true;
		showFourthAnimation();
	}

	protected int getCurrentStep() {
		return currentStep;
	}

	@Override
	public boolean isReadyToFinishConnection() {
		return mReadyToFinish;
	}

	@Override
	public PairingView getNextView() {
		return mNext;
	}

}
