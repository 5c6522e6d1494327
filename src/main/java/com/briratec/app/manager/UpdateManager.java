package com.briratec.app.manager;

import android.util.Log;

import com.briratec.sdk.PeripheralManager;

/**
 * Follows a firmware update through its stages and tells the screen that shows it. The state is
 * always a stage of the update (or the error that ended it); connection changes are passed on to
 * the listener as events without changing the stage.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";

    public enum UpdateEvent {
        // stages
        NOT_UPDATING,
        INITIAL_FORMAT,
        TRANSFERRING,
        FINISHING,
        RESTARTING,

        // connection events
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        BLE_PROBLEMS,

        // errors that end an update
        BRIRATEC_ERROR,
        BRIRATEC_ERROR_BUSY,
        BRIRATEC_ERROR_NOT_EMPTY,
        BRIRATEC_ERROR_LOW_POWER,
        BRIRATEC_ERROR_FILE_TOO_LARGE
    }

    public interface UpdateListener {
        /**
         * May be called from any thread.
         */
        void receiveEvent(UpdateEvent event);
    }

    /**
     * Created when the class loads, so every caller shares this one stage, percent and listener.
     */
    private static final UpdateManager instance = new UpdateManager();

    private UpdateEvent state = UpdateEvent.NOT_UPDATING;
    private int updatePercent = 0;
    private UpdateListener listener;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    /**
     * Only one listener is kept; a new one replaces the last.
     */
    public synchronized void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public synchronized UpdateEvent getState() {
        return state;
    }

    public synchronized int getUpdatePercent() {
        return updatePercent;
    }

    /**
     * A started update begins by formatting the device; a refused one ends in the error matching
     * the code.
     */
    public void onStartUpdateResult(PeripheralManager.BriratecErrorCode code) {
        // Mapping the code needs no lock; only the fields below are read or written under it.
        UpdateEvent newState;
        switch (code) {
            case BRIRATEC_OK:
                newState = UpdateEvent.INITIAL_FORMAT;
                break;
            case BRIRATEC_ERROR_BUSY:
                newState = UpdateEvent.BRIRATEC_ERROR_BUSY;
                break;
            case BRIRATEC_ERROR_NOT_EMPTY:
                newState = UpdateEvent.BRIRATEC_ERROR_NOT_EMPTY;
                break;
            case BRIRATEC_ERROR_LOW_POWER:
                newState = UpdateEvent.BRIRATEC_ERROR_LOW_POWER;
                break;
            case BRIRATEC_ERROR_FILE_TOO_LARGE:
                newState = UpdateEvent.BRIRATEC_ERROR_FILE_TOO_LARGE;
                break;
            default:
                newState = UpdateEvent.BRIRATEC_ERROR;
                break;
        }
        // The percent is reset before the event goes out, so a listener reading getUpdatePercent
        // on INITIAL_FORMAT or an error sees 0, not the last update's figure.
        synchronized (this) {
            updatePercent = 0;
        }
        changeState(newState);
    }

    /**
     * @param progress percent of the transfer done
     */
    public void onUpdateProgress(double progress) {
        synchronized (this) {
            // The cast cuts toward zero, so 99.6 reads as 99.
            updatePercent = (int) progress;
        }
        // Only the first progress call sends TRANSFERRING; later ones leave the stage unchanged
        // and send nothing, so the listener reads the new percent through getUpdatePercent.
        changeState(UpdateEvent.TRANSFERRING);
    }

    /**
     * The file is on the device, which now restarts to install it.
     */
    public void onOtaCompleted() {
        synchronized (this) {
            updatePercent = 100;
        }
        changeState(UpdateEvent.FINISHING);
    }

    /**
     * A search for updates has ended. Unless an update is running, the last one (finished or
     * failed) is over and the state goes back to NOT_UPDATING.
     */
    public void setHasUpdate(boolean hasUpdate) {
        Log.d(TAG, "has update: " + hasUpdate);
        UpdateEvent current = getState();
        // FINISHING is not in this list, so a finished update goes back to NOT_UPDATING here.
        if (current != UpdateEvent.INITIAL_FORMAT && current != UpdateEvent.TRANSFERRING
                && current != UpdateEvent.RESTARTING) {
            changeState(UpdateEvent.NOT_UPDATING);
        }
    }

    public void onConnecting() {
        sendEvent(UpdateEvent.CONNECTING);
    }

    public void onConnected() {
        sendEvent(UpdateEvent.CONNECTED);
    }

    /**
     * A transfer cut off by a disconnection starts again once the device is back.
     */
    public void onDisconnected() {
        synchronized (this) {
            // Set directly rather than through changeState, so no RESTARTING event goes out; the
            // listener hears only DISCONNECTED.
            if (state == UpdateEvent.TRANSFERRING) {
                state = UpdateEvent.RESTARTING;
            }
        }
        sendEvent(UpdateEvent.DISCONNECTED);
    }

    public void onConnectionFailed(String errorMessage) {
        Log.w(TAG, "connection failed: " + errorMessage);
        sendEvent(UpdateEvent.BLE_PROBLEMS);
    }

    /**
     * The listener hears only real changes of stage.
     */
    private void changeState(UpdateEvent newState) {
        // The stage is compared and set under the lock, and the listener is called after it is
        // released, so no lock is held while listener code runs.
        synchronized (this) {
            if (state == newState) {
                return;
            }
            state = newState;
        }
        sendEvent(newState);
    }

    private void sendEvent(UpdateEvent event) {
        UpdateListener l;
        synchronized (this) {
            // Copied under the lock so a setListener from another thread cannot swap it between
            // the null check and the call.
            l = listener;
        }
        if (l != null) {
            l.receiveEvent(event);
        }
    }
}
