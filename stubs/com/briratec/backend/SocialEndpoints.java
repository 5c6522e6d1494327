/*
 * Stand-in for the backend's friends, friend requests, search, unfriend, leaderboard, chat and profile-picture endpoints (part of the backend server stand-in, see BackendStandIn).
 * It keeps friendships, open friend requests, chat threads with their messages and each account's
 * profile picture, which a small picture host of its own serves (as the real backend served them
 * from storage), since the stand-in's answers are text.
 */
package com.briratec.backend;

import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.backend.BackendStandIn.Account;
import com.briratec.backend.BackendStandIn.Answer;
import com.briratec.backend.BackendStandIn.Call;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialEndpoints {

    /** A friend request waiting for its answer. */
    private static final class Request {
        long id;
        long from;
        long to;
    }

    /** A chat thread; messages oldest first. */
    private static final class Thread {
        long id;
        Set<Long> users;
        final List<JSONObject> messages = new ArrayList<JSONObject>();
        /** Who has not read the last message yet: everyone but its sender, until they load it. */
        final Set<Long> unreadBy = new HashSet<Long>();
    }

    private static final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
    private static final List<Request> requests = new ArrayList<Request>();
    private static final Map<Long, Thread> threads = new HashMap<Long, Thread>();
    private static final Map<Long, byte[]> pictures = new HashMap<Long, byte[]>();
    private static final Map<Long, String> pictureUrls = new HashMap<Long, String>();
    private static long nextId = 1;
    private static long lastTimeCount;
    private static HttpServer pictureHost;

    private SocialEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
        endpoints.put(RootUrlConstants.GET_FRIENDS, BackendStandIn.withSession(SocialEndpoints::friends));
        endpoints.put(RootUrlConstants.GET_LEADERBOARD, BackendStandIn.withSession(SocialEndpoints::leaderboard));
        endpoints.put(RootUrlConstants.GET_FRIENDS_SEARCH, BackendStandIn.withSession(SocialEndpoints::search));
        endpoints.put(RootUrlConstants.POST_FRIENDS_REQUEST, BackendStandIn.withSession(SocialEndpoints::request));
        endpoints.put(RootUrlConstants.GET_FRIENDS_REQUEST, BackendStandIn.withSession(SocialEndpoints::openRequests));
        endpoints.put(RootUrlConstants.POST_FRIENDS_ACTION, BackendStandIn.withSession(SocialEndpoints::answerRequest));
        endpoints.put(RootUrlConstants.POST_UNFRIEND, BackendStandIn.withSession(SocialEndpoints::unfriend));
        endpoints.put(RootUrlConstants.POST_PROFILE_PICTURE, BackendStandIn.withSession(SocialEndpoints::picture));
        endpoints.put(RootUrlConstants.GET_MESSAGE_BOARD, BackendStandIn.withSession(SocialEndpoints::messageBoard));
        endpoints.put(RootUrlConstants.GET_CONVERSATION, BackendStandIn.withSession(SocialEndpoints::conversation));
        endpoints.put(RootUrlConstants.POST_MESSAGE, BackendStandIn.withSession(SocialEndpoints::message));
    }

    /** {"friends": [user]}: each friend with today's steps and picture address. */
    private static Answer friends(Call call) throws JSONException {
        JSONArray list = new JSONArray();
        long[] today = day(null);
        for (long id : friendsOf(call.account.userId)) {
            list.put(user(BackendStandIn.account(id), today));
        }
        return Answer.ok(new JSONObject().put("friends", list));
    }

    /**
     * "activityDate" header (yyyy-MM-dd): {"leaderBoard": [user]}, the caller (marked "you") and
     * the friends, with their steps that day.
     */
    private static Answer leaderboard(Call call) throws JSONException {
        long[] day = day(call.headers.getFirst("activityDate"));
        JSONArray board = new JSONArray().put(user(call.account, day).put("you", true));
        for (long id : friendsOf(call.account.userId)) {
            board.put(user(BackendStandIn.account(id), day));
        }
        return Answer.ok(new JSONObject().put("leaderBoard", board));
    }

    /**
     * ?search_term=X: {"result": [user with friendStatus]}, the others whose name contains X or
     * whose e-mail is X. friendStatus: ALREADY_FRIENDS, PENDING (asked either way) or NOT_FRIENDS.
     */
    private static Answer search(Call call) throws JSONException {
        String term = call.query.getOrDefault("search_term", "").trim().toLowerCase(Locale.ROOT);
        long me = call.account.userId;
        JSONArray result = new JSONArray();
        for (Account other : BackendStandIn.accounts()) {
            String name = (name(other, "firstName") + " " + name(other, "lastName")).toLowerCase(Locale.ROOT);
            if (other.userId != me && !term.isEmpty() && (name.contains(term) || other.username.equalsIgnoreCase(term))) {
                String status = friendsOf(me).contains(other.userId) ? "ALREADY_FRIENDS"
                        : request(me, other.userId) != null || request(other.userId, me) != null ? "PENDING" : "NOT_FRIENDS";
                result.put(user(other, null).put("friendStatus", status));
            }
        }
        return Answer.ok(new JSONObject().put("result", result));
    }

    /** {"userIds": [id]}: asks each of them, unless already friends or asked either way. */
    private static Answer request(Call call) throws JSONException {
        long me = call.account.userId;
        JSONArray ids = call.json().getJSONArray("userIds");
        for (int i = 0; i < ids.length(); i++) {
            long to = ids.getLong(i);
            if (to == me || BackendStandIn.account(to) == null) {
                return new Answer(404, "no user " + to + " to ask");
            }
            if (!friendsOf(me).contains(to) && request(me, to) == null && request(to, me) == null) {
                Request request = new Request();
                request.id = nextId++;
                request.from = me;
                request.to = to;
                requests.add(request);
            }
        }
        return Answer.ok(new JSONObject().put("success", true));
    }

    /** {"result": [user with requestId]}: who has asked the caller and waits. */
    private static Answer openRequests(Call call) throws JSONException {
        JSONArray result = new JSONArray();
        for (Request request : requests) {
            if (request.to == call.account.userId) {
                result.put(user(BackendStandIn.account(request.from), null).put("requestId", request.id));
            }
        }
        return Answer.ok(new JSONObject().put("result", result));
    }

    /**
     * {"action": "accept"|"reject", "userId", "requestId"}: answers the request to the caller with
     * that id (or, when it is null, the one from userId); accepting makes them friends.
     */
    private static Answer answerRequest(Call call) throws JSONException {
        JSONObject action = call.json();
        String what = action.getString("action");
        Request found = null;
        for (Request request : requests) {
            boolean named = action.isNull("requestId") ? request.from == action.optLong("userId")
                    : request.id == action.getLong("requestId");
            if (named && request.to == call.account.userId) {
                found = request;
            }
        }
        if (found == null || !(what.equals("accept") || what.equals("reject"))) {
            return new Answer(404, "no open request to " + what);
        }
        requests.remove(found);
        if (what.equals("accept")) {
            friendsOf(found.from).add(found.to);
            friendsOf(found.to).add(found.from);
        }
        return Answer.ok(new JSONObject().put("success", true));
    }

    /** {"userIds": [id]}: ends those friendships. */
    private static Answer unfriend(Call call) throws JSONException {
        JSONArray ids = call.json().getJSONArray("userIds");
        for (int i = 0; i < ids.length(); i++) {
            friendsOf(call.account.userId).remove(ids.getLong(i));
            friendsOf(ids.getLong(i)).remove(call.account.userId);
        }
        return Answer.ok(new JSONObject().put("success", true));
    }

    /** The picture (PNG) as the body: {"profile_picture_url"} where it can now be loaded. */
    private static Answer picture(Call call) throws JSONException {
        byte[] bytes = call.bytes;
        if (bytes.length == 0) {
            return new Answer(400, "no picture");
        }
        pictures.put(call.account.userId, bytes);
        String url = pictureHost() + "/" + call.account.userId + "/" + nextId++ + ".png";
        pictureUrls.put(call.account.userId, url);
        return Answer.ok(new JSONObject().put("profile_picture_url", url));
    }

    /** {"message_board": [thread]}: the caller's threads, latest message first. */
    private static Answer messageBoard(Call call) throws JSONException {
        List<Thread> mine = new ArrayList<Thread>();
        for (Thread thread : threads.values()) {
            if (thread.users.contains(call.account.userId)) {
                mine.add(thread);
            }
        }
        mine.sort((a, b) -> Long.compare(last(b).optLong("time_count"), last(a).optLong("time_count")));
        JSONArray board = new JSONArray();
        for (Thread thread : mine) {
            JSONObject last = last(thread);
            board.put(new JSONObject().put("chat_thread", thread.id).put("users", new JSONArray(thread.users))
                    .put("sender", last.get("sender")).put("text", last.get("text"))
                    .put("time_count", last.get("time_count")).put("unread", !thread.unreadBy.isEmpty())
                    .put("created", thread.messages.get(0).get("created")));
        }
        return Answer.ok(new JSONObject().put("message_board", board));
    }

    /** "chat_thread" header: the thread's messages, which the caller has now read. */
    private static Answer conversation(Call call) throws JSONException {
        Thread thread = threads.get(parseLong(call.headers.getFirst("chat_thread")));
        if (thread == null || !thread.users.contains(call.account.userId)) {
            return new Answer(404, "no such conversation");
        }
        thread.unreadBy.remove(call.account.userId);
        return conversation(thread);
    }

    /**
     * {"cheer": {"message", "steps", "create": true, "users": [id]}} starts a conversation (or goes
     * on with the one of just those users); {"cheer": {"message", "steps", "chat_thread"}} adds
     * to one. Answers the conversation.
     */
    private static Answer message(Call call) throws JSONException {
        JSONObject cheer = call.json().getJSONObject("cheer");
        long me = call.account.userId;
        Thread thread = null;
        if (cheer.optBoolean("create")) {
            Set<Long> users = new LinkedHashSet<Long>();
            users.add(me);
            JSONArray others = cheer.getJSONArray("users");
            for (int i = 0; i < others.length(); i++) {
                if (BackendStandIn.account(others.getLong(i)) == null) {
                    return new Answer(404, "no user " + others.getLong(i));
                }
                users.add(others.getLong(i));
            }
            for (Thread existing : threads.values()) {
                if (existing.users.equals(users)) {
                    thread = existing;
                }
            }
            if (thread == null) {
                thread = new Thread();
                thread.id = nextId++;
                thread.users = users;
                threads.put(thread.id, thread);
            }
        } else {
            thread = threads.get(cheer.getLong("chat_thread"));
            if (thread == null || !thread.users.contains(me)) {
                return new Answer(404, "no such conversation");
            }
        }
        // time_count is in seconds; each message gets a later one than the one before
        long now = Math.max(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), lastTimeCount + 1);
        lastTimeCount = now;
        thread.messages.add(new JSONObject().put("message_id", nextId++).put("chat_thread", thread.id)
                .put("sender", me).put("sender_steps", cheer.optInt("steps")).put("text", cheer.getString("message"))
                .put("time_count", now).put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now * 1000)));
        thread.unreadBy.addAll(thread.users);
        thread.unreadBy.remove(me);
        return conversation(thread);
    }

    /** {"chat_thread", "messages": [message]}, newest first. */
    private static Answer conversation(Thread thread) throws JSONException {
        JSONArray messages = new JSONArray();
        for (int i = thread.messages.size() - 1; i >= 0; i--) {
            messages.put(thread.messages.get(i));
        }
        return Answer.ok(new JSONObject().put("chat_thread", thread.id).put("messages", messages));
    }

    private static JSONObject last(Thread thread) {
        return thread.messages.get(thread.messages.size() - 1);
    }

    /**
     * A user as the app's User(JSONObject) reads one: userId, names, facebookId, the steps of the
     * day (when one is given), the profile's units, the "thirtyDayAverages" extra and the
     * picture's address, as "profile_picture_url" and as the extra of that name.
     */
    private static JSONObject user(Account account, long[] day) throws JSONException {
        JSONObject user = new JSONObject().put("userId", account.userId).put("firstName", name(account, "firstName"))
                .put("lastName", name(account, "lastName")).putOpt("facebookId", account.facebookId)
                .put("profile", new JSONObject().put("units", account.profile.optInt("units")));
        if (day != null) {
            user.put("steps", ActivityEndpoints.totalSteps(account.userId, day[0], day[1]));
        }
        JSONObject extras = new JSONObject().put("thirtyDayAverages", ActivityEndpoints.thirtyDayAverages(account.userId));
        String url = pictureUrls.get(account.userId);
        if (url != null) {
            user.put("profile_picture_url", url);
            extras.put("profile_picture_url", new JSONObject().put("profile_picture_url", url));
        }
        return user.put("extras", extras);
    }

    /** "firstName" or "lastName": as the user last changed it (into the profile), else as signed up. */
    private static String name(Account account, String which) {
        return account.profile.optString(which, which.equals("firstName") ? account.firstName : account.lastName);
    }

    /** The day (yyyy-MM-dd; today when absent) as [start, end) in epoch seconds. */
    private static long[] day(String date) {
        Calendar start = Calendar.getInstance();
        try {
            if (date != null) {
                start.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
            }
        } catch (ParseException e) {
            // an unreadable date counts as today
        }
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long from = start.getTimeInMillis() / 1000;
        start.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{from, start.getTimeInMillis() / 1000};
    }

    private static Set<Long> friendsOf(long userId) {
        return friends.computeIfAbsent(userId, id -> new LinkedHashSet<Long>());
    }

    private static Request request(long from, long to) {
        for (Request request : requests) {
            if (request.from == from && request.to == to) {
                return request;
            }
        }
        return null;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The picture host's base URL; it answers GET /{userId}/{n}.png with that user's picture. */
    private static String pictureHost() {
        if (pictureHost == null) {
            try {
                pictureHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("picture host could not start", e);
            }
            pictureHost.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] bytes = null;
                synchronized (BackendStandIn.class) {
                    for (Map.Entry<Long, String> url : pictureUrls.entrySet()) {
                        if (url.getValue().endsWith(":" + pictureHost.getAddress().getPort() + path)) {
                            bytes = pictures.get(url.getKey());
                        }
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes == null ? new byte[0] : bytes);
                }
            });
            pictureHost.start();
        }
        return "http://127.0.0.1:" + pictureHost.getAddress().getPort();
    }
}
