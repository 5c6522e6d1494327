package com.briratec.app.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.ArrayList;

/**
 * Rows of a profile's stats tab: icon, title and value, and for entries with a goal the goal after
 * the value, each in its own colour. The list can be swapped when another tab is picked.
 */
public class UserStatsArrayAdapter extends BaseAdapter {

    /**
     * One stats row. Ids are resource ids; the goal and the colours are only set by the
     * six-argument constructor.
     */
    public static class Entry {
        private final int titleId;
        private final String value;
        private final int iconId;
        private final String goal;
        private final int valueColorId;
        private final int goalColorId;

        public Entry(int titleId, String value, int iconId) {
            // Goal null and colour ids 0: getView then shows the value in black and hides the
            // goal, so the colour ids are never read.
            this(titleId, value, iconId, null, 0, 0);
        }

        public Entry(int titleId, String value, int iconId, String goal, int valueColorId, int goalColorId) {
            this.titleId = titleId;
            this.value = value;
            this.iconId = iconId;
            this.goal = goal;
            this.valueColorId = valueColorId;
            this.goalColorId = goalColorId;
        }
    }

    /**
     * The caller's list is kept, not copied; changes made to it show after notifyDataSetChanged.
     */
    private ArrayList<Entry> entries;

    public UserStatsArrayAdapter(ArrayList<Entry> entries) {
        this.entries = entries;
    }

    public void setArrayList(ArrayList<Entry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Entry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a row's id is only stable until the list is swapped.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_stats_item, parent, false);
        }
        Entry entry = getItem(position);

        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(entry.iconId);
        ((TextView) convertView.findViewById(R.id.title)).setText(entry.titleId);

        TextView valueView = (TextView) convertView.findViewById(R.id.value);
        valueView.setText(entry.value);
        TextView goalView = (TextView) convertView.findViewById(R.id.goalView);
        // A recycled row may come from an entry of the other kind, so both views are set each time.
        if (entry.goal != null) {
            valueView.setTextColor(parent.getResources().getColor(entry.valueColorId));
            // The goal view follows the value view, so value "7000" and goal "10000" read "7000
            // /10000".
            goalView.setText(String.format(" /%s", entry.goal));
            goalView.setTextColor(parent.getResources().getColor(entry.goalColorId));
            goalView.setVisibility(View.VISIBLE);
        } else {
            // Resets the colour a recycled row may still have from a goal entry.
            valueView.setTextColor(parent.getResources().getColor(R.color.black));
            goalView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
