/*
 * Drives PeripheralManager through scan, connect, registration, sync, firmware update and
 * connection timeout against StandInDevice, which advertises and answers GATT over Robolectric's
 * Bluetooth shadows, while PeripheralManagerWrapper.Device holds what the device reports. Each
 * test resets the manager singleton, attaches a Recorder as its listener, and advances the main
 * looper with idle so that timed work runs. The Recorder turns listener callbacks into strings,
 * lists and fields for the assertions to compare, so event order matters wherever a subList or the
 * last event is checked.
 */
package com.briratec.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.briratec.sdk.datatypes.BriratecOperationStatus;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.PeripheralState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PeripheralManager driving the stand-in device over Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralManagerTest {
    /**
     * The name the scan reports, the key getFoundPeripherals is looked up by, and the first field
     * expected in the auth string.
     */
    private static final String NAME = "H0123456789ABCDEF012";
    /**
     * The Bluetooth address the shadow device is created for, which the found Peripheral must
     * report.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Context context;
    private PeripheralManager manager;
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh Recorder.
     */
    private final Recorder recorder = new Recorder();
    private PeripheralManagerWrapper.Device device;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the manager is a process-wide singleton: start each test with a fresh one
        Field instance = PeripheralManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = PeripheralManager.getInstance(context);
        manager.setListener(recorder);
        // Tests set fields on this Device before bringing it in range, because StandInDevice and
        // PeripheralManagerWrapper read their data from it.
        device = new PeripheralManagerWrapper.Device(NAME, ADDRESS);
    }

    @Test
    public void scanFindsDeviceAndRegistrationReachesServerAuth() {
        StandInDevice standIn = StandInDevice.bringInRange(context, device);
        Peripheral p = scanForDevice();
        assertEquals(ADDRESS, p.getAddress());

        // A connect with true and starting activity data; the walking value of 100 is expected
        // afterwards on the device's startingActivityData.
        manager.connect(p, true, new BriratecActivityData(100, 20, 3, 600, 0.1, 12));
        // One second of looper time covers the posted link-up, service discovery and notification
        // set-up.
        idle(1);
        assertTrue(recorder.events.containsAll(Arrays.asList("connecting", "state NOT_AUTHORIZED", "connected", "state AUTHORIZING")));
        // the SDK connect started once, when the last notification (the DB one) was set
        assertTrue(ShadowLog.getLogsForTag("SdkStandIn").stream().noneMatch(l -> l.msg.contains("already linked")));
        assertEquals(100, device.startingActivityData.getWalking());
        // the SDK's greeting went over the RX characteristic without its two id bytes
        assertArrayEquals(Arrays.copyOf(context.getPackageName().getBytes(StandardCharsets.US_ASCII), 20),
                shadowOf(standIn.getGatt()).getLatestWrittenBytes());
        // The string passed to authDeviceWithServer has four colon-separated fields, and the first
        // is the device name.
        String[] auth = recorder.authString.split(":");
        assertEquals(4, auth.length);
        assertEquals(NAME, auth[0]);

        // Events recorded so far are skipped, so the next assertion sees only what
        // finishRegistration caused, in order.
        int before = recorder.events.size();
        manager.finishRegistration(p, "server-token");
        idle(1);
        assertEquals(Arrays.asList("device info", "state AUTHORIZED", "connected"),
                recorder.events.subList(before, recorder.events.size()));
        // The device info reports the device's firmwareVersion as its MCU software version.
        assertEquals(device.firmwareVersion, p.getDeviceInfo().getMcuSW());
        assertTrue(p.isConnected());
    }

    @Test
    public void aWriteTheGattRefusesDoesNotHoldBackLaterPackets() {
        // With a userID set, a plain connect ends connected, as connectRegistered asserts, without
        // the server step.
        device.userID = "user";
        ShadowBluetoothGatt gatt = shadowOf(connectRegistered().getGatt());
        // Each packet starts with the two id bytes of its target characteristic, here RX, followed
        // by the payload.
        byte[] rx = BriratecGattAttributes.BriratecGattCharacteristic.RX.getByteCharacteristicId();
        // The shadow GATT refuses the first write as busy and accepts the next, so the test sees
        // whether the refused packet holds up the queue.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        manager.queuePacket(0, new byte[]{rx[0], rx[1], 1});
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        manager.queuePacket(0, new byte[]{rx[0], rx[1], 2});
        // Index 0 is the payload byte 2 because the id bytes are not sent, which shows the second
        // packet went out after the first was refused.
        assertEquals(2, gatt.getLatestWrittenBytes()[0]);
    }

    @Test
    public void syncDeliversDeviceRecordsUntilDeleted() {
        device.userID = "user";
        // Two hourly records on one day, with 1000 and then 4000 steps.
        BriratecCumulativeActivityData morning = record(8, 1000);
        BriratecCumulativeActivityData noon = record(12, 4000);
        device.records.addAll(Arrays.asList(morning, noon));
        Peripheral p = connectRegistered();

        // Both records reach updateCumulativeData in device order, and the latest activity carries
        // the noon record's 4000 walking steps.
        assertArrayEquals(new BriratecCumulativeActivityData[]{morning, noon}, recorder.cumulative);
        assertEquals(4000, recorder.activity.getWalking());
        assertTrue(recorder.events.containsAll(Arrays.asList("op BRIRATEC_OPERATION_SYNC", "op BRIRATEC_OPERATION_IDLE")));

        // Deleting by the records' UTC times empties the device, so checkForNewData then finds
        // nothing.
        assertTrue(manager.deleteCumulativeActivityDataList(p, new BriratecDateTime[]{morning.getUtc(), noon.getUtc()}));
        assertFalse(manager.checkForNewData(p));
    }

    @Test
    public void firmwareUpdateReportsFailureThenProgressAndCompletion() {
        device.userID = "user";
        device.updateVersion = "2.0.0";
        // The first run fails when progress reaches 50, reporting INVALID_ARCHIVE; the device
        // field holds the error as its enum ordinal.
        device.updateFailsAt = 50;
        device.updateError = PeripheralManager.BriratecErrorCode.BRIRATEC_ERROR_INVALID_ARCHIVE.ordinal();
        Peripheral p = connectRegistered();

        // The call returns OK as the update starts, and the failure arrives later through
        // updateFailed.
        assertEquals(PeripheralManager.BriratecErrorCode.BRIRATEC_OK, manager.runUpdateWithFileName(p, "/fw.pbl", true));
        assertTrue(manager.isUpdating(p));
        // Five seconds of looper time let the device's timed update steps run to the failure
        // point.
        idle(5);
        assertEquals(PeripheralManager.BriratecErrorCode.BRIRATEC_ERROR_INVALID_ARCHIVE, recorder.updateError);
        assertFalse(manager.isUpdating(p));
        // After the failed run, the firmware version stays at 1.0.0.
        assertEquals("1.0.0", manager.getFirmwareVersion(p));

        // -1 turns the failure off for the second run.
        device.updateFailsAt = -1;
        recorder.progress.clear();
        assertEquals(PeripheralManager.BriratecErrorCode.BRIRATEC_OK, manager.runUpdateWithFileName(p, "/fw.pbl", true));
        idle(5);
        // Progress comes in 10-point steps from 0 to 100, eleven calls in all.
        assertEquals(Arrays.asList(0.0, 10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0, 100.0), recorder.progress);
        assertEquals("OTA completed", recorder.events.get(recorder.events.size() - 1));
        assertFalse(manager.isUpdating(p));
        assertEquals("2.0.0", manager.getFirmwareVersion(p));
    }

    @Test
    @Config(instrumentedPackages = "com.briratec.sdk") // so the manager's clock is Robolectric's
    public void connectionFailsAfterHardTimeoutWhenDeviceNeverAnswers() {
        // The device still advertises but never answers, so the manager waits with a GATT client
        // open.
        device.answersConnections = false;
        StandInDevice.bringInRange(context, device);
        Peripheral p = scanForDevice();

        manager.connect(p, false);
        // At 140 seconds the client still exists and no failure has been reported yet.
        idle(140);
        assertNotNull(p.getGatt());
        assertTrue(recorder.failures.isEmpty());
        // Twenty more seconds pass the hard timeout, which therefore falls between 140 and 160
        // seconds; it is reported once, with the NOT_SCANNING stage, and the client is dropped.
        idle(20);
        assertEquals(Arrays.asList("Hard connection timeout " + ConnectionStage.NOT_SCANNING), recorder.failures);
        assertFalse(p.isConnected());
        assertNull(p.getGatt());
    }

    private Peripheral scanForDevice() {
        // scan must return true for a search to start; two seconds cover at least one
        // advertisement at the one-second interval.
        assertTrue(manager.scan());
        idle(2);
        // Found peripherals are keyed by their advertised name.
        Peripheral p = manager.getFoundPeripherals().get(NAME);
        assertNotNull(p);
        return p;
    }

    private Peripheral connectRegistered() {
        StandInDevice.bringInRange(context, device);
        Peripheral p = scanForDevice();
        manager.connect(p, false);
        // One second is enough for a registered device to finish connecting, which the next line
        // asserts.
        idle(1);
        assertTrue(p.isConnected());
        return p;
    }

    private static BriratecCumulativeActivityData record(int hour, long steps) {
        // A record at the given hour on one fixed day: walking is the step count and the other
        // values derive from it, so 1000 steps give 500, 0.5 and 50.0.
        return new BriratecCumulativeActivityData(new BriratecDateTime(2024, 5, 6, hour, 0),
                new BriratecActivityData(steps, 0, 0, steps / 2, steps / 2000.0, steps / 20.0));
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by that span and runs everything posted within it,
        // including StandInDevice's advertising.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Records what PeripheralManager tells its listener.
     */
    private static class Recorder implements PeripheralManager.PeripheralManagerListener {
        /**
         * Events are kept in arrival order as short strings, such as "state AUTHORIZED" with the
         * state name's prefix removed, or "op" plus the operation type.
         */
        final List<String> events = new ArrayList<>();
        final List<Double> progress = new ArrayList<>();
        final List<String> failures = new ArrayList<>();
        String authString;
        BriratecCumulativeActivityData[] cumulative;
        BriratecActivityData activity;
        PeripheralManager.BriratecErrorCode updateError;

        @Override public void onConnecting(Peripheral p) { events.add("connecting"); }
        @Override public void onConnected(Peripheral p) { events.add("connected"); }
        @Override public void onSearching() { }
        @Override public void onStopScan(boolean didTimeout) { }
        @Override public void onPromptBluetoothRestart() { }
        @Override public void onPromptTurnOnLocationServices() { }
        @Override public void onDisconnected(Peripheral p) { events.add("disconnected"); }
        @Override public void onCharacteristicDiscoveryFailure(int deviceID) { }
        @Override public boolean failConnection(Peripheral p, String reason, ConnectionStage stage) {
            // The reason and stage are joined into one string, as the timeout test compares.
            failures.add(reason + " " + stage);
            return true;
        }
        @Override public void deviceStateUpdated(Peripheral p, PeripheralState state) {
            events.add("state " + state.name().replace("BRIRATEC_PERIPHERAL_STATE_", ""));
        }
        @Override public void deviceInfoUpdated(Peripheral p, DeviceInfo info) { events.add("device info"); }
        @Override public void activityUpdated(Peripheral p, BriratecActivityData activityData) { activity = activityData; }
        @Override public void authDeviceWithServer(Peripheral p, String deviceAuthString) { authString = deviceAuthString; }
        @Override public void OTAProgressUpdate(Peripheral p, double percent) { progress.add(percent); }
        @Override public void OTACompleted(Peripheral p) { events.add("OTA completed"); }
        @Override public void updateFailed(Peripheral p, PeripheralManager.BriratecErrorCode errorCode) { updateError = errorCode; }
        @Override public void deviceSleepModeChanged(Peripheral p, PeripheralManager.SleepTrackingState sleepState) { }
        @Override public void testUpdateDuration(Peripheral p, double totalSeconds) { }
        @Override public void testUpdateElapsed(Peripheral p, double elapsedSeconds) { }
        @Override public void testUpdateProgress(Peripheral p, int curFile, int numFiles, int curTest, int numTests, int fileSize) { }
        @Override public void testUpdateStatus(Peripheral p, String status) { }
        @Override public void testUpdatePass(Peripheral p, int pass) { }
        @Override public void testUpdateFail(Peripheral p, int fail) { }
        @Override public void testEnded(Peripheral p) { }
        @Override public void sdkError(PeripheralManager.BriratecErrorCode errorCode, String desc) { }
        @Override public boolean isMusicPlaying() { return false; }
        @Override public void receivedMusicCommand(Peripheral p, Intent command) { }
        @Override public void updateCumulativeData(Peripheral p, BriratecCumulativeActivityData[] data) { cumulative = data; }
        @Override public void didRetrieveBriratecFile(Peripheral p, BriratecFile[] files) { }
        @Override public void didFinishDeletingFile(Peripheral p, String filename, boolean success) { }
        @Override public void operationStatusChanged(Peripheral p, BriratecOperationStatus stat) { events.add("op " + stat.type()); }
        @Override public void reportError(PeripheralManager.BriratecErrorDescription desc) { }
        @Override public void didSaveAlarmsToPeripheral(Peripheral p, boolean success) { }
        @Override public void notificationStateChanged(Peripheral p, int notificationId, PeripheralManager.NotificationState status) { }
        @Override public void surveyStateChanged(Peripheral p, int notificationId, PeripheralManager.NotificationState status) { }
        @Override public void foundDeviceCallback(Peripheral p, long timeDateStamp) { }
        @Override public void foundTargetDevice(Peripheral p) { }
    }
}
