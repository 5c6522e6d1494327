package com.briratec.app.android.alertmessages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.briratec.app.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the alert messages the server sends and shows each one once. The get_alerts answer is
 * {"messages": [{"id", "title"?, "message", "url"?, "url_text"?, "expires"?}]}, expires in epoch
 * seconds (absent or 0: never). A message stays stored, marked shown, until it expires, so the
 * same id pulled again is not shown again.
 */
public class AlertMessageUtil {

    private static final String TAG = "AlertMessages";
    private static final String PREFS_NAME = "alert_messages";
    private static final String MESSAGES = "messages";
    private static final String SHOWN = "shown";

    /**
     * @return true when the answer holds no message (or cannot be read)
     */
    public static boolean isEmpty(String responseBody) {
        try {
            JSONArray messages = new JSONObject(responseBody).optJSONArray(MESSAGES);
            // An answer without the messages key counts as empty too.
            return messages == null || messages.length() == 0;
        } catch (JSONException e) {
            Log.e(TAG, "unreadable alert messages: " + responseBody, e);
            return true;
        }
    }

    /**
     * Stores the messages of a get_alerts answer that are not stored yet.
     *
     * @param type the request's trigger: 0 firmware upgrade, 1 app upgrade, 2 global
     */
    public static void savePulledMessages(Context context, String responseBody, int type) {
        // Messages already expired are left out, so the save below drops them from the store.
        JSONArray stored = loadUnexpired(context);
        try {
            // Without a messages array this throws; the stored messages are still saved, minus the
            // expired ones.
            JSONArray pulled = new JSONObject(responseBody).getJSONArray(MESSAGES);
            for (int i = 0; i < pulled.length(); i++) {
                JSONObject message = pulled.getJSONObject(i);
                // Ids already stored are skipped, so a message pulled again keeps its shown mark.
                if (!isExpired(message) && indexOf(stored, message.getString("id")) < 0) {
                    // Any shown value the server sends is overwritten; a new message is always
                    // shown once.
                    message.put(SHOWN, false);
                    stored.put(message);
                }
            }
            Log.i(TAG, "saved alert messages of trigger " + type);
        } catch (JSONException e) {
            Log.e(TAG, "problem saving alert messages: " + responseBody, e);
        }
        save(context, stored);
    }

    /**
     * Shows a dialog for every stored message not shown yet and not expired, and marks it shown.
     * The context must be an activity, since the dialogs show over it.
     */
    public static void getUnexpiredAlertMessagesAndDisplayDialogs(final Context context) {
        JSONArray stored = loadUnexpired(context);
        try {
            for (int i = 0; i < stored.length(); i++) {
                JSONObject message = stored.getJSONObject(i);
                // A message without the flag counts as not shown.
                if (!message.optBoolean(SHOWN, false)) {
                    showDialog(context, message);
                    // Marked as soon as its dialog is shown, not when the user closes it.
                    message.put(SHOWN, true);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "problem showing alert messages", e);
        }
        // Saved even after an error, so the messages shown before it stay marked.
        save(context, stored);
    }

    private static void showDialog(final Context context, JSONObject message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message.optString("message"))
                .setPositiveButton(R.string.EVENT_MESSAGE_ACTION_OK, null);
        if (message.has("title")) {
            builder.setTitle(message.optString("title"));
        }
        // With the null fallback, an absent url gives null and no link button.
        final String url = message.optString("url", null);
        if (url != null) {
            // Without url_text the link itself is the button's label.
            builder.setNeutralButton(message.optString("url_text", url), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
        builder.show();
    }

    /**
     * The stored messages, without the ones that have expired.
     */
    private static JSONArray loadUnexpired(Context context) {
        JSONArray unexpired = new JSONArray();
        try {
            JSONArray stored = new JSONArray(getPrefs(context).getString(MESSAGES, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                if (!isExpired(stored.getJSONObject(i))) {
                    unexpired.put(stored.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "stored alert messages unreadable", e);
        }
        return unexpired;
    }

    private static boolean isExpired(JSONObject message) {
        long expires = message.optLong("expires", 0);
        // expires is in seconds and currentTimeMillis in milliseconds, hence the factor 1000; 0
        // never expires.
        return expires != 0 && expires * 1000 < System.currentTimeMillis();
    }

    private static int indexOf(JSONArray messages, String id) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            if (id.equals(messages.getJSONObject(i).getString("id"))) {
                return i;
            }
        }
        return -1;
    }

    private static void save(Context context, JSONArray messages) {
        getPrefs(context).edit().putString(MESSAGES, messages.toString()).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
