/*
 * Tests the generic web view fragment and the tutorial video fragment. The first test passes the
 * page address and title in a Bundle under the bundle_uri and bundle_title_string keys, then
 * checks the title bar and that the loading cover hides when the page finishes. The second
 * switches feature sets with useFeatureSet from TipsAndTutorialTest and checks which video address
 * gets loaded. tearDown restores the touch feature set.
 */
package com.briratec.app.android.fragments;

import static com.briratec.app.android.fragments.AppGalleryFragmentTest.open;
import static com.briratec.app.android.fragments.AppGalleryFragmentTest.startMainActivity;
import static com.briratec.app.android.fragments.TipsAndTutorialTest.useFeatureSet;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @After
    public void tearDown() throws Exception {
        useFeatureSet(RuntimeEnvironment.getApplication(), "acer", "touch");
    }

    @Test
    public void webViewOpensItsPageUnderItsTitleAndCoversItUntilLoaded() throws Exception {
        BriratecMainActivity activity = startMainActivity();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_uri", "https://partner.example/page");
        bundle.putString("bundle_title_string", "Partner");
        BriratecWebViewFragment fragment = (BriratecWebViewFragment) open(activity, FragmentType.WEB_VIEW, bundle);
        WebView page = fragment.getWebView();
        assertEquals("https://partner.example/page", shadowOf(page).getLastLoadedUrl());
        // The title goes into the activity's shared title view, not into the fragment's own
        // layout.
        assertEquals("Partner", ((TextView) activity.findViewById(R.id.briratecFragmentTitle)).getText().toString());

        // The loading text is read as the second child of the web view's parent, so this depends
        // on the layout placing it right after the web view.
        TextView loading = (TextView) ((ViewGroup) page.getParent()).getChildAt(1);
        assertEquals(activity.getString(R.string.loading), loading.getText().toString());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The shadow web view never finishes a load by itself, so the test calls the registered
        // client's onPageFinished to end the load.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://partner.example/page");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void tutorialVideoIsTheVendorsOrElseTheDeviceKindsVideo() throws Exception {
        BriratecMainActivity activity = startMainActivity();
        // The default vendor with the touch kind gets the touch tutorial video.
        assertEquals(activity.getString(R.string.tutorial_touch_url), videoUrl(activity));
        useFeatureSet(activity, "acer", "fusionlite");
        // With the default vendor, the fusionlite kind gets the fusion video.
        assertEquals(activity.getString(R.string.tutorial_fusion_url), videoUrl(activity));
        useFeatureSet(activity, "walgreens", "fusion");
        // The other vendor gets its own video whatever the device kind, so the vendor is checked
        // before the kind.
        assertEquals(activity.getString(R.string.tutorial_wag_url), videoUrl(activity));
    }

    private static String videoUrl(BriratecMainActivity activity) {
        // The test leaves for the gallery first, so the next open builds a video fragment against
        // the current feature set.
        activity.switchToFragment(FragmentType.APP_GALLERY, null);
        TutorialVideoFragment video = (TutorialVideoFragment) open(activity, FragmentType.TUTORIAL_VIDEO_WEBVIEW, null);
        // Each open also checks that the web view carries the accessibility description for the
        // video.
        assertEquals(activity.getString(R.string.tutorial_video_cont_desc), video.getWebView().getContentDescription());
        return shadowOf(video.getWebView()).getLastLoadedUrl();
    }
}
