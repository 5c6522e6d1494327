package com.rest;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes to the app's private files off the calling thread.
 */
public class InternalStorageUtil {

    private static final String TAG = "InternalStorageUtil";

    /**
     * One worker thread, so appends land in the order they were asked for.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Appends the text to the private file of that name, creating the file if needed.
     */
    public static void appendFileInBackground(final Context context, final String fileName, final String text) {
        // The application context outlives any Activity passed in, so a queued write holds no
        // Activity.
        final Context appContext = context.getApplicationContext();
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream out = appContext.openFileOutput(fileName, Context.MODE_APPEND);
                    try {
                        // Encoded as UTF-8 regardless of the platform default.
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // The caller has already returned, so a failed write is only logged and its
                    // text is lost.
                    Log.e(TAG, "could not append to " + fileName, e);
                }
            }
        });
    }
}
