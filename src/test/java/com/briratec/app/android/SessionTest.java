/*
 * Tests sessions by signing up through the sign-in screen's registration callback, then reading
 * the stored user and its token from the user preferences. Sign-in and expiry cases differ from
 * the sign-up session by token, so a new session is told apart from an old one. Expiry is driven
 * either by BackendStandIn.expireSessions or by 400 answers sent straight to result receivers.
 * Those answers lead to a relogin request or to the stored user being dropped, and the run counts
 * of StartedRequests show how many requests followed. sessionIsValid reads the outcome through
 * ConfirmUserUtil's two callbacks.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.util.ConfirmUserUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.IntentParams;
import com.rest.StartedRequests;
import com.rest.StriivRestService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing up, signing in and keeping a session, through the sign-in screen and the app's REST
 * client against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences the screen stores the signed-in user in, and every helper
     * reads them.
     */
    private final SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);

    @Before
    public void setUp() {
        BackendStandIn.start();
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void signInStoresANewSession() {
        // Sign-in must store a token different from the sign-up one, and the wait below uses that
        // to tell the new session apart.
        String firstToken = signUp("ann@example.invalid", "secret1");

        RegistrationSignInActivity screen = openSignInScreen();
        screen.onSignInPressed("ann@example.invalid", "secret1");
        StartedRequests.run();
        User signedIn = awaitStoredUserWithTokenOtherThan(firstToken);
        assertEquals("ann@example.invalid", signedIn.getUsername());
        assertTrue(signedIn.getBriratecUserId() > 0);
        assertTrue(sessionIsValid());
    }

    @Test
    public void expiredSessionSignsInAgainAndRejectedSessionSignsOut() {
        String firstToken = signUp("bob@example.invalid", "secret2");
        // Collects the codes of valid results, so it counts only requests that finally succeed.
        final List<Integer> codes = new ArrayList<Integer>();
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        };

        // 400 with code 1500: signed in again, then the request is sent again and succeeds
        BackendStandIn.expireSessions();
        APIAccessUtil.logOut(context, storedUser(), "", receiver);
        // The three requests are the logout answered 400 with code 1500, the relogin, and the
        // repeated logout.
        assertEquals(3, StartedRequests.run());
        assertEquals(1, codes.size());
        assertEquals(200, (int) codes.get(0));
        // The relogin stored a new token for the same user.
        assertNotEquals(firstToken, storedUser().getUserAccessToken());

        // 400 with code 1600 for the session just logged out: the stored user is dropped
        APIAccessUtil.logOut(context, storedUser(), "", receiver);
        StartedRequests.run();
        // Still one code: the second logout delivered no valid result, and the user was dropped.
        assertEquals(1, codes.size());
        assertFalse(sessionIsValid());
    }

    @Test
    public void aReloginWhoseOwnSessionExpiredSignsOutAndTheNextSessionCanReloginAgain() {
        signUp("cy@example.invalid", "secret3");
        User user = storedUser();
        ExtendedResultReceiver receiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
            }
        };
        // A profile request carrying the receiver, which the expired answer below refers back to.
        Intent profileRequest = StriivRestService.buildGetIntent(new IntentParams.Builder(context,
                RootUrl.getInstance().getUrlFromMap(RootUrlConstants.GET_PROFILE), receiver).cls(StriivRestService.class).build());
        // The expired answer makes the receiver start a relogin service flagged appAuthRequest,
        // and the idle runs that handling.
        receiver.send(400, expired(profileRequest));
        shadowOf(Looper.getMainLooper()).idle();
        Intent relogin = startedRelogin();
        ((ResultReceiver) relogin.getParcelableExtra("resultReceiver")).send(400, expired(relogin));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SharedPreferencesUtil.getUserFromSharedPref(prefs));

        // signed in again, an expired session signs in again
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(prefs, user);
        receiver.send(400, expired(profileRequest));
        shadowOf(Looper.getMainLooper()).idle();
        // The relogin intent found among the started services is started here so that it is one of
        // the two requests the run counts.
        context.startService(startedRelogin());
        // the relogin, then the request again
        assertEquals(2, StartedRequests.run());
        assertTrue(sessionIsValid());
    }

    /** A 400 answer with the expired-session code (1500) to that request, its body as BaseRestService keeps it. */
    private static Bundle expired(Intent request) {
        Bundle answer = new Bundle();
        answer.putParcelable("originalIntent", request);
        answer.putString("string", "{\"code\": 1500}");
        return answer;
    }

    /** The relogin request the app started, if any. */
    private Intent startedRelogin() {
        Intent relogin = null;
        Intent started;
        // Each call takes one started service off the recorded list, so the loop drains it and
        // keeps only the last relogin, and the next call sees only newer starts; null means no
        // relogin was started.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getBooleanExtra("appAuthRequest", false)) {
                relogin = started;
            }
        }
        return relogin;
    }

    /** Registers through the sign-in screen; returns the stored session's token. */
    private String signUp(String username, String password) {
        RegistrationSignInActivity screen = openSignInScreen();
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        user.setFirstName("Test");
        user.setLastName("User");
        // The screen's registration callback is called directly with a body from
        // HttpRequestUtil.constructUser, which skips the form and its checks.
        screen.onRegistrationEntryComplete(user, HttpRequestUtil.constructUser(username, password, screen));
        StartedRequests.run();
        // Passing null accepts any stored token, since no token equals null.
        return awaitStoredUserWithTokenOtherThan(null).getUserAccessToken();
    }

    /** Opens the sign-in screen, which loads the URL map from the server first. */
    private RegistrationSignInActivity openSignInScreen() {
        RegistrationSignInActivity screen = Robolectric.buildActivity(RegistrationSignInActivity.class).setup().get();
        StartedRequests.run();
        return screen;
    }

    /** The screen saves the user on a background task; waits for it. */
    private User awaitStoredUserWithTokenOtherThan(String token) {
        // Polls for up to 10 seconds, idling and then sleeping 10 ms each time, because the save
        // runs on another thread.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            User user = SharedPreferencesUtil.getUserFromSharedPref(prefs);
            // A stored user counts only once it has a token and that token differs from the given
            // one.
            if (user != null && user.getUserAccessToken() != null && !user.getUserAccessToken().equals(token)) {
                return user;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no new session was stored");
    }

    private User storedUser() {
        User user = SharedPreferencesUtil.getUserFromSharedPref(prefs);
        assertNotNull(user);
        return user;
    }

    private boolean sessionIsValid() {
        // The one-element array lets the anonymous callbacks set the result. It is read as soon as
        // the call returns and stays false if neither callback has run.
        final boolean[] valid = new boolean[1];
        ConfirmUserUtil.checkValidUserAndSession(context, null, prefs, new Runnable() {
            @Override
            public void run() {
                valid[0] = true;
            }
        }, new Runnable() {
            @Override
            public void run() {
                valid[0] = false;
            }
        });
        return valid[0];
    }
}
