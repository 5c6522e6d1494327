/*
 * Stand-in for the backend's activity upload, file offload, charts, sleep, stats, heart rate, journal and weather endpoints (part of the backend server stand-in, see BackendStandIn).
 */
package com.briratec.backend;

import java.util.Map;

public final class ActivityEndpoints {

    private ActivityEndpoints() {
    }

    /**
     * The steps the account uploaded between the two times (epoch seconds, from inclusive, to
     * exclusive); the leaderboard and stats of other endpoint files read it.
     */
    static int totalSteps(long userId, long fromSeconds, long toSeconds) {
        return 0;
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
    }
}
