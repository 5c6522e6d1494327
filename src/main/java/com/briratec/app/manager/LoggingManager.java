/*
 * Turns app analytics events and sessions into Flurry calls. Each LOGEVENT constant is mapped to a
 * readable Flurry event name and sent through FlurryAgent, with or without a string parameter map,
 * after any grouped event it belongs to has been sent. The four staged authentication failures
 * each also emit one shared AUTH_FAIL event whose parameter records the stage number. Sessions are
 * Flurry timed events: logSessionStart opens one under a fixed name, and logSessionEnd must later
 * be called with the same LOGSESSION to close it.
 */
package com.briratec.app.manager;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and no mutable state, so every call goes straight through to Flurry
 * and the debug log.
 */
public class LoggingManager
{
    private static final String TAG = "LoggingManager";

    /**
     * Any constant that needs a custom Flurry name must get a case in getFlurryEventName; a
     * constant without a case is sent under its own name with underscores turned into spaces.
     */
    public enum LOGEVENT
    {
        // User Registration
        REG_EMAIL_START_SIGNUP,
        REG_EMAIL_SIGNUP,
        REG_FB_START_LOGIN,
        REG_FB_SIGNUP,

        // Home Screen
        TUTORIAL_COMPLETED,
        HOMESCREEN_COUNTER_SWIPE,
        HAS_500_STEPS_ALLTIME,
        HAS_500_STEPS_TODAY,

        // Menu Screen
        MENU_SCREEN,
        TROPHIES_LAUNCH,
        APP_GALLERY,

        // Challenge
        CHALLENGE_CLICK,
        CHALLENGE_END,
        CHALLENGE_TRY_AGAIN,

        // Debug
        USER_OBJECT_DESTROYED,
        AUTO_RELOGIN,
        AUTO_LOGOUT,
        REST_ERROR,
        MISSING_PROFILE,
        ERROR_NO_ACCEL_DATA,

        // Bluetooth
        BT_CONNECTION_SUCCESS,
        BT_FAIL_BLUETOOTH_CONNECT,
        BT_FAIL_SERVICE_DISCOVERY,
        BT_FAIL_SDK_CONNECT,
        BT_FAIL_DESCRIPTOR_WRITE,
        BT_BLUETOOTH_CONNECT,
        BT_SERVICES_DISCOVERED,

        // Authentication
        AUTH_BEGIN,
        AUTH_FAIL,
        AUTH_FAIL_CONNECTION,
        AUTH_FAIL_BEGIN_REGISTRATION,
        AUTH_FAIL_SEND_AUTH_INFO,
        AUTH_FAIL_RECEIVED_TOKEN,
        AUTH_SUCCESSFUL,

        BT_CONNECTION_ATTEMPT_RESULT,
        BT_CONNECTION_CALL_RESULT,
        
        OTA_UPDATE_BEGIN,
        OTA_UPDATE_FAIL,
        OTA_UPDATE_SUCCESS,

        // Weather alerts
        WEATHER_ALERTS_TOGGLE_ON,
        WEATHER_ALERTS_TOGGLE_OFF
    }

    /**
     * Each constant names one timed Flurry event; getFlurrySessionName must give it a name, or its
     * start and end calls do nothing.
     */
    public enum LOGSESSION
    {
        CHALLENGE,
        CONNECTION
    }

    /**
     * Parameter key on the grouped AUTH_FAIL event; its value is the failing stage, from "1" to
     * "4".
     */
    private static final String AUTH_FAIL_STAGE_TAG = "Auth Fail Stage";

    /**
     * Returns the Flurry name for a timed session, or null for a constant without a case, which
     * makes both session calls do nothing. Start and end both look the name up here, so they name
     * the same timed event.
     */
    private static String getFlurrySessionName(LOGSESSION session)
    {
        String sessionName = null;

        switch (session)
        {
            case CHALLENGE:
                sessionName = "Challenge";
                break;
            case CONNECTION:
                sessionName = "Connection Attempt";
                break;
            default:
                break;
        }

        return sessionName;
    }

    /**
     * Sends the shared AUTH_FAIL event for the four staged failures and tags it with the stage, so
     * one Flurry event counts all auth failures while the specific event tells them apart. For
     * example, AUTH_FAIL_SEND_AUTH_INFO first logs "AUTH: Auth Fail Stage" with {"Auth Fail
     * Stage": "3"}. The nested logEvent call comes back here with AUTH_FAIL, which matches no
     * case, so it recurses only once; any other event does nothing here.
     */
    private static void checkGroupEvents(LOGEVENT event)
    {
        switch(event)
        {
            case AUTH_FAIL_CONNECTION:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "1");
                break;
            case AUTH_FAIL_BEGIN_REGISTRATION:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "2");
                break;
            case AUTH_FAIL_SEND_AUTH_INFO:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "3");
                break;
            case AUTH_FAIL_RECEIVED_TOKEN:
                logEvent(LOGEVENT.AUTH_FAIL, AUTH_FAIL_STAGE_TAG, "4");
                break;
        }
    }

    /**
     * The string chosen here, not the constant's name, is the event name Flurry receives, so
     * renaming one logs it as a different event.
     */
    private static String getFlurryEventName(LOGEVENT event)
    {
        String eventName;

        switch (event)
        {
            case REG_EMAIL_START_SIGNUP:
                eventName = "email reg 1 login page";
                break;
            case REG_EMAIL_SIGNUP:
                eventName = "email reg 2 signup page";
                break;
            case REG_FB_START_LOGIN:
                eventName = "fb reg 1 login page";
                break;
            case REG_FB_SIGNUP:
                eventName = "fb reg 2 signup page";
                break;
            case TUTORIAL_COMPLETED:
                eventName = "complete swipe tutorial";
                break;
            case HOMESCREEN_COUNTER_SWIPE:
                eventName = "Swipe banner";
                break;
            case HAS_500_STEPS_ALLTIME:
                eventName = "500 steps all time";
                break;
            case HAS_500_STEPS_TODAY:
                eventName = "500 steps today";
                break;
            case MENU_SCREEN:
                eventName = "Menu Screen";
                break;
            case TROPHIES_LAUNCH:
                eventName = "Trophy Launch";
                break;
            case APP_GALLERY:
                eventName = "App Gallery";
                break;
            case CHALLENGE_CLICK:
                eventName = "Challenge next";
                break;
            case CHALLENGE_END:
                eventName = "Challenge finished";
                break;
            case CHALLENGE_TRY_AGAIN:
                eventName = "Challenge Try Again";
                break;
            case USER_OBJECT_DESTROYED:
                eventName = "DEBUG: User Object Destroyed";
                break;
            case AUTO_RELOGIN:
                eventName = "DEBUG: Auto Relogin";
                break;
            case AUTO_LOGOUT:
                eventName = "DEBUG: Auto Logout";
                break;
            case REST_ERROR:
                eventName = "DEBUG: Rest Error";
                break;
            case MISSING_PROFILE:
                eventName = "DEBUG: Missing Profile";
                break;
            case ERROR_NO_ACCEL_DATA:
                eventName = "ERROR: No Accelerometer Data";
                break;
            case BT_BLUETOOTH_CONNECT:
                eventName = "BT: Bluetooth connected";
                break;
            case BT_CONNECTION_SUCCESS:
                eventName = "BT: Connect successful";
                break;
            case BT_FAIL_BLUETOOTH_CONNECT:
                eventName = "BTFAIL: Device not found";
                break;
            case BT_FAIL_SDK_CONNECT:
                eventName = "BTFAIL: SDK didn't return";
                break;
            case BT_FAIL_SERVICE_DISCOVERY:
                eventName = "BTFAIL: Service discovery failed";
                break;
            case BT_FAIL_DESCRIPTOR_WRITE:
                eventName = "BTFAIL: descriptor write failed";
                break;
            case AUTH_FAIL_CONNECTION:
                eventName = "AUTH FAIL: Stage 1 (Connection)";
                break;
            case AUTH_FAIL_BEGIN_REGISTRATION:
                eventName = "AUTH FAIL: Stage 2 (Begin Registration)";
                break;
            case AUTH_FAIL_SEND_AUTH_INFO:
                eventName = "AUTH FAIL: Stage 3 (Send Auth Info)";
                break;
            case AUTH_FAIL_RECEIVED_TOKEN:
                eventName = "AUTH FAIL: Stage 4 (Finishing Registration)";
                break;
            case AUTH_SUCCESSFUL:
                eventName = "AUTH: success";
                break;
            case BT_CONNECTION_ATTEMPT_RESULT:
                eventName = "BT: Connection Attempt Result";
                break;
            case BT_CONNECTION_CALL_RESULT:
                eventName = "BT: Connection Call Result";
                break;
            case AUTH_BEGIN:
                eventName = "AUTH: Begin Auth";
                break;
            case AUTH_FAIL:
                eventName = "AUTH: Auth Fail Stage";
                break;
            case BT_SERVICES_DISCOVERED:
                eventName = "BT: Services discovered";
                break;
            case OTA_UPDATE_BEGIN:
                eventName = "OTA: Begin OTA";
                break;
            case OTA_UPDATE_FAIL:
                eventName = "OTA: Fail OTA";
                break;
            case OTA_UPDATE_SUCCESS:
                eventName = "OTA: Success";
                break;
            default:
                // Fallback for constants without a case, such as the two weather alert toggles:
                // WEATHER_ALERTS_TOGGLE_ON is sent as "WEATHER ALERTS TOGGLE ON".
                eventName = event.name().replace('_', ' ');
                break;
        }

        return eventName;
    }

    public static void logEvent(LOGEVENT logEvent)
    {
        // Passing null params makes the map overload use Flurry's parameterless call.
        logEvent(logEvent, null);
    }

    /**
     * Wraps the single key/value pair in a new map, so this overload always reaches Flurry through
     * the parameter call, even when the value is null.
     */
    public static void logEvent(LOGEVENT logEvent, String paramKey, String paramVal)
    {
        Map<String, String> params = new HashMap<>();
        params.put(paramKey, paramVal);

        logEvent(logEvent, params);
    }

    /**
     * Group events are sent before this one, so for a staged auth failure Flurry receives the
     * shared AUTH_FAIL event first and the specific stage event second. A null event throws from
     * the switch in getFlurryEventName.
     */
    public static void logEvent(LOGEVENT logEvent, Map<String, String> params)
    {
        String eventName = getFlurryEventName(logEvent);
        
        // log groups of events
        checkGroupEvents(logEvent);   
        
        if (eventName != null)
        {
            Log.d(TAG, "Logging Flurry event " + eventName);

            if (params != null)
                FlurryAgent.logEvent(eventName, params);
            else
                FlurryAgent.logEvent(eventName);
        }
    }

    /**
     * Starts a timed Flurry event (the true flag) under the session's name, passing the parameters
     * when given; the timing runs until logSessionEnd is called with the same session.
     */
    public static void logSessionStart(LOGSESSION session, Map<String, String> parameters)
    {
        String sessionName = getFlurrySessionName(session);

        if (sessionName != null)
        {
            if (parameters != null)
                FlurryAgent.logEvent(sessionName, parameters, true);
            else
                FlurryAgent.logEvent(sessionName, true);
        }
    }

    /**
     * Closes the timed event opened by logSessionStart by looking up the same name.
     */
    public static void logSessionEnd(LOGSESSION session)
    {
        String sessionName = getFlurrySessionName(session);

        if (sessionName != null)
            FlurryAgent.endTimedEvent(sessionName);
    }
}
