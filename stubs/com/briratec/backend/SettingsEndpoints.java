/*
 * Stand-in for the backend's goals, alarms and general-notification settings endpoints (part of the backend server stand-in, see BackendStandIn).
 */
package com.briratec.backend;

import java.util.Map;

public final class SettingsEndpoints {

    private SettingsEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
    }
}
