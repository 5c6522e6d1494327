/*
 * Tests JournalManager both against BackendStandIn and on its own. The first test edits today's
 * pain log through a ResultReceiver, runs the started requests, and expects code 200, the value 6
 * for pain listeners, and a second manager that answers fetchTodayData at once from the stored
 * value. The second test overrides startService to capture intents instead of starting a service.
 * It then checks the bounds of isToday, that a stored value from before today comes back as
 * NO_DATA and is removed, and the URL of the chart request.
 */
package com.briratec.app.android.features.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The journal: editing a log through the backend stand-in, and the rules of what counts as today.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void editedLogOfTodayIsPostedAndComesBackAsTodaysValue() throws Exception {
        User user = SignedInUser.signUp(context);
        JournalManager manager = new JournalManager();
        List<Integer> values = listen(manager, JournalType.PAIN);
        final List<Integer> codes = new ArrayList<Integer>();
        // In seconds, because LogEntry timestamps and isToday work in Unix seconds.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // A ResultReceiver with a null handler runs onReceiveResult directly on the thread that
        // sends the result.
        manager.editLog(context, user, new LogEntry(JournalType.PAIN, now, 6), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        });
        StartedRequests.run();

        assertEquals(List.of(200), codes);
        assertEquals(List.of(6), values);
        // a new manager (a new tile) answers from the stored value at once
        JournalManager next = new JournalManager();
        List<Integer> nextValues = listen(next, JournalType.PAIN);
        // No requests are run after this call, so the value can only come from what the edit
        // stored.
        next.fetchTodayData(context, user, JournalType.PAIN);
        assertEquals(List.of(6), nextValues);
    }

    @Test
    public void todayIsStrictlyInsideTheDayAndTheChartAsksForThreeMonths() {
        final List<Intent> started = new ArrayList<Intent>();
        JournalManager manager = new JournalManager() {
            @Override
            void startService(Context context, Intent intent) {
                started.add(intent);
            }
        };
        long midnight = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getMidnight().getTime());
        long endOfDay = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getEndOfDay().getTime());
        // Today is the interval (midnight, endOfDay]: midnight itself is out, midnight+1 and
        // endOfDay are in, and endOfDay+1 is out.
        assertFalse(manager.isToday(midnight));
        assertTrue(manager.isToday(midnight + 1));
        assertTrue(manager.isToday(endOfDay));
        assertFalse(manager.isToday(endOfDay + 1));

        // a stored value counts only while it is today's
        SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
        List<Integer> values = listen(manager, JournalType.ANXIETY);
        // The "anxiety" key holds JSON with a timestamp and a value; one minute after midnight is
        // today, so 4 is delivered.
        prefs.edit().putString("anxiety", "{\"timestamp\":" + (midnight + 60) + ",\"value\":4}").commit();
        manager.fetchTodayData(context, new User(), JournalType.ANXIETY);
        // One minute before midnight belongs to yesterday, so the listener gets NO_DATA and the
        // key is removed.
        prefs.edit().putString("anxiety", "{\"timestamp\":" + (midnight - 60) + ",\"value\":5}").commit();
        manager.fetchTodayData(context, new User(), JournalType.ANXIETY);
        assertEquals(List.of(4, JournalManager.NO_DATA), values);
        assertFalse(prefs.contains("anxiety"));

        started.clear();
        // Cleared first so that index 0 is the chart request's intent.
        manager.fetchChartJournalData(context, new User(), null);
        String url = started.get(0).getStringExtra("serviceUrl");
        // The request names all three journal types and covers 90 days ending at the end of today,
        // so startDate is endOfDay minus 7,776,000 seconds.
        assertTrue(url, url.endsWith("?type=pain&type=anxiety&type=sleep_quality&startDate="
                + (endOfDay - TimeUnit.DAYS.toSeconds(90)) + "&endDate=" + endOfDay));
    }

    /**
     * Registers a listener for one type and returns the list it fills, so assertions can read
     * every value delivered, in order.
     */
    private static List<Integer> listen(JournalManager manager, final JournalType type) {
        final List<Integer> values = new ArrayList<Integer>();
        manager.addListener(new TodayJournalListener() {
            @Override
            public JournalType getType() {
                return type;
            }

            @Override
            public void onNewValueAvailable(int value) {
                values.add(value);
            }
        });
        return values;
    }
}
