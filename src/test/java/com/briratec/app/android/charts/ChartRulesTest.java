/*
 * Checks ChartUtil and ChartCacheManager. The activity chart's day list starts at the response's
 * first date and runs through today, with today taken from the app's own count and distances
 * converted by the unit argument. A response that is not JSON yields null data. The cache is keyed
 * by the signed-in user's id and chart type, lives beyond a single manager instance, and goes
 * empty once its saved time falls before today's midnight.
 */
package com.briratec.app.android.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briratec.app.android.datastructures.UiType;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chart data rules: which days a chart covers, the unit its distances are in, and how long a
 * cached copy is used.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void activityChartRunsDayByDayThroughTodayInTheUsersUnit() throws JSONException {
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        // Formatted with the app's own date formatter so the date matches the one the chart writes
        // for that day.
        String date = DateUtil.getDateFormatter().format(twoDaysAgo.getTime());
        String response = new JSONObject().put("motions", new JSONArray().put(new JSONObject()
                .put("activityDate", date).put("walkCount", 100).put("runCount", 50)
                .put("activitySeconds", 600).put("distance", 1.609344))).toString();
        ActivityData today = new ActivityData(10, 0, 3, 60, 5, 0);
        ChartUtil chartUtil = ChartUtil.create(UiType.ACER);

        // With unit 1 the list covers two days ago, yesterday and today, so three entries.
        JSONArray days = days(chartUtil.getActivityDataString(response, today, 1));
        assertEquals(3, days.length());
        assertEquals(date, days.getJSONObject(0).getString("date"));
        // Steps are walkCount plus runCount: 100 + 50 = 150.
        assertEquals(150, days.getJSONObject(0).getInt("steps"));
        // With unit 1 the distance is divided by 1.609344, the kilometres-per-mile ratio, so
        // 1.609344 becomes 1.0.
        assertEquals(1.0, days.getJSONObject(0).getDouble("distance"), 1e-9);
        // Minutes come from activitySeconds: 600 / 60 = 10.
        assertEquals(10.0, days.getJSONObject(0).getDouble("minutes"), 1e-9);
        // a day without activity is still there, empty; today is the app's own count
        assertEquals(0, days.getJSONObject(1).getInt("steps"));
        assertEquals(DateUtil.getCurrentDateAsString(), days.getJSONObject(2).getString("date"));
        // Today's entry takes its 10 steps from the ActivityData passed in, not from the response.
        assertEquals(10, days.getJSONObject(2).getInt("steps"));

        // With unit 0 the distance is passed through unchanged.
        assertEquals(1.609344, days(chartUtil.getActivityDataString(response, today, 0)).getJSONObject(0).getDouble("distance"), 1e-9);
        // A response that is not JSON still gives a script, with activityData set to null.
        assertTrue(chartUtil.getActivityDataString("<html>", today, 0).startsWith("var activityData = null;"));
    }

    @Test
    public void cachedChartLastsTheDayItWasSavedOnForItsUserOnly() {
        signIn(7);
        ChartCacheManager cache = new ChartCacheManager(context);
        // Nothing saved yet loads as an empty string, not null.
        assertEquals("", cache.loadDataString(ChartCacheType.SLEEP));
        cache.saveDataString(ChartCacheType.SLEEP, "{\"sleep\":[]}");
        // A new manager reads what the first one saved, so the data outlives the instance.
        assertEquals("{\"sleep\":[]}", new ChartCacheManager(context).loadDataString(ChartCacheType.SLEEP));
        assertEquals("", cache.loadDataString(ChartCacheType.ACTIVITY));

        signIn(8);
        // User 8 gets nothing from user 7's sleep cache.
        assertEquals("", new ChartCacheManager(context).loadDataString(ChartCacheType.SLEEP));

        signIn(7);
        // Moves user 7's saved time, stored under the key userId_TYPE_saved_at, to 1 ms before
        // midnight, so the copy counts as saved before today and loads as empty.
        context.getSharedPreferences(ChartCacheManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("7_SLEEP_saved_at", DateUtil.getMidnight().getTime() - 1).commit();
        assertEquals("", new ChartCacheManager(context).loadDataString(ChartCacheType.SLEEP));
    }

    private void signIn(long userId) {
        User user = new User();
        user.setBriratecUserId(userId);
        // The cache reads the signed-in user from these prefs to build its keys.
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(context), user);
    }

    /** The day list in the page script "var activityData = [...];\n...". */
    private static JSONArray days(String script) throws JSONException {
        String prefix = "var activityData = ";
        // Cuts the script at its first ";\n", which ends the day list.
        return new JSONArray(script.substring(prefix.length(), script.indexOf(";\n")));
    }
}
