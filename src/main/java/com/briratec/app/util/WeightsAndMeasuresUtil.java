package com.briratec.app.util;

import android.content.Context;

import com.briratec.app.android.R;

/**
 * Unit conversions and the texts for body measures. Measures are kept metric (height and stride
 * in centimetres, weight in kilograms, distance in kilometres); units 0 shows them metric, any
 * other value imperial.
 */
public class WeightsAndMeasuresUtil {

    /**
     * These are the exact international definitions of the mile, inch and pound.
     */
    private static final double KM_PER_MILE = 1.609344;
    private static final double CM_PER_INCH = 2.54;
    private static final double KG_PER_POUND = 0.45359237;
    private static final int INCHES_PER_FOOT = 12;

    public static double convertToImperialMiles(double kilometers) {
        // For example, 10 km is about 6.21 miles.
        return kilometers / KM_PER_MILE;
    }

    public static double convertToMetricKm(double miles) {
        return miles * KM_PER_MILE;
    }

    /**
     * @param height centimetres
     * @return for example "180 cm", or 5' 11" in imperial units
     */
    public static String getHeightString(Context context, int units, double height) {
        return getLengthString(context, units, height);
    }

    /**
     * @param stride centimetres
     * @return for example "75 cm", or 2' 6" in imperial units
     */
    public static String getStrideString(Context context, int units, double stride) {
        return getLengthString(context, units, stride);
    }

    /**
     * @param weight kilograms
     * @return whole kilograms or whole pounds, for example "70 kg" or "154 lbs"
     */
    public static String getWeightString(Context context, int units, double weight) {
        // Only 0 means metric; every other units value shows imperial.
        if (units == 0) {
            return Math.round(weight) + " " + context.getString(R.string.kg);
        }
        // For example, 70 kg / 0.45359237 = 154.3, which shows as "154 lbs".
        return Math.round(weight / KG_PER_POUND) + " " + context.getString(R.string.lbs);
    }

    /**
     * Imperial lengths are rounded to whole inches first, so 182.8 cm (71.97 in) shows 6' 0", not
     * 5' 12".
     */
    private static String getLengthString(Context context, int units, double centimeters) {
        if (units == 0) {
            return Math.round(centimeters) + " " + context.getString(R.string.cm);
        }
        // For example, 180 cm / 2.54 = 70.87, which rounds to 71 in and shows as 5' 11".
        long inches = Math.round(centimeters / CM_PER_INCH);
        // The format resource takes the feet first, then the remaining inches.
        return context.getString(R.string.feet_and_inches_display, inches / INCHES_PER_FOOT, inches % INCHES_PER_FOOT);
    }
}
