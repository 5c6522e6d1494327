package com.rest;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.rootUrl.RootUrlConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Performs the HTTP request an intent describes (built by {@link #buildGetIntent} or
 * {@link #buildPostIntent}) on the IntentService worker thread, one request at a time, and sends
 * the HTTP status code with the response body to the intent's ResultReceiver. The result bundle
 * holds the body under its {@link ContentType}'s key and the request intent under
 * "originalIntent", so a receiver can send the same request again. A request that gets no HTTP
 * answer at all (no connection, bad URL) reports status 0.
 */
public abstract class BaseRestService extends IntentService {

    /**
     * System property that points the fixed server addresses (the origin of
     * RootUrlConstants.PLIST_URL and BuildConfig.GAE_DEFAULT_SERVER) at another server, given as
     * its base URL, e.g. "http://127.0.0.1:8080". Read only in {@link #resolveUrl(String)}.
     */
    public static final String SERVER_PROPERTY = "briratec.server";

    /**
     * These are the intent extra keys written by buildIntent and moveBodyIntoFile and read in
     * onHandleIntent and subclasses.
     */
    static final String EXTRA_METHOD = "method";
    static final String EXTRA_URL = "serviceUrl";
    static final String EXTRA_RECEIVER = "resultReceiver";
    static final String EXTRA_HEADERS = "headerValues";
    static final String EXTRA_BODY = "requestBody";
    static final String EXTRA_BODY_BYTES = "requestBodyBytes";
    static final String EXTRA_BODY_FILE = "requestBodyFile";
    static final String EXTRA_REQUEST_CONTENT_TYPE = "requestBodyContentType";
    static final String EXTRA_RESPONSE_CONTENT_TYPE = "responseContentType";
    static final String RESULT_ORIGINAL_INTENT = "originalIntent";

    /**
     * The connection gets 30 s to connect and 60 s per read. A timeout is an IOException and
     * reports status 0.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * How a request or response body is carried: its bundle key and its HTTP content type.
     */
    public enum ContentType {
        /**
         * The MIME type is only sent as the request Content-Type. A response is decoded by the
         * type the caller chose, whatever the server declares.
         */
        STRING("string", "application/json; charset=utf-8") {
            @Override
            public void addToBundle(Bundle bundle, Object value) {
                bundle.putString(getKey(), (String) value);
            }

            @Override
            Object fromBytes(byte[] bytes) {
                // Decoded as UTF-8 regardless of any charset the server names.
                return new String(bytes, StandardCharsets.UTF_8);
            }
        },
        BYTE_ARRAY("byte_array", "application/octet-stream") {
            @Override
            public void addToBundle(Bundle bundle, Object value) {
                bundle.putByteArray(getKey(), (byte[]) value);
            }

            @Override
            Object fromBytes(byte[] bytes) {
                return bytes;
            }
        };

        private final String key;
        private final String mimeType;

        ContentType(String key, String mimeType) {
            this.key = key;
            this.mimeType = mimeType;
        }

        String getKey() {
            return key;
        }

        /**
         * Puts a body of this type (a String for STRING, a byte[] for BYTE_ARRAY) into a result
         * bundle.
         */
        public abstract void addToBundle(Bundle bundle, Object value);

        abstract Object fromBytes(byte[] bytes);
    }

    public BaseRestService(String name) {
        super(name);
    }

    /**
     * Null when the response was carried as BYTE_ARRAY, except after a failed request, whose error
     * text is always stored as a string.
     */
    public static String getResponseStringFromBundle(Bundle bundle) {
        return bundle.getString(ContentType.STRING.getKey());
    }

    public static byte[] getResponseByteArrayFromBundle(Bundle bundle) {
        return bundle.getByteArray(ContentType.BYTE_ARRAY.getKey());
    }

    public static Intent buildGetIntent(IntentParams params) {
        return buildIntent(params, "GET");
    }

    public static Intent buildPostIntent(IntentParams params) {
        return buildIntent(params, "POST");
    }

    private static Intent buildIntent(IntentParams params, String method) {
        Intent intent = new Intent(params.getContext(), params.getCls());
        intent.putExtra(EXTRA_METHOD, method);
        intent.putExtra(EXTRA_URL, params.getUrl());
        intent.putExtra(EXTRA_RECEIVER, params.getReceiver());
        intent.putExtra(EXTRA_HEADERS, params.getHeaderValues());
        intent.putExtra(EXTRA_REQUEST_CONTENT_TYPE, params.getRequestBodyContentType().name());
        intent.putExtra(EXTRA_RESPONSE_CONTENT_TYPE, params.getResponseContentType().name());
        // The Builder only allows a String or a byte[]. With no payload, no body extra is set and
        // a POST sends an empty body.
        Object payload = params.getPayload();
        if (payload instanceof byte[]) {
            intent.putExtra(EXTRA_BODY_BYTES, (byte[]) payload);
        } else if (payload != null) {
            intent.putExtra(EXTRA_BODY, (String) payload);
        }
        return intent;
    }

    /**
     * Moves the request body out of the intent into a private file of that name, so a large body
     * does not travel inside the intent; the service reads the body back from the file.
     */
    public static Intent moveBodyIntoFile(Context context, Intent intent, String fileName) {
        // The byte body takes precedence over the string one, as in readRequestBody. With neither,
        // an empty file is written.
        byte[] body = intent.getByteArrayExtra(EXTRA_BODY_BYTES);
        if (body == null) {
            String bodyString = intent.getStringExtra(EXTRA_BODY);
            body = bodyString == null ? new byte[0] : bodyString.getBytes(StandardCharsets.UTF_8);
        }
        try {
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(body);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The body stays in the intent when it cannot be written out.
            Log.e("BaseRestService", "could not move request body into " + fileName, e);
            return intent;
        }
        // The extras are removed only after the write succeeded, so the body is always in either
        // the intent or the file.
        intent.removeExtra(EXTRA_BODY_BYTES);
        intent.removeExtra(EXTRA_BODY);
        intent.putExtra(EXTRA_BODY_FILE, context.getFileStreamPath(fileName).getAbsolutePath());
        return intent;
    }

    /**
     * Lets a subclass add its own request headers.
     */
    protected void addRequestHeaders(HttpURLConnection connection, Intent intent) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        String method = intent.getStringExtra(EXTRA_METHOD);
        String url = intent.getStringExtra(EXTRA_URL);
        // Intents not built by buildIntent lack these names, and valueOf then throws
        // NullPointerException.
        ContentType requestType = ContentType.valueOf(intent.getStringExtra(EXTRA_REQUEST_CONTENT_TYPE));
        ContentType responseType = ContentType.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CONTENT_TYPE));

        Bundle result = new Bundle();
        // Stored before the request so that failure results carry it too.
        result.putParcelable(RESULT_ORIGINAL_INTENT, intent);
        int resultCode;
        HttpURLConnection connection = null;
        try {
            url = resolveUrl(url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            ContentValues headerValues = intent.getParcelableExtra(EXTRA_HEADERS);
            if (headerValues != null) {
                for (String name : headerValues.keySet()) {
                    connection.setRequestProperty(name, headerValues.getAsString(name));
                }
            }
            // Called after the intent's headers, so a subclass header replaces one of the same
            // name. The Content-Type set below overrides both.
            addRequestHeaders(connection, intent);
            if ("POST".equals(method)) {
                byte[] body = readRequestBody(intent);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", requestType.mimeType);
                // Sends a Content-Length of body.length and streams the body instead of buffering
                // it. This must come before getOutputStream.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            resultCode = connection.getResponseCode();
            // Bodies of 400 and up come from the error stream. That stream may be null, which
            // gives an empty body.
            InputStream in = resultCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] responseBody = in == null ? new byte[0] : readAll(in);
            responseType.addToBundle(result, responseType.fromBytes(responseBody));
        } catch (IOException e) {
            Log.e("BaseRestService", method + " " + url + " failed", e);
            // 0 marks a request that got no HTTP answer. The exception text goes under the STRING
            // key even when a byte array was asked for.
            resultCode = 0;
            ContentType.STRING.addToBundle(result, e.toString());
        } finally {
            if (connection != null) {
                // Runs on success and on failure. connection is null only if the failure came
                // before openConnection returned.
                connection.disconnect();
            }
        }
        // Requires a receiver in the intent.
        receiver.send(resultCode, result);
    }

    private static byte[] readRequestBody(Intent intent) throws IOException {
        // Same precedence as moveBodyIntoFile: the file, then bytes, then the string, then an
        // empty body.
        String file = intent.getStringExtra(EXTRA_BODY_FILE);
        if (file != null) {
            return readAll(new FileInputStream(file));
        }
        byte[] bytes = intent.getByteArrayExtra(EXTRA_BODY_BYTES);
        if (bytes != null) {
            return bytes;
        }
        String body = intent.getStringExtra(EXTRA_BODY);
        return body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream it was given, also on failure.
            in.close();
        }
    }

    /**
     * The one place the {@link #SERVER_PROPERTY} setting is read: when it is set, a URL on one of
     * the fixed servers is sent to that base URL instead, keeping its path and query.
     */
    static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // A key missing from the URL map gives a null URL, which fails like any bad URL.
        if (server == null || url == null) {
            return url;
        }
        URI plist = URI.create(RootUrlConstants.PLIST_URL);
        // The raw authority keeps any port and user info, so only URLs on exactly that origin
        // match.
        String plistOrigin = plist.getScheme() + "://" + plist.getRawAuthority();
        for (String fixed : new String[]{plistOrigin, BuildConfig.GAE_DEFAULT_SERVER}) {
            // The origin must be followed by the end of the URL, '/', '?' or '#'. An origin that
            // is only a prefix of a longer host or port is left unchanged. With the property set
            // to S, origin + "/a?b" becomes S + "/a?b".
            if (url.startsWith(fixed) && (url.length() == fixed.length()
                    || "/?#".indexOf(url.charAt(fixed.length())) >= 0)) {
                return server + url.substring(fixed.length());
            }
        }
        return url;
    }
}
