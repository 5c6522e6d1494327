/*
 * Stand-in for the backend's activity upload, file offload, charts, sleep, stats, heart rate, journal and weather endpoints (part of the backend server stand-in, see BackendStandIn).
 * It keeps per account each day's motions as last posted (post_activity_GAE), the offloaded
 * device files and what they record, the journal logs, and the minute-error reports; the charts,
 * stats, sleep, heart-rate and journal answers are worked out from them. Device files are read as
 * UTF-8 lines: "hr <epoch seconds> <bpm>" is a heart-rate sample, "sleep <start epoch seconds>
 * <minutes of type 0> <type 1> <type 2>" a sleep session; other lines are kept unread. Weather
 * forecasts are kept per place, as a test puts them (putForecast).
 */
package com.briratec.backend;

import com.briratec.app.rootUrl.RootUrlConstants;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityEndpoints {

    /** The journal types the server keeps (the app's JournalType values). */
    private static final String[] JOURNAL_TYPES = {"pain", "anxiety", "sleep_quality"};
    /** The motions fields summed and compared (ActivityData's JSON names). */
    private static final String[] FIELDS = {"walkCount", "runCount", "stairCount", "activitySeconds", "calories", "distance"};
    /** How far back heart-rate samples are answered: the charts' three months. */
    private static final long HEART_RATE_DAYS = 92;

    /** What the stand-in keeps for one account. */
    private static final class Activity {
        /** Each day's motions by activityDate ("yyyy-MM-dd"); a later post of a day replaces it. */
        final TreeMap<String, JSONObject> days = new TreeMap<String, JSONObject>();
        JSONObject energy = new JSONObject();
        /** bpm by epoch seconds */
        final TreeMap<Long, Integer> heartRate = new TreeMap<Long, Integer>();
        /** minutes of each sleep type by the session's start (epoch seconds) */
        final TreeMap<Long, int[]> sleep = new TreeMap<Long, int[]>();
        /** type -> value by epoch seconds */
        final Map<String, TreeMap<Long, Integer>> journal = new HashMap<String, TreeMap<Long, Integer>>();
        final JSONArray files = new JSONArray();
        final JSONArray minuteErrors = new JSONArray();
    }

    private static final Map<Long, Activity> activityByUser = new HashMap<Long, Activity>();

    /**
     * How the map's get_weather URL ends (after API_PATH + key): a template the app fills with its
     * weather API key, latitude and longitude (String.format, Locale.US), e.g. "/KEY/51.500000,-0.120000".
     */
    static final String WEATHER_PLACE = "/%s/%f,%f";
    /** Today's forecast (a "forecastday" object) by place, see place(). */
    private static final Map<String, JSONObject> forecasts = new HashMap<String, JSONObject>();

    private ActivityEndpoints() {
    }

    /**
     * The steps the account uploaded between the two times (epoch seconds, from inclusive, to
     * exclusive); the leaderboard and stats of other endpoint files read it.
     */
    static int totalSteps(long userId, long fromSeconds, long toSeconds) {
        Activity activity = activityByUser.get(userId);
        int steps = 0;
        if (activity != null) {
            for (Map.Entry<String, JSONObject> day : activity.days.entrySet()) {
                long start = dayStart(day.getKey());
                if (start >= fromSeconds && start < toSeconds) {
                    steps += day.getValue().optInt("walkCount") + day.getValue().optInt("runCount");
                }
            }
        }
        return steps;
    }

    /**
     * {"steps", "calories", "distance" (km), "time" (minutes)}: the account's daily averages over
     * the days it uploaded in the last 30 (today included), all 0 when there are none; the
     * "thirtyDayAverages" extra that the social endpoints attach to a user.
     */
    static JSONObject thirtyDayAverages(long userId) throws JSONException {
        Activity activity = activityByUser.get(userId);
        String from = format(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(29));
        Map<String, JSONObject> days = activity == null ? new TreeMap<String, JSONObject>() : activity.days.tailMap(from, true);
        JSONObject total = sum(days.values());
        int count = Math.max(1, days.size());
        return new JSONObject().put("steps", (int) ((total.getDouble("walkCount") + total.getDouble("runCount")) / count))
                .put("calories", (int) (total.getDouble("calories") / count)).put("distance", total.getDouble("distance") / count)
                .put("time", (long) (total.getDouble("activitySeconds") / 60 / count));
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
        endpoints.put(RootUrlConstants.POST_ACTIVITY_GAE, BackendStandIn.withSession(ActivityEndpoints::postActivity));
        endpoints.put(RootUrlConstants.POST_MINUTE_ERROR, BackendStandIn.withSession(ActivityEndpoints::postMinuteError));
        endpoints.put(RootUrlConstants.POST_GENERIC_FILE, BackendStandIn.withSession(ActivityEndpoints::postFiles));
        endpoints.put(RootUrlConstants.GET_CHARTS, BackendStandIn.withSession(ActivityEndpoints::charts));
        endpoints.put(RootUrlConstants.GET_STATS, BackendStandIn.withSession(ActivityEndpoints::stats));
        endpoints.put(RootUrlConstants.GET_SLEEP, BackendStandIn.withSession(ActivityEndpoints::sleep));
        endpoints.put(RootUrlConstants.GET_HEART_RATE, BackendStandIn.withSession(ActivityEndpoints::heartRate));
        endpoints.put(RootUrlConstants.GET_JOURNAL, BackendStandIn.withSession(ActivityEndpoints::journal));
        endpoints.put(RootUrlConstants.POST_JOURNAL_EDIT, BackendStandIn.withSession(ActivityEndpoints::editJournal));
        endpoints.put(RootUrlConstants.GET_WEB_CHARTS, call -> new BackendStandIn.Answer(200, WEBCHARTS_PAGE));
        endpoints.put(RootUrlConstants.GET_WEATHER, ActivityEndpoints::weather);
    }

    private static Activity activity(BackendStandIn.Call call) {
        Activity activity = activityByUser.get(call.account.userId);
        if (activity == null) {
            activity = new Activity();
            activityByUser.put(call.account.userId, activity);
        }
        return activity;
    }

    private static BackendStandIn.Answer success() throws JSONException {
        return BackendStandIn.Answer.ok(new JSONObject().put("success", true));
    }

    // ---------------------------------------------------------------------------------------------
    // uploads
    // ---------------------------------------------------------------------------------------------

    /**
     * {"motions": {walkCount, runCount, stairCount, activitySeconds, calories, distance,
     * activityDate} (or an array of them), "energy"?: {created, earned, consumed}}: each day's
     * totals so far, so they replace what that day had.
     */
    private static BackendStandIn.Answer postActivity(BackendStandIn.Call call) throws JSONException {
        JSONObject body = call.json();
        JSONArray motions = body.optJSONArray("motions");
        if (motions == null) {
            motions = new JSONArray().put(body.getJSONObject("motions"));
        }
        Activity activity = activity(call);
        for (int i = 0; i < motions.length(); i++) {
            JSONObject day = motions.getJSONObject(i);
            dayStart(day.getString("activityDate"));
            activity.days.put(day.getString("activityDate"), new JSONObject(day.toString()));
        }
        if (body.has("energy")) {
            activity.energy = body.getJSONObject("energy");
        }
        return success();
    }

    /** Any JSON report of minutes the device failed to record; kept as posted. */
    private static BackendStandIn.Answer postMinuteError(BackendStandIn.Call call) throws JSONException {
        activity(call).minuteErrors.put(call.json());
        return success();
    }

    /**
     * {"user_id", "device_id", "app_version", ..., "files": [{"downloaded_CRC", "expected_CRC",
     * "trial_number", "filename", "file_contents_64", "timestamp", "timezone"}]}: a file whose
     * checksum does not match arrived damaged, and the whole post is refused (400) so the device
     * keeps it for another try; otherwise the files are kept and read.
     */
    private static BackendStandIn.Answer postFiles(BackendStandIn.Call call) throws JSONException {
        JSONArray files = call.json().getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            if (file.getLong("downloaded_CRC") != file.getLong("expected_CRC")) {
                return new BackendStandIn.Answer(400, new JSONObject().put("error", "checksum mismatch")
                        .put("filename", file.getString("filename")).toString());
            }
        }
        Activity activity = activity(call);
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            activity.files.put(file);
            String text = new String(Base64.getMimeDecoder().decode(file.getString("file_contents_64")), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                String[] f = line.trim().split("\\s+");
                try {
                    if (f[0].equals("hr") && f.length == 3) {
                        activity.heartRate.put(Long.parseLong(f[1]), Integer.parseInt(f[2]));
                    } else if (f[0].equals("sleep") && f.length == 5) {
                        activity.sleep.put(Long.parseLong(f[1]), new int[]{
                                Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])});
                    }
                } catch (NumberFormatException e) {
                    // a line that is not a record is kept unread, with the file
                }
            }
        }
        return success();
    }

    // ---------------------------------------------------------------------------------------------
    // charts, stats, sleep, heart rate
    // ---------------------------------------------------------------------------------------------

    /** Headers startDate, endDate ("yyyy-MM-dd", inclusive): {"motions": [each day with activity]}. */
    private static BackendStandIn.Answer charts(BackendStandIn.Call call) throws JSONException {
        String start = date(call, "startDate");
        String end = date(call, "endDate");
        JSONArray motions = new JSONArray();
        for (JSONObject day : activity(call).days.subMap(start, true, end, true).values()) {
            motions.put(day);
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("motions", motions));
    }

    /**
     * Header activityDate: {"stats": {"weeklyMotions" (the seven days through it), "totalMotions",
     * "bestMotions" (the day with most steps), "bestIndividualMotions" (each figure's best),
     * "totalMotionsForAverage", "numAvgDays" (days with activity)}}.
     */
    private static BackendStandIn.Answer stats(BackendStandIn.Call call) throws JSONException {
        String date = date(call, "activityDate");
        TreeMap<String, JSONObject> days = activity(call).days;
        String weekStart = format(TimeUnit.MILLISECONDS.toSeconds(parse(date).getTime()) - TimeUnit.DAYS.toSeconds(6));
        JSONObject best = new JSONObject();
        int bestSteps = -1;
        JSONObject bestEach = new JSONObject();
        for (JSONObject day : days.values()) {
            int steps = day.optInt("walkCount") + day.optInt("runCount");
            if (steps > bestSteps) {
                bestSteps = steps;
                best = day;
            }
            for (String field : FIELDS) {
                bestEach.put(field, Math.max(bestEach.optDouble(field, 0), day.optDouble(field, 0)));
            }
        }
        JSONObject total = sum(days.values());
        JSONObject stats = new JSONObject();
        stats.put("weeklyMotions", sum(days.subMap(weekStart, true, date, true).values()));
        stats.put("totalMotions", total);
        stats.put("bestMotions", best);
        stats.put("bestIndividualMotions", bestEach);
        stats.put("totalMotionsForAverage", total);
        stats.put("numAvgDays", days.size());
        return BackendStandIn.Answer.ok(new JSONObject().put("stats", stats));
    }

    /**
     * Headers startDate, endDate ("yyyy-MM-dd", inclusive): {"sleep": [{"logs": [{"startTime",
     * "endTime"}], "totalMinutes", "typeMinutes": [3 numbers]}]}, the sessions that ended on those
     * days, oldest first.
     */
    private static BackendStandIn.Answer sleep(BackendStandIn.Call call) throws JSONException {
        String start = date(call, "startDate");
        String end = date(call, "endDate");
        JSONArray sessions = new JSONArray();
        for (Map.Entry<Long, int[]> session : activity(call).sleep.entrySet()) {
            int[] type = session.getValue();
            int minutes = type[0] + type[1] + type[2];
            long endTime = session.getKey() + TimeUnit.MINUTES.toSeconds(minutes);
            String endDay = format(endTime);
            if (endDay.compareTo(start) >= 0 && endDay.compareTo(end) <= 0) {
                sessions.put(new JSONObject()
                        .put("logs", new JSONArray().put(new JSONObject().put("startTime", session.getKey()).put("endTime", endTime)))
                        .put("totalMinutes", minutes)
                        .put("typeMinutes", new JSONArray().put(type[0]).put(type[1]).put(type[2])));
            }
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("sleep", sessions));
    }

    /**
     * {"data": [{"date" (epoch seconds), "value" (bpm)}], oldest first, of the last three months;
     * "ranges": {"low", "high"}, the lowest and highest of them (0 when none)}.
     */
    private static BackendStandIn.Answer heartRate(BackendStandIn.Call call) throws JSONException {
        long from = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(HEART_RATE_DAYS);
        JSONArray data = new JSONArray();
        int low = Integer.MAX_VALUE;
        int high = 0;
        for (Map.Entry<Long, Integer> sample : activity(call).heartRate.tailMap(from, true).entrySet()) {
            data.put(new JSONObject().put("date", sample.getKey()).put("value", sample.getValue()));
            low = Math.min(low, sample.getValue());
            high = Math.max(high, sample.getValue());
        }
        JSONObject ranges = new JSONObject().put("low", data.length() == 0 ? 0 : low).put("high", high);
        return BackendStandIn.Answer.ok(new JSONObject().put("data", data).put("ranges", ranges));
    }

    // ---------------------------------------------------------------------------------------------
    // journal
    // ---------------------------------------------------------------------------------------------

    /**
     * ?type=..&startDate=..&endDate= (epoch seconds, inclusive): {"journals": [{"type", "journal":
     * [{"date", "entries": [{"timestamp", "value"}]}]}]}, one object per day with logs, oldest
     * first. Every type is answered: the app always asks for all, and the stand-in's query reading
     * keeps only the last of repeated parameters.
     */
    private static BackendStandIn.Answer journal(BackendStandIn.Call call) throws JSONException {
        long start = Long.parseLong(call.query.get("startDate"));
        long end = Long.parseLong(call.query.get("endDate"));
        Activity activity = activity(call);
        JSONArray journals = new JSONArray();
        for (String type : JOURNAL_TYPES) {
            TreeMap<String, JSONArray> byDay = new TreeMap<String, JSONArray>();
            TreeMap<Long, Integer> logs = activity.journal.get(type);
            if (logs != null) {
                for (Map.Entry<Long, Integer> log : logs.subMap(start, true, end, true).entrySet()) {
                    String day = format(log.getKey());
                    if (!byDay.containsKey(day)) {
                        byDay.put(day, new JSONArray());
                    }
                    byDay.get(day).put(new JSONObject().put("timestamp", log.getKey()).put("value", log.getValue()));
                }
            }
            JSONArray journal = new JSONArray();
            for (Map.Entry<String, JSONArray> day : byDay.entrySet()) {
                journal.put(new JSONObject().put("date", day.getKey()).put("entries", day.getValue()));
            }
            journals.put(new JSONObject().put("type", type).put("journal", journal));
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("journals", journals));
    }

    /**
     * {"type", "timestamp" (epoch seconds), "value"}: sets the log of that type at that moment
     * (a new one, or the one there replaced); 400 for a type the server does not keep.
     */
    private static BackendStandIn.Answer editJournal(BackendStandIn.Call call) throws JSONException {
        JSONObject log = call.json();
        String type = log.getString("type");
        if (!java.util.Arrays.asList(JOURNAL_TYPES).contains(type)) {
            return new BackendStandIn.Answer(400, new JSONObject().put("error", "unknown journal type " + type).toString());
        }
        Activity activity = activity(call);
        if (!activity.journal.containsKey(type)) {
            activity.journal.put(type, new TreeMap<Long, Integer>());
        }
        activity.journal.get(type).put(log.getLong("timestamp"), log.getInt("value"));
        return success();
    }

    // ---------------------------------------------------------------------------------------------
    // weather
    // ---------------------------------------------------------------------------------------------

    /**
     * Sets today's forecast at a place (the answer for any point within about half a kilometre):
     * the icon name (e.g. "chancerain", "clear") and the high and low in Celsius.
     */
    public static void putForecast(double latitude, double longitude, String icon, int highCelsius, int lowCelsius) {
        synchronized (BackendStandIn.class) {
            try {
                forecasts.put(place(latitude, longitude), new JSONObject().put("icon", icon)
                        .put("high", temperature(highCelsius)).put("low", temperature(lowCelsius)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String place(double latitude, double longitude) {
        return String.format(Locale.US, "%.2f,%.2f", latitude, longitude);
    }

    private static JSONObject temperature(int celsius) throws JSONException {
        return new JSONObject().put("celsius", String.valueOf(celsius))
                .put("fahrenheit", String.valueOf(Math.round(celsius * 9 / 5.0 + 32)));
    }

    /**
     * WEATHER_PLACE filled in (path "KEY", "latitude,longitude"): {"forecast": {"simpleforecast":
     * {"forecastday": [today]}}}, the shape WeatherAlertBuilder reads; 404 for a place with no
     * forecast. Needs no session: the forecast is the place's, not the account's.
     */
    private static BackendStandIn.Answer weather(BackendStandIn.Call call) throws JSONException {
        String[] at = call.pathParams.size() == 2 && !call.pathParams.get(0).isEmpty() ? call.pathParams.get(1).split(",") : new String[0];
        if (at.length != 2) {
            throw new JSONException("expected /key/latitude,longitude");
        }
        JSONObject today;
        try {
            today = forecasts.get(place(Double.parseDouble(at[0]), Double.parseDouble(at[1])));
        } catch (NumberFormatException e) {
            throw new JSONException("not a latitude,longitude: " + call.pathParams.get(1));
        }
        if (today == null) {
            return new BackendStandIn.Answer(404, new JSONObject().put("error", "no forecast for " + call.pathParams.get(1)).toString());
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("forecast", new JSONObject().put("simpleforecast",
                new JSONObject().put("forecastday", new JSONArray().put(today)))));
    }

    // ---------------------------------------------------------------------------------------------
    // days
    // ---------------------------------------------------------------------------------------------

    private static JSONObject sum(Iterable<JSONObject> days) throws JSONException {
        JSONObject total = new JSONObject();
        for (String field : FIELDS) {
            total.put(field, 0);
        }
        for (JSONObject day : days) {
            for (String field : FIELDS) {
                total.put(field, total.getDouble(field) + day.optDouble(field, 0));
            }
        }
        return total;
    }

    /** A "yyyy-MM-dd" header; 422 (through JSONException) when missing or malformed. */
    private static String date(BackendStandIn.Call call, String header) throws JSONException {
        String value = call.headers.getFirst(header);
        if (value == null) {
            throw new JSONException("missing header " + header);
        }
        dayStart(value);
        return value;
    }

    private static Date parse(String day) throws JSONException {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
        } catch (ParseException e) {
            throw new JSONException("not a yyyy-MM-dd date: " + day);
        }
    }

    /** The day's local midnight, epoch seconds. */
    private static long dayStart(String day) {
        try {
            return TimeUnit.MILLISECONDS.toSeconds(parse(day).getTime());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static String format(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(TimeUnit.SECONDS.toMillis(epochSeconds)));
    }

    // ---------------------------------------------------------------------------------------------
    // the web charts page
    // ---------------------------------------------------------------------------------------------

    /**
     * The charts page ChartFragment downloads: the Briratec object its javascript calls reach,
     * drawing the chosen section's days (daily) or weeks (weekly) as bars, and the journal logs
     * (log view) whose bar a tap hands back to the app as the entry to edit.
     */
    private static final String WEBCHARTS_PAGE = """
            <!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            <style>body{font-family:sans-serif;margin:8px}.bar{background:#3a8;margin:2px 0;color:#fff;white-space:nowrap}
            #spinner{display:none}</style></head><body><h3 id="title"></h3><div id="spinner">&hellip;</div><div id="chart"></div>
            <script>
            var Briratec = (function () {
              var views = ["daily", "weekly", "log"], view = 0, section = "", units = 0, data = {}, goals = {};
              var keys = {steps: "steps", distance: "distance", calories: "calories", stairs: "stairs", activ: "minutes"};
              function key() { var s = section.toLowerCase(); for (var k in keys) if (s.indexOf(k) >= 0) return keys[k]; return null; }
              function rows() {
                if (views[view] == "log") return (data.journal || []).map(function (j) { return [j.date, j.value, j.entry]; });
                var s = section.toLowerCase(), days;
                if (s.indexOf("sleep") >= 0) days = (data.sleep || []).map(function (x) { return [new Date(x.logs[0].startTime * 1000).toISOString().slice(0, 10), x.totalMinutes]; });
                else if (s.indexOf("heart") >= 0) days = (data.heart || []).map(function (x) { return [new Date(x.date * 1000).toISOString().slice(0, 16), x.value]; });
                else { var k = key() || "steps"; days = (data.activity || []).map(function (d) { return [d.date, d[k]]; }); }
                if (views[view] == "daily") return days.slice(-7);
                var weeks = [];
                for (var i = 0; i < days.length; i += 7) {
                  var w = days.slice(i, i + 7); weeks.push([w[0][0], w.reduce(function (a, d) { return a + (+d[1] || 0); }, 0)]);
                }
                return weeks;
              }
              function draw() {
                document.getElementById("title").textContent = section;
                var r = rows(), max = Math.max.apply(null, r.map(function (x) { return +x[1] || 0; }).concat([1]));
                var chart = document.getElementById("chart"); chart.innerHTML = "";
                r.forEach(function (x) {
                  var b = document.createElement("div"); b.className = "bar";
                  b.style.width = Math.max(2, 100 * (+x[1] || 0) / max) + "%"; b.textContent = x[0] + "  " + Math.round((+x[1] || 0) * 100) / 100;
                  if (x[2]) b.onclick = function () { BriratecBridge.setCurrentEntry(JSON.stringify(x[2])); };
                  chart.appendChild(b);
                });
              }
              return {
                getAvailableViews: function () { return JSON.stringify({views: views, selectedView: view}); },
                setCurrentView: function (name) { if (views.indexOf(name) >= 0) view = views.indexOf(name); draw(); },
                loadTranslation: function (locale) { document.documentElement.lang = locale; },
                loadSections: function (name, locale, u) { section = name; units = u; draw(); BriratecBridge.setVisible(); },
                loadGoals: function (g) { goals = g; },
                loadActivityData: function (days, u) { data.activity = days || []; units = u; draw(); },
                loadSleepData: function (sleep) { data.sleep = sleep || []; draw(); },
                loadAverageRestingHeartRateData: function (hr) { data.heart = hr || []; draw(); },
                loadJournalData: function (j) {
                  var byTime = {};
                  ((j && j.journals) || []).forEach(function (t) { t.journal.forEach(function (d) { d.entries.forEach(function (e) {
                    var x = byTime[e.timestamp] || (byTime[e.timestamp] = {timestamp: e.timestamp}); x[t.type] = e.value; }); }); });
                  data.journal = Object.keys(byTime).sort().map(function (t) {
                    var x = byTime[t], v = x.pain != null ? x.pain : x.anxiety != null ? x.anxiety : x.sleep_quality;
                    return {date: new Date(t * 1000).toISOString().slice(0, 16), value: v, entry: x}; });
                  draw();
                },
                toggleSpinner: function (on) { document.getElementById("spinner").style.display = on ? "block" : "none"; }
              };
            })();
            </script></body></html>
            """;
}
