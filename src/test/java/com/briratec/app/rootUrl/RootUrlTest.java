package com.briratec.app.rootUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.briratec.app.model.User;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootUrlTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<JSONObject> answers = new ArrayList<JSONObject>();
    /**
     * Appends each map it receives, or null, so answers shows both the number of calls and their
     * data.
     */
    private final RootUrl.UrlMapReceivedListener listener = new RootUrl.UrlMapReceivedListener() {
        @Override
        public void onMapReceivedFromServer(Context c, JSONObject jsonData) {
            answers.add(jsonData);
        }
    };

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void loadsTheMapFromTheServer() {
        String base = BackendStandIn.start();
        RootUrl.getInstance().getRootUrlMapFromServer(context, new User(), true, 3, listener);
        assertEquals(1, StartedRequests.run());

        assertEquals(1, answers.size());
        assertEquals(base + "/api/post_login_auth", RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_LOGIN_AUTH));
        assertEquals(base + "/api/get_EM_status", RootUrl.getInstance().getUrlFromMap(RootUrlConstants.GET_EM_STATUS));
    }

    @Test
    public void retriesUntilTheServerAnswers() {
        BackendStandIn.start();
        // Started and stopped at once, so the first request finds no server and fails.
        BackendStandIn.stop();
        RootUrl.getInstance().getRootUrlMapFromServer(context, new User(), true, 3, listener);
        assertEquals(1, StartedRequests.run());
        assertTrue(answers.isEmpty());

        String base = BackendStandIn.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, StartedRequests.run());
        assertEquals(1, answers.size());
        assertEquals(base + "/api/post_logout", RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_LOGOUT));
    }

    @Test
    public void reportsNullAfterTheLastTry() {
        BackendStandIn.start();
        BackendStandIn.stop();
        RootUrl.getInstance().getRootUrlMapFromServer(context, new User(), true, 3, listener);
        int requests = StartedRequests.run();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            requests += StartedRequests.run();
        }

        // Three tries in all, matching the 3 passed, and then one null answer, not one per
        // failure.
        assertEquals(3, requests);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
