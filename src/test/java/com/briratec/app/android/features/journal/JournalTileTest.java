/*
 * Builds a JournalTile with a JournalManager subclass that records fetchTodayData and
 * removeListener calls instead of fetching. The tile must ask for its own type's value when it is
 * built and show "--" with the no-logs text until onNewValueAvailable arrives, then the value with
 * the recorded-logs text. Its bundle must match the anxiety chart's bundle, and taking it out of
 * its parent must unregister it from the manager.
 */
package com.briratec.app.android.features.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JournalTileTest {

    @Test
    public void tileAsksForTodaysValueShowsItAndStopsListeningWhenRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<JournalType> fetched = new ArrayList<>();
        final List<TodayJournalListener> removed = new ArrayList<>();
        JournalManager manager = new JournalManager() {
            @Override
            public void fetchTodayData(Context context, User user, JournalType type) {
                fetched.add(type);
            }

            @Override
            public void removeListener(TodayJournalListener listener) {
                removed.add(listener);
                // Calls super so the listener is actually removed, not only recorded.
                super.removeListener(listener);
            }
        };

        JournalTile tile = new JournalTile(activity, JournalType.ANXIETY, manager, new User());
        // Building the tile alone causes exactly one fetch, for the tile's own type.
        assertEquals(List.of(JournalType.ANXIETY), fetched);
        TextView value = (TextView) tile.findViewById(R.id.value);
        TextView description = (TextView) tile.findViewById(R.id.description);
        assertEquals("--", value.getText().toString());
        assertEquals(activity.getString(R.string.no_logs_today), description.getText().toString());

        tile.onNewValueAvailable(7);
        assertEquals("7", value.getText().toString());
        assertEquals(activity.getString(R.string.recorded_logs), description.getText().toString());

        // A tap opens this journal's chart.
        assertEquals(ChartFragment.getBundleForChart(ChartActivityType.ANXIETY).toString(), tile.getBundle().toString());

        FrameLayout grid = new FrameLayout(activity);
        // The parent is placed in the activity's window so that adding and removing the tile
        // attaches it to and detaches it from that window.
        activity.setContentView(grid);
        grid.addView(tile);
        grid.removeView(tile);
        // The tile itself is the listener that gets removed.
        assertTrue(removed.contains(tile));
    }
}
