/*
 * Shows the three entry choices and reports the tapped one to the hosting activity as a
 * RegistrationPath; the fragment keeps no state and does nothing else itself.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.RegistrationSignInActivity.RegistrationPath;

/**
 * The first sign-in screen: sign in by email, sign in with Facebook, or sign up. The hosting
 * activity must implement OnRegistrationSelectedListener.
 */
public class RegistrationMainFragment extends Fragment {

    public interface OnRegistrationSelectedListener {
        void onRegistrationSelected(RegistrationPath path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration_main, container, false);

        setPathButton(v, R.id.buttonLoginEmail, RegistrationPath.EMAIL_SIGN_IN);
        setPathButton(v, R.id.buttonLoginFacebook, RegistrationPath.FACEBOOK_SIGN_IN);
        setPathButton(v, R.id.buttonLoginSignup, RegistrationPath.REGISTER_NEW_USER);

        return v;
    }

    /**
     * Each button passes its fixed path. The host is looked up on every click, so the current
     * activity is used after recreation; it must implement OnRegistrationSelectedListener or the
     * cast fails.
     */
    private void setPathButton(View v, int buttonId, final RegistrationPath path) {
        v.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnRegistrationSelectedListener) getActivity()).onRegistrationSelected(path);
            }
        });
    }
}
