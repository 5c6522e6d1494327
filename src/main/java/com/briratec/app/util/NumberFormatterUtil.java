package com.briratec.app.util;

import android.content.Context;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Number texts in the phone's locale (the examples are for English).
 */
public class NumberFormatterUtil {

    /**
     * @return for example "12,345"
     */
    public static String formatIntWithCommas(long value) {
        // Grouping follows the phone's locale: a German phone gives "12.345".
        return NumberFormat.getIntegerInstance().format(value);
    }

    /**
     * @return grouped, with up to two decimals and no trailing zeros: 10000 gives "10,000" and
     * 8.046 gives "8.05"
     */
    public static String formatDoubleWithCommasAndDecimals(double value) {
        DecimalFormat format = new DecimalFormat("#,##0.##");
        // DecimalFormat rounds half-even by default; HALF_UP makes 0.125 give "0.13", not "0.12".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * @return exactly one decimal, rounded half up: 12.25 gives "12.3" and 7 gives "7.0"
     */
    public static String getOneDecimalPlaceString(double value) {
        DecimalFormat format = new DecimalFormat("0.0");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * The sleep goal is kept in minutes and shown (and typed) in hours.
     *
     * @return hours with up to two decimals: 450 gives "7.5" and 480 gives "8"
     */
    public static String getHoursForSleepGoal(double goalMinutes) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Divided as a double: 500 minutes gives "8.33".
        return format.format(goalMinutes / 60);
    }

    /**
     * The day's value of a countable category as an activity tile shows it: steps and stairs
     * grouped, whole calories, and distance with one decimal in the user's unit (miles for units
     * 1, as the tile's title says, kilometres otherwise).
     *
     * @return "" for categories shown as a time (activity minutes, sleep)
     */
    public static String formatForChallengeCard(Context context, ActivityData activityData, Goal.Category category, User user) {
        // A null category throws here, as any switch on an enum does.
        switch (category) {
            case STEP:
                return formatIntWithCommas(activityData.getStepCount());
            case STAIR:
                return formatIntWithCommas(activityData.getStairCount());
            case CALORIE:
                // Rounded to the nearest calorie: 99.5 gives "100".
                return formatIntWithCommas(Math.round(activityData.getCalories()));
            case DISTANCE:
                double distance = activityData.getDistance();
                // Without a user or profile the distance stays in kilometres.
                if (user != null && user.getProfile() != null && user.getProfile().getUnits() == 1) {
                    distance = WeightsAndMeasuresUtil.convertToImperialMiles(distance);
                }
                return getOneDecimalPlaceString(distance);
            default:
                return "";
        }
    }
}
