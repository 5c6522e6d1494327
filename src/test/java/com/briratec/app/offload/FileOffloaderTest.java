/*
 * Tests FileOffloader's timed loop and the service requests its helpers start. A ContextWrapper
 * that is also the offload listener counts beginOffload calls and records each whitelist.
 * Robolectric's main looper is advanced by hand so each delayed check fires without real waiting.
 * The other tests take the Intent a request starts, then either answer it through its
 * ResultReceiver or read its method, URL, body and user id.
 */
package com.briratec.app.offload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOffloaderTest {

    /** Stands in for the background service, which is the offload listener. */
    private static class ListeningContext extends ContextWrapper implements FileOffloader.FileOffloadListener {
        /**
         * Compared after each interval to see how many offloads the loop has begun.
         */
        int offloads;
        /**
         * One entry per setWhiteList call, in order and nulls included, so each failed answer is
         * visible.
         */
        final List<String[]> whitelists = new ArrayList<String[]>();

        ListeningContext(Application base) {
            super(base);
        }

        @Override
        public void beginOffload() {
            offloads++;
        }

        @Override
        public void setWhiteList(String[] whitelist) {
            whitelists.add(whitelist);
        }
    }

    /**
     * Runs every main-looper task due within the given milliseconds, which is how the loop's
     * delayed checks fire.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loopStartsOneOffloadAtATimeWhenOneIsNeeded() {
        ListeningContext service = new ListeningContext(RuntimeEnvironment.getApplication());
        FileOffloader offloader = FileOffloader.getInstance(service);
        // Stops any loop already running on the instance so the counts below start from zero.
        offloader.endOffloadLoop();

        offloader.setNeedsOffload();
        offloader.beginOffloadLoop();
        // The second begin schedules no extra check: one interval later only a single offload has
        // started.
        offloader.beginOffloadLoop();
        // One millisecond short of the interval nothing has run; the last millisecond triggers the
        // first check.
        advance(FileOffloader.OFFLOAD_CHECK_INTERVAL - 1);
        assertEquals(0, service.offloads);
        advance(1);
        assertEquals(1, service.offloads);

        // nothing new to offload, then new files while the first offload still runs
        advance(FileOffloader.OFFLOAD_CHECK_INTERVAL);
        offloader.setNeedsOffload();
        advance(FileOffloader.OFFLOAD_CHECK_INTERVAL);
        // Still 1: the flag was set again, but the first offload was never marked complete, so no
        // second one begins.
        assertEquals(1, service.offloads);

        offloader.markOffloadComplete();
        advance(FileOffloader.OFFLOAD_CHECK_INTERVAL);
        // Once the first is marked complete, the pending flag is acted on at the next check,
        // giving 2.
        assertEquals(2, service.offloads);

        offloader.markOffloadComplete();
        offloader.setNeedsOffload();
        // After endOffloadLoop, three intervals pass with the flag set and still nothing starts.
        offloader.endOffloadLoop();
        advance(3 * FileOffloader.OFFLOAD_CHECK_INTERVAL);
        assertEquals(2, service.offloads);
    }

    @Test
    public void whitelistReachesTheListenerAndFailuresGiveNull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListeningContext service = new ListeningContext(app);
        User user = new User();
        user.setBriratecUserId(7);

        // A whitelist array, a 200 without a whitelist key, and a 500 with no body; only the first
        // yields a list, the others null.
        String[] answers = {"{\"whitelist\":[\"sleep.log\",\"hr.dat\"]}", "{\"files\":[]}", null};
        int[] codes = {200, 200, 500};
        for (int i = 0; i < answers.length; i++) {
            // service is both the context the request starts from and the listener for its result.
            new Whitelist().getWhitelist(service, user, service);
            Intent request = shadowOf(app).getNextStartedService();
            assertEquals("GET", request.getStringExtra("method"));
            assertEquals(7, request.getLongExtra("userId", 0));
            Bundle result = new Bundle();
            result.putString("string", answers[i]);
            ((ResultReceiver) request.getParcelableExtra("resultReceiver")).send(codes[i], result);
            // Runs the posted delivery so setWhiteList is called before the next round starts a
            // request.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, service.whitelists.size());
        assertArrayEquals(new String[] {"sleep.log", "hr.dat"}, service.whitelists.get(0));
        assertNull(service.whitelists.get(1));
        assertNull(service.whitelists.get(2));
    }

    @Test
    public void filesArePostedAsTheStoredUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setBriratecUserId(9);
        SharedPreferencesUtil.putUserIntoSharedPref(SharedPreferencesUtil.getUserPrefs(app), user);
        JSONObject files = new JSONObject().put("device_id", "SH03-1");
        // No user is passed, so the userId of 9 on the request shows it is read from the user
        // stored in preferences.
        FileOffloader.getInstance(app).offload(app, files, "http://127.0.0.1:1/files", null);

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("POST", request.getStringExtra("method"));
        assertEquals("http://127.0.0.1:1/files", request.getStringExtra("serviceUrl"));
        assertEquals(files.toString(), request.getStringExtra("requestBody"));
        assertEquals(9, request.getLongExtra("userId", 0));
    }
}
