/*
 * Tests how WeatherAlertBuilder turns a forecast into alert text: only the first forecast day
 * counts, its icon chooses the precipitation word, and the units flag picks Fahrenheit (1) or
 * Celsius (0) for the high and low. A day with no precipitation gives null text, even though the
 * second day has snow.
 */
package com.briratec.app.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherAlertBuilderTest {

    /**
     * Builds a two-day forecast: today with the given icon, a high of 68°F/20°C and a low of
     * 50°F/10°C, then a snowy second day that an alert must not report.
     */
    private static JSONObject forecast(String icon) throws Exception {
        return new JSONObject("{\"forecast\":{\"simpleforecast\":{\"forecastday\":[{\"icon\":\"" + icon + "\","
                + "\"high\":{\"fahrenheit\":\"68\",\"celsius\":\"20\"},"
                + "\"low\":{\"fahrenheit\":\"50\",\"celsius\":\"10\"}},"
                + "{\"icon\":\"snow\",\"high\":{\"fahrenheit\":\"30\",\"celsius\":\"-1\"},"
                + "\"low\":{\"fahrenheit\":\"20\",\"celsius\":\"-7\"}}]}}}");
    }

    @Test
    public void todaysPrecipitationAndTemperaturesInTheUsersUnitsMakeTheAlert() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();

        // A chance of rain is reported as rain expected, the same as rain.
        assertEquals("Rain expected today. High 68°F, low 50°F.",
                WeatherAlertBuilder.build(forecast("chancerain"), 1).toString(res));
        assertEquals("Rain expected today. High 20°C, low 10°C.",
                WeatherAlertBuilder.build(forecast("rain"), 0).toString(res));
        // Storms are named before the rain that comes with them; flurries are not snow.
        assertEquals("Thunderstorms expected today. High 68°F, low 50°F.",
                WeatherAlertBuilder.build(forecast("chancetstorms"), 1).toString(res));
        // Flurries get their own phrase rather than being reported as snow.
        assertEquals("Snow flurries expected today. High 68°F, low 50°F.",
                WeatherAlertBuilder.build(forecast("flurries"), 1).toString(res));
        // A dry day (only tomorrow has snow) gives no alert text.
        assertNull(WeatherAlertBuilder.build(forecast("partlycloudy"), 1).toString(res));
    }
}
