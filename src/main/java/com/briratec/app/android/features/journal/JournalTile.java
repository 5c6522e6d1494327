/*
 * A half-width tile that inflates its own layout, shows an empty state, then registers as a
 * today-listener with the JournalManager and asks it for the type's value; each callback rewrites
 * the value and description. It measures and lays out its single content view to fill the tile,
 * and unregisters when taken off the window. getFragmentType and getBundle tell the grid to open
 * the chart page for the matching chart type.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.model.User;
import com.briratec.app.tiles.Tile;

/**
 * Half-width tile for one journal type, showing today's logged value (or that nothing is logged
 * yet) as the journal manager reports it. A tap opens that journal's chart.
 */
public class JournalTile extends Tile implements TodayJournalListener {

    private final JournalType type;
    private final JournalManager journalManager;
    private final View content;
    private final TextView valueText;
    private final TextView descriptionText;

    public JournalTile(Context context, JournalType type, JournalManager journalManager, User user) {
        super(context, null, Size.HALF_WIDTH);
        this.type = type;
        this.journalManager = journalManager;

        content = View.inflate(context, R.layout.journal_tile, null);
        addView(content);
        valueText = (TextView) content.findViewById(R.id.value);
        descriptionText = (TextView) content.findViewById(R.id.description);
        ImageView icon = (ImageView) content.findViewById(R.id.icon);
        TextView title = (TextView) content.findViewById(R.id.title);
        icon.setImageResource(type.iconId);
        title.setText(type.titleId);
        // Accessibility services read the journal's title for the whole tile.
        setContentDescription(title.getText());
        // Shows "--" and the no-logs text until the manager answers.
        onNewValueAvailable(JournalManager.NO_DATA);

        // The manager answers from its cache right away when it can, so the tile listens first.
        journalManager.addListener(this);
        journalManager.fetchTodayData(context, user, type);
    }

    @Override
    public JournalType getType() {
        return type;
    }

    @Override
    public void onNewValueAvailable(int value) {
        // NO_DATA is the manager's marker for nothing logged today.
        if (value == JournalManager.NO_DATA) {
            valueText.setText("--");
            descriptionText.setText(R.string.no_logs_today);
        } else {
            valueText.setText(String.valueOf(value));
            descriptionText.setText(R.string.recorded_logs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tile leaving the grid stops listening, so the manager does not keep old tiles.
        journalManager.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content is forced to exactly the size the base class measured for the tile.
        content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child coordinates are relative to the tile, so the content starts at 0,0 and the l, t,
        // r, b values are not needed.
        content.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHART;
    }

    @Override
    public Bundle getBundle() {
        switch (type) {
            case PAIN:
                return ChartFragment.getBundleForChart(ChartActivityType.PAIN);
            case ANXIETY:
                return ChartFragment.getBundleForChart(ChartActivityType.ANXIETY);
            default:
                // The default branch covers SLEEP, the only other constant.
                return ChartFragment.getBundleForChart(ChartActivityType.SLEEP_QUALITY);
        }
    }
}
