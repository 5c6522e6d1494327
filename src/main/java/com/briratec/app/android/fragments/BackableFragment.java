package com.briratec.app.android.fragments;

import com.briratec.app.android.BriratecMainActivity;

/**
 * A fragment that handles the back key itself.
 */
public interface BackableFragment {
    /**
     * @return true when the fragment handled the back press, so the activity must not go back.
     */
    boolean onBackPressed(BriratecMainActivity briratecMainActivity);
}
