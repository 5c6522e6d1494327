/*
 * Checks that feedback emails go out through an app chooser wrapping a mailto SENDTO intent. The
 * body must name the user and carry custom data, even when that data was added through a different
 * EmailFeedback instance than the one sending. The test expects end to drop that shared data, so a
 * later support email no longer carries it.
 */
package com.briratec.app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.briratec.app.android.R;
import com.briratec.app.constants.MobihelpConstants;
import com.briratec.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmailFeedbackTest {

    /**
     * Takes the next activity the shadow recorded as started, which must be the chooser, and
     * returns the email intent wrapped inside it. Each call consumes one started activity, so the
     * second call sees the support email.
     */
    private static Intent sentEmail(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void supportEmailCarriesUserAndDataCollectedThroughOtherInstances() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        User user = new User();
        user.setUsername("walker@example.com");
        user.setBriratecUserId(31);

        // callers make a new Feedback for every call
        new EmailFeedback().addCustomData(MobihelpConstants.FIRMWARE_VERSION.getValue(), "2.1.4");
        new EmailFeedback().showFeedback(activity, user, Collections.singletonMap("Debug: Failed on step", "3"));

        Intent email = sentEmail(activity);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(activity.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("walker@example.com"));
        assertTrue(body.contains("User ID: 31"));
        assertTrue(body.contains("Firmware Version: 2.1.4"));
        assertTrue(body.contains("Debug: Failed on step: 3"));

        // signing out drops the collected data
        new EmailFeedback().end(activity);
        // A second email, sent without a map, shows whether the firmware line added earlier
        // survived end.
        new EmailFeedback().showSupport(activity, user);
        assertFalse(sentEmail(activity).getStringExtra(Intent.EXTRA_TEXT).contains("Firmware Version"));
    }
}
