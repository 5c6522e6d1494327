/*
 * Checks that SafeHandler passes messages to its listener while the listener is strongly
 * reachable, and drops them without error once the listener has been garbage collected. This shows
 * the handler holds the listener only weakly. RecordingListener appends each message's what value
 * to a list the test keeps, so deliveries stay visible after the listener is gone.
 */
package com.briratec.app.android.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeHandlerTest {

    private static class RecordingListener implements SafeHandlerListener {
        private final List<Integer> received;

        RecordingListener(List<Integer> received) {
            this.received = received;
        }

        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what);
        }
    }

    @Test
    public void deliversWhileTheListenerLivesAndDropsMessagesOnceItIsCollected() {
        List<Integer> received = new ArrayList<>();
        RecordingListener listener = new RecordingListener(received);
        SafeHandler handler = new SafeHandler(listener);
        handler.sendEmptyMessage(1);
        // Messages go onto the main looper, and nothing runs until the paused Robolectric looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), received);

        // The handler must not keep the listener alive.
        WeakReference<RecordingListener> ref = new WeakReference<>(listener);
        listener = null;
        // System.gc is only a request, so it is repeated up to 50 times until the weak reference
        // clears.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
        }
        assertNull(ref.get());

        // Sent after collection, this message must be dropped, so the list still holds only 1.
        handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), received);
    }
}
