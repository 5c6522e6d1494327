/*
 * Shows a CannedMessagesDialog with a header and two messages in a bare FragmentActivity. It
 * checks the header text, that each message gets one row, and that tapping a row passes that row's
 * text to the registered listener.
 */
package com.briratec.app.android.chat;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CannedMessagesDialogTest {

    @Test
    public void tappedMessageReachesTheListener() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final CannedMessagesDialog dialog = CannedMessagesDialog.newInstance("Dear Ann,", Arrays.asList("Go Ann!", "Race you"));
        final List<String> picked = new ArrayList<>();
        dialog.setOnClickCannedMessageListener(new CannedMessagesDialog.OnClickCannedMessageListener() {
            @Override
            public void onClick(String message) {
                picked.add(message);
            }
        });
        dialog.show(activity.getSupportFragmentManager());
        // Runs the pending show transaction and idles the looper, so the dialog's view exists
        // before getView() is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        assertEquals("Dear Ann,", ((TextView) dialog.getView().findViewById(R.id.dialog_header)).getText().toString());
        final ViewGroup messages = (ViewGroup) dialog.getView().findViewById(R.id.dialog_messages);
        assertEquals(2, messages.getChildCount());
        // Row index 1 is the second message, so the listener gets "Race you" only.
        messages.getChildAt(1).performClick();
        assertEquals("[Race you]", picked.toString());
    }
}
