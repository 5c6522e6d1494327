package com.briratec.app.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends support requests as an email to the support address, with the user, the app version and
 * the collected custom data written into the body.
 */
public class EmailFeedback implements Feedback {

    private static final String SUPPORT_EMAIL = "support@briratec.com";

    /**
     * Static because callers create a new EmailFeedback for every call, so data added through one
     * instance must reach the email another instance sends.
     */
    private static final Map<String, String> customData = new LinkedHashMap<String, String>();

    @Override
    public void init(Context context, User user) {
        // An email needs no set-up; the user is written into each email when it is sent.
    }

    @Override
    public void end(Context context) {
        // Every instance and caller shares the map, so each access locks it.
        synchronized (customData) {
            customData.clear();
        }
    }

    @Override
    public void addCustomData(String key, String value) {
        synchronized (customData) {
            // A repeated key replaces its value but keeps its first position in the body.
            customData.put(key, value);
        }
    }

    @Override
    public void showSupport(Context context, User user) {
        sendEmail(context, user, null);
    }

    @Override
    public void showFeedback(Context context, User user, Map<String, String> data) {
        sendEmail(context, user, data);
    }

    private void sendEmail(Context context, User user, Map<String, String> data) {
        // The two leading newlines put the collected details below where the user starts typing.
        StringBuilder body = new StringBuilder("\n\n");
        body.append(context.getString(R.string.support_important_info)).append('\n');
        // user must not be null.
        appendLine(body, "User", user.getUsername());
        appendLine(body, "User ID", String.valueOf(user.getBriratecUserId()));
        appendLine(body, "App Version", BuildConfig.VERSION_NAME);
        synchronized (customData) {
            for (Map.Entry<String, String> entry : customData.entrySet()) {
                appendLine(body, entry.getKey(), entry.getValue());
            }
        }
        // Problem data comes after the custom data; a key in both appears twice.
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                appendLine(body, entry.getKey(), entry.getValue());
            }
        }

        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto.
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        email.putExtra(Intent.EXTRA_TEXT, body.toString());
        // The chooser also copes with a phone that has no email app.
        context.startActivity(Intent.createChooser(email, context.getString(R.string.customer_support)));
    }

    /**
     * A null value is written as "null".
     */
    private static void appendLine(StringBuilder body, String key, String value) {
        body.append(key).append(": ").append(value).append('\n');
    }
}
