package com.briratec.app.services;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.briratec.app.constants.IntentConstants;

/**
 * The app's notification listener, which the user grants notification access in the system
 * settings. Every notification another app posts is handed to BackgroundService as an
 * ACTION_NOTIFICATION broadcast with the app's package id and the notification's text; the
 * service sends it to the device when that app is switched on.
 */
public class BriratecNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The text may be absent, which stays null, or styled. toString keeps only the characters.
        CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        Intent intent = new Intent(IntentConstants.ACTION_NOTIFICATION);
        intent.putExtra(IntentConstants.PACKAGE_ID, sbn.getPackageName());
        intent.putExtra(IntentConstants.NOTIFICATION, text == null ? null : text.toString());
        // Every posted notification is sent, updates to the same one included. Choosing which apps
        // reach the device is left to the receiver.
        sendBroadcast(intent);
    }
}
