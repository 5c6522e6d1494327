package com.briratec.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the firmware update files in the app's files directory, where the device SDK reads them,
 * and remembers per file whether it holds an update that has not been installed yet.
 */
public class FileManager {

    private static final String TAG = "FileManager";

    private static final String PREFS_NAME = "file_manager";
    private static final String HAS_NEW_FILE_PREFIX = "has_new_file_";
    private static final String CURRENT_OTA_FILE = "current_ota_file";

    /**
     * onProgress gets this status once the whole file is written.
     */
    public static final int PROGRESS_DONE = -1;
    /**
     * The only error code onError receives from this class.
     */
    public static final int ERROR_WRITE_FAILED = 1;

    /**
     * Bytes written per step between progress reports.
     */
    private static final int CHUNK_SIZE = 4096;

    private final Context context;
    private final SharedPreferences prefs;

    public interface ProgressListener {
        /**
         * @param status percent of the file written so far, or PROGRESS_DONE when finished
         */
        void onProgress(int status);

        void onError(int errorCode);
    }

    private FileManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps these flags readable by this app only.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when there is no context to reach the files directory with. All state lives in
     * the files and preferences, so every instance sees the same.
     */
    public static FileManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        // Holds the application context, so a kept instance does not keep an activity alive.
        return new FileManager(context.getApplicationContext());
    }

    private File getFile(String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    public boolean fileExists(String fileName) {
        return getFile(fileName).exists();
    }

    /**
     * A file only counts as a new update while it is still on disk.
     */
    public boolean hasNewFile(String fileName) {
        // Flags are keyed per file name, so each update file is tracked on its own.
        return prefs.getBoolean(HAS_NEW_FILE_PREFIX + fileName, false) && fileExists(fileName);
    }

    public void setHasNewFile(String fileName) {
        // commit writes synchronously, so the flag is stored before this returns.
        prefs.edit().putBoolean(HAS_NEW_FILE_PREFIX + fileName, true).commit();
    }

    public void setDoesntHaveNewFile(String fileName) {
        prefs.edit().putBoolean(HAS_NEW_FILE_PREFIX + fileName, false).commit();
    }

    /**
     * Replaces the file's contents with data, reporting the percent written after each chunk and
     * PROGRESS_DONE at the end. The file stops counting as a new update while it is rewritten; the
     * listener marks it again once it is complete.
     */
    public void overWriteToFile(byte[] data, ProgressListener listener, String fileName) {
        // Cleared first, so a write that fails partway leaves a partial file that is never offered
        // as an update.
        setDoesntHaveNewFile(fileName);
        FileOutputStream out = null;
        try {
            // false truncates the file, so no old bytes remain past the new end.
            out = new FileOutputStream(getFile(fileName), false);
            int written = 0;
            while (written < data.length) {
                // The last chunk may be shorter than CHUNK_SIZE.
                int length = Math.min(CHUNK_SIZE, data.length - written);
                out.write(data, written, length);
                written += length;
                // long math avoids int overflow for files over about 21 MB. A 10000-byte file
                // reports 40, 81, then 100. Empty data reports only PROGRESS_DONE.
                listener.onProgress((int) (written * 100L / data.length));
            }
            // Closed and nulled inside try, so a failing close reaches onError and finally does
            // not close twice.
            out.close();
            out = null;
            // Reported only after close succeeded.
            listener.onProgress(PROGRESS_DONE);
        } catch (IOException e) {
            Log.e(TAG, "could not write " + fileName, e);
            listener.onError(ERROR_WRITE_FAILED);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "could not close " + fileName, e);
                }
            }
        }
    }

    public void deleteFile(String fileName) {
        setDoesntHaveNewFile(fileName);
        // The flag is cleared before deleting, so a file left behind is still not offered.
        getFile(fileName).delete();
    }

    /**
     * Remembers which file the device is being updated from, so setOTAFileFinished can remove it.
     */
    public void setCurrentOTAFile(String fileName) {
        prefs.edit().putString(CURRENT_OTA_FILE, fileName).commit();
    }

    /**
     * The device has installed the current update file, so it is deleted and no longer offered.
     */
    public void setOTAFileFinished() {
        String fileName = prefs.getString(CURRENT_OTA_FILE, null);
        if (fileName != null) {
            deleteFile(fileName);
            // Removed only when a name was stored, so a second call does nothing.
            prefs.edit().remove(CURRENT_OTA_FILE).commit();
        }
    }
}
