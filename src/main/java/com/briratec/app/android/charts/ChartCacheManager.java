package com.briratec.app.android.charts;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;

/**
 * Keeps the last answer of each chart request of the signed-in user. A copy lasts until the end of
 * the day it was saved on: the chart windows are counted in days from today, so a copy from an
 * earlier day no longer fits them.
 */
public class ChartCacheManager {

    static final String PREFS_NAME = "chart_cache";
    private static final String SAVED_AT = "_saved_at";

    private final SharedPreferences prefs;
    private final String keyPrefix;

    public ChartCacheManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copies are kept per user, so a user signing in after another never sees their charts.
        User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        // 0 stands for no signed-in user; user 42 gets keys starting "42_".
        keyPrefix = (user == null ? 0 : user.getBriratecUserId()) + "_";
    }

    /**
     * @return the saved copy, or "" when there is none or it was saved before today
     */
    public String loadDataString(ChartCacheType type) {
        String key = keyPrefix + type.name();
        // A copy without a saved time reads 0 here and counts as old.
        if (prefs.getLong(key + SAVED_AT, 0) < DateUtil.getMidnight().getTime()) {
            // An old copy is removed when read, so copies from earlier days do not pile up.
            prefs.edit().remove(key).remove(key + SAVED_AT).apply();
            return "";
        }
        return prefs.getString(key, "");
    }

    public void saveDataString(ChartCacheType type, String data) {
        String key = keyPrefix + type.name();
        // The time saved is the key with "_saved_at" appended: for user 42, "42_" + the type's
        // name + "_saved_at".
        prefs.edit().putString(key, data).putLong(key + SAVED_AT, System.currentTimeMillis()).apply();
    }
}
