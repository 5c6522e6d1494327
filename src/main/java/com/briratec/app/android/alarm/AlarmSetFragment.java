/*
 * Builds the form in onCreateView, fills it in onActivityCreated, and hooks the header's save
 * button to save in onResume. The form is filled from a fresh alarm or from the table row read in
 * the background. The alarm field is shared by all these steps and stays null until that read
 * ends. save copies the form into the alarm and writes it to the alarm table off the main thread.
 * It then calls AlarmsListFragment.syncAlarms and goes back, so the list screen resumes with a
 * sync under way.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.customviews.HeaderBar;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.database.table.AlarmTable;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adds an alarm, or edits the one whose table index the ALARM_INDEX argument names: its time, the
 * days it repeats on (none: it rings once) and the message the device shows. The header's save
 * button stores it switched on and syncs the alarms to the server and the device.
 */
public class AlarmSetFragment extends Fragment {

    /** Argument: the index of the alarm to edit; without it a new alarm is set. */
    static final String ALARM_INDEX = "alarm_index";

    /** The longest message the device shows. */
    static final int MAX_MESSAGE_LENGTH = 20;

    private TimePicker timePicker;
    private EditText messageBox;
    /**
     * Filled in onCreateView in week order. Each box's tag is its Calendar day, which showAlarm
     * and save use to read and write the alarm's repeat bits, so the order of the boxes never
     * changes the stored value.
     */
    private final List<CheckBox> dayBoxes = new ArrayList<CheckBox>();

    /**
     * -1 for a new alarm; set in onActivityCreated before onResume reads it to pick the title.
     */
    private int alarmIndex;
    /** null while the alarm to edit is being read from the table. */
    private Alarm alarm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarm_set_layout, container, false);

        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(inflater.getContext()));
        messageBox = (EditText) view.findViewById(R.id.alarm_message);

        // one box per day, in the order of the locale's week; each is tagged with its Calendar day
        LinearLayout dayLayout = (LinearLayout) view.findViewById(R.id.day_layout);
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        // The list outlives the view, so boxes of a view built earlier are dropped here; otherwise
        // showAlarm and save would also touch boxes no longer on screen.
        dayBoxes.clear();
        for (int i = 0; i < 7; i++) {
            // Maps step i to a Calendar day counted from the locale's first day: with Monday (2)
            // first, i = 0 gives 2 and i = 6 gives (1 + 6) % 7 + 1 = 1, so Sunday comes last.
            int day = (firstDay - 1 + i) % 7 + 1;
            View dayView = inflater.inflate(R.layout.repeat_day_layout, dayLayout, false);
            ((TextView) dayView.findViewById(R.id.day_letter)).setText(symbols.getShortWeekdays()[day]);
            CheckBox dayBox = (CheckBox) dayView.findViewById(R.id.check_day);
            dayBox.setTag(day);
            dayBox.setContentDescription(symbols.getWeekdays()[day]);
            dayBoxes.add(dayBox);
            dayLayout.addView(dayView);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing bundle and a missing key both give -1, so the add button's empty bundle sets a
        // new alarm.
        alarmIndex = getArguments() == null ? -1 : getArguments().getInt(ALARM_INDEX, -1);
        if (alarmIndex < 0) {
            // A new alarm keeps index -1, which makes save add a row rather than update one; it
            // has no repeat days until boxes are checked.
            alarm = new Alarm();
            Calendar now = Calendar.getInstance();
            alarm.setHour(now.get(Calendar.HOUR_OF_DAY));
            alarm.setMinute(now.get(Calendar.MINUTE));
            alarm.setMessage("");
            showAlarm();
        } else {
            final Context context = getActivity().getApplicationContext();
            new AsyncTask<Void, Void, Alarm>() {
                @Override
                protected Alarm doInBackground(Void... params) {
                    // When no row has this index, null comes back, the form is not filled and
                    // alarm stays null, so save does nothing.
                    for (Alarm stored : AlarmTable.getAllAlarms(context)) {
                        if (stored.getIndex() == alarmIndex) {
                            return stored;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Alarm stored) {
                    if (stored != null && isAdded()) {
                        alarm = stored;
                        showAlarm();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The save button sits in the activity's shared header, so on each resume its listener is
        // pointed at this fragment's save.
        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        activity.setFragmentTitle(alarmIndex < 0 ? R.string.VIBRATING_ALARM_ALARMADD : R.string.VIBRATING_ALARM_ALARMEDIT);
        ((HeaderBar) activity.findViewById(R.id.header_bar)).setButtonOnClickListener(R.id.saveButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });
    }

    private void showAlarm() {
        timePicker.setCurrentHour(alarm.getHour());
        timePicker.setCurrentMinute(alarm.getMinute());
        for (CheckBox dayBox : dayBoxes) {
            dayBox.setChecked(alarm.isRepeatingOn((Integer) dayBox.getTag()));
        }
        messageBox.setText(alarm.getMessage());
    }

    /**
     * A message longer than the device shows is refused; an empty one gets the default message.
     */
    private void save() {
        // A tap before the alarm to edit has been read, or after the fragment is detached, is
        // ignored.
        if (alarm == null || getActivity() == null) {
            return;
        }
        String message = messageBox.getText().toString().trim();
        // Counted after trimming: 20 characters pass, while 21 show the warning and leave the
        // alarm unchanged.
        if (message.length() > MAX_MESSAGE_LENGTH) {
            BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
            dialog.setWarningMode();
            dialog.setMessage(R.string.VIBRATING_ALARM_MESSAGE_TOO_LONG, MAX_MESSAGE_LENGTH);
            dialog.show();
            return;
        }
        if (message.isEmpty()) {
            message = getString(R.string.default_alarm_message);
        }

        // Taking focus off the picker makes it take in a value still being typed before the hour
        // and minute are read.
        timePicker.clearFocus();
        alarm.setHour(timePicker.getCurrentHour());
        alarm.setMinute(timePicker.getCurrentMinute());
        for (CheckBox dayBox : dayBoxes) {
            // Every box is written, checked or not, so unchecking clears a day; with none checked
            // repeatDays becomes 0 and the alarm rings once.
            alarm.setRepeatingOn((Integer) dayBox.getTag(), dayBox.isChecked());
        }
        alarm.setMessage(message);
        // Saving always switches the alarm on, even one the list had switched off.
        alarm.setOn(true);

        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());
        progressDialog.setMessage(R.string.saving_alarm);
        progressDialog.show();

        final Context context = getActivity().getApplicationContext();
        final Alarm saved = alarm;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (saved.getIndex() < 0) {
                    AlarmTable.addNewAlarm(context, saved);
                } else {
                    AlarmTable.updateAlarm(context, saved);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();
                BriratecMainActivity activity = (BriratecMainActivity) getActivity();
                // Once detached there is no activity to sync through or go back in, so the row is
                // stored but no sync is started.
                if (activity != null) {
                    // The sync starts before going back, so the list's onResume finds the sync
                    // flag set and shows its dialog.
                    AlarmsListFragment.syncAlarms(activity);
                    activity.onBackPressed();
                }
            }
        }.execute();
    }
}
