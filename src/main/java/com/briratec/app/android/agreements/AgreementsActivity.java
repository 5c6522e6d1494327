/*
 * Shows the terms of service and the privacy policy in a WebView, loading each from a URL held in
 * a string resource. When started with the string_show_page extra, it shows only the named page,
 * and its accept button just closes the screen. When started without the extra, it runs a consent
 * flow: the first accept switches from the terms to the privacy policy, and the second records
 * acceptance in shared preferences and opens the main activity. Of the DependencyInjector methods,
 * only getFeedback returns an object, an email feedback; the others return null.
 */
package com.briratec.app.android.agreements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.feedback.EmailFeedback;
import com.briratec.app.feedback.Feedback;

/**
 * Agreements Activity
 *
 * The primary activity for the Privacy and Terms of Service
 */
public class AgreementsActivity extends Activity implements DependencyInjector {
    /**
     * Used both as the shared preferences file name and as the boolean key written on final
     * acceptance.
     */
    public static final String AGREEMENTS_ACCEPTED = "agreementsAccepted";

    public static final String STRING_SHOW_PAGE = "string_show_page";
    public static final String PAGE_PRIVACY_POLICY = "privacy_policy";
    public static final String PAGE_TERMS_OF_SERVICE = "terms_of_service";

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.agreements_layout);
        webView = (WebView) this.findViewById(R.id.web_view);

        // decline / accept bar at the bottom
        final View barDecline = this.findViewById(R.id.declineButton);
        final View barAccept = this.findViewById(R.id.acceptButton);

        // With the extra present the screen is view-only: the decline button is hidden and accept
        // just closes it.
        if (getIntent().hasExtra(STRING_SHOW_PAGE)) {
            String pageToShow = getIntent().getStringExtra(STRING_SHOW_PAGE);
            // An extra value that matches neither page constant loads nothing, which leaves the
            // WebView empty.
            switch (pageToShow) {
                case PAGE_TERMS_OF_SERVICE:
                    showToS();
                    break;
                case PAGE_PRIVACY_POLICY:
                    showPP();
                    break;
            }
            barDecline.setVisibility(View.GONE);

            barAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            showToS();
            // Declining closes the screen without writing the agreement flag.
            barDecline.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // first accept shows the privacy policy, second accept stores the agreement
            barAccept.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showPP();

                    // The listener is replaced inside its own handler, so a later tap on the same
                    // button takes the final-acceptance path and does not reload the privacy page.
                    barAccept.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            SharedPreferences preferences = getSharedPreferences(AGREEMENTS_ACCEPTED, Context.MODE_PRIVATE);
                            // apply updates the preferences in memory at once and writes them to
                            // disk in the background.
                            preferences.edit().putBoolean(AGREEMENTS_ACCEPTED, true).apply();
                            // Opens the main activity and finishes this one, so pressing back does
                            // not return to the agreements.
                            Intent i = new Intent();
                            i.setClass(AgreementsActivity.this, BriratecMainActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });

                }
            });
        }
    }

    private void showToS() {
        webView.loadUrl(getString(R.string.terms_of_service_url));
    }

    private void showPP() {
        webView.loadUrl(getString(R.string.privacy_policy_url));
    }

    @Override
    public ChartUtil getChartUtil() {
        // Not used here
        return null;
    }

    @Override
    public Feedback getFeedback() {
        // Not used here - just an email feedback
        return new EmailFeedback();
    }

    @Override
    public JournalManager getJournalManager(){
        // Not used here
        return null;
    }
}
