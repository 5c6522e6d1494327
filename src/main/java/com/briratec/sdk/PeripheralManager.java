package com.briratec.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.manager.LoggingManager;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.PeripheralState;
import com.briratec.sdk.datatypes.BriratecAnnotations;
import com.briratec.sdk.datatypes.BriratecManufacturer;
import com.briratec.sdk.datatypes.BriratecOperationStatus;
import com.briratec.sdk.datatypes.BriratecVendor;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manages a BRIRATEC device for communication using the Bluetooth LE library for
 * Android.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("unused")
public class PeripheralManager implements PeripheralManagerWrapper.PeripheralManagerWrapperListener {
    private static final String BEACON_TAG = "PmBeacon";
    public static final int MAX_NOTIFICATION_LENGTH = 120;
    public static final int MAX_NOTIFICATION_TITLE = 32;
    private static final char PIPE_DELIMITER = '|';
    private static final int MIN_RSSI = -80;
    private static final String TAG = "PeripheralManager";
    private static final int CONNECTION_TIMEOUT_LENGTH = 150000;
    private static final int CONNECTION_SOFT_TIMEOUT = 5000;
    private static final int CONNECTION_SDK_CONNECT_TIMEOUT = 10000;
    private static final String MUSIC_SERVICE_INTENT = "com.android.music.musicservicecommand";
    private static final int DEFAULT_SCAN_LENGTH = 11500;
    private static final int RECONNECT_ON_FAIL_DELAY = 30000;
    private static final int DEREGISTER_DELAY = 5000;
    private static final int PROCESSING_BIT = 11;
    private static final int TURBO_CP_VERSION = 2;
    private static final String FLURRY_RESULT_KEY = "Result";
    private static final String[] INVALID_DEVICES = new String[]{
            "HBBE701C09F412E012A8",
            "HD655806AB147A9FD297",
            "HD37315924DB311B4219",
            "H3CB6EDA18BD325F632E",
            "HEC283F7E08973347342",
            "HDD63BF49D2AA3C72377",
            "H63636BF767D93990416",
            "H6DAB530766D10Bd2268",
            "H76E6120816E52ED9371",
            "H9D8AD7BA77FC6D03304",
            "H854E23E9B25C798E281",
            "HBEAA9C6D0C0527D13EC",
            "HAB7D5FDAC20504BC423",
            "H7E6D61F01124512439D",
            "H4F04DF4BE8C65138238",
            "H4A82B0310010FC13362",
            "HFA72BFBE6E0F5E5F4C5",
            "HF205E801A9191A4E37D",
            "H437B80FEC7E3A319284",
            "HF44245757B5F9ED61DF",
            "H688B2FB84D139E22403",
            "HE4E9B3904A5D1FE1297",
            "H9FD623CFAB735B31301",
            "H9B01391F994B944C3BF"
    };
    private static final Map<String, String> params = new HashMap<>();

    private static volatile PeripheralManager instance = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    LocationManager locationManager = null;
    private Handler bluetoothHandler;
    private PeripheralMap peripheralMap;
    private Map<String, Peripheral> foundPeripherals;
    private Context context;
    private PeripheralManagerListener listener;
    private Runnable postBluetoothRestartRunnable;
    private final Set<String> exclusionList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> invalidList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Queue<ScanResult> scannedDevices = new ConcurrentLinkedQueue<>();
    private String connectionTarget;
    private String targetCode;
    private boolean fromDeregister = false;
    private boolean disablingBluetooth = false;
    private boolean isSearching = false;
    private boolean scanning = false;
    private String appID;
    /**
     * Represents the specific stage in the connection process that a failure occurs for tracking during qualification
     */
    private LoggingManager.LOGEVENT failStage;

    private PeripheralManager() {
    }

    /**
     * Factory method for getting a PeripheralManager static instance
     *
     * @param c The Android context the PeripheralManager is running in.
     * @return The singleton PeripheralManager instance of a BRIRATEC Device
     */
    public static PeripheralManager getInstance(Context c) {
        if (PeripheralManager.instance == null) {
            synchronized (PeripheralManager.class) {
                if (PeripheralManager.instance == null) {
                    PeripheralManager.instance = new PeripheralManager();
                    PeripheralManager.instance.init(c);
                }
            }
        }

        return PeripheralManager.instance;
    }

    /**
     * Initialize member variables to support the embedded C calls to the BRIRATEC SDK
     *
     * @param c the android Context the PeripheralManager is running in
     */
    private void init(Context c) {
        context = c;
        appID = context.getPackageName();

        bluetoothHandler = new Handler();
        peripheralMap = new PeripheralMap();
        if (foundPeripherals == null) {
            foundPeripherals = new HashMap<>();
        }

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        // If the manager service lookup returned null, this throws; the log line above does not
        // stop execution.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }

        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        PeripheralManagerWrapper.setHandler(this);

        // Names on this list are never reported from scans, whatever the exclusion list says.
        invalidList.addAll(Arrays.asList(PeripheralManager.INVALID_DEVICES));


        // params is static and shared by every analytics event. Later logEvent calls copy it
        // before adding a result.
        params.put("model", Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("apiLevel", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Called by the BRIRATEC SDK to request that a packet be appropriately queued to be sent over the Bluetooth link
     *
     * @param deviceID A BRIRATEC SDK unique identification of the device to send the data to
     * @param buffer   The Buffer of data to send to the BRIRATEC device
     */
    @Override
    public synchronized void queuePacket(int deviceID, byte[] buffer) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        assert p != null;
        Log.v(TAG, "Queueing packet: " + Arrays.hashCode(buffer) + " " + p);
        peripheralMap.addPacket(p, buffer);
        // Only the first packet of a burst is sent directly; later ones are drained by
        // onCharacteristicWrite. Setting the flag before sending keeps a concurrent call from
        // starting a second write chain.
        if (!peripheralMap.isSendingPackets(p)) {
            peripheralMap.setSendingPackets(p, true);
            sendBLEPacket(p, peripheralMap.getNextPacket(p));
        }
    }

    /**
     * Called by BRIRATEC SDK when a device info file has been acquired
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param info     a deviceInfo object containing relevent information about the device
     */
    @Override
    public void updateDeviceInfo(int deviceID, DeviceInfo info) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        if (peripheralMap.isTracked(p)) {
            if (info != null) {
                p.setDeviceInfo(info);
                Log.d(TAG, "Device Info user id is " + info.getUserID() + " FW: " + info.getMcuSW());
                listener.deviceInfoUpdated(p, info);
            } else {
                Log.i(TAG, "Received null device info");
            }
        }
    }

    /**
     * A call which is unneeded and deprecated in the SDK but had to be included due to the NDK interface
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     */
    @Override
    @Deprecated
    public void infoAvailable(int deviceID) {
    }

    /**
     * Called when the BRIRATEC SDK has updated the activity data for a device
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param activity a BRIRATECActivityData object containing all the updated fields of the activity data
     */
    @Override
    public void activityUpdated(int deviceID, BriratecActivityData activity) {
        listener.activityUpdated(peripheralMap.getPeripheral(deviceID), activity);
    }

    /**
     * Called by the BRIRATEC SDK to provide the user authentication string for use in registering a new user for peripheral authentication
     *
     * @param deviceID         a BRIRATEC SDK unique identification of the device
     * @param deviceAuthString the programs desired DeviceAuthString
     */
    @Override
    public void authDeviceWithServer(int deviceID, String deviceAuthString) {
        listener.authDeviceWithServer(peripheralMap.getPeripheral(deviceID), deviceAuthString);
    }

    /**
     * Called by the BRIRATEC SDK when the state of the peripheral connection has changed
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param state    a BRIRATECPeripheralState object which includes the update state of the connection
     */
    @Override
    public void deviceStateUpdated(int deviceID, PeripheralState state) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        Log.i(TAG, p + "BTSTATE device state updated to " + state);
        p.updateState(state);
        listener.deviceStateUpdated(p, state);
        // Not-authorized starts registration only when pairing was requested, but every listed
        // auth state counts as connected and ends the connection attempt.
        if (state == PeripheralState.BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED) {
            if (p.getShouldPair()) {
                Log.i(TAG, "Beginning registration from detecting not authorized");
                PeripheralManagerWrapper.beginRegistration(deviceID, p.getStartingActivityData());
            }
            onConnected(p);
        } else if (state == PeripheralState.BRIRATEC_PERIPHERAL_STATE_AUTHORIZED) {
            onConnected(p);
        } else if (state == PeripheralState.BRIRATEC_PERIPHERAL_STATE_AUTHORIZING) {
            onConnected(p);
        } else if (state == PeripheralState.BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR) {
            onConnected(p);
        }
    }

    /**
     * Called by the BRIRATEC SDK when an OTA update has progressed by an amount
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param progress a value between 0 and 100 indicating the percentage the last amount of a slice that has been finished
     */
    @Override
    public void OTAUpdateProgress(int deviceID, double progress) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        p.lastUpdateProgress = System.currentTimeMillis();
        listener.OTAProgressUpdate(peripheralMap.getPeripheral(deviceID), progress);
    }

    /**
     * Called by the BRIRATEC SDK when an OTA update has totally finished
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     */
    @Override
    public void OTAUpdateCompleted(int deviceID) {
        Log.i(TAG, "OTADBG OTA update complete");
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        p.updating = false;
        p.lastUpdateProgress = null;
        listener.OTACompleted(peripheralMap.getPeripheral(deviceID));
    }

    /**
     * Called by the BRIRATEC SDK when an OTA update has failed
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param error    the integer value of an OTA status error code
     */
    @Override
    public void updateFailed(int deviceID, int error) {
        BriratecErrorCode errorCode = BriratecErrorCode.fromInt(error);
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        p.updating = false;
        p.lastUpdateProgress = null;
        listener.updateFailed(p, errorCode);
        Log.i(TAG, "OTADBG OTA update failed asynchronously with error " + errorCode);
    }

    /**
     * Called by the BRIRATEC SDK when a connected device enters or exits sleep tracking mode
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param newState the state the sleep mode changed to
     */
    @Override
    public void deviceSleepModeChanged(int deviceID, int newState) {
        // The SDK value is used as an ordinal index. A value outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        SleepTrackingState state = SleepTrackingState.values()[newState];
        Log.d(TAG, "Sleepmode changed to " + state);
        listener.deviceSleepModeChanged(peripheralMap.getPeripheral(deviceID), state);
    }

    /**
     * Called by the BRIRATEC SDK when the total number of expected seconds for a update packet filetest has been determined
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param seconds  the number of seconds the packet filetest is estimated to run for
     */
    @Override
    public void testUpdateDuration(int deviceID, double seconds) {
        listener.testUpdateDuration(peripheralMap.getPeripheral(deviceID), seconds);
    }

    /**
     * Called by the BRIRATEC SDK when the number of seconds since the first packet filetest packet was sent has been updated
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param seconds  the number of seconds that have elapsed since the first packet filetest packet was sent
     */
    @Override
    public void testUpdateElapsed(int deviceID, double seconds) {
        listener.testUpdateElapsed(peripheralMap.getPeripheral(deviceID), seconds);
    }

    /**
     * Called by the BRIRATEC SDK when the progress of the packet filetest file load of a specific test has changed
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param curFile  the current file number into the number of files being tested, starting from 0
     * @param numFiles the total number of files being tested
     * @param curTest  the current test numbered from 0
     * @param numTests the total number of tests being run
     * @param fileSize the size of the current file
     */
    @Override
    public void testUpdateProgress(int deviceID, int curFile, int numFiles, int curTest, int numTests, int fileSize) {
        listener.testUpdateProgress(peripheralMap.getPeripheral(deviceID), curFile, numFiles, curTest, numTests, fileSize);
    }

    /**
     * Called by the BRIRATEC SDK when the status of the packet filetest has changed
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param status   A string describing the current status of the packet filetest
     */
    @Override
    public void testUpdateStatus(int deviceID, String status) {
        listener.testUpdateStatus(peripheralMap.getPeripheral(deviceID), status);
    }

    /**
     * Called by the BRIRATEC SDK when the number of passes of the packet filetest has been updated
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param passed   number of file tests that have passed
     */
    @Override
    public void testUpdatePass(int deviceID, int passed) {
        listener.testUpdatePass(peripheralMap.getPeripheral(deviceID), passed);
    }

    /**
     * Called by the BRIRATEC SDK when the number of failures of the packet filetest has been updated
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param failed   number of file tests that have failed
     */
    @Override
    public void testUpdateFail(int deviceID, int failed) {
        listener.testUpdateFail(peripheralMap.getPeripheral(deviceID), failed);
    }

    /**
     * Called by the BRIRATEC SDK when the packet filetest has concluded
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     */
    @Override
    public void testEnded(int deviceID) {
        listener.testEnded(peripheralMap.getPeripheral(deviceID));
    }

    /**
     * Called by the BRIRATEC SDK when a serious error occurs
     *
     * @param error  a value of BRIRATECErrorCode representing a specific kind of error
     * @param method the SDK method in which the error occurred
     */
    @Override
    public void sdkError(int error, String method) {
        listener.sdkError(BriratecErrorCode.values()[error], method);
    }

    /**
     * Called by the BRIRATEC SDK when the application ID is needed for authenticating with a BRIRATEC peripheral
     *
     * @return the app name that the BRIRATEC peripheral is going to authenticate with
     */
    @SuppressWarnings("JniMissingFunction")
    @Override
    public String getApplicationID() {
        Log.i(TAG, "Returning application ID of " + appID);
        return appID;
    }

    /**
     * Called by the BRIRATEC SDK when a new activity bucket has been pushed to the phone from the device
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param activity a BRIRATECCumulativeActivityData object containing any of the newly acquired activity data
     */
    @Override
    public void updateCumulativeData(int deviceID, BriratecCumulativeActivityData[] activity) {
        listener.updateCumulativeData(peripheralMap.getPeripheral(deviceID), activity);
    }

    /**
     * Called by the BRIRATEC SDK when a command is received from the device to control music playback
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param command  the command passed from the device, imported from BRIRATECMusicCommand
     */
    @SuppressWarnings("MagicNumber")
    @Override
    public void receivedMusicCommand(int deviceID, int command) {
        // The command is an ordinal into BriratecMusicCommand, whose order is PLAY, PAUSE, PREV,
        // NEXT. Reordering the enum changes what the device's commands mean.
        BriratecMusicCommand theCommand = BriratecMusicCommand.values()[command];
        Log.d(TAG, "Received music command " + theCommand);
        Intent i = new Intent(MUSIC_SERVICE_INTENT);
        switch (theCommand) {
            case BRIRATEC_MUSIC_PLAY:
                i.putExtra("command", "play");
                break;
            case BRIRATEC_MUSIC_PAUSE:
                i.putExtra("command", "pause");
                break;
            case BRIRATEC_MUSIC_NEXT_TRACK:
                i.putExtra("command", "next");
                break;
            case BRIRATEC_MUSIC_PREV_TRACK:
                i.putExtra("command", "previous");
                break;
            // If a command is unhandled, the intent is still forwarded, just without a "command"
            // extra.
            default:
                //catch if another type is added without being handled
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("New music command added but not handled"));
                break;
        }

        listener.receivedMusicCommand(peripheralMap.getPeripheral(deviceID), i);
    }

    /**
     * Called by the BRIRATEC SDK when the state of the phones music playing is requested
     *
     * @return true if the phone is currently playing media, false if not
     */
    @Override
    public boolean isMusicPlaying() {
        // The listener is asked twice, once for the log and once for the return value, so the two
        // answers can differ.
        Log.d(TAG, "received music state query, returning" + listener.isMusicPlaying());
        return listener.isMusicPlaying();
    }

    /**
     * Called by the BRIRATEC SDK with a chunk of its log output; only the arrival is logged here
     *
     * @param deviceID          A BRIRATEC SDK unique identification of the device
     * @param s                 the chunk of log lines
     * @param isFinishedSending whether this is the final chunk
     */
    @Override
    public void writeLogs(int deviceID, String s, boolean isFinishedSending) {
        Log.d(TAG, "Received SDK logging chunk with finalWrite " + isFinishedSending);
    }

    /**
     * Callback to support asking for a iarchive file through BTLE
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param files    the File object representing the array of BRIRATEC archived file
     */
    @Override
    public void didRetrieveBriratecFile(int deviceID, BriratecFile[] files) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        Log.d(TAG, files.length + " raw files received from peripheral " + p);
        listener.didRetrieveBriratecFile(p, files);

    }

    /**
     * A callback to report whether a delete request for a file was successful
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param filename the file name of the file that had been to be deleted
     * @param success  whether or not the device was able to successfully perform the delete
     */
    @Override
    public void didFinishDeletingFile(int deviceID, String filename, boolean success) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        Log.d(TAG, filename + "  deleted from peripheral " + p);
        listener.didFinishDeletingFile(p, filename, success);
    }

    /**
     * A callback to report when an updated operation status has been received from a device
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param opStatus the operation status of the device represented by the new operation status type
     */
    @Override
    public void operationStatusChanged(int deviceID, BriratecOperationStatus opStatus) {
        Log.i(TAG, "Device operation status changed to " + opStatus);
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        listener.operationStatusChanged(p, opStatus);
    }

    /**
     * A callback to indicate that the communication processor has been stuck busy. The device
     * is disconnected, closed and scanned for again to retry.
     *
     * @param deviceID    a BRIRATEC SDK unique identification of the device
     * @param cpStatus    the status of the communication processor
     * @param devStatus   the status of the device
     * @param secondsBusy how many seconds the processor has been busy
     */
    @Override
    public void busyStatusChanged(int deviceID, int cpStatus, int devStatus, long secondsBusy) {
        Log.d(TAG, "CP busy " + cpStatus + ", " + devStatus + "for " + secondsBusy + " seconds.");
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        Log.i(TAG, "stuck CP busy, disconnecting to retry");
        // Recovery means the full teardown: SDK state is reset, the gatt is closed, and a rescan
        // looks for the same peripheral by name.
        onDeviceDisconnected(p);
        close(p);
        scanFor(p);
    }

    /**
     * A callback to indicate that a file write has been successfully completed or has failed
     *
     * @param deviceID a BRIRATEC SDK unique identification of the device
     * @param success  whether the file write was successfully completed
     * @param filename the file name of the information being written
     */
    @Override
    @SuppressWarnings("JniMissingFunction")
    public void userFileStatusUpdated(int deviceID, boolean success, String filename) {
        if (listener != null) {
            Peripheral p = peripheralMap.getPeripheral(deviceID);
            if ("Alarms.skd".equals(filename)) {
                listener.didSaveAlarmsToPeripheral(p, success);
            }
            Log.d(TAG, "file: " + filename + ", updated: " + success);
        }
    }

    /**
     * A callback when notification or survey has expired or been sent to the peripheral
     *
     * @param deviceID           a BRIRATEC SDK unique identification of the device
     * @param notificationNumber the notification number
     * @param status             the notification status
     */
    @Override
    public void notificationStateChanged(int deviceID, int notificationNumber, int status) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        if (p != null) {
            Log.i(TAG, p + ": Notification id " + notificationNumber + " returned state " + status);
            listener.notificationStateChanged(p, notificationNumber, NotificationState.fromInt(status));
        } else {
            Log.e(TAG, "Notification state change in untracked peripheral");
        }
    }

    /**
     * A callback when a survey has expired or been sent to the peripheral
     *
     * @param deviceID           a BRIRATEC SDK unique identification of the device
     * @param notificationNumber the survey number
     * @param status             the notification status
     */
    @Override
    public void surveyStateChanged(int deviceID, int notificationNumber, int status) {
        Peripheral p = peripheralMap.getPeripheral(deviceID);
        if (p != null) {
            Log.i(TAG, p + ": Survey id " + notificationNumber + " returned state " + status);
            listener.surveyStateChanged(p, notificationNumber, NotificationState.fromInt(status));
        } else {
            Log.e(TAG, "Survey state change in untracked peripheral");
        }
    }

    public Map<String, Peripheral> getFoundPeripherals() {
        return foundPeripherals;
    }

    public void setListener(PeripheralManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Reinitialize the Bluetooth objects created during the initialization of
     * PeripheralManager
     *
     * @param c the android Context the PeripheralManager is running in
     */
    public void reinitialize(final Context c, final Peripheral peripheral) {
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Reinitializing Bluetooth");
                scanning = false;
                peripheralMap.nullAllGatts(peripheral);
                Log.i(TAG, "Reinitializing complete");
            }
        });
    }

    public void reinitialize(final Context c) {
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Reinitializing Bluetooth");
                mBluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                scanning = false;
                peripheralMap.nullAllGatts();
                Log.i(TAG, "Reinitializing complete");
            }
        });
    }

    public boolean scanFor(Peripheral p) {
        Log.i(TAG, "Scanning for peripheral " + p);
        connectionTarget = p.getName();
        return scan();
    }

    public boolean scanForCode(String code) {
        Log.i(TAG, "Scanning for peripheral with code " + code);
        targetCode = code;
        return scan();
    }

    public boolean scan() {
        return scan(DEFAULT_SCAN_LENGTH);
    }

    public boolean scan(final int scanMs) {
        boolean result = false;
        Log.i(TAG, "starting scan...");

        Log.d(TAG, "There are " + mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).size() + " connected devices already");
        //Pull in any connected devices already connected by other apps
        for (BluetoothDevice device : mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT)) {
            Log.d(TAG, "Found a connected device during scanLeDevice: " + device.getName());

            // Devices another app already connected show up with RSSI 0, which always passes the
            // MIN_RSSI filter.
            scannedDevices.add(new ScanResult(device, 0, System.currentTimeMillis()));
            bluetoothHandler.post(foundDeviceCaller);
        }

        // Only one scan runs at a time. Connected devices above are queued even when this call is
        // rejected.
        if (mBluetoothAdapter != null && !scanning) {
            scanning = true;

            bluetoothHandler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    startSearching();
                    boolean scanStarted;
                    scanStarted = mBluetoothAdapter.startLeScan(mLeScanCallback);

                    Log.d(TAG, "scanStarted = " + scanStarted);
                    if (scanStarted) {
                        // scanMs is passed to postDelayed, so it is in milliseconds: the default
                        // 11500 stops the scan after 11.5 s.
                        bluetoothHandler.postDelayed(scanStopper, scanMs);
                    } else {
                        scanning = false;
                        // A failed start clears every pending handler task, including connection
                        // timeouts and reconnects, before asking the user to restart Bluetooth.
                        // onBluetoothRestart then runs the saved retry.
                        bluetoothHandler.removeCallbacksAndMessages(null);
                        postBluetoothRestartRunnable = new Runnable() {
                            @Override
                            public void run() {
                                scan();
                            }
                        };
                        listener.onPromptBluetoothRestart();
                    }
                }
            });

            result = true;
        } else if (scanning) {
            Log.e(TAG, "ALREADY SCANNING, can't scan");
        } else {
            Log.e(TAG, "start scan failed, no bluetoothAdapter");
        }
        return result;
    }

    public boolean stopScan() {
        return stopScan(false);
    }

    private boolean stopScan(final boolean timeout) {
        Log.v(TAG, "stopping scan...");
        boolean result;
        if (mBluetoothAdapter != null) {
            bluetoothHandler.post(new Runnable() {
                @Override
                public void run() {
                    endScan(timeout);
                    // The queue is cleared after the scan stops, so results that have not been
                    // handled yet are dropped.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    bluetoothHandler.removeCallbacks(foundDeviceCaller);
                    scannedDevices.clear();
                }
            });
            result = true;

            // On devices from M (API 23) onward, a scan that times out may mean location is off.
            // This is checked only for timeouts, not for explicit stops.
            if (timeout) {
                // check if location services is enabled
                // and if not prompt the user
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            listener.onPromptTurnOnLocationServices();
                        }

                    }
                } catch (IllegalArgumentException ex) {
                    Crashlytics.getInstance().core.logException(new IllegalArgumentException("Location manager provider provided was null"));
                    Log.e(TAG, "Location manager provider provided was null", ex);
                }
            }
        } else {
            Log.e(TAG, "stop scan failed, no Bluetooth adapter");
            endScan(timeout);
            result = false;
        }
        return result;
    }

    private void endScan(boolean timeout) {
        if (scanning) {
            Log.v(TAG, "Stopping scan...");
        }
        scanning = false;
        // Ending a scan also forgets the name and code targets, so a target found after the stop
        // is not reported.
        connectionTarget = null;
        targetCode = null;
        bluetoothHandler.removeCallbacks(scanStopper);

        listener.onStopScan(timeout);

        stopSearching();
    }

    /**
     * Bind to a remote BLE device identified by name
     *
     * @param peripheral           an object representing the desired peripheral device to bind to
     * @param pair                 whether the pair process should be forced if it has not been done before
     * @param startingActivityData activity data handed to the registration of the peripheral
     */
    public void connect(Peripheral peripheral, boolean pair,
                        BriratecActivityData startingActivityData) {
        Log.d(TAG, peripheral + " connecting with starting activity data " + startingActivityData.toString());
        peripheral.setStartingActivityData(startingActivityData);
        connect(peripheral, pair);
    }


    /**
     * Bind to a remote BLE device identified by name
     *
     * @param peripheral The device to connect to
     * @param pair       Tells the SDK whether to give the user a fresh pairing code
     */
    public void connect(final Peripheral peripheral, final boolean pair) {
        // This throws if no adapter was obtained at init, even though the posted block checks for
        // a null adapter later.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "tried to connect to device when bluetooth is off");
            return;
        }

        // Any reconnect scheduled for this peripheral is cancelled first, so an explicit connect
        // cannot race a delayed ScheduledReconnect.
        bluetoothHandler.removeCallbacks(peripheralMap.getScheduledReconnect(peripheral));
        peripheral.setShouldPair(pair);

        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothAdapter == null || peripheral.getAddress() == null) {
                    Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
                    return;
                }

                if (peripheral.isBluetoothConnected()) {
                    Log.w(TAG, "Connecting when already connected!");
                    return;
                }

                Log.i(TAG, "Connect has been called on " + peripheral.toString());

                // Not tracked yet: register it with its timeout and reconnect runnables.
                if (peripheralMap.getPeripheral(peripheral.getName()) == null) {
                    peripheralMap.createPeripheral(peripheral);
                    peripheralMap.setConnectionTimeoutSoft(peripheral, new ConnectionTimeoutSoft(peripheral));
                    peripheralMap.setScheduledReconnect(peripheral, new ScheduledReconnect(peripheral));
                }

                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(peripheral.getAddress());

                // A soft timeout left from an earlier attempt is removed, and a new one is posted
                // once the gatt connect has been issued.
                bluetoothHandler.removeCallbacks(peripheralMap.getConnectionTimeoutSoft(peripheral));

                peripheral.setStopReconnect(false);

                startSearching();

                // The session start time is written only on the first attempt. Reconnects within
                // one attempt keep the original time, so the hard timeout covers every retry.
                if (!peripheral.isConnectionStarted()) {
                    peripheral.setConnectionStartedTime(System.currentTimeMillis());
                    peripheral.setConnectionStarted(true);
                    Map<String, String> flurryParams = new HashMap<>();
                    flurryParams.put("device_name", peripheral.getName());
                    flurryParams.put("device_address", peripheral.getAddress());
                    LoggingManager.logSessionStart(LoggingManager.LOGSESSION.CONNECTION, flurryParams);
                }
                failStage = LoggingManager.LOGEVENT.BT_FAIL_BLUETOOTH_CONNECT;
                // An existing gatt is reused through connect() instead of opening another client.
                // A new one is created with autoConnect false.
                if (peripheral.getGatt() != null) {
                    Log.i(TAG, peripheral + " BTSTATE connecting to existing gatt...");
                    peripheral.getGatt().connect();
                } else {
                    Log.i(TAG, peripheral + " BTSTATE acquiring new gatt and connecting...");
                    peripheral.setGatt(device.connectGatt(context,
                            false, mGattCallback));
                }

                peripheral.refreshDeviceServicesCache(peripheral.getGatt());
                bluetoothHandler.postDelayed(peripheralMap.getConnectionTimeoutSoft(peripheral), CONNECTION_SOFT_TIMEOUT);
            }
        });
    }

    /**
     * Use this function to disconnect from a bound peripheral. If the peripheral is not bound,
     * this function will do nothing.
     *
     * @param p disconnect from the peripheral this object represents
     */
    public void disconnect(Peripheral p) {
        disconnect(p, true);
    }

    /**
     * @param p Disconnects the peripheral without marking the disconnect as manual.
     *          This allows the peripheral to be reconnected automatically.
     */
    public void disconnectAndReconnect(Peripheral p) {
        disconnect(p, false);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close(final Peripheral p) {
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                if (p == null) {
                    Log.e(TAG, "close() received null peripheral");
                    return;
                }

                if (p.getGatt() == null) {
                    Log.w(TAG, p
                            + " received closed() while gatt already closed");
                    return;
                }

                if (p.isBluetoothConnected()) {
                    PeripheralManagerWrapper.didDisconnect(peripheralMap.getDeviceID(p));
                }

                p.setConnected(false);
                p.setBluetoothConnected(false);

                // A manual disconnect removes the peripheral from tracking. An automatic one keeps
                // it tracked, so its runnables stay available for a reconnect.
                if (p.getManualDisconnect()) {
                    peripheralMap.deletePeripheral(peripheralMap.getDeviceID(p));
                }

                p.setManualDisconnect(false);

                //At this point regardless of whether manual or not, we close as we've disconnected
                Log.i(TAG, p + " Closing gatt...");
                // The gatt is closed before it is nulled, and it is nulled even if close throws,
                // so a later connect always creates a fresh client.
                try {
                    p.getGatt().close();
                }catch(NullPointerException e){
                    Log.e(TAG, p + "NullPointerException on trying to close Gatt");
                    Crashlytics.getInstance().core.logException(e);
                }
                p.setGatt(null);
            }
        });
    }

    /**
     * Call within PeripheralManagerListener.onPromptBluetoothRestart to force bluetooth to be restarted
     * and set a callback to occur once the Bluetooth has restarted.
     */
    @SuppressWarnings("unused")
    public void onBluetoothRestart() {
        if (postBluetoothRestartRunnable != null) {
            bluetoothHandler.post(postBluetoothRestartRunnable);
        } else {
            Log.d(TAG, "Bluetooth was restarted with a null runnable, no action to be taken");
        }

    }

    /**
     * Call this method outside the scanning/connection sequence to notify
     * the scanner that bluetooth has turned off.
     *
     * @param peripheral The peripheral we're disconnecting from
     */
    @SuppressWarnings("unused")
    public void notifyBluetoothOff(Peripheral peripheral) {
        if (peripheral != null) {
            peripheral.setGatt(null);
        }
    }

    /**
     * Permanently exclude a device from the scanned list
     */
    @SuppressWarnings("unused")
    public void excludeDevice(String name) {
        Log.d(BEACON_TAG, "Excluding device " + name);
        exclusionList.add(name);
    }

    /**
     * Explicitly remove a device from the exclusion list
     */
    @SuppressWarnings("unused")
    public void includeDevice(String name) {
        Log.d(BEACON_TAG, "Including device " + name);
        exclusionList.remove(name);
    }

    /**
     * Determine whether a device is on neither the exclusion nor the invalid list
     */
    public boolean isDeviceIncluded(String name) {
        return !(exclusionList.contains(name) || invalidList.contains(name));
    }

    public BriratecErrorCode beginRegistration(Peripheral p, BriratecActivityData startingActivityData) {
        p = getPeripheralInstance(p.getName(), p.getAddress());
        BriratecErrorCode result;
        if (p != null && p.isConnected()) {
            PeripheralManagerWrapper.beginRegistration(peripheralMap.getDeviceID(p), startingActivityData);
            result = BriratecErrorCode.BRIRATEC_OK;
        } else {
            Log.e(TAG, "Auth start failed, not connected");
            result = BriratecErrorCode.BRIRATEC_ERROR_NO_COMMUNICATION;
        }
        return result;
    }

    @BriratecAnnotations.Debug
    public long getLastScanResponseMs() {
        return lastScanResponseMs;
    }

    public void disableSleepTrackingMode(Peripheral p) {
        PeripheralManagerWrapper.disableSleepTrackingMode(peripheralMap.getDeviceID(p));
    }

    public void enableSleepTrackingMode(Peripheral p) {
        PeripheralManagerWrapper.enableSleepTrackingMode(peripheralMap.getDeviceID(p));
    }

    public BriratecErrorCode runUpdateWithFileName(Peripheral p, String filename, boolean isArchive) {
        Log.i(TAG, p + " OTADBG update filename is " + filename);
        BriratecErrorCode status;
        int resInt = PeripheralManagerWrapper.runUpdateWithFileName(peripheralMap.getDeviceID(p), filename, isArchive);
        status = BriratecErrorCode.values()[resInt];
        if (status == BriratecErrorCode.BRIRATEC_OK) {
            Log.i(TAG, p + " OTADBG update started successfully");
            p.updating = true;
        } else {
            Log.e(TAG, "OTADBG Failing update start, fatal error " + status);
        }
        return status;
    }


    /**
     * Completes the registration of a user on the device for use with synchronizing
     * activity data between device and cloud service
     *
     * @param token An existing token for persisting local-cloud user associations
     */
    public void finishRegistration(Peripheral p, String token) {
        Log.d(TAG, p + "Finishing registration...");
        PeripheralManagerWrapper.finishRegistration(peripheralMap.getDeviceID(p), token);
    }

    /**
     * Call to remove the current user and auth data from a device. The device is disconnected
     * after a short delay.
     */
    public void removeUser(final Peripheral p, boolean disconnect) {
        Log.d(TAG, p + "Remove user called");
        fromDeregister = true;
        p.setShouldPair(false);
        if (disconnect) {
            p.setStopReconnect(true);
            // When disconnecting, every pending handler task is cancelled, including timeouts and
            // reconnects of other peripherals.
            bluetoothHandler.removeCallbacksAndMessages(null);
        }
        p.setStartingActivityData(null);
        // Setting -1 keeps RX2 writes off turbo until onConnected reads the CP version again.
        p.setCpVersion(-1);
        PeripheralManagerWrapper.removeUser(peripheralMap.getDeviceID(p));
        // The SDK is given 5000 ms to send the removal before the link is dropped manually.
        bluetoothHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect(p);
            }
        }, DEREGISTER_DELAY);
    }

    /**
     * Resets the connection state of a device that has disconnected and notifies the listener and SDK
     *
     * @param p the Peripheral object that disconnected
     */
    public void onDeviceDisconnected(Peripheral p) {
        p.setConnectionStarted(false);
        p.setConnected(false);
        p.setBluetoothConnected(false);
        listener.onDisconnected(p);

        if (peripheralMap.isTracked(p)) {
            peripheralMap.clearPendingPackets(p);
            peripheralMap.setSendingPackets(p, false);

            PeripheralManagerWrapper.didDisconnect(peripheralMap.getDeviceID(p));
        }
    }

    public void startFileTests(Peripheral p) {
        PeripheralManagerWrapper.startFileTests(peripheralMap.getDeviceID(p));
    }

    public boolean startFileTestsWithParameters(Peripheral p, int numFiles, int numTimes, int min, int max, boolean rand, int inc) {
        return PeripheralManagerWrapper.startFileTestsWithParameters(peripheralMap.getDeviceID(p), numFiles, numTimes, min, max, rand, inc);
    }

    public void debugAuthDevice(Peripheral p)

    {
        PeripheralManagerWrapper.debugAuthDevice(peripheralMap.getDeviceID(p));
    }

    public int getBattery(Peripheral p) {
        int level = PeripheralManagerWrapper.getBattery(peripheralMap.getDeviceID(p));
        // The level is stored only when DeviceInfo has already been received; it is not created
        // here.
        if (p.getDeviceInfo() != null)
            p.getDeviceInfo().setBattery(level);
        return level;
    }

    /**
     * Call to delete a list of datetimes of cumulative activity data
     *
     * @param deleteList the datetimes of the entries to delete
     */
    public boolean deleteCumulativeActivityDataList(Peripheral p, BriratecDateTime[] deleteList) {
        StringBuilder sb = new StringBuilder();
        sb.append(p).append(" deleting cumulative activity data list: ");
        for (BriratecDateTime deleteTime : deleteList)
            sb.append(deleteTime).append(", ");
        Log.d(TAG, sb.toString());
        return PeripheralManagerWrapper.deleteActivityDataList(peripheralMap.getDeviceID(p), deleteList, deleteList.length);
    }

    public BriratecErrorCode deleteBriratecFile(Peripheral p, BriratecFile file) {
        BriratecErrorCode status;

        if (!peripheralMap.isTracked(p)) {
            Log.e(TAG, "deleteBriratecFile call on untracked peripheral " + p);
            status = BriratecErrorCode.BRIRATEC_ERROR;
        } else {
            int deviceID = peripheralMap.getDeviceID(p);
            int code = PeripheralManagerWrapper.deleteBriratecFile(deviceID, file);
            status = BriratecErrorCode.fromInt(code);
            Log.d(TAG, "Deleting file:" + file.getFilename() + ", Status: " + status);
        }

        return status;
    }

    public BriratecErrorCode downloadAll(Peripheral p) {
        BriratecErrorCode status;

        if (!peripheralMap.isTracked(p)) {
            Log.e(TAG, "downloadAll call on untracked peripheral " + p);
            status = BriratecErrorCode.BRIRATEC_ERROR;
        } else {
            int code = PeripheralManagerWrapper.downloadAll(peripheralMap.getDeviceID(p));
            status = BriratecErrorCode.fromInt(code);
            Log.i(TAG, "downloading all non-whitelisted files for: " + p + ", Status: " + status);
        }

        return status;
    }

    public void setFileOffloadWhitelist(Peripheral p, String[] whitelist) {
        if (!peripheralMap.isTracked(p)) {
            Log.e(TAG, "setFileOffloadWhitelist call on untracked peripheral " + p);
        } else {
            PeripheralManagerWrapper.setFileOffloadWhitelist(peripheralMap.getDeviceID(p), whitelist, whitelist.length);
        }
    }

    public void disableBluetooth() {
        Log.i(TAG, "Manually disabling Bluetooth");
        disablingBluetooth = true;
        mBluetoothAdapter.disable();
    }

    public void enableBluetooth() {
        Log.i(TAG, "Manually enabling Bluetooth");
        disablingBluetooth = false;
        mBluetoothAdapter.enable();
    }

    public void setActivityGoal(Peripheral p, BriratecActivityGoal goal) {
        p.currentGoal = goal;
        sendActivityGoal(p);
    }

    public void setMilestones(Peripheral p, BriratecMilestoneGroup milestoneGoals) {
        Log.d(TAG, p + " Setting Milestones");
        p.milestones = milestoneGoals.toArray();
        sendMilestones(p);
    }

    public void updateUser(Peripheral p, BriratecUserProfile newUser) {
        Log.i(TAG, p + " updating user to " + newUser.toString());
        PeripheralManagerWrapper.updateUser(peripheralMap.getDeviceID(p), newUser);
    }

    /**
     * add a new notification to the queued notification list on the device
     *
     * @param p          the desired Peripheral object to perform the notification add action with
     * @param id         The notification id to identify it with the on-device reporting with
     * @param notifType  An integer enumerated type of what kind of notification it is
     * @param vendorData The actual notification vendor data
     */
    public void addNotification(Peripheral p, int id, NotificationType notifType, String vendorData, String title) {
        Log.i(TAG, p + " NOTIFICATION: type " + notifType + " id " + id);
        PeripheralManagerWrapper.addNotification(peripheralMap.getDeviceID(p), id, notifType.ordinal(), vendorData, title, null, null);
    }

    public void addNotification(final Peripheral p, int id, NotificationType notifType, String vendorData, String title, BriratecDateTime scheduled, BriratecDateTime expire) {
        Log.d(TAG, p + " NOTIFICATION: id " + id + " type " + notifType + " schedule " + scheduled + " expire " + expire);
        PeripheralManagerWrapper.addNotification(peripheralMap.getDeviceID(p), id, notifType.ordinal(), vendorData, title, scheduled, expire);
    }

    /**
     * Add a new survey to the queued survey list on the device
     *
     * @param p            the desired Peripheral object to perform the survey add action with
     * @param id           the id of the survey being requested
     * @param question     the question to pose to the user
     * @param choice       the possible answers to the question to be presented by the user
     * @param schedule_utc the time to schedule the posting of the survey
     * @param expire_utc   the time to expire the survey (assuming user has not yet responded)
     */
    public void addSurvey(Peripheral p, final int id, final String question, final String[] choice, BriratecDateTime schedule_utc, BriratecDateTime expire_utc) {
        Log.v(TAG, p + "processing survey " + id + " with question " + question);
        // Oversized text is only reported to Crashlytics; the full question is still sent.
        if (question.length() > MAX_NOTIFICATION_LENGTH) {
            Log.w(TAG, p + " survey question String too many characters (" + question.length() + ")");
            //Exception MAX_NOTIFICATION_LENGTH
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("survey question:" + question + " has too many characters (MAX is" + MAX_NOTIFICATION_LENGTH + ")"));
        }
        // Choices are joined with '|', with no delimiter after the last one, for example
        // {"Yes","No"} gives "Yes|No". The 32-character limit applies to the joined string,
        // including delimiters, and a longer string is reported but still sent.
        StringBuilder sb = new StringBuilder(MAX_NOTIFICATION_TITLE);
        for (int i = 0; i < choice.length; i++) {
            sb.append(choice[i]);
            //don't add delimiter for last option
            if (i != choice.length - 1) {
                sb.append(PIPE_DELIMITER);
            }
        }
        if (sb.length() > MAX_NOTIFICATION_TITLE) {
            Log.w(TAG, p + "survey choices String too many characters (" + sb.length() + ")");
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("survey choices:" + sb + " has too many characters (MAX is" + MAX_NOTIFICATION_TITLE + ")"));
        }
        Log.v(TAG, p + " sending choices string " + sb.toString());
        PeripheralManagerWrapper.addSurvey(peripheralMap.getDeviceID(p), id, question, sb.toString(), schedule_utc, expire_utc);
    }

    public void addSurvey(Peripheral p, final int id, final String question, final String[] choice) {
        addSurvey(p, id, question, choice, null, null);
    }

    public SleepTrackingState getSleepTrackingState(Peripheral p) {
        int code = PeripheralManagerWrapper.getSleepTrackingState(peripheralMap.getDeviceID(p));
        return SleepTrackingState.values()[code];
    }

    public boolean enableInteractiveMode(Peripheral p) {
        Log.d(TAG, p + "setting interactive true");
        return PeripheralManagerWrapper.enableInteractiveMode(peripheralMap.getDeviceID(p));
    }

    public boolean disableInteractiveMode(Peripheral p) {
        Log.d(TAG, p + "setting interactive false");
        return PeripheralManagerWrapper.disableInteractiveMode(peripheralMap.getDeviceID(p));
    }

    public boolean isUpdating(Peripheral p) {
        return p.updating;
    }

    /**
     * Sets peripheral updating to newUpdating and sets the appropriate log write state on
     * the device when the updating state changes
     *
     * @param newUpdating the new updating state
     */
    private void setUpdating(Peripheral p, boolean newUpdating) {
        // Log writing changes only on a real transition, so repeated calls do not resend the
        // setting to the device.
        if (p.updating != newUpdating) {
            setLogWrite(p, newUpdating);

            // Set new state after writing change to the device, so logging
            // can occur when turning log writing off.
            p.updating = newUpdating;
        }
    }

    public void musicPlayingStateChanged(Peripheral p) {
        Log.d(TAG, p + " musicPlayingStateChanged");
        PeripheralManagerWrapper.musicPlayingStateChanged(peripheralMap.getDeviceID(p));
    }

    public void setCustomActivity(Peripheral p, int activity, int goalPercent) {
        Log.d(TAG, p + " setting custom activity data");
        PeripheralManagerWrapper.setCustomActivity(peripheralMap.getDeviceID(p), activity, goalPercent);
    }

    /**
     * use the name from the hw security chip if possible
     *
     * @param originalName the name to convert to the internal name
     * @return the name to be used
     */
    public static String getAdvertisingName(String originalName) {
        String advertisingName;
        if (originalName != null) {
            advertisingName = PeripheralManagerWrapper.getAdvertisingName(originalName);
            // The SDK-derived name is preferred; a null or empty result falls back to the
            // advertised name.
            if (advertisingName == null || advertisingName.length() <= 0) {
                advertisingName = originalName;
            }
        } else {
            advertisingName = originalName;
        }
        return advertisingName;
    }

    //
    // Getters and setters
    //

    public boolean isSearching() {
        return isSearching;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isTracked(final String name) {
        return peripheralMap.isTracked(name);
    }

    public void setLogWrite(Peripheral p, boolean logWrite) {
        Log.i(TAG, p + " Setting SDK logging to " + logWrite);
        int id = peripheralMap.getDeviceID(p);
        PeripheralManagerWrapper.setLogWrite(id, logWrite);
    }

    public BriratecOperationStatus getOperationStatus(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        BriratecOperationStatus value = PeripheralManagerWrapper.getOperationStatus(id);
        Log.d(TAG, "returning operation status of " + value);
        return value;
    }

    public String getFirmwareVersion(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        String value = PeripheralManagerWrapper.getFirmwareVersion(id);
        Log.v(TAG, "returning firmware version " + value);
        return value;
    }

    @SuppressWarnings("unused")
    public String getFontVersion(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        String value = PeripheralManagerWrapper.getFontVersion(id);
        Log.v(TAG, "returning font version " + value);
        return value;
    }

    public String getCypressVersion(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        String value = PeripheralManagerWrapper.getCypressVersion(id);
        Log.v(TAG, "returning firmware version of " + value);
        return value;
    }

    public boolean checkForNewData(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        boolean value = PeripheralManagerWrapper.checkForNewData(id);
        Log.d(TAG, "checkForNewData returned with result " + value);
        return value;
    }

    @SuppressWarnings("JniMissingFunction")
    public BriratecVendor getVendorID(Peripheral p) {
        BriratecVendor value;
        int id;
        if (peripheralMap.isTracked(p)) {
            id = peripheralMap.getDeviceID(p);
            int vendor = PeripheralManagerWrapper.getVendorID(id);
            Log.d(TAG, "received vendor id " + vendor);
            switch (vendor) {
                case -1:
                    value = BriratecVendor.VENDOR_UNKNOWN;
                    break;
                case 0:
                    value = BriratecVendor.VENDOR_BRIRATEC;
                    break;
                case 1:
                    value = BriratecVendor.VENDOR_SBW;
                    break;
                case 2:
                    value = BriratecVendor.VENDOR_ACER;
                    break;
                case 3:
                    value = BriratecVendor.VENDOR_TOFASCO;
                    break;
                case 4:
                    value = BriratecVendor.VENDOR_WALGREENS;
                    break;
                case 5:
                    value = BriratecVendor.VENDOR_ACTIV;
                    break;
                case 6:
                    value = BriratecVendor.VENDOR_GENERIC;
                    break;
                case 7:
                    value = BriratecVendor.VENDOR_PFIZER;
                    break;
                // 0xFFFF means no vendor. Values outside the table are reported to the listener as
                // an error and treated as unknown.
                case 0xFFFF:
                    value = BriratecVendor.VENDOR_NONE;
                    break;
                default:
                    listener.reportError(BriratecErrorDescription.UNKNOWN_VENDOR);
                    value = BriratecVendor.VENDOR_UNKNOWN;
                    break;
            }
        } else {
            value = BriratecVendor.VENDOR_UNKNOWN;
        }
        return value;
    }

    @SuppressWarnings({"JniMissingFunction", "unused"})
    public BriratecManufacturer getManufacturerID(Peripheral p) {
        BriratecManufacturer value;
        int id;
        if (peripheralMap.isTracked(p)) {
            id = peripheralMap.getDeviceID(p);
            int manu = PeripheralManagerWrapper.getManufacturerID(id);
            Log.d(TAG, "received manufacturer id " + manu);
            switch (manu) {
                case -1:
                    value = BriratecManufacturer.MANUFACTURER_UNKNOWN;
                    break;
                case 0:
                    value = BriratecManufacturer.MANUFACTURER_YF;
                    break;
                case 0xFF:
                    value = BriratecManufacturer.MANUFACTURER_NONE;
                    break;
                default:
                    listener.reportError(BriratecErrorDescription.UNKNOWN_MANUFACTURER);
                    value = BriratecManufacturer.MANUFACTURER_UNKNOWN;
                    break;
            }
        } else {
            value = BriratecManufacturer.MANUFACTURER_UNKNOWN;
        }
        return value;
    }

    /**
     * A convenience function to allow general device resynchronization, rather than full device
     * resync by calling flushMessageLog
     */
    @SuppressWarnings("unused")
    public void resyncTime(Peripheral p) {
        Log.d(TAG, p + "Resync time on device");
        int id = peripheralMap.getDeviceID(p);
        PeripheralManagerWrapper.resyncTime(id);
    }

    /**
     * Flushes the message log of the device and returns the SDK result
     */
    @SuppressWarnings("unused")
    public BriratecErrorCode flushMessageLog(Peripheral p) {
        int code = PeripheralManagerWrapper.flushMessageLog(peripheralMap.getDeviceID(p));
        BriratecErrorCode result = BriratecErrorCode.values()[code];
        Log.d(TAG, p + "Flushed message log with result " + result);
        return result;
    }

    /**
     * Updates the vibrating alarms on the device
     *
     * @param alarms               the array of BriratecAlarmObjects representing the vibrating alarms to be set
     * @param snoozeCycles         the number of snooze cycles
     * @param cycleVibrations      the number of vibrations that will occur during the alarm triggering the vibrations
     * @param vibDurationInSeconds the amount of time each cycle will vibrate
     */
    @SuppressWarnings("unused")
    public BriratecErrorCode setVibratingAlarms(Peripheral p, BriratecAlarm[] alarms, int snoozeCycles, int cycleVibrations, int vibDurationInSeconds) {
        Log.d(TAG, p + " Setting " + alarms.length + " alarms");
        for (BriratecAlarm alarm : alarms) {
            Log.v(TAG, p + " Alarm: " + alarm.datetime.toString());
        }
        int code = PeripheralManagerWrapper.setVibratingAlarms(peripheralMap.getDeviceID(p), alarms, snoozeCycles, cycleVibrations, vibDurationInSeconds, alarms.length);
        return BriratecErrorCode.values()[code];
    }

    public BriratecErrorCode formatDevice(Peripheral p) {
        Log.d(TAG, p + " Formatting device");
        int id = peripheralMap.getDeviceID(p);
        return BriratecErrorCode.fromInt(PeripheralManagerWrapper.deleteAll(id));
    }

    public boolean checkBattery(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        return PeripheralManagerWrapper.checkBattery(id);
    }

    public void resendData(Peripheral p) {
        Log.d(TAG, p + "Resending data");
        int id = peripheralMap.getDeviceID(p);
        PeripheralManagerWrapper.resendData(id);
    }

    public boolean isPowered(Peripheral p) {
        int id = peripheralMap.getDeviceID(p);
        return PeripheralManagerWrapper.isPowered(id);
    }

    @SuppressWarnings("unused")
    public void crash() {
        PeripheralManagerWrapper.crash();
    }


    /**
     * A centralized method to generate a new peripheral from the canonical set or a new one
     * if it is not already found. Note, does not add the peripheral to the canonical set.
     *
     * @param name    the name of the peripheral
     * @param address the address of the peripheral
     * @return the canonical instance of a peripheral (if it exists in peripheralMap
     */
    public Peripheral getPeripheralInstance(String name, String address) {
        Peripheral canonicalP;
        if (peripheralMap.isTracked(name)) {
            canonicalP = peripheralMap.getPeripheral(name);
        } else if (foundPeripherals.containsKey(name)) {
            canonicalP = foundPeripherals.get(name);
        } else {
            // A new instance with RSSI -100 is returned without being added to the tracked or
            // found sets, so it is never null for a non-null name.
            canonicalP = new Peripheral(name, address, -100);
        }
        return canonicalP;
    }

    /**
     * A convenience function to get the canonical peripheral instance from a provided one.
     * If no instance exists within the PeripheralMap then the original provided is returned.
     * If a null object is provided as an argument, null gets returned.
     *
     * @param peripheral the peripheral to attempt to canonicalize
     * @return instance of the physical peripheral
     */
    public Peripheral getPeripheralInstance(Peripheral peripheral) {
        if (peripheral == null) {
            return null;
        }
        Peripheral canonicalP = getPeripheralInstance(peripheral.getName(), peripheral.getAddress());
        if (canonicalP == null) {
            canonicalP = peripheral;
        }
        return canonicalP;
    }

    public Peripheral getPeripheral(String number) {
        String peripheralName = getAdvertisingName(number);
        return getPeripheralInstance(peripheralName, null);
    }

    /**
     * A Callback for updating connection states
     */
    private void onConnected(Peripheral p) {
        LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_CONNECTION_SUCCESS, params);
        Map<String, String> newParams = new HashMap<>(params);
        newParams.put(FLURRY_RESULT_KEY, "Success");
        LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_CONNECTION_ATTEMPT_RESULT, newParams);
        // The CP version is read on every connection so RX2 can decide whether to use turbo
        // writes.
        p.setCpVersion(PeripheralManagerWrapper.getDeviceCPVersion(peripheralMap.getDeviceID(p)));
        p.setConnected(true);

        // The attempt is ended before the listener is called, so the soft timeout and any
        // scheduled reconnect are already cancelled.
        endConnectionAttempt(p);

        listener.onConnected(p);

        //send out any incomplete pieces after periph reports ready
        sendActivityGoal(p);
        sendMilestones(p);
    }

    /**
     * A Callback for making all the necessary updates and notifications of a connection failure
     */
    private void onConnectionFailed(Peripheral p, String failReason) {
        onConnectionFailed(p, failReason, ConnectionStage.NOT_SCANNING);
    }

    private void onConnectionFailed(Peripheral p, String failReason, ConnectionStage stage) {
        Log.e(TAG, "onConnectionFailed for " + failReason);
        fromDeregister = false;

        //flurry
        Map<String, String> newParams = new HashMap<>(params);
        // failStage holds the last stage reached, and it is shared by all peripherals.
        if (failStage != null) {
            LoggingManager.logEvent(failStage, params);
            newParams.put(FLURRY_RESULT_KEY, failStage.toString());
            LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_CONNECTION_ATTEMPT_RESULT, newParams);
        } else {
            newParams.put(FLURRY_RESULT_KEY, "Timeout in unknown stage");
            LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_CONNECTION_ATTEMPT_RESULT, newParams);
        }
        //end flurry

        endConnectionAttempt(p);
        // The failed peripheral is disconnected manually, so its close removes it from tracking.
        // The reconnect runnable was fetched before that.
        disconnect(p);

        boolean killReconnect = listener.failConnection(p, failReason, stage);

        if (!killReconnect && p != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MILLISECOND, RECONNECT_ON_FAIL_DELAY);
            Log.w(TAG, "Could not connect to peripheral " + p.getName() + ", reconnect scheduled for " + c.getTime());
            // Unless the listener vetoes it, a reconnect is retried 30000 ms after failing.
            bluetoothHandler.postDelayed(peripheralMap.getScheduledReconnect(p), RECONNECT_ON_FAIL_DELAY);
        }
    }


    /**
     * A convenience method for clearing things when the final connection attempt is ended
     */
    private void endConnectionAttempt(Peripheral p) {
        p.setConnectionStarted(false);
        p.setConnectionStartedTime(-1L);
        bluetoothHandler.removeCallbacks(peripheralMap.getConnectionTimeoutSoft(p));
        bluetoothHandler.removeCallbacks(peripheralMap.getScheduledReconnect(p));
        stopSearching();

        LoggingManager.logSessionEnd(LoggingManager.LOGSESSION.CONNECTION);
    }

    private void disconnect(final Peripheral p, final boolean manual) {
        // Disconnects an existing connection.
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                if (p == null || p.getGatt() == null) {
                    Log.e(TAG, p + " No Bluetooth device to disconnect");
                    return;
                }

                // Only a link that is really connected gets disconnect() and waits for the
                // callback. An attempt that is still pending is closed right away, since no
                // disconnect event would come.
                if (p.isBluetoothConnected()) {
                    Log.i(TAG, "BTSTATE disconnecting with manual = " + manual);
                    p.setManualDisconnect(manual);
                    p.getGatt().disconnect();
                } else {
                    Log.i(TAG, p + " BTSTATE canceling connection");
                    close(p);
                }
            }
        });
    }

    private void startSearching() {
        Log.v(TAG, "Starting search");
        listener.onSearching();
        isSearching = true;
    }

    private void stopSearching() {
        if (isSearching) {
            Log.v(TAG, "Sending stopSearching msg");
            isSearching = false;
        }
    }

    /**
     * Start discovering the gatt services and restart the soft connection timeout
     */
    private void tryDiscoveringServices(BluetoothGatt g) {
        if (g == null) {
            Log.e(TAG, "gatt null");
        } else {


            Peripheral p = peripheralMap.getPeripheral(g);
            boolean serviceDiscoveryStarted = g.discoverServices();
            if (serviceDiscoveryStarted) {
                Log.i(TAG, p + " Gatt Service Discovery Started");
                bluetoothHandler.removeCallbacks(peripheralMap.getConnectionTimeoutSoft(p));
                bluetoothHandler.postDelayed(peripheralMap.getConnectionTimeoutSoft(p), CONNECTION_SOFT_TIMEOUT);
            } else {
                Log.w(TAG, p + "BLEError: Gatt Service Discovery failed");
            }
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    private void setCharacteristicNotification(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {
        if (mBluetoothAdapter == null || g == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (characteristic != null) {
            // Enable notification on phone
            boolean success = g.setCharacteristicNotification(characteristic,
                    enabled);

            // The descriptor is written only when the local subscription succeeded; on failure the
            // notify chain stops with no callback.
            if (success) {
                // UUID tells peripheral to turn on notifications
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID
                                .fromString("00002902-0000-1000-8000-00805f9b34fb"));

                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }
    }

    private boolean writeCharacteristic(final BluetoothGatt g, final BluetoothGattCharacteristic c) {
        boolean status = false;

        if (g != null) {
            Log.i(TAG, "Writing characteristic packet with gatt " + g + " " + g.getDevice() + " " + g.getDevice().getAddress() + " " + g.getDevice().getName());
            status = g.writeCharacteristic(c);
            Log.i("INFO", g + " writing characteristic with status " + status);
        } else {
            Crashlytics.getInstance().core.logException(new NullPointerException("writeCharacteristic() called with null gatt"));
        }
        return status;
    }

    private void sendBLEPacket(final Peripheral p, final byte[] buffer) {
        // A null packet is skipped without clearing the sending flag or writing anything, so no
        // write callback will arrive to drain the rest of the queue.
        if (buffer == null) {
            Log.e(TAG, "A terrible error has occurred and we have read a null packet to send. Attempting to recover by ignoring...");
        } else {

            BriratecGattAttributes.BriratecGattCharacteristic rxCharacteristic;
            BluetoothGattCharacteristic currentCharacteristic = null;
            // buffer[1] is read here, so the buffer must hold at least 2 bytes or this throws.
            Log.i(TAG, p + "write to characteristic " + (Integer.toHexString(buffer[0] & 0xff)) + (Integer.toHexString(buffer[1] & 0xff)));
            // The first two bytes pick the target characteristic as unpadded hex. For example,
            // bytes 0x01,0x0A give "1a", so some different byte pairs can yield the same id.
            String RxCharacteristicId = Integer.toHexString(buffer[0] & 0xff) + Integer.toHexString(buffer[1] & 0xff);
            rxCharacteristic = p.getBriratecGattService().getRxCharacteristicFromCharacteristicId(RxCharacteristicId);

            if (rxCharacteristic != null) {
                Log.i(TAG, "Writing to " + rxCharacteristic.getCharacteristicId());
                currentCharacteristic = p.getCharacteristic(rxCharacteristic);
            } else {
                Log.e(TAG, "Unknown Characteristic Id" + RxCharacteristicId);
            }
            if (currentCharacteristic != null) {
                // The payload is bytes 2..21. copyOfRange pads with zeros if the buffer is shorter
                // than 22 bytes, and the value is always 20 bytes long.
                currentCharacteristic.setValue(Arrays.copyOfRange(buffer, 2,
                        22));
                // Write-without-response is used for RXS, and for RX2 when the CP version is 2 or
                // higher. Every other characteristic waits for a write response.
                if ((rxCharacteristic == BriratecGattAttributes.BriratecGattCharacteristic.RX2
                        && p.getCpVersion() >= TURBO_CP_VERSION) || rxCharacteristic == BriratecGattAttributes.BriratecGattCharacteristic.RXS) {
                    Log.v(TAG, "Utilizing turbo cp");
                    currentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                } else {
                    if (rxCharacteristic == BriratecGattAttributes.BriratecGattCharacteristic.RX2) {
                        Log.v(TAG, "Not utilizing turbo cp");
                    }
                    currentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                // A refused write brings no write callback: the next queuePacket starts sending again.
                if (!writeCharacteristic(p.getGatt(), currentCharacteristic)) {
                    peripheralMap.setSendingPackets(p, false);
                }
            }
        }
    }

    private static String unsignedStringFromByte(byte b) {
        return String.valueOf(b & 0xFF);
    }

    private boolean sendActivityGoal(Peripheral p) {
        Log.d(TAG, p + "setting goal");
        return p.currentGoal != null ? PeripheralManagerWrapper.setActivityGoal(peripheralMap.getDeviceID(p), p.currentGoal) : false;
    }

    private boolean sendMilestones(Peripheral p) {
        Log.d(TAG, p + "setting milestones");
        return p.milestones != null && p.milestones.length != 0 ? PeripheralManagerWrapper.setMilestones(peripheralMap.getDeviceID(p), p.milestones, p.milestones.length) : false;
    }

    /**
     * UI Callbacks for specific events which occur through SYNC process
     */
    public interface PeripheralManagerListener {
        /**
         * A callback for informing UI of the devices current connecting state
         */
        void onConnecting(Peripheral p);

        /**
         * A callback for informing UI of the devices current connected state
         */
        void onConnected(Peripheral p);

        /**
         * A call to notify UI subscribers that the device is preparing to start search sequence by discovering devices prior to pairing
         */
        void onSearching();

        /**
         * A call to notify UI that the device has stopped scanning
         */
        void onStopScan(boolean didTimeout);

        /**
         * A call to notify UI that bluetooth needs to be restarted
         * Call peripheralManager.onBluetoothRestart() when restart is finished
         */
        void onPromptBluetoothRestart();

        /**
         * Alert the user that location services is not turned on
         * which will prevent successful scanning operation
         */
        void onPromptTurnOnLocationServices();

        /**
         * A call to notify UI receivers that the device has been disconnected
         */
        void onDisconnected(Peripheral p);

        /**
         * A call to notify UI receivers that characteristic discovery failed
         */
        void onCharacteristicDiscoveryFailure(int deviceID);

        /**
         * A callback to allow user methods to modify the behavior of PeripheralManager when a
         * connection fails. Can be used for overriding retry behavior and failure reporting
         *
         * @param p       the desired Peripheral object to perform the connection action with
         * @param reason  a string stating the reason for the connection failure
         * @param stage   an enum indicating at what stage the failure occurred e.g. service discovery
         * @return boolean whether to kill any automatic reconnect scheduled upon failing connection (true - kill auto-reconnect)
         */
        boolean failConnection(Peripheral p, String reason, ConnectionStage stage);

        /**
         * a call to notify UI that status has been received in SDK regarding device state
         */
        void deviceStateUpdated(Peripheral p, PeripheralState state);

        /**
         * Called to notify PeripheralManager listeners that a new piece of device info has become available on the device
         * and is available to be queried
         */
        void deviceInfoUpdated(Peripheral p, DeviceInfo info);

        /**
         * A call to notify one of the subscribers that a new piece of activity data is available from the device
         *
         * @param p             the desired Peripheral object to perform the activity retrieval action with
         * @param activityData the activity data from the device
         */
        void activityUpdated(Peripheral p, BriratecActivityData activityData);

        /**
         * A callback to provide relaying the necessary information to the server on behalf of the device
         *
         * @param p                the Peripheral object to authenticate
         * @param deviceAuthString the desired DeviceAuthString
         */
        void authDeviceWithServer(Peripheral p, String deviceAuthString);

        /**
         * Called to support a device-initiated OTA progress
         *
         * @param p        the desired Peripheral object to receive the file OTA progress update
         * @param progress the percentage completion of an OTA
         */
        void OTAProgressUpdate(Peripheral p, double progress);

        /**
         * Callback when OTA update package transfer has completed
         */
        void OTACompleted(Peripheral p);


        /**
         * Called to support asynchronous failure while an OTA update is taking place
         * Allows reporting back the error such that invalid/corrupted pbl files may be avoided
         *
         * @param p         the desired Peripheral object to receive the file OTA progress update
         * @param errorCode the BRIRATEC SDK error code of any errors during the firmware update
         */
        void updateFailed(Peripheral p, BriratecErrorCode errorCode);

        /**
         * called to update the UI when the device sleep mode changes
         */
        void deviceSleepModeChanged(Peripheral p, SleepTrackingState sleepState);

        /**
         * File test duration update
         *
         * @param p            the Peripheral object under test
         * @param totalSeconds the estimated total duration of the test in seconds
         */
        void testUpdateDuration(Peripheral p, double totalSeconds);

        /**
         * File test elapsed time update
         *
         * @param p              the Peripheral object under test
         * @param elapsedSeconds the seconds elapsed since the test started
         */
        void testUpdateElapsed(Peripheral p, double elapsedSeconds);


        /**
         * File test progress update
         *
         * @param p          the Peripheral object under test
         * @param curFile    the current file being loaded
         * @param numFiles   the total number of files being tested
         * @param curTest    the current test
         * @param numTests   the total number of tests
         * @param fileSize   the size of the current file
         */
        void testUpdateProgress(Peripheral p, int curFile, int numFiles, int curTest, int numTests, int fileSize);

        /**
         * File test update status
         *
         * @param p      the Peripheral object under test
         * @param status the status of the test
         */
        void testUpdateStatus(Peripheral p, String status);

        /**
         * File test TestUpdatePass update
         *
         * @param p    the Peripheral object under test
         * @param pass the number of passed file tests
         */
        void testUpdatePass(Peripheral p, int pass);

        /**
         * File test TestUpdateFail
         *
         * @param p    the Peripheral object under test
         * @param fail the number of failed file tests
         */
        void testUpdateFail(Peripheral p, int fail);

        /**
         * File test ended
         *
         * @param p the Peripheral object under test
         */
        void testEnded(Peripheral p);

        /**
         * Report back sdk error
         *
         * @param errorCode sdk error code
         * @param desc      description
         */
        void sdkError(BriratecErrorCode errorCode, String desc);

        /**
         * return the state of the phone whether music is playing or not
         */
        boolean isMusicPlaying();

        /**
         * Inform the current application of a music state request
         *
         * @param command the music command intent built from the device's request
         */
        void receivedMusicCommand(Peripheral p, Intent command);

        /**
         * update the list of cumulative activity samples + the status that each were received in
         *
         * @param p    the Peripheral object the data came from
         * @param data the data that was received
         */

        void updateCumulativeData(Peripheral p, BriratecCumulativeActivityData[] data);

        // a callback that returns an array of files to the UI
        void didRetrieveBriratecFile(Peripheral p, BriratecFile[] files);

        // A callback to report whether a delete request for a file was successful
        void didFinishDeletingFile(Peripheral p, String filename, boolean success);

        // Callback when an updated operation status is received
        void operationStatusChanged(Peripheral p, BriratecOperationStatus stat);

        void reportError(BriratecErrorDescription desc);

        void didSaveAlarmsToPeripheral(Peripheral p, boolean success);

        // Callback when notifications or survey has expired or been sent
        // to the peripheral, or when viewed
        void notificationStateChanged(Peripheral p, int notificationId, NotificationState status);

        // Callback when surveys have expired or been sent, or when viewed
        void surveyStateChanged(Peripheral p, int notificationId, NotificationState status);

        void foundDeviceCallback(Peripheral p, long timeDateStamp);

        void foundTargetDevice(Peripheral p);
    }

    public enum SleepTrackingState {
        BRIRATEC_SLEEP_TRACKING_UNKNOWN,          // unknown sleep tracking state (e.g. request has't
        // been called)
        BRIRATEC_SLEEP_TRACKING_UNSUPPORTED,      // attempt to query sleep tracking on device
        // without support
        BRIRATEC_SLEEP_TRACKING_UNAUTHORIZED,     // user is not authorized for querying sleep data
        BRIRATEC_SLEEP_TRACKING_ON,               // sleep tracking is currently on
        BRIRATEC_SLEEP_TRACKING_OFF;               // sleep tracking is currently off
    }

    public enum NotificationType {
        BRIRATEC_NOTIFICATION_TYPE_GENERAL,        ///< A general notification type
        BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL,  ///< An incoming phone call
        BRIRATEC_NOTIFICATION_TYPE_MISSED_CALL,    ///< A missed call from the phone
        BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE,    ///< SMS message notification
        BRIRATEC_NOTIFICATION_TYPE_MEETING,        ///< scheduled meeting notification
        /**
         * The last constant is a count, not a real type, and it must stay last.
         */
        BRIRATEC_NOTIFICATION_TYPE_SIZE            ///< the total number of notification types
    }

    /**
     * Error codes returned by the BRIRATEC SDK.
     */
    public enum BriratecErrorCode {
        BRIRATEC_OK,                   ///< No error occurred
        BRIRATEC_ERROR,                ///< A general error occurred
        BRIRATEC_ERROR_BUSY,           ///< The requested operation cannot be fulfilled due to the MCU
        // being locked for another operation
        BRIRATEC_ERROR_NOT_EMPTY,      ///< The device has data on it and a formatting operation cannot
        // be safely performed
        BRIRATEC_ERROR_UNSUPPORTED,    ///< The requested operation is not possible on the current device
        BRIRATEC_ERROR_UNAUTHORIZED,   ///< The application is not authorized for the requested
        // operation
        BRIRATEC_ERROR_LOW_POWER,      ///< The device has insufficient power for the requested operation
        BRIRATEC_ERROR_FILE_TOO_LARGE, ///< This file file will not fit on the device
        BRIRATEC_ERROR_NO_COMMUNICATION,     ///< The device is not connected to the phone and can't receive
        // data
        BRIRATEC_ERROR_NO_DEVICE_INFO,    ///< The device information was not successfully requested
        BRIRATEC_ERROR_INVALID_ARCHIVE,  ///< BRIRATECUpdateFile was invalid file
        BRIRATEC_ERROR_NO_WHITELIST;     ///< Performed requestAllFiles with no whitelist set


        /**
         * Codes are ordinal indices from the SDK. Reordering these constants changes how codes are
         * mapped, and out-of-range values throw.
         */
        static BriratecErrorCode fromInt(int i) {
            return BriratecErrorCode.values()[i];
        }
    }

    /**
     * Errors reported to the listener when the device reports an unknown vendor or manufacturer
     */
    public enum BriratecErrorDescription {
        UNKNOWN_MANUFACTURER,
        UNKNOWN_VENDOR
    }

    public enum NotificationState {
        BRIRATEC_NOTIFICATION_STATE_PENDING,
        BRIRATEC_NOTIFICATION_STATE_SENT,
        BRIRATEC_NOTIFICATION_STATE_VIEWED,
        BRIRATEC_NOTIFICATION_STATE_EXPIRED;

        /**
         * The status is an ordinal index in the order PENDING, SENT, VIEWED, EXPIRED.
         */
        static NotificationState fromInt(int id) {
            return NotificationState.values()[id];
        }
    }

    private enum BriratecMusicCommand {
        BRIRATEC_MUSIC_PLAY,          ///< Play the track
        BRIRATEC_MUSIC_PAUSE,         ///< Pause the track
        BRIRATEC_MUSIC_PREV_TRACK,    ///< Skip to the previous track
        BRIRATEC_MUSIC_NEXT_TRACK;    ///< Advance to the next track
    }

    /**
     * One advertisement or already-connected device waiting in the scan queue.
     */
    private class ScanResult {

        private final BluetoothDevice device;
        private final int rssi;
        private final long scanTime;

        ScanResult(BluetoothDevice d, int r, long t) {
            device = d;
            rssi = r;
            scanTime = t;
        }
    }

    /**
     * Base class for handler tasks tied to one peripheral. Each task is stored in the peripheral
     * map so it can be removed later.
     */
    abstract class PeripheralRunnable implements Runnable {
        final Peripheral p;

        PeripheralRunnable(final Peripheral p) {
            this.p = p;
        }
    }

    /**
     * Handles the soft connection timeout: while a connection attempt is running it re-posts
     * itself, and once the hard timeout has passed the connection attempt is failed.
     */
    class ConnectionTimeoutSoft extends PeripheralRunnable {
        ConnectionTimeoutSoft(Peripheral p){
            super(p);
        }

        @Override
        public void run() {
            Log.v(TAG, p + " Connection time out soft");
            // A start time of -1 is what endConnectionAttempt writes, so a tick with that value
            // belongs to no running attempt.
            if (p.getConnectionStartedTime() == -1) {
                Log.e(TAG, p + " Connection soft timeout fired outside of connection attempt - likely close() called without disconnect");
            }

            // The hard limit is measured from the start of the connection attempt, not from the
            // last re-post. With a 150000 ms limit and a 5000 ms period, roughly 30 soft ticks run
            // before the attempt fails. When the start time is -1, the difference is the current
            // clock and always exceeds the limit, so a stray tick fails the connection at once.
            if (System.currentTimeMillis() - p.getConnectionStartedTime() > CONNECTION_TIMEOUT_LENGTH) {
                PeripheralManager.this.onConnectionFailed(p, "Hard connection timeout");
            } else if (p.isConnectionStarted()) {
                // The timer re-posts only while an attempt is marked as started. Once
                // endConnectionAttempt clears the flag, the chain stops by itself.
                bluetoothHandler.postDelayed(this, CONNECTION_SOFT_TIMEOUT);
            }
        }
    }

    /**
     * Retries a connection with the peripheral's saved pairing choice.
     */
    class ScheduledReconnect extends PeripheralRunnable {
        ScheduledReconnect(Peripheral p){
            super(p);
        }

        @Override
        public void run() {
            Log.d(TAG, p + " Executing scheduled reconnect");
            PeripheralManager.this.connect(p, p.getShouldPair());
        }
    }

    /**
     * One shared instance, so endScan can cancel the pending stop whatever scan posted it.
     */
    private final Runnable scanStopper = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "scanStopper is stopping scan");
            stopScan(true);
        }
    };

    /**
     * Starts at construction time, so before any scan result arrives this shows the object's
     * creation time.
     */
    private long lastScanResponseMs = System.currentTimeMillis();

    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    lastScanResponseMs = System.currentTimeMillis();
                    // Advertisements weaker than -80 dBm are ignored. The remaining ones are
                    // queued, and each is handled by its own post to the handler.
                    if (rssi >= MIN_RSSI) {
                        scannedDevices.add(new ScanResult(device, rssi, System.currentTimeMillis()));
                        bluetoothHandler.post(foundDeviceCaller);
                    }
                }
            };

    private final Runnable foundDeviceCaller = new Runnable() {
        @Override
        public void run() {
            if (scannedDevices.size() > 0) {
                ScanResult scanResult = scannedDevices.remove();
                BluetoothDevice device = scanResult.device;
                // Only 20-character names that are not excluded or invalid count as peripherals.
                if (device.getName() != null && device.getName().length() == 20 && isDeviceIncluded(device.getName())) {
                    // Report discovered peripheral info
                    Peripheral p;
                    // A tracked peripheral keeps its instance and only gets a new RSSI, so
                    // listeners see the same object that is being used for the connection.
                    if (peripheralMap.isTracked(device.getName())) {
                        p = peripheralMap.getPeripheral(device.getName());
                        p.setRSSI(scanResult.rssi);
                    } else {
                        p = new Peripheral(device.getName(), device.getAddress(), scanResult.rssi);
                    }
                    foundPeripherals.put(device.getName(), p);
                    listener.foundDeviceCallback(p, scanResult.scanTime);

                    // Each target is reported once, then cleared, so later advertisements from it
                    // do not trigger again.
                    if (connectionTarget != null && p.getName().equals(connectionTarget)) {
                        connectionTarget = null;
                        listener.foundTargetDevice(p);
                    } else if (targetCode != null && p.getCode().equals(targetCode)) {
                        targetCode = null;
                        listener.foundTargetDevice(p);
                    }
                }
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.i(TAG, gatt + " onConnectionStateChange to newState: " + newState + " with status: " + status);

            Peripheral p = peripheralMap.getPeripheral(gatt);

            // Callbacks can arrive for a gatt that no tracked peripheral owns any more; that gatt
            // is closed here so the system client is not left open.
            if (p == null) {
                Log.e(TAG, "Null peripheral for gatt. Avoiding unhandled exception by closing");
                gatt.close();
                return;
            }

            // Query the battery level, which also updates the device info
            int battery = getBattery(p);
            Log.i(TAG, "battery level: " + battery);

            // Status 19 is handled like GATT_SUCCESS, so a forced disconnect still takes the
            // normal connected/disconnected path, including an automatic reconnect unless the
            // disconnect was manual or reconnect was stopped.
            if (status == BluetoothGatt.GATT_SUCCESS || status == 19) { //code 19 = state where phone is forcibly disconnected
                fromDeregister = false;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, p + " Gatt State Connected with status: " + status);
                    p.setBluetoothConnected(true);
                    tryDiscoveringServices(gatt);
                    listener.onConnecting(p);
                    failStage = LoggingManager.LOGEVENT.BT_FAIL_SERVICE_DISCOVERY;
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_BLUETOOTH_CONNECT, params);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, p + " Gatt State Disconnected"
                            + ", manual = " + " " + p.getManualDisconnect());
                    onDeviceDisconnected(p);
                    // A manual disconnect, or one made while Bluetooth is being disabled, ends
                    // with close. A stop-reconnect request is used up once. Any other disconnect
                    // reconnects at once.
                    if (p.getManualDisconnect() || disablingBluetooth) {
                        Log.i(TAG, p + " BTSTATE cashing in manualDisconnect");
                        close(p);
                    } else if (p.getStopReconnect()) {
                        Log.i(TAG, p + " BTSTATE cashing in stopReconnect");
                        p.setStopReconnect(false);
                        close(p);
                    } else {
                        Log.d(TAG, p + " Reconnecting from non-manual disconnect");
                        connect(p, p.getShouldPair());
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    Log.i(TAG, p + " Gatt State Connecting");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    Log.i(TAG, p + " Gatt State Disconnecting");
                } else {
                    Log.i(TAG, p + " Gatt State Unknown");
                }
            } else {
                Log.w(TAG, p + " BLEError: Connection State Change Failed " + status);
                close(p);
                Log.d(TAG, "fromDeregister = " + fromDeregister);
                //close will null out the gatt anyway
                if (!fromDeregister || newState == BluetoothProfile.STATE_CONNECTED) {
                    // Clearing connectionStarted makes the next connect() open a fresh connection
                    // session and reset its start time, which restarts the hard timeout window.
                    p.setConnectionStarted(false);
                    bluetoothHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(p, p.getShouldPair());
                        }
                    }, 1000);

                    fromDeregister = false;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            Log.i(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Peripheral p = peripheralMap.getPeripheral(g);
                if (p == null) {
                    throw new IllegalStateException("Gatt not associated with Peripheral");
                } else {
                    Log.i(TAG, "Services Discovered Successfully");
                }
                List<BluetoothGattService> supportedGattServices = g
                        .getServices();
                int foundCharacteristics = 0;
                for (BluetoothGattService gattService : supportedGattServices) {
                    Log.i(TAG, "service UUID: " + gattService.getUuid().toString());
                    if (BriratecGattAttributes.BriratecGattService
                            .getBriratecGattServiceFromUuid(gattService.getUuid()
                                    .toString()) != null) {
                        p.setBriratecGattService(BriratecGattAttributes.BriratecGattService
                                .getBriratecGattServiceFromUuid(gattService.getUuid().toString()));

                        // The characteristic map is replaced for each matching service, so when
                        // more than one Briratec service is present, only the last one's
                        // characteristics remain. The found count, however, adds up across all of
                        // them.
                        p.setCharacteristicMap(new HashMap<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic>());
                        Log.i(TAG, p.getBriratecGattService().name() + " service was found.");
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            String uuid = gattCharacteristic.getUuid().toString();
                            BriratecGattAttributes.BriratecGattCharacteristic foundChar = p.getBriratecGattService().getCharacteristicFromUuid(uuid);
                            if (foundChar != null) {
                                p.setCharacteristic(foundChar, gattCharacteristic);
                                Log.i("INFO", "Found " + foundChar.name());
                                foundCharacteristics++;
                            }
                        }
                    }
                }

                // A Briratec service must expose at least its expected number of characteristics
                // before notifications are enabled. Otherwise discovery is retried, which also
                // restarts the soft timeout.
                if (foundCharacteristics >= p.getBriratecGattService().getExpectedCharacteristicCount()) {
                    Log.i(TAG, "setting up characteristic notification " + p.getBriratecGattService().getTxCharacteristics()[0].getUuid());
                    //flurry update
                    failStage = LoggingManager.LOGEVENT.BT_FAIL_DESCRIPTOR_WRITE;
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_SERVICES_DISCOVERED, params);

                    //begin notify chain
                    peripheralMap.setLastNotifiedCharacteristic(p, 0);
                    setCharacteristicNotification(g, p.getCharacteristic(p.getBriratecGattService().getTxCharacteristics()[0]), true);
                } else {
                    Log.e(TAG, String.format("%d characteristics expected, %d found", p.getBriratecGattService().getExpectedCharacteristicCount(), foundCharacteristics));
                    tryDiscoveringServices(g);
                }
            } else {
                Log.e(TAG, "BLEError: Service Discovery failed with status " + status);
                LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_FAIL_SERVICE_DISCOVERY, params);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                                            BluetoothGattCharacteristic characteristic) {
            Peripheral p = peripheralMap.getPeripheral(g);
            Log.i(TAG, p + ": onCharacteristicChanged:" + characteristic.getUuid());
            byte[] receivedPacket = characteristic.getValue();

            String id = characteristic.getUuid().toString();
            BriratecGattAttributes.BriratecGattCharacteristic briratecGattCharacteristic = p.getBriratecGattService().getCharacteristicFromUuid(id);

            if (briratecGattCharacteristic != null) {
                byte[] byteCharacteristicId = briratecGattCharacteristic.getByteCharacteristicId();

                Log.i(TAG, "onCharacteristicChanged: " + briratecGattCharacteristic.name());

                // The SDK packet is 22 bytes: a 2-byte characteristic id, then 20 bytes of
                // payload. The same buffer for each peripheral is reused on every notification.
                System.arraycopy(byteCharacteristicId, 0,
                        peripheralMap.getToSDKPacketWithUUID(p), 0, 2);
                // This copies exactly 20 bytes, so a notification value shorter than 20 bytes
                // makes arraycopy throw.
                System.arraycopy(receivedPacket, 0,
                        peripheralMap.getToSDKPacketWithUUID(p), 2, 20);

                Log.d(TAG, PeripheralManagerWrapper.printByteArray(peripheralMap.getToSDKPacketWithUUID(p)));
                PeripheralManagerWrapper.receivedPacket(peripheralMap.getDeviceID(g), peripheralMap.getToSDKPacketWithUUID(p), 22);
            } else {
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("Unexpected UUID " + id));
            }
        }

        // This method locks the manager, as queuePacket does, so a packet queued meanwhile is
        // either seen here or sent by queuePacket itself.
        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            Peripheral p = peripheralMap.getPeripheral(g);
            Log.i(TAG, p + ": onCharacteristicWrite with status " + status);

            // Packets go one at a time: the next write starts only from the previous write's
            // callback. When the queue is empty, the sending flag is cleared so queuePacket starts
            // the next burst itself.
            synchronized (PeripheralManager.this) {
                if (peripheralMap.arePacketsPending(p)) {
                    sendBLEPacket(p, peripheralMap.getNextPacket(p));
                } else {
                    peripheralMap.setSendingPackets(p, false);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            Peripheral p = peripheralMap.getPeripheral(g);

            Log.i(TAG, p + ": onDescriptorWrite: last notified characteristic " + peripheralMap.getLastNotifiedCharacteristic(p));


            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, p + ": Notification set for " + descriptor.getCharacteristic().getUuid());
                // Index steps: 0..len-1 are TX characteristics, index len means the optional DB
                // characteristic (the index moves to len+1 at once when it does not exist, else on
                // its own callback), and anything past len means the SDK connect can start. For
                // example, with 3 TX characteristics, the writes cover 0, 1, 2, then DB, then
                // didConnect.
                int currentCharacteristic = peripheralMap.getLastNotifiedCharacteristic(p);
                currentCharacteristic++;
                peripheralMap.setLastNotifiedCharacteristic(p, currentCharacteristic);
                //we do not want to subscribe to characteristics with no callback
                if (currentCharacteristic < p.getBriratecGattService().getTxCharacteristics().length) {
                    setCharacteristicNotification(g, p.getCharacteristic(p.getBriratecGattService().getTxCharacteristics()[currentCharacteristic]), true);
                } else if (currentCharacteristic == p.getBriratecGattService().getTxCharacteristics().length) {

                    // When the DB characteristic exists, its descriptor write triggers one more
                    // callback, which moves the index past len and starts didConnect.
                    if (p.containsCharacteristicMapKey(p.getBriratecGattService().getDbCharacteristic()) && p.getCharacteristic(p.getBriratecGattService().getDbCharacteristic()) != null) {
                        setCharacteristicNotification(g, p.getCharacteristic(p.getBriratecGattService().getDbCharacteristic()), true);
                    } else {
                        currentCharacteristic++;
                        peripheralMap.setLastNotifiedCharacteristic(p, currentCharacteristic);
                    }
                }
                // Every notification is now enabled. The SDK handshake gets the longer 10000 ms
                // soft-timeout period, and failures are recorded at the SDK-connect stage.
                if (currentCharacteristic > p.getBriratecGattService().getTxCharacteristics().length) {
                    failStage = LoggingManager.LOGEVENT.BT_FAIL_SDK_CONNECT;
                    PeripheralManagerWrapper.didConnect(peripheralMap.getDeviceID(g), p.getBriratecGattService().ordinal());
                    bluetoothHandler.removeCallbacks(peripheralMap.getConnectionTimeoutSoft(p));
                    bluetoothHandler.postDelayed(peripheralMap.getConnectionTimeoutSoft(p), CONNECTION_SDK_CONNECT_TIMEOUT);
                }
            } else {
                // A failed descriptor write does not move the chain forward. The attempt is left
                // to the soft/hard connection timeout.
                Log.w(TAG, p + ": BLEError: Descriptor write Unsuccessful with " + status);
                LoggingManager.logEvent(LoggingManager.LOGEVENT.BT_FAIL_DESCRIPTOR_WRITE, params);
            }
        }
    };
}
