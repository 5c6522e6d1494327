package com.briratec.app.android.weather;

import android.content.res.Resources;

import com.briratec.app.android.R;

/**
 * Today's forecast as far as the device alert needs it: the kind of precipitation expected and the
 * high and low temperatures, in Celsius for metric units (0) and Fahrenheit otherwise.
 */
public class WeatherAlert {

    /**
     * Each constant holds the string resource for its alert text.
     */
    enum Precipitation {
        /**
         * NONE has no text; toString returns before reading its id, so the 0 is never looked up.
         */
        NONE(0),
        RAIN(R.string.WEATHER_PRECIPITATION_RAIN),
        SNOW(R.string.WEATHER_PRECIPITATION_SNOW),
        FLURRY(R.string.WEATHER_PRECIPITATION_FLURRY),
        SLEET(R.string.WEATHER_PRECIPITATION_SLEET),
        THUNDERSTORM(R.string.WEATHER_PRECIPITATION_THUNDERSTORM);

        final int stringId;

        Precipitation(int stringId) {
            this.stringId = stringId;
        }
    }

    private final Precipitation precipitation;
    private final int high;
    private final int low;
    /**
     * 0 means metric; any other value shows Fahrenheit.
     */
    private final int units;

    WeatherAlert(Precipitation precipitation, int high, int low, int units) {
        this.precipitation = precipitation;
        this.high = high;
        this.low = low;
        this.units = units;
    }

    /**
     * The alert text for the device, e.g. "Rain expected today. High 68°F, low 50°F.", or null
     * when no precipitation is expected, so no alert is sent.
     */
    public String toString(Resources resources) {
        if (precipitation == Precipitation.NONE) {
            return null;
        }
        // Each precipitation string is filled with high, low and unit letter in that order, e.g.
        // 68, 50, "F".
        return resources.getString(precipitation.stringId, high, low, units == 0 ? "C" : "F");
    }
}
