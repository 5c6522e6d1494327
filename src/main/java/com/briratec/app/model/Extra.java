package com.briratec.app.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A named bag of values the server attaches to a user (for example "thirtyDayAverages",
 * "sonicStatus" or "profile_picture_url"). Values are kept as text; the typed getters read them
 * back and fall back to the given default when a key is missing or its value is not a number.
 */
public class Extra implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> values = new HashMap<String, String>();

    public Extra() {
    }

    /**
     * Takes every key of the object; nested objects and arrays are kept as their JSON text.
     */
    public Extra(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys holding JSON null are left out, so the getters give the caller's default for
            // them.
            if (!json.isNull(key)) {
                // Numbers and booleans become their text, nested objects and arrays their JSON
                // text.
                values.put(key, String.valueOf(json.opt(key)));
            }
        }
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A decimal value is cut to its whole part, so "12.7" reads as 12.
     */
    public long getLong(String key, long defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Whole numbers are read directly; "12.7" or "1e3" fail here and go through double
            // below.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            try {
                // The cast cuts toward zero and clamps out-of-range values to the long limits.
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    public int getInt(String key, int defaultValue) {
        // A value beyond int range keeps only its low 32 bits.
        return (int) getLong(key, defaultValue);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
