/*
 * Stand-in for the app's backend server, which can't be had here. A small working HTTP server on
 * JDK's com.sun.net.httpserver, on a free loopback port: it serves the key-to-URL map the app
 * loads at start (every key pointing back at this server), the obsolete-version check, the
 * password recovery page (no mail is sent) and the account endpoints, keeping accounts, profiles
 * and sessions in memory so later reads return what was posted. Endpoints are looked up by map key in ENDPOINTS; a key without one answers 404.
 */
package com.briratec.backend;

import com.briratec.app.rootUrl.RootUrlConstants;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    /** The setting the app's REST client reads (BaseRestService.SERVER_PROPERTY). */
    public static final String SERVER_PROPERTY = "briratec.server";

    /** Path of the key-to-URL map; the app asks for RootUrlConstants.PLIST_URL, whose path this is. */
    static final String PLIST_PATH = "/plist";
    /** Path of the version check the app asks BuildConfig.GAE_DEFAULT_SERVER for. */
    static final String OBSOLETE_VERSIONS_PATH = "/obsolete_versions";
    /** Every endpoint of the map lives at API_PATH + key. */
    static final String API_PATH = "/api/";

    /** The names in RootUrlConstants that are plist query parameters, not endpoint keys. */
    private static final Set<String> NOT_KEYS = new HashSet<String>(Arrays.asList(
            "PLIST_URL", "TYPE", "APP_VERSION", "APP_PACKAGE", "USER_ID", "DEVICE_ID", "URL"));

    /** App versions the check reports as obsolete; a run or test adds more with markObsolete. */
    private static final Set<String> OBSOLETE_VERSIONS = new HashSet<String>(Arrays.asList(
            "1.0.500p", "1.0.600p"));

    /** How long a session lasts; "expires" is sent in epoch seconds. */
    private static final long SESSION_SECONDS = TimeUnit.DAYS.toSeconds(30);

    /** The answer codes the app's ExtendedResultReceiver handles for a bad session. */
    static final int SESSION_EXPIRED = 1500;
    static final int SESSION_REJECTED = 1600;

    /** Features the enabled-features answer turns on (EnabledFeaturesUtil.Feature names). */
    private static final String[] FEATURES = {
            "team up", "chat", "leaderboard", "find friends", "app gallery", "myland", "sms alert",
            "incoming call alert", "meeting reminders", "general notifications", "music control",
            "weather", "heartrate", "vibrating alarm", "pain journal", "anxiety journal", "sleep journal",
            "support tile"};
    /** The vendor whose devices also bring the "walgreens rewards" feature. */
    private static final String WALGREENS = "walgreens";

    /** One request, as an endpoint sees it. */
    public static final class Call {
        public final String method;
        public final Map<String, String> query;
        public final Headers headers;
        public final String body;
        /** The body as sent; body is its UTF-8 text (so a picture is right only here). */
        public final byte[] bytes;
        /** Path segments after the endpoint's key (IntentParams.appendParamsToUrl's urlParams). */
        public final List<String> pathParams = new ArrayList<String>();
        /** The account whose session the request carries, once checked. */
        Account account;

        Call(String method, Map<String, String> query, Headers headers, byte[] bytes) {
            this.method = method;
            this.query = query;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }

    /** A status code and body text (JSON unless made with html). */
    public static final class Answer {
        final int status;
        final String body;
        String contentType = "application/json; charset=utf-8";

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Answer html(int status, String title, String content) {
            Answer answer = new Answer(status, "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1>" + content + "</body></html>");
            answer.contentType = "text/html; charset=utf-8";
            return answer;
        }

        static Answer ok(JSONObject json) {
            return new Answer(200, json.toString());
        }
    }

    public interface Endpoint {
        Answer handle(Call call) throws JSONException;
    }

    /** A signed-up user, with the current session. */
    static final class Account {
        long userId;
        /** The sign-in e-mail address. */
        String username;
        String password;
        String facebookId;
        String firstName;
        String lastName;
        JSONObject profile = new JSONObject();
        String token;
        long expires;
    }

    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<String, Endpoint>();
    private static final Map<Long, Account> accountsById = new HashMap<Long, Account>();
    private static final Map<String, Account> accountsByUsername = new HashMap<String, Account>();
    private static long nextUserId = 1001;

    private static HttpServer server;
    private static String baseUrl;

    static {
        ENDPOINTS.put(RootUrlConstants.POST_REGISTER, BackendStandIn::register);
        ENDPOINTS.put(RootUrlConstants.POST_LOGIN_AUTH, BackendStandIn::login);
        ENDPOINTS.put(RootUrlConstants.POST_FACEBOOK_AUTH, BackendStandIn::facebookLogin);
        ENDPOINTS.put(RootUrlConstants.GET_PROFILE, withSession(BackendStandIn::profile));
        ENDPOINTS.put(RootUrlConstants.POST_PROFILE, withSession(BackendStandIn::profile));
        ENDPOINTS.put(RootUrlConstants.POST_CHANGE_PW, withSession(BackendStandIn::changePassword));
        ENDPOINTS.put(RootUrlConstants.POST_LOGOUT, withSession(BackendStandIn::logout));
        ENDPOINTS.put(RootUrlConstants.GET_ENABLED_FEATURES, withSession(BackendStandIn::enabledFeatures));
        ENDPOINTS.put(RootUrlConstants.POST_TILES_CONFIG, withSession(BackendStandIn::tilesConfig));
        ENDPOINTS.put(RootUrlConstants.URL_RECOVER_PASSWORD, BackendStandIn::recoverPassword);
        ExtrasEndpoints.register(ENDPOINTS);
        SocialEndpoints.register(ENDPOINTS);
        ActivityEndpoints.register(ENDPOINTS);
        SettingsEndpoints.register(ENDPOINTS);
        DeviceEndpoints.register(ENDPOINTS);
    }

    private BackendStandIn() {
    }

    /**
     * Starts the server on a free port of 127.0.0.1 (if it is not running), points the app's fixed
     * server addresses at it through the {@link #SERVER_PROPERTY} setting, and returns its base
     * URL, e.g. "http://127.0.0.1:40123".
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in could not start", e);
            }
            server.createContext("/", BackendStandIn::serve);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty(SERVER_PROPERTY, baseUrl);
        return baseUrl;
    }

    /**
     * Stops the server. The accounts it holds stay for a later start, and the setting keeps
     * pointing at the closed port, so requests fail instead of going to the fixed addresses.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** From now on the version check reports that app version (e.g. "1.0.739p") as obsolete. */
    public static synchronized void markObsolete(String appVersion) {
        OBSOLETE_VERSIONS.add(appVersion);
    }

    /**
     * Lets every current session run out, as time would: the next request of each signed-in user
     * is answered with code 1500 until that user signs in again.
     */
    public static synchronized void expireSessions() {
        for (Account account : accountsById.values()) {
            account.expires = nowSeconds() - 1;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Call call = new Call(exchange.getRequestMethod(), parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders(), readBody(exchange.getRequestBody()));
            Endpoint endpoint = null;
            if (path.equals(PLIST_PATH)) {
                endpoint = BackendStandIn::urlMap;
            } else if (path.equals(OBSOLETE_VERSIONS_PATH)) {
                endpoint = BackendStandIn::obsoleteVersions;
            } else if (path.startsWith(API_PATH)) {
                String[] segments = path.substring(API_PATH.length()).split("/");
                endpoint = ENDPOINTS.get(segments[0]);
                call.pathParams.addAll(Arrays.asList(segments).subList(1, segments.length));
            }
            if (endpoint == null) {
                answer = new Answer(404, "no endpoint at " + path);
            } else {
                synchronized (BackendStandIn.class) {
                    answer = endpoint.handle(call);
                }
            }
        } catch (JSONException e) {
            answer = new Answer(422, "malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            answer = new Answer(500, e.toString());
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---------------------------------------------------------------------------------------------
    // map and version check
    // ---------------------------------------------------------------------------------------------

    /** Every endpoint key of RootUrlConstants, mapped to its URL on this server. */
    private static Answer urlMap(Call call) throws JSONException {
        JSONObject map = new JSONObject();
        for (Field field : RootUrlConstants.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
                    && !NOT_KEYS.contains(field.getName())) {
                try {
                    String key = (String) field.get(null);
                    map.put(key, baseUrl + API_PATH + key);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // and the keys the app asks for by name only (such as get_whitelist)
        for (String key : ENDPOINTS.keySet()) {
            map.put(key, baseUrl + API_PATH + key);
        }
        // the app fills the weather address in with its key and the phone's place
        map.put(RootUrlConstants.GET_WEATHER, baseUrl + API_PATH + RootUrlConstants.GET_WEATHER + ActivityEndpoints.WEATHER_PLACE);
        return Answer.ok(map);
    }

    private static Answer obsoleteVersions(Call call) throws JSONException {
        return Answer.ok(new JSONObject().put("obsolete", OBSOLETE_VERSIONS.contains(call.query.get("app_version"))));
    }

    // ---------------------------------------------------------------------------------------------
    // accounts
    // ---------------------------------------------------------------------------------------------

    /**
     * {"user": {"username" (the e-mail), "password", "firstName", "lastName", "profile"?}}: 200
     * with the new session, or 203 "duplicate key: auth_id" when the e-mail is taken.
     */
    private static Answer register(Call call) throws JSONException {
        JSONObject user = userObject(call.json());
        String username = user.getString("username");
        if (accountsByUsername.containsKey(username.toLowerCase())) {
            return new Answer(203, "duplicate key: auth_id");
        }
        Account account = newAccount(username);
        account.password = user.getString("password");
        account.firstName = user.optString("firstName", null);
        account.lastName = user.optString("lastName", null);
        mergeProfile(account, user.optJSONObject("profile"));
        return Answer.ok(signIn(account));
    }

    /**
     * {"user": {"username", "password", "facebookId"?}}: 200 with a new session and the stored
     * account, or 203 for an unknown user or a wrong password. A Facebook account, which has no
     * password, signs in again with its facebookId.
     */
    private static Answer login(Call call) throws JSONException {
        JSONObject user = userObject(call.json());
        Account account = accountsByUsername.get(user.optString("username").toLowerCase());
        boolean passwordMatches = account != null && account.password != null
                && account.password.equals(user.optString("password", null));
        boolean facebookMatches = account != null && account.facebookId != null
                && account.facebookId.equals(user.optString("facebookId", null));
        if (!passwordMatches && !facebookMatches) {
            return new Answer(203, "wrong e-mail or password");
        }
        return Answer.ok(signIn(account));
    }

    /**
     * {"user": {"facebookId", "username"?, "firstName", "lastName", "profile"?}}: signs in the
     * account with that Facebook id or e-mail, creating it when there is none; "create" tells
     * which.
     */
    private static Answer facebookLogin(Call call) throws JSONException {
        JSONObject user = userObject(call.json());
        String facebookId = user.getString("facebookId");
        String username = user.optString("username", facebookId + "@facebook.invalid");
        Account account = null;
        for (Account a : accountsById.values()) {
            if (facebookId.equals(a.facebookId)) {
                account = a;
            }
        }
        if (account == null) {
            account = accountsByUsername.get(username.toLowerCase());
        }
        boolean create = account == null;
        if (create) {
            account = newAccount(username);
            account.firstName = user.optString("firstName", null);
            account.lastName = user.optString("lastName", null);
            mergeProfile(account, user.optJSONObject("profile"));
        }
        account.facebookId = facebookId;
        return Answer.ok(signIn(account).put("create", create));
    }

    /**
     * GET answers the stored account and profile. POST first takes the posted changes: a
     * {"profile": {...}} object, a {"user": {"firstName"?, "lastName"?, "profile"?}} object, or
     * the profile fields themselves.
     */
    private static Answer profile(Call call) throws JSONException {
        if ("POST".equals(call.method)) {
            JSONObject posted = call.json();
            JSONObject user = posted.optJSONObject("user");
            if (user != null) {
                call.account.firstName = user.optString("firstName", call.account.firstName);
                call.account.lastName = user.optString("lastName", call.account.lastName);
                mergeProfile(call.account, user.optJSONObject("profile"));
            } else if (posted.has("profile")) {
                // the profile push carries name changes among the profile fields
                JSONObject fields = posted.getJSONObject("profile");
                call.account.firstName = fields.optString("firstName", call.account.firstName);
                call.account.lastName = fields.optString("lastName", call.account.lastName);
                mergeProfile(call.account, fields);
            } else {
                mergeProfile(call.account, posted);
            }
        }
        return Answer.ok(accountJson(call.account));
    }

    /** {"currentPassword", "newPassword"}: 400 when the current password is wrong. */
    private static Answer changePassword(Call call) throws JSONException {
        JSONObject change = call.json();
        if (!change.getString("currentPassword").equals(call.account.password)) {
            return new Answer(400, "current password does not match");
        }
        call.account.password = change.getString("newPassword");
        return Answer.ok(new JSONObject().put("success", true));
    }

    /**
     * The password recovery page the sign-in screen's link opens in the browser (its ab_id query
     * names the app): GET shows a form with one e-mail field; posting it answers that a reset mail
     * was sent when the address names an account (200), else an error: 400 for an empty address,
     * 404 for an unknown one. No mail is sent: the stand-in has no mail server.
     */
    private static Answer recoverPassword(Call call) {
        String title = "Reset your password";
        if (!"POST".equals(call.method)) {
            return Answer.html(200, title, "<form method=\"post\"><label>E-mail <input type=\"email\" name=\"email\"></label>"
                    + " <button type=\"submit\">Send</button></form>");
        }
        String email = parseQuery(call.body).getOrDefault("email", "").trim();
        if (email.isEmpty()) {
            return Answer.html(400, title, "<p>Please enter your e-mail address.</p>");
        }
        if (!accountsByUsername.containsKey(email.toLowerCase())) {
            return Answer.html(404, title, "<p>No account uses that e-mail address.</p>");
        }
        return Answer.html(200, title, "<p>A mail with a link to reset your password was sent to your address.</p>");
    }

    /** Ends the session: its token is refused from now on. */
    private static Answer logout(Call call) throws JSONException {
        call.account.token = null;
        return Answer.ok(new JSONObject().put("success", true));
    }

    /** {"tiles_configuration": [tile type names]}: the home tiles' order, kept with the profile. */
    private static Answer tilesConfig(Call call) throws JSONException {
        call.account.profile.put("tiles_configuration", call.json().getJSONArray("tiles_configuration"));
        return Answer.ok(new JSONObject().put("success", true));
    }

    /** ?vendor_id=X: the vendor's feature set. */
    private static Answer enabledFeatures(Call call) throws JSONException {
        return Answer.ok(featureSet(call.query.get("vendor_id")));
    }

    /** A vendor's feature set, with every feature the stand-in knows; walgreens rewards only for walgreens. */
    static JSONObject featureSet(String vendorId) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("vendor_id", vendorId);
        answer.put("allowed", true);
        answer.put("device_type", "touch");
        JSONArray features = new JSONArray(Arrays.asList(FEATURES));
        if (WALGREENS.equals(vendorId)) {
            features.put("walgreens rewards");
        }
        answer.put("features", features);
        return answer;
    }

    /**
     * Wraps an endpoint so it runs only for a live session: the "userId" and "userAccessToken"
     * headers must name an account and its current token (else 400 with code 1600, signed out),
     * and the session must not have run out (else 400 with code 1500, sign in again).
     */
    static Endpoint withSession(final Endpoint endpoint) {
        return new Endpoint() {
            @Override
            public Answer handle(Call call) throws JSONException {
                String userId = call.headers.getFirst("userId");
                Account account = null;
                try {
                    account = userId == null ? null : accountsById.get(Long.parseLong(userId));
                } catch (NumberFormatException e) {
                    // an id that is not a number names no account
                }
                String token = call.headers.getFirst("userAccessToken");
                if (account == null || account.token == null || !account.token.equals(token)) {
                    return new Answer(400, new JSONObject().put("error_code", SESSION_REJECTED)
                            .put("message", "not signed in").toString());
                }
                if (account.expires < nowSeconds()) {
                    return new Answer(400, new JSONObject().put("error_code", SESSION_EXPIRED)
                            .put("message", "session expired").toString());
                }
                call.account = account;
                return endpoint.handle(call);
            }
        };
    }

    /** The account with that id, or null. */
    static Account account(long userId) {
        return accountsById.get(userId);
    }

    /** Every account, in sign-up order. */
    static List<Account> accounts() {
        List<Account> accounts = new ArrayList<Account>(accountsById.values());
        accounts.sort((a, b) -> Long.compare(a.userId, b.userId));
        return accounts;
    }

    private static Account newAccount(String username) {
        Account account = new Account();
        account.userId = nextUserId++;
        account.username = username;
        accountsById.put(account.userId, account);
        accountsByUsername.put(username.toLowerCase(), account);
        return account;
    }

    /** Starts a new session for the account; answers it with the account. */
    private static JSONObject signIn(Account account) throws JSONException {
        account.token = UUID.randomUUID().toString();
        account.expires = nowSeconds() + SESSION_SECONDS;
        return accountJson(account);
    }

    /**
     * {"userInfo": {"userId", "userAccessToken", "expires", "username", "firstName", "lastName",
     * "facebookId"}, "profile": {...}}, the shape the app's UserUtil.updateUser reads.
     */
    private static JSONObject accountJson(Account account) throws JSONException {
        JSONObject userInfo = new JSONObject();
        userInfo.put("userId", account.userId);
        userInfo.put("userAccessToken", account.token);
        userInfo.put("expires", account.expires);
        userInfo.put("username", account.username);
        userInfo.putOpt("firstName", account.firstName);
        userInfo.putOpt("lastName", account.lastName);
        userInfo.putOpt("facebookId", account.facebookId);
        JSONObject answer = new JSONObject();
        answer.put("userInfo", userInfo);
        answer.put("profile", new JSONObject(account.profile.toString()));
        answer.put("userState", new JSONObject().putOpt("goals", SettingsEndpoints.goals(account.userId)));
        return answer;
    }

    private static void mergeProfile(Account account, JSONObject fields) throws JSONException {
        if (fields == null) {
            return;
        }
        Iterator<String> names = fields.keys();
        while (names.hasNext()) {
            String name = names.next();
            account.profile.put(name, fields.get(name));
        }
    }

    /** The request's "user" object, or the whole body when it has none. */
    private static JSONObject userObject(JSONObject body) {
        JSONObject user = body.optJSONObject("user");
        return user != null ? user : body;
    }

    private static long nowSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
