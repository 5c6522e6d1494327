package com.briratec.app.offload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.model.User;
import com.briratec.app.util.SharedPreferencesUtil;

import org.json.JSONObject;

/**
 * Decides when the device's files (all but the whitelisted ones) are offloaded and posts them to
 * the server. Events that leave new files on the device (connecting, a new day, waking up) mark an offload as needed;
 * while the loop runs it starts one at each check, never a second before the device reports the
 * running one done.
 */
public class FileOffloader {

    private static final String TAG = "FileOffloader";

    /**
     * Time between two checks of the loop.
     */
    static final long OFFLOAD_CHECK_INTERVAL = 60 * 1000;

    public interface FileOffloadListener {
        /**
         * Starts downloading the files that are not on the whitelist from the device.
         */
        void beginOffload();

        /**
         * Receives the whitelist, or null when it could not be had.
         */
        void setWhiteList(String[] whitelist);
    }

    private static FileOffloader instance;

    /**
     * Checks, and so every beginOffload call, run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileOffloadListener listener;

    private boolean needsOffload = false;
    private boolean offloading = false;
    private boolean looping = false;
    private boolean blockingOta = false;

    private final Runnable offloadCheck = new Runnable() {
        @Override
        public void run() {
            checkOffload();
            // Each check posts the next one, so the loop runs until endOffloadLoop removes the
            // posted check.
            handler.postDelayed(this, OFFLOAD_CHECK_INTERVAL);
        }
    };

    private FileOffloader() {
    }

    /**
     * A context that is a FileOffloadListener (the background service) becomes the listener that
     * the loop starts offloads with.
     */
    public static synchronized FileOffloader getInstance(Context context) {
        if (instance == null) {
            instance = new FileOffloader();
        }
        // Any other context leaves the previous listener in place. The most recent listener
        // context wins.
        if (context instanceof FileOffloadListener) {
            instance.listener = (FileOffloadListener) context;
        }
        return instance;
    }

    public synchronized void setNeedsOffload() {
        needsOffload = true;
    }

    /**
     * Starts checking every OFFLOAD_CHECK_INTERVAL; the first check comes after one interval.
     * Calling it while the loop runs changes nothing.
     */
    public synchronized void beginOffloadLoop() {
        if (!looping) {
            looping = true;
            handler.postDelayed(offloadCheck, OFFLOAD_CHECK_INTERVAL);
        }
    }

    public synchronized void endOffloadLoop() {
        looping = false;
        // This is cleared so a restarted loop is not held back by an offload the device never
        // reported done. needsOffload is kept, so a pending offload still runs.
        offloading = false;
        handler.removeCallbacks(offloadCheck);
    }

    /**
     * The device has finished its current operation, so a new offload may start.
     */
    public synchronized void markOffloadComplete() {
        offloading = false;
    }

    private void checkOffload() {
        FileOffloadListener l;
        synchronized (this) {
            // In each of these cases needsOffload stays set, so a later check starts the offload.
            if (!needsOffload || offloading || listener == null) {
                return;
            }
            // This is cleared before starting, so a setNeedsOffload during this offload asks for
            // one more afterwards.
            needsOffload = false;
            offloading = true;
            l = listener;
        }
        Log.i(TAG, "beginning offload");
        // The listener is called outside the lock, so other threads calling in are not held up
        // while it starts the offload.
        l.beginOffload();
    }

    /**
     * Set while a firmware update waits for the device to be emptied by an offload.
     */
    public synchronized boolean isBlockingOta() {
        return blockingOta;
    }

    public synchronized void setBlockingOta(boolean blockingOta) {
        this.blockingOta = blockingOta;
    }

    /**
     * Posts the files (already put into jsonObject) to url, as the signed-in user.
     */
    public void offload(Context context, JSONObject jsonObject, String url, ResultReceiver resultReceiver) {
        IntentParams intentParams = new IntentParams.Builder(context, url, resultReceiver)
                .cls(StriivRestService.class)
                .payload(jsonObject.toString())
                .build();

        Intent intent = StriivRestService.buildPostIntent(intentParams);
        User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        // Without a stored user, the files are posted without user fields.
        if (user != null) {
            intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
        }

        // This returns at once, and the outcome arrives at resultReceiver.
        context.startService(intent);
    }
}
