/*
 * Builds its view in code: a WebView that fills a FrameLayout, with a loading text centred on top
 * of it. The WebViewClient hides that text when onPageFinished fires. The page is requested only
 * in onActivityCreated, after the title has been passed to the host activity, so the views from
 * onCreateView already exist by then. Subclasses can change the page, the title and the loading
 * text by overriding getUrl, getTitle and getLoadingMessageId.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;

/**
 * Shows a web page inside the app, such as a partner's sign-in page while linking. The arguments
 * hold the page ("bundle_uri") and the screen title ("bundle_title_string"). A loading text covers
 * the page until it has finished loading.
 */
public class BriratecWebViewFragment extends Fragment {

    /**
     * Argument keys. The title is passed as a plain string, not a resource id.
     */
    static final String BUNDLE_URI = "bundle_uri";
    static final String BUNDLE_TITLE_STRING = "bundle_title_string";

    private WebView webView;
    private TextView loadingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());

        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // loadingText is assigned further down, but no page loads before onActivityCreated, so it
        // is set by the time onPageFinished runs.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingText.setVisibility(View.GONE);
            }
        });
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // It is added after the WebView, so the FrameLayout draws it on top of the page.
        loadingText = new TextView(getActivity());
        loadingText.setText(getLoadingMessageId());
        loadingText.setTextSize(18);
        loadingText.setTextColor(0xFF424242);
        layout.addView(loadingText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getTitle();
        // The cast to BriratecMainActivity happens only when there is a title to set.
        if (title != null) {
            ((BriratecMainActivity) getActivity()).setFragmentTitle(title);
        }
        // Loading starts here, not in onCreateView, so the title is already set when the page
        // begins.
        webView.loadUrl(getUrl());
    }

    /**
     * For subclasses. It is null until onCreateView has run.
     */
    protected WebView getWebView() {
        return webView;
    }

    protected String getUrl() {
        return getArguments().getString(BUNDLE_URI);
    }

    /**
     * @return the screen title, or null to keep the current one
     */
    protected String getTitle() {
        return getArguments().getString(BUNDLE_TITLE_STRING);
    }

    /**
     * A string resource id. setText on the loading text resolves it.
     */
    protected int getLoadingMessageId() {
        return R.string.loading;
    }
}
