/*
 * Tests that heart rate samples uploaded to the server come back when the app starts. A log of two
 * samples goes up through FileOffloader, the heartrate feature is switched on, and the main screen
 * opens. The test then finds the home tile in the view tree and checks the value it shows and the
 * stored last-updated time. The feature switches are reset and the backend stopped after each
 * test.
 */
package com.briratec.app.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.charts.MainScreen;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.tiles.HeartrateTile;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Heart rate: the samples the device's files carried to the server come back when the app starts,
 * and the home tile shows the newest one.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateRetrieverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        EnabledFeaturesUtil.Feature.disableAllFeatures();
        BackendStandIn.stop();
    }

    @Test
    public void newestUploadedSampleIsFetchedAtStartAndShownOnTheTile() throws Exception {
        SignedInUser.signUp(context);
        // Epoch seconds, the unit the log lines use.
        long now = System.currentTimeMillis() / 1000;
        // Each line is "hr <epoch seconds> <bpm>": 64 a minute ago and 58 an hour ago.
        String log = "hr " + (now - 60) + " 64\nhr " + (now - 3600) + " 58\n";
        // Both CRC fields hold the same value, and the log is sent as Base64 of its UTF-8 bytes.
        JSONObject file = new JSONObject().put("filename", "hr1").put("downloaded_CRC", 3).put("expected_CRC", 3)
                .put("file_contents_64", Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8)));
        FileOffloader.getInstance(context).offload(context, new JSONObject().put("files", new JSONArray().put(file)),
                RootUrl.getInstance().getUrlFromMap("post_generic_file"), new ResultReceiver(null));
        StartedRequests.run();
        // Switched on after the upload and before the screen opens, so the tile is there to be
        // found.
        EnabledFeaturesUtil.Feature.enableFeature("heartrate");

        View screen = MainScreen.open(context).getWindow().getDecorView();

        HeartrateTile tile = find(screen);
        assertEquals("64", ((TextView) tile.findViewById(R.id.main_text)).getText().toString());
        // The preference holds milliseconds: the newest sample's second count times 1000.
        assertEquals((now - 60) * 1000, SharedPreferencesUtil.getHeartRateLastUpdated(SharedPreferencesUtil.getUserPrefs(context)));
    }

    /**
     * Depth-first search in child order; returns the first tile found, or null if there is none.
     */
    private static HeartrateTile find(View view) {
        if (view instanceof HeartrateTile) {
            return (HeartrateTile) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HeartrateTile tile = find(((ViewGroup) view).getChildAt(i));
                if (tile != null) {
                    return tile;
                }
            }
        }
        return null;
    }
}
