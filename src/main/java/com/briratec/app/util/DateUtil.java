package com.briratec.app.util;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecDateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date conversions and the date texts the app shows or sends. Days are the phone's local days.
 */
public class DateUtil {

    /**
     * The server's day format, for example 2015-07-04.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * A new formatter on each call, since SimpleDateFormat is not thread-safe.
     *
     * @return the server's day format (yyyy-MM-dd, ASCII digits) in the phone's time zone
     */
    public static DateFormat getDateFormatter() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    /**
     * @return today in the server's day format, for example 2015-07-04
     */
    public static String getCurrentDateAsString() {
        return getDateFormatter().format(new Date());
    }

    /**
     * @return the current time in UTC, for example 2015-07-04 18:30:05
     */
    public static String getCurrentTimeUTC() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The text carries no zone, so whoever reads it must take it as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * @return today at 00:00:00.000
     */
    public static Date getMidnight() {
        // Starts from now in the phone's zone; only the fields below the day are reset, so the
        // date stays today's.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return today at 23:59:59.999
     */
    public static Date getEndOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * The device keeps time to the minute, so seconds are dropped.
     */
    public static BriratecDateTime getBriratecDateTimeFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months run 0 to 11 and the device's 1 to 12: July is 6 here and 7 on the
        // device.
        return new BriratecDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * @return the device time as a local time, at second 0
     */
    public static Date getDateFromBriratecDateTime(BriratecDateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        // Clears the milliseconds and other fields the set below leaves alone, so equal device
        // times give equal Dates.
        calendar.clear();
        calendar.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), 0);
        return calendar.getTime();
    }

    /**
     * @return the device time as yyyy-MM-dd HH:mm:ss, with the locale's digits
     */
    public static String getDateAndTimeStringFromBriratecDateTime(BriratecDateTime dateTime, Locale locale) {
        // Read in the phone's zone, since the device time is local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(getDateFromBriratecDateTime(dateTime));
    }

    /**
     * @return the device's days the alarm repeats on, Sunday first; empty for a one-time alarm
     */
    public static List<BriratecAlarm.DayOfWeek> getListDayOfWeekFromAlarm(Alarm alarm) {
        List<BriratecAlarm.DayOfWeek> days = new ArrayList<BriratecAlarm.DayOfWeek>();
        // The n-th constant stands for the n-th day from Sunday: Calendar.MONDAY (2) takes index
        // 1. Fewer than seven constants would throw.
        BriratecAlarm.DayOfWeek[] deviceDays = BriratecAlarm.DayOfWeek.values();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (alarm.isRepeatingOn(day)) {
                days.add(deviceDays[day - Calendar.SUNDAY]);
            }
        }
        return days;
    }

    /**
     * How long ago something happened: "now" under a minute, then whole minutes, then whole hours,
     * and the date for anything a day old or more.
     *
     * @param timestamp when it happened, epoch seconds
     * @param now       the current time, epoch seconds
     */
    public static String timeStringFromTimeStamp(Context context, long timestamp, long now) {
        // A timestamp in the future gives a negative difference and so "now".
        long seconds = now - timestamp;
        if (seconds < TimeUnit.MINUTES.toSeconds(1)) {
            return context.getString(R.string.now);
        }
        if (seconds < TimeUnit.HOURS.toSeconds(1)) {
            // Rounded down: 119 seconds gives 1 minute.
            long minutes = TimeUnit.SECONDS.toMinutes(seconds);
            return context.getString(R.string.number_unit_ago, minutes, context.getString(R.string.minutes_word));
        }
        if (seconds < TimeUnit.DAYS.toSeconds(1)) {
            // Rounded down too: 7199 seconds gives 1 hour, and so the singular word.
            long hours = TimeUnit.SECONDS.toHours(seconds);
            return context.getString(R.string.number_unit_ago, hours, context.getString(hours == 1 ? R.string.hour : R.string.hours));
        }
        // Epoch seconds become milliseconds for Date; the date is the short form of the phone's
        // locale.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(TimeUnit.SECONDS.toMillis(timestamp)));
    }

    /**
     * The time of a chat message: its time of day when it was sent today, else its date.
     *
     * @param timestamp epoch milliseconds
     */
    public static String chatTimeStringFromTimeStamp(long timestamp) {
        Date date = new Date(timestamp);
        // The same calendar day, not the last 24 hours: a message from 23:50 yesterday shows its
        // date at 00:10.
        if (isSameDay(date, new Date())) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * "Today" or "Yesterday" with the time of day, or the date and time for older readings; "--"
     * when there never was a reading (time 0).
     */
    public static String getHeartrateLastUpdatedString(Date date, Context context) {
        // Times before 1970 also count as no reading.
        if (date.getTime() <= 0) {
            return "--";
        }
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        Date now = new Date();
        if (isSameDay(date, now)) {
            return context.getString(R.string.heartrate_tile_today, time);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(now);
        // Rolls over month and year ends: on January 1 this gives December 31 of the year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(date, yesterday.getTime())) {
            return context.getString(R.string.heartrate_tile_yesterday, time);
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /**
     * Compares year and day of year in the phone's time zone.
     */
    private static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
