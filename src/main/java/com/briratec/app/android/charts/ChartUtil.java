package com.briratec.app.android.charts;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.briratec.app.android.datastructures.UiType;
import com.briratec.app.api.ChartResponseParser;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the web charts page lives and the javascript that hands it the chart data. The page is the
 * one the server serves (downloaded by ChartFragment); each UiType shows it a little differently.
 */
public class ChartUtil {

    private static final String TAG = "ChartUtil";

    private final UiType uiType;

    private ChartUtil(UiType uiType) {
        this.uiType = uiType;
    }

    public static ChartUtil create(UiType uiType) {
        return new ChartUtil(uiType);
    }

    /**
     * The downloaded page, in the app's private files (where DownloadService saves it).
     */
    public File getChartsHtmlFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * The ACER look shows the charts only once the page has its section (the page then calls
     * BriratecBridge.setVisible); the default look shows the page as it loads.
     */
    public void setVisibilityOnCreate(WebView webView) {
        // Without INVISIBLE here, the ACER look would show the page before its section is loaded.
        webView.setVisibility(uiType == UiType.ACER ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Whether the header's calendar button opens the chart menu (day, week, log).
     */
    public boolean showMenu() {
        // Every UiType gets the menu; uiType is not consulted here.
        return true;
    }

    /**
     * @param responseBody the server's chart answer (see ChartResponseParser), which ends yesterday
     * @param activityData today's activity, added as the last day
     * @param units        0 for metric (distance in km), anything else for imperial (miles)
     * @return javascript giving the page one entry per day: date, steps, distance, calories, stairs
     * and active minutes; the data is null when the answer can't be read
     */
    public String getActivityDataString(String responseBody, ActivityData activityData, int units) {
        JSONArray days = null;
        try {
            // The parser fills this with each day's start in seconds, mapped to that day's index
            // in the returned array. LongSparseArray keeps its keys sorted, so the entries go out
            // in date order.
            LongSparseArray<Integer> dayStarts = new LongSparseArray<Integer>();
            ActivityData[] data = ChartResponseParser.parseChartResponses(responseBody, activityData, null, dayStarts);
            DateFormat format = DateUtil.getDateFormatter();
            days = new JSONArray();
            for (int i = 0; i < dayStarts.size(); i++) {
                ActivityData day = data[dayStarts.valueAt(i)];
                // Only imperial is converted. With units 0 the stored km are sent as they are.
                double distance = units == 0 ? day.getDistance() : WeightsAndMeasuresUtil.convertToImperialMiles(day.getDistance());
                JSONObject entry = new JSONObject();
                entry.put("date", format.format(new Date(TimeUnit.SECONDS.toMillis(dayStarts.keyAt(i)))));
                entry.put("steps", day.getStepCount());
                entry.put("distance", distance);
                entry.put("calories", day.getCalories());
                entry.put("stairs", day.getStairCount());
                // Sent as a fraction of minutes, e.g. 90 active seconds become 1.5.
                entry.put("minutes", day.getActivitySeconds() / 60.0);
                days.put(entry);
            }
        } catch (JSONException e) {
            Log.e(TAG, "could not read chart data", e);
            // A partly built array is dropped, so the page gets null rather than only some of the
            // days.
            days = null;
        }
        // A JSONArray prints as a javascript array literal; null prints as "null".
        return "var activityData = " + days + ";\n"
                + "Briratec.loadActivityData(activityData, " + units + ");\n";
    }

    /**
     * @param responseBody     the server's sleep answer: {"sleep": [{"logs", "totalMinutes", "typeMinutes"}]}
     * @param sleepMinutes     today's minutes of sleep
     * @param sleepTypeMinutes today's minutes of each sleep type, as a JSON array
     */
    public String getSleepDataString(String responseBody, String sleepMinutes, String sleepTypeMinutes) {
        JSONArray sleep = null;
        try {
            // On failure sleep stays null, but today's values are still handed over.
            sleep = new JSONObject(responseBody).getJSONArray("sleep");
        } catch (JSONException e) {
            Log.e(TAG, "could not read sleep data", e);
        }
        // Both today values go into the script as raw text, so they must already be valid
        // javascript values (a number, a JSON array).
        return "var sleepData = " + sleep + ";\n"
                + "var todaySleepMinutes = " + sleepMinutes + ";\n"
                + "var todaySleepTypeMinutes = " + sleepTypeMinutes + ";\n"
                + "Briratec.loadSleepData(sleepData, todaySleepMinutes, todaySleepTypeMinutes);\n";
    }

    /**
     * @param daysDist the day's distance goal, already in the user's unit
     */
    public String getGoalsDataString(User user, double daysDist) {
        JSONObject goals = new JSONObject();
        try {
            goals.put("steps", user.getGoalSteps());
            goals.put("distance", daysDist);
            goals.put("calories", user.getGoalCalories());
            goals.put("stairs", user.getGoalStairs());
            goals.put("minutes", user.getGoalMinutes());
            goals.put("sleep", user.getGoalSleep());
        } catch (JSONException e) {
            // only thrown for NaN or infinite goals
            Log.e(TAG, "could not write goals", e);
        }
        // After a failed put, the goals hold only the keys written before it.
        return "var goals = " + goals + ";\n"
                + "Briratec.loadGoals(goals);\n";
    }

    /**
     * @param activityType the section title of the chart to show (ChartActivityType's string)
     * @param locale       the culture tag the page translates into, e.g. "en-US"
     */
    public String getSectionsDataString(String activityType, String locale, int units) {
        // quote escapes and wraps each string, so a quote in a title or tag can't end the
        // javascript string early.
        return "Briratec.loadSections(" + JSONObject.quote(activityType) + ", " + JSONObject.quote(locale)
                + ", " + units + ");\n";
    }
}
