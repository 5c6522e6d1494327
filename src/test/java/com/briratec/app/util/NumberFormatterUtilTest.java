/*
 * Checks the number texts of NumberFormatterUtil under a US locale: grouping, rounding to one or
 * two decimals, and sleep-goal minutes shown as hours. It also checks the challenge card value for
 * each goal category, switching distance to the other unit once the profile's units are set to 1.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class NumberFormatterUtilTest {

    @Before
    public void setUp() {
        // Fixed so the grouping comma and the decimal point are the US ones.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void numberTexts() {
        assertEquals("1,234,567", NumberFormatterUtil.formatIntWithCommas(1234567));
        // A whole number shows no decimals.
        assertEquals("10,000", NumberFormatterUtil.formatDoubleWithCommasAndDecimals(10000));
        assertEquals("8.05", NumberFormatterUtil.formatDoubleWithCommasAndDecimals(8.046));
        // 12.25 is exact in binary and shows as 12.3, so a halfway value rounds up here.
        assertEquals("12.3", NumberFormatterUtil.getOneDecimalPlaceString(12.25));
        assertEquals("7.0", NumberFormatterUtil.getOneDecimalPlaceString(7));
        // the sleep goal is kept in minutes and shown in hours
        assertEquals("7.5", NumberFormatterUtil.getHoursForSleepGoal(450));
        // 480 minutes is exactly 8 hours and shows no decimal point.
        assertEquals("8", NumberFormatterUtil.getHoursForSleepGoal(480));
        // 400 / 60 = 6.666…, which shows as 6.67.
        assertEquals("6.67", NumberFormatterUtil.getHoursForSleepGoal(400));
    }

    @Test
    public void challengeCardShowsTheDayInTheUsersUnit() {
        ActivityData day = new ActivityData(10000, 2345, 12, 5400, 1234.6, 10);
        User user = new User();
        user.setProfile(new Profile());

        // The step card shows the first two counts added: 10000 + 2345 = 12,345.
        assertEquals("12,345", NumberFormatterUtil.formatForChallengeCard(null, day, Goal.Category.STEP, user));
        assertEquals("12", NumberFormatterUtil.formatForChallengeCard(null, day, Goal.Category.STAIR, user));
        // 1234.6 rounds to a whole 1,235.
        assertEquals("1,235", NumberFormatterUtil.formatForChallengeCard(null, day, Goal.Category.CALORIE, user));
        assertEquals("10.0", NumberFormatterUtil.formatForChallengeCard(null, day, Goal.Category.DISTANCE, user));
        user.getProfile().setUnits(1);
        // With units set to 1, the distance of 10 shows as 6.2, matching 10 km ≈ 6.21 miles.
        assertEquals("6.2", NumberFormatterUtil.formatForChallengeCard(null, day, Goal.Category.DISTANCE, user));
        // Sleep has no card value, so the text is empty.
        assertEquals("", NumberFormatterUtil.formatForChallengeCard(null, day, Goal.Category.SLEEP, user));
    }
}
