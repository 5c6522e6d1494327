package com.briratec.app.feedback;

import android.content.Context;

import com.briratec.app.model.User;

import java.util.Map;

/**
 * The way users reach support: general support requests and feedback about a failed step.
 */
public interface Feedback {

    /**
     * Called once a signed-in user is known.
     */
    void init(Context context, User user);

    /**
     * Called when the user signs out; data collected for that user is dropped.
     */
    void end(Context context);

    /**
     * Adds a key and value (for example the firmware version) that later requests carry.
     */
    void addCustomData(String key, String value);

    /**
     * Opens a general request; it carries the data added through addCustomData but no details of a
     * particular problem.
     */
    void showSupport(Context context, User user);

    /**
     * Like showSupport, with data about the problem added to the request.
     */
    void showFeedback(Context context, User user, Map<String, String> data);
}
