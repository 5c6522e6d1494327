/*
 * Runs as a long-lived Android service that keeps one registered activity peripheral connected
 * over Bluetooth, relays its data to bound app screens and to the backend, and forwards phone
 * events (texts, calls, calendar reminders, app and push notifications) to that device. Bound
 * clients register a replyTo Messenger, send numbered requests that handleMessage dispatches, and
 * receive numbered replies from sendMessage, which sends a copy to every registered client.
 * PeripheralManager calls back into the listener methods as the device scans, connects,
 * authorizes, streams activity and offloads files. Those callbacks update shared fields such as
 * connected, registering, user and currentGoals, and start REST calls whose result receivers are
 * built on mHandler. The User lives in memory, is loaded from the "user" preferences file and is
 * written back after changes, while repeating Runnables on mHandler check for day rollover, resync
 * needs and music state.
 */
package com.briratec.app.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.alertmessages.AlertMessageRequestBuilder;
import com.briratec.app.android.alertmessages.AlertMessageUtil;
import com.briratec.app.android.features.journal.JournalManagerInstance;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.pairing.PairingErrors;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.android.weather.WeatherAlert;
import com.briratec.app.android.weather.WeatherAlertBuilder;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.CumulativeDataOffloader;
import com.briratec.app.api.HeartRateRetriever;
import com.briratec.app.api.NotificationStatusSubmitter;
import com.briratec.app.constants.IntentConstants;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.firmware.FirmwareUpdateListener;
import com.briratec.app.firmware.FirmwareUpdateUtil;
import com.briratec.app.manager.FileManager;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.app.model.Extra;
import com.briratec.app.model.GemsData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.Motion;
import com.briratec.app.model.StatsActivityData;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.offload.FileOffloader;
import com.briratec.app.offload.Whitelist;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.DeviceInfoUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.StreamingActivityUtil;
import com.briratec.app.util.TerminateUtil;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecFile;
import com.briratec.sdk.BriratecMilestoneGroup;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.PeripheralState;
import com.briratec.sdk.datatypes.BriratecManufacturer;
import com.briratec.sdk.datatypes.BriratecOperationStatus;
import com.briratec.sdk.datatypes.BriratecVendor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SDK peripheral listener plus the firmware, file-offload and heart-rate callback
 * interfaces, so all of those components report straight into this one service instance. Most of
 * those callbacks either change service fields or forward a numbered Message to the bound clients.
 */
public class BackgroundService extends Service implements PeripheralManager.PeripheralManagerListener,
    FirmwareUpdateListener, FileOffloader.FileOffloadListener, HeartRateReceiver {

    private static final String TAG = "BackgroundService";

    /**
     * Minimum battery percent the peripheral must report before an install is started (message
     * 1049) or the install prompt is shown (prepareFirmwareUpdate); at 9% the install request
     * fails at once and the prompt is suppressed.
     */
    private static final int BATTERY_NEEDED_FOR_UPDATE = 10;

    /**
     * Fifteen minutes in milliseconds (15 × 60 000). It sets the rollover check period, the
     * activity post throttle and the weather retry delay, and divided by 3 it gives the
     * five-minute resync period.
     */
    private static final int FIFTEEN_MINUTE = 900000;
    private static final int ONE_MINUTE = 60000;
    /**
     * Poll period of musicPlayingPoller, so a change in phone music playback reaches the device
     * within about one second.
     */
    private static final int MUSIC_POLL_MS = 1000;

    /**
     * Codes a client sends with replyTo set to add its Messenger to mClients or remove it.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Delay in milliseconds between receiving device info and running checkFirmwareFile.
     */
    private static final long UPDATE_CHECK_DELAY = 1200;

    /**
     * Last music state reported to the device; musicPlayingPoller compares the live AudioManager
     * value with it so that only changes are reported.
     */
    private boolean musicPlayingState;
    private final Runnable musicPlayingPoller = new Runnable() {
        @Override
        public void run() {
            if (isMusicPlaying() != musicPlayingState) {
                musicPlayingState = isMusicPlaying();
                musicPlayingStateChanged(musicPlayingState);
            }
            // Reschedules itself on every run, so polling continues until onDestroy clears all of
            // mHandler's callbacks.
            mHandler.postDelayed(musicPlayingPoller, MUSIC_POLL_MS);
        }
    };

    private AudioManager audioManager;

    private float heartbeatPostProbability = 0f;

    /**
     * Main-looper handler created in onCreate; it runs the periodic Runnables and is passed to
     * every REST result receiver, so those results run on the main thread.
     */
    private Handler mHandler;
    /**
     * Reused by sendActivityData for each activity message and cleared before reuse, so keys from
     * an earlier message are not carried into the next one.
     */
    private Bundle activityDataBundle;
    private Bundle goalBundle;
    /**
     * Set on an authorized state, a connect or new device info, and cleared on disconnect or
     * NOT_CONNECTED; read by alarm syncing, the resync check and the device status bundle.
     */
    private boolean connected;
    /**
     * Goal timer. It reports and removes goals whose target time has passed and schedules its next
     * run at the soonest time any remaining goal needs. A goal with more than 5 s left wakes the
     * timer 5 s before its deadline; inside the last 5 s it ticks at most once a second. Example:
     * 12 000 ms left gives a 7 000 ms delay; the run at 5 000 ms posts with delay 0; 4 990 ms left
     * gives 1 000 ms ticks until the goal expires.
     */
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            // one pending run at a time, at the soonest time any goal needs
            goalHandler.removeCallbacks(this);
            // Long.MAX_VALUE means no goal needs another run, so nothing is posted once every goal
            // has expired.
            long nextMs = Long.MAX_VALUE;
            if (currentGoals != null && currentGoals.size() > 0) {
                for (int i = 0; i < currentGoals.size(); i++) {
                    Goal g = currentGoals.get(i);
                    long timeLeftMs = g.getTargetTime() - SystemClock.elapsedRealtime();
                    if (timeLeftMs <= 0) {
                        sendGoalExpired(g);
                        // Decrementing i keeps the loop from skipping the goal that shifts into
                        // the removed slot.
                        currentGoals.remove(i--);
                        goalHandler.removeCallbacks(mUpdate);
                        Log.i(TAG, "turning off interactive goal expired");
                    } else if (timeLeftMs < 5000) {
                        nextMs = Math.min(nextMs, Math.min(timeLeftMs, 1000));
                    } else {
                        nextMs = Math.min(nextMs, timeLeftMs - 5000);
                    }
                }
                if (nextMs < Long.MAX_VALUE) {
                    goalHandler.postDelayed(this, nextMs);
                }
            }
        }
    };

    /**
     * Device model, OS release and API level, filled in onCreate; attached to auth-failure log
     * events, and copied by logUpdateFailed before it adds its own key.
     */
    private static final HashMap<String, String> params = new HashMap<>();

    /**
     * The one goal type sent to the device as its activity goal, picked out of the milestone group
     * by setPeripheralUserData and saveGoals.
     */
    private static final BriratecActivityGoal.GoalType preferredGoal = BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS;

    /**
     * Its binder is what onBind returns; every client request arrives through IncomingHandler on
     * the thread that created the service.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Static, so it outlives a re-created service in the same process. It is set while a firmware
     * check or prompt is pending and released by compareAndSet in prepareFirmwareUpdate,
     * sendFirmwareUpdateFailedMessage and sendFirmwareUpdateFound(false).
     */
    private static final AtomicBoolean checkingUpdate = new AtomicBoolean(false);

    private User user;
    /**
     * The private "user" preferences file, which holds the serialized User and the weather,
     * battery, sync and sleep flags read throughout the service.
     */
    private SharedPreferences mPrefs;

    private final Random randomGenerator = new Random();

    /**
     * Created in onCreate; loads today's heart-rate data at startup and again at each day
     * rollover.
     */
    private HeartRateRetriever heartrateRetriever;

    /**
     * Profile fields changed by client messages since the last server push.
     * pushUserSettingsToServer sends the map and clears it once the server answers, whatever the
     * result code.
     */
    private final HashMap<Object, Object> changesMap = new HashMap<>();

    /**
     * Shared callback for fallback feature loads (no registered device, or the default vendor);
     * whatever the result, it only tells clients the feature set is ready.
     */
    private final EnabledFeaturesUtil.ServiceResultListener backupFeaturesLoaded = new EnabledFeaturesUtil.ServiceResultListener() {
        @Override
        public void onServiceResultReceived(int resultCode, boolean allowed) {
            Log.i(TAG, "backup features loaded");
            notifyUpdateFeatureCompleted();
        }
    };

    /**
     * Saves the user one minute after the first activity update of each save window; the window is
     * tracked by timeOfNextSave in updatePedoActivity.
     */
    private final Runnable saveActivityForUserRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "saving streaming data:" + user.getMotionState().toString());
            SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        }
    };

    /**
     * Wall-clock time before which no further save is scheduled; the starting 0 lets the first
     * activity update schedule one.
     */
    private long timeOfNextSave = 0;

    /**
     * First runs one minute after onCreate and then every fifteen minutes while a user is loaded;
     * once user is null the chain stops.
     */
    private final Runnable rolloverCheckTask = new Runnable() {
        @Override
        public void run() {
            checkRollover();
            if (user != null) {
                mHandler.postDelayed(rolloverCheckTask, FIFTEEN_MINUTE);
            }
        }
    };

    /**
     * True while a new device is going through authorization; changed only through setRegistering
     * so the auth-stage logging stays in step with it.
     */
    private boolean registering = false;

    /**
     * Process-wide counter used only to number the wake-lock tags in activateNotificationWakelock.
     */
    private static int wakeLockId = 0;

    /**
     * Set once a scan has matched the registered device, so foundDeviceCallback stops comparing
     * names. A new scan request, a connect attempt, a connection or a connection failure clears it
     * again.
     */
    private boolean scanFoundTarget = false;

    /**
     * Maps a device id to its advertising name and keeps at most five entries; created only on API
     * 13 and above, the same bound foundDeviceCallback tests before using it.
     */
    private LruCache<String, String> advertisingNameCache;

    /**
     * Deferred alert-message request. When no device info is known yet, the message type is parked
     * here and onConnected issues the request and resets the type to -1.
     */
    private boolean requestMessagesOnConnect = false;
    private int messageRequestType = -1;

    /**
     * Blocks overlapping weather lookups. It is set before the location request and cleared by a
     * good forecast or fifteen minutes after a failed one.
     */
    private boolean requestingWeather = false;

    /**
     * Separate handler used only for mUpdate, so goal timers can be cancelled with removeCallbacks
     * without touching mHandler's tasks.
     */
    private final Handler goalHandler = new Handler();

    /**
     * Wanted interactive-mode state. It is kept even while the device is disconnected, and
     * setPeripheralUserData reapplies it after each authorization.
     */
    private boolean isInteractive = false;

    /**
     * Active goals; created on the first addGoal, so null means no goal was ever added.
     */
    private ArrayList<Goal> currentGoals;
    /**
     * Registration step reported if authorization fails. notifyAuthTokenReady and
     * notifyAuthTokenRecieved advance it, and setRegistering resets it to AUTH_FAIL_CONNECTION
     * whenever the flag changes.
     */
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
    /**
     * Last OTA percent, or -1 when no update is running; the step from -1 to a real value is what
     * logs the OTA begin event.
     */
    private int updateProgress = -1;

    /**
     * Time the last scan list was sent to clients; limits foundDeviceCallback to one list per
     * second.
     */
    private long lastScanDelivered = 0;
    /**
     * Time of the last accepted device activity update; 0 means none in this run, so status and
     * info messages fall back to the stored last-sync time.
     */
    private long lastActivityUpdated = 0;
    /**
     * Time of the last activity post to the backend; limits posts to one per fifteen minutes.
     */
    private long lastActivityPost = 0;
    private BroadcastReceiver mBluetoothReceiver;
    /**
     * Set when the service turns Bluetooth off on purpose, so the adapter receiver turns it back
     * on at STATE_OFF and calls onBluetoothRestart at STATE_ON.
     */
    private boolean bluetoothIsResetting = false;

    /**
     * Prevents a second device-info upload while one is in flight; the result callback clears it.
     */
    private boolean sendingDeviceInfo = false;

    /**
     * Stays null below API 18; most device operations test it before use.
     */
    private PeripheralManager peripheralManager = null;

    /**
     * After a clock or time-zone change, resyncs the time on the registered device when it is
     * connected.
     */
    private final WakefulBroadcastReceiver mTimeChangedReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(peripheralManager != null && user != null && user.hasPebbleId()) {
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                if (p.isConnected()) {
                    peripheralManager.resyncTime(p);
                }
            }
        }
    };

    /**
     * Forwards each incoming SMS to the connected device as an SMS notification when both the
     * text-message setting and the SMS_ALERT feature are on. The sender is shown as a contact name
     * when one matches.
     */
    private final WakefulBroadcastReceiver mSMSReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean on = false;
            // Keeps the CPU awake for up to three seconds while the message is handled.
            activateNotificationWakelock();
            Log.i(TAG, "Receiving SMS message");
            if(SharedPreferencesUtil.getTouchSetting(mPrefs, "text_messages_on") && EnabledFeaturesUtil.Feature.SMS_ALERT.isEnabled())
                on = true;
            if (on) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // The standard "pdus" extra holds one byte array per message part, and
                        // each part is forwarded as its own device notification.
                        Object[] pdusObj = (Object []) bundle.get("pdus");
                        for (Object aPdusObj : pdusObj) {
                            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                            String contact = getContact(currentMessage.getDisplayOriginatingAddress());
                            String message = currentMessage.getDisplayMessageBody();
                            if(peripheralManager != null) {
                                Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
                                if (peripheral.isConnected())
                                    peripheralManager.addNotification(peripheral, getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE, message, contact);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a missing "pdus" extra, ends handling of this
                        // broadcast with no device notification.
                        Log.e("SmsReceiver", "Uncaught Exception in smsReceiver, " + e + " no notification will be sent");
                    }
                }
            }
        }
    };

    /**
     * On each phone-state broadcast, when incoming-call alerts are enabled, attaches CallListener
     * for call-state events and then calls listen again for the same listener with LISTEN_NONE.
     */
    private final WakefulBroadcastReceiver mCallReceiver = new WakefulBroadcastReceiver() {
        // One listener instance reused across broadcasts, so its lastIncomingNumber persists
        // between them.
        final CallListener PhoneListener = new CallListener();

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean on = false;
            Log.i(TAG, "Receiving phone call state change");
            if(SharedPreferencesUtil.getTouchSetting(mPrefs, "incoming_calls_on") && EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT.isEnabled())
                on = true;
            if (on) {
                try {
                    Log.i(TAG, "Registering call listener");
                    TelephonyManager tmgr = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                    tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    Log.e("Phone Receive Error", " " + e);

                }
            }
        }
    };

    /**
     * Loads the stored user and URL map, then on API 18 and above creates the peripheral manager
     * and registers the system and local receivers. Handler tasks, the audio manager, the weather
     * alarm and the package receivers are set up on every API level. Without a stored user the
     * setup still completes and the user is then logged out.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // The LruCache is created from API 13 on, matching the check in foundDeviceCallback.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            advertisingNameCache = new LruCache<>(5);
        }
        Log.i(TAG, "Service creating");
        // Must be loaded before anything below reads user or a preference flag.
        mPrefs = getSharedPreferences("user", MODE_PRIVATE);
        user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        if(user != null) {
            Log.i(TAG, "pebbleid " + user.getPebbleId());
            Log.i(TAG, "mac address " + user.getPeripheralAddress());
        }
        // Loads the saved URL map so getUrlFromMap lookups for weather, serial and file upload
        // work before any server refresh.
        RootUrl.getInstance().loadUrlMapFromSharedPrefs(this);

        // Static map, so a re-created service overwrites the same three keys.
        params.put("model", Build.MODEL);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("apiLevel", Integer.toString(Build.VERSION.SDK_INT));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.i(TAG, "found 4.3, initiating peripheral manager");
            peripheralManager = PeripheralManager.getInstance(this);
            peripheralManager.setListener(this);
            // Bluetooth adapter states. STATE_OFF notifies the SDK and, during a deliberate reset,
            // turns Bluetooth on again. TURNING_OFF reports the registered device as disconnected.
            // STATE_ON reinitializes the SDK, tells clients a search is running and scans for the
            // registered device 250 ms later.
            registerReceiver(mBluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                Log.d(TAG, "Bluetooth off");
                                if (peripheralManager != null) {
                                    Peripheral peripheral = user != null ? peripheralManager.getPeripheral(user.getPebbleId()) : null;
                                    peripheralManager.notifyBluetoothOff(peripheral);
                                    // Second half of the reset started by messages 1078 and 1080.
                                    if (bluetoothIsResetting) {
                                        peripheralManager.enableBluetooth();
                                    }
                                }

                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                Log.d(TAG, "Bluetooth is turning off...");
                                if (peripheralManager != null) {
                                    Crashlytics.getInstance().core.log("Gatt close from bluetooth off");
                                    if (user != null && user.hasPebbleId()) {
                                        Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
                                        peripheralManager.onDeviceDisconnected(peripheral);
                                    }
                                }

                                break;
                            case BluetoothAdapter.STATE_ON:
                                Log.d(TAG, "Bluetooth on");
                                if (peripheralManager != null) {
                                    // Reinitialized with the registered peripheral, or with null
                                    // when no user is loaded.
                                    peripheralManager.reinitialize(BackgroundService.this, user != null ? peripheralManager.getPeripheral(user.getPebbleId()) : null);
                                    if(user != null && user.hasPebbleId()) {
                                        onSearching();
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                connectToRegisteredDevice();
                                            }
                                        }, 250);
                                    }
                                    // Completes a deliberate reset: the flag is cleared here,
                                    // after the adapter is back on.
                                    if (bluetoothIsResetting) {
                                        Log.i(TAG, "Bluetooth was resetting");
                                        bluetoothIsResetting = false;
                                        peripheralManager.onBluetoothRestart();
                                    }
                                }

                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                Log.d(TAG, "Bluetooth is turning on");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            // Dynamic registrations. onDestroy unregisters each one under the same API check, and
            // the two lists must match because unregistering a receiver that was never registered
            // throws IllegalArgumentException.
            registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            registerReceiver(mCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            IntentFilter filterCalendar = new IntentFilter("android.intent.action.EVENT_REMINDER");
            filterCalendar.addDataScheme("content");
            filterCalendar.addDataAuthority("com.android.calendar", null);
            registerReceiver(mCalendarReceiver, filterCalendar);
            registerReceiver(mLocaleChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

            // The same receiver is registered under two filters; the single unregisterReceiver
            // call in onDestroy removes both.
            registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
            registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            registerReceiver(mIncomingNotificationReceiver, new IntentFilter(IntentConstants.ACTION_NOTIFICATION));

            // Push notifications come over LocalBroadcastManager and reach the device through the
            // same peripheral manager; its peripheral name is updated wherever the user's device
            // id changes.
            mPushNotificationReceiver = new NotificationReceiver(peripheralManager);
            if(user != null)
                mPushNotificationReceiver.setPeripheralName(user.getPebbleId());
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushNotificationReceiver, new IntentFilter(IntentConstants.PUSH_NOTIFICATION));
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatedUserReceiver, new IntentFilter(IntentConstants.USER_UPDATE));
        }
        // The package install and removal receivers are registered on every API level, which is
        // why onDestroy unregisters them outside the API check.
        IntentFilter packageAddedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageAddedFilter.addDataScheme("package");
        IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        packageRemovedFilter.addDataScheme("package");
        registerReceiver(mPackageAddedReceiver, packageAddedFilter);
        registerReceiver(mPackageRemovedReceiver, packageRemovedFilter);
        // Main-looper handler. The first rollover check runs in one minute, the first resync check
        // in five (300 000 ms) and music polling in one second.
        mHandler = new Handler();
        mHandler.postDelayed(rolloverCheckTask, ONE_MINUTE);
        mHandler.postDelayed(resyncChecker, 300000);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mHandler.postDelayed(musicPlayingPoller, MUSIC_POLL_MS);

        // Today's sleep and heart-rate data are loaded at startup only when a user exists; each
        // rollover reloads them for the new day.
        if (user != null)
            APIAccessUtil.loadTodaySleepData(this, user, mPrefs);

        // Schedules the daily 05:00 weather reset alarm each time the service is created.
        setUpWeatherResetTriggers();

        String currentAppVersion = "";
        try {
            currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package name found", e);
            Crashlytics.getInstance().core.logException(e);
        }
        // Requests app-upgrade alert messages when getJustUpgradedApp reports that the stored app
        // version differs from the current one.
        if(SharedPreferencesUtil.getJustUpgradedApp(mPrefs, currentAppVersion)) {
            getAppUpgradeAlertMessages();
        }

        heartrateRetriever = new HeartRateRetriever(this);
        if (user != null)
            heartrateRetriever.loadTodayHeartRateData(this, user, mPrefs);

        // With no stored user, logout runs only after all setup above is done.
        if (user == null) {
            TerminateUtil.logoutUser(this);
        }
    }

    /**
     * Sends the milestone group to the registered device, but only while it is connected. With no
     * peripheral manager, confirmBLuetoothIncapable reports an error instead. Reads user without a
     * null test, so callers must have one loaded.
     */
    private void setMilestones(BriratecMilestoneGroup milestoneGoals) {
        Log.i(TAG, "Background service sending milestones to PM");
        if(peripheralManager != null) {
            Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
            if(p.isConnected()) {
                peripheralManager.setMilestones(peripheralManager.getPeripheral(user.getPebbleId()), milestoneGoals);
            }
        } else {
            confirmBLuetoothIncapable();
        }
    }

    /**
     * Same connection and manager checks as setMilestones, applied to the single preferred goal.
     */
    private void setActivityGoal(BriratecActivityGoal goal) {
        Log.i(TAG, "Background service sending goal to PM");
        if(peripheralManager != null) {
            Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
            if(p.isConnected()) {
                peripheralManager.setActivityGoal(p, goal);
            }
        } else {
            confirmBLuetoothIncapable();
        }
    }

    /**
     * Reports an error only when the manager is missing on API 18 and above, where onCreate would
     * have created it; below that it stays silent.
     */
    private void confirmBLuetoothIncapable() {
        if(peripheralManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sendErrorMessageToActivity(R.string.error, getString(R.string.error_peripheral_manager_null), true);
        }
    }

    /***
     * Called by framework when Binding Service. Must be defined to expose this
     * service as a bound service
     */
    @Override
    public IBinder onBind(Intent arg0) {
        // Clients send requests through this binder and must pass their own Messenger as replyTo
        // with MSG_REGISTER_CLIENT to receive replies.
        return mMessenger.getBinder();
    }

    /**
     * Runs on every start request. It clears the registration flag, reconnects if the registered
     * device is down, reloads the user, sends today's activity to clients, checks for a new day,
     * then refreshes features from the server or from saved copies. START_STICKY asks the system
     * to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if (activityDataBundle == null) {
            activityDataBundle = new Bundle();
        }
        // Each start clears registering, so a registration in progress is treated as over.
        setRegistering(false);
        Log.i(TAG, "BackgroundService.onStartCommand()");

        // This check uses the user held before the reload below.
        if(this.peripheralManager != null && user != null && user.hasPebbleId()) {
            if(!this.peripheralManager.getPeripheral(user.getPebbleId()).isConnected()) {
                connectToRegisteredDevice();
            }
        }

        // Reloaded from preferences so changes saved by other components are picked up; the
        // in-memory user is replaced by a new object.
        user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        if(user != null) {
            Motion motionState = user.getMotionState();
            // A missing motion state is replaced with a new Motion and saved back, so
            // getMotionState is non-null afterwards.
            if (motionState == null) {
                motionState = new Motion();
            }
            ActivityData ad = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            sendActivityData(ad);
            user.setMotionState(motionState);
            Log.i(TAG, "User: onStartCommand " + user.getPebbleId());
            SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
            checkRollover();
        }

        // Online with a user: features and linked-app availability come from the server. Otherwise
        // the saved feature set is loaded and clients are told at once that features are ready.
        if(user != null && NetworkUtil.isNetworkAvailable(this)) {
            getAllowedFeaturesFromBackend();
            AppLinkUtil.getAllAvailabilities(this, user);
        } else {
            Log.i(TAG, "getting saved feature set");
            EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);
            notifyUpdateFeatureCompleted();
            AppLinkUtil.loadLinkedAppSettingsFromSharedPrefs(this);
        }

        if (user == null) {
            TerminateUtil.logoutUser(this);
        }

        return START_STICKY;
    }

    /**
     * Sends profile, milestones, preferred goal and interactive mode to the registered device
     * after authorization. Called from deviceStateUpdated, where peripheralManager is non-null;
     * with no user, profile or device id it only logs.
     */
    private void setPeripheralUserData() {
        if(user != null && user.getProfile() != null && user.hasPebbleId()) {
            Log.i(TAG, "setting user profile");
            BriratecUserProfile sdkUser = user.toSDKUser();
            Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
            peripheralManager.updateUser(p, sdkUser);
            setMilestones(user.getMilestones());
            setActivityGoal(user.getMilestones().getGoal(preferredGoal));
            if(isInteractive)
                peripheralManager.enableInteractiveMode(p);
            else
                peripheralManager.disableInteractiveMode(p);
        } else {
            Log.e(TAG, "Peripheral Manager created with no user set; user must be set before connecting");
        }
    }

    /**
     * Feature lookup by device serial. A 200 with allowed tells clients features are ready; a 200
     * without it loads the default vendor's features and shows a device-not-recognized dialog; any
     * other code loads the defaults silently. With no registered device the no-device feature set
     * is used. Needs a non-null user.
     */
    private void getAllowedFeaturesFromBackend() {
        if(user.hasPebbleId()) {
            EnabledFeaturesUtil.ServiceResultListener listener = new EnabledFeaturesUtil.ServiceResultListener() {
                @Override
                public void onServiceResultReceived(int resultCode, boolean allowed) {
                    switch (resultCode) {
                        case 200:
                            if(allowed) {
                                Log.i(TAG, "allowed, features loaded");
                                notifyUpdateFeatureCompleted();
                            } else {
                                Log.i(TAG, "not allowed, getting default features");
                                getDefaultFeatures();
                                sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE,
                                        getString(R.string.DEVICE_NOT_RECOGNIZED_TEXT), false);
                            }
                            break;
                        default:
                            Log.i(TAG, "failed to get appropriate response, getting default features");
                            getDefaultFeatures();
                            break;
                    }
                }
            };
            EnabledFeaturesUtil.getFeatureSetForSerial(this, user, user.getPebbleId(), null, listener);
        } else {
            Log.i(TAG, "no device for loading features, getting standard feature set");
            EnabledFeaturesUtil.onNoDeviceRegistered(this, user, backupFeaturesLoaded);
        }
    }

    /**
     * Falls back to the DEFAULT vendor's feature set; completion goes through
     * backupFeaturesLoaded.
     */
    private void getDefaultFeatures() {
        EnabledFeaturesUtil.Vendor vendorDefault = EnabledFeaturesUtil.Vendor.DEFAULT;
        EnabledFeaturesUtil.getFeatureSetForVendor(this, user, vendorDefault.getName(), backupFeaturesLoaded);
    }

    /**
     * Tells clients the feature set is ready (code 1700).
     */
    private void notifyUpdateFeatureCompleted() {
        Message message = Message.obtain();
        message.what = 1700;
        sendMessage(message);
    }

    /**
     * Requests a fresh URL map from the server; the listener ignores the map it receives.
     */
    private void refreshUrls() {
        RootUrl.getInstance().getRootUrlMapFromServer(this, user, false, 3, new RootUrl.UrlMapReceivedListener() {
            @Override
            public void onMapReceivedFromServer(Context context, JSONObject mapJson) {
                // do nothing
            }
        });
    }

    /**
     * Sends an ActivityData to clients as code 1001 under "activityData"; null input is only
     * logged.
     */
    private void sendActivityData(ActivityData ad) {
        if (ad != null) {
            Message msg = Message.obtain();
            msg.what = 1001;

            if (activityDataBundle == null) {
                activityDataBundle = new Bundle();
            } else {
                activityDataBundle.clear();
            }
            activityDataBundle.putSerializable("activityData", ad);

            msg.setData(activityDataBundle);

            Log.v(TAG, "sending activity data to activity");
            sendMessage(msg);
        } else {
            Log.w(TAG, "activity data is null when sending to activity");
        }
    }

    /**
     * Sends the whole goal list under "goals" as code 1010; goalBundle is reused and its key
     * overwritten each time.
     */
    private void sendGoals(ArrayList<Goal> currentGoals) {
        if (currentGoals != null) {
            if (goalBundle == null) {
                goalBundle = new Bundle();
            }

            goalBundle.putSerializable("goals", currentGoals);

            Message msg = Message.obtain();
            msg.what = 1010;
            msg.setData(goalBundle);

            Log.i(TAG, "sending goal data to activity");
            sendMessage(msg);
        }
    }
    /**
     * Registered client Messengers, added by MSG_REGISTER_CLIENT, removed by
     * MSG_UNREGISTER_CLIENT, and dropped by sendMessage when a send fails.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();

    /**
     * Holds the service through a weak reference so the Messenger's handler does not keep a
     * destroyed service reachable; messages that arrive after the service is collected are
     * dropped.
     */
    static class IncomingHandler extends Handler {

        private final WeakReference<BackgroundService> mService;
        IncomingHandler(BackgroundService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroundService backgroundService = mService.get();
            if (backgroundService != null) {
                backgroundService.handleMessage(msg);
            }
        }
    }

    /***
     * send a message to all clients (our activities) if we have clients
     * we should have, assuming our activities follow lifecycle proper.
     */
    private void sendMessage(Message msg) {
        // Walks backwards so removing a dead client at index i does not shift the clients still to
        // be visited.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                // Each client gets its own copy, because one Message object cannot be queued
                // twice; the caller's msg is never sent itself.
                Message message = Message.obtain();
                message.copyFrom(msg);
                mClients.get(i).send(message);

            } catch (RemoteException re) {
                Log.e(TAG, "Exception in sendMessage()", re);
                Crashlytics.getInstance().core.logException(re);
                // A RemoteException means the client's process is gone, so its Messenger is
                // dropped.
                mClients.remove(i);
            }
        }
    }

    /**
     * Compares today's date string with the daily record's date and rolls over on any difference;
     * with no user or no motion state it does nothing.
     */
    private void checkRollover() {
        if(user != null) {
            Motion motionState = user.getMotionState();
            if (motionState != null) {
                ActivityData activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                String currentDate = DateUtil.getCurrentDateAsString();
                if (!currentDate.equals(activityData.getActivityDate())) {
                    rollover(motionState);
                }
            }
        }
    }

    /**
     * Starts a new day. The motion state resets its daily record, clients get the new data, the
     * user is saved, today's sleep and heart-rate data are reloaded, and the offloader is flagged
     * as needing a pass.
     */
    private void rollover(Motion motionState) {
        motionState.newDay();
        Log.i(TAG, "-- new day --");
        sendActivityData(motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        APIAccessUtil.loadTodaySleepData(this, user, mPrefs);
        FileOffloader.getInstance(this).setNeedsOffload();
        heartrateRetriever.loadTodayHeartRateData(this, user, mPrefs);
    }

    /**
     * Forwards heart-rate results to clients as code 2100 with the retriever's data bundle; the
     * response bundle is not used.
     */
    @Override
    public void onReceiveHeartRateData(Bundle responseBundle, Bundle bundle) {
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = 2100;
        sendMessage(msg);
    }

    /**
     * Undoes onCreate: receivers, handler tasks, the offload loop and the client list are cleared,
     * then scanning stops and the registered device is disconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Unregistered outside the API check because onCreate registers them on every level.
        unregisterReceiver(mPackageAddedReceiver);
        unregisterReceiver(mPackageRemovedReceiver);
        mHandler.removeCallbacks(rolloverCheckTask);

        Log.i(TAG, "Service destroying");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            unregisterReceiver(mBluetoothReceiver);
            unregisterReceiver(mSMSReceiver);
            unregisterReceiver(mCalendarReceiver);
            unregisterReceiver(mCallReceiver);
            unregisterReceiver(mLocaleChangeReceiver);
            unregisterReceiver(mTimeChangedReceiver);
            unregisterReceiver(mIncomingNotificationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushNotificationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatedUserReceiver);

        }
        FileOffloader.getInstance(this).endOffloadLoop();
        // Drops every pending Runnable on mHandler, which ends the music, resync and rollover
        // loops and any delayed retries.
        mHandler.removeCallbacksAndMessages(null);
        mClients.clear();

        if(peripheralManager != null) {
            peripheralManager.stopScan();
            if(user != null && user.hasPebbleId()) {
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                peripheralManager.disconnect(p);
            }
        }
    }

    /***
     * handle all incoming messages - Activity lifecycle sync,
     * user data modifications, peripheral manager updates
     */
    private void handleMessage(Message msg) {
        // Several cases read user without a null test, so they rely on a user having been loaded
        // by onCreate or onStartCommand.
        Bundle messageBundle = msg.getData();
        switch (msg.what) {
            case 1042:
                if (peripheralManager != null) {
                    Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
                    peripheral.getDeviceInfo();
                }
                break;
            // A new client immediately gets current activity and goals, so its screen starts with
            // fresh data.
            case MSG_REGISTER_CLIENT:
                if (msg.replyTo != null) {
                    mClients.add(msg.replyTo);
                    updateClients();
                }
                break;
            // These codes are accepted and ignored, while unknown codes fall to the default branch
            // and are logged.
            case 58:
            case 1219:
            case 1220:
                break;
            case MSG_UNREGISTER_CLIENT:
                if (msg.replyTo != null) {
                    mClients.remove(msg.replyTo);
                }
                break;
            case 1014:
                updateClients();
                break;
            case 1015:
                heartbeatPostProbability = messageBundle.getFloat("prob");
                break;
            case 1028:
                forceRollOver();
                break;
            case 1010:
                // 1010 and 1011 carry a serialized Goal under "goal" to start or cancel.
                addGoal((Goal) messageBundle.getSerializable("goal"));
                break;
            case 1011:
                removeGoal((Goal) messageBundle.getSerializable("goal"));
                break;
            case 1029:
                // Activity totals sent by a client take the same path as updates from the device.
                ActivityData ad = (ActivityData) messageBundle.getSerializable("activityData");
                updatePedoActivity(ad.getWalkCount(), ad.getRunCount(), ad.getStairCount(),
                        ad.getActivitySeconds(), ad.getDistance(), ad.getCalories());
                break;
            case 1030:
                // Codes 1030 to 1034 and 1040 change profile fields in memory and record them in
                // changesMap; nothing is saved or sent until 1035 saves it locally or 1045 pushes
                // it to the server.
                String firstName = messageBundle.getString("first");
                String lastName = messageBundle.getString("last");
                user.setFirstName(firstName);
                user.setLastName(lastName);
                changesMap.put("firstName", firstName);
                changesMap.put("lastName", lastName);
                break;
            case 1031:
                double kg = messageBundle.getDouble("weight");
                user.getProfile().setWeight(kg);
                changesMap.put("weight", kg);
                break;
            case 1032:
                double cm = messageBundle.getDouble("height");
                user.getProfile().setHeight(cm);
                changesMap.put("height", cm);
                break;
            case 1033:
                user.getProfile().setGender(msg.arg1);
                changesMap.put("gender", msg.arg1);
                break;
            case 1034:
                user.getProfile().setUnits(msg.arg1);
                changesMap.put("units", msg.arg1);
                break;
            case 1035:
                // Saves the in-memory user to preferences without contacting the server.
                Log.i(TAG, "User: PEDOMETER_MSG_TYPE_PERSIST_USER " + user.getPebbleId());
                SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
                break;

            // Spends arg1 units of energy and sends the new balance back as code 1011.
            case 1036:
                int amount = msg.arg1;
                user.getMotionState().getEnergyData().consumeEnergy(amount);
                sendUpdatedEnergy(user.getMotionState().getEnergyData());
                break;

            case 1037:
                sendUpdatedEnergy(user.getMotionState().getEnergyData());
                break;

            // Replaces the gems data only when the bundle contains it, and saves at once.
            case 1038:
                messageBundle = msg.getData();

                GemsData gemsData = (GemsData) messageBundle.getSerializable("gems");

                if (gemsData != null) {
                    user.setGemsData(gemsData);
                    SharedPreferences sharedPrefs = getSharedPreferences("user", MODE_PRIVATE);
                    Log.i(TAG, "User: PEDOMETER_MSG_TYPE_UPDATE_GEMS " + user.getPebbleId());
                    SharedPreferencesUtil.putUserIntoSharedPref(sharedPrefs, user);
                }
                break;

            case 1039:
                sendUpdatedGems(user.getGemsData());
                break;

            case 1040:
                double strideCm = messageBundle.getDouble("stride");
                user.getProfile().setStrideLength(strideCm);
                changesMap.put("strideLength", strideCm);
                break;

            // arg1 0 turns interactive mode off; any other value turns it on.
            case 1043:
                if (msg.arg1 == 0) {
                    stopInteractive();
                } else {
                    startInteractive();
                }
                break;

            // Deregistration: deletes every OTA file, removes the user from the named or
            // registered device when it is connected, then asks the server to deregister. The
            // "boolean" extra defaults to true.
            case 1044:
                deleteAllOtaFiles(this);
                if(peripheralManager != null) {
                    Peripheral p;
                    String name = messageBundle.getString("peripheral_name");
                    if(name != null)
                        p = peripheralManager.getPeripheral(name);
                    else
                        p = peripheralManager.getPeripheral(user.getPebbleId());
                    if(p.isConnected())
                        peripheralManager.removeUser(p, messageBundle.getBoolean("boolean", true));
                }
                sendDeregisterDevice();
                break;
            // arg1 1 asks for a success or failure reply, arg2 1 also saves to preferences; the
            // profile then goes to the connected device.
            case 1045:
                pushUserSettingsToServer(msg.arg1==1, msg.arg2==1);
                if(peripheralManager != null) {
                    Log.i(TAG, "updating user from message");
                    Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                    if(p.isConnected())
                        peripheralManager.updateUser(p, user.toSDKUser());
                }
                break;
            case 1046:
                logOut();
                break;
            case 2030:
                Log.d(TAG, "Activity requesting firmware update.");
                checkFirmwareFile();
                break;
            // Install request. Ignored while an update is already running, and refused below
            // BATTERY_NEEDED_FOR_UPDATE or when the file is missing. Reads the same
            // "bundle_filename" key that sendFirmwareUpdateReadyNotification sends.
            case 1049:
                Log.d(TAG, "BackgroundService received install firmware update message");
                if (null != peripheralManager) {
                    if(!peripheralManager.getPeripheral(user.getPebbleId()).isUpdating()) {
                        if(peripheralManager.getBattery(peripheralManager.getPeripheral(user.getPebbleId())) < BATTERY_NEEDED_FOR_UPDATE) {
                            sendFirmwareUpdateFailedMessage(null);
                            String text = "There is insufficient battery life needed for an update.";
                            sendErrorMessageToActivity(R.string.update_failed, text, true);
                            break;
                        }
                        String fileName = messageBundle.getString("bundle_filename");
                        FileManager fileManager = FileManager.getInstance(this);
                        if ((null != fileManager) && fileManager.fileExists(fileName)) {
                            // An Italian-language profile is swapped for the English one before
                            // the update; OTACompleted sends toSDKUser again afterwards.
                            if (user.toSDKUser().getLanguage().equals(BriratecUserProfile.Language.BRIRATEC_LANG_ITALIAN))
                                peripheralManager.updateUser(peripheralManager.getPeripheral(user.getPebbleId()), user.toSDKEnglishUser());
                            fileManager.setCurrentOTAFile(fileName);
                            PeripheralManager.BriratecErrorCode updateStarted = peripheralManager.runUpdateWithFileName(peripheralManager.getPeripheral(user.getPebbleId()), "/" + fileName, FirmwareUpdateUtil.isArchive());
                            UpdateManager.getInstance().onStartUpdateResult(updateStarted);
                            // Any code other than OK is reported to clients, shown as a debug
                            // error and logged as an OTA failure.
                            if (updateStarted != PeripheralManager.BriratecErrorCode.BRIRATEC_OK) {
                                String message = "could not start update with error: " + updateStarted;
                                sendFirmwareUpdateFailedMessage(message);
                                String text = "Could not start update because runUpdateWithFileName returned error " + updateStarted + ".";
                                sendErrorMessageToActivity(R.string.update_failed, text, true);
                                logUpdateFailed(updateStarted);
                            }
                        } else {
                            String message = "file missing";
                            sendFirmwareUpdateFailedMessage(message);
                            String text = "Could not start update because the file doesn't exist";
                            sendErrorMessageToActivity(R.string.update_failed, text, true);
                        }
                    }
                }
                break;
            case 1060:
                if (peripheralManager != null) {
                    peripheralManager.enableSleepTrackingMode(peripheralManager.getPeripheral(user.getPebbleId()));
                }
                break;
            case 1061:
                if (peripheralManager != null) {
                    peripheralManager.disableSleepTrackingMode(peripheralManager.getPeripheral(user.getPebbleId()));
                }
                break;
            // Battery -1 means unknown (no manager or not connected); it is still sent and
            // evaluated.
            case 1070:
                int batteryPercent = -1;
                if(peripheralManager != null) {
                    Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                    if (p.isConnected())
                        batteryPercent = peripheralManager.getBattery(p);
                }
                sendBatteryPercent(batteryPercent);
                evaluateBatteryPercent(batteryPercent);
                break;
            // Starts a Bluetooth reset; the adapter receiver finishes it when the state passes
            // through OFF and then ON.
            case 1078:
                bluetoothIsResetting = true;
                peripheralManager.disableBluetooth();
                break;
            case 49:
                // Global messages are fetched at most once per 24 hours, counted from the last
                // paired fetch, which is the only kind that updates the stored time.
                if(System.currentTimeMillis() - SharedPreferencesUtil.getLastFetchedMessages(mPrefs) >= TimeUnit.DAYS.toMillis(1)) {
                    getGlobalAlertMessages();
                } else {
                    Log.i(TAG, "not time to check for global messages yet");
                }
                break;
            case 1080:
                Log.i(TAG, "Resetting bluetooth at user request");
                if(peripheralManager != null) {
                    bluetoothIsResetting = true;
                    peripheralManager.disableBluetooth();
                }
                break;
            case 1090:
                if (peripheralManager != null) {
                    sendDeviceInfo();
                }
                break;
            case 55:
                formatAttachedDevice();
                break;
            case 57:
                flushMessageLogs();
                break;
            case 64:
                getSnid();
                break;
            case 1703:
                getNotificationSettingsRequest();
                break;
            case 1704:
                postNotificationSettingsRequest();
                break;
            case 1700:
                getGeneralNotificationSettingsRequest();
                break;
            case 1701:
                String enabledAppsJSON = msg.obj.toString();
                postGeneralNotificationSettingsRequest(enabledAppsJSON);
                break;
            // Full status for a newly bound screen: device status, a searching notice while a scan
            // runs, and the sleep mode when it is known.
            case 1100:
                if(peripheralManager == null || user == null || !user.hasPebbleId()) break;
                sendDeviceStatus();

                PeripheralManager.SleepTrackingState sleepState = PeripheralManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_UNKNOWN;
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                if(p.isConnected()) {
                    sleepState = peripheralManager.getSleepTrackingState(p);
                }
                if(peripheralManager.isSearching()) {
                    Log.d(TAG, "Bound while searching, sending searching message");
                    onSearching();
                }
                // UNKNOWN, the value kept while disconnected, sends no sleep-mode message.
                switch (sleepState) {
                    case BRIRATEC_SLEEP_TRACKING_ON:
                        sendCurrentSleepMode(true);
                        break;
                    case BRIRATEC_SLEEP_TRACKING_OFF:
                        sendCurrentSleepMode(false);
                        break;
                }
                break;
            case 1302:
                saveGoals(messageBundle);
                break;
            case 1218:
                if(peripheralManager != null)
                    peripheralManager.disconnect(peripheralManager.getPeripheral(user.getPebbleId()));
                break;
            // arg1 1 turns weather alerts on from the current step count; any other value cancels
            // them.
            case 1400:
                if(msg.arg1 == 1) {
                    resetWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_ON);
                }
                else {
                    cancelWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_OFF);
                }
                break;
            // arg1 0 looks up the phone's location first; otherwise the bundle's latitude and
            // longitude are used directly.
            case 1401:
                if(msg.arg1 == 0)
                    requestLocationForForecast();
                else
                    requestForecast(msg.getData().getDouble("latitude"), msg.getData().getDouble("longitude"));
                break;
            // Unsynced alarms go to the server first; the device part runs only while connected,
            // otherwise clients get alarm_disconnected.
            case 1500:
                AlarmUtil.pushUnsyncedAlarmsToServer(this);
                if(connected) {
                    Log.i(TAG, "syncing alarms to device");
                    syncAlarmsToDevice();
                } else {
                    sendAlarmsSyncResult(false, R.string.alarm_disconnected);
                }
                break;
            case 2044:
                Log.d(TAG, "Register has been called (register)");
                if (peripheralManager != null) {
                    messageBundle = msg.getData();
                    String code = messageBundle.getString("register_touch_bundle_code");
                    peripheralManager.scanForCode(code);
                } else {
                    Log.e(TAG, "PeripheralManager is null");
                }
                break;
            // Sends battery, device id and last sync, only when the registered device is
            // connected.
            case 2040:
                Log.d(TAG, "Register has been called (connect)");
                messageBundle = msg.getData();

                if (peripheralManager != null) {
                    peripheralManager.stopScan();
                    // Connects to a device picked from the scan list.
                    String name = messageBundle.getString("peripheral_name");
                    String address = messageBundle.getString("peripheral_address");

                    Peripheral peripheral = peripheralManager.getPeripheralInstance(name, address);
                    PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(peripheral.getName());
                    // PLAY devices connect straight away; every other type is checked against the
                    // server feature set first.
                    switch(device) {
                        case PLAY:
                            peripheralManager.connect(peripheral, true, getCurrentBriratecActivityData());
                            break;
                        default:
                            ensureDeviceAllowedAndConnect(peripheral);
                            break;
                    }
                }
                break;
            // Clearing scanFoundTarget lets the new scan match the registered device again.
            case 2041:
                scanFoundTarget = false;
                if(peripheralManager != null) {
                    peripheralManager.scan();
                }
                break;
            case 2042:
                if(peripheralManager != null)
                    peripheralManager.stopScan();
                break;
            case 2043:
                connectToRegisteredDevice();
                break;
            default:
                Log.w(TAG, "Background service received unknown message type " + msg.what);
                break;
        }
    }

    /**
     * Battery percent to clients as arg1 of code 1071; -1 when unknown.
     */
    private void sendBatteryPercent(int batteryPercent) {
        Message message = Message.obtain();
        message.what = 1071;
        message.arg1 = batteryPercent;
        sendMessage(message);
    }

    /**
     * Shows a low-battery reminder at most once every four hours. The stored reminder time is read
     * on a background thread: -1 suppresses reminders, and 0 or a time already passed means remind
     * now. Example: a reminder at 10:00 stores 14:00, so a low reading at 12:00 is silent. A
     * battery that is not low resets the time to 0, so the next low reading alerts at once.
     */
    private void evaluateBatteryPercent(int batteryPercent) {
        final PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId());
        if (PeripheralUtil.hasLowBattery(batteryPercent, device)) {
            AsyncTask<Void, Void, Boolean> batteryLevelExaminer = new AsyncTask<Void, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Void... params) {
                    Long reminderTime = SharedPreferencesUtil.getBatteryLevelReminderTime(mPrefs);
                    if (reminderTime != -1 && (reminderTime == 0 || reminderTime <= System.currentTimeMillis()))
                        return true;
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean shouldShowDialog) {
                    if (shouldShowDialog) {
                        long timeToRemind = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(4);
                        SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, timeToRemind);

                        Message message = Message.obtain();
                        message.what = 1072;
                        message.arg1 = device.getNameId();
                        sendMessage(message);

                        // The system notification names the device through getNameIdForSH02Plus,
                        // while clients get the unmapped name id.
                        int nameId = EnabledFeaturesUtil.getNameIdForSH02Plus(device.getNameId());
                        Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                                .setContentTitle(getString(R.string.battery_warning))
                                .setContentText(String.format(getString(R.string.battery_warning_message), getString(nameId)))
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentIntent(PendingIntent.getActivity(BackgroundService.this, 0, new Intent(BackgroundService.this, BriratecMainActivity.class), 0))
                                .build();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Auto-cancel removes the notification when tapped; the tap opens the main
                        // activity.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(0, notification);
                    }
                }
            };
            batteryLevelExaminer.execute();
        }
        else {
            SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, 0);
        }
    }

    /**
     * Last sync prefers this run's lastActivityUpdated and falls back to the stored value.
     */
    private void sendDeviceInfo() {
        if (peripheralManager != null && user != null) {
            Bundle bundle = new Bundle();
            Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
            if (p.isConnected()) {
                bundle.putInt("bundle_battery_level", peripheralManager.getBattery(p));
                bundle.putString("bundle_peripheral", user.getPebbleId());
                if(lastActivityUpdated > 0)
                    bundle.putLong("bundle_last_sync", lastActivityUpdated);
                else
                    bundle.putLong("bundle_last_sync", SharedPreferencesUtil.getLastSync(this));
                Message message = Message.obtain();
                message.setData(bundle);
                message.what = 1091;
                sendMessage(message);
            }
        }
    }

    /**
     * Builds the device status bundle (code 1101): whether device info exists, vendor,
     * manufacturer and firmware when connected and known, the connected flag, last sync, and
     * battery when connected. Needs a non-null user.
     */
    private void sendDeviceStatus() {
        if(peripheralManager != null && user.hasPebbleId()) {
            Message message = Message.obtain();
            message.what = 1101;
            Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
            Bundle bundle = new Bundle();
            boolean hasDeviceInfo;
            if(peripheral.getDeviceInfo() != null)
                hasDeviceInfo = true;
            else
                hasDeviceInfo = false;
            bundle.putBoolean("has_device_info", hasDeviceInfo);

            if(peripheral.isConnected()) {
                BriratecVendor briratecVendor = peripheralManager.getVendorID(peripheral);
                BriratecManufacturer briratecManufacturer = peripheralManager.getManufacturerID(peripheral);


                // Vendor and manufacturer are sent as enum ordinals, and only when both are known
                // and device info exists.
                if (briratecVendor != null && briratecManufacturer != null && hasDeviceInfo) {
                    bundle.putInt("vendorId", briratecVendor.ordinal());
                    bundle.putInt("manufacturerId", briratecManufacturer.ordinal());
                    bundle.putString("string", peripheralManager.getPeripheral(user.getPebbleId()).getDeviceInfo().getMcuSW());
                }
            }

            bundle.putBoolean("connection_status", connected);
            // When a device update arrived in this run, its time is also stored as the last sync,
            // so the value survives a restart.
            if(lastActivityUpdated == 0) {
                bundle.putLong("last_sync", SharedPreferencesUtil.getLastSync(this));
            } else {
                SharedPreferencesUtil.setLastSync(this, lastActivityUpdated);
                bundle.putLong("last_sync", lastActivityUpdated);
            }
            Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
            if (p.isConnected()) {
                bundle.putInt("battery_level", peripheralManager.getBattery(p));
            }
            message.setData(bundle);
            sendMessage(message);
        }
    }

    /**
     * Shows progress from the user's "sonicStatus" extra on the device. value is earnedPoints and
     * progress is the percent of the way from the current to the next mach threshold. Example:
     * earned 150, current 100, next 200 gives 50 / 100 = 0.5, so progress 50.
     */
    private void sendSonicStatus(Peripheral p) {
        if(user != null && user.getExtra("sonicStatus") != null) {
            Extra sonicStatus = user.getExtra("sonicStatus");
            int value = sonicStatus.getInt("earnedPoints", 0);
            long numerator = sonicStatus.getLong("earnedPoints", 0) - sonicStatus.getLong("currentMachPointsRequired", 0);
            long denominator = sonicStatus.getLong("nextMachPointsRequired", 0) - sonicStatus.getLong("currentMachPointsRequired", 0);
            double percentProgress = (double) numerator/denominator;
            // The int cast truncates, so 0.499 becomes 49.
            int progress = (int) (100 * percentProgress);
            peripheralManager.setCustomActivity(p, value, progress);
        }
    }

    /**
     * Sends today's activity and any active goals to all clients.
     */
    private void updateClients() {
        if (user != null) {
            sendActivityData(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        }

        if(currentGoals != null && currentGoals.size() > 0) {
            sendGoals(currentGoals);
        }
    }

    /**
     * Today's totals in SDK form, passed to each connect call.
     */
    private BriratecActivityData getCurrentBriratecActivityData() {
        ActivityData activityData = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        return activityData.toSdkActivityData();
    }

    private void forceRollOver() {
        Log.i(TAG, "forcing roll over");
        if (user != null) {
            Log.i(TAG, "forcing roll over user not null");
            if (user.getMotionState() != null) {
                Log.i(TAG, "forcing roll over motion state not null");
                rollover(user.getMotionState());
            }
        }
    }

    /**
     * Removes the goal with the same id plus any other goal with no seconds left. The timer is
     * stopped only when no other goal still has time. Example: cancelling A while B has 30 s and C
     * has 0 s left leaves just B and keeps the timer running.
     */
    private void removeGoal(Goal g) {
        Boolean killTimer = true;
        if(currentGoals != null && currentGoals.size() > 0) {
            for (int i = 0; i < currentGoals.size(); i++) {
                Goal goal = currentGoals.get(i);
                if (goal.getGoalId() == g.getGoalId()) {
                    currentGoals.remove(i--);
                } else {
                    if (goal.getSecRemaining() > 0) {
                        killTimer = false;
                    } else {
                        currentGoals.remove(i--);
                    }
                }
            }
            if (killTimer) {
                goalHandler.removeCallbacks(mUpdate);
            }
        }
    }

    /**
     * Logs a challenge session start, records today's activity as the goal's baseline when a
     * registered device and motion state exist, and starts the timer only for goals with time
     * remaining.
     */
    private void addGoal(Goal g) {
        if (currentGoals == null) {
            currentGoals = new ArrayList<>();
        }

        // Local map for this log call; it shadows the static device-info params.
        HashMap<String, String> params = new HashMap<>();

        params.put("challengeID", String.valueOf(g.getGoalId()));
        LoggingManager.logSessionStart(LoggingManager.LOGSESSION.CHALLENGE, params);

        if (user != null && user.hasPebbleId() && user.getMotionState() != null) {
            Log.i(TAG, "setting initial activity data");
            g.setInitialActivityData(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        } else {
            Log.i(TAG, " not setting initial activity data");
        }

        currentGoals.add(g);
        // Posted rather than run directly, so mUpdate executes on goalHandler and its first step
        // removes any run already queued.
        if (g.getSecRemaining() > 0) {
            goalHandler.post(mUpdate);
        }
    }

    /**
     * Turns interactive mode on once. The flag is set even when the device is disconnected, so
     * setPeripheralUserData applies it after the next authorization; with no manager, user or
     * device id it stays off.
     */
    private void startInteractive() {
        if (!isInteractive) {
            if (user == null)
                user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            if(peripheralManager != null && user != null && user.hasPebbleId()) {
                Log.d(TAG, "enabling interactive mode");
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                if(p.isConnected())
                    peripheralManager.enableInteractiveMode(p);
                isInteractive = true;
            }
        } else {
            Log.i(TAG, "interactive mode already on");
        }
    }

    /**
     * The flag is cleared whether or not the device could be reached.
     */
    private void stopInteractive() {
        if (isInteractive) {
            if(peripheralManager != null) {
                Log.d(TAG, "disabling interactive mode");
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                if(p.isConnected())
                    peripheralManager.disableInteractiveMode(p);
            }
            isInteractive = false;
        } else {
            Log.i(TAG, "interactive mode already off");
        }
    }

    /**
     * Main activity path for device and client updates. It ensures a user and motion state, rolls
     * over on a new day, stores the new daily totals and energy, logs the first 500-step day, may
     * start a weather lookup, notifies clients, and schedules a save at most once a minute. With
     * no user in memory or preferences it logs out and returns.
     */
    private void updatePedoActivity(int walkingIn, int runningIn, int stairsIn, double activityTimeIn,
                                    double distanceIn, double caloriesIn) {
        Log.i("PEDO", "stats: " + walkingIn + "," + runningIn + "," + stairsIn + "," + activityTimeIn + "," + distanceIn + "," + caloriesIn);

        if (user == null) {
            user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            if(user == null) {
                Log.e("TerminateUtil", "no user available in updatePedoActivity");
                TerminateUtil.logoutUser(this);
                return;
            }
        }
        Motion motionState = user.getMotionState();
        if (motionState == null) {
            Log.d(TAG, "no motion state. creating new motion state");
            motionState = new Motion();
            user.setMotionState(motionState);
        }
        ActivityData activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);

        String currentDate = DateUtil.getCurrentDateAsString();

        // Rollover runs before the new totals are stored, so they land in the new day's record.
        if(!currentDate.equals(activityData.getActivityDate())) {
            Log.d(TAG, "new day detected in updatePedoActivity, calling newDay");
            rollover(motionState);
            // Re-read after rollover so the totals go into the daily record the motion state holds
            // now.
            activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        }

        // Argument order here is calories before distance, the reverse of this method's
        // parameters.
        activityData.setActivityData(walkingIn, runningIn, stairsIn, activityTimeIn, caloriesIn, distanceIn);

        Energy energy = motionState.getEnergyData();
        energy.updatePebbleCreatedEnergy(walkingIn, runningIn, stairsIn);

        // HAS_500_STEPS_TODAY is logged once per date; the stored date blocks repeats on the same
        // day.
        if (activityData.getStepCount() >= 500) {
            SharedPreferences sharedPref = getSharedPreferences("user", MODE_PRIVATE);
            String date = SharedPreferencesUtil.getLast500DailyStepsDate(sharedPref);
            String today = DateUtil.getCurrentDateAsString();
            if (!date.equals(today)) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.HAS_500_STEPS_TODAY);
                SharedPreferencesUtil.reached500DailySteps(sharedPref, today);
            }
        }

        // Weather lookup needs alerts on, the step check enabled, no lookup running, a time of
        // 05:00 or later, and a getWeatherStepDelta of at least 100. Example: a delta of 150 at
        // 07:00 starts one lookup; the same delta at 04:30 does nothing.
        if(SharedPreferencesUtil.getTouchSetting(mPrefs, "weather_alerts_on")
                && mPrefs.getBoolean("check_weather_steps", true) && !requestingWeather) {
            Calendar now = Calendar.getInstance();
            if (now.get(Calendar.HOUR_OF_DAY) >= 5
                    && SharedPreferencesUtil.getWeatherStepDelta(mPrefs, activityData.getStepCount()) >= 100) {
                Log.i(TAG, "requesting weather alert");
                // Set before the asynchronous request, so the next activity update does not start
                // a second lookup.
                requestingWeather = true;
                cancelWeatherAlerts();
                requestLocationForForecast();
            }
        }

        sendActivityData(activityData);
        sendUpdatedEnergy(user.getMotionState().getEnergyData());

        // Only the first update in each one-minute window schedules a save, which then runs a
        // minute later with whatever totals are current by then.
        if (System.currentTimeMillis() > timeOfNextSave) {
            timeOfNextSave = System.currentTimeMillis() + ONE_MINUTE;
            mHandler.postDelayed(saveActivityForUserRunnable, ONE_MINUTE);
        }
    }

    /**
     * Energy balance to clients as code 1011 under "energy".
     */
    private void sendUpdatedEnergy(Energy e) {
        Message msg = Message.obtain();
        msg.what = 1011;
        Bundle bundle = new Bundle();
        bundle.putSerializable("energy", e);
        msg.setData(bundle);
        sendMessage(msg);
    }

    private void sendUpdatedGems(GemsData g) {
        Message msg = Message.obtain();
        msg.what = 1214;
        Bundle bundle = new Bundle();
        bundle.putSerializable("gems", g);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Tells clients a goal expired (code 1008), with the goal under "goal".
     */
    private void sendGoalExpired(Goal g) {
        Message msg = Message.obtain();

        msg.what = 1008;
        Bundle bundle = new Bundle();

        bundle.putSerializable("goal", g);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Sends the user's six goal values to clients under the tile_goal_* keys as code 1300.
     */
    private void persistGoals() {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putLong("tile_goal_steps", user.getGoalSteps());
        bundle.putDouble("tile_goal_calories", user.getGoalCalories());
        bundle.putDouble("tile_goal_distance", user.getGoalDistance());
        bundle.putDouble("tile_goal_time", user.getGoalMinutes());
        bundle.putDouble("tile_goal_sleep", user.getGoalSleep());
        bundle.putLong("tile_goal_stairs", user.getGoalStairs());
        message.what = 1300;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Applies new goals in two stages. Milestones and the preferred goal go to the device at once,
     * while the user's goal fields change only after the server answers 200, followed by a save
     * and a 1300 message. Missing bundle keys arrive as -1.
     */
    private void saveGoals(Bundle bundle) {
        Log.i(TAG, "Saving goals and milestones");
        final long stepGoal = bundle.getLong("steps", -1);
        final double timeGoal = bundle.getDouble("time", -1);
        final double caloriesGoal = bundle.getDouble("calories", -1);
        final double distanceGoal = bundle.getDouble("distance", -1);
        final double sleepGoal = bundle.getDouble("sleep", -1);
        final long stairsGoal = bundle.getLong("stairs", -1);

        BriratecMilestoneGroup newMilestones = new BriratecMilestoneGroup(stepGoal, distanceGoal, timeGoal, caloriesGoal, stairsGoal, sleepGoal);
        setMilestones(newMilestones);
        setActivityGoal(newMilestones.getGoal(preferredGoal));

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch (resultCode) {
                    case 200:
                        user.setGoalSteps(stepGoal);
                        user.setGoalMinutes(timeGoal);
                        user.setGoalCalories(caloriesGoal);
                        user.setGoalDistance(distanceGoal);
                        user.setGoalSleep(sleepGoal);
                        user.setGoalStairs(stairsGoal);
                        saveAndPersistUser();
                        persistGoals();
                        break;
                    default:
                        Log.e(TAG, "problem saving goals, result code " + resultCode + " response string " + BaseRestService.getResponseStringFromBundle(responseBundle));
                        break;
                }
            }
        };
        APIAccessUtil.postGoals(this, user, resultReceiver, stepGoal, distanceGoal, caloriesGoal, timeGoal, sleepGoal, stairsGoal);
    }

    private void saveAndPersistUser() {
        saveAndPersistUser(true);
    }

    /**
     * Sends the whole user to clients as code 1047; the preference write is optional.
     */
    private void saveAndPersistUser(boolean persistToSharedPrefs) {
        if(persistToSharedPrefs)
            SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        Message msg = Message.obtain();
        msg.what = 1047;
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Shorthand that also saves to preferences.
     */
    private void pushUserSettingsToServer(boolean shouldReturn) {
        pushUserSettingsToServer(shouldReturn, true);
    }

    /**
     * Saves locally, sends changesMap to the server, and replies 1082 or 1084 only when
     * shouldReturn is set. changesMap is cleared after any answer, so changes from a failed push
     * are not sent again.
     */
    private void pushUserSettingsToServer(final boolean shouldReturn, final boolean shouldPutInSharedPrefs) {
        saveAndPersistUser(shouldPutInSharedPrefs);
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch (resultCode) {
                    case 200:
                        if (shouldReturn) {
                            Message msg = Message.obtain();
                            msg.what = 1082;
                            sendMessage(msg);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to push user settings, http code:" + resultCode);
                        if (shouldReturn) {
                            Message msg = Message.obtain();
                            msg.what = 1084;
                            sendMessage(msg);
                        }
                        break;
                }
                changesMap.clear();
            }
        };
        APIAccessUtil.postUserChanges(this, user, resultReceiver, changesMap);
    }

    /**
     * Server logout. On 200 local data is wiped and the service stops itself. Whatever the result,
     * the registered device is disconnected and clients get 1048 with success under "boolean".
     */
    private void logOut() {
        ResultReceiver resultReceiver = new ResultReceiver(mHandler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        cleanHouse();
                        stopSelf();
                        break;
                    default:
                        sendErrorMessageToActivity(R.string.error, getString(R.string.error_offline), false);
                        break;
                }
                if(peripheralManager != null) {
                    peripheralManager.disconnect(peripheralManager.getPeripheral(user.getPebbleId()));
                }

                Message msg = Message.obtain();
                msg.what = 1048;
                Bundle bundle = new Bundle();
                bundle.putBoolean("boolean", resultCode==200);
                msg.setData(bundle);
                sendMessage(msg);
            }
        };
        APIAccessUtil.logOut(this, user, "", resultReceiver);
    }

    /**
     * The in-memory user is flagged as logged out before its preferences entry is removed.
     */
    private void cleanHouse() {
        if(user != null)
            user.setLoggedOut(true);
        SharedPreferencesUtil.removeUserFromSharedPref(mPrefs);
        deleteAllOtaFiles(this);
    }

    /**
     * Static so other components can clear downloaded firmware; there is one file per device type,
     * named by its file-name resource.
     */
    public static void deleteAllOtaFiles(Context context) {
        FileManager fileManager = FileManager.getInstance(context);
        for(PeripheralUtil.Device device : PeripheralUtil.Device.values()) {
            fileManager.deleteFile(context.getString(device.getFileNameId()));
        }
    }

    /**
     * Firmware check entry point, skipped without a device id or during an update. For a known
     * device type with no check running, a file already downloaded goes to prepareFirmwareUpdate;
     * otherwise FirmwareUpdateUtil searches and reports back through onFirmwareSearchComplete and
     * onFirmwareUpdateReady. An unknown device type only records the id in Crashlytics.
     */
    private void checkFirmwareFile() {
        if(user.hasPebbleId()) {
            if(!peripheralManager.isUpdating(peripheralManager.getPeripheral(user.getPebbleId()))) {
                PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId());
                FileManager fileManager = FileManager.getInstance(this);
                if(fileManager != null) {
                    if(device == null) {
                        Crashlytics.getInstance().core.setString("deviceId", user.getPebbleId());
                    } else {
                        String fileName = getString(device.getFileNameId());
                        // compareAndSet makes the check exclusive; a request while another is
                        // running only re-announces a file that is already present.
                        if (checkingUpdate.compareAndSet(false, true)) {
                            Log.d(TAG, "Checking for firmware updates...");
                            if (fileManager.hasNewFile(fileName)) {
                                prepareFirmwareUpdate(fileName, device.getNameId());
                            } else {
                                FirmwareUpdateUtil.updateFirmwareFile(BackgroundService.this, this, user, fileName, device.getNameId(), peripheralManager);
                            }
                        } else {
                            Log.w(TAG, "Skipping firmware update check; already checking for update");
                            if(fileManager.hasNewFile(fileName)) {
                                sendFirmwareUpdateFound(true, device.getNameId());
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "Skipping firmware update check; already updating");
            }
        } else {
            Log.w(TAG,  "Skipping firmware update check; no user pebbleId");
        }
    }

    /**
     * Announces the update, then sends the install prompt only when the device is connected and
     * has at least BATTERY_NEEDED_FOR_UPDATE percent. Each path through it releases
     * checkingUpdate, so a later check can run.
     */
    private void prepareFirmwareUpdate(String fileName, int nameId) {
        Log.d(TAG, "Firmware update file available, checking preconditions");
        // With hasUpdate true this leaves checkingUpdate set, which is why each return below
        // clears it.
        sendFirmwareUpdateFound(true, nameId);

        if (!peripheralManager.getPeripheral(user.getPebbleId()).isConnected()) {
            Log.w(TAG, "Suppressing firmware update prompt; not connected");
            checkingUpdate.compareAndSet(true, false);
            return;
        }

        int battery = peripheralManager.getBattery(peripheralManager.getPeripheral(user.getPebbleId()));
        if (battery < BATTERY_NEEDED_FOR_UPDATE) {
            Log.w(TAG, "Suppressing firmware update prompt; low battery (" + battery + "%)");
            checkingUpdate.compareAndSet(true, false);
            return;
        }

        checkingUpdate.compareAndSet(true, false);

        sendFirmwareUpdateReadyNotification(fileName, nameId);
    }

    @Override
    public void onFirmwareSearchComplete(boolean hasUpdate, int nameId) {
        sendFirmwareUpdateFound(hasUpdate, nameId);
    }

    @Override
    public void onFirmwareUpdateReady(String filename, int nameId) {
        prepareFirmwareUpdate(filename, nameId);
    }

    /**
     * Releases checkingUpdate and tells clients the update failed (code 1050, arg1 1054), with the
     * reason or null under "string".
     */
    private void sendFirmwareUpdateFailedMessage(String error) {
        checkingUpdate.compareAndSet(true, false);

        Message message = Message.obtain();
        message.what = 1050;
        message.arg1 = 1054;

        Bundle bundle = new Bundle();
        bundle.putString("string", error);
        message.setData(bundle);

        sendMessage(message);
    }


    // region LOGGING
    // method to actually post activity data to the backend
    private void postActivityData(ActivityData activityData, Energy energy) {
        // Posts an activity snapshot plus energy. A 200 answer calls getUpdatedStats, which
        // reloads weekly, total, best and average stats into the motion state.
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        Log.v(TAG, "ActivityData post successful");
                        getUpdatedStats();
                        break;
                    default:
                        Log.e(TAG, "ActivityData post failed with error code " + resultCode + " and response body " + StriivRestService.getResponseStringFromBundle(responseBundle));
                        break;
                }
            }
        };

        try {
            JSONObject jsonObject = StreamingActivityUtil.makeStreamingDataJson(activityData, energy);
            APIAccessUtil.sendActivityDataUpdate(this, user, resultReceiver, jsonObject);
            // Logs the JSON that was sent, tagged with the current UTC time.
            logActivityData(jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "problem sending activity data " + e.getMessage(), e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    private void logActivityData(String activityData) {
        String tag = "ActivityData";
        String utcTime = DateUtil.getCurrentTimeUTC();
        tag = tag + ":" + utcTime;

        String message = "";

        // Device id, type and firmware are added only when a registered device is known.
        if(user != null && user.hasPebbleId()) {
            message += "device id:" + user.getPebbleId() + "\n";
            message += "device type:" + PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId()) + "\n";
            if (peripheralManager != null && peripheralManager.getPeripheral(user.getPebbleId()).getDeviceInfo() != null)
                message += "fw version:" + peripheralManager.getPeripheral(user.getPebbleId()).getDeviceInfo().getMcuSW() + "\n";

        }

        message += activityData;
        Log.v(tag, message);
    }

    /**
     * Fetches aggregate stats; a 200 with a body goes to updateStats, anything else is logged.
     */
    private void getUpdatedStats() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        String responseBody = StriivRestService.getResponseStringFromBundle(responseBundle);
                        if (responseBody != null)
                            updateStats(responseBody);
                        break;
                    default:
                        Log.e(TAG, "failure to get updated stats, http code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.getUpdatedStats(this, user, resultReceiver);
    }

    /**
     * Parses the server's "stats" object. Each section is optional and replaces only its own
     * activity type; the best and average sections need both of their keys. The user is saved
     * afterwards, and a JSONException, such as a missing "stats" key, skips the save.
     */
    private void updateStats(String responseBody) {
        Log.d(TAG, "update stats response body: " + responseBody);
        // Local mPrefs shadows the field but opens the same "user" file.
        SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);
        // the service's own user, so its periodic save keeps the stats
        User user = this.user;

        if (user != null) {
            try {
                JSONObject responseJSON = new JSONObject(responseBody);
                JSONObject statsJSON = responseJSON.getJSONObject("stats");


                if (statsJSON != null) {

                    Motion motionState = user.getMotionState();
                    if (motionState == null) {
                        motionState = new Motion();
                        user.setMotionState(motionState);
                    }

                    if (statsJSON.has("weeklyMotions")) {
                        JSONObject weeklyMotionsJSON = statsJSON.getJSONObject("weeklyMotions");
                        ActivityData activityData = new ActivityData(weeklyMotionsJSON);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_WEEKLY);
                    }

                    if (statsJSON.has("totalMotions")) {
                        JSONObject totalMotionsJSON = statsJSON.getJSONObject("totalMotions");
                        ActivityData activityData = new ActivityData(totalMotionsJSON);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_ALLTIME);
                    }

                    if (statsJSON.has("bestMotions") && statsJSON.has("bestIndividualMotions")) {
                        JSONObject bestMotionsJSON = statsJSON.getJSONObject("bestMotions");
                        JSONObject bestIndividualMotionsJSON = statsJSON.getJSONObject("bestIndividualMotions");
                        ActivityData activityData = StatsActivityData.createStatsActivityData(bestMotionsJSON, bestIndividualMotionsJSON);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
                    }

                    if (statsJSON.has("bestWeeklyMotions") && statsJSON.has("bestIndividualWeeklyMotions")) {
                        JSONObject bestWeeklyMotionsJSON = statsJSON.getJSONObject("bestWeeklyMotions");
                        JSONObject bestIndividualWeeklyMotionsJSON = statsJSON.getJSONObject("bestIndividualWeeklyMotions");
                        ActivityData activityData = StatsActivityData.createStatsActivityData(bestWeeklyMotionsJSON, bestIndividualWeeklyMotionsJSON);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST_WEEKLY);
                    }

                    // Average data is built from the totals and numAvgDays by
                    // createAverageStatsActivityData.
                    if (statsJSON.has("totalMotionsForAverage") && statsJSON.has("numAvgDays")) {
                        JSONObject totalMotionsJSON = statsJSON.getJSONObject("totalMotionsForAverage");
                        int numDays = statsJSON.getInt("numAvgDays");
                        ActivityData activityData = StatsActivityData.createAverageStatsActivityData(totalMotionsJSON, numDays);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
                    }
                }

                // now persist the information
                SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(TAG, "problem with updateStats", e);
            }
        }
    }
    // end region LOGGING

    private void sendErrorMessageToActivity(int stringId, String errorMessage, boolean isDebugOnly) {
        // Error for clients as code 1200: arg1 is a string resource id (0 from alertBluetoothOff),
        // "string" holds the text and "boolean" marks debug-only errors.
        Log.e(TAG, "ErrorMessage: " + errorMessage);
        Message message = Message.obtain();
        message.what = 1200;
        message.arg1 = stringId;
        Bundle bundle = new Bundle();
        bundle.putString("string", errorMessage);
        bundle.putBoolean("boolean", isDebugOnly);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Scan results arrive here. At most once per second the full list of found peripherals goes to
     * clients as code 2221, under the key "2221". While the registered device is not yet matched,
     * its advertising name (cached on API 13 and above) is compared with each found peripheral.
     */
    @Override
    public void foundDeviceCallback(Peripheral p, long scanTime) {
        if(user != null && (System.currentTimeMillis() -  lastScanDelivered) > 1000) {
            lastScanDelivered = System.currentTimeMillis();
            ArrayList<Peripheral> peripherals = new ArrayList<>(peripheralManager.getFoundPeripherals().values());
            if(user.hasPebbleId() && !scanFoundTarget) {
                String advertisingName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    advertisingName = advertisingNameCache.get(user.getPebbleId());
                    if (advertisingName == null) {
                        advertisingName = PeripheralManager.getAdvertisingName(user.getPebbleId());
                        advertisingNameCache.put(user.getPebbleId(), advertisingName);
                    }
                } else {
                    advertisingName = PeripheralManager.getAdvertisingName(user.getPebbleId());
                }
                for (final Peripheral peripheral : peripherals) {
                    if (advertisingName.equals(peripheral.getName())) {
                        scanFoundTarget = true;
                        // On a match with no stored MAC address, the address from the scan result
                        // is stored and pushed to the server, posted through mHandler to the main
                        // thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!user.hasPeripheralAddress()) {
                                    if (peripheral.getAddress() != null) {
                                        Log.d(TAG, "Setting mac address on reconnect");
                                        user.setPeripheralAddress(peripheral.getAddress());
                                        changesMap.put("peripheralAddress", peripheral.getAddress());
                                        pushUserSettingsToServer(false);
                                    } else {
                                        Log.e(TAG, "Connected to peripheral without receiving its address.");
                                    }
                                }
                            }
                        });
                        // Only the first matching peripheral is used.
                        break;
                    }
                }

            }
            // The list is sent whether or not a match was found.
            Message msg = Message.obtain();
            msg.what = 2221;
            Bundle bundle = new Bundle();
            bundle.putSerializable(String.valueOf(msg.what), peripherals);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    /**
     * Accepts updates only from the registered device, compared by advertising name. Every update
     * refreshes the phone's totals; the backend post is limited to one per fifteen minutes, so
     * updates at 10:00, 10:05 and 10:16 post at 10:00 and 10:16.
     */
    @Override
    public void activityUpdated(Peripheral p, BriratecActivityData activity) {
        if (user == null || (!p.getName().equals(PeripheralManager.getAdvertisingName(user.getPebbleId()))))
            return;
        updatePedoActivity((int) activity.getWalking(), (int) activity.getRunning(), (int) activity.getStairs(), activity.getActivitySeconds(), activity.getDistanceMiles(), activity.getCalories());
        if (lastActivityPost + FIFTEEN_MINUTE < System.currentTimeMillis()) {
            Log.d(TAG, "postActivityData called from activityUpdated");
            ActivityData activityData = new ActivityData((int) activity.getWalking(), (int) activity.getRunning(), (int) activity.getStairs(), activity.getActivitySeconds(), activity.getCalories(), activity.getDistanceMiles());
            activityData.setActivityDate(DateUtil.getCurrentDateAsString());
            postActivityData(activityData, user.getMotionState().getEnergyData());
            lastActivityPost = System.currentTimeMillis();
        }
        // Used by status messages as the last sync time.
        lastActivityUpdated = System.currentTimeMillis();

        long steps = activity.getWalking() + activity.getRunning();
        Log.d(TAG, "Updated Activity steps:" + steps + " distance:" + activity.getDistanceMiles() + " seconds:" + activity.getActivitySeconds() + " calories:" + activity.getCalories());
    }

    /**
     * Forwards OTA progress as code 1050 with arg1 1051, the percent stored under "1051"; the
     * first report of an update logs OTA_UPDATE_BEGIN.
     */
    @Override
    public void OTAProgressUpdate(Peripheral p, double progress) {
        if(updateProgress == -1)
            LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN.toString())));
        updateProgress = (int)progress;
        UpdateManager.getInstance().onUpdateProgress(progress);
        Message message = Message.obtain();
        message.what = 1050;
        message.arg1 = 1051;
        Bundle bundle = new Bundle();
        bundle.putDouble(String.valueOf(message.arg1), progress);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Marks the OTA file finished, logs success, resets updateProgress, tells clients (1050, arg1
     * 1052), and resends the normal profile, replacing any English profile sent before the
     * install.
     */
    @Override
    public void OTACompleted(Peripheral p) {
        FileManager fileManager = FileManager.getInstance(this);
        if(fileManager != null)
            fileManager.setOTAFileFinished();

        UpdateManager.getInstance().onOtaCompleted();

        LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS.toString())));
        updateProgress = -1;
        Message message = Message.obtain();
        message.what = 1050;
        message.arg1 = 1052;
        sendMessage(message);
        peripheralManager.updateUser(p, user.toSDKUser());
    }

    /**
     * Registration step: the device's auth string is sent to the server for a token. A "valid"
     * status finishes registration with the returned token; the already-has-active-device status
     * and every other status fail with their own pairing errors; bad JSON or a non-200 code fail
     * as network errors.
     */
    @Override
    public void authDeviceWithServer(final Peripheral peripheral, String deviceAuthString) {
        // Advances the failure stage before parsing, so even a malformed string is logged as
        // failing at SEND_AUTH_INFO.
        notifyAuthTokenReady();
        Log.i(TAG, "Auth info string received");
        String[] authPieces = deviceAuthString.split(":");
        // Example: "a:b:c:d" gives id a, version b and token c:d; three or five parts fail at once
        // with no pairing error attached.
        if (authPieces.length == 4) {
            String pebbleId = authPieces[0];
            String authVersion = authPieces[1];
            // the token itself contains a colon, so both pieces are rejoined
            String encryptedToken = authPieces[2] + ":" + authPieces[3];
            Log.i(TAG, "Id: " + pebbleId + " authVersion " + authVersion);
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                    switch (resultCode) {
                        case 200:
                            String responseBody = BaseRestService.getResponseStringFromBundle(responseBundle);
                            try {
                                JSONObject responseJSON = new JSONObject(responseBody);
                                String status = responseJSON.getString("status");
                                String encryptedToken = responseJSON.getString("encryptedToken");
                                Log.i(TAG, "Got status " + status);
                                Log.i(TAG, "Got encryptedToken");
                                if (status.equalsIgnoreCase("valid")) {
                                    notifyAuthTokenRecieved();
                                    peripheralManager.finishRegistration(peripheral, encryptedToken);
                                }
                                else {
                                    if (status.equalsIgnoreCase("ALREADY_HAS_ACTIVE_PEBBLE")) {
                                        sendErrorMessageToActivity(R.string.error, getResources().getString(R.string.error_has_active_device), true);
                                        notifyAuthFailed(peripheral, PairingErrors.Error.USER_ALREADY_HAS_PEBBLE);
                                    } else {
                                        Log.e(TAG, "Authorization failed for unknown reason, status " + status);
                                        Log.e(TAG, "Is this a 0. build? ");
                                        notifyAuthFailed(peripheral, PairingErrors.Error.TOKEN_FAIL);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                                Crashlytics.getInstance().core.logException(e);
                                notifyAuthFailed(peripheral, PairingErrors.Error.NETWORK_ERROR);
                            }
                            break;
                        default:
                            Log.e(TAG, "Auth failed with status code " + resultCode);
                            notifyAuthFailed(peripheral, PairingErrors.Error.NETWORK_ERROR);
                            break;
                    }
                }
            };
            APIAccessUtil.authDeviceWithServer(this, user, pebbleId, authVersion, encryptedToken, resultReceiver);
        } else {
            Log.e(TAG, "Auth info from device invalid length " + authPieces.length + ", auth failed");
            notifyAuthFailed(peripheral);
        }
    }

    /**
     * Records that the device sent its auth info, for the failure log, and tells clients (2225).
     */
    private void notifyAuthTokenReady() {
        authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_SEND_AUTH_INFO;
        Message message = Message.obtain();
        message.what = 2225;
        sendMessage(message);
    }

    /**
     * Records that the server returned a valid token, for the failure log, and tells clients
     * (2226).
     */
    private void notifyAuthTokenRecieved() {
        authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_RECEIVED_TOKEN;
        Message message = Message.obtain();
        message.what = 2226;
        sendMessage(message);
    }

    private void notifyAuthFailed(Peripheral peripheral) {
        notifyAuthFailed(peripheral, null);
    }

    private void notifyAuthComplete() {
        Message message = Message.obtain();
        message.what = 2235;
        sendMessage(message);
    }

    /**
     * Logs the current failure stage with the device-info params, disconnects, leaves registration
     * mode and sends 2227; the pairing error's ordinal is attached under "integer" when one is
     * given.
     */
    private void notifyAuthFailed(Peripheral peripheral, PairingErrors.Error pairingError) {
        Log.e(TAG, "Failing auth...");
        LoggingManager.logEvent(authFailStage, params);
        peripheralManager.disconnect(peripheral);
        setRegistering(false);
        Message message = Message.obtain();
        message.what = 2227;
        if(pairingError != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("integer", pairingError.ordinal());
            message.setData(bundle);
        }
        sendMessage(message);
    }

    /**
     * Logs an auth failure only when the drop happened during registration, then clears
     * registering and sends the ConnectionStage ordinal as code 1111.
     */
    private void notifyConnectionFailed(ConnectionStage connectionStage) {
        if(registering)
            LoggingManager.logEvent(authFailStage, params);
        setRegistering(false);
        Bundle bundle = new Bundle();
        bundle.putInt("integer", connectionStage.ordinal());
        Message message = Message.obtain();
        message.what = 1111;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * On any change the failure stage resets to AUTH_FAIL_CONNECTION, and entering registration
     * logs AUTH_BEGIN with today's attempt count; passing the current value only logs.
     */
    private void setRegistering(boolean registering) {
        Log.i(TAG, "Setting registering from " + this.registering + " to " + registering);
        if(this.registering != registering) {
            authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
            if (registering)
                LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_BEGIN, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.AUTH_BEGIN.toString())));
        }
        this.registering = registering;
    }

    /**
     * Maps SDK peripheral states onto service fields, then in every case sends the state ordinal
     * as code 2222 and a fresh device status.
     */
    @Override
    public void deviceStateUpdated(final Peripheral p, PeripheralState state) {
        switch (state) {
            case BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED:
                connected = false;
                break;

            case BRIRATEC_PERIPHERAL_STATE_AUTHORIZING:
                setRegistering(true);
                break;

            case BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED:
                setRegistering(true);
                // The stage is set after setRegistering, which would otherwise reset it when the
                // flag flips.
                if(registering)
                    authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_BEGIN_REGISTRATION;
                break;

            // AUTHORIZED during registration completes pairing: the id and MAC come from the
            // peripheral, the id is verified with the server, the serial is fetched and URLs
            // refreshed. A reconnection instead checks the battery and reports the power state a
            // second later. Both then push user data and request the file whitelist.
            case BRIRATEC_PERIPHERAL_STATE_AUTHORIZED:
                connected = true;
                if (registering) {
                    setRegistering(false);
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_SUCCESSFUL, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.AUTH_SUCCESSFUL.toString())));
                    user.setPebbleId(p.getName());
                    mPushNotificationReceiver.setPeripheralName(user.getPebbleId());
                    user.setPeripheralAddress(p.getAddress());
                    verifyDeviceId(p, p.getName());
                    getSnid();
                    refreshUrls();
                } else {
                    peripheralManager.checkBattery(p);
                    // isPowered is read one second after checkBattery was issued and sent as code
                    // 2234.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = Message.obtain();
                            message.what = 2234;

                            Bundle bundle = new Bundle();
                            bundle.putBoolean("boolean", peripheralManager.isPowered(p));
                            message.setData(bundle);

                            sendMessage(message);
                        }
                    }, 1000);
                }
                setPeripheralUserData();
                setWhiteListForPeripheral(p);
                break;

            case BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR:
                if (registering) {
                    Log.e(TAG, "State AUTH_ERROR received, notifying UI");
                    notifyAuthFailed(p);
                } else {
                    Log.e(TAG, "State AUTH_ERROR received outside of registration, should not happen");
                }
                // In both branches the device is disconnected after an auth error.
                peripheralManager.disconnect(p);
                break;
        }
        Message message = Message.obtain();
        message.what = 2222;
        message.arg1 = state.ordinal();
        sendMessage(message);
        Log.d(TAG, "deviceStateUpdated:" + state);
        sendDeviceStatus();
    }

    /**
     * Asks clients to prompt for a Bluetooth restart (code 1079).
     */
    @Override
    public void onPromptBluetoothRestart() {
        Message message = Message.obtain();
        message.what = 1079;
        sendMessage(message);
    }

    /**
     * Asks clients to prompt for location services (code 1077).
     */
    @Override
    public void onPromptTurnOnLocationServices() {
        Message message = Message.obtain();
        message.what = 1077;
        sendMessage(message);
    }

    /**
     * Once the server answers 200 for the device's feature set, fetches the offload whitelist,
     * which arrives through setWhiteList. Other answers retry every minute until one succeeds or
     * onDestroy clears mHandler.
     */
    private void setWhiteListForPeripheral(final Peripheral p) {
        EnabledFeaturesUtil.getFeatureSetForSerial(this, user, p.getName(), null, new EnabledFeaturesUtil.ServiceResultListener() {
            @Override
            public void onServiceResultReceived(int resultCode, boolean allowed) {
                switch(resultCode) {
                    case 200:
                        Whitelist whitelist = new Whitelist();
                        whitelist.getWhitelist(BackgroundService.this, user, BackgroundService.this);
                        break;
                    default:
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setWhiteListForPeripheral(p);
                            }
                        }, ONE_MINUTE);
                        break;
                }
            }
        });
    }

    /**
     * Confirms a newly paired device with the server. A 200 saves the user and tells clients
     * pairing is complete; error code 3002 fails pairing, removes the user from the connected
     * device and clears the local id and MAC; other errors only fail pairing. A non-JSON error
     * body is only logged.
     */
    private void verifyDeviceId(final Peripheral p, String deviceId) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                String resultString = BaseRestService.getResponseStringFromBundle(responseBundle);
                try {
                    switch (resultCode) {
                        case 200:
                            saveAndPersistUser();
                            notifyAuthComplete();
                            break;
                        default:
                            JSONObject jsonObject = new JSONObject(resultString);
                            // optString falls back to "0", so a body without errorCode takes the
                            // generic failure branch.
                            String errorCode = jsonObject.optString("errorCode", "0");
                            // the user already has an active device
                            if ("3002".equals(errorCode)) {
                                notifyAuthFailed(p, PairingErrors.Error.USER_ALREADY_HAS_PEBBLE);
                                Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
                                if (peripheral.isConnected())
                                    peripheralManager.removeUser(peripheral, true);
                                user.setPebbleId(null);
                                mPushNotificationReceiver.setPeripheralName(user.getPebbleId());
                                user.setPeripheralAddress(null);
                            } else {
                                notifyAuthFailed(p);
                            }
                            Log.e(TAG, "response code: " + resultCode);
                            Log.e(TAG, "response string: " + resultString);
                            Log.e(TAG, "failed to submit changes to server: " + jsonObject.optString("message", "unknown"));
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "problem parsing return info: " + resultString, e);
                }
            }
        };
        APIAccessUtil.verifyDeviceId(this, user, resultReceiver, deviceId);
    }

    /**
     * Asks the server to forget the device. Success clears the local device fields and refreshes
     * URLs; clients get 2223 with the outcome under "bundle_deregister_success" either way.
     */
    private void sendDeregisterDevice() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                Message callback = Message.obtain();
                callback.what = 2223;
                Bundle bundle = new Bundle();
                switch (resultCode) {
                    case 200:
                        finishDeregisterDevice();
                        bundle.putBoolean("bundle_deregister_success", true);
                        refreshUrls();
                        break;
                    default:
                        Log.d(TAG, "error deregistering device, code:" + resultCode + " responseBody:" + StriivRestService.getResponseStringFromBundle(responseBundle));
                        bundle.putBoolean("bundle_deregister_success", false);
                        break;
                }
                callback.setData(bundle);
                sendMessage(callback);
            }
        };
        APIAccessUtil.postDeregisterDevice(this, user, resultReceiver);
    }

    /**
     * Clears the device id, the MAC and the AppLinkUtil link flag, then saves and broadcasts the
     * user.
     */
    private void finishDeregisterDevice() {
        AppLinkUtil.setLinkedToWalgreens(false);
        user.setPebbleId(null);
        mPushNotificationReceiver.setPeripheralName(user.getPebbleId());
        user.setPeripheralAddress(null);
        saveAndPersistUser();
    }

    /**
     * Records the update flag, releases checkingUpdate when nothing was found (true leaves it as
     * it was), and sends 1050 with arg1 1053, the flag and the device name id.
     */
    private void sendFirmwareUpdateFound(boolean hasUpdate, int nameId) {
        UpdateManager.getInstance().setHasUpdate(hasUpdate);
        checkingUpdate.compareAndSet(true, hasUpdate);
        Log.d(TAG, "Sending has update = " + hasUpdate + " to activity");
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("bundle_has_update", hasUpdate);
        bundle.putInt("nameId", nameId);
        message.what = 1050;
        message.arg1 = 1053;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Install prompt for clients (1050 with arg1 1050), carrying the file name that the 1049
     * install request later sends back.
     */
    private void sendFirmwareUpdateReadyNotification(String fileName, int nameId) {
        Log.d(TAG, "Sending firmware update notification to activity");
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_filename", fileName);
        bundle.putInt("nameId", nameId);
        bundle.putBoolean("connected", connected);
        message.what = 1050;
        message.arg1 = 1050;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Turns a calendar reminder into a meeting notification. The reminder URI's last segment is
     * the alarm time; it finds the alert row with the event id and minutes before the event, and
     * the event id then gives the title.
     */
    private final WakefulBroadcastReceiver mCalendarReceiver = new WakefulBroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onReceive(Context context, Intent intent) {
            activateNotificationWakelock();
            boolean on = false;
            if(SharedPreferencesUtil.getTouchSetting(mPrefs, "meetings_on")
                    && EnabledFeaturesUtil.Feature.MEETING_REMINDERS.isEnabled()) {
                on = true;
            }
            Log.i(TAG, "calendar reminder received");
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(peripheralManager == null) return;
                Uri uri = intent.getData();
                String alarmTime = uri.getLastPathSegment();

                ContentResolver cr = context.getContentResolver();
                String[] projection = new String[] {
                        CalendarContract.CalendarAlerts.EVENT_ID,
                        CalendarContract.CalendarAlerts.MINUTES};
                String selection = CalendarContract.CalendarAlerts.ALARM_TIME + "=?";
                Cursor c = cr.query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, projection, selection, new String[] {
                        alarmTime}, null);
                // Only the first alert row with this alarm time is used.
                if(c.moveToFirst()) {
                    String eventID = c.getString(c.getColumnIndex(CalendarContract.CalendarAlerts.EVENT_ID));
                    String minutes = c.getString(c.getColumnIndex(CalendarContract.CalendarAlerts.MINUTES));
                    Log.i(TAG, "Received calendar alert for event " + eventID + " with " + minutes + " until event");
                    String[] eventProjection = new String[] {CalendarContract.Events.TITLE};
                    Cursor eventCursor = cr.query(ContentUris
                            .withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(eventID)), eventProjection, null, null, null);
                    String eventName = "Calendar Event"; // default if title cannot be retrieved
                    if(eventCursor.moveToFirst()) {
                        eventName = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
                        // truncate the title to 80 characters
                        eventName = eventName.substring(0, Math.min(eventName.length(), 80));
                    }
                    eventCursor.close();
                    StringBuilder msg = new StringBuilder(120);
                    // Minutes are split into days, hours and minutes, each added only when it is
                    // at least 1. Example: 1 505 minutes gives 25 hours and 5 minutes, shown as 1
                    // day, 1 hour and 5 minutes.
                    int totalMin = Integer.parseInt(minutes);
                    if(totalMin == 0) {
                        msg.append(String.format(getResources().getString(R.string.event_now), eventName));
                    } else {
                        msg.append(String.format(getResources().getString(R.string.event_later), eventName));
                        int totalHours = totalMin / 60;
                        int displayMin = totalMin % 60;
                        int days = totalHours / 24;
                        int displayHours = totalHours % 24;
                        if (days >= 1)
                            msg.append(getResources().getQuantityString(R.plurals.days, days, days));
                        if(displayHours >= 1)
                            msg.append(getResources().getQuantityString(R.plurals.hours, displayHours, displayHours));
                        if(displayMin >= 1)
                            msg.append(getResources().getQuantityString(R.plurals.minutes, displayMin, displayMin));
                    }

                    // Sent only when the registered device is connected.
                    Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
                    if(peripheral.isConnected())
                        peripheralManager.addNotification(peripheral, getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_MEETING, msg.toString(), null);

                } else {
                    Log.e(TAG, "Calendar Reminder has no information attached, cannot send peripheral notification.");
                }
                // Closed in both branches; the event cursor was closed above.
                c.close();
            }
        }
    };

    /**
     * On a locale change the profile, which carries the language, is resent to the connected
     * device.
     */
    private final BroadcastReceiver mLocaleChangeReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onReceive(Context context, Intent intent) {
            if(peripheralManager != null) {
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                if(p.isConnected())
                    peripheralManager.updateUser(peripheralManager.getPeripheral(user.getPebbleId()), user.toSDKUser());
            }
        }
    };

    /**
     * Notifications broadcast with ACTION_NOTIFICATION go to GeneralNotificationSettingsUtil with
     * their package id and text; nothing happens when the feature is off.
     */
    private final BroadcastReceiver mIncomingNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS.isEnabled()) return;
            activateNotificationWakelock();
            String packageId = intent.getStringExtra(IntentConstants.PACKAGE_ID);
            String notificationText = intent.getStringExtra(IntentConstants.NOTIFICATION);
            GeneralNotificationSettingsUtil.onIncomingNotification(BackgroundService.this, packageId, notificationText);
        }
    };

    /**
     * An app update also sends ACTION_PACKAGE_ADDED with EXTRA_REPLACING set to true; those are
     * skipped, so only new installs reach onPackageAdded.
     */
    private final BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if(!replacing) {
                String packageId = intent.getData().getSchemeSpecificPart();
                try {
                    GeneralNotificationSettingsUtil.onPackageAdded(BackgroundService.this, packageId);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "no package name found", e);
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }
    };

    /**
     * Same replacing test as the added receiver, so an app update is not treated as an uninstall.
     */
    private final BroadcastReceiver mPackageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if(!replacing) {
                String packageId = intent.getData().getSchemeSpecificPart();
                GeneralNotificationSettingsUtil.onPackageRemoved(BackgroundService.this, packageId);
            }
        }
    };

    /**
     * Created in onCreate, on API 18 and above only.
     */
    private NotificationReceiver mPushNotificationReceiver;

    /**
     * Replaces the in-memory user with the one from a local USER_UPDATE broadcast, then saves and
     * broadcasts it.
     */
    private final BroadcastReceiver mUpdatedUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra(IntentConstants.BUNDLE_EXTRA);
            user = (User) bundle.getSerializable("user");
            saveAndPersistUser();
        }
    };

    /**
     * Public entry for putting a general notification on the connected device; needs the
     * peripheral manager and a user.
     */
    public void postGeneralNotification(String message, String title) {
        Log.i(TAG, "sending general notification to phone");
        Log.i("notifications", "message: " + message + " title: " + title);
        Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
        if(p.isConnected())
            peripheralManager.addNotification(p, getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, message, title);
    }

    /**
     * A failed request still populates the table, passing null in place of the server body.
     */
    private void getGeneralNotificationSettingsRequest() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        String responseBody = StriivRestService.getResponseStringFromBundle(responseBundle);
                        Log.i(TAG, "got general notification settings");
                        Log.i(TAG, "general: " + responseBody);
                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, responseBody);
                        break;
                    default:
                        Log.e(TAG, "error fetching general notification settings");
                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, null);
                        break;
                }
            }
        };

        APIAccessUtil.getGeneralNotificationSettingsRequest(this, user, resultReceiver);
    }

    /**
     * Posts the enabled-apps JSON that arrived as msg.obj with message 1701; results are only
     * logged.
     */
    private void postGeneralNotificationSettingsRequest(String enabledAppsListJSON) {
        Log.i(TAG, enabledAppsListJSON);
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        String responseBody = StriivRestService.getResponseStringFromBundle(responseBundle);
                        Log.i(TAG, "posted general notification settings");
                        Log.i(TAG, responseBody);
                        break;
                    default:
                        Log.e(TAG, "error posting general notification settings");
                        break;
                }
            }
        };

        APIAccessUtil.postGeneralNotificationSettingsRequest(this, user, resultReceiver, enabledAppsListJSON);
    }

    /**
     * Device notification settings from the server are saved to preferences; a failure is only
     * logged.
     */
    private void getNotificationSettingsRequest() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        String responseBody = StriivRestService.getResponseStringFromBundle(responseBundle);
                        Log.i(TAG, "got notification settings");
                        Log.i(TAG, "device: " + responseBody);
                        SharedPreferencesUtil.saveNotificationSettingsFromJSON(BackgroundService.this, responseBody);
                        break;
                    default:
                        Log.e(TAG, "error getting notification settings");
                        break;
                }
            }
        };

        APIAccessUtil.getNotificationSettingsRequest(this, user, resultReceiver);
    }

    /**
     * Posts the notification settings through APIAccessUtil; results are only logged.
     */
    private void postNotificationSettingsRequest() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        Log.i(TAG, "posted notification settings");
                        Log.i(TAG, StriivRestService.getResponseStringFromBundle(responseBundle));
                        break;
                    default:
                        Log.e(TAG, "error posting notification settings");
                        break;
                }
            }
        };

        APIAccessUtil.postNotificationSettingsRequest(this, user, resultReceiver);
    }

    /**
     * New device info. With a registered device, clients get vendor, manufacturer and firmware
     * (2224), the service marks itself connected, and the info is uploaded at most every six
     * hours. The info is always stored, the battery is evaluated when info is present, and a
     * firmware check is scheduled UPDATE_CHECK_DELAY ms later.
     */
    @Override
    public void deviceInfoUpdated(Peripheral p, DeviceInfo info) {
        if (user != null && user.hasPebbleId()) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.what = 2224;
            bundle.putInt("vendorId", peripheralManager.getVendorID(p).ordinal());
            bundle.putInt("manufacturerId", peripheralManager.getManufacturerID(p).ordinal());
            bundle.putString("string", info.getMcuSW());
            Log.d("vendor", "got device info:" + bundle.toString());
            message.setData(bundle);
            sendMessage(message);

            connected = true;
            sendDeviceStatus();
            // Example: an upload five hours ago skips this one; six hours or more sends, and the
            // time is stored only after a 200 answer.
            if (System.currentTimeMillis() - SharedPreferencesUtil.getLastDeviceInfoUpdatedTime(mPrefs) >= TimeUnit.HOURS.toMillis(6)) {
                try {
                    JSONObject deviceInfoJSON = DeviceInfoUtil.buildDeviceInfoJSON(info, user.getPebbleId(), peripheralManager.getManufacturerID(p).getId(), peripheralManager.getVendorID(p).getId());
                    if (deviceInfoJSON != null) {
                        sendDeviceInfoToServer(deviceInfoJSON);
                    } else {
                        // When the JSON cannot be built, the raw info is attached to a Crashlytics
                        // report instead.
                        Gson gson = new Gson();
                        String json = gson.toJson(info);
                        Crashlytics.getInstance().core.setString("device info", json);
                        Crashlytics.getInstance().core.logException(new BriratecUnexpectedCodePathException("Could not post device info to server: malformed device info"));
                    }
                } catch (JSONException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }
        SharedPreferencesUtil.saveDeviceInfo(this, info);

        if(info != null)
            evaluateBatteryPercent(info.getBatteryPercent());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkFirmwareFile();
            }
        }, UPDATE_CHECK_DELAY);
    }

    /**
     * The end of sleep tracking starts an offload pass and delivers a weather alert that was held
     * back during sleep.
     */
    @Override
    public void deviceSleepModeChanged(Peripheral p, PeripheralManager.SleepTrackingState sleepTrackingState) {
        switch(sleepTrackingState) {
            case BRIRATEC_SLEEP_TRACKING_ON:
                sendCurrentSleepMode(true);
                break;
            case BRIRATEC_SLEEP_TRACKING_OFF:
                FileOffloader fileOffloader = FileOffloader.getInstance(this);
                fileOffloader.setNeedsOffload();
                fileOffloader.beginOffloadLoop();
                beginOffload();
                sendCurrentSleepMode(false);
                if(mPrefs.getBoolean("weather_alert_add_notification_on_wake", false))
                    sendWeatherNotification(mPrefs.getString("weather_alert_text", null));
                break;
        }
    }

    /**
     * The start time is written only when none is stored, so repeated ON reports keep the first
     * start; OFF erases it.
     */
    private void sendCurrentSleepMode(boolean on) {
        if(on) {
            if (SharedPreferencesUtil.getSleepStartTime(mPrefs) <= 0) {
                SharedPreferencesUtil.setSleepStartTime(mPrefs, System.currentTimeMillis());
            }
        } else {
            SharedPreferencesUtil.eraseSleepStartTime(mPrefs);
        }
        Message message = Message.obtain();
        message.what = 1062;
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean", on);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * The test* callbacks belong to the listener interface and do nothing here.
     */
    @Override
    public void testUpdateDuration(Peripheral p, double seconds) {

    }

    @Override
    public void testUpdateElapsed(Peripheral p, double elapsed) {

    }

    @Override
    public void testUpdateProgress(Peripheral p, int curFile, int numFiles, int curTest, int numTests, int fileSize) {

    }

    @Override
    public void testUpdateStatus(Peripheral p, String status) {

    }

    @Override
    public void testUpdatePass(Peripheral p, int passed) {

    }

    @Override
    public void testUpdateFail(Peripheral p, int failed) {

    }

    @Override
    public void testEnded(Peripheral p) {

    }

    /**
     * Though it extends Thread, it is posted to mHandler, so run() executes on the main thread and
     * requestSingleUpdate delivers to the main looper. A location fix calls requestForecast with
     * its coordinates.
     */
    private class LocationThread extends Thread implements LocationListener {

        @Override
        public void run() {
            try {
                Log.i(TAG, "requesting location for weather alert");
                // Without location permission this throws SecurityException, which is logged and
                // ends the lookup.
                locationManager.requestSingleUpdate(locationCriteria, this, Looper.myLooper());
            } catch (SecurityException se) {
                Log.e(TAG, "cannot get weather alert - location services off");
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, String.format("location received, %.3f, %.3f", location.getLatitude(), location.getLongitude()));
            requestForecast(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            // do nothing
        }

        @Override
        public void onProviderEnabled(String s) {
            // do nothing
        }

        @Override
        public void onProviderDisabled(String s) {
            // do nothing
        }
    }

    /**
     * Assigned by requestLocationForForecast before LocationThread runs.
     */
    private LocationManager locationManager = null;
    private Criteria locationCriteria = null;

    /**
     * Runs only when the WEATHER feature is enabled.
     */
    private void requestLocationForForecast() {
        if(EnabledFeaturesUtil.Feature.WEATHER.isEnabled()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            mHandler.post(new LocationThread());
        }
    }

    /**
     * Builds the forecast URL from the "get_weather" template and sends it through the REST
     * service. A good reply becomes a device notification and clears requestingWeather; bad JSON,
     * a non-200 code or a missing template go to tryWeatherAgain.
     */
    private void requestForecast(double latitude, double longitude) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                switch(resultCode) {
                    case 200:
                        try {
                            String responseBody = StriivRestService.getResponseStringFromBundle(responseBundle);
                            WeatherAlert weatherAlert = WeatherAlertBuilder.build(new JSONObject(responseBody), user.getProfile().getUnits());
                            sendWeatherNotification(weatherAlert.toString(getResources()));
                            requestingWeather = false;
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                            tryWeatherAgain();
                        }

                        break;
                    default:
                        Log.e(TAG, "Weather Underground error");
                        tryWeatherAgain();
                        break;
                }
            }
        };
        String unformattedWeatherUrl = RootUrl.getInstance().getUrlFromMap("get_weather");
        if(unformattedWeatherUrl != null) {
            // Locale.US keeps a dot as the decimal separator in the coordinates whatever the
            // phone's locale.
            String formattedUrl = String.format(Locale.US, unformattedWeatherUrl, "WEATHER_API_KEY", latitude, longitude);

            IntentParams intentParams = new IntentParams.Builder(this, formattedUrl, resultReceiver)
                    .cls(StriivRestService.class)
                    .build();

            Intent intent = StriivRestService.buildGetIntent(intentParams);
            // The REST intent carries the user's id, expiry and access token.
            intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
            startService(intent);
        } else {
            tryWeatherAgain();
        }
    }

    // we requested the forecast but didn't get it
    // wait fifteen minutes before allowing another request
    private void tryWeatherAgain() {
        if(mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestingWeather = false;
                }
            }, FIFTEEN_MINUTE);
    }

    /**
     * Stores the current step count as the new baseline for getWeatherStepDelta.
     */
    private void resetWeatherAlerts() {
        Log.i(TAG, "resetting weather alerts");
        Motion motionState = user.getMotionState();
        if(motionState == null) {
            motionState = new Motion();
            user.setMotionState(motionState);
        }
        ActivityData activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        int currentSteps = activityData.getStepCount();
        SharedPreferencesUtil.resetWeatherAlertValues(mPrefs, currentSteps);
    }

    private void cancelWeatherAlerts() {
        SharedPreferencesUtil.cancelWeatherAlertValues(mPrefs);
    }

    /**
     * Schedules a repeating RTC_WAKEUP broadcast to WeatherAlertAlarmReceiver at 05:00, starting
     * tomorrow and repeating daily. Request code 1000 with FLAG_CANCEL_CURRENT replaces any
     * earlier pending intent, so repeated service starts keep one alarm. When alerts are on and
     * none was sent yet, the baseline is reset now.
     */
    private void setUpWeatherResetTriggers() {
        try {
            Log.i(TAG, "setting up weather reset triggers");
            Intent intent = new Intent(this, WeatherAlertAlarmReceiver.class);
            PendingIntent weatherAlarmIntent = PendingIntent.getBroadcast(this, 1000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Example: created at 22:30, the first alarm is 05:00 the next morning; created at
            // 03:00 it also moves to the next day rather than two hours later.
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 5);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, weatherAlarmIntent);
            if(SharedPreferencesUtil.getTouchSetting(mPrefs, "weather_alerts_on") && !mPrefs.getBoolean("weather_alert_sent", false))
                resetWeatherAlerts();
        } catch (SecurityException se) {
            Crashlytics.getInstance().core.logException(se);
        }
    }

    /**
     * Three outcomes. Connected and awake sends now; disconnected stores the text for onConnected;
     * connected and sleep-tracking stores it for deviceSleepModeChanged. A null text does nothing.
     */
    private void sendWeatherNotification(String notificationText) {
        Log.i(TAG, "sending weather notification");
        if(notificationText != null) {
            Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
            if(peripheral.isConnected() && peripheralManager.getSleepTrackingState(peripheral) != PeripheralManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                Calendar calendar = Calendar.getInstance();
                Date now = new Date();
                calendar.setTime(now);
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                // Expires at 04:59 the next day, shortly before the daily 05:00 reset alarm;
                // Calendar months are zero-based, hence the +1.
                BriratecDateTime expiration = new BriratecDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 4, 59);
                peripheralManager.addNotification(peripheral, getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, notificationText, "", null, expiration);
                Log.i(TAG, "Weather Alert Sent to Device " + notificationText);
                // Marks the alert delivered and clears both deferral flags and the stored text, so
                // neither a connect nor a wake resends it.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("weather_alert_sent", true);
                editor.putBoolean("weather_alert_add_notification_on_connect", false);
                editor.putBoolean("weather_alert_add_notification_on_wake", false);
                editor.remove("weather_alert_text");
                editor.apply();
            } else if(!peripheral.isConnected()) {
                Log.i(TAG, "device not connected, weather alert stored");
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("weather_alert_add_notification_on_connect", true);
                editor.putString("weather_alert_text", notificationText);
                editor.apply();
            } else if(peripheral.isConnected() && peripheralManager.getSleepTrackingState(peripheral) == PeripheralManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                Log.i(TAG, "device is asleep, weather alert stored");
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("weather_alert_add_notification_on_wake", true);
                editor.putString("weather_alert_text", notificationText);
                editor.apply();
            }
        }
    }

    /**
     * Alarm lists for the sync in flight: every loaded alarm, and the enabled subset sent to the
     * device. sendAlarmsSyncResult sets both to null.
     */
    private List<Alarm> alarmsSyncing;
    private List<Alarm> alarmsSent;

    /**
     * Loads alarms off the main thread when the table says a device sync is needed; otherwise it
     * only cleans the table and reports success. Enabled alarms go to the connected device and a
     * 30 s timeout starts; didSaveAlarmsToPeripheral, a disconnect or the timeout then ends the
     * sync.
     */
    private void syncAlarmsToDevice() {
        AsyncTask<Void, Void, List<Alarm>> getAlarmsLoader = new AsyncTask<Void, Void, List<Alarm>>() {
            @Override
            protected List<Alarm> doInBackground(Void... voids) {
                List<Alarm> allAlarms = null;
                if(AlarmTable.needsSyncToDevice(BackgroundService.this)) {
                    allAlarms = AlarmTable.getAllAlarms(BackgroundService.this);
                } else {
                    AlarmTable.clean(BackgroundService.this);
                }
                return allAlarms;
            }

            @Override
            protected void onPostExecute(List<Alarm> allAlarms) {
                if(allAlarms != null) {
                    alarmsSyncing = allAlarms;
                    alarmsSent = new ArrayList<>();
                    for(Alarm alarm : allAlarms) {
                        if(alarm.isOn()) {
                            alarmsSent.add(alarm);
                        }
                    }
                    BriratecAlarm[] briratecAlarms = new BriratecAlarm[alarmsSent.size()];
                    for(int i = 0; i < alarmsSent.size(); i++) {
                        Alarm alarm = alarmsSent.get(i);
                        Calendar calendar = Calendar.getInstance();
                        // Each alarm is placed at its hour and minute today, or tomorrow when that
                        // time has passed. Example: a 06:30 alarm synced at 08:00 is set for 06:30
                        // tomorrow.
                        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                        calendar.set(Calendar.MINUTE, alarm.getMinute());
                        if(calendar.getTimeInMillis() < System.currentTimeMillis()) {
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        BriratecDateTime briratecDateTime = DateUtil.getBriratecDateTimeFromDate(calendar.getTime());
                        List<BriratecAlarm.DayOfWeek> dayOfWeekList = DateUtil.getListDayOfWeekFromAlarm(alarm);
                        BriratecAlarm briratecAlarm = new BriratecAlarm(briratecDateTime, dayOfWeekList, alarm.getMessage());
                        briratecAlarms[i] = briratecAlarm;
                        // Repeating alarms store epoch 0; one-shot alarms store their trigger time
                        // in seconds since the epoch.
                        if(dayOfWeekList.size() > 0) {
                            alarm.setEpoch(0);
                        } else {
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getDateFromBriratecDateTime(briratecDateTime).getTime());
                            alarm.setEpoch(seconds);
                        }
                    }
                    Peripheral device = peripheralManager.getPeripheral(user.getPebbleId());
                    if (device.isConnected()) {
                        peripheralManager.setVibratingAlarms(device, briratecAlarms, AlarmUtil.getNumberOfSnoozeCycles(), AlarmUtil.getNumberOfVibrations(), AlarmUtil.getVibrationDurationInSeconds());
                    }
                    // If no save result arrives within 30 s, alarmTimeoutRunnable fails the sync.
                    mHandler.postDelayed(alarmTimeoutRunnable, TimeUnit.SECONDS.toMillis(30));
                } else {
                    sendAlarmsSyncResult(true, 0);
                }
            }
        };
        getAlarmsLoader.execute();
    }

    /**
     * On success every loaded alarm is marked synced and the sent ones store their epoch, off the
     * main thread, before success is reported.
     */
    @Override
    public void didSaveAlarmsToPeripheral(Peripheral p, boolean success) {
        if(success) {
            AsyncTask<Void, Void, Void> alarmsSyncedToDevice = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if(alarmsSyncing != null) {
                        for (int i = 0; i < alarmsSyncing.size(); i++) {
                            Alarm alarm = alarmsSyncing.get(i);
                            alarm.setSyncedToDevice(true);
                            AlarmTable.setAlarmSyncedToDevice(BackgroundService.this, alarm);
                        }
                    }

                    if(alarmsSent != null) {
                        for (int i = 0; i < alarmsSent.size(); i++) {
                            Alarm alarm = alarmsSent.get(i);
                            AlarmTable.setAlarmAndEpoch(BackgroundService.this, alarm);
                        }
                    }
                    AlarmTable.clean(BackgroundService.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    sendAlarmsSyncResult(true, 0);
                }
            };
            alarmsSyncedToDevice.execute();
        } else {
            sendAlarmsSyncResult(false, R.string.alarm_sync_failed);
        }
    }

    /**
     * Ends an alarm sync: cancels the timeout, drops both lists and clears the device-sync flag.
     * Clients get code 1500 only when isSyncInProgress, read before the reset, reported a manual
     * sync.
     */
    private void sendAlarmsSyncResult(boolean success, int errorCode) {
        boolean manualSync = AlarmUtil.isSyncInProgress();
        mHandler.removeCallbacks(alarmTimeoutRunnable);
        alarmsSyncing = null;
        alarmsSent = null;
        AlarmUtil.setDeviceSyncInProgress(false);
        if(manualSync) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("boolean", success);
            bundle.putInt("integer", errorCode);
            Message message = Message.obtain();
            message.what = 1500;
            message.setData(bundle);
            sendMessage(message);
        }
    }

    /**
     * Fires 30 s after an alarm upload; if the sync is still marked running, it forces a reconnect
     * and reports alarm_timeout.
     */
    private final Runnable alarmTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(AlarmUtil.isDeviceSyncInProgress()) {
                peripheralManager.disconnectAndReconnect(peripheralManager.getPeripheral(user.getPebbleId()));
                sendAlarmsSyncResult(false, R.string.alarm_timeout);
            }
        }
    };

    /**
     * Maps SDK error codes to message resources and shows them as debug-only errors; codes not
     * listed use sdk_error_error.
     */
    @Override
    public void sdkError(PeripheralManager.BriratecErrorCode error, String errorDescription) {
        int errorMessageId;
        switch(error) {
            case BRIRATEC_OK:
                errorMessageId = R.string.sdk_error_ok;
                break;
            case BRIRATEC_ERROR_BUSY:
                errorMessageId = R.string.sdk_error_busy;
                break;
            case BRIRATEC_ERROR_NOT_EMPTY:
                errorMessageId = R.string.sdk_error_not_empty;
                break;
            case BRIRATEC_ERROR_UNSUPPORTED:
                errorMessageId = R.string.sdk_error_unsupported;
                break;
            case BRIRATEC_ERROR_UNAUTHORIZED:
                errorMessageId = R.string.sdk_error_unauthorized;
                break;
            case BRIRATEC_ERROR_LOW_POWER:
                errorMessageId = R.string.sdk_error_low_power;
                break;
            default:
                errorMessageId = R.string.sdk_error_error;
        }
        sendErrorMessageToActivity(errorMessageId, errorDescription, true);
    }

    @Override
    public void reportError(PeripheralManager.BriratecErrorDescription description) {
    }

    private void sendDeviceInfoToServer(JSONObject deviceInfoJSON) {
        // A second call while an upload is in flight is dropped.
        if(!sendingDeviceInfo) {
            sendingDeviceInfo = true;
            Log.i(TAG, String.format("Sending device info to GAE: %s", deviceInfoJSON.toString()));
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                    sendingDeviceInfo = false;
                    String responseString = StriivRestService.getResponseStringFromBundle(responseBundle);
                    switch (resultCode) {
                        case 200:
                            Log.i(TAG, responseString);
                            // Only a 200 stores the upload time that deviceInfoUpdated's six-hour
                            // test reads.
                            SharedPreferencesUtil.setLastDeviceInfoUpdatedTime(mPrefs);
                            break;
                        default:
                            Log.e(TAG, responseString);
                            break;
                    }
                }
            };

            APIAccessUtil.sendDeviceInfoToServer(this, user, resultReceiver, deviceInfoJSON);
        }
    }

    /**
     * Ids handed out during this service instance's lifetime, so no two device notifications share
     * one.
     */
    private final Set<Integer> usedIds = new HashSet<>(); // keep track of ids we've used so they don't repeat
    /**
     * Picks a random id from 0 to Integer.MAX_VALUE - 1 and tries again, recursively, until it
     * finds one not handed out before.
     */
    private int getNotificationId() {
        Random notificationIdRandomGenerator = new Random();
        int notificationId = notificationIdRandomGenerator.nextInt(Integer.MAX_VALUE);
        if(!usedIds.contains(notificationId)) {
            usedIds.add(notificationId);
        } else {
            notificationId = getNotificationId();
        }
        return notificationId;
    }

    /**
     * Logs the failure. NOT_EMPTY with network access blocks OTA and starts a full download, and
     * operationStatusChanged retries the update when the device reports idle. Other errors, or no
     * network, go straight to UpdateManager.
     */
    @Override
    public void updateFailed(Peripheral p, PeripheralManager.BriratecErrorCode errorCode) {
        logUpdateFailed(errorCode);
        switch(errorCode) {
            case BRIRATEC_ERROR_NOT_EMPTY:
                if (NetworkUtil.isNetworkAvailable(this)) {
                    FileOffloader.getInstance(this).setBlockingOta(true);
                    downloadIfNotAlreadyDownloading(p);
                }
                else
                    UpdateManager.getInstance().onStartUpdateResult(errorCode);
                break;
            default:
                UpdateManager.getInstance().onStartUpdateResult(errorCode);
                break;
        }
    }

    /**
     * Skips starting a download while the last reported operation is a sync.
     */
    private void downloadIfNotAlreadyDownloading(Peripheral p) {
        if(currentOpStatus.type() != BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_SYNC)
            peripheralManager.downloadAll(p);
    }

    /**
     * Copies the static device-info map before adding "error", so the shared map keeps its three
     * keys.
     */
    private void logUpdateFailed(PeripheralManager.BriratecErrorCode errorCode) {
        final HashMap<String, String> params = new HashMap<>(BackgroundService.params);

        params.put("error", errorCode.toString());

        LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_FAIL, params);
        Crashlytics.getInstance().core.logException(new IllegalStateException("problem with OTA: " + errorCode));
    }

    /**
     * When the device reports a notification as sent, its id goes to the server through
     * NotificationStatusSubmitter.
     */
    @Override
    public void notificationStateChanged(Peripheral p, int notificationID, PeripheralManager.NotificationState state) {
        switch (state) {
            case BRIRATEC_NOTIFICATION_STATE_SENT:
                NotificationStatusSubmitter.markMessageSent(this, new String[]{String.valueOf(notificationID)}, user);
                break;
            default:
                break;
        }
    }

    /**
     * Same as notificationStateChanged, for surveys.
     */
    @Override
    public void surveyStateChanged(Peripheral p, int surveyID, PeripheralManager.NotificationState state) {
        switch (state) {
            case BRIRATEC_NOTIFICATION_STATE_SENT:
                NotificationStatusSubmitter.markMessageSent(this, new String[]{String.valueOf(surveyID)}, user);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to RINGING only. On API 21 and above a number ringing twice in a row is forwarded
     * once, while below 21 every ringing event is forwarded; the remembered number is cleared ten
     * seconds later.
     */
    private class CallListener extends PhoneStateListener {
        final static int CHECK_CANCEL_TIMER_INTERVAL = 2000;
        final static int RESET_INCOMING_NUMBER_INTERVAL = 10000;
        static final String NOT_A_REAL_NUMBER = "NOT_A_REAL_NUMBER";
        /**
         * NOT_A_REAL_NUMBER is the empty marker, so the first ring from any number passes.
         */
        String lastIncomingNumber = NOT_A_REAL_NUMBER;

        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "Incoming call from number " + incomingNumber);
                    // Example on API 21+: RINGING for number N forwards and stores N; a second
                    // RINGING for N takes the else branch and clears the store, so a third would
                    // forward again.
                    if (peripheralManager != null && (!lastIncomingNumber.equals(incomingNumber) || android.os.Build.VERSION.SDK_INT < 21)) {
                        lastIncomingNumber = incomingNumber;
                        // Resets the stored number after RESET_INCOMING_NUMBER_INTERVAL (10 s),
                        // checking every 2 s and stopping early once it has already been cleared.
                        CountDownTimer waitForIncomingNumber = new CountDownTimer(RESET_INCOMING_NUMBER_INTERVAL, CHECK_CANCEL_TIMER_INTERVAL) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if(lastIncomingNumber.equals(NOT_A_REAL_NUMBER))
                                    cancel();
                            }

                            @Override
                            public void onFinish() {
                                lastIncomingNumber = NOT_A_REAL_NUMBER;
                            }
                        };
                        waitForIncomingNumber.start();
                        // The device shows the contact name when one is found, otherwise the
                        // number.
                        String message = getContact(incomingNumber);
                        Log.d(TAG, "Formatting caller as " + message);
                        Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
                        if(peripheral.isConnected())
                            peripheralManager.addNotification(peripheral, getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL, "", message);
                    } else {
                        lastIncomingNumber = NOT_A_REAL_NUMBER;
                    }
                    break;

            }
        }
    }

    /**
     * Tells clients that characteristic discovery failed (code 1110); the status is only logged.
     */
    @Override
    public void onCharacteristicDiscoveryFailure(int status) {
        Log.d(TAG, "onCharacteristicDiscoveryFailure received with status:" + status);
        Message message = Message.obtain();
        message.what = 1110;
        sendMessage(message);
    }

    /**
     * Checks the device serial against the server feature set before connecting. An allowed device
     * connects with today's activity and clients are told features are ready; a disallowed device
     * or a failed check fails authorization, the disallowed case with an error dialog.
     */
    private void ensureDeviceAllowedAndConnect(final Peripheral p) {
        EnabledFeaturesUtil.getFeatureSetForSerial(this, user, p.getName(), null, new EnabledFeaturesUtil.ServiceResultListener() {
            @Override
            public void onServiceResultReceived(int resultCode, boolean allowed) {
                switch(resultCode) {
                    case 200:
                        if(allowed) {
                            peripheralManager.connect(p, true, getCurrentBriratecActivityData());
                            notifyUpdateFeatureCompleted();
                        } else {
                            notifyAuthFailed(p);
                            sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE, getString(R.string.DEVICE_NOT_RECOGNIZED_REGISTRATION_TEXT), false);
                        }
                        break;
                    default:
                        notifyAuthFailed(p);
                        Log.e(TAG, "Received result code " + resultCode + " from feature set request");
                        break;
                }
            }
        });
    }

    /**
     * A targeted scan found its device: scanning stops and clients get 2236 with its name. A user
     * with a registered device reconnects directly, while a new pairing goes through the allowance
     * check.
     */
    @Override
    public void foundTargetDevice(Peripheral p) {
        peripheralManager.stopScan();
        Message msg = Message.obtain();
        msg.what = 2236;
        Bundle bundle = new Bundle();
        bundle.putString("peripheral_name", p.getName());
        msg.setData(bundle);
        sendMessage(msg);
        if(user != null && user.hasPebbleId()) {
            peripheralManager.connect(p, true, getCurrentBriratecActivityData());
        } else {
            ensureDeviceAllowedAndConnect(p);
        }
    }
    /**
     * After a connection with a registered device: marks connected, tells clients (2228), sends a
     * parked alert-message request, fetches firmware-upgrade messages when the firmware version
     * changed, and shows sonic status. In both user branches the offloader is flagged; then device
     * status is sent and a weather alert stored while disconnected is delivered.
     */
    @Override
    public void onConnected(Peripheral p) {
        Log.i(TAG, "BTSTATE connected");
        scanFoundTarget = false;
        UpdateManager.getInstance().onConnected();
        if(user != null) {
            if(user.hasPebbleId()) {
                connected = true;
                Message message = Message.obtain();
                message.what = 2228;
                sendMessage(message);

                // Firmware version compared by getJustUpgradedFirmware below.
                String fw = p.getDeviceInfo().getMcuSW();

                // Issues the request parked by getAlertMessagesIfPaired or getGlobalAlertMessages
                // and resets the parked type.
                if(requestMessagesOnConnect) {
                    requestMessagesOnConnect = false;
                    getAlertMessages(messageRequestType, true);
                    messageRequestType = -1;
                }

                if(SharedPreferencesUtil.getJustUpgradedFirmware(mPrefs, fw)) {
                    getFirmwareUpgradeAlertMessages();
                }

                sendSonicStatus(p);

            } else {
                Log.e(TAG, "User connected to device but has no pebble ID!");
                sendErrorMessageToActivity(R.string.error, "User null!", true);
            }
            FileOffloader.getInstance(this).setNeedsOffload();
        } else {
            Log.w(TAG, "onConnectedReceived but user is null");
            sendErrorMessageToActivity(R.string.error, "User null!", true);
        }
        sendDeviceStatus();

        if(mPrefs.getBoolean("weather_alert_add_notification_on_connect", false)) {
            Log.i(TAG, "device connected, weather alert ready");
            sendWeatherNotification(mPrefs.getString("weather_alert_text", null));
        }

    }

    @Override
    public void onSearching() {
        Log.i(TAG, "Sending search message to activity");
        Message message = Message.obtain();
        message.what = 2233;
        sendMessage(message);
    }

    /**
     * Marks the device disconnected; an alarm sync still running is failed with
     * alarm_disconnected.
     */
    @Override
    public void onDisconnected(Peripheral p) {
        Log.i(TAG, "BTSTATE disconnected");
        connected = false;
        UpdateManager.getInstance().onDisconnected();
        Message message = Message.obtain();
        message.what = 2229;
        sendMessage(message);
        sendDeviceStatus();
        if(AlarmUtil.isDeviceSyncInProgress()) {
            sendAlarmsSyncResult(false, R.string.alarm_disconnected);
        }
    }

    @Override
    public void onConnecting(Peripheral p) {
        Log.i(TAG, "BTSTATE connecting");
        UpdateManager.getInstance().onConnecting();
        Message message = Message.obtain();
        message.what = 2230;
        sendMessage(message);
    }

    /**
     * A timed-out scan counts as a connection failure at SCANNING for the registered device;
     * clients then get 2231 with arg1 1 for a timeout.
     */
    @Override
    public void onStopScan(boolean timedOut) {
        if (timedOut && user != null)
            failConnection(peripheralManager.getPeripheral(user.getPebbleId()), "Timeout during registration scan.", ConnectionStage.SCANNING);
        Log.d(TAG, "BTSTATE scan stopped");
        Message message = Message.obtain();
        message.what = 2231;
        message.arg1 = timedOut ? 1 : 0;
        sendMessage(message);
    }

    /**
     * Resets scan and OTA state, informs UpdateManager and clients, then returns true when the
     * user exists with no device id; otherwise it clears registering again and returns false.
     */
    @Override
    public boolean failConnection(Peripheral p, String errorMessage, ConnectionStage stage) {
        Log.d(TAG, "Background service is failing connection from " + errorMessage + " at stage " + stage);
        scanFoundTarget = false;
        UpdateManager.getInstance().onConnectionFailed(errorMessage);
        updateProgress = -1;
        notifyConnectionFailed(stage);
        if(user != null && !user.hasPebbleId()) return true;
        setRegistering(false);
        return false;
    }

    /**
     * Uploads cumulative records to the backend; only after a 200 are they deleted from the device
     * by their UTC timestamps, so a failed upload leaves them on the device.
     */
    @Override
    public void updateCumulativeData(final Peripheral p, final BriratecCumulativeActivityData[] data) {
        ResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case 200:
                        deleteCumulativeData(p, data);
                        break;
                    default:
                        Log.e(TAG, "failed to offload cumulative data");
                        break;
                }
            }
        };

        CumulativeDataOffloader.offloadCumulativeData(this, data, p.getDeviceInfo(), user, resultReceiver);
    }

    private void deleteCumulativeData(Peripheral p, BriratecCumulativeActivityData[] data) {
        BriratecDateTime[] briratecDateTimes = new BriratecDateTime[data.length];
        for(int i = 0; i < data.length; i++) {
            briratecDateTimes[i] = data[i].getUtc();
        }
        peripheralManager.deleteCumulativeActivityDataList(p, briratecDateTimes);
    }

    /**
     * Media commands from the device are broadcast only when MUSIC_CONTROL is enabled. A "play"
     * command schedules a check 500 ms later and any other command cancels a pending check.
     */
    @Override
    public void receivedMusicCommand(Peripheral p, Intent command) {
        Log.i(TAG, "received music command, music is " + (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled() ? "enabled" : "disabled"));
        if (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled()) {
            sendBroadcast(command);
        }

        if (command.getStringExtra("command").equalsIgnoreCase("play"))
            mHandler.postDelayed(checkMusicPlaying, 500);
        else
            mHandler.removeCallbacks(checkMusicPlaying);
    }

    /**
     * If nothing is playing 500 ms after a play command, shows a vibrating notification that music
     * is off.
     */
    private final Runnable checkMusicPlaying = new Runnable() {
        @Override
        public void run() {
            if(!((AudioManager) getSystemService(AUDIO_SERVICE)).isMusicActive()) {
                Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                        .setContentTitle(getString(R.string.music_off_title))
                        .setContentText(getString(R.string.music_off_desc))
                        .setSmallIcon(R.drawable.icon_notification)
                        .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
                        .build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(0, notification);
            }
        }
    };

    @Override
    public boolean isMusicPlaying() {
        return audioManager.isMusicActive();
    }

    /**
     * Called by musicPlayingPoller on each change; tells the connected device to refresh its music
     * state.
     */
    private void musicPlayingStateChanged(boolean isMusicPlaying) {
        Log.d(TAG, "Musicplayingstatechanged to " + isMusicPlaying);
        if (peripheralManager == null || user == null)
            return;
        Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
        if(p.isConnected())
            peripheralManager.musicPlayingStateChanged(p);
    }

    /**
     * Starts a targeted scan for the registered device when Bluetooth is on, using a placeholder
     * Peripheral that carries only its advertising name. With Bluetooth off, clients get an error
     * followed by a timed-out scan.
     */
    private void connectToRegisteredDevice() {
        if(BluetoothUtil.isBluetoothOn()) {
            Log.i(TAG, "BTSTATE Attempting to connect to registered device " + (user != null ? user.getPebbleId() : null) + ".");
            if(user != null && user.hasPebbleId() && peripheralManager != null) {
                Log.i(TAG, "BTSTATE Address unknown, scanning for device...");
                scanFoundTarget = false;
                String advertisingName = PeripheralManager.getAdvertisingName(user.getPebbleId());
                Peripheral peripheralSurrogate = new Peripheral(advertisingName, null, 0);
                peripheralManager.scanFor(peripheralSurrogate);
            }
        } else {
            alertBluetoothOff();
        }
    }

    private void alertBluetoothOff() {
        sendErrorMessageToActivity(0, getString(R.string.error_bluetooth_off_two), false);
        // Also runs the scan-timeout path, so clients stop showing a search and a connection
        // failure at SCANNING is reported.
        onStopScan(true);
    }

    private BriratecOperationStatus currentOpStatus;

    /**
     * Records the latest operation for downloadIfNotAlreadyDownloading and forwards its type and
     * progress as 2045. On IDLE the offload is marked done, server data is pulled a minute later,
     * and an OTA blocked by NOT_EMPTY is started with the archive flag set.
     */
    @Override
    public void operationStatusChanged(Peripheral p, BriratecOperationStatus status) {
        switch(status.type()) {
            case BRIRATEC_OPERATION_IDLE:
                FileOffloader offloader = FileOffloader.getInstance(this);
                offloader.markOffloadComplete();
                pullData();
                if(offloader.isBlockingOta()) {
                    offloader.setBlockingOta(false);
                    PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(p.getName());
                    String filename = getString(device.getFileNameId());
                    PeripheralManager.BriratecErrorCode errorCode = peripheralManager.runUpdateWithFileName(p, "/" + filename, true);
                    if(errorCode != PeripheralManager.BriratecErrorCode.BRIRATEC_OK) {
                        UpdateManager.getInstance().onStartUpdateResult(errorCode);
                    }
                }
                break;
        }
        currentOpStatus = status;
        Message message = Message.obtain();
        message.what = 2045;
        Bundle bundle = new Bundle();
        bundle.putInt("ordinal", status.type().ordinal());
        bundle.putInt("progress", status.progress());
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * One minute after the device goes idle, reloads sleep data, heart rate when enabled and
     * stats, and refreshes journals when any journal feature is on.
     */
    private void pullData() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                APIAccessUtil.loadTodaySleepData(BackgroundService.this, user, mPrefs);
                if(EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
                    HeartRateRetriever heartRateRetriever = new HeartRateRetriever(BackgroundService.this);
                    heartRateRetriever.loadTodayHeartRateData(BackgroundService.this, user, mPrefs);

                }
                getUpdatedStats();
                if (EnabledFeaturesUtil.Feature.PAIN_JOURNAL.isEnabled() || EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL.isEnabled() || EnabledFeaturesUtil.Feature.SLEEP_JOURNAL.isEnabled())
                    JournalManagerInstance.getInstance().notifyDataSetChanged(BackgroundService.this, user);
            }
        }, ONE_MINUTE);
    }

    /**
     * Type 0 in getAlertMessages' type legend.
     */
    private void getFirmwareUpgradeAlertMessages() {
        getAlertMessagesIfPaired(0);
    }

    /**
     * Type 1 in getAlertMessages' type legend.
     */
    private void getAppUpgradeAlertMessages() {
        getAlertMessagesIfPaired(1);
    }

    /**
     * With a registered device, global messages need device info and otherwise wait for
     * onConnected. A user without a device fetches at once with paired set to false.
     */
    private void getGlobalAlertMessages() {
        if(user != null) {
            if (user.hasPebbleId() && getMostRecentDeviceInfo() != null)
                getAlertMessages(2, true);
            else if (user.hasPebbleId()) {
                requestMessagesOnConnect = true;
                messageRequestType = 2;
            } else
                getAlertMessages(2, false);
        }
    }

    /**
     * Fetches now when device info is known, live or saved; otherwise parks the request until
     * onConnected.
     */
    private void getAlertMessagesIfPaired(final int type) {
        if(getMostRecentDeviceInfo() != null) {
            getAlertMessages(type, true);
        } else {
            requestMessagesOnConnect = true;
            messageRequestType = type;
        }
    }

    /**
     * Live device info while connected, else the info last saved by deviceInfoUpdated.
     */
    private DeviceInfo getMostRecentDeviceInfo() {
        Peripheral peripheral = peripheralManager.getPeripheral(user.getPebbleId());
        return peripheral.isConnected() ? peripheral.getDeviceInfo() : SharedPreferencesUtil.getDeviceInfo(BackgroundService.this);
    }

    // type: 0 = firmware upgrade, 1 = app upgrade, 2 = global messages
    private void getAlertMessages(final int type, final boolean paired) {
        AlertMessageRequestBuilder builder = new AlertMessageRequestBuilder(type, this, getMostRecentDeviceInfo());
        String alertMessageRequestURL = builder.build();
        Log.i(TAG, "Alert Message Request to: " + alertMessageRequestURL);

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
                // A non-empty body is saved by type and clients are told (1600); each type then
                // stores the firmware or app version, or the fetch time, it was fetched for.
                if(resultCode == 200) {
                    String responseBody = StriivRestService.getResponseStringFromBundle(responseBundle);
                    if(!AlertMessageUtil.isEmpty(responseBody)) {
                        AlertMessageUtil.savePulledMessages(BackgroundService.this, responseBody, type);
                        Message message = Message.obtain();
                        message.what = 1600;
                        sendMessage(message);
                    } else {
                        Log.i(TAG, "no new messages");
                    }
                    switch(type) {
                        case 0:
                            Log.i(TAG, "fetched ota messages");
                            SharedPreferencesUtil.updateLastFirmwareVersion(mPrefs, getMostRecentDeviceInfo().getMcuSW());
                            break;
                        case 1:
                            Log.i(TAG, "fetched app upgrade messages");
                            String currentAppVersion = "";
                            try {
                                currentAppVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e(TAG, "no package name found", e);
                                Crashlytics.getInstance().core.logException(e);
                            }
                            SharedPreferencesUtil.updateLastAppVersion(mPrefs, currentAppVersion);
                            break;
                        case 2:
                            Log.i(TAG, "fetched global messages");
                            // An unpaired global fetch is repeated after the next connect; only a
                            // paired fetch updates the daily timer.
                            if(!paired) {
                                requestMessagesOnConnect = true;
                                messageRequestType = 2;
                            } else {
                                SharedPreferencesUtil.setLastFetchedMessagesNow(mPrefs);
                            }
                            break;
                        default:
                            Log.e(TAG, "unknown alert message type");
                            break;
                    }
                } else {
                    Log.e(TAG, "error fetching messages: " + resultCode);
                }
            }
        };

        IntentParams intentParams = new IntentParams.Builder(this, alertMessageRequestURL, resultReceiver)
                .cls(StriivRestService.class)
                .build();

        Intent intent = StriivRestService.buildGetIntent(intentParams);
        intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
        startService(intent);
    }

    /**
     * Formats the connected device and replies 56 with the SDK status name, or a plain text when
     * not connected.
     */
    private void formatAttachedDevice() {
        Message msg = Message.obtain();
        msg.what = 56;
        if(peripheralManager.getPeripheral(user.getPebbleId()).isConnected()) {
            PeripheralManager.BriratecErrorCode status = peripheralManager.formatDevice(peripheralManager.getPeripheral(user.getPebbleId()));
            msg.obj = status.name();
        } else {
            msg.obj = "peripheral manager not connected";
        }
        sendMessage(msg);
    }

    private void flushMessageLogs() {
        if(peripheralManager != null)
            peripheralManager.flushMessageLog(peripheralManager.getPeripheral(user.getPebbleId()));
    }

    /**
     * Starts a full download from the registered device when the network is up; otherwise nothing
     * happens until the next trigger.
     */
    @Override
    public void beginOffload() {
        if(NetworkUtil.isNetworkAvailable(this)) {
            Peripheral p = peripheralManager.getPeripheralInstance(user.getPebbleId(), user.getPeripheralAddress());
            peripheralManager.downloadAll(p);
        }
    }

    /**
     * Shared header for file uploads: user, device, app version and id, firmware, vendor and
     * manufacturer, with "unknown" for anything missing.
     */
    private JSONObject startGAEJSONObject(Peripheral p) throws JSONException {
        String currentAppVersion = "unknown";
        try {
            currentAppVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package name found", e);
            Crashlytics.getInstance().core.logException(e);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user.getBriratecUserId());
        jsonObject.put("device_id", p.getName());
        jsonObject.put("app_version", currentAppVersion);
        jsonObject.put("app_id", this.getPackageName());
        if(p.getDeviceInfo() != null)
            jsonObject.put("firmware_version", p.getDeviceInfo().getMcuSW());
        else
            jsonObject.put("firmware_version", "unknown");
        if(peripheralManager.getVendorID(p) != null)
            jsonObject.put("vendor_id", peripheralManager.getVendorID(p).getVendorName());
        else
            jsonObject.put("vendor_id", "unknown");
        if(peripheralManager.getManufacturerID(p) != null)
            jsonObject.put("manufacturer_id", peripheralManager.getManufacturerID(p).getManufacturerName());
        else
            jsonObject.put("manufacturer_id", "unknown");
        return jsonObject;
    }

    /**
     * Adds one entry per file with both CRCs, the attempt number, the name, Base64 contents, a
     * US-formatted timestamp and the time zone.
     */
    private JSONObject makeOffloadJSONObject(Peripheral p, BriratecFile[] files) throws JSONException {
        JSONObject jsonObject = startGAEJSONObject(p);
        JSONArray filesArray = new JSONArray();
        for(BriratecFile file : files) {
            JSONObject logObject = new JSONObject();
            logObject.put("downloaded_CRC", file.getCrc());
            logObject.put("expected_CRC", file.getExpectedCrc());
            logObject.put("trial_number", file.getAttempt());
            logObject.put("filename", file.getFilename());
            Log.i(TAG, "sending raw file : " + file.getFilename());
            logObject.put("file_contents_64", Base64.encodeBase64String(file.getData()));
            logObject.put("timestamp", DateUtil.getDateAndTimeStringFromBriratecDateTime(file.getTimestamp(), Locale.US));
            logObject.put("timezone", file.getTimezone());
            filesArray.put(logObject);
        }
        jsonObject.put("files", filesArray);
        return jsonObject;
    }

    /**
     * Uploads retrieved device files through FileOffloader. On 200 only file[0] is deleted from
     * the device; a failure sets the needs-sync flag that resyncChecker acts on within five
     * minutes while connected.
     */
    @Override
    public void didRetrieveBriratecFile(final Peripheral p, final BriratecFile[] file) {
        try {
            ResultReceiver resultReceiver = new ResultReceiver(mHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    switch(resultCode) {
                        case 200:
                            peripheralManager.deleteBriratecFile(p, file[0]);
                            break;
                        default:
                            Log.e(TAG, "error posting file with status code " + resultCode + " and body:" + resultData.getString("string"));
                            SharedPreferencesUtil.setNeedsSync(mPrefs);
                            break;
                    }
                }
            };
            JSONObject jsonObject = makeOffloadJSONObject(p, file);
            String url = RootUrl.getInstance().getUrlFromMap("post_generic_file");
            FileOffloader.getInstance(this).offload(this, jsonObject, url, resultReceiver);


        } catch (JSONException e) {
            Log.e(TAG, "problem posting briratec file", e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    @Override
    public void didFinishDeletingFile(Peripheral p, String filename, boolean success) {
        Log.i(TAG, filename + (success ? " deleted" : " not deleted"));
    }

    /**
     * Whitelist callback: a list is sent to the device and the offload loop started, while null
     * retries the fetch after a minute.
     */
    @Override
    public void setWhiteList(String[] whitelist) {
        if(whitelist != null) {
            Peripheral p = peripheralManager.getPeripheralInstance(user.getPebbleId(), user.getPeripheralAddress());
            peripheralManager.setFileOffloadWhitelist(p, whitelist);
            FileOffloader.getInstance(this).beginOffloadLoop();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Whitelist().getWhitelist(BackgroundService.this, user, BackgroundService.this);
                }
            }, ONE_MINUTE);
        }
    }

    /**
     * Sets the user's snid from the saved vendor serial or, when none is saved, from a
     * "get_serial" server call keyed by device id; a non-200 answer clears it. The connected
     * device then gets the profile, and the user is saved and broadcast.
     */
    private void getSnid() {
        if(user != null && user.hasPebbleId()) {
            Log.e(TAG, "getting snid");
            String vendorSerial = EnabledFeaturesUtil.getVendorSerialFromSharedPrefs(this);

            if(vendorSerial == null) {
                String serverCall = RootUrl.getInstance().getUrlFromMap("get_serial") + "?device_serial=" + user.getPebbleId();
                ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, BackgroundService.this) {
                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 200:
                                try {
                                    JSONObject bodyJSON = new JSONObject(BaseRestService.getResponseStringFromBundle(resultData));
                                    String vendorSerial = bodyJSON.getString("vendor_serial");
                                    Log.d(TAG, "vendorSerial: " + vendorSerial);
                                    user.setSnid(vendorSerial);
                                } catch (JSONException ex) {
                                    Log.e(TAG, "There was a problem getting vendor serial.", ex);
                                }
                                break;
                            default:
                                user.setSnid(null);
                                break;
                        }
                    }
                };

                IntentParams intentParams = new IntentParams.Builder(BackgroundService.this, serverCall, resultReceiver)
                        .cls(StriivRestService.class)
                        .build();

                Intent intent = StriivRestService.buildGetIntent(intentParams);
                intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
                startService(intent);
            } else {
                user.setSnid(vendorSerial);
            }

            if(peripheralManager != null) {
                Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());
                if(p.isConnected()) {
                    peripheralManager.updateUser(p, user.toSDKUser());
                }
            }

            saveAndPersistUser();
        }
    }

    /**
     * Every five minutes (FIFTEEN_MINUTE / 3), if connected and a sync was flagged, downloads all
     * device data and clears the flag.
     */
    private final Runnable resyncChecker = new Runnable() {
        @Override
        public void run() {
            if(user != null && connected && peripheralManager != null && SharedPreferencesUtil.needsSync(mPrefs)) {
                if(user.hasPebbleId()) peripheralManager.downloadAll(peripheralManager.getPeripheral(user.getPebbleId()));
                SharedPreferencesUtil.setNeedsSync(mPrefs, false);
            }
            mHandler.postDelayed(resyncChecker, FIFTEEN_MINUTE / 3);
        }
    };

    /**
     * Returns the contact display name for a number, else the number itself; a null or empty
     * number is returned unchanged.
     */
    private String getContact(String rawPhoneNumber) {
        String output = rawPhoneNumber;
        if(output != null && output.length() > 0) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(rawPhoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

            Cursor cursor =
                    getContentResolver().query(
                            uri, projection, null, null, null);
            // A cursor with no matching row leaves the raw number as the result.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Log.d(TAG, "Contact name found");
                    output = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
                cursor.close();
            } else {
                // formatNumber is applied only when the contact query returns no cursor at all.
                Log.d(TAG, "No contact found for phone number");
                output = PhoneNumberUtils.formatNumber(rawPhoneNumber);
                Log.v(TAG, "formatted number is " + output);
            }
        } else {
            Log.w(TAG, "Received invalid phone number");
        }
        return output;
    }

    /**
     * Takes a partial wake lock that releases itself after 3 000 ms, so no explicit release is
     * needed.
     */
    private void activateNotificationWakelock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wake-lock tags are numbered by the static counter; the log below shows the value after
        // the increment.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notification wakeLock #" + wakeLockId++);
        wl.acquire(3000);
        Log.i(TAG, "aquired notification wakelock #" + wakeLockId);
    }
}
