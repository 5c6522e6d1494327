package com.briratec.app.android.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread Handler that passes each message to its listener. The listener (an activity) is held
 * only weakly, so a Messenger built on this handler and kept by a service does not keep the
 * activity alive; once the listener is gone, messages are dropped.
 */
public class SafeHandler extends Handler {

    private final WeakReference<SafeHandlerListener> listener;

    public SafeHandler(SafeHandlerListener listener) {
        // Bound to the main looper, so listener calls run on the UI thread whatever thread built
        // the handler.
        super(Looper.getMainLooper());
        this.listener = new WeakReference<SafeHandlerListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once per message; the listener may be collected between messages.
        SafeHandlerListener safeHandlerListener = listener.get();
        if (safeHandlerListener != null) {
            safeHandlerListener.handleMessage(msg);
        }
    }
}
