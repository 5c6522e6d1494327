/*
 * Takes the partner link screen through link and unlink against the server, once for a partner
 * whose page opens in the app's web view and once for Walgreens, which opens in the browser. Both
 * tests use AppGalleryFragmentTest's startMainActivity, open and shown, so each screen is read
 * only after pending requests are answered. get plays the partner by calling the server's redirect
 * URL over HTTP. assertButtons checks the rule the screen keeps: exactly one of the link and
 * unlink buttons is visible.
 */
package com.briratec.app.android.fragments;

import static com.briratec.app.android.fragments.AppGalleryFragmentTest.open;
import static com.briratec.app.android.fragments.AppGalleryFragmentTest.shown;
import static com.briratec.app.android.fragments.AppGalleryFragmentTest.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.util.AppLinkUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLinkFragmentTest {

    @Test
    public void showsTheStatusLinksThroughThePartnersPageAndUnlinks() throws Exception {
        BriratecMainActivity activity = startMainActivity();
        ViewGroup entries = (ViewGroup) open(activity, FragmentType.APP_GALLERY, null).getView().findViewById(R.id.container);
        // Entry 0, while unlinked, shows the link button and the mfp_desc_one text.
        entries.getChildAt(0).performClick();
        View screen = shown(activity).getView();
        assertButtons(screen, true);
        assertEquals(activity.getString(R.string.mfp_desc_one), text(screen, R.id.description_one));

        // Link: the partner's page opens in the app, carrying the token the status answer gave.
        screen.findViewById(R.id.link_button).performClick();
        Fragment web = shown(activity);
        assertTrue(web instanceof BriratecWebViewFragment);
        // The URL the web view last loaded is parsed so its host, redirect_uri and state can be
        // read.
        Uri partnerPage = Uri.parse(shadowOf(((BriratecWebViewFragment) web).getWebView()).getLastLoadedUrl());
        assertEquals("www.myfitnesspal.com", partnerPage.getHost());
        // The user allows it; the partner sends the browser back to the server with the token.
        assertEquals(200, get(partnerPage.getQueryParameter("redirect_uri") + "?code=ok&state=" + partnerPage.getQueryParameter("state")));

        // Going back re-reads the status, so the same screen now offers unlink and the
        // already-linked text built from the app name and the partner title.
        activity.goBack();
        screen = shown(activity).getView();
        assertButtons(screen, false);
        assertEquals(String.format(activity.getString(R.string.already_linked_one), activity.getString(R.string.app_name),
                activity.getString(R.string.MYFITNESSPAL_TITLE)), text(screen, R.id.description_one));

        // Unlink goes back to the gallery; the server has forgotten the link.
        screen.findViewById(R.id.unlink_button).performClick();
        // Unlinking returns to the gallery; opening entry 0 again shows the link button, so the
        // server no longer reports the link.
        assertTrue(shown(activity) instanceof AppGalleryFragment);
        entries = (ViewGroup) shown(activity).getView().findViewById(R.id.container);
        entries.getChildAt(0).performClick();
        assertButtons(shown(activity).getView(), true);
    }

    @Test
    public void walgreensLinksInTheBrowserAndItsStatusIsKept() throws Exception {
        BriratecMainActivity activity = startMainActivity();
        // The Walgreens bundle comes from AppGalleryFragment.getBundleForWalgreens instead of a
        // gallery tap.
        View screen = open(activity, FragmentType.APP_LINK,
                AppGalleryFragment.getBundleForWalgreens(activity, activity.getCurrentUser())).getView();
        assertButtons(screen, true);
        assertFalse(AppLinkUtil.isLinkedToWalgreens());

        screen.findViewById(R.id.link_button).performClick();
        // Unlike the first partner, linking starts an ACTION_VIEW intent, read from the activity's
        // started activities.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri partnerPage = browser.getData();
        // state must be the user's id as a decimal string; transaction_id is sent back unchanged
        // to redirect_uri.
        assertEquals(String.valueOf(activity.getCurrentUser().getBriratecUserId()), partnerPage.getQueryParameter("state"));
        assertEquals(200, get(partnerPage.getQueryParameter("redirect_uri") + "?transaction_id="
                + partnerPage.getQueryParameter("transaction_id")));

        // Back from the browser, the screen asks again.
        activity.switchToFragment(FragmentType.APP_GALLERY, null);
        open(activity, FragmentType.APP_LINK, AppGalleryFragment.getBundleForWalgreens(activity, activity.getCurrentUser()));
        assertButtons(shown(activity).getView(), false);
        assertTrue(AppLinkUtil.isLinkedToWalgreens());
    }

    private static void assertButtons(View screen, boolean linkShown) {
        assertEquals(linkShown ? View.VISIBLE : View.GONE, screen.findViewById(R.id.link_button).getVisibility());
        assertEquals(linkShown ? View.GONE : View.VISIBLE, screen.findViewById(R.id.unlink_button).getVisibility());
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int get(String url) throws Exception {
        // Makes a plain GET and returns only the status code; the body is never read, and the
        // connection is closed before returning.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }
}
