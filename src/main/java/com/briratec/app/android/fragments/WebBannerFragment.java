/*
 * Shows a tips page in a WebView, loaded from a fixed https address with the app id, the default
 * locale and, when the current user has a pebble id, the device type as query parameters. The page
 * is loaded when the activity is created and again on every onPause, with the view hidden during
 * each load. The custom client unhides it and asks the scroll listener to scroll up only if no
 * error was reported between page start and finish. Links using the redirect scheme are rewritten
 * to http or https and handed to an outside app instead of loading in the banner.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.model.User;
import com.briratec.app.util.EnabledFeaturesUtil;

import java.util.Locale;

/**
 * handle the web banner dynamic content
 */
public class WebBannerFragment extends WebViewFragment {
    private static final String TAG = "WebBannerFragment";
    /**
     * The base is the shared prefix, so REDIRECT_SCHEMA matches the plain form and
     * REDIRECT_SCHEMA_S the secure form of the redirect scheme.
     */
    private static final String REDIRECT_SCHEMA_BASE = "striivredirect";
    private static final String REDIRECT_SCHEMA = REDIRECT_SCHEMA_BASE + "://";
    private static final String REDIRECT_SCHEMA_S = REDIRECT_SCHEMA_BASE + "s://";

    private NeedsScrollListener scrollListener;
    /**
     * Set by onReceivedError and cleared at page start and after each finish; the client's
     * callbacks that touch it are synchronized on the client object.
     */
    private boolean loadingError = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // redirect links are opened in an external browser
        WebViewClient bannerClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isRedirect = false;

                if (url.startsWith(REDIRECT_SCHEMA) ||
                    url.startsWith(REDIRECT_SCHEMA_S)) {
                    isRedirect = true;
                }

                if (isRedirect) {
                    String realUrl = url.replaceFirst(REDIRECT_SCHEMA_BASE, "http");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                    startActivity(intent);
                }

                // True stops the WebView from loading the URL itself; false lets every other link
                // load inside the banner.
                return isRedirect;
            }

            @Override   
            public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public synchronized void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The view stays hidden after a failed load, so a broken page is never shown.
                if( ! loadingError) {
                    if (getWebView() != null) {
                        getWebView().setVisibility(View.VISIBLE);
                    }

                    if (scrollListener != null) {
                        scrollListener.scrollUp();
                    }
                }
                else {
                    Log.w(TAG, "error loading banner, skipping unhide");
                }

                // Cleared so the next load starts from a clean state even if no page start
                // callback comes first.
                loadingError = false;
            }

            @Override
            public synchronized void onReceivedError(WebView view, int errorCode,
                       String description, String failingUrl) {
                Log.w(TAG, "onReceivedError " + errorCode + " " + description);
                loadingError = true;
                
                super.onReceivedError(view, errorCode, description, failingUrl);
             }

             @Override
             public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
                Log.w(TAG, "onReceivedSslError " + error);
                // The default handling is kept, which cancels the load on an SSL error; the error
                // is only logged here.
                super.onReceivedSslError(view, handler, error);
            }
        };

        // The client is installed before the first load so its callbacks see that page too.
        getWebView().setWebViewClient(bannerClient);

        loadView();
    }

    @Override
    public void onPause() {
        // reload the banner, hidden until it has finished loading
        loadView();

        super.onPause();
    }

    /**
     * The listener is optional; when it is null, pages just become visible with no scroll request.
     */
    public void setScrollListener(NeedsScrollListener listener) {
        scrollListener = listener;
    }

    private void loadView() {

        WebView view = getWebView();
        // getWebView returns null once the view is gone, and the load is then skipped.
        if (view != null) {
            // undo any cached results
            view.clearCache(true);

            WebSettings settings = view.getSettings();

            // for now, sadly do allow javascript to work
            settings.setJavaScriptEnabled(true);

            //prevent flashing
            view.setVisibility(View.GONE);

            view.loadUrl(getUrl());
        }
    }

    /**
     * get the url for the user with the app bundle id, the locale
     * and the device type of the current user as parameters
     *
     * @return The url for the web banner
     */
    private String getUrl() {

        // With a default locale of English in the US the query ends in
        // "&language_locale=en_US&device=", plus the device short name when one applies.
        String url = "https://static.banner-host.example/tips/tips.html";
        url += "?app_bundle_id=" + BuildConfig.APPLICATION_ID;

        final Locale locale = Locale.getDefault();
        url += "&language_locale=" + locale.getLanguage() + "_" + locale.getCountry();

        // The cast assumes the host is BriratecMainActivity. The device value stays empty when there
        // is no user or no pebble id.
        User user = ((BriratecMainActivity) getActivity()).getCurrentUser();

        url += "&device=";
        // The device parameter is always present, but it is left empty when there is no user or no
        // pebble id.
        if(user != null && user.hasPebbleId()) {
            url +=  EnabledFeaturesUtil.getDeviceType().getShName();
        }

        Log.v(TAG, "returning " + url);
        return url;
    }


    
}
