/*
 * Asks the server whether a newer firmware package exists for the user's tracked device and, if
 * so, downloads and saves it. updateFirmwareFile reads the device's current firmware, font and
 * cypress versions and builds a GET request to the OTA download URL with those versions and the
 * user's credentials. It starts the REST service, and the reply arrives on a result receiver. A
 * 200 reply carries the file as base64 in a binary field, which is decoded and written through
 * FileManager; onFirmwareUpdateReady fires once writing finishes. A 204 reply or any other code
 * reports that no update was found.
 */
package com.briratec.app.firmware;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.manager.FileManager;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.LocationUtil;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateUtil {

    private static final String TAG = "FirmwareUpdateUtil";
    /**
     * Fixed flag, exposed through isArchive.
     */
    private static final boolean IS_ARCHIVE = true;

    /**
     * Needs a tracked peripheral for the user's device id and a non-null FileManager; otherwise it
     * only logs an exception to Crashlytics and never calls the listener. Each result code calls
     * onFirmwareSearchComplete with nameId, passing true only for 200.
     */
    public static void updateFirmwareFile( final Context context, final FirmwareUpdateListener firmwareUpdateListener, final User user, final String fileName, final int nameId, final PeripheralManager peripheralManager ) {
        Log.d(TAG, "Checking if new firmware update file available");

        Peripheral p = peripheralManager.getPeripheral(user.getPebbleId());

        // Tracking is checked by the peripheral's name, and only tracked devices are queried.
        if (peripheralManager.isTracked(p.getName())) {
            final String version = peripheralManager.getFirmwareVersion(p);
            final String fontVer = peripheralManager.getFontVersion(p);
            final String cypressVer = peripheralManager.getCypressVersion(p);

            final FileManager fileManager = FileManager.getInstance(context);

            if (fileManager != null) {
                ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {

                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {
                        Log.d(TAG, "resultCode: " + resultCode);
                        switch (resultCode) {
                            // Success is reported before the download is decoded or saved. A later
                            // write error then calls onFirmwareSearchComplete again with false for
                            // the same nameId.
                            case HttpStatus.SC_OK:
                                //200
                                firmwareUpdateListener.onFirmwareSearchComplete(true, nameId);

                                FileManager.ProgressListener progressListener = new FileManager.ProgressListener() {

                                    @Override
                                    public void onProgress(int status) {
                                        // Other progress values are ignored; only PROGRESS_DONE
                                        // marks the file as new and announces it ready.
                                        if ( status == FileManager.PROGRESS_DONE ) {
                                            fileManager.setHasNewFile(fileName);

                                            firmwareUpdateListener.onFirmwareUpdateReady(fileName, nameId);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode) {
                                        Log.e(TAG, "Error saving firmware update file");
                                        firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
                                    }
                                };

                                try {
                                    JSONObject responseJSON = new JSONObject(StriivRestService.getResponseStringFromBundle(resultData));
                                    byte[] newFile = getByteArrayFromJSON(responseJSON);

                                    // A missing binary field yields null, in which case nothing is
                                    // written and no callback follows the success report.
                                    if (newFile != null) {
                                        fileManager.overWriteToFile(newFile, progressListener, fileName);
                                    }
                                } catch (JSONException e) {
                                    Crashlytics.getInstance().core.logException(e);
                                }

                                break;
                            case HttpStatus.SC_NO_CONTENT:
                                //204
                                Log.d(TAG, "No new firmware updates available");
                                firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
                                // Records that this file name has no pending update.
                                fileManager.setDoesntHaveNewFile(fileName);
                                break;
                            default:
                                firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
                                Log.e(TAG, "error in downloading update code:" + resultCode);
                                break;
                        }
                    }
                };

                List<BasicNameValuePair> urlParams = new ArrayList<BasicNameValuePair>();
                urlParams.add(new BasicNameValuePair("device_serial", user.getPebbleId()));
                // The MCU version is added even when null, whereas the font and cypress versions
                // below are added only when present.
                urlParams.add(new BasicNameValuePair("current_mcu_version", version));

                List<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
                queryParams.add(new BasicNameValuePair("locale", LocationUtil.getLocale(context)));
                if (null != fontVer) {
                    queryParams.add(new BasicNameValuePair("current_fonts_version", fontVer));
                }
                if (null != cypressVer){
                    queryParams.add(new BasicNameValuePair("current_cypress_version", cypressVer));
                }

                Log.d(TAG, "url: " + RootUrl.getInstance().getUrlFromMap("get_download_OTA"));
                IntentParams intentParams = new IntentParams.Builder(context, RootUrl.getInstance().getUrlFromMap("get_download_OTA"), resultReceiver)
                    .cls(StriivRestService.class)
                    .build();
                intentParams.appendParamsToUrl(urlParams, queryParams);

                Intent firmwareUpdateRequest = StriivRestService.buildGetIntent(intentParams);
                // Attaches the user's id, expiry and access token; the returned intent replaces
                // the one built above.
                firmwareUpdateRequest = StriivRestService.addUserFields(firmwareUpdateRequest, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

                // The REST service runs the request, and the answer comes back through
                // resultReceiver on the Handler created above, which is bound to the calling
                // thread's looper.
                context.startService(firmwareUpdateRequest);
            } else {
                Crashlytics.getInstance().core.logException(new BriratecUnexpectedCodePathException("FileManager is null (which means the context is null.)"));
            }
        }
        else {
            Crashlytics.getInstance().core.logException(new BriratecUnexpectedCodePathException("No Peripheral found for PebbleId: " + user.getPebbleId()));
        }
    }

    /**
     * Decodes the base64 binary field with commons-codec. It returns null and logs to Crashlytics
     * when the field is absent.
     */
    private static byte[] getByteArrayFromJSON(JSONObject responseJSON) {
        byte[] binary = null;
        try {
            String newFile = responseJSON.getString("binary");
            binary = Base64.decodeBase64(newFile);
        } catch (JSONException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        return binary;
    }

    public static boolean isArchive() {
        return IS_ARCHIVE;
    }
}
