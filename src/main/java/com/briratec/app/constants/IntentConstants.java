/*
 * Holds shared string keys and one integer code, so that code which builds intents and code which
 * reads them use identical values.
 */
package com.briratec.app.constants;

public class IntentConstants {
    public static final int RESET_WEATHER_ALARM = 1;

    public static final String USER = "user";
    public static final String RESET_WEATHER = "reset_weather";
    public static final String FROM_LOGIN = "from_login";
    public static final String LOGOUT = "logout";
    public static final String PACKAGE_ID = "packageId";
    public static final String APP_AUTH_REQUEST = "appAuthRequest";
    public static final String NOTIFICATION = "notification";
    /**
     * These values carry a BRIRATEC_ prefix unlike the short keys above, so any changed value must
     * be matched everywhere it is read.
     */
    public static final String USER_UPDATE = "BRIRATEC_USER_UPDATE";
    public static final String BUNDLE_EXTRA = "BRIRATEC_BUNDLE_EXTRA";
    public static final String PUSH_NOTIFICATION = "BRIRATEC_PUSH_NOTIFICATION";
    public static final String ACTION_NOTIFICATION = "BRIRATEC_NOTIFICATION_LISTENER_SERVICE";
}
