/*
 * Checks WeightsAndMeasuresUtil's kilometre and mile conversions and the height, stride and weight
 * texts it formats, with units 0 giving metric text and 1 giving imperial text.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeightsAndMeasuresUtilTest {

    @Test
    public void distanceConversions() {
        // 10 km × 0.62137 ≈ 6.2137 mi and 26.2 mi × 1.60934 ≈ 42.1648 km, both to four decimals.
        assertEquals(6.2137, WeightsAndMeasuresUtil.convertToImperialMiles(10), 1e-4);
        assertEquals(42.1648, WeightsAndMeasuresUtil.convertToMetricKm(26.2), 1e-4);
        // The round trip must return 7.5 almost exactly, so the two factors have to be inverses.
        assertEquals(7.5, WeightsAndMeasuresUtil.convertToImperialMiles(WeightsAndMeasuresUtil.convertToMetricKm(7.5)), 1e-9);
    }

    @Test
    public void bodyMeasureTextsFollowUnits() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("180 cm", WeightsAndMeasuresUtil.getHeightString(context, 0, 180.4));
        // 180 cm is 70.87 in, which rounds to 71, or 5 feet 11 inches.
        assertEquals("5' 11\"", WeightsAndMeasuresUtil.getHeightString(context, 1, 180));
        // 182.8 cm is 71.97 in, rounded to 72 before splitting into feet and inches.
        assertEquals("6' 0\"", WeightsAndMeasuresUtil.getHeightString(context, 1, 182.8));
        // 75 cm is 29.53 in, which rounds to 30, or 2 feet 6 inches.
        assertEquals("2' 6\"", WeightsAndMeasuresUtil.getStrideString(context, 1, 75));
        assertEquals("75 cm", WeightsAndMeasuresUtil.getStrideString(context, 0, 75));
        assertEquals("70 kg", WeightsAndMeasuresUtil.getWeightString(context, 0, 70.2));
        // 70 kg × 2.2046 is 154.3, shown as 154 lbs; the metric 70.2 likewise loses its decimal.
        assertEquals("154 lbs", WeightsAndMeasuresUtil.getWeightString(context, 1, 70));
    }
}
