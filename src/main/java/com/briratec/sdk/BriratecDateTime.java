/*
 * Holds a date and time in five fixed int fields. It compares and hashes them field by field and
 * formats them as text, and no field is range-checked.
 */
package com.briratec.sdk;

import java.io.Serializable;
import java.util.Locale;

/**
 * A calendar date and time to the minute, as the device keeps it. Months count from 1.
 */
public class BriratecDateTime implements Serializable {

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;

    public BriratecDateTime(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof BriratecDateTime)) {
            return false;
        }
        BriratecDateTime other = (BriratecDateTime) o;
        return year == other.year && month == other.month && day == other.day
                && hour == other.hour && minute == other.minute;
    }

    @Override
    public int hashCode() {
        // Packs the fields in a mixed radix, with month under 13, day under 32, hour under 24 and
        // minute under 60. Equal values give equal hashes; for example, all fields zero except
        // hour 1 and minute 5 gives 1*60+5 = 65.
        return (((year * 13 + month) * 32 + day) * 24 + hour) * 60 + minute;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the default locale is, and zero padding gives
        // in-range values a fixed width.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
    }
}
