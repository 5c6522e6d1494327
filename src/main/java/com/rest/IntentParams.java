/*
 * Holds everything one REST request needs. Builder collects the values and defaults, and the
 * package-private getters hand them to BaseRestService when it builds the intent. The URL is the
 * only field that can change after build: appendParamsToUrl rewrites it in place. So it has to run
 * before buildGetIntent or buildPostIntent reads getUrl, which is the order GaeApi uses. The
 * header ContentValues and the payload are held by reference, so the Builder and every
 * IntentParams it builds share the same objects.
 */
package com.rest;

import android.content.ContentValues;
import android.content.Context;
import android.os.ResultReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Everything one REST request needs: the service class that runs it, the URL, the receiver that
 * gets the answer, header values, the body and how the body and the answer are carried.
 * Built with {@link Builder}, then turned into an Intent by BaseRestService.buildGetIntent or
 * buildPostIntent.
 */
public class IntentParams {

    private final Context context;
    /**
     * Not final because appendParamsToUrl replaces it. Each call appends to whatever the URL
     * already is, so a second call adds the parameters again.
     */
    private String url;
    private final ResultReceiver receiver;
    private final Class<? extends BaseRestService> cls;
    private final ContentValues headerValues;
    private final Object payload;
    private final BaseRestService.ContentType requestBodyContentType;
    private final BaseRestService.ContentType responseContentType;

    /**
     * Copies references only, so changes made later to the ContentValues given to headervalues
     * also show up in this request's headers.
     */
    private IntentParams(Builder builder) {
        context = builder.context;
        url = builder.url;
        receiver = builder.receiver;
        cls = builder.cls;
        headerValues = builder.headerValues;
        payload = builder.payload;
        requestBodyContentType = builder.requestBodyContentType;
        responseContentType = builder.responseContentType;
    }

    /**
     * Adds parameters to the URL: the values of urlParams as path segments, in order, then
     * queryParams as the query string (after any query the URL already has). Both are URL-encoded
     * as UTF-8; either list may be null.
     */
    public void appendParamsToUrl(List<? extends NameValuePair> urlParams, List<? extends NameValuePair> queryParams) {
        String query = "";
        int q = url.indexOf('?');
        if (q >= 0) {
            query = url.substring(q);
            url = url.substring(0, q);
        }
        StringBuilder sb = new StringBuilder(url);
        if (urlParams != null) {
            for (NameValuePair param : urlParams) {
                if (sb.charAt(sb.length() - 1) != '/') {
                    sb.append('/');
                }
                // URLEncoder uses form encoding, which writes a space as '+'. In a path '+' is
                // literal, so it is turned into %20. A real '+' in the value was already encoded
                // as %2B, so it is left alone.
                sb.append(encode(param.getValue()).replace("+", "%20"));
            }
        }
        sb.append(query);
        if (queryParams != null) {
            // Uses '&' when the URL already had a query kept in front, otherwise '?'. Query values
            // keep the '+' for spaces, which form encoding reads as a space.
            char separator = query.isEmpty() ? '?' : '&';
            for (NameValuePair param : queryParams) {
                sb.append(separator);
                sb.append(encode(param.getName()));
                sb.append('=');
                // A null value still sends the name, as "name=" with an empty value.
                if (param.getValue() != null) {
                    sb.append(encode(param.getValue()));
                }
                separator = '&';
            }
        }
        url = sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this path is not expected to run. Wrapping
            // the exception as unchecked spares callers a try block.
            throw new IllegalStateException(e);
        }
    }

    Context getContext() {
        return context;
    }

    String getUrl() {
        return url;
    }

    ResultReceiver getReceiver() {
        return receiver;
    }

    Class<? extends BaseRestService> getCls() {
        return cls;
    }

    ContentValues getHeaderValues() {
        return headerValues;
    }

    Object getPayload() {
        return payload;
    }

    BaseRestService.ContentType getRequestBodyContentType() {
        return requestBodyContentType;
    }

    BaseRestService.ContentType getResponseContentType() {
        return responseContentType;
    }

    public static class Builder {

        private final Context context;
        private final String url;
        private final ResultReceiver receiver;
        private Class<? extends BaseRestService> cls;
        /**
         * Defaults to empty so onHandleIntent sets no headers. Passing null to headervalues
         * replaces it, and onHandleIntent skips a null set as well.
         */
        private ContentValues headerValues = new ContentValues();
        private Object payload;
        /**
         * With both types left as STRING, the body is sent as "application/json; charset=utf-8"
         * and the answer arrives in the bundle as a String.
         */
        private BaseRestService.ContentType requestBodyContentType = BaseRestService.ContentType.STRING;
        private BaseRestService.ContentType responseContentType = BaseRestService.ContentType.STRING;

        public Builder(Context context, String url, ResultReceiver receiver) {
            this.context = context;
            this.url = url;
            this.receiver = receiver;
        }

        /**
         * The service that performs the request.
         */
        public Builder cls(Class<? extends BaseRestService> cls) {
            this.cls = cls;
            return this;
        }

        /**
         * Values sent as HTTP request headers.
         */
        public Builder headervalues(ContentValues headerValues) {
            this.headerValues = headerValues;
            return this;
        }

        /**
         * The two payload overloads overwrite each other, so the last call wins. buildIntent puts
         * a byte[] under the bytes extra and a String under the string extra. The content type is
         * not derived from the payload and must be set separately.
         */
        public Builder payload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder payload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public Builder requestBodyContentType(BaseRestService.ContentType contentType) {
            this.requestBodyContentType = contentType;
            return this;
        }

        public Builder responseContentType(BaseRestService.ContentType contentType) {
            this.responseContentType = contentType;
            return this;
        }

        /**
         * Can be called more than once. Each result gets its own URL field but shares this
         * builder's header ContentValues and payload.
         */
        public IntentParams build() {
            return new IntentParams(this);
        }
    }
}
