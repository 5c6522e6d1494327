package com.briratec.app.android.pairing;

/**
 * Why registering a device with the server failed. The background service sends an error to the
 * activity as its ordinal, so the order of the values is shared by both sides.
 */
public class PairingErrors {

	/**
	 * New values go at the end: the service and the activity exchange ordinals, so inserting one
	 * would shift the meaning of every later value.
	 */
	public enum Error {
		/** the server could not be reached or its answer could not be read */
		NETWORK_ERROR(true),
		/** the server did not accept the device's token */
		TOKEN_FAIL(true),
		/** the account already has a registered device */
		USER_ALREADY_HAS_PEBBLE(true);

		/**
		 * Every value passes true at present, so each failure is shown in a popup.
		 */
		private final boolean showPopup;

		Error(boolean showPopup) {
			this.showPopup = showPopup;
		}

		/**
		 * @return true when the user is told in a popup, which also offers to contact support;
		 * otherwise the current pairing step shows the failure itself
		 */
		public boolean shouldShowPopup() {
			return showPopup;
		}
	}
}
