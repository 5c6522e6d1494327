package com.briratec.app.android.pairing;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.briratec.app.android.R;
import com.briratec.app.util.PeripheralUtil;

/**
 * One step of the pairing and firmware-update flow, shown alone in PairingFragment. A step builds
 * its content in onViewCreation, which runs once, when the step is first put on screen, with the
 * numbers the subclass passed to the constructor (string and drawable ids). Building it only then
 * keeps the steps that getNextView and getBackView make from acting (searching for updates,
 * listening to the update) before they are shown.
 * <p>
 * A layout may hold a button with id next and one with id back: next moves on (checking Bluetooth
 * and network first) or, when the step has no next step, ends the pairing; back goes one step back.
 */
public abstract class PairingView extends LinearLayout {

	/**
	 * What a step asks of the flow that hosts it.
	 */
	public interface OnPairingAction {
		/**
		 * checkBtAndNetwork is true when the user pressed next and false when a step moves on by
		 * itself.
		 */
		void onNextClicked(boolean checkBtAndNetwork);

		/**
		 * @return false when the current step has no step before it
		 */
		boolean onBackClicked();

		void onShowPeripherals();

		void onDeviceChanged(PeripheralUtil.Device device, PairingFragment.DeviceType type);

		void onPairingFinished();

		PeripheralAdapter.PeripheralAdapterState getAdapterState();

		void startScan();

		void startConnection();

		void registerDevice(String code);

		void searchUpdates();

		void onInstallUpdateClicked(String newFirmwareVersion);

		boolean fromTileNavigation();

		void deregisterDevice();

		/**
		 * @return the shown name of the device a connection was started with, null when none was
		 * found
		 */
		String connectClosestDevice();

		void stopScan();

		boolean didComeFromPairing();
	}

	private final OnPairingAction listener;
	/**
	 * Kept only to be handed to onViewCreation when the step is first attached.
	 */
	private final Integer[] params;
	/**
	 * Set on the first attach so that detaching and attaching again does not inflate the layouts a
	 * second time or add more listeners.
	 */
	private boolean created;

	public PairingView(Context context, OnPairingAction listener, Integer... params) {
		super(context);
		this.listener = listener;
		this.params = params;
		setOrientation(VERTICAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!created) {
			created = true;
			onViewCreation(params);
			// This runs after onViewCreation because the next and back buttons exist only once the
			// subclass has added its layouts.
			bindBackAndNext();
		}
	}

	/**
	 * Builds the step. This part gives it the background of the current pairing theme; subclasses
	 * call it first and then add their layouts.
	 */
	protected void onViewCreation(Integer... params) {
		// The background is read from the theme, so each pairing theme sets its own. The
		// TypedArray is recycled as soon as the drawable is taken.
		final TypedArray attributes = getContext().obtainStyledAttributes(new int[] {R.attr.pairingBackground});
		setBackground(attributes.getDrawable(0));
		attributes.recycle();
	}

	/**
	 * Inflates the layout below what the step already shows.
	 */
	protected void addView(int layoutId) {
		// With attachToRoot false, inflate returns the layout itself, which addView then appends
		// below the earlier ones. Passing this as the root still gives the layout this view's
		// layout parameters.
		addView(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
	}

	private void bindBackAndNext() {
		final View next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// getNextView is asked at click time, so a step may pick its next step after
					// it was built.
					if (getNextView() == null) {
						notifyPairingFinished();
					} else {
						notifyNextClicked(true);
					}
				}
			});
		}

		final View back = findViewById(R.id.back);
		if (back != null) {
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result is not used here; on a step with nothing before it, back changes
					// nothing from this side.
					listener.onBackClicked();
				}
			});
		}
	}

	protected OnPairingAction getListener() {
		return listener;
	}

	/**
	 * Used by steps that move on by themselves. Bluetooth and network are not checked.
	 */
	protected void notifyNextClicked() {
		notifyNextClicked(false);
	}

	protected void notifyNextClicked(boolean checkBtAndNetwork) {
		listener.onNextClicked(checkBtAndNetwork);
	}

	protected void notifyDeviceChanged(PeripheralUtil.Device device, PairingFragment.DeviceType type) {
		listener.onDeviceChanged(device, type);
	}

	protected void notifyPairingFinished() {
		listener.onPairingFinished();
	}

	protected void searchUpdates() {
		listener.searchUpdates();
	}

	protected boolean didComeFromPairing() {
		return listener.didComeFromPairing();
	}

	/**
	 * @return the step that follows this one, null when the pairing ends here
	 */
	public abstract PairingView getNextView();

	/**
	 * @return the step before this one, null when there is none
	 */
	public abstract PairingView getBackView();
}
