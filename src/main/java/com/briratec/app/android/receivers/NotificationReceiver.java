package com.briratec.app.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briratec.app.android.R;
import com.briratec.app.constants.IntentConstants;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;

import java.util.Random;

/**
 * Passes a pushed notification (local broadcast "BRIRATEC_PUSH_NOTIFICATION" with its text in the
 * "notification" extra) on to the paired device as a general notification titled with the app's
 * name. Nothing is sent before a peripheral name is set, without text, or while the device is not
 * connected.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    private final PeripheralManager peripheralManager;
    /**
     * Each notification gets a random id. Two can collide, though rarely.
     */
    private final Random notificationIds = new Random();
    /**
     * Null until setPeripheralName is called, and until then every notification is ignored.
     */
    private String peripheralName;

    public NotificationReceiver(PeripheralManager peripheralManager) {
        this.peripheralManager = peripheralManager;
    }

    public void setPeripheralName(String peripheralName) {
        this.peripheralName = peripheralName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra(IntentConstants.NOTIFICATION);
        // A notification without text, or one that arrives before a device is set, is dropped and
        // not kept for later.
        if (peripheralName == null || text == null) {
            return;
        }
        Peripheral peripheral = peripheralManager.getPeripheral(peripheralName);
        // A notification is sent only while the device is connected, so one that arrives while
        // disconnected is lost.
        if (peripheral.isConnected()) {
            Log.i(TAG, "sending push notification to device");
            // The bound keeps ids between 0 and 2147483646, so an id is never negative.
            peripheralManager.addNotification(peripheral, notificationIds.nextInt(Integer.MAX_VALUE),
                    PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, text,
                    context.getString(R.string.app_name));
        }
    }
}
