package com.briratec.sdk.datatypes;

/**
 * The stage of the connection process a failure happened in. Passed between the service and the
 * activity by ordinal.
 */
public enum ConnectionStage {
    /**
     * Reordering or inserting constants changes what a sent ordinal means.
     */
    NOT_SCANNING,
    SCANNING
}
