package io.belriza.service;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the BelriZa attribution service, the ad service that the SDK reaches over the
 * network: one in-process object that takes each request's JSON body and answers from it. It
 * refuses any request whose API key is blank, as the server would, and keeps every body it
 * accepts.
 */
public final class BelriZaService {
    private static final BelriZaService INSTANCE = new BelriZaService();
    /** Users are spread over this many test groups by their id. */
    private static final int TEST_GROUPS = 10;

    private final List<String> paths = new ArrayList<>();
    private final List<JSONObject> bodies = new ArrayList<>();
    /** Ids handed out to names, per kind ("campaign:x", "network:y"). */
    private final Map<String, Integer> ids = new HashMap<>();
    /** When each install was first attributed. */
    private final Map<String, Long> installedAt = new HashMap<>();
    /** The first install seen for each user. */
    private final Map<String, String> firstInstalls = new HashMap<>();

    public static BelriZaService instance() {
        return INSTANCE;
    }

    public synchronized JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        if (body.optString("apiKey").trim().isEmpty()) {
            throw new IOException("401 Unauthorized: the API key is blank");
        }
        paths.add(path);
        bodies.add(new JSONObject(body.toString()));
        switch (path) {
            case "/attribution":
                return attribution(body);
            case "/retargeting/validate":
                return validation(body);
            case "/affiliate-link":
                return new JSONObject().put("link", "https://link.belriza.example/" + body.getString("userId")
                        + "?campaign=" + URLEncoder.encode(body.getString("name"), StandardCharsets.UTF_8.name()));
            case "/test-group":
                return new JSONObject().put("testGroupId", Math.floorMod(body.getString("userId").hashCode(), TEST_GROUPS) + 1);
            default:
                // Settings, events and ad impressions are only kept.
                return new JSONObject();
        }
    }

    /** The bodies accepted at path, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) {
                list.add(bodies.get(i));
            }
        }
        return list;
    }

    /**
     * Attributes the install to the campaign its tracking id names (key: network, value:
     * campaign), else to "organic".
     */
    private JSONObject attribution(JSONObject body) throws JSONException {
        String userId = body.getString("userId");
        String installId = body.getString("installId");
        JSONObject settings = body.optJSONObject("settings");
        JSONObject trackingId = settings != null ? settings.optJSONObject("trackingId") : null;
        String network = trackingId != null ? trackingId.getString("key") : "organic";
        String campaign = trackingId != null ? trackingId.getString("value") : "organic";
        String type = trackingId != null ? "paid" : "organic";
        installedAt.putIfAbsent(installId, System.currentTimeMillis());
        firstInstalls.putIfAbsent(userId, installId);
        return new JSONObject()
                .put("userId", userId)
                .put("installId", installId)
                .put("userType", firstInstalls.get(userId).equals(installId) ? "new" : "returning")
                .put("type", type)
                .put("campaign", idString("campaign", campaign).put("type", type))
                .put("channel", idString("channel", network).put("incent", false))
                .put("network", idString("network", network))
                .put("sourceId", JSONObject.NULL)
                .put("sourceBundleId", JSONObject.NULL)
                .put("sourcePlacement", JSONObject.NULL)
                .put("adsetId", JSONObject.NULL)
                .put("recruiter", JSONObject.NULL)
                .put("createdAt", installedAt.get(installId));
    }

    /** Link parameters are valid when they name a campaign. */
    private JSONObject validation(JSONObject body) throws JSONException {
        boolean valid = !body.getJSONObject("parameters").optString("campaign").isEmpty();
        JSONObject answer = new JSONObject()
                .put("valid", valid)
                .put("attribution", attribution(body));
        if (!valid) {
            answer.put("reason", "The link names no campaign");
        }
        return answer;
    }

    private JSONObject idString(String kind, String name) throws JSONException {
        Integer id = ids.get(kind + ":" + name);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(kind + ":" + name, id);
        }
        return new JSONObject().put("id", id).put("name", name);
    }
}
