// Stand-in for the app's backend HTTP API: uploaded days and sessions, summaries, timeline, statistics and the old data paths.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.Backend.Call;
import backend.Backend.Fail;
import backend.Backend.User;

import static backend.Backend.BAD_DATE;
import static backend.Backend.BAD_UPLOAD;
import static backend.Backend.REFUSED;
import static backend.Backend.bool;
import static backend.Backend.copy;
import static backend.Backend.has;
import static backend.Backend.integer;
import static backend.Backend.keys;
import static backend.Backend.list;
import static backend.Backend.lng;
import static backend.Backend.merge;
import static backend.Backend.now;
import static backend.Backend.num;
import static backend.Backend.pub;
import static backend.Backend.queryLong;
import static backend.Backend.str;

/**
 * The story days the app uploads (activity and sleep sessions, graph items, food, timezone
 * changes), what the server computes from them (day totals, goal events, daily/weekly/monthly
 * summaries, statistics, global stats) and the old data API (goals with raw minute data, timeline
 * items, graph items, sleep goal progress and settings, aggregates), answered from the same days.
 */
final class BackendStory {

    /** Sleep states in sleep_states: awake, light sleep, deep sleep. */
    private static final int AWAKE = 1;
    private static final int LIGHT = 2;
    private static final int DEEP = 3;

    private final Backend b;

    BackendStory(Backend b) {
        this.b = b;
    }

    void registerRoutes() {
        b.route("GET", "resource/batch_get", true, true, this::batchGet);
        b.route("GET", "summary/batch_get_daily", true, true, c -> summaries(c, 0));
        b.route("GET", "summary/batch_get_weekly", true, true, c -> summaries(c, 1));
        b.route("GET", "summary/batch_get_monthly", true, true, c -> summaries(c, 2));
        b.route("POST", "activity/batch_insert", true, true, this::insertActivity);
        b.route("POST", "sleep/batch_insert", true, true, this::insertSleep);
        b.route("POST", "graph/batch_insert", true, true, this::insertGraph);
        b.route("POST", "food/insert", true, true, this::insertFood);
        b.route("POST", "activity/edit", true, true, this::editActivity);
        b.route("POST", "activity/delete", true, true, c -> deleteSession(c, c.user.activityDays));
        b.route("POST", "sleep/edit", true, true, this::editSleep);
        b.route("POST", "sleep/delete", true, true, c -> deleteSession(c, c.user.sleepDays));
        b.route("POST", "timeline/insert_timezone_change", true, true, this::insertTimezoneChange);
        b.route("GET", "statistics/get", true, true, c -> c.reply.add("statistics", statisticsX(c.user)));
        b.route("GET", "global_stats/get", false, true, this::globalStats);

        b.route("GET", "user_info", true, false, this::userInfo);
        b.route("GET", "goals", true, false, this::searchGoals);
        b.route("POST", "goals", true, false, this::createGoal);
        b.route("PUT", "goals/*", true, false, this::updateGoal);
        b.route("POST", "goals/*/raw_data", true, false, this::rawData);
        b.route("GET", "timeline_items", true, false, this::searchTimelineItems);
        b.route("POST", "timeline_items/batch_insert", true, false, this::insertTimelineItems);
        b.route("PUT", "timeline_items/*", true, false, this::updateTimelineItem);
        b.route("POST", "timeline_items/*/tagging", true, false, this::tagTimelineItem);
        b.route("GET", "graph_items", true, false, this::graphItems);
        b.route("GET", "goal_progresses", true, false, this::searchGoalProgresses);
        b.route("POST", "goal_progresses", true, false, c -> saveGoalProgress(c, null));
        b.route("PUT", "goal_progresses/*", true, false, c -> saveGoalProgress(c, c.ids.get(0)));
        b.route("GET", "goal_settings", true, false, this::getGoalSettings);
        b.route("POST", "goal_settings", true, false, this::setGoalSettings);
        b.route("GET", "aggregate/weekly", true, false, c -> aggregate(c, 1));
        b.route("GET", "aggregate/monthly", true, false, c -> aggregate(c, 2));
        b.route("GET", "cursors", true, false, this::cursors);
    }

    // ---------------------------------------------------------------------------------------
    // Dates and per-day totals
    // ---------------------------------------------------------------------------------------

    static String checkDate(String date) {
        try {
            return LocalDate.parse(date).toString();
        } catch (DateTimeParseException | NullPointerException e) {
            throw new Fail(400, BAD_DATE, "Not a yyyy-MM-dd date: " + date);
        }
    }

    static String dateOf(long timestamp, int timezoneOffset) {
        return LocalDate.ofEpochDay(Math.floorDiv(timestamp + timezoneOffset, 86400L)).toString();
    }

    static long dayStart(String date, int timezoneOffset) {
        return LocalDate.parse(date).toEpochDay() * 86400L - timezoneOffset;
    }

    private static LocalDate periodStart(LocalDate d, int period) {
        if (period == 1) {
            return d.minusDays(d.getDayOfWeek().getValue() % 7);
        }
        return period == 2 ? d.withDayOfMonth(1) : d;
    }

    /** What the server knows of one of a user's days, from story days or the old goals. */
    static final class DayTotal {
        boolean activity;
        boolean sleep;
        int points;
        int steps;
        int goal;
        int duration;
        double distance;
        double calories;
        int sleepDuration;
        int lightSleep;
        int deepSleep;
        int awake;
        int sleepGoal;
    }

    TreeMap<String, DayTotal> totals(User u) {
        TreeMap<String, DayTotal> t = new TreeMap<String, DayTotal>();
        for (JsonObject day : u.activityDays.values()) {
            DayTotal d = total(t, str(day, "date"));
            d.activity = true;
            d.points = integer(day, "points");
            d.steps = integer(day, "steps");
            d.goal = integer(day, "goal");
            d.duration = integer(day, "duration");
            d.distance = num(day, "distance", 0);
            d.calories = num(day, "calories", 0);
        }
        for (JsonObject goal : u.goals) {
            String date = dateOf(lng(goal, "startTime"), integer(goal, "timeZoneOffsetInSeconds"));
            if (!u.activityDays.containsKey(date) && u.rawData.containsKey(str(goal, "serverId"))) {
                JsonObject p = progress(u, goal);
                DayTotal d = total(t, date);
                d.activity = true;
                d.points = integer(p, "points");
                d.steps = integer(p, "steps");
                d.goal = (int) num(goal, "goalValue", 0);
                d.duration = integer(p, "seconds");
            }
        }
        for (JsonObject day : u.sleepDays.values()) {
            DayTotal d = total(t, str(day, "date"));
            d.sleep = true;
            d.sleepDuration = integer(day, "sleep_duration");
            d.lightSleep = integer(day, "light_sleep_duration");
            d.deepSleep = integer(day, "deep_sleep_duration");
            d.awake = integer(day, "awake_duration");
            d.sleepGoal = integer(day, "goal");
        }
        for (JsonObject progress : u.goalProgresses) {
            String date = dateOf(lng(progress, "timestamp"), b.timezoneOffset(u));
            if (!u.sleepDays.containsKey(date)) {
                DayTotal d = total(t, date);
                d.sleep = true;
                d.sleepDuration += integer(progress, "duration");
            }
        }
        return t;
    }

    private static DayTotal total(TreeMap<String, DayTotal> t, String date) {
        DayTotal d = t.get(date);
        if (d == null) {
            d = new DayTotal();
            t.put(date, d);
        }
        return d;
    }

    int pointsOn(User u, String date) {
        DayTotal d = totals(u).get(date);
        return d == null ? 0 : d.points;
    }

    /** Everyone's points on their own date shifted by days: {average, record}. */
    int[] everyone(int shiftDays) {
        int sum = 0;
        int count = 0;
        int record = 0;
        for (User u : b.users.values()) {
            DayTotal d = totals(u).get(b.today(u, shiftDays));
            if (d != null && d.activity) {
                sum += d.points;
                count++;
                record = Math.max(record, d.points);
            }
        }
        return new int[] {count == 0 ? 0 : sum / count, record};
    }

    /** The most points anyone made in one day of the last seven of their own days. */
    int weekRecord() {
        int record = 0;
        for (User u : b.users.values()) {
            TreeMap<String, DayTotal> t = totals(u);
            for (int i = -6; i <= 0; i++) {
                DayTotal d = t.get(b.today(u, i));
                if (d != null) {
                    record = Math.max(record, d.points);
                }
            }
        }
        return record;
    }

    /** Full-day basal calories from the profile (pounds, inches, birth date in seconds). */
    double bmr(User u) {
        JsonObject p = u.profile;
        if (p == null || num(p, "weight", 0) <= 0 || num(p, "height", 0) <= 0) {
            return 0;
        }
        double kg = num(p, "weight", 0) * 0.45359237;
        double m = num(p, "height", 0) * 0.0254;
        int age = LocalDate.ofEpochDay(Math.floorDiv(now(), 86400L)).getYear()
                - LocalDate.ofEpochDay(Math.floorDiv(lng(p, "dateOfBirth"), 86400L)).getYear();
        return 10.0 * kg + 625.0 * m - age * 5 + (integer(p, "gender") == 1 ? -161 : 5);
    }

    // ---------------------------------------------------------------------------------------
    // Uploads
    // ---------------------------------------------------------------------------------------

    private static JsonArray uploadList(Call c, String key) {
        if (!has(c.body, "date") || !has(c.body, key) || !c.body.get(key).isJsonArray()) {
            throw new Fail(400, BAD_UPLOAD, "An upload needs a date and " + key);
        }
        return c.body.getAsJsonArray(key);
    }

    private JsonObject day(TreeMap<String, JsonObject> days, String date, String prefix, String listKey, User u) {
        JsonObject day = days.get(date);
        if (day == null) {
            day = new JsonObject();
            day.addProperty("id", b.newId(prefix));
            day.addProperty("date", date);
            day.add(listKey, new JsonArray());
            days.put(date, day);
        }
        day.addProperty("timezone_offset", b.timezoneOffset(u));
        return day;
    }

    /** Adds sessions to a day; one with the same start (key) replaces the stored one, keeping its id. */
    private void addSessions(JsonObject day, JsonArray incoming, String startKey, String serial, String prefix) {
        JsonArray sessions = day.getAsJsonArray("sessions");
        for (JsonElement e : incoming) {
            if (!e.isJsonObject()) {
                throw new Fail(400, BAD_UPLOAD, "A session is not an object");
            }
            JsonObject in = copy(e.getAsJsonObject());
            if (!has(in, "device_serial") && serial != null) {
                in.addProperty("device_serial", serial);
            }
            JsonObject stored = null;
            for (JsonElement s : sessions) {
                JsonObject o = s.getAsJsonObject();
                if (lng(o, startKey) == lng(in, startKey)
                        && (str(o, "device_serial") == null || str(o, "device_serial").equals(str(in, "device_serial")))) {
                    stored = o;
                }
            }
            if (stored != null) {
                merge(stored, in, keys("id"));
            } else {
                in.addProperty("id", b.newId(prefix));
                sessions.add(in);
            }
        }
        sortSessions(day, startKey);
    }

    private static void sortSessions(JsonObject day, final String startKey) {
        List<JsonObject> sorted = new ArrayList<JsonObject>();
        for (JsonElement e : day.getAsJsonArray("sessions")) {
            sorted.add(e.getAsJsonObject());
        }
        Collections.sort(sorted, Comparator.comparingLong(o -> lng(o, startKey)));
        JsonArray out = new JsonArray();
        for (JsonObject o : sorted) {
            out.add(o);
        }
        day.add("sessions", out);
    }

    private static Iterable<JsonObject> live(JsonObject day) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : day.getAsJsonArray("sessions")) {
            if (!bool(e.getAsJsonObject(), "is_deleted")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** Day totals are the sums of its sessions that are not deleted. */
    private void recomputeActivity(User u, JsonObject day) {
        int steps = 0;
        int points = 0;
        int duration = 0;
        double calories = 0;
        double distance = 0;
        for (JsonObject s : live(day)) {
            steps += integer(s, "steps");
            points += integer(s, "points");
            duration += integer(s, "duration");
            calories += num(s, "calories", 0);
            distance += num(s, "distance", 0);
        }
        day.addProperty("steps", steps);
        day.addProperty("points", points);
        day.addProperty("duration", duration);
        day.addProperty("calories", calories);
        day.addProperty("distance", distance);
        day.addProperty("full_bmr_calories", bmr(u));
    }

    /** End of the first session that brings the day's points to its goal, or 0. */
    static long goalHit(JsonObject day) {
        int goal = integer(day, "goal");
        if (goal <= 0) {
            return 0;
        }
        int points = 0;
        for (JsonObject s : live(day)) {
            points += integer(s, "points");
            if (points >= goal) {
                return lng(s, "start_time") + integer(s, "duration");
            }
        }
        return 0;
    }

    private void insertActivity(Call c) {
        JsonArray sessions = uploadList(c, "activity_sessions");
        String date = checkDate(str(c.body, "date"));
        User u = c.user;
        boolean created = !u.activityDays.containsKey(date);
        JsonObject day = day(u.activityDays, date, "ad", "sessions", u);
        JsonObject settings = b.settingsNow(u);
        if (created) {
            day.addProperty("goal", integer(settings, "activity_goal"));
        }
        day.addProperty("default_triple_tap", integer(settings, "default_triple_tap"));
        addSessions(day, sessions, "start_time", str(c.body, "device_serial"), "as");
        recomputeActivity(u, day);
        b.touch(u, "activity_sessions");
        b.touch(u, "statistics");
        long hit = goalHit(day);
        if (hit > 0 && u.goalEventDates.add(date)) {
            b.social.addEvent(u, "goal", hit, integer(day, "points"), null);
            b.touch(u, "notable_events");
        }
    }

    private static int sleepDuration(JsonObject s) {
        int d = integer(s, "sleep_duration");
        return d > 0 ? d : integer(s, "sleep_secs");
    }

    private static int lightSleep(JsonObject s) {
        int d = integer(s, "light_sleep_duration");
        return d > 0 ? d : integer(s, "sleep_secs") - integer(s, "deep_sleep_secs");
    }

    private static int awake(JsonObject s) {
        return has(s, "awake_duration") ? integer(s, "awake_duration") : 60 + integer(s, "real_end_time") - integer(s, "real_start_time") - integer(s, "sleep_secs");
    }

    private static void recomputeSleep(JsonObject day) {
        int sleep = 0;
        int light = 0;
        int awake = 0;
        for (JsonObject s : live(day)) {
            sleep += sleepDuration(s);
            light += lightSleep(s);
            awake += awake(s);
        }
        day.addProperty("sleep_duration", sleep);
        day.addProperty("light_sleep_duration", light);
        day.addProperty("deep_sleep_duration", sleep - light);
        day.addProperty("awake_duration", awake);
    }

    private void insertSleep(Call c) {
        JsonArray sessions = uploadList(c, "sleep_sessions");
        String date = checkDate(str(c.body, "date"));
        User u = c.user;
        boolean created = !u.sleepDays.containsKey(date);
        JsonObject day = day(u.sleepDays, date, "sd", "sessions", u);
        JsonObject settings = b.settingsNow(u);
        if (created) {
            day.addProperty("goal", integer(settings, "sleep_goal"));
        }
        day.addProperty("autosleep_state", bool(settings, "autosleep_state"));
        addSessions(day, sessions, "real_start_time", str(c.body, "device_serial"), "ss");
        recomputeSleep(day);
        b.touch(u, "sleep_sessions");
    }

    /** Graph items of one timestamp add up: each upload brings the points of new activities. */
    private void insertGraph(Call c) {
        JsonArray items = uploadList(c, "graph_items");
        String date = checkDate(str(c.body, "date"));
        JsonObject day = day(c.user.graphDays, date, "gd", "items", c.user);
        TreeMap<Long, Double> values = new TreeMap<Long, Double>();
        for (JsonElement e : day.getAsJsonArray("items")) {
            values.put(lng(e.getAsJsonObject(), "timestamp"), num(e.getAsJsonObject(), "value", 0));
        }
        for (JsonElement e : items) {
            if (!e.isJsonObject() || !has(e.getAsJsonObject(), "timestamp")) {
                throw new Fail(400, BAD_UPLOAD, "A graph item needs a timestamp");
            }
            long t = lng(e.getAsJsonObject(), "timestamp");
            Double old = values.get(t);
            values.put(t, (old == null ? 0 : old) + num(e.getAsJsonObject(), "value", 0));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, Double> v : values.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("timestamp", v.getKey());
            item.addProperty("value", v.getValue());
            out.add(item);
        }
        day.add("items", out);
        b.touch(c.user, "graph_items");
    }

    private void insertFood(Call c) {
        JsonArray items = uploadList(c, "items");
        String date = checkDate(str(c.body, "date"));
        JsonObject day = day(c.user.foodDays, date, "fd", "items", c.user);
        if (has(c.body, "timezone_offset")) {
            day.addProperty("timezone_offset", integer(c.body, "timezone_offset"));
        }
        for (JsonElement e : items) {
            JsonObject item = copy(e.getAsJsonObject());
            if (!has(item, "id")) {
                item.addProperty("id", b.newId("fi"));
            }
            day.getAsJsonArray("items").add(item);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session edits
    // ---------------------------------------------------------------------------------------

    /** The session with this id and its day: {day, session}. */
    private static JsonObject[] findSession(TreeMap<String, JsonObject> days, String id) {
        for (JsonObject day : days.values()) {
            for (JsonElement e : day.getAsJsonArray("sessions")) {
                if (id != null && id.equals(str(e.getAsJsonObject(), "id"))) {
                    return new JsonObject[] {day, e.getAsJsonObject()};
                }
            }
        }
        throw new Fail(404, REFUSED, "No such session");
    }

    /**
     * New start and end set the start and duration. A new activity type scales the points as the
     * app's tagging does: walking-like types get steps times the type's factor, at most 162 an
     * hour; other types get the raw points back.
     */
    private void editActivity(Call c) {
        JsonObject[] found = findSession(c.user.activityDays, str(c.body, "id"));
        JsonObject s = found[1];
        long start = has(c.body, "start_time") ? lng(c.body, "start_time") : lng(s, "start_time");
        // end_time is the start of the session's last minute, as the app edits it.
        long end = has(c.body, "end_time") ? lng(c.body, "end_time") : start + integer(s, "duration") - 60;
        if (end <= start) {
            throw new Fail(400, REFUSED, "The session must end after it starts");
        }
        s.addProperty("start_time", start);
        s.addProperty("duration", end - start + 60);
        if (has(c.body, "activity_type") && integer(c.body, "activity_type") != integer(s, "activity_type")) {
            int type = integer(c.body, "activity_type");
            s.addProperty("activity_type", type);
            s.addProperty("points", taggedPoints(type, integer(s, "steps"), (end - start + 60) / 60.0,
                    has(s, "raw_points") ? integer(s, "raw_points") : integer(s, "points")));
        }
        sortSessions(found[0], "start_time");
        recomputeActivity(c.user, found[0]);
        b.touch(c.user, "activity_sessions");
    }

    static int taggedPoints(int type, int steps, double minutes, int rawPoints) {
        double factor;
        switch (type) {
            case 2: factor = 0.375; break;
            case 3: factor = 1.0; break;
            case 5: factor = 1.25; break;
            case 6: factor = 1.0; break;
            case 7: factor = 0.875; break;
            default: return rawPoints;
        }
        return (int) Math.min(steps * factor, 162 * (minutes / 60.0));
    }

    private void deleteSession(Call c, TreeMap<String, JsonObject> days) {
        JsonObject[] found = findSession(days, str(c.body, "id"));
        found[1].addProperty("is_deleted", true);
        if (days == c.user.activityDays) {
            recomputeActivity(c.user, found[0]);
            b.touch(c.user, "activity_sessions");
        } else {
            recomputeSleep(found[0]);
            b.touch(c.user, "sleep_sessions");
        }
    }

    /**
     * The edited bounds cut the sleep states: each state lasts until the next one, the last until
     * the real end; time before the first state or after the real end counts as light sleep.
     */
    private void editSleep(Call c) {
        JsonObject[] found = findSession(c.user.sleepDays, str(c.body, "id"));
        JsonObject s = found[1];
        long from = has(c.body, "edited_start_time") ? lng(c.body, "edited_start_time") : lng(s, "real_start_time");
        long to = has(c.body, "edited_end_time") ? lng(c.body, "edited_end_time") : lng(s, "real_end_time");
        if (to <= from) {
            throw new Fail(400, REFUSED, "The sleep must end after it starts");
        }
        s.addProperty("edited_start_time", from);
        s.addProperty("edited_end_time", to);
        JsonArray states = has(s, "sleep_states") && s.get("sleep_states").isJsonArray() ? s.getAsJsonArray("sleep_states") : new JsonArray();
        if (states.size() > 0) {
            long[] time = new long[4];
            long realEnd = lng(s, "real_end_time");
            long first = states.get(0).getAsJsonArray().get(0).getAsLong();
            time[LIGHT] += overlap(from, to, Long.MIN_VALUE, first);
            for (int i = 0; i < states.size(); i++) {
                JsonArray state = states.get(i).getAsJsonArray();
                long start = state.get(0).getAsLong();
                long end = i + 1 < states.size() ? states.get(i + 1).getAsJsonArray().get(0).getAsLong() : Math.max(realEnd, start);
                int kind = state.get(1).getAsInt();
                if (kind >= AWAKE && kind <= DEEP) {
                    time[kind] += overlap(from, to, start, end);
                }
            }
            time[LIGHT] += overlap(from, to, Math.max(realEnd, first), Long.MAX_VALUE);
            int sleep = (int) (time[LIGHT] + time[DEEP]);
            s.addProperty("sleep_secs", sleep);
            s.addProperty("deep_sleep_secs", (int) time[DEEP]);
            s.addProperty("sleep_duration", sleep);
            s.addProperty("light_sleep_duration", (int) time[LIGHT]);
            s.addProperty("awake_duration", (int) time[AWAKE]);
        }
        recomputeSleep(found[0]);
        b.touch(c.user, "sleep_sessions");
    }

    private static long overlap(long from, long to, long start, long end) {
        return Math.max(0, Math.min(to, end) - Math.max(from, start));
    }

    private void insertTimezoneChange(Call c) {
        String date = checkDate(str(c.body, "date"));
        JsonObject s = new JsonObject();
        s.addProperty("id", b.newId("tz"));
        s.addProperty("type", 100);
        s.addProperty("timestamp", lng(c.body, "timestamp"));
        s.addProperty("before_timezone_offset", integer(c.body, "before_timezone_offset"));
        s.addProperty("after_timezone_offset", integer(c.body, "after_timezone_offset"));
        s.addProperty("_date", date);
        c.user.timezoneChanges.add(s);
        c.reply.addProperty("id", str(s, "id"));
    }

    // ---------------------------------------------------------------------------------------
    // Reads: days, timeline, summaries
    // ---------------------------------------------------------------------------------------

    JsonObject days(TreeMap<String, JsonObject> days) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonObject> e : days.entrySet()) {
            o.add(e.getKey(), pub(e.getValue()));
        }
        return o;
    }

    private static JsonArray range(TreeMap<String, JsonObject> days, String start, String end) {
        JsonArray a = new JsonArray();
        for (JsonObject day : days.subMap(start, true, end, true).values()) {
            a.add(pub(day));
        }
        return a;
    }

    /**
     * Goal events (type 0, event 2) come from the days' sessions; timezone changes are stored. A
     * day with activity or sleep has its timeline day, with no sessions when nothing happened.
     */
    private JsonArray timelineDays(User u, String start, String end) {
        TreeMap<String, JsonArray> sessions = new TreeMap<String, JsonArray>();
        TreeMap<String, Integer> offsets = new TreeMap<String, Integer>();
        for (TreeMap<String, JsonObject> days : java.util.Arrays.asList(u.activityDays, u.sleepDays)) {
            for (JsonObject day : days.subMap(start, true, end, true).values()) {
                sessions.putIfAbsent(str(day, "date"), new JsonArray());
                offsets.put(str(day, "date"), integer(day, "timezone_offset"));
            }
        }
        for (JsonObject day : u.activityDays.subMap(start, true, end, true).values()) {
            long hit = goalHit(day);
            if (hit > 0) {
                JsonObject s = new JsonObject();
                s.addProperty("id", "tg" + str(day, "id"));
                s.addProperty("type", 0);
                s.addProperty("event_type", 2);
                s.addProperty("timestamp", hit);
                s.addProperty("point", integer(day, "points"));
                add(sessions, str(day, "date"), s);
                offsets.put(str(day, "date"), integer(day, "timezone_offset"));
            }
        }
        for (JsonObject change : u.timezoneChanges) {
            String date = str(change, "_date");
            if (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                add(sessions, date, pub(change));
                offsets.put(date, integer(change, "after_timezone_offset"));
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> e : sessions.entrySet()) {
            JsonObject day = new JsonObject();
            day.addProperty("id", "tl" + e.getKey());
            day.addProperty("date", e.getKey());
            day.addProperty("timezone_offset", offsets.get(e.getKey()));
            day.add("sessions", e.getValue());
            out.add(day);
        }
        return out;
    }

    private static void add(TreeMap<String, JsonArray> map, String key, JsonObject value) {
        JsonArray a = map.get(key);
        if (a == null) {
            a = new JsonArray();
            map.put(key, a);
        }
        a.add(value);
    }

    private void batchGet(Call c) {
        String start = checkDate(c.query.get("start_date"));
        String end = checkDate(c.query.get("end_date"));
        String type = c.query.get("resource_type");
        boolean all = type == null || type.equals("all");
        User u = c.user;
        if (all || type.equals("activity")) {
            c.reply.add("activity_list", range(u.activityDays, start, end));
        }
        if (all || type.equals("sleep")) {
            c.reply.add("sleep_list", range(u.sleepDays, start, end));
        }
        if (all || type.equals("timeline")) {
            c.reply.add("timeline_list", timelineDays(u, start, end));
        }
        if (all || type.equals("graph")) {
            c.reply.add("graph_list", range(u.graphDays, start, end));
        }
        if (all || type.equals("food")) {
            c.reply.add("food_list", range(u.foodDays, start, end));
        }
    }

    /** Period 0 daily, 1 weekly (weeks start on Sunday), 2 monthly. */
    private void summaries(Call c, int period) {
        LocalDate start = periodStart(LocalDate.parse(checkDate(c.query.get("start_date"))), period);
        LocalDate end = LocalDate.parse(checkDate(c.query.get("end_date")));
        User u = c.user;
        JsonObject settings = b.settingsNow(u);
        TreeMap<String, List<DayTotal>> groups = new TreeMap<String, List<DayTotal>>();
        for (Map.Entry<String, DayTotal> e : totals(u).entrySet()) {
            LocalDate p = periodStart(LocalDate.parse(e.getKey()), period);
            if (!p.isBefore(start) && !p.isAfter(end)) {
                String key = p.toString();
                if (!groups.containsKey(key)) {
                    groups.put(key, new ArrayList<DayTotal>());
                }
                groups.get(key).add(e.getValue());
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, List<DayTotal>> g : groups.entrySet()) {
            JsonObject s = new JsonObject();
            if (period == 0) {
                DayTotal d = g.getValue().get(0);
                s.addProperty("id", "ds" + g.getKey());
                s.addProperty("date", g.getKey());
                s.addProperty("steps", d.steps);
                s.addProperty("points", d.points);
                s.addProperty("calories", d.calories);
                s.addProperty("weight", 0);
                s.addProperty("distance", d.distance);
                s.addProperty("is_losing_weight", bool(settings, "is_losing_weight"));
                s.addProperty("weight_goal", num(settings, "weight_goal", 0));
                s.addProperty("sleep_goal", d.sleep && d.sleepGoal > 0 ? d.sleepGoal : integer(settings, "sleep_goal"));
                s.addProperty("activity_goal", d.activity ? d.goal : integer(settings, "activity_goal"));
                s.addProperty("sleep_duration", d.sleepDuration);
                s.addProperty("light_sleep_duration", d.lightSleep);
                s.addProperty("deep_sleep_duration", d.deepSleep);
                s.addProperty("awake_duration", d.awake);
            } else {
                int steps = 0;
                int points = 0;
                double calories = 0;
                double distance = 0;
                int sleep = 0;
                int deep = 0;
                int nights = 0;
                for (DayTotal d : g.getValue()) {
                    steps += d.steps;
                    points += d.points;
                    calories += d.calories;
                    distance += d.distance;
                    if (d.sleep) {
                        sleep += d.sleepDuration;
                        deep += d.deepSleep;
                        nights++;
                    }
                }
                s.addProperty("id", (period == 1 ? "ws" : "ms") + g.getKey());
                s.addProperty(period == 1 ? "week_start" : "month_start", g.getKey());
                s.addProperty("total_steps", steps);
                s.addProperty("total_points", points);
                s.addProperty("total_calories", calories);
                s.addProperty("total_distance", distance);
                s.addProperty("avg_sleep_duration", nights == 0 ? 0 : sleep / nights);
                s.addProperty("avg_deep_sleep_duration", nights == 0 ? 0 : deep / nights);
                s.addProperty("avg_weight", 0);
                s.addProperty("highest_weight", 0);
                s.addProperty("lowest_weight", 0);
            }
            out.add(s);
        }
        c.reply.add(period == 0 ? "daily_summary_list" : period == 1 ? "weekly_summary_list" : "monthly_summary_list", out);
    }

    // ---------------------------------------------------------------------------------------
    // Statistics
    // ---------------------------------------------------------------------------------------

    /** {goals hit, best streak, best points, best date, distance} of a user's days. */
    private Object[] records(User u) {
        int goalsHit = 0;
        int streak = 0;
        int bestStreak = 0;
        int best = 0;
        String bestDate = null;
        double distance = 0;
        LocalDate lastHit = null;
        for (Map.Entry<String, DayTotal> e : totals(u).entrySet()) {
            DayTotal d = e.getValue();
            if (!d.activity) {
                continue;
            }
            distance += d.distance;
            if (d.points > best) {
                best = d.points;
                bestDate = e.getKey();
            }
            if (d.goal > 0 && d.points >= d.goal) {
                LocalDate date = LocalDate.parse(e.getKey());
                streak = lastHit != null && lastHit.plusDays(1).equals(date) ? streak + 1 : 1;
                lastHit = date;
                goalsHit++;
                bestStreak = Math.max(bestStreak, streak);
            }
        }
        return new Object[] {goalsHit, bestStreak, best, bestDate, distance};
    }

    JsonObject statisticsX(User u) {
        Object[] r = records(u);
        int[] today = everyone(0);
        JsonObject s = new JsonObject();
        s.addProperty("total_goals_hit", (Integer) r[0]);
        s.addProperty("description", 0);
        s.addProperty("best_streak", (Integer) r[1]);
        s.addProperty("lifetime_distance", (Double) r[4]);
        s.addProperty("today_average", today[0]);
        s.addProperty("today_record", today[1]);
        s.addProperty("week_record", weekRecord());
        s.addProperty("best_record", (Integer) r[2]);
        s.addProperty("best_record_timestamp", r[3] == null ? 0 : dayStart((String) r[3], b.timezoneOffset(u)));
        return s;
    }

    /** The average user's figures: everyone's average and record. */
    JsonObject averageStatisticsX() {
        int[] today = everyone(0);
        JsonObject s = new JsonObject();
        s.addProperty("total_goals_hit", 0);
        s.addProperty("description", 0);
        s.addProperty("best_streak", 0);
        s.addProperty("lifetime_distance", 0);
        s.addProperty("today_average", today[0]);
        s.addProperty("today_record", today[1]);
        s.addProperty("week_record", weekRecord());
        s.addProperty("best_record", 0);
        s.addProperty("best_record_timestamp", 0);
        return s;
    }

    private JsonObject statisticsV1(User u) {
        Object[] r = records(u);
        int[] today = everyone(0);
        int[] yesterday = everyone(-1);
        JsonObject s = new JsonObject();
        s.addProperty("totalGoalsHit", (Integer) r[0]);
        s.addProperty("description", 0);
        s.addProperty("bestStreak", (Integer) r[1]);
        s.addProperty("todayRecord", today[1]);
        s.addProperty("yesterdayRecord", yesterday[1]);
        s.addProperty("weekRecord", weekRecord());
        s.addProperty("todayAverage", today[0]);
        s.addProperty("yesterdayAverage", yesterday[0]);
        JsonObject point = new JsonObject();
        point.addProperty("point", (Integer) r[2]);
        JsonObject records = new JsonObject();
        records.add("personalBestRecordsInPoint", point);
        s.add("personalRecords", records);
        return s;
    }

    /** Averages over every stored day; the recommended goals are the users' goals, averaged. */
    private void globalStats(Call c) {
        long points = 0;
        int activityDays = 0;
        long sleep = 0;
        int sleepDays = 0;
        long activityGoals = 0;
        long sleepGoals = 0;
        for (User u : b.users.values()) {
            for (DayTotal d : totals(u).values()) {
                if (d.activity) {
                    points += d.points;
                    activityDays++;
                }
                if (d.sleep) {
                    sleep += d.sleepDuration;
                    sleepDays++;
                }
            }
            activityGoals += integer(b.settingsNow(u), "activity_goal");
            sleepGoals += integer(b.settingsNow(u), "sleep_goal");
        }
        int n = Math.max(1, b.users.size());
        JsonObject g = new JsonObject();
        g.addProperty("avg_achieved_points", activityDays == 0 ? 0 : points / activityDays);
        g.addProperty("recommended_activity_goal", Math.round(activityGoals / (double) n / 100.0) * 100);
        g.addProperty("avg_sleep_duration", sleepDays == 0 ? 0 : sleep / sleepDays);
        g.addProperty("recommended_sleep_goal", Math.round(sleepGoals / (double) n / 1800.0) * 1800);
        c.reply.add("global_stats", g);
    }

    // ---------------------------------------------------------------------------------------
    // Old data API
    // ---------------------------------------------------------------------------------------

    private void userInfo(Call c) {
        User u = c.user;
        c.reply.add("profile", b.profileOut(u));
        JsonObject pedometer = b.currentPedometer(u);
        if (pedometer != null) {
            c.reply.add("pedometer", pub(pedometer));
        }
        JsonObject latest = null;
        for (JsonObject g : u.goals) {
            if (latest == null || lng(g, "startTime") > lng(latest, "startTime")) {
                latest = g;
            }
        }
        if (latest != null) {
            c.reply.add("latest_goal", goalOut(u, latest));
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", u.id);
        c.reply.add("user", user);
        c.reply.add("third_parties", b.thirdParties(u));
        c.reply.add("statistics", statisticsV1(u));
        JsonObject settings = new JsonObject();
        for (Map.Entry<String, JsonObject> e : u.goalSettings.entrySet()) {
            settings.add(e.getKey(), copy(e.getValue()));
        }
        c.reply.add("goal_settings", settings);
    }

    /**
     * A goal's progress: the sums of its raw minute data, or else the story day of its date.
     */
    JsonObject progress(User u, JsonObject goal) {
        JsonObject p = new JsonObject();
        TreeMap<Integer, JsonObject> raw = u.rawData.get(str(goal, "serverId"));
        if (raw != null && !raw.isEmpty()) {
            int points = 0;
            int steps = 0;
            int active = 0;
            for (JsonObject block : raw.values()) {
                JsonArray pts = has(block, "points") ? block.getAsJsonArray("points") : new JsonArray();
                JsonArray stp = has(block, "steps") ? block.getAsJsonArray("steps") : new JsonArray();
                for (JsonElement e : pts) {
                    int v = e.isJsonNull() ? 0 : e.getAsInt();
                    points += v;
                    active += v > 0 ? 1 : 0;
                }
                for (JsonElement e : stp) {
                    steps += e.isJsonNull() ? 0 : e.getAsInt();
                }
            }
            p.addProperty("points", points);
            p.addProperty("steps", steps);
            p.addProperty("seconds", active * 60);
            p.addProperty("calorie", 0);
            p.addProperty("distanceMiles", 0);
        } else {
            JsonObject day = u.activityDays.get(dateOf(lng(goal, "startTime"), integer(goal, "timeZoneOffsetInSeconds")));
            p.addProperty("points", day == null ? 0 : integer(day, "points"));
            p.addProperty("steps", day == null ? 0 : integer(day, "steps"));
            p.addProperty("seconds", day == null ? 0 : integer(day, "duration"));
            p.addProperty("calorie", day == null ? 0 : num(day, "calories", 0));
            p.addProperty("distanceMiles", day == null ? 0 : num(day, "distance", 0));
        }
        p.addProperty("fullBmrCalorie", bmr(u));
        return p;
    }

    JsonObject goalOut(User u, JsonObject goal) {
        JsonObject o = pub(goal);
        o.add("progressData", progress(u, goal));
        return o;
    }

    JsonArray goalsOut(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject g : u.goals) {
            a.add(goalOut(u, g));
        }
        return a;
    }

    private static JsonObject find(List<JsonObject> items, String serverId) {
        for (JsonObject o : items) {
            if (serverId.equals(str(o, "serverId"))) {
                return o;
            }
        }
        throw new Fail(404, REFUSED, "No such item");
    }

    private static JsonObject field(Call c, String key) {
        if (!has(c.body, key) || !c.body.get(key).isJsonObject()) {
            throw new Fail(400, REFUSED, "The body needs " + key);
        }
        return c.body.getAsJsonObject(key);
    }

    /** A copy older than the server's loses: 210 with the server's copy. */
    private static boolean stale(JsonObject incoming, JsonObject stored) {
        return has(incoming, "updatedAt") && lng(incoming, "updatedAt") < lng(stored, "updatedAt");
    }

    private void searchGoals(Call c) {
        long start = queryLong(c, "startTime", Long.MIN_VALUE);
        long end = queryLong(c, "endTime", Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject g : c.user.goals) {
            if (lng(g, "startTime") >= start && lng(g, "startTime") < end) {
                found.add(g);
            }
        }
        Collections.sort(found, Comparator.comparingLong((JsonObject g) -> lng(g, "startTime")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject g : found) {
            a.add(goalOut(c.user, g));
        }
        c.reply.add("goals", a);
    }

    private void createGoal(Call c) {
        JsonObject fields = field(c, "goal");
        for (JsonObject g : c.user.goals) {
            if (lng(g, "startTime") == lng(fields, "startTime")) {
                c.status = 210;
                c.reply.add("goal", goalOut(c.user, g));
                return;
            }
        }
        JsonObject g = new JsonObject();
        merge(g, fields, keys("serverId", "updatedAt", "progressData"));
        g.addProperty("serverId", b.newId("g"));
        g.addProperty("updatedAt", now());
        c.user.goals.add(g);
        c.reply.add("goal", goalOut(c.user, g));
    }

    private void updateGoal(Call c) {
        JsonObject g = find(c.user.goals, c.ids.get(0));
        JsonObject fields = field(c, "goal");
        if (stale(fields, g)) {
            c.status = 210;
        } else {
            merge(g, fields, keys("serverId", "updatedAt", "progressData"));
            g.addProperty("updatedAt", now());
        }
        c.reply.add("goal", goalOut(c.user, g));
    }

    private void rawData(Call c) {
        JsonObject g = find(c.user.goals, c.ids.get(0));
        JsonObject data = field(c, "data");
        int offset = integer(c.body, "minute_offset");
        TreeMap<Integer, JsonObject> blocks = c.user.rawData.get(str(g, "serverId"));
        if (blocks == null) {
            blocks = new TreeMap<Integer, JsonObject>();
            c.user.rawData.put(str(g, "serverId"), blocks);
        }
        if (blocks.containsKey(offset)) {
            throw new Fail(400, REFUSED, "Duplicate request");
        }
        blocks.put(offset, copy(data));
        b.touch(c.user, "progress");
    }

    private void searchTimelineItems(Call c) {
        long start = queryLong(c, "startTime", Long.MIN_VALUE);
        long end = queryLong(c, "endTime", Long.MAX_VALUE);
        String type = c.query.get("itemType");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject item : c.user.timelineItems) {
            long t = lng(item, "timestamp");
            if (t >= start && t <= end && (type == null || type.equals(String.valueOf(integer(item, "itemType"))))) {
                found.add(item);
            }
        }
        Collections.sort(found, Comparator.comparingLong(o -> lng(o, "timestamp")));
        c.reply.add("timeline_items", list(found));
    }

    /** An item is the stored one with its localId, or with its type and timestamp. */
    private void insertTimelineItems(Call c) {
        if (!has(c.body, "timeline_items") || !c.body.get("timeline_items").isJsonArray()) {
            throw new Fail(400, REFUSED, "The body needs timeline_items");
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        boolean serverWins = false;
        for (JsonElement e : c.body.getAsJsonArray("timeline_items")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject stored = null;
            for (JsonObject item : c.user.timelineItems) {
                boolean sameLocal = has(in, "localId") && str(in, "localId").equals(str(item, "localId"));
                boolean sameEvent = integer(in, "itemType") == integer(item, "itemType") && lng(in, "timestamp") == lng(item, "timestamp");
                if (sameLocal || sameEvent) {
                    stored = item;
                }
            }
            if (stored == null) {
                stored = new JsonObject();
                stored.addProperty("serverId", b.newId("ti"));
                c.user.timelineItems.add(stored);
            } else if (stale(in, stored)) {
                serverWins = true;
                out.add(stored);
                continue;
            }
            merge(stored, in, keys("serverId", "updatedAt"));
            stored.addProperty("updatedAt", now());
            out.add(stored);
        }
        if (serverWins) {
            c.status = 210;
        }
        c.reply.add("timeline_items", list(out));
    }

    private void updateTimelineItem(Call c) {
        JsonObject item = find(c.user.timelineItems, c.ids.get(0));
        JsonObject fields = field(c, "timeline_item");
        if (stale(fields, item)) {
            c.status = 210;
        } else {
            merge(item, fields, keys("serverId", "updatedAt"));
            item.addProperty("updatedAt", now());
        }
        c.reply.add("timeline_item", pub(item));
    }

    /** Tags an activity item: its type and points change as in editActivity. */
    private void tagTimelineItem(Call c) {
        JsonObject item = find(c.user.timelineItems, c.ids.get(0));
        int type = (int) queryLong(c, "type", 0);
        if (has(item, "data") && item.get("data").isJsonObject()) {
            JsonObject data = item.getAsJsonObject("data");
            data.addProperty("activityType", type);
            data.addProperty("point", taggedPoints(type, integer(data, "steps"), num(data, "duration", 0), integer(data, "rawPoint")));
        }
        item.addProperty("updatedAt", now());
        c.reply.add("timeline_item", pub(item));
        for (JsonObject g : c.user.goals) {
            long t = lng(item, "timestamp");
            if (t >= lng(g, "startTime") && t < lng(g, "endTime")) {
                c.reply.add("goal", goalOut(c.user, g));
            }
        }
    }

    /** Quarter-hour points per second, from story graph days and the old raw minute data. */
    private void graphItems(Call c) {
        long start = queryLong(c, "startTime", Long.MIN_VALUE);
        long end = queryLong(c, "endTime", Long.MAX_VALUE);
        TreeMap<Long, Double> values = new TreeMap<Long, Double>();
        for (JsonObject day : c.user.graphDays.values()) {
            for (JsonElement e : day.getAsJsonArray("items")) {
                long t = lng(e.getAsJsonObject(), "timestamp");
                values.merge(t, num(e.getAsJsonObject(), "value", 0), Double::sum);
            }
        }
        for (JsonObject g : c.user.goals) {
            TreeMap<Integer, JsonObject> raw = c.user.rawData.get(str(g, "serverId"));
            if (raw == null) {
                continue;
            }
            for (Map.Entry<Integer, JsonObject> block : raw.entrySet()) {
                JsonArray pts = has(block.getValue(), "points") ? block.getValue().getAsJsonArray("points") : new JsonArray();
                for (int i = 0; i < pts.size(); i++) {
                    long t = lng(g, "startTime") + (block.getKey() + i) * 60L;
                    int v = pts.get(i).isJsonNull() ? 0 : pts.get(i).getAsInt();
                    values.merge(t - Math.floorMod(t, 900L), v / 900.0, Double::sum);
                }
            }
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<Long, Double> v : values.subMap(start, true, end, true).entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("timestamp", v.getKey());
            item.addProperty("averageValue", v.getValue());
            a.add(item);
        }
        c.reply.add("graph_items", a);
    }

    private void searchGoalProgresses(Call c) {
        long start = queryLong(c, "startTime", Long.MIN_VALUE);
        long end = queryLong(c, "endTime", Long.MAX_VALUE);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject p : c.user.goalProgresses) {
            if (lng(p, "timestamp") >= start && lng(p, "timestamp") <= end) {
                found.add(p);
            }
        }
        c.reply.add("goal_progresses", list(found));
    }

    /** A new progress with a stored one's timestamp updates that one. */
    private void saveGoalProgress(Call c, String serverId) {
        JsonObject fields = field(c, "goal_progress");
        JsonObject stored = serverId == null ? null : find(c.user.goalProgresses, serverId);
        if (stored == null) {
            for (JsonObject p : c.user.goalProgresses) {
                if (lng(p, "timestamp") == lng(fields, "timestamp")) {
                    stored = p;
                }
            }
        }
        if (stored == null) {
            stored = new JsonObject();
            stored.addProperty("serverId", b.newId("gp"));
            c.user.goalProgresses.add(stored);
        } else if (stale(fields, stored)) {
            c.status = 210;
            c.reply.add("goal_progress", pub(stored));
            return;
        }
        merge(stored, fields, keys("serverId", "updatedAt"));
        stored.addProperty("updatedAt", now());
        b.touch(c.user, "progress");
        c.reply.add("goal_progress", pub(stored));
    }

    private void getGoalSettings(Call c) {
        JsonObject s = c.user.goalSettings.get(c.query.containsKey("type") ? c.query.get("type") : "2");
        if (s != null) {
            c.reply.add("goal_settings", copy(s));
        }
    }

    private void setGoalSettings(Call c) {
        JsonObject s = copy(field(c, "goal_settings"));
        c.user.goalSettings.put(c.query.containsKey("type") ? c.query.get("type") : "2", s);
        c.reply.add("goal_settings", copy(s));
    }

    /** Rows [period start, points, sleep seconds] of each week or month from startDate on. */
    private void aggregate(Call c, int period) {
        String from = c.query.get("startDate");
        TreeMap<String, double[]> rows = new TreeMap<String, double[]>();
        for (Map.Entry<String, DayTotal> e : totals(c.user).entrySet()) {
            String key = periodStart(LocalDate.parse(e.getKey()), period).toString();
            if (from != null && !from.isEmpty() && key.compareTo(checkDate(from)) < 0) {
                continue;
            }
            double[] row = rows.get(key);
            if (row == null) {
                row = new double[2];
                rows.put(key, row);
            }
            row[0] += e.getValue().points;
            row[1] += e.getValue().sleepDuration;
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, double[]> r : rows.entrySet()) {
            JsonArray row = new JsonArray();
            row.add(new JsonPrimitive(r.getKey()));
            row.add(new JsonPrimitive(r.getValue()[0]));
            row.add(new JsonPrimitive(r.getValue()[1]));
            data.add(row);
        }
        c.reply.add("data", data);
    }

    private void cursors(Call c) {
        for (String kind : new String[] {"activity_sessions", "sleep_sessions", "notable_events", "milestones",
                "progress", "statistics", "graph_items"}) {
            Long t = c.user.cursors.get(kind);
            c.reply.addProperty(kind, t == null ? 0L : t);
        }
    }
}
