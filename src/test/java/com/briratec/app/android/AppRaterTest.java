/*
 * Checks which page AppRater.startRateActivity opens. With nothing registered for the market URI
 * it falls back to the https store page. Once an activity resolves that URI, it opens the market
 * URI itself.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void asksTheStoreAppAndFallsBackToTheBrowser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String pkg = activity.getPackageName();

        // No resolve info exists yet, so the market intent has no handler and the browser URL is
        // expected.
        AppRater.startRateActivity(activity);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + pkg),
                shadowOf(activity).getNextStartedActivity().getData());

        // The resolve info is registered for this exact intent, so the package manager then
        // reports a handler for it.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);

        AppRater.startRateActivity(activity);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
