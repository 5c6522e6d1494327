/*
 * Checks AlertMessageUtil against message bodies shaped like the server's, {"messages": [...]}.
 * isEmpty is true for an empty list and for text that is not JSON. Saved messages are then shown
 * as dialogs, read back through Robolectric's ShadowDialog, one per unexpired message and never
 * twice. A second test checks the firmware part of the URL that AlertMessageRequestBuilder builds.
 */
package com.briratec.app.android.alertmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.briratec.sdk.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertMessageUtilTest {

    @Test
    public void eachUnexpiredMessageIsShownOnceEvenWhenPulledAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The expires field is in seconds since the epoch, so now is taken in seconds. The update
        // expires 3600 s after now and the old message expired 60 s before.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        JSONObject update = message("update", "A new version is out").put("expires", now + 3600);
        JSONObject expired = message("old", "Yesterday's news").put("expires", now - 60);

        assertTrue(AlertMessageUtil.isEmpty("{\"messages\": []}"));
        assertTrue(AlertMessageUtil.isEmpty("not json"));
        assertFalse(AlertMessageUtil.isEmpty(body(update)));

        AlertMessageUtil.savePulledMessages(activity, body(update, expired), 2);
        AlertMessageUtil.getUnexpiredAlertMessagesAndDisplayDialogs(activity);
        // Only the update shows; the message that expired a minute ago is dropped.
        assertEquals(List.of("A new version is out"), shownMessages());

        // The server sends the shown message again with a new one: only the new one shows.
        AlertMessageUtil.savePulledMessages(activity, body(update, message("tip", "Try the new charts")), 2);
        AlertMessageUtil.getUnexpiredAlertMessagesAndDisplayDialogs(activity);
        // The update, pulled again with the tip, is not shown a second time, so only the tip adds
        // a dialog.
        assertEquals(List.of("A new version is out", "Try the new charts"), shownMessages());

        AlertMessageUtil.getUnexpiredAlertMessagesAndDisplayDialogs(activity);
        // A third display call with nothing new leaves the count of shown dialogs at two.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void requestUrlSendsBareFirmwareVersionsAndADashWithoutDeviceInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo device = new DeviceInfo("7", "hw1", "2.1", "r1", "crc", 0, 90);
        // With device info, "2.1" appears bare as both the current and the last firmware version.
        assertTrue(new AlertMessageRequestBuilder(0, activity, device).build()
                .contains("/current-firmware-versions/2.1/last-firmware-versions/2.1/locale/"));
        // Without device info, each version is written as a dash.
        assertTrue(new AlertMessageRequestBuilder(1, activity, null).build()
                .contains("/current-firmware-versions/-/last-firmware-versions/-/locale/"));
    }

    private static JSONObject message(String id, String text) throws Exception {
        // Messages differ by id and text; every one gets the same title.
        return new JSONObject().put("id", id).put("title", "News").put("message", text);
    }

    private static String body(JSONObject... messages) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject message : messages) {
            array.put(message);
        }
        return new JSONObject().put("messages", array).toString();
    }

    /**
     * Reads the message text of each shown AlertDialog in the order the dialogs were shown.
     */
    private static List<String> shownMessages() {
        List<String> texts = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            texts.add(((TextView) ((AlertDialog) dialog).findViewById(android.R.id.message)).getText().toString());
        }
        return texts;
    }
}
