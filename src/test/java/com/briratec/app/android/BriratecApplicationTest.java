/*
 * Checks that under Robolectric the running application is a BriratecApplication and that its
 * start-up left a tracker and an initialized ImageLoader behind.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BriratecApplicationTest {

    @Test
    public void applicationStartsThroughItsServicesAndResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BriratecApplication);
        assertNotNull(BriratecApplication.getTracker());
        assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
    }
}
