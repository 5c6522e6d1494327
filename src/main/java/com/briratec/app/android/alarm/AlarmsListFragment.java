/*
 * Shows the alarm table's rows through an adapter that reads the alarms list directly, and turns
 * taps into table writes followed by a sync request to the background service. Every table read or
 * write runs in an AsyncTask, and its result is applied only while the fragment is added. One
 * progress dialog covers a running sync. startSync, saveAndSync and onResume show it, the last
 * while AlarmUtil reports a sync in progress, and handleSyncResult or onPause close it. Row taps
 * and the add button open AlarmSetFragment, with or without an alarm index.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.database.table.AlarmTable;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The device's vibrating alarms: each with its time, repeat days, message, an on/off switch and
 * delete. Every change is stored in the alarm table and then synced to the server and the device;
 * the line above the list says whether both have the alarms as shown.
 */
public class AlarmsListFragment extends Fragment {

    /**
     * The adapter's backing list: loadAlarms refills this same object, since the adapter keeps the
     * reference it was given.
     */
    private final List<Alarm> alarms = new ArrayList<Alarm>();
    private ArrayAdapter<Alarm> adapter;
    private TextView syncedStatusText;
    /**
     * Made on first use and reused, so repeated sync requests do not stack dialogs.
     */
    private BriratecProgressDialog syncDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_list_layout, container, false);

        syncedStatusText = (TextView) view.findViewById(R.id.synced_status_text);

        adapter = new AlarmAdapter(inflater.getContext());
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Bundle bundle = new Bundle();
                // The table index, not the list position, tells AlarmSetFragment which alarm to
                // edit.
                bundle.putInt(AlarmSetFragment.ALARM_INDEX, alarms.get(position).getIndex());
                ((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.ALARM_SET, bundle);
            }
        });

        // An empty bundle has no index, which AlarmSetFragment reads as -1, a new alarm.
        view.findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.ALARM_SET, new Bundle());
            }
        });

        view.findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSync();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BriratecMainActivity) getActivity()).setFragmentTitle(R.string.VIBRATING_ALARM_SUMMARY_TITLE);
        // a save on the alarm screen may have started a sync that is still running
        if (AlarmUtil.isDeviceSyncInProgress()) {
            showSyncDialog();
        }
        loadAlarms();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog belongs to the activity's window; onResume shows it again if the sync is
        // still running.
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
    }

    /**
     * The alarm table changed (a server push or pull finished): shows it again.
     */
    public void notifyDataSetChanged() {
        loadAlarms();
    }

    /**
     * The background service finished syncing the alarms to the device.
     */
    public void handleSyncResult(boolean success) {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
        // Reloaded whatever the outcome, so the status line is recomputed from the table.
        loadAlarms();
    }

    /**
     * Sends the alarms the server or the device lack to both. The result comes back to
     * handleSyncResult, and the activity shows it.
     */
    static void syncAlarms(BriratecMainActivity activity) {
        // The flag is set before the request goes out, so a list screen resumed before the result
        // comes back shows the sync dialog.
        AlarmUtil.setDeviceSyncInProgress(true);
        Message msg = Message.obtain();
        msg.what = 1500;
        activity.sendMessageToBackgroundService(msg);
    }

    private void startSync() {
        if (getActivity() != null) {
            // The dialog goes up first, before any result can arrive.
            showSyncDialog();
            syncAlarms((BriratecMainActivity) getActivity());
        }
    }

    private void showSyncDialog() {
        if (syncDialog == null) {
            syncDialog = new BriratecProgressDialog(getActivity());
            syncDialog.setMessage(R.string.syncing_alarm);
        }
        if (!syncDialog.isShowing()) {
            syncDialog.show();
        }
    }

    /**
     * Reads the table off the main thread; deleted alarms wait there for their sync and are not
     * shown.
     */
    private void loadAlarms() {
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, List<Alarm>>() {
            // Computed in the background along with the list, since onPostExecute receives only
            // the list.
            private boolean synced;

            @Override
            protected List<Alarm> doInBackground(Void... params) {
                List<Alarm> shown = new ArrayList<Alarm>();
                for (Alarm alarm : AlarmTable.getAllAlarms(context)) {
                    if (!alarm.isDeleted()) {
                        shown.add(alarm);
                    }
                }
                // Saved means the table has nothing pending for either the server or the device.
                synced = !AlarmTable.needsSyncToServer(context) && !AlarmTable.needsSyncToDevice(context);
                return shown;
            }

            @Override
            protected void onPostExecute(List<Alarm> shown) {
                // Skipped when the fragment was removed meanwhile, leaving its views and adapter
                // untouched.
                if (isAdded()) {
                    // Refilled in place, not replaced, because the adapter reads this object.
                    alarms.clear();
                    alarms.addAll(shown);
                    adapter.notifyDataSetChanged();
                    syncedStatusText.setText(synced ? R.string.saved : R.string.unsaved_alarms_warning);
                }
            }
        }.execute();
    }

    /**
     * Stores the user's change to the alarm, then syncs.
     */
    private void saveAndSync(final Alarm alarm) {
        final Context context = getActivity().getApplicationContext();
        showSyncDialog();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Also used for deletions: the row is kept with its deleted flag so the sync can
                // carry it, and loadAlarms hides it.
                AlarmTable.updateAlarm(context, alarm);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isAdded()) {
                    // The dialog stays up after the reload until handleSyncResult closes it.
                    loadAlarms();
                    syncAlarms((BriratecMainActivity) getActivity());
                }
            }
        }.execute();
    }

    private void confirmDelete(final Alarm alarm) {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
        dialog.setOptionalMode();
        dialog.setMessage(R.string.delete_alarm_confirmation);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Nothing changes until the positive button is tapped; a deleted alarm also reads
                // as off from isOn.
                alarm.setDeleted(true);
                saveAndSync(alarm);
            }
        });
        dialog.show();
    }

    /**
     * The days an alarm repeats on, in the order of the locale's week, e.g. "Mon Wed Fri"; empty
     * for a one-time alarm.
     */
    private static String getRepeatDaysText(Alarm alarm) {
        String[] dayNames = DateFormatSymbols.getInstance().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Same week order as the set screen's boxes: with Monday first and an alarm on Sunday
            // and Monday, i = 0 gives day 2 and i = 6 gives day 1, so the text is "Mon Sun".
            int day = (firstDay - 1 + i) % 7 + 1;
            if (alarm.isRepeatingOn(day)) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(dayNames[day]);
            }
        }
        return text.toString();
    }

    private class AlarmAdapter extends ArrayAdapter<Alarm> {

        AlarmAdapter(Context context) {
            // Passing alarms makes the adapter read the fragment's own list, so changes to it show
            // after notifyDataSetChanged.
            super(context, R.layout.alarm_item, alarms);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, parent, false);
            }
            final Alarm alarm = getItem(position);

            // Only hour and minute are set on today's date, and just the time is formatted, in the
            // device's 12 or 24 hour style.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            time.set(Calendar.MINUTE, alarm.getMinute());
            ((TextView) convertView.findViewById(R.id.time)).setText(
                    DateFormat.getTimeFormat(getContext()).format(time.getTime()));
            ((TextView) convertView.findViewById(R.id.repeating_days)).setText(getRepeatDaysText(alarm));
            ((TextView) convertView.findViewById(R.id.alarm_message)).setText(alarm.getMessage());

            CompoundButton toggle = (CompoundButton) convertView.findViewById(R.id.toggle);
            // a recycled row still has the listener of the alarm it showed before
            toggle.setOnCheckedChangeListener(null);
            // Without the reset above, this setChecked would call the previous alarm's listener
            // and store and sync a switch the user never made.
            toggle.setChecked(alarm.isOn());
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarm.setOn(isChecked);
                    saveAndSync(alarm);
                }
            });

            convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only asks first; confirmDelete does the write.
                    confirmDelete(alarm);
                }
            });
            return convertView;
        }
    }
}
