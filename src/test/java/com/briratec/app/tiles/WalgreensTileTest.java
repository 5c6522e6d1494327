/*
 * Checks the points tile on a bare Activity. It starts unlinked, with the link button shown and
 * the points hidden at zero. Switching the category to SYNCED and giving it a day's activity shows
 * whole points from the day's distance and hides the button. Null data puts the text back to zero,
 * and UNSYNCED shows the button again.
 */
package com.briratec.app.tiles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.model.ActivityData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalgreensTileTest {

    @Test
    public void linkedTileShowsPointsEstimatedFromTodaysDistanceAndUnlinkedAsksToLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code with null attributes rather than inflated from a layout.
        WalgreensTile tile = new WalgreensTile(activity, null);
        TextView points = (TextView) tile.findViewById(R.id.points);
        View pointsLayout = tile.findViewById(R.id.value_view);
        View link = tile.findViewById(R.id.button_walgreens);

        // Not linked at first: the link prompt shows, the points do not.
        assertEquals(View.GONE, pointsLayout.getVisibility());
        assertEquals(View.VISIBLE, link.getVisibility());
        // Before any data arrives the points text already reads zero.
        assertEquals("0", points.getText().toString());

        tile.changeCatagory(WalgreensTile.Category.SYNCED);
        // 3.2 km is 1.99 miles, at 20 points a mile 39 whole points.
        tile.setPoints(new ActivityData(3000, 1000, 0, 0, 0, 3.2));
        assertEquals("39", points.getText().toString());
        assertEquals(View.VISIBLE, pointsLayout.getVisibility());
        assertEquals(View.GONE, link.getVisibility());

        // Null activity resets the points text to zero rather than failing.
        tile.setPoints(null);
        assertEquals("0", points.getText().toString());
        // Going back to UNSYNCED shows the link button again.
        tile.changeCatagory(WalgreensTile.Category.UNSYNCED);
        assertEquals(View.VISIBLE, link.getVisibility());
    }
}
