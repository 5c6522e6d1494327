/*
 * Fills the device settings screen in onActivityCreated from the current user, that user's shared
 * preferences and the enabled features, and hides each row or switch whose feature is off.
 * Switches act in two ways. Sleep mode sends a message code to the background service. Each
 * notification switch rewrites one key in the saved notification settings JSON and then asks the
 * activity to post the settings. The public methods take answers that arrive later, such as device
 * data, the return from the location settings and the server's reply to a removal, so they check
 * the view or fields before using them. One progress dialog is created per onActivityCreated and
 * is shared by the removal request and its reply.
 */
package com.briratec.app.android.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.PeripheralManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Settings of the paired device: its battery and last sync, sleep mode, which phone events it is
 * told about (calls, text messages, meetings, weather alerts, other apps), its vibrating alarms,
 * firmware update, debug info, and removing it from the account.
 */
public class DeviceOptionsFragment extends Fragment {

	private static final String TAG = "DeviceOptionsFragment";

	/** keys of the device notification settings, as the server names them */
	private static final String INCOMING_CALLS = "incoming_calls_on";
	private static final String TEXT_MESSAGES = "text_messages_on";
	private static final String MEETINGS = "meetings_on";
	private static final String WEATHER_ALERTS = "weather_alerts_on";

	/**
	 * Shown when the removal request is sent and dismissed in onDeviceDeregisteredFromServer,
	 * which checks it for null first.
	 */
	private BriratecProgressDialog progressDialog;
	/**
	 * A field because setWeatherSwitch and onLocationServicesTurnedOn change it after set-up. It
	 * is null before onActivityCreated.
	 */
	private CompoundButton weatherSwitch;

	/**
	 * A single instance, so setWeatherSwitch can detach it and attach the same one again around a
	 * change made in code.
	 */
	private final CompoundButton.OnCheckedChangeListener weatherSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onWeatherSwitchChanged(isChecked);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_options_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final BriratecMainActivity activity = (BriratecMainActivity) getActivity();
		final User user = activity.getCurrentUser();
		// This name is used for the name shown, the sleep check, the debug info screen and the
		// removal message.
		final String peripheralName = user.getPebbleId();
		final SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(activity);
		progressDialog = new BriratecProgressDialog(activity);

		((TextView) getView().findViewById(R.id.peripheral_name)).setText(
				PeripheralUtil.translateName(activity, PeripheralManager.getInstance(activity).getPeripheral(peripheralName)));
		// Hidden until onDataReceived reports a battery level of zero or more.
		getView().findViewById(R.id.battery_percent).setVisibility(View.GONE);
		// Shows the last sync stored in preferences straight away. onDataReceived replaces it with
		// the service's value later.
		showLastSync(SharedPreferencesUtil.getLastSync(activity));

		final CompoundButton sleepSwitch = (CompoundButton) getView().findViewById(R.id.sleep_switch);
		if (PeripheralUtil.hasSleepCountingAbilities(peripheralName)) {
			// The switch shows on when a stored sleep start time is above zero. It is set before
			// the listener is attached, so restoring it sends no message.
			sleepSwitch.setChecked(SharedPreferencesUtil.getSleepStartTime(prefs) > 0);
			sleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Sends code 1060 when switched on and 1061 when switched off, with no data
					// attached.
					sendMessage(isChecked ? 1060 : 1061);
				}
			});
		} else {
			sleepSwitch.setVisibility(View.GONE);
		}

		// Each of these is hidden when its feature is disabled. Otherwise it starts from the saved
		// touch setting under its key, and changes are saved under the same key.
		setUpNotificationSwitch(R.id.incoming_calls_switch, INCOMING_CALLS, EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT, prefs);
		setUpNotificationSwitch(R.id.text_messages_switch, TEXT_MESSAGES, EnabledFeaturesUtil.Feature.SMS_ALERT, prefs);
		setUpNotificationSwitch(R.id.meetings_switch, MEETINGS, EnabledFeaturesUtil.Feature.MEETING_REMINDERS, prefs);

		// Set up by hand rather than with setUpNotificationSwitch, because turning it on may first
		// need location services (onWeatherSwitchChanged).
		weatherSwitch = (CompoundButton) getView().findViewById(R.id.weather_alerts_switch);
		if (EnabledFeaturesUtil.Feature.WEATHER.isEnabled()) {
			weatherSwitch.setChecked(SharedPreferencesUtil.getTouchSetting(prefs, WEATHER_ALERTS));
			weatherSwitch.setOnCheckedChangeListener(weatherSwitchListener);
		} else {
			weatherSwitch.setVisibility(View.GONE);
		}

		// setUpRow attaches the listener even to hidden rows. A GONE view gets no clicks, so the
		// listener only matters when the feature is enabled.
		setUpRow(R.id.general_notifications, EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS.isEnabled(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGeneralNotificationSettings();
			}
		});
		setUpRow(R.id.silent_alarm, EnabledFeaturesUtil.Feature.VIBRATING_ALARM.isEnabled(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.ALARMS_LIST, new Bundle());
			}
		});
		// Software update, debug info and device removal are shown whatever features are enabled.
		setUpRow(R.id.software_update, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BriratecMainActivity) getActivity()).checkFirmwareFile(true);
			}
		});
		setUpRow(R.id.debug_info, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The debug info screen gets the peripheral name under DeviceDebugInfoFragment's
				// key.
				final Bundle bundle = new Bundle();
				bundle.putString(DeviceDebugInfoFragment.BUNDLE_PERIPHERAL_NAME, peripheralName);
				((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.DEVICE_INFO, bundle);
			}
		});
		setUpRow(R.id.deregister_device, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeregister(peripheralName);
			}
		});
		// The update icon starts INVISIBLE, not GONE, so the row keeps its layout until
		// updateAvailable(true) is called.
		updateAvailable(false);

		// The background service answers with the battery level and last sync (onDataReceived).
		sendMessage(1090);
	}

	/**
	 * Shows or hides the row by id and sets its click listener in both cases.
	 */
	private void setUpRow(int id, boolean shown, View.OnClickListener listener) {
		final View row = getView().findViewById(id);
		row.setVisibility(shown ? View.VISIBLE : View.GONE);
		row.setOnClickListener(listener);
	}

	private void setUpNotificationSwitch(int id, final String key, EnabledFeaturesUtil.Feature feature, SharedPreferences prefs) {
		final CompoundButton notificationSwitch = (CompoundButton) getView().findViewById(id);
		if (feature.isEnabled()) {
			notificationSwitch.setChecked(SharedPreferencesUtil.getTouchSetting(prefs, key));
			notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					saveNotificationSetting(key, isChecked);
				}
			});
		} else {
			notificationSwitch.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the changed setting with the others and sends them all to the server.
	 */
	private void saveNotificationSetting(String key, boolean on) {
		// The whole saved JSON is read, one key is changed and the result is written back, so the
		// other settings keep their values. If the saved string does not parse, nothing is saved,
		// but the post request below is still sent.
		try {
			final JSONObject settings = new JSONObject(SharedPreferencesUtil.getNotificationSettingsJSON(getActivity()));
			settings.put(key, on);
			SharedPreferencesUtil.saveNotificationSettingsFromJSON(getActivity(), settings.toString());
		} catch (JSONException e) {
			Log.e(TAG, "saved notification settings are not JSON", e);
		}
		((BriratecMainActivity) getActivity()).sendNotificationSettingsPostRequest();
	}

	/**
	 * Weather alerts need the phone's location. When location services are off the switch goes back
	 * off and the user is offered the location settings; coming back with them on turns the alerts
	 * on (onLocationServicesTurnedOn).
	 */
	private void onWeatherSwitchChanged(boolean on) {
		// Turning the switch off never needs location. Only turning it on while location is off
		// takes the dialog path.
		if (on && !LocationUtil.isLocationEnabled(getActivity())) {
			// The switch already shows on, so it is put back off silently. Otherwise the off
			// change would come back through this method and save and announce alerts off.
			setWeatherSwitch(false);
			final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
			dialog.setOptionalMode();
			dialog.setTitle(R.string.location_services_disabled);
			dialog.setMessage(R.string.location_services_request);
			dialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing is saved here. The alerts are turned on only by
					// onLocationServicesTurnedOn once location is on.
					dialog.dismiss();
					((BriratecMainActivity) getActivity()).openLocationSettings();
				}
			});
			dialog.show();
		} else {
			setWeatherAlerts(on);
		}
	}

	/**
	 * Saves and posts the weather key first, then tells the activity the new state.
	 */
	private void setWeatherAlerts(boolean on) {
		saveNotificationSetting(WEATHER_ALERTS, on);
		((BriratecMainActivity) getActivity()).onWeatherAlertToggled(on);
	}

	/**
	 * Sets the switch without it counting as the user's change.
	 */
	private void setWeatherSwitch(boolean on) {
		// With the listener detached, setChecked does not reach onWeatherSwitchChanged. The same
		// listener object is attached again afterwards.
		weatherSwitch.setOnCheckedChangeListener(null);
		weatherSwitch.setChecked(on);
		weatherSwitch.setOnCheckedChangeListener(weatherSwitchListener);
	}

	/**
	 * The user came back from the location settings with location services on.
	 */
	public void onLocationServicesTurnedOn() {
		// Does nothing before onActivityCreated has found the switch, or when weather is disabled
		// and the switch is hidden.
		if (weatherSwitch != null && weatherSwitch.getVisibility() == View.VISIBLE) {
			setWeatherSwitch(true);
			setWeatherAlerts(true);
		}
	}

	/**
	 * Other apps' notifications can only be read with notification access; without it the user is
	 * offered the system screen that grants it.
	 */
	private void openGeneralNotificationSettings() {
		final BriratecMainActivity activity = (BriratecMainActivity) getActivity();
		// With access on, the settings screen opens straight away. Without it, only the dialog is
		// shown and no screen changes.
		if (GeneralNotificationSettingsUtil.isNotificationAccessOn(activity)) {
			activity.setUpGeneralNotificationSettingsFragment();
		} else {
			final BriratecInfoDialog dialog = new BriratecInfoDialog(activity);
			dialog.setOptionalMode();
			dialog.setTitle(R.string.notification_access_disabled);
			dialog.setMessage(R.string.notification_access_request);
			dialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((BriratecMainActivity) getActivity()).openNotificationAccessSettings();
				}
			});
			dialog.show();
		}
	}

	private void confirmDeregister(final String peripheralName) {
		final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
		dialog.setOptionalMode();
		dialog.setMessage(R.string.remove_device_confirm);
		dialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Code 1044 carries the peripheral name to the background service under
				// "peripheral_name".
				final Message message = Message.obtain();
				message.what = 1044;
				final Bundle bundle = new Bundle();
				bundle.putString("peripheral_name", peripheralName);
				message.setData(bundle);
				((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
				// Stays up until onDeviceDeregisteredFromServer.
				progressDialog.show();
			}
		});
		dialog.show();
	}

	/**
	 * Once the server has removed the device the user is taken to pairing, to set up a device
	 * again; a failure is shown and the device stays.
	 */
	public void onDeviceDeregisteredFromServer(boolean didSucceed) {
		// The dialog may be missing or already closed, so it is dismissed only while it is
		// showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (didSucceed) {
			final Bundle bundle = new Bundle();
			bundle.putBoolean(BriratecMainActivity.BUNDLE_CLEAR_STACK, true);
			((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.PAIRING, bundle);
		} else {
			final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
			dialog.setWarningMode();
			dialog.setMessage(R.string.remove_device_error);
			dialog.show();
		}
	}

	/**
	 * @param available whether a firmware update waits for the device, marked on the update row
	 */
	public void updateAvailable(boolean available) {
		// getView() is null before onCreateView and after the view is destroyed, so a call at
		// those times is ignored.
		if (getView() != null) {
			getView().findViewById(R.id.icon_update).setVisibility(available ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The device's data from the background service: battery level ("bundle_battery_level") and
	 * the time of the last sync ("bundle_last_sync", epoch milliseconds).
	 */
	public void onDataReceived(Bundle data) {
		if (getView() == null) {
			return;
		}
		// A missing level reads as -1, which hides the percent text. For example, a level of 80 is
		// formatted into R.string.percent and shown.
		final int batteryLevel = data.getInt("bundle_battery_level", -1);
		final TextView batteryView = (TextView) getView().findViewById(R.id.battery_percent);
		if (batteryLevel >= 0) {
			batteryView.setText(String.format(getString(R.string.percent), batteryLevel));
			batteryView.setVisibility(View.VISIBLE);
		} else {
			batteryView.setVisibility(View.GONE);
		}
		// A missing time reads as 0, which showLastSync shows as not available.
		showLastSync(data.getLong("bundle_last_sync", 0));
	}

	/**
	 * Zero or less shows the not-available text. Otherwise both times are passed to DateUtil in
	 * seconds: a sync at 1,500,000 ms becomes 1500, together with the current time, also in
	 * seconds.
	 */
	private void showLastSync(long lastSyncMs) {
		final String lastSync;
		if (lastSyncMs > 0) {
			final long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
			lastSync = DateUtil.timeStringFromTimeStamp(getActivity(), TimeUnit.MILLISECONDS.toSeconds(lastSyncMs), now);
		} else {
			lastSync = getString(R.string.not_available);
		}
		((TextView) getView().findViewById(R.id.synced_status_text)).setText(getString(R.string.last_synced_colon, lastSync));
	}

	/**
	 * Only the what code is set. Message.obtain takes the message from the shared pool instead of
	 * allocating one.
	 */
	private void sendMessage(int what) {
		final Message message = Message.obtain();
		message.what = what;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
	}
}
