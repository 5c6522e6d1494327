/*
 * Drives the UpdateManager singleton through start results, progress, connection events and
 * completion, checking both its current stage and the events its listener hears. Stage and events
 * can differ. A cut transfer leaves the stage at RESTARTING while the listener is told
 * DISCONNECTED, and later connection events reach the listener without changing the stage.
 */
package com.briratec.app.manager;

import static org.junit.Assert.assertEquals;

import com.briratec.app.manager.UpdateManager.UpdateEvent;
import com.briratec.sdk.PeripheralManager.BriratecErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final UpdateManager manager = UpdateManager.getInstance();
    private final List<UpdateEvent> events = new ArrayList<UpdateEvent>();

    @Before
    public void setUp() {
        // Detached first so the reset is not recorded. A refused start followed by setHasUpdate,
        // the same steps that end an error in the second test, brings the shared manager back to
        // NOT_UPDATING before the listener is attached.
        manager.setListener(null);
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_ERROR);
        manager.setHasUpdate(false);
        manager.setListener(new UpdateManager.UpdateListener() {
            @Override
            public void receiveEvent(UpdateEvent event) {
                events.add(event);
            }
        });
    }

    @After
    public void tearDown() {
        manager.setListener(null);
    }

    @Test
    public void updateGoesThroughItsStagesAndSurvivesADisconnection() {
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_OK);
        // A successful start enters INITIAL_FORMAT before any progress.
        assertEquals(UpdateEvent.INITIAL_FORMAT, manager.getState());

        manager.onUpdateProgress(10.0);
        // Two progress reports give only one TRANSFERRING event, and 42.7 is read as 42 percent.
        manager.onUpdateProgress(42.7);
        assertEquals(UpdateEvent.TRANSFERRING, manager.getState());
        assertEquals(42, manager.getUpdatePercent());

        // a cut transfer restarts; connection events leave the stage alone
        manager.onDisconnected();
        assertEquals(UpdateEvent.RESTARTING, manager.getState());
        manager.onConnecting();
        manager.onConnected();
        // A failed connection reaches the listener as BLE_PROBLEMS.
        manager.onConnectionFailed("timeout");
        assertEquals(UpdateEvent.RESTARTING, manager.getState());

        // a search for updates does not end a running update
        manager.setHasUpdate(true);
        assertEquals(UpdateEvent.RESTARTING, manager.getState());

        // Progress after the restart sends TRANSFERRING again.
        manager.onUpdateProgress(50.0);
        manager.onOtaCompleted();
        assertEquals(UpdateEvent.FINISHING, manager.getState());

        // after the device is back, the next search ends the finished update
        manager.setHasUpdate(false);
        assertEquals(UpdateEvent.NOT_UPDATING, manager.getState());

        // RESTARTING never appears among the events, and no event repeats back to back: the first
        // two progress reports produced one.
        assertEquals(Arrays.asList(UpdateEvent.INITIAL_FORMAT, UpdateEvent.TRANSFERRING,
                UpdateEvent.DISCONNECTED, UpdateEvent.CONNECTING, UpdateEvent.CONNECTED,
                UpdateEvent.BLE_PROBLEMS, UpdateEvent.TRANSFERRING, UpdateEvent.FINISHING,
                UpdateEvent.NOT_UPDATING), events);
    }

    @Test
    public void refusedStartEndsInTheMatchingError() {
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_ERROR_BUSY);
        assertEquals(UpdateEvent.BRIRATEC_ERROR_BUSY, manager.getState());
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_ERROR_NOT_EMPTY);
        assertEquals(UpdateEvent.BRIRATEC_ERROR_NOT_EMPTY, manager.getState());
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_ERROR_LOW_POWER);
        assertEquals(UpdateEvent.BRIRATEC_ERROR_LOW_POWER, manager.getState());
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_ERROR_FILE_TOO_LARGE);
        assertEquals(UpdateEvent.BRIRATEC_ERROR_FILE_TOO_LARGE, manager.getState());
        // An unsupported result has no event of its own and falls back to the general
        // BRIRATEC_ERROR.
        manager.onStartUpdateResult(BriratecErrorCode.BRIRATEC_ERROR_UNSUPPORTED);
        assertEquals(UpdateEvent.BRIRATEC_ERROR, manager.getState());

        // an error is over once the next search for updates ends
        manager.setHasUpdate(true);
        assertEquals(UpdateEvent.NOT_UPDATING, manager.getState());
    }
}
