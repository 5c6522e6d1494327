package com.briratec.app.android.features.journal;

/**
 * The kinds of journal a user keeps. The value is the type's name on the server (in requests and
 * replies) and the key of today's cached entry in the user preferences.
 */
public enum JournalType {
    PAIN("pain"),
    ANXIETY("anxiety"),
    SLEEP("sleep_quality");

    private final String value;

    JournalType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type with the given server value, or null when none has it.
     */
    public static JournalType getTypeFromValue(String value) {
        for (JournalType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
