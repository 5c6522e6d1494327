/*
 * Stand-in for the backend's partner-app, MyLand, alert-message and purchase endpoints (part of the
 * backend server stand-in, see BackendStandIn). It keeps per account: each partner app's link state
 * and link token, the gems total, the saved MyLand data and the purchase receipts; and the alert
 * messages a run or test adds for each trigger.
 */
package com.briratec.backend;

import com.briratec.app.rootUrl.RootUrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExtrasEndpoints {

    /** Partner app tags (AppLinkUtil.LinkedApp) by the map keys' middle part. */
    private static final String[][] PARTNERS = {{"MFP", "mfp"}, {"RK", "rk"}, {"EM", "em"}, {"WG", "wg"}};

    /** One account's link with one partner app. */
    private static final class Link {
        final String token = UUID.randomUUID().toString();
        final String tag;
        final long userId;
        boolean linked;

        Link(String tag, long userId) {
            this.tag = tag;
            this.userId = userId;
        }
    }

    /** What the stand-in keeps for one account. */
    private static final class Extras {
        final Map<String, Link> links = new HashMap<String, Link>();
        int gems;
        JSONObject myland = new JSONObject();
        final JSONArray receipts = new JSONArray();
    }

    private static final Map<Long, Extras> extrasByUser = new HashMap<Long, Extras>();
    /** Every link by its token, which the partner's redirect carries back. */
    private static final Map<String, Link> linksByToken = new HashMap<String, Link>();
    /** Partner apps (by tag) that are not offered at the moment; every other one is. */
    private static final Set<String> withdrawnPartners = new HashSet<String>();
    /** Alert messages by trigger (0 firmware upgrade, 1 app upgrade, 2 global). */
    private static final Map<Integer, List<JSONObject>> alertMessages = new HashMap<Integer, List<JSONObject>>();

    private ExtrasEndpoints() {
    }

    /** Puts this file's endpoints into the stand-in's map of endpoints. */
    static void register(Map<String, BackendStandIn.Endpoint> endpoints) {
        for (String[] partner : PARTNERS) {
            final String tag = partner[1];
            if (!tag.equals("wg")) {
                endpoints.put("get_" + partner[0] + "_availability", BackendStandIn.withSession(call -> availability(tag)));
            }
            endpoints.put("get_" + partner[0] + "_status", BackendStandIn.withSession(call -> linkStatus(call, tag)));
            endpoints.put("post_" + partner[0] + "_unlink", BackendStandIn.withSession(call -> unlink(call, tag)));
        }
        endpoints.put(RootUrlConstants.MFP_REDIRECT, ExtrasEndpoints::redirect);
        endpoints.put(RootUrlConstants.RK_REDIRECT, ExtrasEndpoints::redirect);
        endpoints.put(RootUrlConstants.WG_REDIRECT, ExtrasEndpoints::redirect);
        endpoints.put(RootUrlConstants.GET_GEMS, BackendStandIn.withSession(ExtrasEndpoints::gems));
        endpoints.put(RootUrlConstants.POST_GEMS, BackendStandIn.withSession(ExtrasEndpoints::gems));
        endpoints.put(RootUrlConstants.GET_MYLAND, BackendStandIn.withSession(ExtrasEndpoints::myland));
        endpoints.put(RootUrlConstants.POST_MYLAND, BackendStandIn.withSession(ExtrasEndpoints::myland));
        endpoints.put(RootUrlConstants.GET_ALERTS, BackendStandIn.withSession(ExtrasEndpoints::alerts));
        endpoints.put(RootUrlConstants.GET_IAP, BackendStandIn.withSession(ExtrasEndpoints::receipts));
    }

    /**
     * Adds an alert message the next get_alerts request of that trigger answers:
     * {"id", "title"?, "message", "url"?, "url_text"?, "expires"? (epoch seconds)}.
     */
    public static void addAlertMessage(int trigger, JSONObject message) {
        synchronized (BackendStandIn.class) {
            List<JSONObject> messages = alertMessages.get(trigger);
            if (messages == null) {
                messages = new ArrayList<JSONObject>();
                alertMessages.put(trigger, messages);
            }
            messages.add(message);
        }
    }

    /** Offers a partner app (by tag, e.g. "rk") for linking, or withdraws it; all are offered at first. */
    public static void setPartnerAvailable(String tag, boolean available) {
        synchronized (BackendStandIn.class) {
            if (available) {
                withdrawnPartners.remove(tag);
            } else {
                withdrawnPartners.add(tag);
            }
        }
    }

    private static Extras extras(BackendStandIn.Call call) {
        Extras extras = extrasByUser.get(call.account.userId);
        if (extras == null) {
            extras = new Extras();
            extrasByUser.put(call.account.userId, extras);
        }
        return extras;
    }

    private static Link link(BackendStandIn.Call call, String tag) {
        Extras extras = extras(call);
        Link link = extras.links.get(tag);
        if (link == null) {
            link = new Link(tag, call.account.userId);
            extras.links.put(tag, link);
            linksByToken.put(link.token, link);
        }
        return link;
    }

    // ---------------------------------------------------------------------------------------------
    // partner apps
    // ---------------------------------------------------------------------------------------------

    /** {"available": whether the partner app is offered for linking}. */
    private static BackendStandIn.Answer availability(String tag) throws JSONException {
        return BackendStandIn.Answer.ok(new JSONObject().put("available", !withdrawnPartners.contains(tag)));
    }

    /**
     * {"linked", "<tag>_access_token"}: the token is the one the partner's redirect must carry back
     * for this account's link to be made.
     */
    private static BackendStandIn.Answer linkStatus(BackendStandIn.Call call, String tag) throws JSONException {
        Link link = link(call, tag);
        return BackendStandIn.Answer.ok(new JSONObject().put("linked", link.linked).put(tag + "_access_token", link.token));
    }

    private static BackendStandIn.Answer unlink(BackendStandIn.Call call, String tag) throws JSONException {
        link(call, tag).linked = false;
        return BackendStandIn.Answer.ok(new JSONObject().put("success", true));
    }

    /**
     * Where a partner sends the browser back after the user allowed the link, carrying the link
     * token as "state" (or as "transaction_id", the pharmacy partner's way): 400 for an unknown
     * token, else the link is made.
     */
    private static BackendStandIn.Answer redirect(BackendStandIn.Call call) throws JSONException {
        String token = call.query.containsKey("transaction_id") ? call.query.get("transaction_id") : call.query.get("state");
        Link link = token == null ? null : linksByToken.get(token);
        if (link == null) {
            return new BackendStandIn.Answer(400, "unknown link request");
        }
        link.linked = true;
        return BackendStandIn.Answer.ok(new JSONObject().put("linked", true).put("app", link.tag));
    }

    // ---------------------------------------------------------------------------------------------
    // MyLand
    // ---------------------------------------------------------------------------------------------

    /**
     * GET answers {"gems": total}. POST takes {"transactions": [{"type", "amount"}]}, adds the
     * amounts (negative for spent gems) and answers the new total.
     */
    private static BackendStandIn.Answer gems(BackendStandIn.Call call) throws JSONException {
        Extras extras = extras(call);
        if ("POST".equals(call.method)) {
            JSONArray transactions = call.json().getJSONArray("transactions");
            int total = extras.gems;
            for (int i = 0; i < transactions.length(); i++) {
                total += transactions.getJSONObject(i).getInt("amount");
            }
            extras.gems = total;
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("gems", extras.gems));
    }

    /** POST keeps {"myland": {...}}; GET answers the last one kept. */
    private static BackendStandIn.Answer myland(BackendStandIn.Call call) throws JSONException {
        Extras extras = extras(call);
        if ("POST".equals(call.method)) {
            extras.myland = call.json().getJSONObject("myland");
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("myland", new JSONObject(extras.myland.toString())));
    }

    // ---------------------------------------------------------------------------------------------
    // alert messages
    // ---------------------------------------------------------------------------------------------

    /**
     * The path holds "/name/value" pairs (AlertMessageRequestBuilder); the answer is
     * {"messages": [...]} with the unexpired messages of the "triggers" value.
     */
    private static BackendStandIn.Answer alerts(BackendStandIn.Call call) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i + 1 < call.pathParams.size(); i += 2) {
            params.put(call.pathParams.get(i), call.pathParams.get(i + 1));
        }
        JSONArray answer = new JSONArray();
        List<JSONObject> messages = alertMessages.get(Integer.parseInt(params.get("triggers")));
        if (messages != null) {
            long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            for (JSONObject message : messages) {
                long expires = message.optLong("expires", 0);
                if (expires == 0 || expires > now) {
                    answer.put(message);
                }
            }
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("messages", answer));
    }

    // ---------------------------------------------------------------------------------------------
    // purchases
    // ---------------------------------------------------------------------------------------------

    /**
     * {"receipts": [{"source", "order_id", "purchased_time", "product_id", "receipt_base64",
     * "receipt_signature", "receipt_token", "package_name"}]}: keeps them; a receipt without
     * order, product or token is refused (422).
     */
    private static BackendStandIn.Answer receipts(BackendStandIn.Call call) throws JSONException {
        JSONArray receipts = call.json().getJSONArray("receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            receipt.getString("order_id");
            receipt.getString("product_id");
            receipt.getString("receipt_token");
        }
        Extras extras = extras(call);
        for (int i = 0; i < receipts.length(); i++) {
            extras.receipts.put(receipts.getJSONObject(i));
        }
        return BackendStandIn.Answer.ok(new JSONObject().put("success", true));
    }
}
