/*
 * Holds the string constants for fetching and reading the server's URL map. The first group is the
 * request that fetches the map: its address, the query parameter names RootUrl attaches to it, and
 * the one fixed value it sends. Every later constant is a key into the map that RootUrl fills from
 * the JSON object the server returns. Each key must match a key in that response exactly, case
 * included, because the map is a plain HashMap of strings. A constant here creates no URL by
 * itself; the URL comes only from the server's data.
 */
package com.briratec.app.rootUrl;

public class RootUrlConstants {

    /* C A L L    T Y P E S
     ***************************************************************************************************************************************/

    /**
     * PLIST CALLBACK REQUESTS
     */
    public static final String PLIST_URL              = "https://rooturl-config.example/plist";
    /**
     * Query parameter names go out as name-value pairs appended to the request address, so they
     * must match the names the server reads; renaming one changes the request sent, not just the
     * code.
     */
    public static final String TYPE                   = "type";
    public static final String APP_VERSION            = "app_version";
    /**
     * The value sent under this name is the app's package name from Context.getPackageName(),
     * while APP_VERSION carries BuildConfig.VERSION_NAME.
     */
    public static final String APP_PACKAGE            = "app_bundle_id";
    /**
     * USER_ID is added only when the current user's id is nonzero, and DEVICE_ID only inside that
     * case when the user also has a device id, so a request for a user with id 0 carries neither.
     */
    public static final String USER_ID                = "user_id";
    public static final String DEVICE_ID              = "device_id";
    /**
     * This is not a key or an address but the value paired with TYPE, so every map request carries
     * type=URL.
     */
    public static final String URL                    = "URL";

    /**
     * USER MANAGER REQUESTS
     */
    public static final String GET_PROFILE               = "get_profile";
    /**
     * From here on each constant is a key passed to getUrlFromMap; if the server's response lacked
     * the key, that call returns null after logging the miss, so callers must cope with a null
     * URL.
     */
    public static final String POST_LOGIN_AUTH           = "post_login_auth";
    public static final String POST_PROFILE              = "post_profile";
    public static final String GET_FRIENDS               = "get_friends";
    public static final String POST_FRIENDS_REQUEST      = "post_friends_request";
    public static final String GET_FRIENDS_REQUEST       = "get_friends_request";
    public static final String GET_FRIENDS_SEARCH        = "get_friends_search";
    public static final String POST_FRIENDS_ACTION       = "post_friends_action";
    public static final String POST_PROFILE_PICTURE      = "post_profile_picture";
    public static final String URL_RECOVER_PASSWORD      = "url_recover_password";

    /**
     * LOG MANAGER REQUESTS
     **/
    public static final String POST_ACTIVITY_GAE         = "post_activity_GAE";
    public static final String POST_MINUTE_ERROR         = "post_minute_error";

    public static final String GET_SLEEP                 = "get_sleep";
    public static final String GET_HEART_RATE            = "get_heart_rate";
    public static final String GET_CHARTS                = "get_charts";
    public static final String GET_WEB_CHARTS            = "get_webcharts";

    /**
     * ACCOUNT MANAGER REQUESTS
     **/
    public static final String POST_AUTH_USER            = "post_auth_user";
    public static final String POST_REGISTER             = "post_register";
    public static final String POST_LOGOUT               = "post_logout";

    /**
     * INDIVIDUAL TILESETTINGS
     **/
    public static final String GET_MYLAND                = "get_myland";
    public static final String POST_MYLAND               = "post_myland";
    public static final String GET_SERIAL                = "get_serial";

    /**
     * Mixed-case keys such as these are matched exactly, so get_EM_availability and
     * get_em_availability would be different entries and only the spelling the server sends is
     * found.
     */
    public static final String GET_EM_AVAILABILITY       = "get_EM_availability";
    public static final String POST_EM_UNLINK            = "post_EM_unlink";
    public static final String GET_EM_STATUS             = "get_EM_status";

    public static final String GET_RK_AVAILABILITY       = "get_RK_availability";
    public static final String POST_RK_UNLINK            = "post_RK_unlink";
    public static final String RK_REDIRECT               = "RK_redirect";
    public static final String GET_RK_STATUS             = "get_RK_status";

    public static final String GET_MFP_AVAILABILITY      = "get_MFP_availability";
    public static final String POST_MFP_UNLINK           = "post_MFP_unlink";
    public static final String MFP_REDIRECT              = "MFP_redirect";
    public static final String GET_MFP_STATUS            = "get_MFP_status";

    public static final String GET_WG_STATUS            = "get_WG_status";
    public static final String POST_WG_UNLINK           = "post_WG_unlink";
    public static final String WG_REDIRECT              = "WG_redirect";

    public static final String GET_ALARMS                = "get_alarms";
    public static final String POST_ALARMS               = "post_alarms";

    public static final String GET_GENERAL_NOTIFICATIONS = "get_general_notifications";
    public static final String POST_GENERAL_NOTIFICATIONS= "post_general_notifications";

    public static final String GET_FB_PICTURES           = "get_FB_pictures";
    public static final String GET_DEVICE_SETTINGS       = "get_device_settings";
    public static final String POST_DEVICE_SETTINGS      = "post_device_settings";
    public static final String POST_GEMS                 = "post_gems";
    public static final String GET_GEMS                  = "get_gems";
    public static final String POST_CHANGE_PW            = "post_change_pw";

    /**
     * BRIRATEC STORE SETTINGS
     **/
    public static final String GET_IAP                   = "get_IAP";


    /**
     * OTA UPDATES
     **/
    public static final String GET_DOWNLOAD_OTA          = "get_download_OTA";
    public static final String POST_DEREGISTRATION       = "post_deregistration";
    public static final String POST_TILES_CONFIG         = "post_tiles_config";

    /**
     * REGISTRATION FLOW
     **/
    public static final String GET_ENABLED_FEATURES      = "get_enabled_features";
    public static final String POST_SERIAL               = "post_serial";
    public static final String POST_REGISTRATION         = "post_registration";
    public static final String POST_DEVICE_INFO          = "post_device_info";
    public static final String POST_GENERIC_FILE         = "post_generic_file";

    /**
     * MESSAGE BOARD
     **/
    public static final String POST_MESSAGE              = "post_message";
    public static final String POST_MESSAGE_LOG          = "post_message_log";
    public static final String POST_MESSAGE_STATUS       = "post_message_status";
    public static final String GET_MESSAGE_BOARD         = "get_message_board";
    public static final String GET_CONVERSATION          = "get_conversation";


    /**
     * JOURNAL MOVE
     **/
    public static final String GET_JOURNAL               = "get_journal";
    public static final String POST_JOURNAL_EDIT         = "post_journal_edit";
    public static final String GET_WEATHER               = "get_weather";

    /**
     * ALERTS MOVE
     **/
    public static final String GET_ALERTS                = "get_alerts";

    /**
     * FACEBOOK SHARE
     **/
    public static final String POST_FACEBOOK_AUTH        = "post_facebook_auth";

    /**
     * LEADERBOARD
     **/
    public static final String GET_LEADERBOARD           = "get_leaderboard";

    /**
     * GOALS
     **/
    public static final String GET_STATS                 = "get_stats";
    /**
     * Adding a key here does nothing until the server's map includes an entry with the same name;
     * until then getUrlFromMap returns null for it.
     */
    public static final String POST_GOALS                = "post_goals";

    /**
     * FRIENDS
     **/
    public static final String POST_UNFRIEND             = "post_unfriend";

}
