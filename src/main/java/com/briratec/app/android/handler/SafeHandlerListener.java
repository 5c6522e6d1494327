package com.briratec.app.android.handler;

import android.os.Message;

/**
 * Receives the messages of a SafeHandler.
 */
public interface SafeHandlerListener {
    /**
     * Runs on the main thread, and only while the listener is still reachable.
     */
    void handleMessage(Message msg);
}
