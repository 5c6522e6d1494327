/*
 * Robolectric tests check that the main activity's tips and tutorial screens follow the stored
 * feature set. useFeatureSet writes a feature record into shared preferences and has
 * EnabledFeaturesUtil reread it at once, so the next screen that opens sees the new device kind.
 * tearDown puts the touch kind back after each test so the next test starts from it. Screens are
 * opened, and the shown fragment is read, through helpers imported from AppGalleryFragmentTest.
 */
package com.briratec.app.android.fragments;

import static com.briratec.app.android.fragments.AppGalleryFragmentTest.open;
import static com.briratec.app.android.fragments.AppGalleryFragmentTest.shown;
import static com.briratec.app.android.fragments.AppGalleryFragmentTest.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TipsAndTutorialTest {

    /** The vendor and device kind the stored feature set names, as the app reads it when offline. */
    static void useFeatureSet(Context context, String vendor, String deviceType) throws Exception {
        // The features array is left empty, so only the vendor and device kind differ between
        // calls.
        SharedPreferencesUtil.saveFeatures(context, new JSONObject().put("vendor_id", vendor)
                .put("device_type", deviceType).put("features", new JSONArray()).toString());
        // Rereading right after the save brings the in-memory feature set in line with what was
        // just stored, before the caller opens a screen.
        EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(context);
    }

    @After
    public void tearDown() throws Exception {
        // Feature state sits in shared preferences and in the util, both of which outlive a single
        // test, so it is reset to the touch kind that the first assertions here and in
        // WebViewFragmentTest expect.
        useFeatureSet(RuntimeEnvironment.getApplication(), "acer", "touch");
    }

    @Test
    public void tipsShowTheDevicesPageAndReloadIt() throws Exception {
        BriratecMainActivity activity = startMainActivity();
        WebView page = (WebView) open(activity, FragmentType.TIPS, null).getView().findViewById(R.id.tipsWebview);
        // With the touch kind the tips page is the tips_app string resource.
        assertEquals(activity.getString(R.string.tips_app), shadowOf(page).getLastLoadedUrl());
        activity.findViewById(R.id.refreshButton).performClick();
        // Refresh reloads the page already shown, counted once by the shadow, instead of loading a
        // new address.
        assertEquals(1, shadowOf(page).getReloadInvocations());

        useFeatureSet(activity, "acer", "play");
        // The test leaves for the gallery before reopening TIPS, and the reopened screen then
        // loads the play kind's page.
        activity.switchToFragment(FragmentType.APP_GALLERY, null);
        page = (WebView) open(activity, FragmentType.TIPS, null).getView().findViewById(R.id.tipsWebview);
        assertEquals(activity.getString(R.string.tips_play), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void tutorialShowsItsPagesHeartRateOnesOnlyForHeartRateDevicesAndEndsAtHome() throws Exception {
        BriratecMainActivity activity = startMainActivity();
        PagerAdapter pages = ((ViewPager) open(activity, FragmentType.TUTORIAL, null).getView().findViewById(R.id.view_pager)).getAdapter();
        // A touch device gets five tutorial pages, indexes 0 to 4.
        assertEquals(5, pages.getCount());
        // Pages are built straight from the adapter into a throwaway container, without paging the
        // ViewPager.
        View first = (View) pages.instantiateItem(new FrameLayout(activity), 0);
        assertEquals(activity.getString(R.string.understand_tiles_title), ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.understand_tiles_desc), ((TextView) first.findViewById(R.id.description)).getText().toString());
        // The done button is hidden on the first page.
        assertEquals(View.GONE, first.findViewById(R.id.done).getVisibility());
        View last = (View) pages.instantiateItem(new FrameLayout(activity), 4);
        assertEquals(activity.getString(R.string.get_social_title), ((TextView) last.findViewById(R.id.title)).getText().toString());
        // Done on the last page leads to the tiles home screen.
        last.findViewById(R.id.done).performClick();
        assertTrue(shown(activity) instanceof TilesFragment);

        useFeatureSet(activity, "acer", "bio");
        pages = ((ViewPager) open(activity, FragmentType.TUTORIAL, null).getView().findViewById(R.id.view_pager)).getAdapter();
        // The bio kind adds two heart-rate pages: 5 + 2 = 7.
        assertEquals(7, pages.getCount());
        // Index 6 is the last of the seven pages, which is the heart-rate chart page.
        last = (View) pages.instantiateItem(new FrameLayout(activity), 6);
        assertEquals(activity.getString(R.string.tutorial_heart_rate_chart_desc), ((TextView) last.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, last.findViewById(R.id.done).getVisibility());

        // Done goes home, leaving nothing to go back to.
        last.findViewById(R.id.done).performClick();
        assertTrue(shown(activity) instanceof TilesFragment);
        activity.goBack();
        // Finishing here shows that the tutorial was not left on the back stack under home.
        assertTrue(activity.isFinishing());
    }
}
