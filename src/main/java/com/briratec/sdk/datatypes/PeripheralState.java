package com.briratec.sdk.datatypes;

/**
 * Connection and authorization state of a peripheral as reported by the BRIRATEC SDK.
 */
public enum PeripheralState {
    BRIRATEC_PERIPHERAL_STATE_NOT_CONNECTED,    ///< no link to the device
    BRIRATEC_PERIPHERAL_STATE_NOT_AUTHORIZED,   ///< linked, but no user is registered for this app
    BRIRATEC_PERIPHERAL_STATE_AUTHORIZING,      ///< registration of a user is in progress
    BRIRATEC_PERIPHERAL_STATE_AUTHORIZED,       ///< linked and authorized, ready for use
    BRIRATEC_PERIPHERAL_STATE_AUTH_ERROR,       ///< registration was rejected
    BRIRATEC_PERIPHERAL_STATE_COMM_ERROR;       ///< the device stopped answering

    /**
     * States travel between service and activity as ordinals.
     */
    public static PeripheralState fromInt(int i) {
        // Throws ArrayIndexOutOfBoundsException unless 0 <= i <= 5. Both sides depend on this
        // declaration order.
        return PeripheralState.values()[i];
    }
}
