/*
 * Lists the chart categories, each tied to the string resource id that names its section, which
 * getSectionStringId returns.
 */
package com.briratec.app.android.charts;

import com.briratec.app.android.R;

public enum ChartActivityType {
    STEP(R.string.step_section),
    DISTANCE(R.string.distance_section),
    MINUTE(R.string.activities_section),
    CALORIES(R.string.calories_section),
    SLEEP(R.string.sleep_section),
    HEART_RATE(R.string.heartrate_section),
    SLEEP_QUALITY(R.string.sleepquality_section),
    ANXIETY(R.string.anxiety_section),
    PAIN(R.string.pain_section);

    /**
     * Set once per constant through the constructor; holds a string resource id.
     */
    final int sectionNameStringId;

    ChartActivityType(int stringId) { sectionNameStringId = stringId; }

    public int getSectionStringId() {
        return sectionNameStringId;
    }
}
