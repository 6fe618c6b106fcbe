// Stand-in for the app's backend HTTP API: friendships, user search, leaderboard and feed.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.User;

import static backend.Backend.REFUSED;
import static backend.Backend.has;
import static backend.Backend.integer;
import static backend.Backend.lng;
import static backend.Backend.now;
import static backend.Backend.pub;
import static backend.Backend.queryLong;
import static backend.Backend.str;

/**
 * Friendships and friend requests, user search and suggestions, the leaderboard ranked by the
 * points of the uploaded days, and the feed of what friends did. Refusals use the social HTTP
 * statuses (303 already friends, 305 no such request, 306 not friends, 307 no social profile);
 * asking oneself gets 400, since a 304 would read as "not modified" to the client.
 */
final class BackendSocial {

    /** The user id of the average user that friend lists and the leaderboard may include. */
    static final String AVERAGE_ID = "average";

    private final Backend b;
    /** Friendship ("a|b", ids in order) to the time it began. */
    private final Map<String, Long> friendships = new LinkedHashMap<String, Long>();
    /** Friend request ("from>to") to the time it was made. */
    private final Map<String, Long> requests = new LinkedHashMap<String, Long>();
    /** Events: uid, timestamp, kind ("goal" or "friends"), points, other. */
    private final List<JsonObject> events = new ArrayList<JsonObject>();

    BackendSocial(Backend b) {
        this.b = b;
    }

    void registerRoutes() {
        b.route("GET", "friendships/list_friends", true, true, this::listFriends);
        b.route("GET", "friendships/list_requests_to_me", true, true, c -> c.reply.add("users", friends(c.user, requestsTo(c.user))));
        b.route("GET", "friendships/list_requests_from_me", true, true, c -> c.reply.add("users", friends(c.user, requestsFrom(c.user))));
        b.route("GET", "friendships/get_suggested_friends", true, true, this::suggestions);
        b.route("POST", "friendships/create_request", true, true, c -> createRequest(c.user, str(c.body, "friend_id")));
        b.route("POST", "friendships/delete_request", true, true, c -> cancelRequest(c.user, str(c.body, "friend_id")));
        b.route("POST", "friendships/accept_request", true, true, c -> answerRequest(c.user, str(c.body, "friend_id"), true));
        b.route("POST", "friendships/ignore_request", true, true, c -> answerRequest(c.user, str(c.body, "friend_id"), false));
        b.route("POST", "friendships/delete_friend", true, true, c -> removeFriend(c.user, str(c.body, "friend_id")));
        b.route("GET", "profiles/search", true, true, this::search);
        b.route("GET", "profiles/info", true, true, this::info);
        b.route("GET", "users/leaderboard", true, true, this::leaderboard);
        b.route("GET", "public_events/latest", true, true, this::feed);

        b.route("POST", "friend_requests/*", true, false, c -> createRequest(c.user, c.ids.get(0)));
        b.route("POST", "friend_requests/accept/*", true, false, c -> answerRequest(c.user, c.ids.get(0), true));
        b.route("POST", "friend_requests/ignore/*", true, false, c -> answerRequest(c.user, c.ids.get(0), false));
        b.route("DELETE", "friends/*", true, false, c -> removeFriend(c.user, c.ids.get(0)));
    }

    // ---------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------

    private static String pair(User a, User c) {
        return a.id.compareTo(c.id) < 0 ? a.id + "|" + c.id : c.id + "|" + a.id;
    }

    boolean friends(User a, User c) {
        return friendships.containsKey(pair(a, c));
    }

    void befriend(User a, User c) {
        requests.remove(a.id + ">" + c.id);
        requests.remove(c.id + ">" + a.id);
        if (!friends(a, c)) {
            friendships.put(pair(a, c), now());
            addEvent(a, "friends", now(), 0, c);
        }
    }

    void request(User from, User to) {
        if (!requests.containsKey(from.id + ">" + to.id)) {
            requests.put(from.id + ">" + to.id, now());
        }
    }

    List<User> friendsOf(User u) {
        List<User> out = new ArrayList<User>();
        for (User other : b.users.values()) {
            if (other != u && friends(u, other)) {
                out.add(other);
            }
        }
        return out;
    }

    List<User> requestsTo(User u) {
        List<User> out = new ArrayList<User>();
        for (String r : requests.keySet()) {
            if (r.endsWith(">" + u.id)) {
                out.add(b.users.get(r.substring(0, r.indexOf('>'))));
            }
        }
        return out;
    }

    List<User> requestsFrom(User u) {
        List<User> out = new ArrayList<User>();
        for (String r : requests.keySet()) {
            if (r.startsWith(u.id + ">")) {
                out.add(b.users.get(r.substring(r.indexOf('>') + 1)));
            }
        }
        return out;
    }

    JsonArray ids(List<User> users) {
        JsonArray a = new JsonArray();
        for (User u : users) {
            a.add(new JsonPrimitive(u.id));
        }
        return a;
    }

    /** 3 friends, 2 asked the viewer, 1 asked by the viewer, 0 none. */
    private int status(User viewer, User other) {
        if (friends(viewer, other)) {
            return 3;
        }
        if (requests.containsKey(other.id + ">" + viewer.id)) {
            return 2;
        }
        return requests.containsKey(viewer.id + ">" + other.id) ? 1 : 0;
    }

    private long since(User viewer, User other) {
        Long t = friendships.get(pair(viewer, other));
        if (t == null) {
            t = requests.get(other.id + ">" + viewer.id);
        }
        if (t == null) {
            t = requests.get(viewer.id + ">" + other.id);
        }
        return t == null ? other.createdAt : t;
    }

    void addEvent(User u, String kind, long timestamp, int points, User other) {
        JsonObject e = new JsonObject();
        e.addProperty("uid", u.id);
        e.addProperty("timestamp", timestamp);
        e.addProperty("kind", kind);
        e.addProperty("points", points);
        if (other != null) {
            e.addProperty("other", other.id);
        }
        events.add(e);
    }

    /** The handle, else the name, else the part of the email before the "@". */
    private static String shownName(User u) {
        if (u.profile != null && has(u.profile, "handle") && !str(u.profile, "handle").isEmpty()) {
            return str(u.profile, "handle");
        }
        if (u.profile != null && has(u.profile, "name") && !str(u.profile, "name").isEmpty()) {
            return str(u.profile, "name");
        }
        return u.email.substring(0, Math.max(0, u.email.indexOf('@')));
    }

    // ---------------------------------------------------------------------------------------
    // Friends
    // ---------------------------------------------------------------------------------------

    private static void copyProfile(JsonObject to, User u, String... keys) {
        for (String key : keys) {
            if (u.profile != null && has(u.profile, key)) {
                to.add(key, u.profile.get(key));
            }
        }
    }

    private JsonObject friend(User viewer, User u) {
        JsonObject f = new JsonObject();
        f.addProperty("uid", u.id);
        copyProfile(f, u, "name", "handle", "avatar");
        f.addProperty("status", status(viewer, u));
        f.addProperty("create_at", since(viewer, u));
        f.addProperty("is_early_user", u.profile != null && Backend.bool(u.profile, "isEarlyUser"));
        return f;
    }

    private JsonArray friends(User viewer, List<User> users) {
        JsonArray a = new JsonArray();
        for (User u : users) {
            a.add(friend(viewer, u));
        }
        return a;
    }

    /** The average user speaks to men as misterfit and to everyone else as missfit. */
    private static String averageHandle(User viewer) {
        return viewer.profile != null && integer(viewer.profile, "gender") == 0 ? "misterfit" : "missfit";
    }

    private JsonObject averageFriend(User viewer) {
        JsonObject f = new JsonObject();
        f.addProperty("uid", AVERAGE_ID);
        f.addProperty("name", "Average");
        f.addProperty("handle", averageHandle(viewer));
        f.addProperty("status", 3);
        f.addProperty("create_at", viewer.createdAt);
        f.addProperty("is_early_user", false);
        return f;
    }

    private void listFriends(Call c) {
        JsonArray users = friends(c.user, friendsOf(c.user));
        if ("true".equals(c.query.get("include_avg_user"))) {
            users.add(averageFriend(c.user));
        }
        c.reply.add("users", users);
    }

    /** Friends of friends first, then anyone else with a social profile; at most 20. */
    private void suggestions(Call c) {
        Set<User> found = new LinkedHashSet<User>();
        for (User f : friendsOf(c.user)) {
            for (User ff : friendsOf(f)) {
                found.add(ff);
            }
        }
        found.addAll(b.users.values());
        List<User> out = new ArrayList<User>();
        for (User u : found) {
            if (u != c.user && u.profile != null && status(c.user, u) == 0 && out.size() < 20) {
                out.add(u);
            }
        }
        c.reply.add("users", friends(c.user, out));
    }

    private void search(Call c) {
        String keyword = c.query.get("keyword") == null ? "" : c.query.get("keyword").trim().toLowerCase();
        List<User> out = new ArrayList<User>();
        if (!keyword.isEmpty()) {
            for (User u : b.users.values()) {
                if (u == c.user || u.profile == null) {
                    continue;
                }
                String handle = str(u.profile, "handle");
                String name = str(u.profile, "name");
                if ((handle != null && handle.toLowerCase().contains(keyword))
                        || (name != null && name.toLowerCase().contains(keyword))) {
                    out.add(u);
                }
            }
        }
        c.reply.add("users", friends(c.user, out));
    }

    private void info(Call c) {
        String id = c.query.get("user_id");
        if (AVERAGE_ID.equals(id)) {
            JsonObject profile = new JsonObject();
            profile.addProperty("name", "Average");
            profile.addProperty("handle", averageHandle(c.user));
            c.reply.add("statistics", b.story.averageStatisticsX());
            c.reply.add("profile", profile);
            c.reply.addProperty("friend_status", 3);
            return;
        }
        User u = b.user(id);
        c.reply.add("statistics", b.story.statisticsX(u));
        if (u.profile != null) {
            c.reply.add("profile", pub(u.profile));
        }
        c.reply.addProperty("friend_status", u == c.user ? 0 : status(c.user, u));
    }

    private User other(User me, String id) {
        if (id == null || id.isEmpty()) {
            throw new Fail(400, REFUSED, "No friend id");
        }
        if (id.equals(me.id)) {
            throw new Fail(400, REFUSED, "You cannot ask yourself.");
        }
        return b.user(id);
    }

    /** Asking someone who already asked you makes you friends. */
    private void createRequest(User me, String id) {
        User other = other(me, id);
        if (other.profile == null) {
            throw new Fail(307, REFUSED, "This user has not joined yet.");
        }
        if (friends(me, other)) {
            throw new Fail(303, REFUSED, "You are friends already.");
        }
        if (requests.containsKey(other.id + ">" + me.id)) {
            befriend(me, other);
        } else {
            request(me, other);
        }
    }

    private void cancelRequest(User me, String id) {
        User other = other(me, id);
        if (requests.remove(me.id + ">" + other.id) == null) {
            throw new Fail(305, REFUSED, "There is no such friend request.");
        }
    }

    private void answerRequest(User me, String id, boolean accept) {
        User other = other(me, id);
        if (!requests.containsKey(other.id + ">" + me.id)) {
            throw new Fail(305, REFUSED, "There is no such friend request.");
        }
        if (accept) {
            befriend(me, other);
        } else {
            requests.remove(other.id + ">" + me.id);
        }
    }

    private void removeFriend(User me, String id) {
        User other = other(me, id);
        if (friendships.remove(pair(me, other)) == null) {
            throw new Fail(306, REFUSED, "You are not friends yet.");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Leaderboard and feed
    // ---------------------------------------------------------------------------------------

    /** The viewer and friends ranked by their points on their own day (shifted by days). */
    private JsonArray board(User viewer, int shiftDays, boolean withAverage) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        List<User> members = new ArrayList<User>();
        members.add(viewer);
        members.addAll(friendsOf(viewer));
        for (User u : members) {
            JsonObject item = new JsonObject();
            item.addProperty("uid", u.id);
            copyProfile(item, u, "name", "handle", "avatar");
            item.addProperty("points", b.story.pointsOn(u, b.today(u, shiftDays)));
            item.addProperty("timezone", b.timezoneOffset(u));
            item.addProperty("currentTime", now());
            item.addProperty("is_average_user", false);
            items.add(item);
        }
        if (withAverage) {
            JsonObject item = new JsonObject();
            item.addProperty("uid", AVERAGE_ID);
            item.addProperty("name", "Average");
            item.addProperty("handle", averageHandle(viewer));
            item.addProperty("points", b.story.everyone(shiftDays)[0]);
            item.addProperty("timezone", b.timezoneOffset(viewer));
            item.addProperty("currentTime", now());
            item.addProperty("is_average_user", true);
            items.add(item);
        }
        Collections.sort(items, Comparator.comparingInt((JsonObject o) -> integer(o, "points")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(o);
        }
        return a;
    }

    private void leaderboard(Call c) {
        boolean withAverage = "true".equals(c.query.get("include_avg_user"));
        JsonObject board = new JsonObject();
        board.add("today", board(c.user, 0, withAverage));
        board.add("yesterday", board(c.user, -1, withAverage));
        c.reply.add("leaderboard", board);
    }

    /** The viewer's and friends' events, newest first, before the given time; at most 20. */
    private void feed(Call c) {
        long before = queryLong(c, "before", Long.MAX_VALUE);
        Set<String> members = new LinkedHashSet<String>();
        members.add(c.user.id);
        for (User f : friendsOf(c.user)) {
            members.add(f.id);
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject e : events) {
            if (members.contains(str(e, "uid")) && lng(e, "timestamp") < before) {
                found.add(e);
            }
        }
        Collections.sort(found, Comparator.comparingLong((JsonObject e) -> lng(e, "timestamp")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject e : found.subList(0, Math.min(20, found.size()))) {
            User u = b.users.get(str(e, "uid"));
            JsonObject item = new JsonObject();
            item.addProperty("uid", u.id);
            copyProfile(item, u, "name", "avatar");
            item.addProperty("timestamp", lng(e, "timestamp"));
            Map<String, String> event = new HashMap<String, String>();
            event.put("handle", shownName(u));
            if ("goal".equals(str(e, "kind"))) {
                event.put("text", "[handle] reached the daily goal with [points] points");
                event.put("points", String.valueOf(integer(e, "points")));
            } else {
                event.put("text", "[handle] and [friend] are now friends");
                event.put("friend", shownName(b.users.get(str(e, "other"))));
            }
            JsonObject ev = new JsonObject();
            for (Map.Entry<String, String> entry : event.entrySet()) {
                ev.addProperty(entry.getKey(), entry.getValue());
            }
            item.add("event", ev);
            out.add(item);
        }
        c.reply.add("events", out);
    }
}
