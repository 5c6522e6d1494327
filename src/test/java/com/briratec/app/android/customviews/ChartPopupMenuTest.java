/*
 * Checks ChartPopupMenu. Each option row calls the listener set for its Option, and the page's
 * view names map to options. setChecked shows the check of the given option only, and an option's
 * row can be hidden.
 */
package com.briratec.app.android.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.briratec.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartPopupMenuTest {

    @Test
    public void optionRowsReachTheirListenersAndOneCheckShows() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ChartPopupMenu menu = new ChartPopupMenu(activity);
        final List<String> clicked = new ArrayList<>();
        // One listener per Option records that option's name, so the list shows which rows reached
        // which option.
        for (final ChartPopupMenu.Option option : ChartPopupMenu.Option.values()) {
            menu.setOnOptionClicked(option, new ChartPopupMenu.OptionClickListener() {
                @Override
                public void onOptionClicked() {
                    clicked.add(option.name());
                }
            });
        }
        final View content = menu.getContentView();
        content.findViewById(R.id.week).performClick();
        content.findViewById(R.id.logs).performClick();
        // The logs row belongs to the LOG option, and clicks are recorded in the order made.
        assertEquals("[WEEK, LOG]", clicked.toString());

        // The chart page names its views; unknown names match no option.
        assertEquals(ChartPopupMenu.Option.DAY, ChartPopupMenu.Option.getOptionFromString("daily"));
        assertEquals(ChartPopupMenu.Option.WEEK, ChartPopupMenu.Option.getOptionFromString("weekly"));
        // Only names with a matching option convert; "monthly" gives null.
        assertNull(ChartPopupMenu.Option.getOptionFromString("monthly"));

        // setChecked takes the check view's id from the option; the other checks become INVISIBLE,
        // not GONE.
        menu.setChecked(ChartPopupMenu.Option.WEEK.getCheckId());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.check_day).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.check_week).getVisibility());
        assertEquals(View.INVISIBLE, content.findViewById(R.id.check_logs).getVisibility());

        // setOptionVisibility applies the value to the option's row, here hiding the logs row with
        // GONE.
        menu.setOptionVisibility(ChartPopupMenu.Option.LOG, View.GONE);
        assertEquals(View.GONE, content.findViewById(R.id.logs).getVisibility());
    }
}
