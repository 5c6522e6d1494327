/*
 * Displays the progress and outcome of a device update inside the pairing flow. onViewCreation
 * inflates the update layout, stores the company and device string resource ids, registers this
 * view as the UpdateManager listener and then draws whatever state the manager already holds.
 * After that, each UpdateEvent passed to receiveEvent is mapped on the UI thread to header, status
 * and user texts, progress bar visibility and, for errors, the failure layout. Percentages arrive
 * through onProgressUpdated, and both update completion and the leave button hand off to the next
 * view or end pairing.
 */
package com.briratec.app.android.pairing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.ConnectionStage;

/**
 * Abstract update screen that subclasses finish by supplying getDefaultNextView. Of its three
 * listener roles, only the update-progress and UpdateManager callbacks change the screen; the
 * connection callbacks just write log lines.
 */
public abstract class UpdatingView extends PairingView implements PairingFragment.UpdateProgressListener, PairingFragment.ConnectionListener,
        UpdateManager.UpdateListener {

    private static final String TAG = "UpdatingView";

    /**
     * How long (in milliseconds) the temporary restarting message stays on the screen.
     */
    private static final int RESTARTING_MSG_TIME = 10000;

    /**
     * String resource ids read when building the text for the acer flavor, so they must be set
     * before the first receiveEvent runs.
     */
    private int companyResId;
    private int deviceResId;

    private ProgressBar progressBar;
    private TextView percentTextView;

    private TextView stateTextView;
    private TextView statusMessage;
    private TextView tempStatusMessage;
    private TextView userMessage;
    private TextView tempUserMessage;

    private TextView leaveLayoutText;

    /**
     * Explicit next view; when it is null, getNextView falls back to the subclass default.
     */
    protected PairingView mNext;

    /**
     * The current step that the UI is on.
     */
    int currentStep = 0;

    /**
     * A handler for showing temporary messages on the screen.
     */
    private final Handler mHandler = new Handler();

    private boolean firstConnection = true;

    public UpdatingView(Context context, OnPairingAction listener, int company, int deviceName, int headerImage, int headerLogo) {
        super(context, listener, company, deviceName, headerImage, headerLogo);
    }

    @Override
    protected void onViewCreation(Integer... args) {

        super.onViewCreation(args);

        addView(R.layout.updating_layout);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        ((ImageView) findViewById(R.id.header_image)).setImageResource(args[2]);
        ((ImageView) findViewById(R.id.header_logo)).setImageResource(args[3]);

        percentTextView = (TextView) findViewById(R.id.percent_text);
        stateTextView = (TextView) findViewById(R.id.state_text);
        statusMessage = (TextView) findViewById(R.id.status_message);
        tempStatusMessage = (TextView) findViewById(R.id.status_message_temp);
        userMessage = (TextView) findViewById(R.id.user_message);
        tempUserMessage = (TextView) findViewById(R.id.user_message_temp);

        View leaveLayoutButton = findViewById(R.id.leave_update_button);
        // Leaving the screen uses the same branch as onUpdateCompleted: continue to the next
        // pairing view when the user arrived from pairing, otherwise end the pairing flow.
        leaveLayoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(didComeFromPairing()) {
                    notifyNextClicked();
                } else {
                    notifyPairingFinished();
                }
            }
        });
        leaveLayoutText = (TextView) findViewById(R.id.leave_update_text);

        // Registered before the first state is drawn so that no later event from the manager is
        // missed.
        UpdateManager.getInstance().setListener(this);

        deviceResId = args[1];

        companyResId = args[0];

        // Runs last on purpose: it dispatches the manager's current state through receiveEvent,
        // and the acer branch there reads companyResId and deviceResId, which are only set on the
        // lines above.
        applyDisplayState();
    }

    /**
     * Called by the {@link com.briratec.app.manager.UpdateManager UpdateManager} when the state of the UI needs to be changed.
     *
     * @param newEvent The new state we're entering.
     */
    @Override
    public void receiveEvent(UpdateManager.UpdateEvent newEvent) {

        Log.v(TAG, "The updating view received event " + newEvent);

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // acer specific messages
                if ("acer".equals(BuildConfig.FLAVOR)) {
                    // For the acer build flavor, the event is ignored: the same two formatted
                    // messages are shown for every event, with the company and device names filled
                    // into the templates.
                    userMessage.setText(
                            String.format(
                                    getResources().getString(R.string.important_update_message),
                                    getResources().getString(companyResId),
                                    getResources().getString(deviceResId)
                            ));
                    statusMessage.setText(
                            String.format(
                                    getResources().getString(R.string.device_updating_version),
                                    getResources().getString(deviceResId)
                            ));
                } else {

                    // Read once per event. Only the CONNECTED branch uses it, to choose which
                    // stage's texts to show after a reconnect.
                    UpdateManager.UpdateEvent curState = UpdateManager.getInstance().getState();

                    if (newEvent == UpdateManager.UpdateEvent.NOT_UPDATING) {

                        stateTextView.setText(R.string.update_state_intro);
                        statusMessage.setText(R.string.update_status_message_intro);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.INITIAL_FORMAT) {

                        // formatting the device

                        stateTextView.setText(R.string.update_state_intro);
                        statusMessage.setText(R.string.update_status_message_intro);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.TRANSFERRING) {

                        // file transfer to the device

                        stateTextView.setText(R.string.update_state_transfer);
                        statusMessage.setText(R.string.update_status_message_transferring);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(false);
                        // Writes the manager's stored percent as a raw number straight away, so
                        // the field is not empty until the next onProgressUpdated call replaces it
                        // with the formatted text.
                        applyPercent(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.FINISHING) {

                        // finishing the update, the device is restarting

                        stateTextView.setText(R.string.update_state_finishing);
                        statusMessage.setText(R.string.update_status_message_restarting_device);
                        userMessage.setText(R.string.update_user_message_connecting);
                        setIndeterminate(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.RESTARTING) {

                        // we are waiting for the update to restart

                        stateTextView.setText(R.string.update_state_restart_update);
                        statusMessage.setText(R.string.update_status_message_restarting_update);
                        userMessage.setText(R.string.update_user_message_restarting_update);
                        setIndeterminate(false);

                        // Hides the normal status and user texts and shows the temporary ones for
                        // RESTARTING_MSG_TIME, after which the normal texts return.
                        setTemporaryMessage("mkboesnmbesd", RESTARTING_MSG_TIME);

                    }

                    /*
                     * CONNECTING
                     *
                     * We aren't connected to the device.
                     */
                    else if (newEvent == UpdateManager.UpdateEvent.CONNECTING) {

                        // CONNECTING and DISCONNECTED only change the status and user lines; the
                        // stage header and progress bar keep what the previous event set.
                        statusMessage.setText(R.string.update_status_message_reconnecting);
                        userMessage.setText(R.string.update_user_message_connecting);

                    }

                    /*
                     * CONNECTED
                     * The message shown depends on the state the update is currently in.
                     */
                    else if (newEvent == UpdateManager.UpdateEvent.CONNECTED) {
                        // After a reconnect during formatting or finishing, the user line is
                        // cleared because there is nothing for the user to do.
                        if(curState == UpdateManager.UpdateEvent.INITIAL_FORMAT) {

                            stateTextView.setText(R.string.update_state_format);
                            statusMessage.setText(R.string.update_status_format);
                            userMessage.setText("");


                        } else if(curState == UpdateManager.UpdateEvent.FINISHING) {

                            stateTextView.setText(R.string.update_state_finishing);
                            statusMessage.setText(R.string.update_status_finishing);
                            userMessage.setText("");

                        } else {
                            // Any other stage is redrawn by dispatching the manager's current
                            // state again, so the screen shows that stage's normal texts instead
                            // of a connection message.
                            receiveEvent(UpdateManager.getInstance().getState());
                        }

                    } else if (newEvent == UpdateManager.UpdateEvent.DISCONNECTED) {
                        statusMessage.setText(R.string.update_status_message_reconnecting);
                        userMessage.setText(R.string.update_user_message_connecting);
                    } else if (newEvent == UpdateManager.UpdateEvent.BLE_PROBLEMS) {
                        // Unlike the other error events, this one keeps the stage header, the
                        // progress layout and the leave button label unchanged.
                        statusMessage.setText(R.string.update_status_error_ble);
                        userMessage.setText(String.format(
                                getContext().getString(R.string.update_user_error_ble),
                                getContext().getString(R.string.app_name)));
                    } else if (newEvent == UpdateManager.UpdateEvent.BRIRATEC_ERROR) {

                        // generic failure

                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_error_ble);
                        userMessage.setText(String.format(
                                getContext().getString(R.string.update_user_error_ble),
                                getContext().getString(R.string.app_name)));

                        setIndeterminate(false);
                        // The failure layout hides the progress area and relabels the leave
                        // button. Every error event except BLE_PROBLEMS ends the same way.
                        setFailScreen(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.BRIRATEC_ERROR_BUSY) {

                        // The device was busy

                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_error_busy);
                        userMessage.setText(String.format(
                                getContext().getString(R.string.update_user_error_busy),
                                getContext().getString(R.string.app_name)));

                        setIndeterminate(false);
                        setFailScreen(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.BRIRATEC_ERROR_NOT_EMPTY) {

                        // The device is not empty

                        checkNetwork();

                        // The offline dialog is raised before the failure texts are set, so the
                        // user also sees the lack of network alongside the not-empty message.
                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_fail_not_empty);
                        userMessage.setText(R.string.update_user_fail_not_empty);

                        setIndeterminate(false);
                        setFailScreen(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.BRIRATEC_ERROR_LOW_POWER) {

                        // The device doesn't have enough power.

                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_fail_power);
                        userMessage.setText(R.string.update_user_fail_power);

                        setIndeterminate(false);
                        setFailScreen(true);

                    } else if (newEvent == UpdateManager.UpdateEvent.BRIRATEC_ERROR_FILE_TOO_LARGE) {

                        // The update file is too large for the device

                        stateTextView.setText(R.string.update_state_failure);
                        statusMessage.setText(R.string.update_status_fail_file);
                        userMessage.setText(R.string.update_user_fail_file);

                        setIndeterminate(false);
                        setFailScreen(true);

                    }

                }
            }
        });
    }

    @Override
    public void onProgressUpdated(double progress) {
        // The progress value is a percentage from 0 to 100. The cast to int truncates, so the bar
        // gets whole percent while the text keeps one decimal. For example, 45.67 gives 45 on the
        // bar, and 45.67 is passed to the formatter.
        int percentProgress = (int) progress;
        progressBar.setProgress(percentProgress);

        // The percent template receives the one-decimal string rather than the truncated integer,
        // so the text is more precise than the bar.
        String percentProgressString = NumberFormatterUtil.getOneDecimalPlaceString(progress);

        // Views are changed directly here without runOnUiThread, so callers must invoke this
        // method on the UI thread.
        percentTextView.setText(String.format(getContext().getString(R.string.percent), percentProgressString));
    }

    /**
     * Makes the progress bar visible when it is not indeterminate.
     * @param indeterminate True for indeterminate, false for determinate (progress bar)
     */
    private void setIndeterminate(boolean indeterminate) {
        // Only the determinate case changes anything: it makes the bar visible. Passing true
        // leaves the bar's current visibility as it is.
        if(!indeterminate) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the normal status and user texts for their temporary counterparts, then restores them
     * after lengthMs on the thread mHandler belongs to. Each call posts its own restore, so
     * overlapping calls restore at the end of the earliest delay.
     */
    private void setTemporaryMessage(String message, int lengthMs) {
        statusMessage.setVisibility(View.GONE);
        tempStatusMessage.setVisibility(View.VISIBLE);
        userMessage.setVisibility(View.GONE);
        tempUserMessage.setVisibility(View.VISIBLE);
        // The no-argument Handler is bound to the looper of the thread that built this view, so
        // the restore runs there.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                statusMessage.setVisibility(View.VISIBLE);
                tempStatusMessage.setVisibility(View.GONE);
                userMessage.setVisibility(View.VISIBLE);
                tempUserMessage.setVisibility(View.GONE);
            }
        }, lengthMs);
    }

    private void setFailScreen(boolean failed) {

        // Once progress_layout is hidden, nothing in this class shows it again; the false branch
        // only puts back the background label on the leave button.
        if (failed) {
            leaveLayoutText.setText(R.string.update_button_failed);
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            leaveLayoutText.setText(R.string.update_button_background);
        }
    }

    private void applyStage() {
        receiveEvent(UpdateManager.getInstance().getState());
    }

    /**
     * Applies the current state by setting various UI values.
     */
    private void applyDisplayState() {
        receiveEvent(UpdateManager.getInstance().getState());
    }

    private void applyPercent(boolean show) {
        if(show) {
            // String.valueOf shows the stored value without the percent template used by
            // onProgressUpdated.
            percentTextView.setText(String.valueOf(UpdateManager.getInstance().getUpdatePercent()));
        } else {
            percentTextView.setText("");
        }
    }

    @Override
    public void onUpdateCompleted() {
        // Uses the same choice as the leave button: go on through pairing, or finish when the
        // update was opened outside pairing.
        if (getListener().didComeFromPairing()) {
            notifyNextClicked();
        } else {
            notifyPairingFinished();
        }
    }

    @Override
    public void onUpdateStartedResult(PeripheralManager.BriratecErrorCode code) {

    }

    @Override
    public PairingView getBackView() {
        // This view supplies no back target (null).
        return null;
    }

    @Override
    public PairingView getNextView() {
        // Example: if mNext was never assigned, each call returns whatever the subclass's
        // getDefaultNextView returns.
        return mNext == null ? getDefaultNextView() : mNext;
    }

    /*
     * To be implemented by subclasses
     */
    public abstract PairingView getDefaultNextView();

    @Override
    public void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    public void onConnectionFailed(ConnectionStage connectionStage) {
        Log.i(TAG, "onConnectionFailed");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "onDisconnected");
    }

    /**
     * Shows an offline warning dialog if no network connection is available.
     */
    private void checkNetwork() {
        // When no network is available, a warning-mode info dialog with the offline message is
        // shown. When a network is present, this method does nothing.
        if(!NetworkUtil.isNetworkAvailable(getContext())) {
            BriratecInfoDialog errorDialog = new BriratecInfoDialog(getContext());
            errorDialog.setWarningMode();
            errorDialog.setMessage(R.string.error_offline);
            errorDialog.show();
        }
    }
}
