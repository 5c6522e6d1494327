/*
 * Parses the argument's JSON array into settingsList once the activity exists, and a list adapter
 * shows one row per app with icon, name and switch. A row tap flips the switch, and a switch
 * change, whether by tap or drag, updates that app's settings, saves them, and asks the main
 * activity to send the enabled apps of the whole list to the server. The adapter reads
 * settingsList itself, so changes to its items show when rows are bound again.
 */
package com.briratec.app.android.features.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The apps on the phone, each with a switch saying whether its notifications go to the device.
 * The list comes in the "installedAppList" argument (a JSON array of
 * GeneralNotificationSettingsUtil.toJSONObject); each change is stored and the enabled apps are
 * sent to the server.
 */
public class GeneralNotificationSettingsFragment extends ListFragment {

    private static final String TAG = "fragment_NOTIFICATIONS";

    private final List<GeneralNotificationSettings> settingsList = new ArrayList<GeneralNotificationSettings>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated can run again on the same instance; without clearing, every app would
        // be listed twice.
        settingsList.clear();
        try {
            // "[]" gives an empty list when the argument is missing; the arguments Bundle itself
            // must exist.
            JSONArray apps = new JSONArray(getArguments().getString("installedAppList", "[]"));
            for (int i = 0; i < apps.length(); i++) {
                settingsList.add(GeneralNotificationSettingsUtil.fromJSONObject(apps.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Apps parsed before the bad item stay in the list.
            Log.e(TAG, "app list is not JSON", e);
        }

        setListAdapter(new SettingsAdapter());
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        CompoundButton toggle = (CompoundButton) view.findViewById(R.id.general_notification_switch);
        // setChecked fires the switch's listener, so a row tap takes the same save path as the
        // switch.
        toggle.setChecked(!toggle.isChecked());
    }

    private void onSwitchChanged(GeneralNotificationSettings settings, boolean enabled) {
        settings.setEnabled(enabled);
        // Only the changed app is stored, but the request below is built from every entry in
        // settingsList.
        GeneralNotificationSettingsUtil.saveSettings(getActivity(), settings);
        ((BriratecMainActivity) getActivity()).sendGeneralNotificationPostRequest(
                GeneralNotificationSettingsUtil.toEnabledAppsJSON(settingsList));
    }

    private class SettingsAdapter extends ArrayAdapter<GeneralNotificationSettings> {

        SettingsAdapter() {
            // ArrayAdapter uses the given list itself, so it sees the items settingsList holds.
            super(getActivity(), R.layout.general_notification_settings_layout, settingsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView means no recycled row is at hand; otherwise that row is reused.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.general_notification_settings_layout, parent, false);
            }
            final GeneralNotificationSettings settings = getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.general_notification_icon_image);
            try {
                icon.setImageDrawable(getActivity().getPackageManager().getApplicationIcon(settings.getPackageId()));
            } catch (PackageManager.NameNotFoundException e) {
                // An app no longer installed keeps its row with the system's default icon.
                icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            icon.setContentDescription(getString(R.string.app_notif_cont_desc, settings.getAppName()));

            ((TextView) convertView.findViewById(R.id.general_notification_text)).setText(settings.getAppName());

            CompoundButton toggle = (CompoundButton) convertView.findViewById(R.id.general_notification_switch);
            // a recycled row still has the listener of the app it showed before
            toggle.setOnCheckedChangeListener(null);
            // Set while no listener is attached, so binding a row neither saves nor posts
            // anything.
            toggle.setChecked(settings.isEnabled());
            toggle.setContentDescription(getString(R.string.app_notification_toggle_cont_desc_format, settings.getAppName()));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSwitchChanged(settings, isChecked);
                }
            });
            return convertView;
        }
    }
}
