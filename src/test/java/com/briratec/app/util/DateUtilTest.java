/*
 * Checks DateUtil's date helpers in the default zone with a US locale. It covers the bounds of
 * today, the date formatter, conversion to and from the device's date-time (months from 1, no
 * seconds), alarm repeat days as device days in week order, and relative time texts in seconds or
 * milliseconds.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briratec.app.android.alarm.Alarm;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecDateTime;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    private Context context;

    @Before
    public void setUp() {
        // The expected texts are English and the comma and date layouts depend on the default
        // locale, so it is fixed before each test.
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void todayBoundsAndServerDay() {
        // Both bounds are read into calendars in the default zone, so the fields compared are
        // local.
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(DateUtil.getMidnight());
        Calendar end = Calendar.getInstance();
        end.setTime(DateUtil.getEndOfDay());
        Calendar now = Calendar.getInstance();

        assertEquals(now.get(Calendar.DAY_OF_YEAR), midnight.get(Calendar.DAY_OF_YEAR));
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(midnight.get(Calendar.HOUR_OF_DAY),
                midnight.get(Calendar.MINUTE), midnight.get(Calendar.SECOND), midnight.get(Calendar.MILLISECOND)));
        assertEquals(now.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(Arrays.asList(23, 59, 59, 999), Arrays.asList(end.get(Calendar.HOUR_OF_DAY),
                end.get(Calendar.MINUTE), end.get(Calendar.SECOND), end.get(Calendar.MILLISECOND)));

        Calendar july4 = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, so only the fields set
        // afterwards count.
        july4.clear();
        july4.set(2015, Calendar.JULY, 4, 23, 59);
        assertEquals("2015-07-04", DateUtil.getDateFormatter().format(july4.getTime()));
        assertEquals(DateUtil.getDateFormatter().format(new Date()), DateUtil.getCurrentDateAsString());
    }

    @Test
    public void deviceDateTimeConversions() {
        Calendar calendar = Calendar.getInstance();
        // Cleared so milliseconds are zero, which lets the round trip below compare exact Date
        // values.
        calendar.clear();
        calendar.set(2015, Calendar.JULY, 4, 18, 30, 45);

        BriratecDateTime deviceTime = DateUtil.getBriratecDateTimeFromDate(calendar.getTime());
        // Months count from 1 on the device, and seconds are dropped.
        assertEquals(new BriratecDateTime(2015, 7, 4, 18, 30), deviceTime);

        // Seconds are set to 0 because the device time drops them, so the Date rebuilt from it
        // equals this calendar only without the 45 seconds.
        calendar.set(Calendar.SECOND, 0);
        assertEquals(calendar.getTime(), DateUtil.getDateFromBriratecDateTime(deviceTime));
        assertEquals("2015-07-04 18:30:00", DateUtil.getDateAndTimeStringFromBriratecDateTime(deviceTime, Locale.US));
    }

    @Test
    public void alarmRepeatDaysBecomeDeviceDays() {
        Alarm alarm = new Alarm();
        // An alarm with no repeat days gives an empty list, not null.
        assertEquals(Collections.emptyList(), DateUtil.getListDayOfWeekFromAlarm(alarm));

        alarm.setRepeatingOn(Calendar.SATURDAY, true);
        alarm.setRepeatingOn(Calendar.SUNDAY, true);
        alarm.setRepeatingOn(Calendar.MONDAY, true);
        // Days were set as Saturday, Sunday, Monday but come back Sunday, Monday, Saturday, so the
        // list follows week order and not the order of setting.
        assertEquals(Arrays.asList(BriratecAlarm.DayOfWeek.BRIRATEC_DAY_SUNDAY, BriratecAlarm.DayOfWeek.BRIRATEC_DAY_MONDAY,
                BriratecAlarm.DayOfWeek.BRIRATEC_DAY_SATURDAY), DateUtil.getListDayOfWeekFromAlarm(alarm));
    }

    @Test
    public void relativeTimeTexts() {
        // Both arguments are in seconds. Worked: 59 seconds is still just now, 3599 floors to 59
        // minutes, 86399 floors to 23 hours, and two days back falls through to a short date.
        long now = 1436000000L;
        assertEquals("Just now", DateUtil.timeStringFromTimeStamp(context, now - 59, now));
        assertEquals("1 min ago", DateUtil.timeStringFromTimeStamp(context, now - 60, now));
        assertEquals("59 min ago", DateUtil.timeStringFromTimeStamp(context, now - 3599, now));
        assertEquals("1 hour ago", DateUtil.timeStringFromTimeStamp(context, now - 3600, now));
        assertEquals("23 hours ago", DateUtil.timeStringFromTimeStamp(context, now - 86399, now));
        long twoDaysAgo = now - 2 * 86400;
        // Seconds are multiplied by 1000 because Date takes milliseconds.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(twoDaysAgo * 1000)),
                DateUtil.timeStringFromTimeStamp(context, twoDaysAgo, now));

        Date today = new Date();
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(today);
        // Unlike the method above, this one takes milliseconds. A time from today shows only the
        // short time.
        assertEquals(time, DateUtil.chatTimeStringFromTimeStamp(today.getTime()));
        assertEquals("Today " + time, DateUtil.getHeartrateLastUpdatedString(today, context));
        // Exactly 24 hours back lands on the previous calendar day, which gets the Yesterday
        // prefix.
        Date yesterday = new Date(today.getTime() - 86400000L);
        assertEquals("Yesterday " + DateFormat.getTimeInstance(DateFormat.SHORT).format(yesterday),
                DateUtil.getHeartrateLastUpdatedString(yesterday, context));
        Date lastWeek = new Date(today.getTime() - 7 * 86400000L);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(lastWeek),
                DateUtil.chatTimeStringFromTimeStamp(lastWeek.getTime()));
        assertFalse(DateUtil.getHeartrateLastUpdatedString(lastWeek, context).startsWith("Yesterday"));
        // A Date at the epoch reads as the empty placeholder.
        assertTrue(DateUtil.getHeartrateLastUpdatedString(new Date(0), context).equals("--"));
    }
}
