/*
 * Calls reach a Device only after setDevice has put it in range and didConnect has linked it under
 * a deviceID. Until then, and after didDisconnect, most methods return false, null, -1, 0 or
 * ERROR_NO_COMMUNICATION and post nothing. Each listener callback goes to one main-looper Handler,
 * created on first use, with its Device as the token. Callbacks run 50 ms later, or in 200 ms
 * steps during a firmware update, so setDevice and didDisconnect can cancel whatever is still
 * pending. setHandler has to come first, since the posted callbacks call the listener directly.
 */
package com.briratec.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briratec.sdk.datatypes.BriratecOperationStatus;
import com.briratec.sdk.datatypes.PeripheralState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the bridge to the device's native BRIRATEC SDK library (and, behind it, the wrist
 * device itself), neither of which can be had here. It keeps the static calls PeripheralManager
 * makes and answers them from a stand-in {@link Device} that a run or test creates with its own
 * data (name, address, battery, firmware version, activity records, files...) and puts in range
 * with {@link #setDevice(Device)}. Like the SDK it calls its listener back later (on the main
 * looper): connection and registration states, device info, activity sync, firmware update
 * progress, file offload and so on. The Bluetooth side of the device (advertising, GATT) is played
 * on Robolectric's Bluetooth shadows by test code (com.briratec.sdk.StandInDevice in src/test);
 * the SDK packet protocol itself is not imitated: the handshake packet is sent over the link, but
 * commands act on the Device directly.
 */
public class PeripheralManagerWrapper {
    private static final String TAG = "SdkStandIn";

    // codes as PeripheralManager.BriratecErrorCode orders them
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static final int ERROR_BUSY = 2;
    private static final int ERROR_UNAUTHORIZED = 5;
    private static final int ERROR_NO_COMMUNICATION = 8;
    private static final int ERROR_NO_WHITELIST = 11;

    // as PeripheralManager.SleepTrackingState orders them
    private static final int SLEEP_TRACKING_UNKNOWN = 0;
    private static final int SLEEP_TRACKING_UNAUTHORIZED = 2;
    private static final int SLEEP_TRACKING_ON = 3;
    private static final int SLEEP_TRACKING_OFF = 4;

    // as PeripheralManager.NotificationState orders them
    private static final int NOTIFICATION_STATE_SENT = 1;

    private static final String ALARMS_FILE = "Alarms.skd";
    private static final long CALLBACK_DELAY_MS = 50;
    private static final long OTA_STEP_MS = 200;
    private static final int OTA_STEP_PERCENT = 10;
    private static final int PACKET_LENGTH = 22;

    /**
     * The calls the SDK makes into the app.
     */
    public interface PeripheralManagerWrapperListener {
        void queuePacket(int deviceID, byte[] buffer);

        void updateDeviceInfo(int deviceID, DeviceInfo info);

        void infoAvailable(int deviceID);

        void activityUpdated(int deviceID, BriratecActivityData activity);

        void authDeviceWithServer(int deviceID, String deviceAuthString);

        void deviceStateUpdated(int deviceID, PeripheralState state);

        void OTAUpdateProgress(int deviceID, double progress);

        void OTAUpdateCompleted(int deviceID);

        void updateFailed(int deviceID, int error);

        void deviceSleepModeChanged(int deviceID, int newState);

        void testUpdateDuration(int deviceID, double seconds);

        void testUpdateElapsed(int deviceID, double seconds);

        void testUpdateProgress(int deviceID, int curFile, int numFiles, int curTest, int numTests, int fileSize);

        void testUpdateStatus(int deviceID, String status);

        void testUpdatePass(int deviceID, int passed);

        void testUpdateFail(int deviceID, int failed);

        void testEnded(int deviceID);

        void sdkError(int error, String method);

        String getApplicationID();

        void updateCumulativeData(int deviceID, BriratecCumulativeActivityData[] activity);

        void receivedMusicCommand(int deviceID, int command);

        boolean isMusicPlaying();

        void writeLogs(int deviceID, String s, boolean isFinishedSending);

        void didRetrieveBriratecFile(int deviceID, BriratecFile[] files);

        void didFinishDeletingFile(int deviceID, String filename, boolean success);

        void operationStatusChanged(int deviceID, BriratecOperationStatus opStatus);

        void busyStatusChanged(int deviceID, int cpStatus, int devStatus, long secondsBusy);

        void userFileStatusUpdated(int deviceID, boolean success, String filename);

        void notificationStateChanged(int deviceID, int notificationNumber, int status);

        void surveyStateChanged(int deviceID, int notificationNumber, int status);
    }

    /**
     * The stand-in wrist device: what a run or test gives it, and what the app has set on it.
     */
    public static class Device {
        /** advertised name (20 characters, the device serial) and Bluetooth address */
        public final String name;
        public final String address;
        public int rssi = -50;
        /** false: the device advertises but never completes a Bluetooth connection */
        public boolean answersConnections = true;

        public int battery = 80;
        public boolean charging = false;
        public String firmwareVersion = "1.0.0";
        public String fontVersion = "1";
        public String cypressVersion = "1";
        public String hardwareVersion = "1";
        public String radioVersion = "1";
        public String crc = "0";
        public int resetCount = 0;
        public int vendorId = 2;
        public int manufacturerId = 0;
        public int cpVersion = 2;
        /** the registered user; null while no user is registered */
        public String userID;

        /** the firmware version a completed update installs; null leaves the version as it is */
        public String updateVersion;
        /** an update fails with updateError once it reaches this percentage; -1 never fails */
        public int updateFailsAt = -1;
        public int updateError = ERROR;

        /** activity records still on the device, oldest first */
        public final List<BriratecCumulativeActivityData> records = new ArrayList<>();
        /** raw files (logs) still on the device */
        public final List<BriratecFile> files = new ArrayList<>();

        // set by the app
        public BriratecUserProfile userProfile;
        public BriratecActivityData startingActivityData;
        public BriratecActivityGoal goal;
        public BriratecActivityGoal[] milestones;
        public BriratecAlarm[] alarms;
        public final List<String> notifications = new ArrayList<>();
        public String[] whitelist;
        public boolean sleepTracking;
        public boolean interactive;

        BriratecOperationStatus opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
        boolean updating;
        boolean syncing;

        public Device(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    private static PeripheralManagerWrapperListener listener;
    private static Device inRange;
    private static final Map<Integer, Device> linked = new ConcurrentHashMap<>();
    private static Handler handler;

    /**
     * Puts a device in range (null: none). Links to earlier devices are forgotten.
     */
    public static synchronized void setDevice(Device device) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        linked.clear();
        inRange = device;
    }

    public static synchronized Device getDevice() {
        return inRange;
    }

    public static void setHandler(PeripheralManagerWrapperListener l) {
        listener = l;
    }

    //
    // Link
    //

    /**
     * The Bluetooth link is up and notifications are on: the SDK greets the device with the app
     * id, then reports whether a user is registered on it.
     */
    public static synchronized void didConnect(final int deviceID, int service) {
        final Device d = inRange;
        if (d == null) {
            Log.w(TAG, "didConnect for " + deviceID + " but no device in range");
            return;
        }
        if (linked.get(deviceID) == d) {
            Log.d(TAG, "didConnect for " + deviceID + " while already linked");
            return;
        }
        Log.i(TAG, "device " + d.name + " linked as " + deviceID + " on service " + service);
        linked.put(deviceID, d);
        post(d, new Runnable() {
            @Override
            public void run() {
                listener.queuePacket(deviceID, handshakePacket(listener.getApplicationID()));
                if (d.userID != null) {
                    authorized(deviceID, d);
                } else {
                    listener.deviceStateUpdated(deviceID, PeripheralState.BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED);
                }
            }
        });
    }

    public static synchronized void didDisconnect(int deviceID) {
        Device d = linked.remove(deviceID);
        if (d != null) {
            Log.i(TAG, "device " + d.name + " unlinked");
            handler().removeCallbacksAndMessages(d);
            d.syncing = false;
            d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
            if (d.updating) {
                d.updating = false;
                listener.updateFailed(deviceID, ERROR_NO_COMMUNICATION);
            }
        }
    }

    public static void receivedPacket(int deviceID, byte[] packet, int length) {
        Log.v(TAG, deviceID + " received " + printByteArray(Arrays.copyOf(packet, length)));
    }

    public static String printByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String getAdvertisingName(String originalName) {
        return originalName;
    }

    //
    // Registration
    //

    public static synchronized void beginRegistration(final int deviceID, BriratecActivityData startingActivityData) {
        final Device d = linked.get(deviceID);
        if (d == null) {
            return;
        }
        d.startingActivityData = startingActivityData;
        post(d, new Runnable() {
            @Override
            public void run() {
                d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_AUTH, 0);
                listener.deviceStateUpdated(deviceID, PeripheralState.BRIRATEC_PERIPHERAL_STATE_AUTHORIZING);
                // serial : auth version : token (which holds a colon itself)
                listener.authDeviceWithServer(deviceID, d.name + ":1:" + Integer.toHexString(d.name.hashCode())
                        + ":" + Long.toHexString(System.currentTimeMillis()));
            }
        });
    }

    /**
     * The server's token completes the registration; an empty one is refused.
     */
    public static synchronized void finishRegistration(final int deviceID, final String token) {
        final Device d = linked.get(deviceID);
        if (d == null) {
            return;
        }
        post(d, new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isEmpty()) {
                    d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
                    listener.deviceStateUpdated(deviceID, PeripheralState.BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR);
                } else {
                    d.userID = token;
                    authorized(deviceID, d);
                }
            }
        });
    }

    public static synchronized void debugAuthDevice(final int deviceID) {
        final Device d = linked.get(deviceID);
        if (d != null) {
            post(d, new Runnable() {
                @Override
                public void run() {
                    d.userID = "debug";
                    authorized(deviceID, d);
                }
            });
        }
    }

    public static synchronized void removeUser(final int deviceID) {
        final Device d = linked.get(deviceID);
        if (d != null) {
            d.userID = null;
            post(d, new Runnable() {
                @Override
                public void run() {
                    listener.deviceStateUpdated(deviceID, PeripheralState.BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED);
                }
            });
        }
    }

    //
    // Activity sync and files
    //

    public static synchronized boolean checkForNewData(int deviceID) {
        Device d = linked.get(deviceID);
        boolean newData = d != null && d.userID != null && !d.records.isEmpty();
        if (newData && !d.syncing) {
            sync(deviceID, d);
        }
        return newData;
    }

    public static synchronized boolean deleteActivityDataList(int deviceID, BriratecDateTime[] deleteList, int count) {
        Device d = linked.get(deviceID);
        if (d == null) {
            return false;
        }
        List<BriratecDateTime> times = Arrays.asList(deleteList).subList(0, count);
        for (int i = d.records.size() - 1; i >= 0; i--) {
            if (times.contains(d.records.get(i).getUtc())) {
                d.records.remove(i);
            }
        }
        return true;
    }

    public static synchronized void setFileOffloadWhitelist(int deviceID, String[] whitelist, int count) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.whitelist = Arrays.copyOf(whitelist, count);
        }
    }

    /**
     * Offloads every file that is not on the whitelist, one file per callback.
     */
    public static synchronized int downloadAll(final int deviceID) {
        final Device d = linked.get(deviceID);
        if (d == null) {
            return ERROR_NO_COMMUNICATION;
        }
        if (d.userID == null) {
            return ERROR_UNAUTHORIZED;
        }
        if (d.whitelist == null) {
            return ERROR_NO_WHITELIST;
        }
        final List<String> kept = Arrays.asList(d.whitelist);
        for (final BriratecFile file : new ArrayList<>(d.files)) {
            if (!kept.contains(file.getFilename())) {
                post(d, new Runnable() {
                    @Override
                    public void run() {
                        listener.didRetrieveBriratecFile(deviceID, new BriratecFile[]{file});
                    }
                });
            }
        }
        return OK;
    }

    public static synchronized int deleteBriratecFile(final int deviceID, final BriratecFile file) {
        Device d = linked.get(deviceID);
        if (d == null) {
            return ERROR_NO_COMMUNICATION;
        }
        boolean removed = false;
        for (int i = d.files.size() - 1; i >= 0; i--) {
            if (d.files.get(i).getFilename().equals(file.getFilename())) {
                d.files.remove(i);
                removed = true;
            }
        }
        final boolean success = removed;
        post(d, new Runnable() {
            @Override
            public void run() {
                listener.didFinishDeletingFile(deviceID, file.getFilename(), success);
            }
        });
        return OK;
    }

    public static synchronized int deleteAll(int deviceID) {
        Device d = linked.get(deviceID);
        if (d == null) {
            return ERROR_NO_COMMUNICATION;
        }
        d.records.clear();
        d.files.clear();
        return OK;
    }

    public static void resendData(int deviceID) {
        checkForNewData(deviceID);
    }

    public static int flushMessageLog(int deviceID) {
        return linked(deviceID) ? OK : ERROR_NO_COMMUNICATION;
    }

    public static void setLogWrite(int deviceID, boolean logWrite) {
        Log.d(TAG, deviceID + " log write " + logWrite);
    }

    //
    // Firmware update
    //

    /**
     * Starts a firmware update: progress arrives in steps, then completion (the device then runs
     * Device.updateVersion) or, if the device is set to, a failure part way.
     */
    public static synchronized int runUpdateWithFileName(final int deviceID, String filename, boolean isArchive) {
        final Device d = linked.get(deviceID);
        if (d == null) {
            return ERROR_NO_COMMUNICATION;
        }
        if (d.userID == null) {
            return ERROR_UNAUTHORIZED;
        }
        if (d.updating || d.syncing) {
            return ERROR_BUSY;
        }
        Log.i(TAG, d.name + " updating from " + filename + (isArchive ? " (archive)" : ""));
        d.updating = true;
        for (int percent = 0; percent <= 100; percent += OTA_STEP_PERCENT) {
            final int progress = percent;
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    otaStep(deviceID, d, progress);
                }
            }, d, OTA_STEP_MS * (percent / OTA_STEP_PERCENT + 1));
        }
        return OK;
    }

    private static void otaStep(int deviceID, Device d, int progress) {
        if (!d.updating) {
            return;
        }
        if (progress == d.updateFailsAt) {
            d.updating = false;
            d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
            listener.updateFailed(deviceID, d.updateError);
        } else if (progress < 100) {
            d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_UPDATE, progress);
            listener.operationStatusChanged(deviceID, d.opStatus);
            listener.OTAUpdateProgress(deviceID, progress);
        } else {
            d.updating = false;
            if (d.updateVersion != null) {
                d.firmwareVersion = d.updateVersion;
            }
            listener.OTAUpdateProgress(deviceID, progress);
            d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
            listener.OTAUpdateCompleted(deviceID);
        }
    }

    //
    // Device data
    //

    public static int getBattery(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? 0 : d.battery;
    }

    public static boolean checkBattery(int deviceID) {
        return linked(deviceID);
    }

    public static boolean isPowered(int deviceID) {
        Device d = linked.get(deviceID);
        return d != null && d.charging;
    }

    public static String getFirmwareVersion(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? null : d.firmwareVersion;
    }

    public static String getFontVersion(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? null : d.fontVersion;
    }

    public static String getCypressVersion(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? null : d.cypressVersion;
    }

    public static int getDeviceCPVersion(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? -1 : d.cpVersion;
    }

    public static int getVendorID(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? -1 : d.vendorId;
    }

    public static int getManufacturerID(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? -1 : d.manufacturerId;
    }

    public static BriratecOperationStatus getOperationStatus(int deviceID) {
        Device d = linked.get(deviceID);
        return d == null ? null : d.opStatus;
    }

    //
    // Settings sent to the device
    //

    public static boolean setActivityGoal(int deviceID, BriratecActivityGoal goal) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.goal = goal;
        }
        return d != null;
    }

    public static boolean setMilestones(int deviceID, BriratecActivityGoal[] milestones, int count) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.milestones = Arrays.copyOf(milestones, count);
        }
        return d != null;
    }

    public static void updateUser(int deviceID, BriratecUserProfile user) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.userProfile = user;
        }
    }

    public static int setVibratingAlarms(final int deviceID, BriratecAlarm[] alarms, int snoozeCycles, int cycleVibrations,
                                         int vibDurationInSeconds, int count) {
        Device d = linked.get(deviceID);
        if (d == null) {
            return ERROR_NO_COMMUNICATION;
        }
        d.alarms = Arrays.copyOf(alarms, count);
        post(d, new Runnable() {
            @Override
            public void run() {
                listener.userFileStatusUpdated(deviceID, true, ALARMS_FILE);
            }
        });
        return OK;
    }

    public static void addNotification(final int deviceID, final int id, int type, String vendorData, String title,
                                       BriratecDateTime scheduled, BriratecDateTime expire) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.notifications.add(title + ": " + vendorData);
            post(d, new Runnable() {
                @Override
                public void run() {
                    listener.notificationStateChanged(deviceID, id, NOTIFICATION_STATE_SENT);
                }
            });
        }
    }

    public static void addSurvey(final int deviceID, final int id, String question, String choices,
                                 BriratecDateTime scheduled, BriratecDateTime expire) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.notifications.add(question + " [" + choices + "]");
            post(d, new Runnable() {
                @Override
                public void run() {
                    listener.surveyStateChanged(deviceID, id, NOTIFICATION_STATE_SENT);
                }
            });
        }
    }

    public static int getSleepTrackingState(int deviceID) {
        Device d = linked.get(deviceID);
        if (d == null) {
            return SLEEP_TRACKING_UNKNOWN;
        } else if (d.userID == null) {
            return SLEEP_TRACKING_UNAUTHORIZED;
        }
        return d.sleepTracking ? SLEEP_TRACKING_ON : SLEEP_TRACKING_OFF;
    }

    public static void enableSleepTrackingMode(int deviceID) {
        setSleepTracking(deviceID, true);
    }

    public static void disableSleepTrackingMode(int deviceID) {
        setSleepTracking(deviceID, false);
    }

    private static void setSleepTracking(final int deviceID, boolean on) {
        final Device d = linked.get(deviceID);
        if (d != null && d.userID != null) {
            d.sleepTracking = on;
            post(d, new Runnable() {
                @Override
                public void run() {
                    listener.deviceSleepModeChanged(deviceID, getSleepTrackingState(deviceID));
                }
            });
        }
    }

    public static boolean enableInteractiveMode(int deviceID) {
        return setInteractive(deviceID, true);
    }

    public static boolean disableInteractiveMode(int deviceID) {
        return setInteractive(deviceID, false);
    }

    private static boolean setInteractive(int deviceID, boolean on) {
        Device d = linked.get(deviceID);
        if (d != null) {
            d.interactive = on;
        }
        return d != null;
    }

    public static void musicPlayingStateChanged(int deviceID) {
        Log.d(TAG, deviceID + " music playing " + listener.isMusicPlaying());
    }

    public static void setCustomActivity(int deviceID, int activity, int goalPercent) {
        Log.d(TAG, deviceID + " custom activity " + activity + " at " + goalPercent + "%");
    }

    public static void resyncTime(int deviceID) {
        Log.d(TAG, deviceID + " time resynced");
    }

    //
    // Packet file tests
    //

    public static boolean startFileTestsWithParameters(final int deviceID, final int numFiles, final int numTimes,
                                                       final int min, final int max, boolean rand, final int inc) {
        Device d = linked.get(deviceID);
        if (d == null) {
            return false;
        }
        post(d, new Runnable() {
            @Override
            public void run() {
                listener.testUpdateStatus(deviceID, "running");
                listener.testUpdateDuration(deviceID, numFiles * numTimes);
                int passed = 0;
                for (int test = 0; test < numTimes; test++) {
                    for (int file = 0; file < numFiles; file++) {
                        listener.testUpdateProgress(deviceID, file, numFiles, test, numTimes, Math.min(max, min + file * inc));
                        listener.testUpdatePass(deviceID, ++passed);
                    }
                    listener.testUpdateElapsed(deviceID, (test + 1) * numFiles);
                }
                listener.testUpdateFail(deviceID, 0);
                listener.testEnded(deviceID);
            }
        });
        return true;
    }

    public static void startFileTests(int deviceID) {
        startFileTestsWithParameters(deviceID, 1, 1, 20, 20, false, 0);
    }

    /**
     * The SDK's test hook for crash reporting: fails at once.
     */
    public static void crash() {
        throw new IllegalStateException("SDK crash requested");
    }

    //
    // Inner workings
    //

    private static void authorized(int deviceID, Device d) {
        d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
        // the device info is read during authorization, so the app has it once it hears AUTHORIZED
        listener.updateDeviceInfo(deviceID, new DeviceInfo(d.userID, d.hardwareVersion, d.firmwareVersion,
                d.radioVersion, d.crc, d.resetCount, d.battery));
        listener.deviceStateUpdated(deviceID, PeripheralState.BRIRATEC_PERIPHERAL_STATE_AUTHORIZED);
        if (!d.records.isEmpty()) {
            sync(deviceID, d);
        }
    }

    /**
     * Hands every record on the device to the app, then today's totals (the latest record).
     */
    private static void sync(final int deviceID, final Device d) {
        d.syncing = true;
        post(d, new Runnable() {
            @Override
            public void run() {
                d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_SYNC, 0);
                listener.operationStatusChanged(deviceID, d.opStatus);
                BriratecCumulativeActivityData[] data = d.records.toArray(new BriratecCumulativeActivityData[0]);
                if (data.length > 0) {
                    listener.updateCumulativeData(deviceID, data);
                    listener.activityUpdated(deviceID, data[data.length - 1].getActivityData());
                }
                d.syncing = false;
                d.opStatus = status(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE, 100);
                listener.operationStatusChanged(deviceID, d.opStatus);
            }
        });
    }

    private static byte[] handshakePacket(String applicationID) {
        byte[] packet = new byte[PACKET_LENGTH];
        byte[] id = BriratecGattAttributes.BriratecGattCharacteristic.RX.getByteCharacteristicId();
        packet[0] = id[0];
        packet[1] = id[1];
        byte[] app = applicationID.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(app, 0, packet, 2, Math.min(app.length, PACKET_LENGTH - 2));
        return packet;
    }

    private static boolean linked(int deviceID) {
        return linked.containsKey(deviceID);
    }

    private static BriratecOperationStatus status(BriratecOperationStatus.BriratecOperationType type, int progress) {
        return new BriratecOperationStatus(type.ordinal(), progress);
    }

    private static void post(Device d, Runnable r) {
        handler().postDelayed(r, d, CALLBACK_DELAY_MS);
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
