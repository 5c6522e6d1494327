package com.briratec.app.api;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.briratec.app.model.User;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.BriratecCumulativeActivityData;

/**
 * a class containing a single static method to offload cumulative data;
 * it currently reports success without sending anything
 *
 */
// TODO: Implement
public class CumulativeDataOffloader {
	/**
	 * Reports success at once without sending anything, so callers treat the data as offloaded.
	 */
	public static void offloadCumulativeData(Context context, BriratecCumulativeActivityData[] cumulativeData, DeviceInfo activeDeviceInfo, User user, ResultReceiver resultReceiver){
		// resultReceiver must not be null.
		resultReceiver.send(200, new Bundle());
	}
}
