package com.briratec.app.api;

import android.support.v4.util.LongSparseArray;

import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's chart answer: {"motions": [{walkCount, runCount, stairCount, activitySeconds,
 * calories, distance, activityDate}, ...]}, one object per day that had activity.
 */
public class ChartResponseParser {

    /**
     * @param newResponse  the chart answer; it ends yesterday, since today's activity is the app's own
     * @param activityData today's activity as the app counts it, or null when there is none
     * @param user         whose chart it is (the answer is already that user's)
     * @param mapInSeconds filled with each day's start (local midnight, epoch seconds) and its index
     * @return one entry per day, oldest first, from the first day in the answer through today; days
     * the answer leaves out are empty, and today's entry is activityData
     */
    public static ActivityData[] parseChartResponses(String newResponse, ActivityData activityData, User user,
                                                     LongSparseArray<Integer> mapInSeconds) throws JSONException {
        DateFormat format = DateUtil.getDateFormatter();
        String today = DateUtil.getCurrentDateAsString();
        Map<String, ActivityData> byDate = new HashMap<String, ActivityData>();
        Calendar day = Calendar.getInstance();
        // The range starts at today's midnight and only moves back, so it always includes today.
        day.setTime(DateUtil.getMidnight());

        JSONArray motions = new JSONObject(newResponse).getJSONArray("motions");
        for (int i = 0; i < motions.length(); i++) {
            ActivityData data = new ActivityData(motions.getJSONObject(i));
            // If a date appears twice, the later object wins.
            byDate.put(data.getActivityDate(), data);
            try {
                Date date = format.parse(data.getActivityDate());
                // Only earlier dates move the start; dates after today are never reached below, so
                // their entries are dropped.
                if (date.before(day.getTime())) {
                    day.setTime(date);
                }
            } catch (ParseException e) {
                // One unparsable date fails the whole answer instead of being skipped.
                throw new JSONException("bad activityDate: " + data.getActivityDate());
            }
        }

        // Days are counted by comparing formatted dates, not milliseconds, so a 23- or 25-hour day
        // still counts once. If the first day is two days ago, count is 3.
        int count = 1;
        Calendar counter = (Calendar) day.clone();
        while (!format.format(counter.getTime()).equals(today)) {
            counter.add(Calendar.DAY_OF_YEAR, 1);
            count++;
        }

        ActivityData[] days = new ActivityData[count];
        for (int i = 0; i < count; i++) {
            String date = format.format(day.getTime());
            ActivityData data = byDate.get(date);
            // The app's own count replaces anything the answer has for today.
            if (i == count - 1 && activityData != null) {
                data = activityData;
            }
            if (data == null) {
                data = new ActivityData();
                data.setActivityDate(date);
            }
            days[i] = data;
            // Calendar.add keeps the local time of day, so each key stays a local midnight across
            // DST changes.
            mapInSeconds.put(TimeUnit.MILLISECONDS.toSeconds(day.getTimeInMillis()), i);
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }
}
