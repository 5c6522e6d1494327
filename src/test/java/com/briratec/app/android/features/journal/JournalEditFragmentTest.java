/*
 * Covers the pain journal from the edit screen to the home tile, with BackendStandIn answering
 * requests. The test signs up, opens the main screen, enables the pain journal and opens the
 * CHART_JOURNAL_EDIT fragment twice. With an empty bundle the value reads "--", one key press
 * right raises the seekbar by its key step, and saving shows that value on the JournalTile. With a
 * bundle holding the saved log's timestamp, the editor starts from that value, and one press left
 * followed by save drops the tile to 0. Every step runs StartedRequests and idles the main looper
 * so requests and posted UI work finish before the checks.
 */
package com.briratec.app.android.features.journal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.MainScreen;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The journal on the main screen: today's log written on the edit screen shows on the home tile,
 * and editing the log the chart had selected replaces it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalEditFragmentTest {

    /**
     * The Robolectric application context, used for sign-up, the main screen and preferences
     * alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Enabled features are global, so they are cleared for the tests that follow.
        EnabledFeaturesUtil.Feature.disableAllFeatures();
        BackendStandIn.stop();
    }

    @Test
    public void todaysLogShowsOnTheTileAndEditingTheSelectedLogReplacesIt() throws Exception {
        SignedInUser.signUp(context);
        BriratecMainActivity activity = MainScreen.open(context);
        EnabledFeaturesUtil.Feature.enableFeature("pain journal");

        // Nothing logged today yet; one step up and save.
        View screen = openEditor(activity, new Bundle());
        TextView value = (TextView) screen.findViewById(R.id.value);
        SeekBar scale = (SeekBar) screen.findViewById(R.id.progress);
        assertEquals("--", value.getText().toString());
        // Uses the seekbar's own key step rather than a fixed number, so the expected text follows
        // whatever increment the layout sets.
        int step = scale.getKeyProgressIncrement();
        scale.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(String.valueOf(step), value.getText().toString());
        save(screen);
        assertEquals(String.valueOf(step), painTileValue(activity));

        // The chart hands over the log it had selected; it is lowered, not logged a second time.
        JSONObject logged = new JSONObject(SharedPreferencesUtil.getUserPrefs(context).getString("pain", null));
        Bundle selected = new Bundle();
        selected.putString(JournalEditFragment.ARG_JOURNAL_ENTRIES,
                new JSONObject().put("timestamp", logged.getLong("timestamp")).put("pain", step).toString());
        screen = openEditor(activity, selected);
        scale = (SeekBar) screen.findViewById(R.id.progress);
        assertEquals(step, scale.getProgress());
        scale.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        save(screen);
        // One step down from one step leaves 0, and the tile shows the replaced value rather than
        // a second log.
        assertEquals("0", painTileValue(activity));
    }

    private static View openEditor(BriratecMainActivity activity, Bundle bundle) {
        activity.switchToFragment(BriratecMainActivity.FragmentType.CHART_JOURNAL_EDIT, bundle);
        // Idles first so the fragment transaction commits and its requests are queued, then runs
        // them, then looks the fragment up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        StartedRequests.run();
        return activity.getSupportFragmentManager()
                .findFragmentByTag(BriratecMainActivity.FragmentType.CHART_JOURNAL_EDIT.getTag()).getView();
    }

    /** Saves, which posts the log and goes back to the home tiles. */
    private static void save(View screen) {
        screen.findViewById(R.id.save).performClick();
        // Runs the save request first, then idles so the response handling and the return to the
        // home tiles finish before the tile is read.
        StartedRequests.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String painTileValue(BriratecMainActivity activity) {
        // Searches the whole window, since the tile sits somewhere inside the home screen layout.
        JournalTile tile = find(activity.getWindow().getDecorView());
        return ((TextView) tile.findViewById(R.id.value)).getText().toString();
    }

    /**
     * Depth-first search that returns the first JournalTile it finds, or null when there is none.
     */
    private static JournalTile find(View view) {
        if (view instanceof JournalTile) {
            return (JournalTile) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                JournalTile tile = find(((ViewGroup) view).getChildAt(i));
                if (tile != null) {
                    return tile;
                }
            }
        }
        return null;
    }
}
