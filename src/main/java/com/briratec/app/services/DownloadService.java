package com.briratec.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads a file into the app's private files, one request at a time. The stored ETag of the
 * last download goes with the request, so an unchanged file is not sent again (answer 304, file
 * kept). The receiver gets the HTTP code, or 404 for a malformed URL, 503 for a timeout and 520
 * for any other I/O failure; after a 200 the bundle holds the new "ETag" and its "ETagType".
 */
public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";

    static final String EXTRA_URL = "url";
    static final String EXTRA_RECEIVER = "receiver";
    static final String EXTRA_ETAG = "etag";
    static final String EXTRA_FILE_NAME = "fileName";
    static final String EXTRA_ETAG_TYPE = "etagType";

    /**
     * This applies separately to connecting and to each read, not to the whole download.
     */
    private static final int TIMEOUT_MS = 30000;

    public DownloadService() {
        // IntentService runs intents one at a time on a worker thread, so downloads never overlap.
        super(TAG);
    }

    /**
     * @param etag     the ETag of the copy kept, or null
     * @param fileName the private file the download is saved as
     * @param etagType the name the new ETag is stored under
     */
    public static Intent buildGetIntent(Context context, Class<? extends DownloadService> cls, String url,
                                        ResultReceiver receiver, String etag, String fileName, String etagType) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_ETAG, etag);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_ETAG_TYPE, etagType);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        // fileName must be set, because a null name throws before any result is sent.
        File file = new File(getFilesDir(), fileName);
        String etag = intent.getStringExtra(EXTRA_ETAG);
        Bundle result = new Bundle();
        int resultCode;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_URL)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Without the file, a 304 would leave nothing to show, so the whole file is asked for.
            if (etag != null && file.exists()) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            // A 304 leaves the kept file untouched and the bundle empty.
            resultCode = connection.getResponseCode();
            if (resultCode == 200) {
                save(connection.getInputStream(), file);
                // A response without an ETag header stores null.
                result.putString("ETag", connection.getHeaderField("ETag"));
                result.putString("ETagType", intent.getStringExtra(EXTRA_ETAG_TYPE));
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "malformed url", e);
            // No request was made in this case, and 404 just reports the bad URL.
            resultCode = 404;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "timed out", e);
            resultCode = 503;
        } catch (IOException e) {
            Log.w(TAG, "download failed", e);
            resultCode = 520;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This runs after the connection is closed, and the same bundle holds the ETag only after
        // a 200.
        receiver.send(resultCode, result);
    }

    /**
     * Writes beside the file first, so a failed download never leaves half a file in its place.
     */
    private static void save(InputStream in, File file) throws IOException {
        // The partial file sits beside the target, for example "a.bin.part" for "a.bin", so the
        // rename stays in one directory. A leftover from an earlier failure is overwritten.
        File partial = new File(file.getPath() + ".part");
        OutputStream out = new FileOutputStream(partial);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed on failure too. The output is closed before the rename so
            // every byte is written.
            out.close();
            in.close();
        }
        // On success the rename replaces the old copy in one step. A false return becomes an
        // IOException, reported as 520, and the old file stays.
        if (!partial.renameTo(file)) {
            throw new IOException("could not replace " + file);
        }
    }
}
