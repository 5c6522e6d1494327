/*
 * Keeps today's journal value for each type up to date for registered listeners. fetchTodayData
 * first replays a value cached in the user's SharedPreferences and drops it if it is not from
 * today. Then, while the needUpdatedData flag is set, it sends a GET for all types over today's
 * window. From the response, one entry per type is cached and pushed to the listeners whose type
 * matches. editLog posts a change and, on a 200 for a timestamp within today, sets the flag and
 * fetches again; fetchChartJournalData reuses the same GET builder over about ninety days and
 * hands the raw result to the caller.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalManager   {

    /**
     * Sent to listeners when today has no entry for a type, when the cached entry is from another
     * day, or when the response holds no entries.
     */
    public static final int NO_DATA = -1;
    /**
     * Starts true so the first fetchTodayData goes to the server. It is cleared as a request
     * starts and set again on a non-200 reply or after a successful edit for today.
     */
    private boolean needUpdatedData = true;

    /**
     * Being a set, the same listener added twice is held once; each result goes to every listener
     * whose type matches.
     */
    private final Set<TodayJournalListener> listeners = new HashSet<>();

    public void addListener(TodayJournalListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TodayJournalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts type, timestamp and value as a JSON string. The caller's receiver gets the code and
     * data only after the internal receiver below has handled them.
     */
    public void editLog(final Context context,
                        final User user,
                        final LogEntry logEntry,
                        final ResultReceiver resultReceiver) throws JSONException {
        final String urlString = RootUrl.getInstance().getUrlFromMap("post_journal_edit");
        final long epochSeconds = logEntry.getEpochSeconds();
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", logEntry.getType().getValue());
        jsonObject.put("timestamp", epochSeconds);
        jsonObject.put("value", logEntry.getValue());

        final ResultReceiver editReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                // If this was a success, notify listeners only if this was for 'today' journal.
                if (resultCode == 200) {
                    // Edits to other days leave today's cached values alone, so no refetch
                    // happens.
                    if (isToday(epochSeconds)) {
                        notifyDataSetChanged(context, user);
                    }
                }
                // Forwarded for every code, including failures.
                resultReceiver.send(resultCode, resultData);
            }
        };

        final IntentParams intentParams = new IntentParams.Builder(context, urlString, editReceiver)
                .payload(jsonObject.toString())
                .cls(StriivRestService.class)
                .requestBodyContentType(BaseRestService.ContentType.STRING)
                .build();

        final Intent intent = StriivRestService.buildPostIntent(intentParams);
        StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
        startService(context, intent);
    }

    void notifyDataSetChanged(Context context, User user) {
        needUpdatedData = true;
        // A null type skips the cache replay, so only the server refresh runs.
        fetchTodayData(context, user, null);
    }

    public void fetchTodayData(final Context context, User user, JournalType type) {
        if (type != null) {
            final SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(context);
            final String oldResult = prefs.getString(type.getValue(), null);
            if (oldResult != null) {
                try {
                    //parse out old value and send result asap.
                    LogEntry entry = new LogEntry(oldResult, type);
                    final long timestamp = entry.getEpochSeconds();
                    // For example, a value cached yesterday is removed here and listeners get
                    // NO_DATA instead.
                    if (isToday(timestamp)) {
                        sendResult(type, entry.getValue());
                    } else {
                        prefs.edit().remove(type.getValue()).apply();
                        sendResult(type, NO_DATA);
                    }
                } catch (JSONException e) {
                    // On a parse error the bad cache entry is removed but nothing is sent for this
                    // type; the server refresh below may still deliver a value.
                    Log.e(getClass().getName(), "unable to parse journal for type: " + type, e);
                    Crashlytics.getInstance().core.logException(e);
                    prefs.edit().remove(type.getValue()).apply();
                }
            } else {
                sendResult(type, NO_DATA);
            }
        }

        // This runs after the replay, so a listener can get two values in a row: the cached one
        // first, then the fresh one.
        if (needUpdatedData) {
            retrieveTodayJournalData(context, user);
        }
    }

    public void fetchChartJournalData(final Context context, User user, final ResultReceiver resultReceiver) {
        final String urlString = RootUrl.getInstance().getUrlFromMap("get_journal");
        final long now = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getEndOfDay().getTime());
        // Three 30-day months come to 7,776,000 seconds, so the window starts about 90 days before
        // the end of today.
        final long threeMonths = 60 * 60 * 24 * 30 * 3; // 2592000 = 1 month. assumes month == 30 days
        final long start = now - threeMonths;
        makeGetRequest(context, user, urlString, JournalType.values(), start, now, resultReceiver);
    }

    private void retrieveTodayJournalData(final Context context, User user) {
        // Cleared before the request is sent, so further calls made while it is in flight send no
        // duplicate request.
        needUpdatedData = false;
        final String urlString = RootUrl.getInstance().getUrlFromMap("get_journal");
        // Today's window in epoch seconds, from midnight to end of day, the same bounds isToday
        // uses.
        final long start = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getMidnight().getTime());
        final long end = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getEndOfDay().getTime());

        final ResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                final String responseString = StriivRestService.getResponseStringFromBundle(resultData);
                switch (resultCode) {
                    case 200:
                        try {
                            final JSONObject jsonObject = new JSONObject(responseString);
                            final JSONArray jsonArray = jsonObject.getJSONArray("journals");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject journalJSONObject = jsonArray.getJSONObject(i);
                                // For each journal, there is a separate entry
                                parseTodayValuesForJournal(context, journalJSONObject);
                            }
                        } catch (JSONException e) {
                            // A JSON error stops the remaining journals from being processed, and
                            // the flag stays false, so later fetches do not retry on their own.
                            Log.e(getClass().getName(), "unable to parse request response: " + responseString, e);
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(getClass().getName(), "failed to retrieve todayJournalData with result " + resultCode);
                        // Setting the flag again lets the next fetchTodayData retry the request.
                        needUpdatedData = true;
                        break;
                }
            }
        };

        makeGetRequest(context, user, urlString, JournalType.values(), start, end, resultReceiver);
    }

    private void makeGetRequest(Context context,
                                User user,
                                String urlString,
                                JournalType[] types,
                                long start,
                                long end,
                                ResultReceiver resultReceiver) {

        // The types array must not be empty, or reading types[0] throws. With types a and b and
        // window S to E, this gives "?type=a&type=b&startDate=S&endDate=E".
        urlString += "?type=" + types[0].getValue();
        for (int i = 1; i < types.length; i++) {
            urlString += "&type=" + types[i].getValue();
        }

        urlString += "&startDate=" + start + "&endDate=" + end;

        final IntentParams intentParams =
                new IntentParams.Builder(context, urlString, resultReceiver)
                        .cls(StriivRestService.class)
                        .build();
        final Intent intent = StriivRestService.buildGetIntent(intentParams);
        StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
        startService(context, intent);
    }

    /**
     * Every request this class makes is started through this one method.
     */
    void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    private void parseTodayValuesForJournal(Context context, JSONObject jsonObject) throws JSONException {
        final String typeString = jsonObject.getString("type");
        JSONArray logArray;
        final JSONArray journalArray = jsonObject.getJSONArray("journal");
        // A single day is expected to hold at most one journal; more than one is treated as a bad
        // response and thrown to the caller's catch.
        if (journalArray.length() == 0) {
            //No data
            logArray = new JSONArray();
        } else if (journalArray.length() == 1) {
            //There is only a single element.
            logArray = journalArray.getJSONObject(0).getJSONArray("entries");
        } else {
            throw new JSONException("invalid journal length for today: " + journalArray.length());
        }

        // Sleep takes the latest entry by timestamp; other types take the entry with the highest value.
        if (typeString.equals(JournalType.SLEEP.getValue())) {
            parseValue(context, logArray, JournalType.SLEEP, "timestamp");
        } else {
            parseValue(context, logArray, JournalType.getTypeFromValue(typeString), "value");
        }
    }

    /**
     * Picks the entry whose grouping field, read as a long, is largest. When two are equal the
     * earlier one stays. For example, values 3, 7 and 5 select the entry with 7. An empty array
     * leaves latest null.
     */
    private void parseValue(Context context, JSONArray logArray, JournalType type, String grouping) throws JSONException {
        JSONObject latest = null;
        for (int i = 0; i < logArray.length(); i++) {
            final JSONObject entryJSONObject = logArray.getJSONObject(i);

            if (latest == null ||
                    latest.getLong(grouping) < entryJSONObject.getLong(grouping)) {
                latest = entryJSONObject;
            }
        }

        if (latest != null) {
            // The whole entry is stored, not just its value, so fetchTodayData can rebuild a
            // LogEntry and check its timestamp against today.
            SharedPreferencesUtil.getUserPrefs(context).edit().putString(type.getValue(), latest.toString()).apply();
            // Even when sleep is chosen by timestamp, listeners get the entry's value field.
            sendResult(type, latest.getInt("value"));
        } else {
            SharedPreferencesUtil.getUserPrefs(context).edit().remove(type.getValue()).apply();
            sendResult(type, NO_DATA);
        }
    }

    private void sendResult(JournalType type, int value) {
        for (TodayJournalListener listener : listeners) {
            // Listeners are matched by comparing their type with ==.
            if (listener.getType() == type) {
                listener.onNewValueAvailable(value);
            }
        }
    }

    boolean isToday(long epochSeconds) {
        long timestampInMillis = TimeUnit.SECONDS.toMillis(epochSeconds);
        long midnightTimestamp = DateUtil.getMidnight().getTime();
        long todayTimestamp = DateUtil.getEndOfDay().getTime();
        // Both bounds are strict, so a timestamp exactly at midnight or exactly at end of day does
        // not count as today. The seconds are turned into milliseconds first so both sides use the
        // same unit.
        return midnightTimestamp < timestampInMillis && timestampInMillis < todayTimestamp;
    }
}
