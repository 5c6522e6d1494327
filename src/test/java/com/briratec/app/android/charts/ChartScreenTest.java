/*
 * Runs the step chart end to end on BackendStandIn. A new user uploads one day's activity and a
 * log file with heart rate and sleep. The main screen then opens the chart, and the chart page is
 * downloaded as DownloadService does it. The page is reported loaded, and the scripts the chart
 * hands the web view are read from the URLs RecordingWebView records. The test also switches
 * between day and week views, redraws from the cache with the backend stopped, and checks that a
 * failed first download closes the loading dialog. Queued requests only run when
 * StartedRequests.run() is called, so each upload or data fetch is followed by it.
 */
package com.briratec.app.android.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.app.model.User;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.DownloadService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.StreamingActivityUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * A chart on the main screen: the page downloaded from the server, fed the activity, sleep and
 * heart rate the account uploaded, switched between days and weeks, and drawn from the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartScreenTest.RecordingWebView.class)
public class ChartScreenTest {

    /** Keeps every URL and script a web view is given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects loads from every web view and every test; setUp clears it.
         */
        static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling the shadow's own loadUrl keeps getLastLoadedUrl current, which pageFinished
            // passes on.
            super.loadUrl(url);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RecordingWebView.loaded.clear();
        // The steps test expects a heartRateData script, so the heart rate feature is enabled
        // before each test and all features are disabled after.
        EnabledFeaturesUtil.Feature.enableFeature("heartrate");
    }

    @After
    public void tearDown() {
        EnabledFeaturesUtil.Feature.disableAllFeatures();
        BackendStandIn.stop();
    }

    @Test
    public void stepsChartShowsTheUploadedDaysByDayAndWeekThenFromTheCache() throws Exception {
        User user = SignedInUser.signUp(context);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -3);
        String threeDaysAgo = DateUtil.getDateFormatter().format(day.getTime());
        // The chart is expected to show 1200 + 300 = 1500 steps and 900 / 60 = 15 minutes for this
        // day.
        ActivityData uploaded = new ActivityData(1200, 300, 4, 900, 80, 1.2);
        uploaded.setActivityDate(threeDaysAgo);
        // A receiver with no handler; the upload results are not checked.
        ResultReceiver ignored = new ResultReceiver(null);
        APIAccessUtil.sendActivityDataUpdate(context, user, ignored, StreamingActivityUtil.makeStreamingDataJson(uploaded, new Energy()));
        // The log stamps its lines in epoch seconds, three days back like the activity.
        long night = day.getTimeInMillis() / 1000;
        // One heart rate line of 58 and one sleep line; the sleep script's totalMinutes of 330 is
        // 200 + 120 + 10.
        String log = "hr " + night + " 58\nsleep " + night + " 200 120 10\n";
        // Downloaded and expected CRC are the same value, and the log goes in as Base64.
        JSONObject file = new JSONObject().put("filename", "log1").put("downloaded_CRC", 7).put("expected_CRC", 7)
                .put("file_contents_64", Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8)));
        FileOffloader.getInstance(context).offload(context, new JSONObject().put("files", new JSONArray().put(file)),
                RootUrl.getInstance().getUrlFromMap("post_generic_file"), ignored);
        // Runs both uploads before the main screen opens, so the server holds the data when the
        // chart asks for it.
        StartedRequests.run();

        BriratecMainActivity activity = MainScreen.open(context);
        activity.switchToFragment(BriratecMainActivity.FragmentType.CHART, ChartFragment.getBundleForChart(ChartActivityType.STEP));
        downloadPage();
        assertTrue(last(), last().startsWith("file:///") && last().endsWith("webcharts.html"));

        pageFinished(activity);
        // Loading the page starts the chart's data requests, which are run here before the scripts
        // are read.
        StartedRequests.run();
        JSONObject shown = dayShown(threeDaysAgo);
        assertEquals(1500, shown.getInt("steps"));
        assertEquals(15.0, shown.getDouble("minutes"), 1e-9);
        assertTrue(script("var sleepData = ").contains("\"totalMinutes\":330"));
        assertTrue(script("var heartRateData = ").contains("\"value\":58"));
        assertTrue(script("Briratec.loadSections(").contains("\"Steps\""));

        activity.findViewById(R.id.calendarButton).performClick();
        // The calendar button opens the chart's popup menu, taken as the latest popup window.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.week).performClick();
        // Picking Week sends the page setCurrentView("weekly"), and Day sends "daily".
        assertTrue(last().contains("setCurrentView(\"weekly\")"));
        activity.findViewById(R.id.calendarButton).performClick();
        menu.getContentView().findViewById(R.id.day).performClick();
        assertTrue(last().contains("setCurrentView(\"daily\")"));

        // Opened again with the server gone, the chart draws what it kept today.
        BackendStandIn.stop();
        // Going back and idling closes the chart, so switching again builds a new one.
        activity.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        activity.switchToFragment(BriratecMainActivity.FragmentType.CHART, ChartFragment.getBundleForChart(ChartActivityType.STEP));
        // Cleared after the switch, so the script read below is one the new chart sent, drawn from
        // what was cached today.
        RecordingWebView.loaded.clear();
        shadowOf(Looper.getMainLooper()).idle();
        pageFinished(activity);
        assertEquals(1500, dayShown(threeDaysAgo).getInt("steps"));
    }

    @Test
    public void aFailedFirstDownloadOfThePageClosesTheLoadingDialog() throws Exception {
        SignedInUser.signUp(context);
        BriratecMainActivity activity = MainScreen.open(context);
        // The backend is stopped after the main screen opens but before the chart starts, so the
        // page download fails.
        BackendStandIn.stop();
        activity.switchToFragment(BriratecMainActivity.FragmentType.CHART, ChartFragment.getBundleForChart(ChartActivityType.STEP));
        downloadPage();
        // The loading dialog shown for the download is no longer showing after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The chart's web view reports the page loaded. */
    private static void pageFinished(BriratecMainActivity activity) {
        WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentByTag(ChartFragment.FRAGMENT_TAG)
                .getView().findViewById(R.id.tipsWebview);
        // Fires the web view client's onPageFinished with the page URL the shadow last loaded, as
        // if the page finished loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    /** Runs the page download ChartFragment started, as DownloadService does it. */
    private void downloadPage() throws Exception {
        // Idling lets the fragment start DownloadService, so its intent is among the started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(DownloadService.class.getName()))
                .findFirst().get();
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        // onHandleIntent is protected, so it is called through reflection and runs on the test
        // thread.
        Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling again delivers the download's result to the chart on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last() {
        // The most recent load; fails with an index error if nothing was recorded.
        return RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
    }

    /** The last script the page got that starts so. */
    private static String script(String start) {
        String found = null;
        for (String url : RecordingWebView.loaded) {
            if (url.startsWith("javascript:" + start)) {
                // Keeps the last match, since the chart may send the same variable more than once
                // and the newest copy is the one shown.
                found = url;
            }
        }
        assertTrue("no script " + start + " in " + RecordingWebView.loaded, found != null);
        return found;
    }

    private static JSONObject dayShown(String date) throws Exception {
        String script = script("var activityData = ");
        // Strips the "javascript:" prefix with the variable and cuts at the first ";\n" to leave
        // the JSON day list.
        JSONArray days = new JSONArray(script.substring("javascript:var activityData = ".length(), script.indexOf(";\n")));
        for (int i = 0; i < days.length(); i++) {
            if (days.getJSONObject(i).getString("date").equals(date)) {
                return days.getJSONObject(i);
            }
        }
        // Fails with the date and the whole list so a missing day is easy to see.
        throw new AssertionError(date + " not in " + days);
    }
}
