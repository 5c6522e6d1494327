package com.briratec.app.util;

import android.content.Context;
import android.location.LocationManager;

import java.util.Locale;

/**
 * Location services and the phone's locale.
 */
public class LocationUtil {

    /**
     * @return whether GPS or network location is switched on
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so network location alone is enough.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @return the locale the app's resources use, as language_COUNTRY (for example en_US), sent to
     * the server so it answers in that language
     */
    public static String getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Without a country this is just the language, for example "fr"; a variant adds a further
        // part.
        return locale.toString();
    }
}
