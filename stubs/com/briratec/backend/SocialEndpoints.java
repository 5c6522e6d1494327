/*
 * Stand-in for the backend's friends, friend requests, search, unfriend, leaderboard, chat and profile-picture endpoints (part of the backend server stand-in, see BackendStandIn).
 */
package com.briratec.backend;

import java.util.Map;

public final class SocialEndpoints {

    private SocialEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
    }
}
