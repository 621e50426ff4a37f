/*
 * Stand-in for Facebook's graph service (not part of the SDK; the service is not rebuilt here):
 * a small graph kept in memory - the signed-in user, friends, scores for the app, feed posts and
 * app requests - that serves the paths the app uses: me, me/friends, <appId>/scores (GET),
 * <userId>/scores and <userId>/feed (POST, publish_actions needed), /fql with an apprequest query
 * and <requestId> (DELETE). An unknown object gets error 100, a closed session error 190. Tests
 * fill it through the static methods below.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FakeGraph {
    public static final String DEFAULT_APP_ID = "100200300400500";

    private static final Pattern APPREQUEST_QUERY = Pattern.compile(
            "SELECT (.+) FROM apprequest WHERE app_id=(\\w+) and recipient_uid=me\\(\\) LIMIT (\\d+)");

    private static final Map<String, JSONObject> sUsers = new LinkedHashMap<String, JSONObject>();
    private static final List<String> sFriends = new ArrayList<String>();
    private static final Map<String, Integer> sScores = new LinkedHashMap<String, Integer>();
    private static final List<JSONObject> sFeed = new ArrayList<JSONObject>();
    private static final Map<String, JSONObject> sRequests = new LinkedHashMap<String, JSONObject>();
    private static String sMe;
    private static int sNextId = 1;

    private FakeGraph() {
    }

    public static void reset() {
        sUsers.clear();
        sFriends.clear();
        sScores.clear();
        sFeed.clear();
        sRequests.clear();
        sMe = null;
        sNextId = 1;
    }

    /** The user who signs in when a session opens. */
    public static void signIn(String id, String name) {
        addUser(id, name);
        sMe = id;
    }

    public static void addFriend(String id, String name) {
        addUser(id, name);
        sFriends.add(id);
    }

    public static void setScore(String userId, int score) {
        sScores.put(userId, score);
    }

    /** An app request from senderId to the signed-in user. */
    public static void addRequest(String requestId, String senderId, String data) {
        try {
            sRequests.put(requestId, newRequest(requestId, senderId, sMe, data, ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject getRequest(String requestId) {
        return sRequests.get(requestId);
    }

    public static List<JSONObject> getFeed() {
        return Collections.unmodifiableList(sFeed);
    }

    static String signedInUser() {
        return sMe;
    }

    private static void addUser(String id, String name) {
        try {
            sUsers.put(id, new JSONObject().put("id", id).put("name", name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject newRequest(String requestId, String senderId, String to, String data, String message) throws JSONException {
        return new JSONObject().put("request_id", requestId).put("sender_uid", senderId)
                .put("to", new JSONArray().put(to)).put("data", data).put("message", message)
                .put("created_time", System.currentTimeMillis() / 1000);
    }

    /** For the requests dialog: an app request from the signed-in user to every id in "to". */
    public static String sendRequest(Session session, Bundle params) {
        if (session == null || !session.isOpened()) {
            throw new FacebookException("The session is not open");
        }
        try {
            String requestId = String.valueOf(100000 + sNextId++);
            JSONArray to = new JSONArray();
            for (String id : params.getString("to", "").split(",")) {
                if (!sUsers.containsKey(id)) {
                    throw new FacebookException("Unknown recipient: " + id);
                }
                to.put(id);
            }
            JSONObject request = newRequest(requestId, sMe, null, params.getString("data"), params.getString("message"));
            sRequests.put(requestId, request.put("to", to));
            return requestId;
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    /**
     * Only the few path and method pairs below are answered; any other Graph API path gets error
     * 100 here, although Facebook's graph serves many more.
     */
    static Response serve(Session session, String path, Bundle params, HttpMethod method) {
        if (session == null || !session.isOpened()) {
            return error(190, "The session is not open");
        }
        String[] parts = path.replaceFirst("^/", "").split("/");
        boolean isMe = parts[0].equals("me") || parts[0].equals(sMe);
        String id = isMe ? sMe : parts[0];
        String edge = parts.length > 1 ? parts[1] : "";
        boolean canPublish = session.getPermissions().contains("publish_actions");
        try {
            if (method == HttpMethod.GET && edge.isEmpty() && "fql".equals(id)) {
                return fql(session, params.getString("q", ""));
            } else if (method == HttpMethod.GET && edge.isEmpty() && sUsers.containsKey(id)) {
                return answer(new JSONObject(sUsers.get(id).toString()));
            } else if (method == HttpMethod.GET && edge.equals("friends") && isMe) {
                JSONArray data = new JSONArray();
                for (String friend : sFriends) {
                    data.put(new JSONObject(sUsers.get(friend).toString()));
                }
                return answer(new JSONObject().put("data", data));
            } else if (method == HttpMethod.GET && edge.equals("scores") && session.getApplicationId().equals(id)) {
                return scores();
            } else if (method == HttpMethod.POST && (edge.equals("scores") || edge.equals("feed")) && isMe) {
                if (!canPublish) {
                    return error(200, "The user hasn't authorized the application to perform this action");
                }
                if (edge.equals("scores")) {
                    sScores.put(sMe, Integer.parseInt(params.getString("score")));
                    return answer(new JSONObject().put("success", true));
                }
                JSONObject post = new JSONObject().put("id", sMe + "_" + sNextId++).put("from", sMe);
                for (String key : params.keySet()) {
                    post.put(key, params.get(key));
                }
                sFeed.add(post);
                return answer(new JSONObject().put("id", post.getString("id")));
            } else if (method == HttpMethod.DELETE && edge.isEmpty() && sRequests.containsKey(id)) {
                sRequests.remove(id);
                return answer(new JSONObject().put("success", true));
            }
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
        return error(100, "Unsupported " + method + " request: object '" + path + "' does not exist");
    }

    private static Response scores() throws JSONException {
        List<String> players = new ArrayList<String>(sScores.keySet());
        players.retainAll(sFriends);
        if (sScores.containsKey(sMe)) {
            players.add(sMe);
        }
        Collections.sort(players, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return sScores.get(b) - sScores.get(a);
            }
        });
        JSONArray data = new JSONArray();
        for (String player : players) {
            data.put(new JSONObject().put("score", (int) sScores.get(player))
                    .put("user", new JSONObject(sUsers.get(player).toString())));
        }
        return answer(new JSONObject().put("data", data));
    }

    /**
     * Only an apprequest SELECT written in exactly this pattern is answered; any other query gets
     * error 601 here, whereas Facebook's FQL answered queries on other tables too.
     */
    private static Response fql(Session session, String query) throws JSONException {
        Matcher m = APPREQUEST_QUERY.matcher(query);
        if (!m.matches()) {
            return error(601, "Parser error: unsupported query: " + query);
        }
        String[] fields = m.group(1).split(",\\s*");
        int limit = Integer.parseInt(m.group(3));
        JSONArray data = new JSONArray();
        if (m.group(2).equals(session.getApplicationId())) {
            for (JSONObject request : sRequests.values()) {
                if (data.length() < limit && isRecipient(request.getJSONArray("to"), sMe)) {
                    JSONObject row = new JSONObject();
                    for (String field : fields) {
                        row.put(field, request.opt(field));
                    }
                    data.put(row);
                }
            }
        }
        return answer(new JSONObject().put("data", data));
    }

    private static boolean isRecipient(JSONArray to, String userId) {
        for (int i = 0; i < to.length(); i++) {
            if (to.optString(i).equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private static Response answer(JSONObject json) {
        return new Response(new Node(json), null);
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }

    /** A graph object; a user when it has an id and a name. */
    static final class Node implements GraphUser {
        private final JSONObject mJson;

        Node(JSONObject json) {
            mJson = json;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return mJson;
        }

        @Override
        public String getId() {
            return mJson.optString("id", null);
        }

        @Override
        public String getName() {
            return mJson.optString("name", null);
        }
    }
}
