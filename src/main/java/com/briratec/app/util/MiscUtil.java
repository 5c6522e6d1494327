package com.briratec.app.util;

import android.os.Build;

/**
 * Facts about the phone.
 */
public class MiscUtil {

    /**
     * @return the phone's maker and model, for example "Samsung SM-G900F"; just the model when it
     * already starts with the maker's name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Ignores case, so a model starting with the maker's name in any case counts.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        // An empty string is returned as it is, since charAt(0) would throw.
        if (s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
