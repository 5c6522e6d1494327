package com.briratec.app.android.fragments;

import android.os.Bundle;

import com.briratec.app.android.R;
import com.briratec.app.util.EnabledFeaturesUtil;

/**
 * The tutorial video for the user's kind of device, shown in a web view.
 */
public class TutorialVideoFragment extends BriratecWebViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read by accessibility services in place of the page's content.
        getWebView().setContentDescription(getString(R.string.tutorial_video_cont_desc));
    }

    /**
     * The partner pharmacy's devices have their own video; otherwise fusion devices have theirs,
     * and every other device gets the touch video.
     */
    @Override
    protected String getUrl() {
        // The vendor is checked first, so the partner's devices get its video whatever their
        // device type.
        if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
            return getString(R.string.tutorial_wag_url);
        }
        switch (EnabledFeaturesUtil.getDeviceType()) {
            case SH03:
            case SH03P:
            case SH05_YF:
                return getString(R.string.tutorial_fusion_url);
            default:
                return getString(R.string.tutorial_touch_url);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.SLIDEOUT_TUTORIAL);
    }

    @Override
    protected int getLoadingMessageId() {
        return R.string.loading_tutorial_webview;
    }
}
