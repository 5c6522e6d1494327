package com.briratec.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.debug.ServerVersionActivity;

/**
 * The debug-mode test screen: today's steps as the background service reports them, the server
 * version screen, and buttons that ask the background service to act on the device.
 */
public class TestFragment extends Fragment {

    private static final String TAG = "fragment_TEST";

    /** Background service messages: format the device, flush its message log, force a day rollover. */
    private static final int MSG_FORMAT_DEVICE = 55;
    private static final int MSG_FLUSH_MESSAGE_LOGS = 57;
    private static final int MSG_FORCE_ROLLOVER = 1028;

    private Messenger service;
    private TextView currentSteps;

    /**
     * @param service the background service's messenger; null before the service is bound, when
     *                the buttons send nothing
     */
    public void setService(Messenger service) {
        this.service = service;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.test_view, container, false);
        currentSteps = (TextView) view.findViewById(R.id.currentSteps);

        view.findViewById(R.id.check_server_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ServerVersionActivity.class));
            }
        });
        setSendOnClick(view, R.id.format_device, MSG_FORMAT_DEVICE);
        setSendOnClick(view, R.id.flush_message_logs, MSG_FLUSH_MESSAGE_LOGS);
        setSendOnClick(view, R.id.resetActivity, MSG_FORCE_ROLLOVER);
        return view;
    }

    /**
     * Before onCreateView the count is dropped, not kept for later.
     */
    public void showSteps(int steps) {
        if (currentSteps != null) {
            currentSteps.setText(String.valueOf(steps));
        }
    }

    /**
     * Each button sends a message carrying only its what code; a failed send is logged, not shown
     * to the user.
     */
    private void setSendOnClick(View view, int buttonId, final int what) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) {
                    Log.w(TAG, "background service not bound, message " + what + " not sent");
                    return;
                }
                try {
                    service.send(Message.obtain(null, what));
                } catch (RemoteException e) {
                    Log.e(TAG, "could not send message " + what, e);
                }
            }
        });
    }
}
