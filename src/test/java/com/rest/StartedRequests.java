package com.rest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: runs the REST requests the app has started, in order. Each intent goes to its
 * service, created by Robolectric, whose onHandleIntent performs the request on the test (main)
 * thread: Robolectric's ResultReceiver calls back on the sending thread rather than through the
 * receiver's Handler, so this keeps the app's receivers on the main thread as on a device. Then the
 * main looper is idled; receivers may start further requests, which are run too. Other started
 * services, and intents naming no component, are skipped.
 */
public final class StartedRequests {

    private StartedRequests() {
    }

    /**
     * @return how many requests were run
     */
    public static int run() {
        int count = 0;
        Intent intent;
        // Drains the started-service queue; services that a receiver starts while idling join the
        // queue and run in a later pass.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<?> cls;
            try {
                // A component class missing from the test classpath is a setup error, so the run
                // fails rather than skipping it.
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (!BaseRestService.class.isAssignableFrom(cls)) {
                continue;
            }
            ServiceController<? extends BaseRestService> controller =
                    Robolectric.buildService(cls.asSubclass(BaseRestService.class), intent).create();
            controller.get().onHandleIntent(intent);
            controller.destroy();
            // Idled after each request, so its replies reach receivers before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
        return count;
    }
}
