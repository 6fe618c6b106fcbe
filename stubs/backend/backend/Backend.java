// Stand-in for the app's backend HTTP API (accounts, profiles, settings, devices, firmware, config), state in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * The app's backend on 127.0.0.1: it answers every path the app's HTTP client calls from what it
 * stored. Replies of the newer API carry a "meta" result code (1000 ok, 1001 the server's copy
 * wins, 1101/1104 a batch upload that will never be accepted, 1102 a refused request, 1103 an
 * unknown auth token); replies of the old API are judged by their HTTP status (200, 210 the
 * server's copy wins, 400 refused, 303..307 the social refusals). Nothing is cached by the client:
 * every reply says no-store and carries no ETag or Last-Modified.
 *
 * Tests and the launcher start it, seed users, friendships, firmware and config, and read back
 * what the app stored. Story days, summaries and the old data paths are in BackendStory; friends,
 * leaderboard and feed in BackendSocial.
 */
public final class Backend {

    public static final int DEFAULT_PORT = 8765;

    static final int OK = 1000;
    static final int SERVER_COPY = 1001;
    static final int BAD_UPLOAD = 1101;
    static final int REFUSED = 1102;
    static final int BAD_TOKEN = 1103;
    static final int BAD_DATE = 1104;

    /** An account with everything the server keeps for it. */
    static final class User {
        final String id;
        String email;
        String password;
        final long createdAt = now();
        final Set<String> thirdParties = new LinkedHashSet<String>();
        /** Profile JSON of the old API (camelCase, serverId, updatedAt); null until created. */
        JsonObject profile;
        /** Settings snapshots in time order; each set adds one. */
        final List<JsonObject> settings = new ArrayList<JsonObject>();
        /** Pedometer JSON of the old API; "_linked" false once unlinked. */
        final List<JsonObject> pedometers = new ArrayList<JsonObject>();
        final Map<String, String> pushDevices = new LinkedHashMap<String, String>();
        final List<JsonObject> syncLogs = new ArrayList<JsonObject>();
        final List<JsonObject> partnerNotifications = new ArrayList<JsonObject>();
        // Story days by date (yyyy-MM-dd).
        final TreeMap<String, JsonObject> activityDays = new TreeMap<String, JsonObject>();
        final TreeMap<String, JsonObject> sleepDays = new TreeMap<String, JsonObject>();
        final TreeMap<String, JsonObject> graphDays = new TreeMap<String, JsonObject>();
        final TreeMap<String, JsonObject> foodDays = new TreeMap<String, JsonObject>();
        /** Timezone change sessions, each with its day in "_date". */
        final List<JsonObject> timezoneChanges = new ArrayList<JsonObject>();
        /** Dates whose goal event is already in the feed. */
        final Set<String> goalEventDates = new LinkedHashSet<String>();
        // Old data API.
        final List<JsonObject> goals = new ArrayList<JsonObject>();
        /** Raw minute blocks by goal server id, then minute offset. */
        final Map<String, TreeMap<Integer, JsonObject>> rawData = new HashMap<String, TreeMap<Integer, JsonObject>>();
        final List<JsonObject> timelineItems = new ArrayList<JsonObject>();
        final List<JsonObject> goalProgresses = new ArrayList<JsonObject>();
        final Map<String, JsonObject> goalSettings = new LinkedHashMap<String, JsonObject>();
        /** Time of the last change of each kind of data, for the cursors path. */
        final Map<String, Long> cursors = new LinkedHashMap<String, Long>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Firmware {
        String model;
        String version;
        byte[] data;
        boolean resetsSerialNumber;
    }

    /** A refusal: the HTTP status and the meta code with its message. */
    static final class Fail extends RuntimeException {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request and the reply being built for it. */
    static final class Call {
        String method;
        String path;
        List<String> ids = new ArrayList<String>();
        Map<String, String> query = new HashMap<String, String>();
        Map<String, List<String>> headers;
        String rawBody;
        JsonObject body;
        User user;
        String token;
        boolean metaReply;
        int status = 200;
        int code = OK;
        String message = "ok";
        JsonObject reply = new JsonObject();
        /** A reply that is not a JSON object (top-level array, HTML, a file). */
        JsonElement replyElement;
        byte[] replyBytes;
        String replyType;

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** A refusal answered with HTTP 200: the app reads the meta code on its success path. */
        void refuse(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    interface Handler {
        void handle(Call c);
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean auth;
        final boolean meta;
        final Handler handler;

        Route(String method, String pattern, boolean auth, boolean meta, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.auth = auth;
            this.meta = meta;
            this.handler = handler;
        }
    }

    private static Backend running;

    final int port;
    private HttpServer server;
    private ExecutorService executor;
    private final List<Route> routes = new ArrayList<Route>();
    private long nextId = 1;

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String> tokens = new HashMap<String, String>();
    /** Reset token to user id, and each user's latest reset token. */
    final Map<String, String> resetTokens = new HashMap<String, String>();
    final Map<String, String> lastResetToken = new HashMap<String, String>();
    final List<Firmware> firmwares = new ArrayList<Firmware>();
    final Set<String> duplicatedSerials = new LinkedHashSet<String>();
    /** Serial numbers issued for the duplicate fix: serial to user id, until confirmed. */
    final Map<String, String> reservedSerials = new LinkedHashMap<String, String>();
    final Set<String> confirmedSerials = new LinkedHashSet<String>();
    final Map<String, byte[]> images = new HashMap<String, byte[]>();
    final JsonObject factors = new JsonObject();
    final JsonArray features = new JsonArray();
    /** While false, every call is answered 503 as by a server that is down; the state is kept. */
    private volatile boolean available = true;
    private Function<String, String> facebookAccounts = new Function<String, String>() {
        @Override
        public String apply(String token) {
            return null;
        }
    };

    final BackendStory story;
    final BackendSocial social;

    private Backend(int port) {
        this.port = port;
        story = new BackendStory(this);
        social = new BackendSocial(this);
        defaultFactors();
        registerRoutes();
        story.registerRoutes();
        social.registerRoutes();
    }

    // ---------------------------------------------------------------------------------------
    // Public API for tests and the launcher
    // ---------------------------------------------------------------------------------------

    /** Starts a fresh server on 127.0.0.1:port, stopping the one running before, if any. */
    public static synchronized Backend start(int port) throws IOException {
        if (running != null) {
            running.stop();
        }
        Backend backend = new Backend(port);
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::serve);
        backend.server.start();
        running = backend;
        return backend;
    }

    /** Starts on the port of the app's own setting, API_SERVER_V8 in production.properties. */
    public static Backend start() throws IOException {
        java.util.Properties config = new java.util.Properties();
        try (InputStream in = new java.io.FileInputStream("src/main/assets/production.properties")) {
            config.load(in);
        }
        int port = java.net.URI.create(config.getProperty("API_SERVER_V8")).getPort();
        return start(port > 0 ? port : DEFAULT_PORT);
    }

    public void stop() {
        synchronized (Backend.class) {
            if (server != null) {
                server.stop(0);
                executor.shutdownNow();
                server = null;
            }
            if (running == this) {
                running = null;
            }
        }
    }

    /** Adds an account that signs in with this email and password; returns its user id. */
    public synchronized String addUser(String email, String password) {
        User u = newUser(email);
        u.password = password;
        return u.id;
    }

    /**
     * Merges the given profile fields (old API keys, e.g. {"name":..,"handle":..,"gender":1}); a
     * "createdAt" (seconds) dates the profile back, as for an account made days ago.
     */
    public synchronized void putProfile(String email, String profileJson) {
        User u = userByEmail(email);
        JsonObject fields = parse(profileJson).getAsJsonObject();
        applyProfile(u, fields, true);
        if (has(fields, "createdAt")) {
            u.profile.addProperty("createdAt", lng(fields, "createdAt"));
        }
    }

    public synchronized void addFriendship(String email, String otherEmail) {
        social.befriend(userByEmail(email), userByEmail(otherEmail));
    }

    public synchronized void addFriendRequest(String fromEmail, String toEmail) {
        social.request(userByEmail(fromEmail), userByEmail(toEmail));
    }

    /** Adds a firmware file; get_latest answers the last one added for its model. */
    public synchronized void addFirmware(String model, String version, byte[] data, boolean resetsSerialNumber) {
        Firmware f = new Firmware();
        f.model = model;
        f.version = version;
        f.data = data.clone();
        f.resetsSerialNumber = resetsSerialNumber;
        firmwares.add(f);
    }

    /** How the sign-in stand-in tells which email a facebook access token belongs to (null: none). */
    public synchronized void setFacebookAccounts(Function<String, String> tokenToEmail) {
        facebookAccounts = tokenToEmail;
    }

    /** Marks a serial number as carried by more than one tracker. */
    public synchronized void markSerialDuplicated(String serialNumber) {
        duplicatedSerials.add(serialNumber);
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized void addFeature(String name, Map<String, String> params) {
        JsonObject feature = new JsonObject();
        feature.addProperty("name", name);
        JsonObject p = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) {
            p.addProperty(e.getKey(), e.getValue());
        }
        feature.add("params", p);
        features.add(feature);
    }

    /** Sets one calculation factor: section distance, calorie, quiet_sync or oad. */
    public synchronized void setFactor(String section, String key, double value) {
        factors.getAsJsonObject(section).addProperty(key, value);
    }

    /** The token of the last reset-password mail sent to this email, or null. */
    public synchronized String resetToken(String email) {
        User u = findByEmail(email);
        return u == null ? null : lastResetToken.get(u.id);
    }

    public synchronized String userId(String email) {
        return userByEmail(email).id;
    }

    /**
     * Does one call as this user, as the app would (path and JSON body as in the app's requests),
     * and returns the reply; for seeding data such as other users' uploaded days.
     */
    public synchronized String call(String email, String method, String pathAndQuery, String bodyJson) {
        User u = userByEmail(email);
        Call c = new Call();
        c.method = method;
        c.headers = new HashMap<String, List<String>>();
        c.rawBody = bodyJson == null ? "" : bodyJson;
        int q = pathAndQuery.indexOf('?');
        c.path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        if (q >= 0) {
            parseQuery(pathAndQuery.substring(q + 1), c.query);
        }
        c.token = token(u);
        c.headers.put("auth_token", java.util.Collections.singletonList(c.token));
        dispatch(c);
        return c.replyElement != null ? c.replyElement.toString() : c.reply.toString();
    }

    /** Everything stored for this user, as one JSON object. */
    public synchronized String userState(String email) {
        User u = userByEmail(email);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("email", u.email);
        o.add("third_parties", strings(u.thirdParties));
        o.add("profile", u.profile == null ? JsonNull.INSTANCE : pub(u.profile));
        o.add("settings", list(u.settings));
        o.add("devices", list(u.pedometers));
        JsonObject push = new JsonObject();
        for (Map.Entry<String, String> e : u.pushDevices.entrySet()) {
            push.addProperty(e.getKey(), e.getValue());
        }
        o.add("push_devices", push);
        o.add("sync_logs", list(u.syncLogs));
        o.add("partner_notifications", list(u.partnerNotifications));
        o.add("activity_days", story.days(u.activityDays));
        o.add("sleep_days", story.days(u.sleepDays));
        o.add("graph_days", story.days(u.graphDays));
        o.add("food_days", story.days(u.foodDays));
        o.add("timezone_changes", list(u.timezoneChanges));
        o.add("goals", story.goalsOut(u));
        JsonObject raw = new JsonObject();
        for (Map.Entry<String, TreeMap<Integer, JsonObject>> e : u.rawData.entrySet()) {
            JsonObject blocks = new JsonObject();
            for (Map.Entry<Integer, JsonObject> b : e.getValue().entrySet()) {
                blocks.add(String.valueOf(b.getKey()), copy(b.getValue()));
            }
            raw.add(e.getKey(), blocks);
        }
        o.add("raw_data", raw);
        o.add("timeline_items", list(u.timelineItems));
        o.add("goal_progresses", list(u.goalProgresses));
        JsonObject gs = new JsonObject();
        for (Map.Entry<String, JsonObject> e : u.goalSettings.entrySet()) {
            gs.add(e.getKey(), copy(e.getValue()));
        }
        o.add("goal_settings", gs);
        o.add("friends", social.ids(social.friendsOf(u)));
        o.add("requests_to_me", social.ids(social.requestsTo(u)));
        o.add("requests_from_me", social.ids(social.requestsFrom(u)));
        return o.toString();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing
    // ---------------------------------------------------------------------------------------

    void route(String method, String pattern, boolean auth, boolean meta, Handler handler) {
        routes.add(new Route(method, pattern, auth, meta, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        if (!available) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        try {
            Call c = new Call();
            c.method = ex.getRequestMethod().toUpperCase();
            String rawPath = ex.getRequestURI().getRawPath();
            c.path = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            parseQuery(ex.getRequestURI().getRawQuery(), c.query);
            c.headers = ex.getRequestHeaders();
            c.rawBody = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            c.token = c.header("auth_token");
            synchronized (this) {
                dispatch(c);
            }
            byte[] out;
            String type;
            if (c.replyBytes != null) {
                out = c.replyBytes;
                type = c.replyType;
            } else {
                out = (c.replyElement != null ? c.replyElement : c.reply).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(c.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] out = ("{\"meta\":{\"code\":1102,\"message\":\"server error\"},\"debug_message\":\""
                    + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private void dispatch(Call c) {
        Route route = null;
        for (Route r : routes) {
            if (r.method.equals(c.method) && match(r, c)) {
                route = r;
                break;
            }
        }
        if (route == null) {
            c.metaReply = true;
            c.status = 404;
            c.reply.add("meta", meta(REFUSED, "No such path: " + c.method + " " + c.path));
            return;
        }
        c.metaReply = route.meta;
        try {
            // A form body (the app gallery's) is not JSON; handlers read rawBody for it.
            String text = c.rawBody.trim();
            JsonElement body = text.startsWith("{") || text.startsWith("[") ? parse(text) : new JsonObject();
            c.body = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            if (route.auth) {
                String userId = c.token == null ? null : tokens.get(c.token);
                if (userId == null) {
                    // These two replies are read on the app's success path, which logs out on 1103.
                    boolean readOnSuccess = c.path.equals("users/register_device") || c.path.equals("profiles/create");
                    throw new Fail(readOnSuccess ? 200 : 401, BAD_TOKEN, "Invalid auth token");
                }
                c.user = users.get(userId);
            }
            route.handler.handle(c);
            if (c.metaReply && c.replyElement == null && c.replyBytes == null) {
                c.reply.add("meta", meta(c.code, c.message));
            }
        } catch (Fail f) {
            c.reply = new JsonObject();
            c.replyElement = null;
            c.replyBytes = null;
            c.status = f.status;
            c.reply.add("meta", meta(f.code, f.getMessage()));
            c.reply.addProperty("debug_message", f.getMessage());
        }
    }

    private static boolean match(Route r, Call c) {
        String[] parts = c.path.split("/", -1);
        if (parts.length != r.segments.length) {
            return false;
        }
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            if (r.segments[i].equals("*")) {
                if (parts[i].isEmpty()) {
                    return false;
                }
                ids.add(decode(parts[i]));
            } else if (!r.segments[i].equals(parts[i])) {
                return false;
            }
        }
        c.ids = ids;
        return true;
    }

    static JsonObject meta(int code, String message) {
        JsonObject m = new JsonObject();
        m.addProperty("code", code);
        m.addProperty("message", message);
        return m;
    }

    static void parseQuery(String rawQuery, Map<String, String> into) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                into.put(decode(pair), "");
            } else {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    // ---------------------------------------------------------------------------------------
    // JSON and state helpers
    // ---------------------------------------------------------------------------------------

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    static JsonElement parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            return new JsonParser().parse(text);
        } catch (RuntimeException e) {
            throw new Fail(400, REFUSED, "Body is not JSON");
        }
    }

    static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    /** A copy without the server's own "_" keys. */
    static JsonObject pub(JsonObject o) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                out.add(e.getKey(), new JsonParser().parse(e.getValue().toString()));
            }
        }
        return out;
    }

    static JsonArray list(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) {
            a.add(pub(o));
        }
        return a;
    }

    static JsonArray strings(Iterable<String> items) {
        JsonArray a = new JsonArray();
        for (String s : items) {
            a.add(new JsonPrimitive(s));
        }
        return a;
    }

    static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    static String str(JsonObject o, String key) {
        if (!has(o, key)) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key, double fallback) {
        if (!has(o, key) || !o.get(key).isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive p = o.getAsJsonPrimitive(key);
        if (p.isBoolean()) {
            return p.getAsBoolean() ? 1 : 0;
        }
        try {
            return Double.parseDouble(p.getAsString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long lng(JsonObject o, String key) {
        return (long) num(o, key, 0);
    }

    static int integer(JsonObject o, String key) {
        return (int) num(o, key, 0);
    }

    static boolean bool(JsonObject o, String key) {
        return num(o, key, 0) != 0;
    }

    static long queryLong(Call c, String key, long fallback) {
        String v = c.query.get(key);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        try {
            return (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, REFUSED, "Bad number in " + key);
        }
    }

    /** Copies every key of from onto to; a JSON null removes the key. */
    static void merge(JsonObject to, JsonObject from, Set<String> skip) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (skip.contains(e.getKey()) || e.getKey().startsWith("_")) {
                continue;
            }
            if (e.getValue().isJsonNull()) {
                to.remove(e.getKey());
            } else {
                to.add(e.getKey(), new JsonParser().parse(e.getValue().toString()));
            }
        }
    }

    static Set<String> keys(String... names) {
        return new LinkedHashSet<String>(java.util.Arrays.asList(names));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private User newUser(String email) {
        String normalized = email.trim().toLowerCase();
        if (findByEmail(normalized) != null) {
            throw new IllegalStateException("User exists: " + email);
        }
        User u = new User(newId("u"));
        u.email = normalized;
        users.put(u.id, u);
        return u;
    }

    User findByEmail(String email) {
        if (email == null) {
            return null;
        }
        String normalized = email.trim().toLowerCase();
        for (User u : users.values()) {
            if (normalized.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        User u = findByEmail(email);
        if (u == null) {
            throw new IllegalArgumentException("No user " + email);
        }
        return u;
    }

    User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Fail(404, REFUSED, "No such user");
        }
        return u;
    }

    /** A token of the user, issuing one when it has none. */
    private String token(User u) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(u.id)) {
                return e.getKey();
            }
        }
        return issueToken(u);
    }

    private String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    /** The latest settings snapshot, or the server's defaults before any was set. */
    JsonObject settingsNow(User u) {
        if (!u.settings.isEmpty()) {
            return u.settings.get(u.settings.size() - 1);
        }
        JsonObject s = new JsonObject();
        s.addProperty("activity_goal", 1000);
        s.addProperty("sleep_goal", 28800);
        s.addProperty("autosleep_state", true);
        s.addProperty("timestamp", u.createdAt);
        s.addProperty("timezone_offset", 0);
        s.addProperty("default_triple_tap", 0);
        s.addProperty("weight_goal", 140);
        s.addProperty("is_losing_weight", true);
        return s;
    }

    int timezoneOffset(User u) {
        return integer(settingsNow(u), "timezone_offset");
    }

    /** The user's own date today, shifted by days. */
    String today(User u, int shiftDays) {
        return LocalDate.ofEpochDay(Math.floorDiv(now() + timezoneOffset(u), 86400L) + shiftDays).toString();
    }

    void touch(User u, String kind) {
        u.cursors.put(kind, now());
    }

    // ---------------------------------------------------------------------------------------
    // Routes: accounts, profiles, settings, devices, serials, firmware, config, partners
    // ---------------------------------------------------------------------------------------

    private void registerRoutes() {
        // Accounts (newer API)
        route("POST", "users/signup", false, true, c -> signup(c, false));
        route("POST", "users/login", false, true, c -> login(c, false));
        route("POST", "users/connect_third_party", false, true, c -> connectFacebook(c, false));
        route("POST", "users/link_third_party", true, true, c -> linkFacebook(c, false));
        route("POST", "users/logout", true, true, this::logout);
        route("POST", "users/register_device", true, true, this::registerDevice);
        route("GET", "users/info", true, true, this::userInfo);
        route("POST", "passwords/send_reset_password_mail", false, true, this::sendResetMail);
        route("POST", "passwords/reset_password", false, true, this::resetPassword);
        // Accounts (old API)
        route("POST", "signup", false, false, c -> signup(c, true));
        route("POST", "login", false, false, c -> login(c, true));
        route("POST", "connect_facebook", false, false, c -> connectFacebook(c, true));
        route("POST", "link_facebook", true, false, c -> linkFacebook(c, true));
        route("POST", "logout", true, false, this::logout);
        route("POST", "register_android_device", true, false, this::registerDevice);

        // Profiles and settings
        route("GET", "profiles/show", true, true, this::showProfile);
        route("POST", "profiles/create", true, true, this::createProfile);
        route("POST", "profiles/update", true, true, this::updateProfile);
        route("GET", "profile", true, false, c -> c.reply.add("profile", profileOut(c.user)));
        route("POST", "profile", true, false, this::putProfileV1);
        route("PUT", "profile", true, false, this::putProfileV1);
        route("GET", "setting/get", true, true, this::getSettings);
        route("POST", "setting/set", true, true, this::setSettings);
        route("GET", "setting/range_get", true, true, this::rangeSettings);

        // Devices, serial numbers, sync logs
        route("GET", "pedometers/list_all", true, true, c -> c.reply.add("devices", devices(c.user)));
        route("POST", "pedometers/set_current_device", true, true, this::setCurrentDevice);
        route("POST", "pedometers/create", true, true, c -> savePedometer(c, true));
        route("POST", "pedometers/update", true, true, c -> savePedometer(c, false));
        route("POST", "pedometers/unlink_device", true, true, this::unlink);
        route("PUT", "unlink_device", true, false, this::unlink);
        route("GET", "pedometers/device_linking_status", true, true, this::linkingStatus);
        route("POST", "shine_serials/issue", true, true, this::issueSerial);
        route("POST", "shine_serials/confirm", true, true, this::confirmSerial);
        route("POST", "sync_logs/create", true, true, this::syncLog);

        // Firmware
        route("GET", "shine_firmwares/get_latest", false, true, this::latestFirmware);
        route("GET", "shine_firmwares/show", false, true, this::showFirmware);
        route("GET", "firmwares/*/*", false, false, this::firmwareFile);

        // Config
        route("GET", "calculation_factors/index", false, true, this::calculationFactors);
        route("GET", "btle_sync/calculation_factors", false, false,
                c -> c.reply.add("oad_android", copy(factors.getAsJsonObject("oad"))));
        route("GET", "features/index", false, true, c -> c.reply.add("features", parse(features.toString())));
        route("GET", "features", false, false, c -> c.replyElement = parse(features.toString()));

        // Files, partners, app gallery
        route("GET", "images/*", false, false, this::image);
        route("POST", "runkeeper/notify", false, false, c -> partnerNotify(c, "runkeeper"));
        route("POST", "mapmyfitness/notify", false, false, c -> partnerNotify(c, "mapmyfitness"));
        route("POST", "appgallery", false, false, this::appGallery);
        route("GET", "appgallery/qq_integration", false, false, this::qqIntegration);
    }

    // Accounts ----------------------------------------------------------------------------

    private void authReply(Call c, User u, String type) {
        c.reply.addProperty("auth_token", issueToken(u));
        c.reply.addProperty("type", type);
    }

    /** A refusal: HTTP 400 on the old API, meta code on an HTTP 200 on the newer one. */
    private static void refuse(Call c, boolean oldApi, String message) {
        if (oldApi) {
            throw new Fail(400, REFUSED, message);
        }
        c.refuse(REFUSED, message);
    }

    private void signup(Call c, boolean oldApi) {
        String email = str(c.body, "email");
        String password = str(c.body, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            refuse(c, oldApi, "Please enter an email address and a password.");
            return;
        }
        if (findByEmail(email) != null) {
            refuse(c, oldApi, "Someone else has already used this email address.");
            return;
        }
        User u = newUser(email);
        u.password = password;
        authReply(c, u, "signup");
    }

    private void login(Call c, boolean oldApi) {
        User u = findByEmail(str(c.body, "email"));
        String password = str(c.body, "password");
        if (u == null || u.password == null || !u.password.equals(password)) {
            refuse(c, oldApi, "Invalid email or password.");
            return;
        }
        authReply(c, u, "login");
    }

    private String facebookEmail(Call c) {
        String token = str(c.body, "access_token");
        // The access token is never checked with Facebook here. Only the function given to
        // setFacebookAccounts maps it to an email, and until one is set every token maps to null
        // and the sign-in is refused. A real Facebook sign-in asks Facebook whose token it is.
        String email = token == null ? null : facebookAccounts.apply(token);
        return email == null || email.isEmpty() ? null : email;
    }

    private void connectFacebook(Call c, boolean oldApi) {
        if (!oldApi && !"facebook".equals(c.query.get("service"))) {
            throw new Fail(400, REFUSED, "Unknown service");
        }
        String email = facebookEmail(c);
        if (email == null) {
            refuse(c, oldApi, "The facebook sign-in was not accepted.");
            return;
        }
        User u = findByEmail(email);
        String type = "login";
        if (u == null) {
            u = newUser(email);
            type = "signup";
        }
        u.thirdParties.add("facebook");
        authReply(c, u, type);
    }

    private void linkFacebook(Call c, boolean oldApi) {
        String email = facebookEmail(c);
        User owner = findByEmail(email);
        if (email == null || (owner != null && owner != c.user && owner.thirdParties.contains("facebook"))) {
            refuse(c, oldApi, "This facebook account cannot be linked.");
            return;
        }
        c.user.thirdParties.add("facebook");
        c.reply.addProperty("auth_token", c.token);
        c.reply.addProperty("type", "link");
    }

    private void logout(Call c) {
        String device = str(c.body, "device_token");
        if (device != null) {
            c.user.pushDevices.remove(device);
        }
        tokens.remove(c.token);
    }

    private void registerDevice(Call c) {
        String device = str(c.body, "device_token");
        if (device == null || device.isEmpty()) {
            throw new Fail(400, REFUSED, "No device token");
        }
        c.user.pushDevices.put(device, str(c.body, "parse_channel"));
    }

    private void userInfo(Call c) {
        c.reply.addProperty("user_id", c.user.id);
        c.reply.addProperty("email", c.user.email);
        c.reply.add("third_parties", thirdParties(c.user));
    }

    JsonArray thirdParties(User u) {
        JsonArray a = new JsonArray();
        for (String service : u.thirdParties) {
            JsonObject t = new JsonObject();
            t.addProperty("service", service);
            a.add(t);
        }
        return a;
    }

    private void sendResetMail(Call c) {
        User u = findByEmail(str(c.body, "email"));
        if (u == null) {
            throw new Fail(400, REFUSED, "No account uses this email address.");
        }
        // No mail is sent. The token is only kept here, where resetToken hands it to tests and a
        // successful resetPassword uses it up. A real reset path mails the link to the address.
        String token = UUID.randomUUID().toString().replace("-", "");
        resetTokens.put(token, u.id);
        lastResetToken.put(u.id, token);
        c.reply.addProperty("email", u.email);
    }

    private void resetPassword(Call c) {
        String token = str(c.body, "token");
        String password = str(c.body, "new_password");
        String userId = token == null ? null : resetTokens.get(token);
        if (userId == null) {
            c.refuse(REFUSED, "This reset link is not valid.");
            return;
        }
        if (password == null || password.isEmpty() || !password.equals(str(c.body, "confirm_password"))) {
            throw new Fail(400, REFUSED, "The passwords do not match.");
        }
        users.get(userId).password = password;
        resetTokens.remove(token);
        lastResetToken.remove(userId);
        c.reply.addProperty("token", token);
    }

    // Profiles ----------------------------------------------------------------------------

    JsonElement profileOut(User u) {
        return u.profile == null ? JsonNull.INSTANCE : pub(u.profile);
    }

    /**
     * Applies profile fields: avatarImg/coverImg (Base64 images) become avatar/cover URLs served
     * here; a handle must be free. Unless forced, a copy older than the server's is refused and
     * false returned.
     */
    boolean applyProfile(User u, JsonObject fields, boolean force) {
        boolean created = false;
        if (u.profile == null) {
            u.profile = new JsonObject();
            u.profile.addProperty("serverId", newId("pr"));
            u.profile.addProperty("createdAt", now());
            u.profile.addProperty("isEarlyUser", false);
            u.profile.addProperty("privacy", 0);
            created = true;
        } else if (!force && has(fields, "updatedAt") && lng(fields, "updatedAt") < lng(u.profile, "updatedAt")) {
            return false;
        }
        String handle = str(fields, "handle");
        if (handle != null && !handle.isEmpty()) {
            for (User other : users.values()) {
                if (other != u && other.profile != null && handle.equalsIgnoreCase(str(other.profile, "handle"))) {
                    if (created) {
                        u.profile = null;
                    }
                    throw new Fail(400, REFUSED, "This username is already taken.");
                }
            }
        }
        JsonObject f = copy(fields);
        storeImage(u, f, "avatarImg", "avatar");
        storeImage(u, f, "coverImg", "cover");
        merge(u.profile, f, keys("serverId", "updatedAt", "createdAt", "handleLower", "isEarlyUser"));
        if (has(u.profile, "handle")) {
            u.profile.addProperty("handleLower", str(u.profile, "handle").toLowerCase());
        }
        u.profile.addProperty("updatedAt", now());
        return true;
    }

    private void storeImage(User u, JsonObject fields, String imageKey, String urlKey) {
        String base64 = str(fields, imageKey);
        fields.remove(imageKey);
        if (base64 == null || base64.isEmpty()) {
            return;
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, REFUSED, "The image is not Base64.");
        }
        String id = newId("img");
        images.put(id, data);
        fields.addProperty(urlKey, baseUrl() + "images/" + id);
    }

    private void showProfile(Call c) {
        User u = user(c.query.get("user_id"));
        if (u.profile != null) {
            c.reply.add("profile", pub(u.profile));
        }
    }

    private void createProfile(Call c) {
        JsonObject fields = has(c.body, "profile") ? c.body.getAsJsonObject("profile") : new JsonObject();
        if (c.user.profile != null) {
            c.refuse(SERVER_COPY, "The profile exists; the server's copy is returned.");
        } else {
            applyProfile(c.user, fields, true);
        }
        c.reply.add("profile", pub(c.user.profile));
    }

    private void updateProfile(Call c) {
        JsonObject fields = has(c.body, "profile") ? c.body.getAsJsonObject("profile") : new JsonObject();
        if (!applyProfile(c.user, fields, false)) {
            c.refuse(SERVER_COPY, "The server's profile is newer.");
        }
        c.reply.add("profile", pub(c.user.profile));
    }

    private void putProfileV1(Call c) {
        JsonObject fields = has(c.body, "profile") ? c.body.getAsJsonObject("profile") : new JsonObject();
        if (!applyProfile(c.user, fields, false)) {
            c.status = 210;
        }
        c.reply.add("profile", pub(c.user.profile));
    }

    // Settings ----------------------------------------------------------------------------

    private static final Set<String> SETTING_KEYS = keys("activity_goal", "sleep_goal", "autosleep_state",
            "timezone_offset", "default_triple_tap", "weight_goal", "is_losing_weight");

    private void getSettings(Call c) {
        c.reply.add("setting", pub(settingsNow(c.user)));
        c.reply.add("setting_list", list(c.user.settings));
    }

    /** Each set adds a snapshot: the latest values with the given ones changed, at the given time. */
    private void setSettings(Call c) {
        JsonObject snapshot = copy(settingsNow(c.user));
        // Stored in the types of the app's Settings model, whatever form the values came in.
        for (String key : SETTING_KEYS) {
            if (!has(c.body, key)) {
                continue;
            }
            if (key.equals("autosleep_state") || key.equals("is_losing_weight")) {
                JsonPrimitive p = c.body.get(key).getAsJsonPrimitive();
                snapshot.addProperty(key, p.isBoolean() ? p.getAsBoolean() : Boolean.parseBoolean(p.getAsString()) || num(c.body, key, 0) != 0);
            } else if (key.equals("weight_goal")) {
                snapshot.addProperty(key, num(c.body, key, 0));
            } else {
                snapshot.addProperty(key, lng(c.body, key));
            }
        }
        snapshot.addProperty("id", newId("st"));
        snapshot.addProperty("timestamp", has(c.body, "timestamp") ? lng(c.body, "timestamp") : now());
        List<JsonObject> all = c.user.settings;
        int at = all.size();
        while (at > 0 && lng(all.get(at - 1), "timestamp") > lng(snapshot, "timestamp")) {
            at--;
        }
        all.add(at, snapshot);
        // Today's days carry the goals in force.
        JsonObject activityDay = c.user.activityDays.get(today(c.user, 0));
        JsonObject sleepDay = c.user.sleepDays.get(today(c.user, 0));
        if (activityDay != null) {
            activityDay.addProperty("goal", integer(settingsNow(c.user), "activity_goal"));
        }
        if (sleepDay != null) {
            sleepDay.addProperty("goal", integer(settingsNow(c.user), "sleep_goal"));
        }
        c.reply.add("setting", pub(settingsNow(c.user)));
        JsonArray changed = new JsonArray();
        changed.add(pub(snapshot));
        c.reply.add("setting_list", changed);
    }

    private void rangeSettings(Call c) {
        long start = queryLong(c, "start_time", 0);
        long end = queryLong(c, "end_time", Long.MAX_VALUE);
        List<JsonObject> inRange = new ArrayList<JsonObject>();
        for (JsonObject s : c.user.settings) {
            long t = lng(s, "timestamp");
            if (t >= start && t <= end) {
                inRange.add(s);
            }
        }
        c.reply.add("setting_list", list(inRange));
        c.reply.add("setting", pub(settingsNow(c.user)));
    }

    // Devices -----------------------------------------------------------------------------

    JsonArray devices(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject p : u.pedometers) {
            if (linked(p)) {
                a.add(pub(p));
            }
        }
        return a;
    }

    private static boolean linked(JsonObject p) {
        return !has(p, "_linked") || p.get("_linked").getAsBoolean();
    }

    JsonObject currentPedometer(User u) {
        JsonObject any = null;
        for (JsonObject p : u.pedometers) {
            if (linked(p)) {
                if (bool(p, "isCurrent")) {
                    return p;
                }
                any = p;
            }
        }
        return any;
    }

    private JsonObject findPedometer(User u, JsonObject fields) {
        String serverId = str(fields, "serverId");
        String serial = str(fields, "serialNumberString");
        for (JsonObject p : u.pedometers) {
            if (linked(p) && ((serverId != null && serverId.equals(str(p, "serverId")))
                    || (serverId == null && serial != null && serial.equals(str(p, "serialNumberString"))))) {
                return p;
            }
        }
        return null;
    }

    private void makeCurrent(User u, JsonObject current) {
        for (JsonObject p : u.pedometers) {
            p.addProperty("isCurrent", p == current);
        }
    }

    /**
     * Create and update share one rule: the pedometer is found by serverId, else by serial
     * number, else (update only) the current one. A copy older than the server's gets 1001 with
     * the server's copy. A serial still linked to another account moves to this one.
     */
    private void savePedometer(Call c, boolean create) {
        JsonObject fields = has(c.body, "pedometer") ? c.body.getAsJsonObject("pedometer") : new JsonObject();
        JsonObject p = findPedometer(c.user, fields);
        if (p == null && !create && !has(fields, "serialNumberString")) {
            p = currentPedometer(c.user);
            if (p == null) {
                throw new Fail(404, REFUSED, "No such device");
            }
        }
        if (p == null) {
            String serial = str(fields, "serialNumberString");
            for (User other : users.values()) {
                for (JsonObject q : other.pedometers) {
                    if (other != c.user && linked(q) && serial != null && serial.equals(str(q, "serialNumberString"))) {
                        unlinkPedometer(other, q);
                    }
                }
            }
            p = new JsonObject();
            p.addProperty("serverId", newId("pd"));
            p.addProperty("linkedTime", now());
            c.user.pedometers.add(p);
        } else if (has(fields, "updatedAt") && lng(fields, "updatedAt") < lng(p, "updatedAt")) {
            c.refuse(SERVER_COPY, "The server's device is newer.");
            c.reply.add("pedometer", pub(p));
            return;
        }
        merge(p, fields, keys("serverId", "updatedAt"));
        p.addProperty("updatedAt", now());
        if (bool(p, "isCurrent")) {
            makeCurrent(c.user, p);
        }
        c.reply.add("pedometer", pub(p));
    }

    private void setCurrentDevice(Call c) {
        JsonObject p = findPedometer(c.user, c.body);
        if (p == null) {
            throw new Fail(404, REFUSED, "No such device");
        }
        // The device's own data is unchanged: the app pushes it next with the updatedAt it holds.
        makeCurrent(c.user, p);
        c.reply.add("devices", devices(c.user));
    }

    private void unlinkPedometer(User u, JsonObject p) {
        p.addProperty("_linked", false);
        p.addProperty("isCurrent", false);
        p.addProperty("unlinkedTime", now());
        p.addProperty("updatedAt", now());
    }

    private void unlink(Call c) {
        JsonObject p = findPedometer(c.user, c.body);
        if (p == null) {
            throw new Fail(404, REFUSED, "No such device");
        }
        unlinkPedometer(c.user, p);
        if (!c.metaReply) {
            c.reply.addProperty("result", 1);
            c.reply.addProperty("message", "Unlinked");
        }
    }

    /**
     * 4 linked to this account, 0 linked to another, 2 once linked to this account, 3 once linked
     * to another, 1 never linked; duplicated 1 for a serial carried by several trackers.
     */
    private void linkingStatus(Call c) {
        String serial = c.query.get("serial_number_string");
        int result = 1;
        for (User u : users.values()) {
            for (JsonObject p : u.pedometers) {
                if (serial != null && serial.equals(str(p, "serialNumberString"))) {
                    int state = linked(p) ? (u == c.user ? 4 : 0) : (u == c.user ? 2 : 3);
                    if (result == 1 || state == 4 || state == 0) {
                        result = state;
                    }
                }
            }
        }
        String[] names = {"Already linked to another account", "Never linked to any account",
                "Used to linked to current account", "Used to linked to another account",
                "Already linked to current account"};
        c.reply.addProperty("result", result);
        c.reply.addProperty("duplicated", duplicatedSerials.contains(serial) ? 1 : 0);
        c.reply.addProperty("message", names[result]);
    }

    private boolean serialKnown(String serial) {
        if (reservedSerials.containsKey(serial) || confirmedSerials.contains(serial) || duplicatedSerials.contains(serial)) {
            return true;
        }
        for (User u : users.values()) {
            for (JsonObject p : u.pedometers) {
                if (serial.equals(str(p, "serialNumberString"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reserves a new 10-character serial number for the duplicate fix. */
    private void issueSerial(Call c) {
        String prefix = "venus".equals(c.query.get("device_type")) ? "FL0A" : "SH0A";
        String serial;
        int n = reservedSerials.size() + confirmedSerials.size();
        do {
            n++;
            serial = prefix + String.format("%06d", n);
        } while (serialKnown(serial));
        reservedSerials.put(serial, c.user.id);
        c.reply.addProperty("serial_number", serial);
    }

    private void confirmSerial(Call c) {
        String serial = str(c.body, "serial_number");
        if (serial == null || !c.user.id.equals(reservedSerials.get(serial))) {
            throw new Fail(400, REFUSED, "This serial number was not issued to you.");
        }
        reservedSerials.remove(serial);
        confirmedSerials.add(serial);
    }

    private void syncLog(Call c) {
        JsonObject log = has(c.body, "log") ? copy(c.body.getAsJsonObject("log")) : new JsonObject();
        log.addProperty("_received", now());
        c.user.syncLogs.add(log);
    }

    // Firmware ----------------------------------------------------------------------------

    private void firmwareReply(Call c, Firmware f) {
        if (f == null) {
            return;
        }
        c.reply.addProperty("version_number", f.version);
        c.reply.addProperty("checksum", md5(f.data));
        c.reply.addProperty("download_url", baseUrl() + "firmwares/" + encode(f.model) + "/" + encode(f.version));
        JsonObject commands = new JsonObject();
        if (f.resetsSerialNumber) {
            commands.addProperty("PTBTLECommandCodeResetSerialNumber", 1);
        }
        c.reply.add("support_commands", commands);
        c.reply.addProperty("change_log", "Firmware " + f.version + " for " + f.model);
        c.reply.addProperty("device_model", f.model);
    }

    private void latestFirmware(Call c) {
        String model = c.query.get("deviceModel");
        Firmware latest = null;
        for (Firmware f : firmwares) {
            if (f.model.equals(model)) {
                latest = f;
            }
        }
        firmwareReply(c, latest);
    }

    private void showFirmware(Call c) {
        String version = c.query.get("version_number");
        Firmware found = null;
        for (Firmware f : firmwares) {
            if (f.version.equals(version)) {
                found = f;
            }
        }
        firmwareReply(c, found);
    }

    private void firmwareFile(Call c) {
        for (Firmware f : firmwares) {
            if (f.model.equals(c.ids.get(0)) && f.version.equals(c.ids.get(1))) {
                c.replyBytes = f.data.clone();
                c.replyType = "application/octet-stream";
                return;
            }
        }
        throw new Fail(404, REFUSED, "No such firmware");
    }

    // Config ------------------------------------------------------------------------------

    private void defaultFactors() {
        JsonObject distance = new JsonObject();
        double[][] table = {{0, 0.33}, {80, 0.33}, {140, 0.45}, {186, 0.841}, {256, 0.911}};
        for (int i = 0; i < table.length; i++) {
            distance.addProperty("x_" + i, table[i][0]);
            distance.addProperty("y_" + i, table[i][1]);
        }
        JsonObject calorie = new JsonObject();
        calorie.addProperty("alpha", 0.15);
        calorie.addProperty("beta", 1.3);
        calorie.addProperty("gamma", 0.5);
        calorie.addProperty("delta", 0.925);
        calorie.addProperty("q", 0.265);
        calorie.addProperty("r", 1.05);
        JsonObject quiet = new JsonObject();
        quiet.addProperty("backgroundModeDoNotSyncAfterHour", 20);
        quiet.addProperty("backgroundModeDoNotSyncBeforeHour", 10);
        quiet.addProperty("backgroundModeMinRSSI", -85);
        quiet.addProperty("backgroundSyncDisabled", 0);
        quiet.addProperty("backgroundSyncMaximumTimesPerDay", 6);
        quiet.addProperty("backgroundSyncMinimumTimeInterval", 7200);
        quiet.addProperty("backgroundSyncMinimumTimeIntervalAfterSyncFailed", 3600);
        JsonObject oad = new JsonObject();
        oad.addProperty("interval", 7.5);
        oad.addProperty("latency", 0);
        oad.addProperty("timeout", 720);
        factors.add("distance", distance);
        factors.add("calorie", calorie);
        factors.add("quiet_sync", quiet);
        factors.add("oad", oad);
    }

    private void calculationFactors(Call c) {
        if ("android_btle_sync".equals(c.query.get("section"))) {
            c.reply.add("quiet_sync", copy(factors.getAsJsonObject("quiet_sync")));
            c.reply.add("oad", copy(factors.getAsJsonObject("oad")));
        } else {
            c.reply.add("distance", copy(factors.getAsJsonObject("distance")));
            c.reply.add("calorie", copy(factors.getAsJsonObject("calorie")));
        }
    }

    // Files, partners, app gallery --------------------------------------------------------

    private void image(Call c) {
        byte[] data = images.get(c.ids.get(0));
        if (data == null) {
            throw new Fail(404, REFUSED, "No such image");
        }
        boolean png = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P';
        c.replyBytes = data.clone();
        c.replyType = png ? "image/png" : "image/jpeg";
    }

    private void partnerNotify(Call c, String partner) {
        User u = user(str(c.body, "userId"));
        JsonObject n = new JsonObject();
        n.addProperty("partner", partner);
        n.addProperty("event", str(c.body, "event"));
        n.addProperty("timestamp", now());
        u.partnerNotifications.add(n);
        c.reply.addProperty("partner", partner);
        c.reply.addProperty("notifications", u.partnerNotifications.size());
    }

    private void html(Call c, String title, String content) {
        c.replyBytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        c.replyType = "text/html; charset=utf-8";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The partner gallery for the account whose token came in the form. */
    private void appGallery(Call c) {
        Map<String, String> form = new HashMap<String, String>();
        parseQuery(c.rawBody, form);
        String userId = form.get("auth_token") == null ? null : tokens.get(form.get("auth_token"));
        if (userId == null) {
            c.status = 401;
            html(c, "App gallery", "<p>Please sign in.</p>");
            return;
        }
        User u = users.get(userId);
        StringBuilder list = new StringBuilder("<ul>");
        String[][] partners = {{"qq", "QQ"}, {"runkeeper", "RunKeeper"}, {"mapmyfitness", "MapMyFitness"}};
        for (String[] p : partners) {
            boolean linked = u.thirdParties.contains(p[0]);
            list.append("<li>").append(p[1]).append(linked ? " (linked)" : "");
            if (p[0].equals("qq") && !linked) {
                list.append(" <a href=\"prometheus-appgallery://launchThirdPartySDK::>mobileqq\">Link</a>");
            }
            list.append("</li>");
        }
        list.append("</ul>");
        html(c, "App gallery", "<p lang=\"" + escape(form.get("locale")) + "\">" + escape(u.email) + "</p>" + list);
    }

    private void qqIntegration(Call c) {
        String userId = c.token == null ? null : tokens.get(c.token);
        if (userId == null || c.query.get("access_token") == null || c.query.get("access_token").isEmpty()) {
            c.status = 400;
            html(c, "QQ", "<p>QQ could not be linked.</p>");
            return;
        }
        users.get(userId).thirdParties.add("qq");
        html(c, "QQ", "<p>QQ is linked.</p><a href=\"prometheus-appgallery://appGellaryReload\">Back</a>");
    }
}
