package com.briratec.app.android.features.settings;

import android.os.Bundle;

/**
 * App settings: the app's version and the rate-the-app entry. Builds whose user settings do not
 * carry this section show it here, from its own menu row.
 */
public class AppSettingsFragment extends SettingsFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Version first, rate entry below it.
        addView(makeVersionEntry());
        addView(makeRateEntry());
    }
}
