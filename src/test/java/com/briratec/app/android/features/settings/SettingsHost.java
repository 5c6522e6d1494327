/*
 * Sets up the state that settings and alarm tests need and offers helpers to drive those screens.
 * The constructor runs AsyncTasks inline, signs up a user and pairs the device. It then creates
 * BackgroundService and registers its binder so the activity's bind reaches it, forces a
 * disconnect and reconnect, and launches BriratecMainActivity before letting five seconds pass.
 * The helpers open fragments, find settings rows by title, type into input dialogs, confirm the
 * latest dialog and call the server directly. Time moves only through idle, which alternates
 * running started requests with advancing the main looper.
 */
package com.briratec.app.android.features.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.model.User;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.PeripheralManagerWrapper;
import com.briratec.sdk.StandInDevice;
import com.rest.StartedRequests;

import com.briratec.app.rootUrl.RootUrl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper for the settings and alarm screens: a signed-up user with a paired stand-in device,
 * the real BackgroundService bound to BriratecMainActivity as Android binds it, and the
 * screens' dialogs driven as a user would.
 */
public final class SettingsHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final User user;
    /**
     * The device's name is later stored as the user's pebble id and used to look the peripheral
     * up.
     */
    public final PeripheralManagerWrapper.Device device =
            new PeripheralManagerWrapper.Device("H0123456789ABCDEF012", "00:11:22:33:44:55");
    public final BriratecMainActivity activity;

    public SettingsHost() throws Exception {
        // Runs AsyncTasks synchronously on the calling thread so their results are in place as
        // soon as idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        user = SignedInUser.signUp(app);
        // Pairing comes before the service is created, so the service starts with a connected,
        // registered device.
        pairDevice();
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
        // Makes Robolectric hand this service's binder to any bindService call for
        // BackgroundService, including the activity's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
        // the link drops and comes back, now reported to the service
        PeripheralManager manager = PeripheralManager.getInstance(app);
        // Done once the service exists, so the reconnect is reported to it.
        manager.disconnectAndReconnect(manager.getPeripheral(device.name));
        activity = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        // Five seconds of idle: eleven 500 ms looper steps, each preceded by a request run.
        idle(5);
    }

    /**
     * Pairs the device as the pairing screen leaves it (registered to the user, who knows its id),
     * connected before the service starts.
     */
    private void pairDevice() throws Exception {
        // Clears the PeripheralManager singleton through reflection, so getInstance builds a fresh
        // one for this app without state left from earlier tests.
        Field instance = PeripheralManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PeripheralManager manager = PeripheralManager.getInstance(app);
        // A proxy listener whose every method does nothing and returns null, so callbacks during
        // pairing have a receiver.
        manager.setListener((PeripheralManager.PeripheralManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PeripheralManager.PeripheralManagerListener.class}, (proxy, method, args) -> null));
        StandInDevice.bringInRange(app, device);
        manager.scan();
        idle(2);
        // Found peripherals are keyed by device name.
        Peripheral p = manager.getFoundPeripherals().get(device.name);
        manager.connect(p, true, new BriratecActivityData(0, 0, 0, 0, 0, 0));
        idle(1);
        manager.finishRegistration(p, "device-token");
        idle(1);
        // Adds the device name as the stored user's pebble id and writes the user back at once, as
        // the pairing screen leaves it.
        User stored = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(app));
        stored.setPebbleId(device.name);
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(app), stored);
    }

    /** Lets time pass, running the REST requests the app starts meanwhile. */
    public void idle(int seconds) {
        // Runs seconds*2+1 steps of 500 ms, so idle(1) advances 1.5 s; requests run before each
        // step and once more at the end, so requests started during the last step also complete.
        for (int i = 0; i < seconds * 2 + 1; i++) {
            StartedRequests.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        StartedRequests.run();
    }

    public void open(BriratecMainActivity.FragmentType type, android.os.Bundle args) {
        activity.switchToFragment(type, args);
        idle(1);
    }

    public Fragment content() {
        // The fragment currently shown in content_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The settings row whose title is that string. */
    public View row(int titleId) {
        return row(activity.getString(titleId));
    }

    public View row(String title) {
        // Expects the fragment's root view to be a ViewGroup whose direct children are the rows.
        ViewGroup list = (ViewGroup) content().getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = (TextView) list.getChildAt(i).findViewById(R.id.header_text);
            // contentEquals compares against the header's CharSequence, which may be styled,
            // without converting it to a String.
            if (header != null && title.contentEquals(header.getText())) {
                return list.getChildAt(i);
            }
        }
        // Throws an AssertionError so a missing row fails the test and names the title.
        throw new AssertionError("no row " + title);
    }

    public static String value(View row) {
        return ((TextView) row.findViewById(R.id.detail_text)).getText().toString();
    }

    /** Opens the row's input dialog, types the values into its fields and presses OK. */
    public Dialog enter(View row, String... values) {
        row.performClick();
        // The row click is expected to open an input dialog, and the latest dialog is taken to be
        // that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) dialog.findViewById(R.id.edit_text_container);
        // Values fill the fields in order: the i-th child of edit_text_container holds a text
        // field with id text, and fields beyond the values keep their text.
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.text)).setText(values[i]);
        }
        dialog.findViewById(R.id.positive_button).performClick();
        idle(1);
        return dialog;
    }

    /** The message of the dialog shown last. */
    public static String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    public void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        idle(1);
    }

    /** Asks the backend stand-in directly, with the user's session: {"status", "body"}. */
    public JSONObject server(String key, String body) throws Exception {
        // The URL comes from the RootUrl map by key, and the user's id and access token are sent
        // as request headers.
        HttpURLConnection connection = (HttpURLConnection) new URL(RootUrl.getInstance().getUrlFromMap(key)).openConnection();
        connection.setRequestProperty("userId", String.valueOf(user.getBriratecUserId()));
        connection.setRequestProperty("userAccessToken", user.getUserAccessToken());
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send the body as a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // HttpURLConnection's getInputStream throws for error statuses, so the error stream is
        // read from 400 upward.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The answer is parsed as a JSON object only when it starts with "{"; otherwise it is kept
        // as a plain string.
        return new JSONObject().put("status", status).put("body", answer.startsWith("{") ? new JSONObject(answer) : answer);
    }
}
