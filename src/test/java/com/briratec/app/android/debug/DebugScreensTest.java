/*
 * Drives the debug screens under Robolectric by opening the TEST fragment from the main activity
 * and following each started intent, first into ServerVersionActivity and then into
 * EndpointsListActivity. Both screens must show the plist URL built from the app version and the
 * package name. The endpoint list is checked against the URL map read from user preferences: it
 * must have the same size, strictly ascending order, and a GET_GEMS row showing the URL that
 * RootUrl resolves. Removing the stored map and rebuilding the list from the same intent must give
 * an empty list.
 */
package com.briratec.app.android.debug;

import static com.briratec.app.android.fragments.AppGalleryFragmentTest.open;
import static com.briratec.app.android.fragments.AppGalleryFragmentTest.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void serverVersionAndEndpointsScreensShowWhereTheMapComesFromAndWhatItHolds() throws Exception {
        BriratecMainActivity main = startMainActivity();
        open(main, FragmentType.TEST, null).getView().findViewById(R.id.check_server_version).performClick();
        // getNextStartedActivity returns the intent that the click started, so building the
        // activity from it passes the same extras a real launch would.
        Activity version = Robolectric.buildActivity(ServerVersionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The expected URL appends type, app version and package name as query parameters in this
        // exact order, so any change of order on the screen fails the string comparison.
        String plistUrl = RootUrlConstants.PLIST_URL + "?type=URL&app_version=1.0.739p&app_bundle_id=" + main.getPackageName();
        assertEquals("1.0.739p", text(version, R.id.debug_app_version));
        assertEquals(main.getPackageName(), text(version, R.id.debug_app_bundle_id));
        assertEquals(plistUrl, text(version, R.id.debug_plist_url));

        version.findViewById(R.id.debug_endpoints).performClick();
        Intent endpoints = shadowOf(version).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(EndpointsListActivity.class, endpoints).setup().get();
        assertEquals(plistUrl, text(list, R.id.debug_plist_url));
        HashMap<String, String> map = SharedPreferencesUtil.getUrlMapFromSharedPrefs(SharedPreferencesUtil.getUserPrefs(main));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        ListAdapter adapter = rows.getAdapter();
        assertEquals(map.size(), adapter.getCount());
        // Keeps the size check from passing on an empty or barely filled map.
        assertTrue(map.size() > 50);
        // Starts at 1 so that each item is compared with the one before it; requiring compareTo
        // below zero also rules out duplicate keys.
        for (int i = 1; i < adapter.getCount(); i++) {
            assertTrue(((String) adapter.getItem(i - 1)).compareTo((String) adapter.getItem(i)) < 0);
        }
        int row = 0;
        // Walks the rows until the item equals the GET_GEMS key, so the test relies on that key
        // being in the list.
        while (!RootUrlConstants.GET_GEMS.equals(adapter.getItem(row))) {
            row++;
        }
        assertEquals(RootUrl.getInstance().getUrlFromMap(RootUrlConstants.GET_GEMS),
                ((TextView) adapter.getView(row, null, rows).findViewById(R.id.endpointVersion)).getText().toString());

        // Without a stored map the list is empty.
        SharedPreferencesUtil.removeUrlMapFromSharedPrefs(SharedPreferencesUtil.getUserPrefs(main));
        // Rebuilt from the earlier intent so that the missing preference is the only difference.
        list = Robolectric.buildActivity(EndpointsListActivity.class, endpoints).setup().get();
        assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * Reads a view's text as a String; the cast fails if the id names a view that is not a
     * TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
