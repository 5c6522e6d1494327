/*
 * Drives the registration, sign-in, agreements and password-recovery screens by clicking views,
 * typing into fields and answering dialogs and the Facebook login result. A refused form shows a
 * dialog message and sends no request, which assertRefused checks through the dialog and a run
 * count of zero. An accepted sign-up or Facebook sign-in saves the user on a background task and
 * then starts BriratecMainActivity, which awaitHomeScreen waits for before it reads the stored
 * user. Helpers idle the main looper after each click and run the started requests after each step
 * that sends one.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.agreements.AgreementsActivity;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.android.fragments.FacebookRegistrationFragment;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.facebook.login.LoginManager;
import com.rest.StartedRequests;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sign-in screens driven as a user would, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSignInActivityTest {

    @Before
    public void setUp() {
        // Each test's requests go to BackendStandIn, which is started before every test and
        // stopped after it.
        BackendStandIn.start();
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    /**
     * The submit button refuses on one problem at a time, in this order: email, password, gender,
     * age under 13, and then missing measures. Each fix moves the form on to the next refusal.
     */
    @Test
    public void signsUpByEmailOnceEveryFieldPassesThenRefusesAWrongPassword() {
        RegistrationSignInActivity screen = open();
        click(screen, R.id.buttonLoginSignup);
        type(screen, R.id.firstName, "Cleo");
        type(screen, R.id.lastName, "Park");
        type(screen, R.id.email, "cleo@");
        type(screen, R.id.password, "secret7");
        assertRefused(screen, R.id.submit_button, R.string.LOGIN_ERROR_EMAIL_INVALID);
        type(screen, R.id.email, "cleo@example.invalid");
        type(screen, R.id.password, "short");
        assertRefused(screen, R.id.submit_button, R.string.LOGIN_ERROR_PASSWORD_INVALID);
        type(screen, R.id.password, "secret7");
        assertRefused(screen, R.id.submit_button, R.string.LOGIN_ERROR_SELECT_GENDER);
        click(screen, R.id.radioFemale);
        DatePicker birthday = (DatePicker) screen.findViewById(R.id.datePicker);
        // January 1 of the year 12 years back gives a user who is 12 on every day of this year, so
        // the age check refuses.
        birthday.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 12, 0, 1);
        assertRefused(screen, R.id.submit_button, R.string.LOGIN_ERROR_BELOW_13_AGES);
        // DatePicker months count from zero, so month 6 is July and the stored birthday reads
        // "1990-07-04".
        birthday.updateDate(1990, 6, 4);
        // Gender and age now pass, and the height and weight still missing lead to the
        // invalid-data message.
        assertRefused(screen, R.id.submit_button, R.string.LOGIN_ERROR_INVALID_DATA);
        enterMeasure(screen, R.id.height_display, "170");
        enterMeasure(screen, R.id.weight_display, "60");
        click(screen, R.id.submit_button);
        // Only now is a registration request started, and the run sends it.
        StartedRequests.run();

        User user = awaitHomeScreen(screen);
        assertTrue(user.getBriratecUserId() > 0);
        assertEquals("cleo@example.invalid", user.getUsername());
        assertEquals("1990-07-04", user.getProfile().getBirthday());
        // The tolerance of 0.01 allows for height being stored as a floating-point value.
        assertEquals(170, user.getProfile().getHeight(), 0.01);

        // A fresh screen signs in with "secret8" against the registered "secret7", and the refusal
        // arrives only after the request runs.
        screen = open();
        click(screen, R.id.buttonLoginEmail);
        type(screen, R.id.email_field, "cleo@example.invalid");
        type(screen, R.id.password_field, "secret8");
        click(screen, R.id.signin_button);
        StartedRequests.run();
        assertEquals(screen.getString(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD), latestDialogMessage());
    }

    @Test
    public void facebookSignInNeedsTheBirthdayThenAsksANewAccountForItsMeasures() throws Exception {
        RegistrationSignInActivity screen = open();
        JSONObject me = new JSONObject().put("email", "dana@example.invalid").put("first_name", "Dana")
                .put("last_name", "Lee").put("birthday", "07/04/1990").put("gender", "female");

        click(screen, R.id.buttonLoginFacebook);
        // The first result, built with the extra "user_birthday" argument, ends at the
        // missing-birthday-permission dialog.
        answerFacebookLogin(screen, LoginManager.newLoginResultData("token1", "fb-77", me, "user_birthday"));
        assertEquals(screen.getString(R.string.missing_birthday_permission), latestDialogMessage());
        // A run count of zero shows that this refusal happens before any request.
        assertEquals(0, StartedRequests.run());

        click(screen, R.id.buttonLoginFacebook);
        // The second result, built without that argument, goes to the server.
        answerFacebookLogin(screen, LoginManager.newLoginResultData("token2", "fb-77", me));
        StartedRequests.run();
        // The server treats this Facebook id as a new account, so the screen shows
        // FacebookRegistrationFragment to ask for height and weight.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.registration_content_frame)
                instanceof FacebookRegistrationFragment);
        enterMeasure(screen, R.id.height_display, "165");
        enterMeasure(screen, R.id.weight_display, "55");
        click(screen, R.id.done);
        StartedRequests.run();

        User user = awaitHomeScreen(screen);
        assertEquals("fb-77", user.getFacebookId());
        // The birthday "07/04/1990" is read month first, so it is stored as "1990-07-04".
        assertEquals("1990-07-04", user.getProfile().getBirthday());
        assertEquals(165, user.getProfile().getHeight(), 0.01);
    }

    @Test
    public void aFacebookReplyThatComesAfterTheScreenWasLeftStillAsksForTheMeasures() throws Exception {
        // This test builds the controller itself, unlike open, so it can pause and stop the
        // screen.
        ActivityController<RegistrationSignInActivity> controller = Robolectric.buildActivity(RegistrationSignInActivity.class).setup();
        StartedRequests.run();
        RegistrationSignInActivity screen = controller.get();
        JSONObject me = new JSONObject().put("email", "eve@example.invalid").put("first_name", "Eve")
                .put("last_name", "Ng").put("birthday", "01/02/1985");
        click(screen, R.id.buttonLoginFacebook);
        answerFacebookLogin(screen, LoginManager.newLoginResultData("token3", "fb-78", me));
        // the user switches away before the server answers
        controller.pause().saveInstanceState(new Bundle()).stop();
        StartedRequests.run();
        // After the restart, the answer received while stopped still shows the measures fragment.
        controller.start().resume();
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.registration_content_frame)
                instanceof FacebookRegistrationFragment);
    }

    @Test
    public void agreementsShowTheLinkedPageOrTermsThenPolicyBeforeAcceptanceIsKept() {
        RegistrationSignInActivity screen = open();
        click(screen, R.id.buttonLoginSignup);
        click(screen, R.id.privacy_policy);
        // The intent started by the privacy link opens the agreements screen on one page, with the
        // decline button hidden.
        AgreementsActivity linked = Robolectric.buildActivity(AgreementsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(screen.getString(R.string.privacy_policy_url), loadedUrl(linked));
        assertEquals(View.GONE, linked.findViewById(R.id.declineButton).getVisibility());

        // Built without an intent, the screen shows the terms first, and each accept moves to the
        // next page. After the last accept it keeps the flag and starts BriratecMainActivity.
        AgreementsActivity firstRun = Robolectric.buildActivity(AgreementsActivity.class).setup().get();
        assertEquals(screen.getString(R.string.terms_of_service_url), loadedUrl(firstRun));
        click(firstRun, R.id.acceptButton);
        assertEquals(screen.getString(R.string.privacy_policy_url), loadedUrl(firstRun));
        click(firstRun, R.id.acceptButton);
        assertTrue(firstRun.getSharedPreferences(AgreementsActivity.AGREEMENTS_ACCEPTED, Activity.MODE_PRIVATE)
                .getBoolean(AgreementsActivity.AGREEMENTS_ACCEPTED, false));
        assertEquals(BriratecMainActivity.class.getName(), shadowOf(firstRun).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordLinkOpensTheRecoveryPageWhichAnswersForKnownUnknownAndEmptyAddresses() throws Exception {
        String known = SignedInUser.signUp(RuntimeEnvironment.getApplication()).getUsername();
        RegistrationSignInActivity screen = open();
        click(screen, R.id.buttonLoginEmail);
        TextView link = (TextView) screen.findViewById(R.id.forgot_password);
        // The link text carries a URLSpan, and the first span's URL is the recovery page.
        String url = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL();
        // The pattern accepts the loopback address with any port, then the recovery path, then an
        // ab_id of word characters or hyphens followed by any number of '=' signs.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/api/url_recover_password/\\?ab_id=[\\w-]+=*"));

        // A GET with no form returns the page with its email field.
        assertTrue(page(url, null).contains("<input type=\"email\" name=\"email\">"));
        // Posting a known address gives 200, an unknown one 404, and an empty one 400.
        assertTrue(page(url, "email=" + URLEncoder.encode(known, "UTF-8")).startsWith("200 "));
        assertTrue(page(url, "email=nobody%40example.invalid").startsWith("404 "));
        assertTrue(page(url, "email=").startsWith("400 "));
    }

    /** The status and page the browser shows for the address, after posting the form when there is one. */
    private static String page(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // With output enabled and no method set, HttpURLConnection sends the form as a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above, getInputStream throws, so the body comes from the error
        // stream instead.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The status comes first with a space, so callers check the result with startsWith("200
        // ").
        return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String loadedUrl(Activity screen) {
        // The URL comes from the shadow of the web_view, which records the last URL loaded.
        return shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Opens the screen, which loads the URL map from the server first. */
    private static RegistrationSignInActivity open() {
        RegistrationSignInActivity screen = Robolectric.buildActivity(RegistrationSignInActivity.class).setup().get();
        // The run must follow setup, so that the URL map is in place before any later click sends
        // a request.
        StartedRequests.run();
        return screen;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The idle runs work posted by the click, such as showing a dialog, before the caller
        // checks anything.
        idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void assertRefused(Activity screen, int buttonId, int messageId) {
        click(screen, buttonId);
        assertEquals(screen.getString(messageId), latestDialogMessage());
        // A count of zero shows that the refusal happened on the screen and no request was
        // started.
        assertEquals(0, StartedRequests.run());
    }

    /** Taps a measure and enters the value in its input dialog (metric, the form's first units). */
    private static void enterMeasure(Activity screen, int displayId, String value) {
        click(screen, displayId);
        // The tap on the measure opens the most recent dialog, and its text field and positive
        // button carry the value in.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.text)).setText(value);
        input.findViewById(R.id.positive_button).performClick();
        idle();
    }

    /** Completes the Facebook login screen the app started. */
    private static void answerFacebookLogin(Activity screen, Intent result) {
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        // The request code shows that the started activity is the Facebook login screen.
        assertEquals(LoginManager.REQUEST_CODE, login.requestCode);
        // Returning RESULT_OK with the prepared data runs the screen's result handling, and the
        // idle then runs anything that handling posts.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, result);
        idle();
    }

    private static String latestDialogMessage() {
        // The message is read from the R.id.message view of the most recent dialog, so each check
        // sees the dialog from its own step.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /**
     * The screen saves the user on a background task, then starts the home screen and closes;
     * waits for that and returns the saved user.
     */
    private static User awaitHomeScreen(Activity screen) {
        // The save runs on another thread, so idling alone is not enough. The loop alternates an
        // idle with a 10 ms sleep for up to 10 seconds, and fails if the screen has not finished
        // by then.
        long deadline = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the screen did not close");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // the most recently started activity
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(BriratecMainActivity.class.getName(), home.getComponent().getClassName());
        // The user comes from the same preferences the screen saved it to.
        User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(screen));
        assertNotNull(user);
        return user;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
