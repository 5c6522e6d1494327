package com.briratec.app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;

import org.json.JSONException;

/**
 * posts the sent status of notification messages to the server
 *
 */
public class NotificationStatusSubmitter {

	private static final String TAG = "Notifications";

	/**
	 * marks the given message rows as sent on the server
	 * @param context
	 * @param rowIds
	 * @param user
	 */
	public static void markMessageSent(final Context context, String[] rowIds, User user) {
		// A successful result needs no handling; failures are only logged and the rows are not
		// retried.
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					case 200:
						break;
					default:
						Log.e(TAG, "failure to mark message sent, http code:" + resultCode);
						break;
				}
			}
		};

        try {
            // rowIds and user must not be null.
            Log.d(TAG, "marking message rows as sent. count:" + rowIds.length);
            APIAccessUtil.postMessageStatus(context, String.valueOf(user.getBriratecUserId()), rowIds, resultReceiver);
        } catch (JSONException e) {
            Log.e(TAG, "markMessagesSent()", e);
        }
    }
}
