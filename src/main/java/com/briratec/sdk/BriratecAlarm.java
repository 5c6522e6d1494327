package com.briratec.sdk;

import java.util.List;

/**
 * A vibrating alarm on the device: its next time, the weekdays it repeats on (none for a one-off
 * alarm) and the message shown with it.
 */
public class BriratecAlarm {

    /**
     * The week starts on Sunday, so BRIRATEC_DAY_SUNDAY has ordinal 0.
     */
    public enum DayOfWeek {
        BRIRATEC_DAY_SUNDAY,
        BRIRATEC_DAY_MONDAY,
        BRIRATEC_DAY_TUESDAY,
        BRIRATEC_DAY_WEDNESDAY,
        BRIRATEC_DAY_THURSDAY,
        BRIRATEC_DAY_FRIDAY,
        BRIRATEC_DAY_SATURDAY
    }

    public final BriratecDateTime datetime;
    /**
     * The list is kept as passed, not copied, so later changes the caller makes to it show here.
     */
    public final List<DayOfWeek> repeatDays;
    public final String message;

    public BriratecAlarm(BriratecDateTime datetime, List<DayOfWeek> repeatDays, String message) {
        this.datetime = datetime;
        this.repeatDays = repeatDays;
        this.message = message;
    }
}
