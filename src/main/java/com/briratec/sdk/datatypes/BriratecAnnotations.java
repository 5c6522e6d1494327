package com.briratec.sdk.datatypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations used on the SDK's API.
 */
public final class BriratecAnnotations {

    /**
     * This class only holds the annotations. Debug has SOURCE retention, so it is absent from
     * class files and unseen by reflection.
     */
    private BriratecAnnotations() {
    }

    /**
     * Marks a member that only exists for debugging and diagnostics.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.METHOD, ElementType.FIELD})
    public @interface Debug {
    }
}
