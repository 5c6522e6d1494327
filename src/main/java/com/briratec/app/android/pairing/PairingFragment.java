/*
 * Runs the device pairing and firmware-update flow by hosting one PairingView at a time inside an
 * empty frame and swapping it on next and back steps. Peripheral events delivered by the hosting
 * activity (state, cradle, authorization, connection, update progress) reach the current view only
 * when it implements the matching listener interface. User actions from the views (scan, connect,
 * register, deregister, battery) become Message objects that the activity passes to a background
 * service. Shared state ties these together: the selected peripheral, the cradle state used to
 * resolve an already-authorized device, and a device-info flag guarded by a one-minute timeout.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.android.pairing.band.BandUpdatingView;
import com.briratec.app.android.pairing.bio.BioUpdatingView;
import com.briratec.app.android.pairing.fusion.FusionUpdatingView;
import com.briratec.app.android.pairing.fusionlite.FusionLiteUpdatingView;
import com.briratec.app.android.pairing.play.PlayUpdatingView;
import com.briratec.app.android.pairing.touch.TouchUpdatingView;
import com.briratec.app.android.pairing.walgreens.WalgreensUpdatingView;
import com.briratec.app.android.pairing.walgreensbio.WalgreensBioUpdatingView;
import com.briratec.app.model.User;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.MiscUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.PeripheralState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PairingFragment extends Fragment implements BackableFragment, PairingView.OnPairingAction {

	public static final String FRAGMENT_TAG = "fragment_PAIRING";
	public static final String BUNDLE_BATTERY_PERCENT = "bundle_battery_percent";
	public static final String BUNDLE_DEGREGISTER_SUCCESS = "bundle_deregister_success";
	/**
	 * When true in the arguments, onActivityCreated opens the update view instead of the device
	 * grid, and didComeFromPairing then reports false.
	 */
	public static final String BUNDLE_FIRMWARE_UPDATE = "bundle_firmware_update";
	/**
	 * Peripheral name that initUpdateView looks up in PeripheralManager; it must be present
	 * whenever BUNDLE_FIRMWARE_UPDATE is true.
	 */
	public static final String BUNDLE_CONNECTED_PERIPHERAL = "bundle_connected_peripheral";
	/**
	 * Read only by fromTileNavigation; an absent key counts as false.
	 */
	private static final String BUNDLE_FROM_TILE = "bundle_from_tile";
	/**
	 * Set once in onActivityCreated as the negation of the firmware-update flag.
	 */
	private boolean cameFromPairing;

	/**
	 * Starts as UNKNOWN and returns to UNKNOWN after the need-cradle dialog, so the next
	 * already-authorized check waits for a fresh report.
	 */
	private enum CradleState {
		UNKNOWN, CHARGING, NOT_CHARGING
	}

    /**
     * Created in onActivityCreated; it backs the selection dialog, the closest-device choice, the
     * device-count state and the device kind used for firmware file names.
     */
    private PeripheralAdapter peripheralAdapter;
	/**
	 * Set by a list click, setSelectedPeripheral, connectClosestDevice or initUpdateView, and
	 * cleared by the dialog's negative button; startConnection does nothing while it is null.
	 */
	private Peripheral selectedPeripheral;
	private BriratecProgressDialog progressDialog;
	/**
	 * Suppresses the timeout error in waitForDeviceInfo once setDeviceInfoReceived or
	 * initUpdateView has run.
	 */
	private boolean deviceInfoReceived = false;
	/**
	 * Runs waitForDeviceInfo after searchUpdates; onInstallReady removes the pending run.
	 */
	private final Handler mTimeoutHandler = new Handler();
	/**
	 * True while an already-authorized decision is deferred until setCradleState delivers the
	 * cradle state.
	 */
	private boolean waitingForCradleState = false;
	private CradleState cradleState = CradleState.UNKNOWN;
	/**
	 * Set only by onDeviceChanged; its display name is put into the support request built from
	 * connection error popups.
	 */
	private DeviceType deviceType = null;
	/**
	 * Makes getAdapterState report TOO_MANY_DEVICES at most once per fragment instance.
	 */
	private boolean triedToRemoveOtherDevices = false;

	/**
	 * The returned frame becomes getView(), and switchToView keeps exactly one PairingView inside
	 * it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		// Since we are handling the views ourselves, we give an empty frame layout as the initial view
		return new FrameLayout(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTheme(R.style.AppTheme_Pairing);
		progressDialog = new BriratecProgressDialog(getActivity());
		peripheralAdapter = new PeripheralAdapter();

		// getArguments() must not be null here; a missing flag counts as false, which selects the
		// pairing path.
		cameFromPairing = !getArguments().getBoolean(BUNDLE_FIRMWARE_UPDATE, false);

		// Initialize the first view into the fragment container
		if (!cameFromPairing)
			initUpdateView();
		else
			initFirstView();
	}

	/**
	 * Narrows the return type; the cast holds because onCreateView returns a FrameLayout.
	 */
	@Override
	public ViewGroup getView() {
		return (ViewGroup) super.getView();
	}

	/**
	 * The current view is the frame's only child, and the cast relies on every view given to
	 * switchToView being a PairingView. The assert runs only when assertions are enabled.
	 */
	private PairingView getCurrentPairingView() {
		assert getView() != null;
		return (PairingView) getView().getChildAt(0);
	}

	/**
	 * Removes the previous view and creates the next one.
	 * Next view is either the next or back view depending on views implementation.
	 * @param nextView the view to show
	 */
	private void switchToView(View nextView) {
		// With no view yet or after it is gone, the switch is dropped. Removing all children first
		// keeps the single-child rule that getCurrentPairingView depends on.
		if (getView() != null) {
			getView().removeAllViews();
			getView().addView(nextView);
		}
	}

	/**
	 * The first view that shows the select peripheral grid view
	 */
	private void initFirstView() {
		// The grid receives this fragment as its OnPairingAction callback, which is how later next
		// and back steps return here.
		switchToView(new SelectDeviceGridView(getActivity(), this));
	}

	/**
	 * Creates the update view depending on the currently connected device.
	 */
	private void initUpdateView() {
		//At this point the peripherals should have already been found and connected to
		selectedPeripheral = PeripheralManager.getInstance(getActivity()).getPeripheral(getArguments().getString(BUNDLE_CONNECTED_PERIPHERAL));
		// The device kind comes from the peripheral's name, so the peripheral must already be
		// known to PeripheralManager; the adapter keeps the kind for later lookups.
		PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(selectedPeripheral.getName());
		peripheralAdapter.setDevice(device);
		deviceInfoReceived = true;

		switch (device) {
            case PLAY:
                switchToView(new PlayUpdatingView(getActivity(), this));
                break;
            case BAND:
                switchToView(new BandUpdatingView(getActivity(), this));
                break;
            case TOUCH:
                // For TOUCH the view depends on vendor and device type: the vendor match picks
                // between two vendor-specific views by SH05_YF, otherwise SH03, SH03P and SH05_YF
                // each get their own view and anything else gets TouchUpdatingView.
                if(EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
                    if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH05_YF)
                        switchToView(new WalgreensBioUpdatingView(getActivity(), this));
                    else
                        switchToView(new WalgreensUpdatingView(getActivity(), this));
                }
                else if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH03) {
                    switchToView(new FusionUpdatingView(getActivity(), this));
                }else if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH03P){
                    switchToView(new FusionLiteUpdatingView(getActivity(), this));
                }else if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH05_YF){
                    switchToView(new BioUpdatingView(getActivity(), this));
                }
                else{
                    switchToView(new TouchUpdatingView(getActivity(), this));
                }
                break;
		}

		// The install starts at once unless PeripheralManager reports an update already running
		// for the user's stored peripheral, so reopening during an update does not begin a second
		// install.
		final User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
		if (!PeripheralManager.getInstance(getActivity()).isUpdating(PeripheralManager.getInstance(getActivity()).getPeripheral(user.getPebbleId()))){
			// The firmware file name is the device's string resource; onInstallReady hands it on
			// only if the view just shown implements UpdateProgressListener.
			onInstallReady(getString(device.getFileNameId()));
		}
	}

	/**
	 * Tapping a row only records and checks it. The positive button connects to the recorded
	 * peripheral, and the negative button clears the choice.
	 */
	private void showPeripheralsDialog(){
		final BriratecInputAdditionalDialog briratecDialog = new BriratecInputAdditionalDialog(getActivity());
		briratecDialog.setTitle(R.string.PAIRING_SELECT_TEXT);
		final View view = View.inflate(getActivity(), R.layout.peripheral_list_view, null);
		final ListView listView = (ListView) view.findViewById(android.R.id.list);
		final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
		// The empty-list text is a format string filled with two resource names.
		emptyView.setText(String.format(getString(R.string.no_play_found_title), getString(R.string.briratec), getString(R.string.play)));
		listView.setEmptyView(emptyView);
		listView.setAdapter(peripheralAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPeripheral = peripheralAdapter.getItem(position);
				listView.setItemChecked(position, true);
			}
		});

		briratecDialog.setAdditionalContent(view);
		briratecDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				briratecDialog.dismiss();
				// Pressing the positive button with no row chosen just closes the dialog.
				if (selectedPeripheral != null){
					startConnection();
					// The connect message is sent first; the flow then advances unless the current
					// view is already a ConnectingView, which stays in place.
					if (!(getCurrentPairingView() instanceof ConnectingView)){
						onNextClicked(false);
					}
				}
			}
		});

		briratecDialog.setNegativeButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				briratecDialog.dismiss();
				// A cleared selection makes a later startConnection a no-op until a new choice is
				// made.
				selectedPeripheral = null;
			}
		});
		briratecDialog.show();
	}


	/**
	 * Updates the peripherals shown in the selection dialog.
	 * @param peripherals List of found peripherals.
	 */
	public void setPeripherals(ArrayList<Peripheral> peripherals) {
		// The same adapter backs the dialog list and the close-device counts in getAdapterState.
		peripheralAdapter.setPeripherals(peripherals);
	}

	/**
	 * Handles updating the states the peripheral is in and responds accordingly.
	 * 
	 * @param state integer resembling the peripheral's state {@link PeripheralState}.
	 *
	 */
	public void updateStatus(int state) {
		// The raw int is mapped through PeripheralState; states not listed here are ignored.
		switch (PeripheralState.fromInt(state)) {
            // Acted on only when the view handles authorization and reports it is not ready to
            // finish; otherwise an AUTHORIZED state needs nothing more here.
            case BRIRATEC_PERIPHERAL_STATE_AUTHORIZED:
                //If the current view needs to determine a solution when already authorized
                if (getCurrentPairingView() instanceof AuthorizationListener && !((AuthorizationListener) getCurrentPairingView()).isReadyToFinishConnection())
                    determineAlreadyAuthedSolution();
                break;
            case BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED:
                if (getCurrentPairingView() instanceof AuthorizationListener)
                    ((AuthorizationListener) getCurrentPairingView()).onNotAuthedState();
                break;
            case BRIRATEC_PERIPHERAL_STATE_COMM_ERROR:
                // A communication error goes through onConnectionFailed with no error value, so
                // the view's own failure handling runs and no popup appears.
                onConnectionFailed(ConnectionStage.NOT_SCANNING, null);
                break;
		}
	}

	/**
	 * Receives the peripheral's cradle state.
	 * @param isCharging boolean resembling if the device is charging. 
	 *
	 */
	public void setCradleState(boolean isCharging) {
		// The latest state is stored on every call, even when nothing is waiting for it.
		cradleState = isCharging ? CradleState.CHARGING : CradleState.NOT_CHARGING;

		// The flag is cleared before the call because determineAlreadyAuthedSolution does nothing
		// while it is true.
		if (waitingForCradleState) {
			waitingForCradleState = false;
			determineAlreadyAuthedSolution();
		}
	}

	/**
	 * @param peripheralName from the received peripheral.
	 */
	public void setSelectedPeripheral(String peripheralName) {
		selectedPeripheral = PeripheralManager.getInstance(getActivity()).getPeripheral(peripheralName);
	}

	/**
	 * Determines the next steps based if the peripheral is already authorized. This is done  by
	 * checking the device is being charged and informing the user with the correct message.
	 *
	 */
	private void determineAlreadyAuthedSolution() {

		// While waiting, repeated AUTHORIZED states are ignored. Example: AUTHORIZED arrives with
		// UNKNOWN, so waiting becomes true; setCradleState(true) then sets CHARGING, clears the
		// flag and calls back here, which shows the already-authorized dialog.
		if (!waitingForCradleState) {
			switch (cradleState) {
				case UNKNOWN:
					waitingForCradleState = true;
					break;
				case NOT_CHARGING:
					showNeedCradleDialog();
					break;
				case CHARGING:
					showAlreadyAuthorizedDialog();
					break;
			}
		}
	}

	/**
	 * Handles showing the user that the peripheral was deregistered from the server.
	 * @param didSucceed boolean resembling the state of the service.   
	 *
	 */
	public void onDeviceDeregisteredFromServer(boolean didSucceed) {
		// On success the flow advances only if the progress dialog from deregisterDevice is still
		// showing, so a repeated success result does not move it twice.
		if (didSucceed){
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
				switchToView(getCurrentPairingView().getNextView());
			}
		}else{
			// On failure the progress dialog closes and a warning explains that the device could
			// not be removed.
			progressDialog.dismiss();
			BriratecInfoDialog briratecDialog = new BriratecInfoDialog(getActivity());
			briratecDialog.setWarningMode();
			briratecDialog.setMessage(R.string.remove_device_error);
			briratecDialog.show();
		}
	}

	/**
	 * Initiates the installation process of the given firmware.
	 * @param newFirmwareVersion  file name of the firmware that needs to be 
	 * installed
	 *
	 */
	public void onInstallReady(String newFirmwareVersion) {
		// Cancelling the timeout first stops the no-device-info error from appearing during an
		// install; updateFound(true) then tells a listening view an update exists.
		mTimeoutHandler.removeCallbacks(waitForDeviceInfo);
		updateFound(true);

		// Installs start only from views that report update progress; any other view gets an error
		// dialog instead.
		if (getCurrentPairingView() instanceof UpdateProgressListener) {
			((BriratecMainActivity) getActivity()).onInstall(newFirmwareVersion, true);
		}
		else {
			BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error, "onInstallReady received but we are showing the wrong view", true);
		}
	}

	/**
	 * flag the device information as received.
	 *
	 */
	public void setDeviceInfoReceived() {
		deviceInfoReceived = true;
	}

	/**
	 * Asks the user to put the peripheral in the cradle.
	 *
	 */
	private void showNeedCradleDialog() {
		// Confirming disconnects, resets the cradle state to UNKNOWN so the next attempt waits for
		// a new report, and goes back one view.
		final BriratecInfoDialog briratecAlertDialog = new BriratecInfoDialog(getActivity());
		briratecAlertDialog.setMessage(R.string.already_authed_need_cradle);
		briratecAlertDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				briratecAlertDialog.dismiss();
				((BriratecMainActivity) getActivity()).disconnect();
				cradleState = CradleState.UNKNOWN;
				onBackClicked();
			}
		});
		briratecAlertDialog.show();
	}

	/**
	 * Tells the user the peripheral is already authorized and offers to deregister it.
	 *
	 */
	private void showAlreadyAuthorizedDialog() {
		// Offers two paths: the negative button disconnects and goes back, the positive one asks
		// the service to deregister and goes back.
		final BriratecInfoDialog briratecAlertDialog = new BriratecInfoDialog(getActivity());
		briratecAlertDialog.setMessage(R.string.already_authed_message);
		briratecAlertDialog.setNegativeButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				briratecAlertDialog.dismiss();
				((BriratecMainActivity) getActivity()).disconnect();
				onBackClicked();
			}
		});
		briratecAlertDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				briratecAlertDialog.dismiss();
				// deregisterDevice shows the progress dialog, which onDeviceDeregisteredFromServer
				// later checks before advancing from whatever view is then current.
				deregisterDevice();
				onBackClicked();
			}
		});
		briratecAlertDialog.show();
	}

	/**
	 *get called when the bluetooth reset is done.
	 */

	public void onBluetoothResetFinished() {
		// Cancelability is restored before dismissing, so the shared progress dialog behaves
		// normally the next time deregisterDevice shows it.
		progressDialog.setCancelable(true);

		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Shows the connection failed message and offers a bluetooth reset.
	 * @param reason relevant string depending on the type of failure.. 
	 *
	 */
	private void showConnectionFailedPopup(int reason) {
		final int peripheralNameId = peripheralAdapter.getDevice().getNameId();
		final BriratecInfoDialog briratecDialog = new BriratecInfoDialog(getActivity());
		briratecDialog.setOptionalMode();

		if (!BriratecApplication.isDebugMode())
			briratecDialog.setMessage(R.string.PAIRING_TIMEOUT_CONNECT_MESSAGE_BAND, getString(peripheralNameId));
		else
			briratecDialog.setMessage(R.string.error_request_bluetooth_restart_with_reason, getString(peripheralNameId), getString(reason));

		briratecDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				briratecDialog.dismiss();
				progressDialog.setCancelable(false);
				progressDialog.show();
				final Message message = Message.obtain();
				message.what = 1080;
				if (getActivity() == null) {
					return;
				}
				((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
			}
		});
		briratecDialog.show();
	}

	@Override
	public void onNextClicked(boolean checkBtAndNetwork) {

		// With checks on, being offline takes precedence over Bluetooth being off; either shows a
		// warning and leaves the current view in place.
		if (checkBtAndNetwork) {
			if (!NetworkUtil.isNetworkAvailable(getActivity())) {
				BriratecInfoDialog briratecDialog = new BriratecInfoDialog(getActivity());
				briratecDialog.setWarningMode();
				briratecDialog.setMessage(R.string.error_offline);
				briratecDialog.show();
			}
			else if (!BluetoothUtil.isBluetoothOn()) {
				BriratecInfoDialog briratecDialog = new BriratecInfoDialog(getActivity());
				briratecDialog.setWarningMode();
				briratecDialog.setMessage(R.string.error_bluetooth_off);
				briratecDialog.show();
			}
			else {
				switchToView(getCurrentPairingView().getNextView());
			}
		}
		else
			switchToView(getCurrentPairingView().getNextView());
	}

	@Override
	public boolean onBackClicked() {
		// A null back view marks the first step; returning false then leaves the back action to
		// the caller.
		final View backView = getCurrentPairingView().getBackView();
		final boolean hasBackView = backView != null;

		if (hasBackView)
			switchToView(backView);

		return hasBackView;
	}

	@Override
	public void onShowPeripherals() {
		showPeripheralsDialog();
	}

	@Override
	public void onDeviceChanged(PeripheralUtil.Device device, DeviceType type) {

		// The adapter may still be null if a view reports a device before onActivityCreated has
		// run.
		if (peripheralAdapter != null)
			peripheralAdapter.setDevice(device);

		deviceType = type;
	}

	@Override
	public void onPairingFinished() {
		BriratecMainActivity mainActivity = (BriratecMainActivity) getActivity();
		// The default home type is stored as the home tag, and both switch targets get a bundle
		// that clears the back stack.
		SharedPreferencesUtil.setHomeFragmentTag(PreferenceManager.getDefaultSharedPreferences(mainActivity), BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());
		Bundle showTutorialAfterPairing = new Bundle();
		showTutorialAfterPairing.putBoolean(BriratecMainActivity.BUNDLE_CLEAR_STACK, true);
		// The tutorial is shown once: the seen flag is stored before switching, so later pairings
		// go straight home.
		if (!SharedPreferencesUtil.hasSeenTutorial(getActivity())){
			SharedPreferencesUtil.setHasSeenTutorial(getActivity());
			mainActivity.switchToFragment(BriratecMainActivity.FragmentType.TUTORIAL, showTutorialAfterPairing);
		}else{
			mainActivity.switchToFragment(BriratecMainActivity.FragmentType.getDefaultHomeType(), showTutorialAfterPairing);
		}

		mainActivity.makeDeviceStatusRequest();
	}

	@Override
	public PeripheralAdapter.PeripheralAdapterState getAdapterState() {
		// Example: three close peripherals give TOO_MANY_DEVICES on the first call and ONE_DEVICE
		// on later calls; one gives ONE_DEVICE; zero gives NO_DEVICES.
		PeripheralAdapter.PeripheralAdapterState retVal = null;
		int close = peripheralAdapter.getClosePeripheralsCount();
		if (close > 1 && !triedToRemoveOtherDevices){
			triedToRemoveOtherDevices = true;
			retVal = PeripheralAdapter.PeripheralAdapterState.TOO_MANY_DEVICES;
		}else if (close > 0){
			retVal = PeripheralAdapter.PeripheralAdapterState.ONE_DEVICE;
		}else{
			retVal = PeripheralAdapter.PeripheralAdapterState.NO_DEVICES;
		}
		return retVal;
	}

	@Override
	public void startScan() {
		// Scan, stop-scan, connect, register, deregister and battery requests are each a Message
		// whose what code the background service dispatches on, sent through the hosting activity.
		final Message scanMessage = Message.obtain();
		scanMessage.what = 2041;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(scanMessage);
	}

	@Override
	public void startConnection() {
		// Without a selection, or once the fragment has left its activity, no message is sent.
		if (selectedPeripheral == null || getActivity() == null)
			return;

		Bundle b = new Bundle();
		//get the device that was selected
		b.putString("peripheral_name", selectedPeripheral.getName());
		b.putString("peripheral_address", selectedPeripheral.getAddress());
		//send the new peripheral to the background service
		Message connectMsg = Message.obtain();
		connectMsg.setData(b);
		connectMsg.what = 2040;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(connectMsg);
	}

	@Override
	public void registerDevice(String code) {
		if (getActivity() == null)
			return;

		Bundle bundle = new Bundle();
		// The registration code travels in the message's data bundle under this key.
		bundle.putString("register_touch_bundle_code", code);
		Message registerMessage = Message.obtain();
		registerMessage.setData(bundle);
		registerMessage.what = 2044;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(registerMessage);
	}

	/**
	 * searchUpdates has two outcomes: an install through onInstallReady cancels the timeout, while
	 * a setDeviceInfoReceived call only stops the error from showing.
	 */
	@Override
	public void searchUpdates() {

		//Check if there is a new firmware version
		((BriratecMainActivity) getActivity()).checkFirmwareFile(false);

		//Wait 1 min for the user device info, if none received show error
		mTimeoutHandler.postDelayed(waitForDeviceInfo, 60000);
	}

	@Override
	public void onInstallUpdateClicked(String newFirmwareVersion) {
		((BriratecMainActivity) getActivity()).onInstall(newFirmwareVersion, true);
	}

	@Override
	public boolean fromTileNavigation() {
		return getArguments().getBoolean(BUNDLE_FROM_TILE, false);
	}

	@Override
	public void deregisterDevice() {
		// Uses the selected peripheral's name, so a peripheral must be selected; the progress
		// dialog shown afterwards is what onDeviceDeregisteredFromServer checks on success.
		Message message = Message.obtain();
		message.what = 1044;
		final Bundle dataBundle = new Bundle();
		dataBundle.putString("peripheral_name", selectedPeripheral.getName());
		message.setData(dataBundle);
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
		progressDialog.show();
	}

	@Override
	public String connectClosestDevice() {
		// The adapter's first item is taken as the closest device; if there is none,
		// startConnection does nothing and null is returned, otherwise the translated display
		// name.
		selectedPeripheral = peripheralAdapter.getItem(0);
		startConnection();
		return selectedPeripheral != null ? PeripheralUtil.translateName(getActivity(), selectedPeripheral) : null;
	}

	@Override
	public void stopScan() {
		final Message stopMessage = Message.obtain();
		stopMessage.what = 2042;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(stopMessage);
	}

	@Override
	public boolean onBackPressed(BriratecMainActivity briratecMainActivity) {
		boolean retVal = true;
		// During an update or connection the app goes to the home screen and true is returned, so
		// the running step is not left; otherwise the fragment steps back.
		if (getCurrentPairingView() instanceof UpdatingView || getCurrentPairingView() instanceof ConnectingView) {
			//send the app to the home screen instead of leaving the running step
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}else{
			retVal = onBackClicked();
		}
		return retVal;
	}

	/**
	 * Connection and authorization events are forwarded only to views that implement the matching
	 * listener; other views ignore them.
	 */
	public void onAuthComplete() {
		PairingView v = getCurrentPairingView();
		if (v instanceof AuthorizationListener)
			((AuthorizationListener) v).onAuthComplete(peripheralAdapter.getDevice());
	}

	public void onConnected() {
		PairingView v = getCurrentPairingView();
		if (v instanceof ConnectionListener)
			((ConnectionListener) v).onConnected();
	}

	/**
	 * Errors that ask for a popup first step back one view, then show an alert; any other failure,
	 * including a null error, goes to the view with its stage. Every support request from these
	 * dialogs passes step id 3 and the deviceType name, so onDeviceChanged must have run before a
	 * popup error arrives.
	 */
	public void onConnectionFailed(ConnectionStage stage, PairingErrors.Error error) {
		PairingView v = getCurrentPairingView();
		if (v instanceof ConnectionListener) {
			if (error != null && error.shouldShowPopup()){

				onBackClicked();
				final String deviceString = getString(deviceType.getNameId());
				final BriratecAlertDialog dialog = new BriratecAlertDialog(getActivity());

				// NETWORK_ERROR and the default case show the same no-network text with OK and
				// contact options; TOKEN_FAIL asks yes or no, where yes opens support;
				// USER_ALREADY_HAS_PEBBLE asks for a log-out with OK and contact options.
				switch (error) {
					case NETWORK_ERROR:
						dialog.setTitle(R.string.PAIRING_TOUCH_NO_NETOWRK_TITLE);
						dialog.setMessage(R.string.PAIRING_TOUCH_NO_NETWORK_TEXT);
						dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						dialog.setNegativeButtonAndText(R.string.PAIRING_ERROR_CONTACT_US, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestSupport(getActivity(), 3, deviceString);
								dialog.dismiss();
							}
						});
						break;

					case TOKEN_FAIL:
						dialog.setTitle(R.string.PAIRING_ERROR_POPUP_TITLE);
						dialog.setMessage(R.string.PLAY_AUTH_INVALID);
						dialog.setPositiveButtonAndText(R.string.yes, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestSupport(getActivity(), 3, deviceString);
								dialog.dismiss();
							}
						});
						dialog.setNegativeButtonAndText(R.string.no, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						break;

					case USER_ALREADY_HAS_PEBBLE:
						dialog.setTitle(R.string.PAIRING_ERROR_POPUP_TITLE);
						dialog.setMessage(R.string.log_out_request);
						dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						dialog.setNegativeButtonAndText(R.string.PAIRING_ERROR_CONTACT_US, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestSupport(getActivity(), 3, deviceString);
								dialog.dismiss();
							}
						});
						break;

					default:
						dialog.setTitle(R.string.PAIRING_TOUCH_NO_NETOWRK_TITLE);
						dialog.setMessage(R.string.PAIRING_TOUCH_NO_NETWORK_TEXT);
						dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						dialog.setNegativeButtonAndText(R.string.PAIRING_ERROR_CONTACT_US, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestSupport(getActivity(), 3, deviceString);
								dialog.dismiss();
							}
						});
				}
				dialog.show();
			}else{
				((ConnectionListener) v).onConnectionFailed(stage);
			}
		}
	}

	public void onDisconnected() {
		PairingView v = getCurrentPairingView();
		if (v instanceof ConnectionListener)
			((ConnectionListener) v).onDisconnected();
	}

	public void onAuthorizingDeviceWithServer() {
		if (getCurrentPairingView() instanceof AuthorizationListener)
			((AuthorizationListener) getCurrentPairingView()).onAuthDeviceWithServerState();
	}

	public void onEncryptedTokenRecieved() {
		if (getCurrentPairingView() instanceof AuthorizationListener)
			((AuthorizationListener) getCurrentPairingView()).onEncryptedTokenRecieved();
	}

	/**
	 * Calls during the one-minute timeout can come after the view is gone, hence the getView()
	 * check before the current view is read.
	 */
	public void updateFound(boolean updateFound){
		// Only while the view is still attached
		if (getView() != null && getCurrentPairingView() instanceof FirmwareUpdateFoundListener){
			((FirmwareUpdateFoundListener) getCurrentPairingView()).onUpdateFound(updateFound);
		}
	}

	public void requestBatteryPercentUpdate() {
		final Message batteryMessage = Message.obtain();
		batteryMessage.what = 1070;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(batteryMessage);
	}

	public void onUpdateProgress(double percentage) {
		final PairingView pairingView = getCurrentPairingView();
		if (pairingView instanceof UpdateProgressListener) {
			((UpdateProgressListener) pairingView).onProgressUpdated(percentage);
		}
	}

	public void onUpdateCompleted() {
		PairingView v = getCurrentPairingView();
		if (v instanceof UpdateProgressListener) {
			((UpdateProgressListener) v).onUpdateCompleted();
		}
	}

	public void onUpdateFailed(String updateFailedMessage) {
		PairingView v = getCurrentPairingView();
		// Only views that listen for update search results but not for update progress hear about
		// the failure; progress views get nothing here.
		if (!(v instanceof UpdateProgressListener) && v instanceof FirmwareUpdateFoundListener) {
			((FirmwareUpdateFoundListener) v).onUnableToSearchUpdates(updateFailedMessage);
		}
	}

	/**
	 * Gathers the device name, OS release, phone model and failed step into a map and opens
	 * feedback for the current user.
	 */
	public static void requestSupport(Context ctx, int failStepId, String deviceName) {
		// ctx must be a BriratecMainActivity that also implements DependencyInjector, because both
		// casts are unchecked.
		final User user = ((BriratecMainActivity) ctx).getCurrentUser();

		final Map<String, String> data = new HashMap<>();
		data.put("Device Model", deviceName);
		data.put("System Version", Build.VERSION.RELEASE);
		data.put("Phone Model", MiscUtil.getDeviceName());
		data.put("Debug: Failed on step", String.valueOf(failStepId));

		((DependencyInjector)ctx).getFeedback().showFeedback(ctx, user, data);
	}

	@Override
	public void onDestroy() {
		// Stopping the scan before super.onDestroy() still happens while getActivity() can deliver
		// the message.
		stopScan();
		super.onDestroy();
	}

	@Override
	public boolean didComeFromPairing() {
		return cameFromPairing;
	}

	/**
	 * Device types with their display name string.
	 */
	enum DeviceType {
		PLAY(R.string.play),
        BAND(R.string.band),
		TOUCH(R.string.touch),
        FUSION(R.string.fusion),
        WALGREENS(R.string.premium_tracker),
        WALGREENS_ADVANCED(R.string.advanced_tracker),
		BIO(R.string.bio);

		private final int nameId;
		DeviceType(int nameId) {
			this.nameId = nameId;
		}

		/**
		 * Private, yet reachable from onConnectionFailed because nested members are visible to the
		 * enclosing class.
		 */
		private int getNameId() {
			return nameId;
		}
	}

	/**
	 * Containing the firmware's update capabilities.
	 */
	public interface UpdateProgressListener extends ConnectionListener {
		void onUpdateStartedResult(PeripheralManager.BriratecErrorCode result);
		void onProgressUpdated(double progress);
		void onUpdateCompleted();
		void onUpdateFailed(String errorMessage);
	}

	/**
	 * Needed to indicate fw update.
	 */
	public interface FirmwareUpdateFoundListener {
		void onUpdateFound(boolean newUpdate);
		void onUnableToSearchUpdates(String message);
	}

	/**
	 * Containing the device authorization specific details authorization.
	 */
	public interface AuthorizationListener extends ConnectionListener {
		void onNotAuthedState();
		void onAuthComplete(PeripheralUtil.Device device);
		/**
		 * Returning false makes an AUTHORIZED state start the already-authorized cradle check in
		 * updateStatus.
		 */
		boolean isReadyToFinishConnection();
		void onAuthDeviceWithServerState();
		void onEncryptedTokenRecieved();
	}

	/**
	 * Indicates that the peripheral was successfully connected or failed to connect.
	 */
	public interface ConnectionListener {
		void onConnected();
		void onConnectionFailed(ConnectionStage stage);
		void onDisconnected();
	}

	/**
	 * Kept as a final field so removeCallbacks in onInstallReady removes the same instance that
	 * searchUpdates posted.
	 */
	private final Runnable waitForDeviceInfo = new Runnable() {
		@Override
		public void run() {
			// The timeout can fire after the fragment has left its activity, or after the device
			// info came; in either case nothing is shown.
			if (!deviceInfoReceived && getActivity() != null && !isDetached()) {
				updateFound(false);
				BriratecInfoDialog.showErrorDialog(getActivity(), R.string.reason_error_timeout,
						getResources().getString(R.string.timeout_error_no_device_callback), true);
			}
		}
	};
}
