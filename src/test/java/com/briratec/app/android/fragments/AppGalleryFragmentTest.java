/*
 * Checks which partner-app entries the app gallery screen shows as the server's offers and the
 * vendor feature set change, and provides static helpers that the other fragment tests import.
 * startMainActivity signs up a user and opens the main screen. open switches the fragment and then
 * calls shown, which drains the main looper before running the started requests, so the fragment
 * it returns is the one on show once the answers are in. tearDown makes "rk" available again so
 * later tests start from that setting.
 */
package com.briratec.app.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.MainScreen;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.backend.ExtrasEndpoints;
import com.rest.StartedRequests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGalleryFragmentTest {

    /** The main screen of a newly signed-up user (MainScreen). */
    public static BriratecMainActivity startMainActivity() throws Exception {
        SignedInUser.signUp(RuntimeEnvironment.getApplication());
        return MainScreen.open(RuntimeEnvironment.getApplication());
    }

    /** Opens a screen of the main activity and answers the requests it starts. */
    public static Fragment open(BriratecMainActivity activity, FragmentType type, Bundle bundle) {
        activity.switchToFragment(type, bundle);
        return shown(activity);
    }

    /** The screen on show once the requests started so far are answered. */
    public static Fragment shown(BriratecMainActivity activity) {
        // Idling first lets the fragment switch run and queue its requests; StartedRequests.run
        // then answers them.
        shadowOf(Looper.getMainLooper()).idle();
        StartedRequests.run();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @After
    public void tearDown() {
        ExtrasEndpoints.setPartnerAvailable("rk", true);
    }

    @Test
    public void listsThePartnerAppsTheServerOffersAndTheVendorAllows() throws Exception {
        // Set before the activity starts, so the first availability check already sees "rk" off.
        ExtrasEndpoints.setPartnerAvailable("rk", false);
        BriratecMainActivity activity = startMainActivity();
        ViewGroup entries = (ViewGroup) open(activity, FragmentType.APP_GALLERY, null).getView().findViewById(R.id.container);
        // MyFitnessPal, RunKeeper, EveryMove, Walgreens; Walgreens only for the Walgreens vendor
        assertEquals("0 8 0 8", visibilities(entries));

        // Offers and feature sets change on the server; the list follows the next availability check.
        ExtrasEndpoints.setPartnerAvailable("rk", true);
        // The feature set for "walgreens" and all availabilities are fetched again, and the
        // answers only arrive with StartedRequests.run; after that all four entries are visible (0
        // is View.VISIBLE).
        EnabledFeaturesUtil.getFeatureSetForVendor(activity, activity.getCurrentUser(), "walgreens", null);
        AppLinkUtil.getAllAvailabilities(activity, activity.getCurrentUser());
        StartedRequests.run();
        assertEquals("0 0 0 0", visibilities(entries));

        EnabledFeaturesUtil.getFeatureSetForVendor(activity, activity.getCurrentUser(), "acer", null);
        AppLinkUtil.getAllAvailabilities(activity, activity.getCurrentUser());
        StartedRequests.run();
        // Under the "acer" feature set the fourth entry is GONE again.
        assertEquals(View.GONE, entries.getChildAt(3).getVisibility());

        // A tap opens that app's link screen.
        entries.getChildAt(1).performClick();
        Fragment link = shown(activity);
        assertTrue(link instanceof AppLinkFragment);
        // The tapped entry's tag reaches the link screen in its arguments under BUNDLE_APP_TAG.
        assertEquals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag(), link.getArguments().getString(AppLinkFragment.BUNDLE_APP_TAG));
    }

    private static String visibilities(ViewGroup entries) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Joins the children's visibilities with single spaces, 0 for View.VISIBLE and 8 for
            // View.GONE, so "0 8 0 8" means the second and fourth entries are hidden.
            s.append(i == 0 ? "" : " ").append(entries.getChildAt(i).getVisibility());
        }
        return s.toString();
    }
}
