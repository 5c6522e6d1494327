package com.briratec.app.android.features.journal;

import com.briratec.app.android.R;

/**
 * The kinds of journal a user keeps. The value is the type's name on the server (in requests and
 * replies) and the key of today's cached entry in the user preferences; each type has the icon and
 * title its tile and edit row show.
 */
public enum JournalType {
    PAIN("pain", R.drawable.icon_pain, R.string.pain_log),
    ANXIETY("anxiety", R.drawable.icon_anxiety, R.string.anxiety_log),
    /**
     * The server name is "sleep_quality", not the constant's name, so lookups must go through
     * getValue.
     */
    SLEEP("sleep_quality", R.drawable.icon_sleep_quality, R.string.sleep_quality_log);

    private final String value;
    final int iconId;
    final int titleId;

    JournalType(String value, int iconId, int titleId) {
        this.value = value;
        this.iconId = iconId;
        this.titleId = titleId;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type with the given server value, or null when none has it.
     */
    public static JournalType getTypeFromValue(String value) {
        for (JournalType type : values()) {
            // Exact, case-sensitive match. A null value matches nothing and returns null.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
