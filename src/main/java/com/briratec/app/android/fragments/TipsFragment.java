package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.util.EnabledFeaturesUtil;

/**
 * The tips and tricks page for the user's kind of device, shown in a web view; the header's
 * refresh button loads it again.
 */
public class TipsFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tips_view, container, false);
        webView = (WebView) view.findViewById(R.id.tipsWebview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient of its own keeps pages the user follows loading inside this web view
        // rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The refresh button belongs to the activity's header; setting this replaces the listener
        // any earlier screen put on it.
        getActivity().findViewById(BriratecMainActivity.RightButton.REFRESH.getViewId())
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.reload();
                    }
                });
        // Loaded here, once the header listener is set.
        webView.loadUrl(getTipsUrl());
    }

    /**
     * The Play has its own tips; every other device shares the app's.
     */
    private String getTipsUrl() {
        if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.PLAY) {
            return getString(R.string.tips_play);
        }
        return getString(R.string.tips_app);
    }
}
