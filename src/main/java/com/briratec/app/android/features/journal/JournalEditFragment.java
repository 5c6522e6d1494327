/*
 * Reads the moment to edit from the arguments in onCreate, then builds one Row per enabled journal
 * type in onCreateView. Each Row is seeded from the passed entry, or registers with the
 * JournalManager to hear today's value. Rows record whether the user moved their scale. save posts
 * a LogEntry for each changed row through the manager with one shared ResultReceiver, counts the
 * open answers in pendingSaves, and goes back only when none failed. onDestroyView unregisters the
 * rows so the manager drops them.
 */
package com.briratec.app.android.features.journal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.model.User;
import com.briratec.app.util.EnabledFeaturesUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the journal logs of one moment: the chart entry the charts page had selected (passed as
 * "journal_entries": {"timestamp": epoch seconds, "pain": n, "anxiety": n, "sleep_quality": n},
 * a type left out has no log), or now, showing today's values. Each enabled journal type gets a
 * 0 to 10 scale; Save posts the changed ones and goes back to the charts.
 */
public class JournalEditFragment extends Fragment {

    private static final String TAG = "JournalEditFragment";
    public static final String ARG_JOURNAL_ENTRIES = "journal_entries";
    /**
     * Top of every scale, so values run from 0 to 10.
     */
    static final int MAX_VALUE = 10;

    private User user;
    private JournalManager journalManager;
    /**
     * Moment every saved log carries: now, or the selected entry's timestamp.
     */
    private long epochSeconds;
    /**
     * Null means editing now; when set, rows take their values from it instead of from the
     * manager.
     */
    private JSONObject entries;
    private final List<Row> rows = new ArrayList<Row>();
    private View saveButton;
    /**
     * Posts sent but not yet answered; the receiver goes back or shows an error only when this
     * falls to 0.
     */
    private int pendingSaves;
    /**
     * Whether any answer in the current save round was not 200.
     */
    private boolean saveFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        journalManager = ((DependencyInjector) getActivity()).getJournalManager();
        // Set before the arguments are read, so missing or unreadable arguments leave the moment
        // at now.
        epochSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_JOURNAL_ENTRIES)) {
            try {
                entries = new JSONObject(args.getString(ARG_JOURNAL_ENTRIES));
                // getLong throws when "timestamp" is missing, and it throws before assigning, so
                // epochSeconds keeps now in that case.
                epochSeconds = entries.getLong("timestamp");
            } catch (JSONException e) {
                // An unreadable selection edits now instead.
                Log.e(TAG, "unreadable journal entry: " + args.getString(ARG_JOURNAL_ENTRIES), e);
                // Needed because entries is already assigned when only the timestamp fails; rows
                // would otherwise seed from it.
                entries = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header shows the edited day, with seconds turned back into milliseconds for Date and
        // formatted in the FULL style.
        View view = inflater.inflate(R.layout.journal_edit_layout, container, false);
        ((TextView) view.findViewById(R.id.date)).setText(
                DateFormat.getDateInstance(DateFormat.FULL).format(new Date(TimeUnit.SECONDS.toMillis(epochSeconds))));

        ViewGroup list = (ViewGroup) view.findViewById(R.id.container);
        // The fragment and its list can outlive a view; rows of an earlier view were unregistered
        // in onDestroyView and are dropped here.
        rows.clear();
        for (JournalType type : JournalType.values()) {
            if (isEnabled(type)) {
                View item = inflater.inflate(R.layout.log_edit_item, list, false);
                list.addView(item);
                Row row = new Row(type, item);
                rows.add(row);
                if (entries != null) {
                    // optInt falls back to NO_DATA for an absent key, e.g. {"timestamp":
                    // 1700000000, "pain": 4} gives pain 4 and shows "--" for the others.
                    row.onNewValueAvailable(entries.optInt(type.getValue(), JournalManager.NO_DATA));
                } else {
                    // Today's value comes from the manager, at once when it has it cached.
                    journalManager.addListener(row);
                    journalManager.fetchTodayData(getActivity(), user, type);
                }
            }
        }

        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Without this the manager would keep calling rows whose views are gone.
        for (Row row : rows) {
            journalManager.removeListener(row);
        }
        super.onDestroyView();
    }

    private static boolean isEnabled(JournalType type) {
        switch (type) {
            case PAIN:
                return EnabledFeaturesUtil.Feature.PAIN_JOURNAL.isEnabled();
            case ANXIETY:
                return EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL.isEnabled();
            default:
                // The default branch covers SLEEP, the only other constant.
                return EnabledFeaturesUtil.Feature.SLEEP_JOURNAL.isEnabled();
        }
    }

    /**
     * Posts every changed log; once all have answered, goes back to the charts, or stays with a
     * message when any failed (the changed values stay for another try).
     */
    private void save() {
        // The Handler is made on the thread running save, the one handling the click, so answers
        // and the counter updates all run there.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Any code but 200 counts as failed.
                if (resultCode != 200) {
                    saveFailed = true;
                }
                pendingSaves--;
                // isAdded keeps a late answer from using getActivity after the fragment has left
                // the activity.
                if (pendingSaves == 0 && isAdded()) {
                    if (saveFailed) {
                        // changed flags are never cleared, so another tap posts every changed row
                        // again.
                        saveButton.setEnabled(true);
                        Toast.makeText(getActivity(), R.string.unsaved, Toast.LENGTH_SHORT).show();
                    } else {
                        ((BriratecMainActivity) getActivity()).goBack();
                    }
                }
            }
        };

        // Each round starts clean; a failure from an earlier round must not block this one.
        saveFailed = false;
        for (Row row : rows) {
            if (row.changed) {
                try {
                    // Every row uses the fragment's single moment, e.g. pain moved to 7 on an
                    // entry at 1700000000 posts (PAIN, 1700000000, 7).
                    journalManager.editLog(getActivity(), user, new LogEntry(row.type, epochSeconds, row.value), receiver);
                    // Counted only after editLog returns without throwing, so an entry that could
                    // not be written is not waited for.
                    pendingSaves++;
                } catch (JSONException e) {
                    Log.e(TAG, "could not write log for " + row.type, e);
                }
            }
        }
        // With no posts (nothing changed, or every write threw) it goes back at once; otherwise
        // the button stays off so a second tap cannot start another round.
        if (pendingSaves > 0) {
            saveButton.setEnabled(false);
        } else {
            ((BriratecMainActivity) getActivity()).goBack();
        }
    }

    /**
     * One journal type's scale.
     */
    private static class Row implements TodayJournalListener, SeekBar.OnSeekBarChangeListener {
        final JournalType type;
        final TextView valueText;
        final SeekBar seekBar;
        /**
         * NO_DATA until a value arrives from the entry or the manager.
         */
        int value = JournalManager.NO_DATA;
        /**
         * Set only by a drag of the user, and never cleared.
         */
        boolean changed;

        Row(JournalType type, View item) {
            this.type = type;
            valueText = (TextView) item.findViewById(R.id.value);
            seekBar = (SeekBar) item.findViewById(R.id.progress);
            seekBar.setMax(MAX_VALUE);
            ImageView icon = (ImageView) item.findViewById(R.id.entry_icon);
            TextView title = (TextView) item.findViewById(R.id.title);
            icon.setImageResource(type.iconId);
            title.setText(type.titleId);
            // Shows "--" and an empty bar before any value arrives.
            showValue();
            // Registered last; setProgress from code reports fromUser false, so only drags can
            // mark the row changed.
            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        public JournalType getType() {
            return type;
        }

        /**
         * A value the user has already changed is kept.
         */
        @Override
        public void onNewValueAvailable(int newValue) {
            if (!changed) {
                value = newValue;
                showValue();
            }
        }

        private void showValue() {
            // The bar cannot show "no log", so NO_DATA puts it at 0 while the text shows "--".
            valueText.setText(value == JournalManager.NO_DATA ? "--" : String.valueOf(value));
            seekBar.setProgress(value == JournalManager.NO_DATA ? 0 : value);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Filters out the calls made by showValue's setProgress.
            if (fromUser) {
                changed = true;
                // The bar's progress, 0 to 10, is the value itself.
                value = progress;
                valueText.setText(String.valueOf(value));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }
}
