/*
 * Stand-in for the backend's device registration, serial, device info, deregistration, firmware (OTA) and device settings endpoints (part of the backend server stand-in, see BackendStandIn).
 */
package com.briratec.backend;

import java.util.Map;

public final class DeviceEndpoints {

    private DeviceEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
    }
}
