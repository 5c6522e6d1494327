package com.briratec.app.android.weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads today's forecast from the "get_weather" response:
 * {"forecast": {"simpleforecast": {"forecastday": [{"icon": "chancerain",
 * "high": {"fahrenheit": "68", "celsius": "20"}, "low": {"fahrenheit": "50", "celsius": "10"}},
 * ...]}}}. The first day is today; its icon name tells the precipitation.
 */
public class WeatherAlertBuilder {

    /**
     * Throws JSONException when a level is missing or forecastday is empty. units must follow
     * WeatherAlert's rule, since both pick the scale from units == 0.
     */
    public static WeatherAlert build(JSONObject response, int units) throws JSONException {
        JSONObject today = response.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        String scale = units == 0 ? "celsius" : "fahrenheit";
        // getInt parses the quoted numbers, so "68" becomes 68.
        int high = today.getJSONObject("high").getInt(scale);
        int low = today.getJSONObject("low").getInt(scale);
        // A missing icon reads as "", which gives NONE and so no alert.
        return new WeatherAlert(getPrecipitation(today.optString("icon", "")), high, low, units);
    }

    /**
     * Icon names may carry a "chance" prefix ("chancetstorms"); storms win over sleet, sleet over
     * snow, snow over flurries and flurries over rain.
     */
    private static WeatherAlert.Precipitation getPrecipitation(String icon) {
        // The checks run in priority order. contains matches anywhere in the name, so an icon
        // naming two kinds takes the one tested first.
        if (icon.contains("tstorms")) {
            return WeatherAlert.Precipitation.THUNDERSTORM;
        } else if (icon.contains("sleet")) {
            return WeatherAlert.Precipitation.SLEET;
        } else if (icon.contains("snow")) {
            return WeatherAlert.Precipitation.SNOW;
        } else if (icon.contains("flurries")) {
            return WeatherAlert.Precipitation.FLURRY;
        } else if (icon.contains("rain")) {
            return WeatherAlert.Precipitation.RAIN;
        }
        return WeatherAlert.Precipitation.NONE;
    }
}
