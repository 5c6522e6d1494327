/*
 * Checks HeaderBar in the content_frame layout. Each of its left, right and middle places shows
 * only the view picked by id and hides its others. An id of -1 hides them all, and the title set
 * from a string resource uses the Open Sans typeface.
 */
package com.briratec.app.android.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeaderBarTest {

    @Test
    public void eachPlaceShowsOnlyThePickedViewAndTheTitleUsesItsFont() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // content_frame holds the header bar with its back, nav, calendar, save and title views.
        activity.setContentView(R.layout.content_frame);
        final HeaderBar headerBar = (HeaderBar) activity.findViewById(R.id.header_bar);

        headerBar.setLeftViewById(R.id.back_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_button).getVisibility());
        // -1 matches no view, so the back button is hidden as well.
        headerBar.setLeftViewById(-1);
        assertEquals(View.GONE, activity.findViewById(R.id.back_button).getVisibility());

        headerBar.setRightViewById(R.id.calendarButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calendarButton).getVisibility());
        headerBar.setRightViewById(R.id.saveButton);
        // Picking save on the right hides the calendar button picked before.
        assertEquals(View.GONE, activity.findViewById(R.id.calendarButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveButton).getVisibility());

        headerBar.setMiddleViewById(R.id.briratecFragmentTitle);
        headerBar.setTitle(R.string.Week);
        final TextView title = (TextView) activity.findViewById(R.id.briratecFragmentTitle);
        assertEquals(View.VISIBLE, title.getVisibility());
        // The title and the nav icon share the middle place, so showing the title hides the icon.
        assertEquals(View.GONE, activity.findViewById(R.id.briratecNavIcon).getVisibility());
        assertEquals("Week", title.getText().toString());
        // assertSame requires the very Typeface instance TypefaceTextView hands out for the Open
        // Sans name, not just an equal font.
        assertSame(TypefaceTextView.getTypefaceFromName(activity, TypefaceTextView.Font.OPEN_SANS.getName()), title.getTypeface());
    }
}
