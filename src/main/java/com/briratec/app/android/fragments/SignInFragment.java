/*
 * Shows the sign-in form, gives its email and password fields a font bundled in the app's assets,
 * and hands the typed values to the hosting activity, which must implement OnSignInPressed. It
 * also builds the forgot-password link from a URL looked up by key. In every flavour except "sbw"
 * that link gets an encoded package-name query parameter, and it is then rendered as a tappable
 * HTML anchor.
 */
package com.briratec.app.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.rootUrl.RootUrl;

public class SignInFragment extends Fragment {

    /**
     * The host activity receives the raw text of both fields; nothing here trims or validates it.
     */
    public interface OnSignInPressed {
        void onSignInPressed(String email, String password);
    }

    public final static String FRAGMENT_TAG = "SignInFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.signin, container, false);

        // The font is loaded from assets each time the view is created.
        Typeface fontOpenSansRegular = Typeface.createFromAsset(getActivity().getAssets(),"fonts/OpenSans-Regular.ttf");

        final EditText emailField = (EditText) v.findViewById(R.id.email_field);
        emailField.setTypeface(fontOpenSansRegular);
        final EditText passwordField = (EditText) v.findViewById(R.id.password_field);
        passwordField.setTypeface(fontOpenSansRegular);

        View signinBtn = v.findViewById(R.id.signin_button);
        signinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnSignInPressed) getActivity())
                        .onSignInPressed(emailField.getText().toString(), passwordField.getText().toString());
            }
        });

        final TextView forgotPasswordLink = (TextView) v.findViewById(R.id.forgot_password);
        forgotPasswordLink.setClickable(true);
        // LinkMovementMethod makes the anchor in the spanned text open its URL when tapped.
        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        String link = RootUrl.getInstance().getUrlFromMap("url_recover_password");

        switch (BuildConfig.FLAVOR) {
            // The "sbw" flavour uses the looked-up recovery URL unchanged.
            case "sbw":
                break;
            default:
                String packageName = getActivity().getApplicationContext().getPackageName();
                // The package name is Base64-encoded with URL_SAFE so it can sit in a query
                // string, and NO_WRAP so no trailing newline ends up in the link.
                link = link + "/?ab_id=" + Base64.encodeToString(packageName.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                break;
        }

        String forgotPassword = getString(R.string.LOGIN_FORGET_PASSWORD);
        // The label, padded with a space on each side, becomes the anchor text, and Html.fromHtml
        // turns the markup into a link span.
        String text = "<a href='" + link + "'> " + forgotPassword + " </a>";
        forgotPasswordLink.setText(Html.fromHtml(text));


        return v;
    }
}
