package com.briratec.app.android.receivers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.briratec.app.util.SharedPreferencesUtil;

/**
 * The result receiver for handling all responses from the StriivRestService
 *
 */
public abstract class DownloadResultReceiver extends ResultReceiver {

	/**
	 * Shared by every request type; the "user" preferences file is where the ETag is stored.
	 */
	private final static String TAG = "DownloadResultReceiver";

	private final Context context;
	
	/**
	 * 
	 * @param handler
	 * 		The handler on which the method will be called is the same thread which was used to construct the handler. If the UI Thread then the UI
	 * 		elements will be updated on the UI Thread
	 * @param context
	 */
	public DownloadResultReceiver(Handler handler, Context context){
		super(handler);
		this.context = context;
	}
	
	@Override
	public final void onReceiveResult(int resultCode, Bundle resultData) {
		
		// With no context nothing is cached and the subclass callback is skipped too, so a
		// receiver built with a null context never reports any result.
		if(context == null){
			return;
		}

		switch (resultCode) {
			// Only a 200 stores the ETag; other codes pass straight to the subclass without
			// touching the cached value.
			case 200:
				// The sender must put "ETag" and "ETagType" in the bundle for a 200, since
				// resultData is dereferenced without a null check.
				String etag = resultData.getString("ETag");
				String etagType  = resultData.getString("ETagType");
				Log.d(TAG, "ETag in response = " + etag);
				SharedPreferences mPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				SharedPreferencesUtil.setEtag(mPrefs, etag, etagType);
				break;
		}

		// Called after the ETag is saved, so a subclass reading preferences here sees the new
		// value.
		onReceiveValidResult(resultCode, resultData);
	}

	public abstract void onReceiveValidResult(int resultCode, Bundle resultData);
}
