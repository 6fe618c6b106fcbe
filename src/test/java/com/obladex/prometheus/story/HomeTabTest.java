/*
 * Drives the app's home tab under Robolectric against a local backend that holds two synced days
 * for one signed-in user. setUp picks a zone where it is now 14:xx, builds minute records for
 * yesterday and today, imports them as a sync would, and waits until the day uploads have left.
 * Each test then opens the home through MainActivity and taps past the tutorial. It reads rings,
 * the number card, story cards and summary rows by walking view trees, and compares them with what
 * the backend stored. The app's singleton loaders and the default time zone carry over between
 * tests, so freshStart and setZone reset them. Touches are synthesized, and the paused main looper
 * is advanced by hand between steps.
 */
package com.obladex.prometheus.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obladex.algorithm.sleep.SleepSessionBuilder;
import com.obladex.prometheus.Await;
import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.MainActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.Screens;
import com.obladex.prometheus.loadingmodules.DataLoader;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.syncing.DailySessionImporter;
import com.obladex.prometheus.services.syncing.ShineActivityImporter;
import com.obladex.prometheus.services.syncing.SyncShineCommunicator;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.GraphDayQueryManager;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.view.activity.EditSessionActivity;
import com.obladex.prometheus.widgets.AbstractStoryCardView;
import com.obladex.prometheus.widgets.LinkedViewPager;
import com.obladex.prometheus.widgets.tutorialview.TutorialView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import tracker.FakeTracker;
import tracker.TrackerRadio;

/** The home tab of a signed-in user whose synced days are on the backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabTest {

    /**
     * The one account every test signs in with; backend calls and userState lookups are keyed by
     * it.
     */
    private static final String EMAIL = "ann@example.com";
    // Runs of {minutes, steps, points, variance} from local midnight: a restless hour, a night's
    // sleep in three stretches, a slow morning walk.
    private static final int[][] NIGHT = {{60, 50, 10, 100}, {100, 0, 0, 10}, {1, 0, 0, 100},
            {100, 0, 0, 10}, {1, 0, 0, 100}, {100, 0, 0, 10}, {90, 60, 12, 100}};

    /**
     * Local server started in setUp and stopped in tearDown; its userState JSON is what stored
     * reads.
     */
    private Backend backend;
    /**
     * Seconds east of UTC of the zone setUp picks; it lies between -9 and +14 hours, since the UTC
     * hour now ranges from 0 to 23.
     */
    private int offset;
    /**
     * ISO dates (yyyy-MM-dd) of the local day and the day before, used as keys both into the
     * backend's stored days and into the pagers' caches.
     */
    private String today;
    private String yesterday;
    /**
     * Null whenever no home is open, so leaveHome may run twice without harm.
     */
    private ActivityController<HomeStoryActivity> homeScreen;
    /**
     * Activity of homeScreen, used for all view lookups; after leaveHome it is stale until
     * openHome sets it again.
     */
    private HomeStoryActivity home;

    /**
     * The zone and the local day are fixed first because every local midnight below depends on
     * them, and the loaders are reset before anything loads.
     */
    @Before
    public void setUp() throws Exception {
        // A zone where it is early afternoon now, so the synced minutes of today lie in the past.
        long now = System.currentTimeMillis() / 1000;
        // Makes the local hour 14: at 20:xx UTC, (14 - 20) * 3600 = -21600, which is GMT-06:00,
        // and 20 - 6 = 14.
        offset = (14 - (int) (now / 3600 % 24)) * 3600;
        setZone(offset);
        // The local date: epoch seconds shifted by the offset, then cut into whole days.
        LocalDate day = LocalDate.ofEpochDay((now + offset) / 86400);
        today = day.toString();
        yesterday = day.minusDays(1).toString();
        freshStart();

        // Ann joined nine days ago; her goals are 1000 points (400 shown) and 8 hours of sleep.
        backend = Backend.start();
        backend.addUser(EMAIL, "secret12");
        // UTC second of local midnight nine days back, used both as the account's creation time
        // and as the settings' timestamp.
        long joined = dayStart(day.minusDays(9));
        backend.putProfile(EMAIL, "{\"name\":\"Ann\",\"gender\":1,\"height\":65,\"weight\":130,\"dateOfBirth\":600000000,"
                + "\"createdAt\":" + joined + "}");
        backend.call(EMAIL, "POST", "setting/set", "{\"activity_goal\":1000,\"sleep_goal\":28800,\"autosleep_state\":true,"
                + "\"timezone_offset\":" + offset + ",\"timestamp\":" + joined + "}");
        // A signed build carries a certificate; MainActivity logs its hash.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.obladex.prometheus");
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        signIn();
        // Two days of minutes as a sync imports them: each day a night's sleep and a morning walk,
        // then yesterday a 30-minute walk at 9:00 and today a 40-minute run at 10:00.
        ArrayList<com.obladex.ble.shine.result.Activity> records = new ArrayList<>();
        // NIGHT covers 452 minutes, to 7:32. Yesterday's tail of 88 + 30 + 870 fills the day to
        // 1440, so its walk starts at minute 540, which is 9:00. Its steps are 60×50 + 90×60 +
        // 30×120 = 12000.
        minutes(records, dayStart(day.minusDays(1)), NIGHT, new int[][] {{88, 0, 0, 100}, {30, 120, 25, 100}, {870, 0, 0, 100}});
        // Today's tail of 148 + 40 + 80 ends at minute 720, noon, which is before the local 14:xx
        // now. The run starts at minute 600, 10:00. Steps come to 3000 + 5400 + 5600 = 14000 and
        // points to 600 + 1080 + 1200 = 2880.
        minutes(records, dayStart(day), NIGHT, new int[][] {{148, 0, 0, 100}, {40, 140, 30, 100}, {80, 0, 0, 100}});
        // The same records feed both the activity importer and the auto-sleep builder, and both
        // results are imported together with serial SN1 and an empty Long list.
        DailySessionImporter.importShineSessionsFromSyncResult(ShineActivityImporter.importShineActivity(records),
                new ArrayList<Long>(), SleepSessionBuilder.buildAutoSleepSessions(records), now, "SN1");
        // Polls until none of the activity, sleep or graph day requests is left pending, so the
        // backend holds the days before any test reads it.
        Await.until("days uploaded", () -> ActivityDayQueryManager.getInstance().findAllActivitySessionRequests().isEmpty()
                && SleepDayQueryManager.getInstance().findAllSleepSessionRequests().isEmpty()
                && GraphDayQueryManager.getInstance().findAllGraphSessionRequests().isEmpty());
        Screens.settle();
    }

    /**
     * The home is destroyed first so it starts no new requests. Replies still in flight are
     * settled while the backend answers, then the backend and the fake radio go and the loaders
     * are cleared.
     */
    @After
    public void tearDown() {
        leaveHome();
        // Replies in flight would reach the next test's app.
        Screens.settle();
        backend.stop();
        TrackerRadio.uninstall();
        freshStart();
    }

    /** The app's loaders outlive a test under Robolectric; they are left as signing out leaves them. */
    private static void freshStart() {
        HomeDataLoader.getDefault().clearLocal();
        HomeDataLoader.getDefault().clearStartDates();
        SummaryService.getInstance().clear();
        SummaryService.getInstance().clearStartDates();
        DataLoader.sharedInstance().resetLoadingStatus();
    }

    /**
     * Sets the JVM default zone to a whole-hour GMT offset (for example -21600 s gives
     * "GMT-06:00") and resets PrometheusUtils' current-day values for it.
     */
    private static void setZone(int offset) {
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset / 3600)));
        PrometheusUtils.resetTheCurrentDayValues();
    }

    /**
     * UTC epoch second of local midnight in the chosen zone; with offset +3600, for example, it
     * falls at 23:00 UTC of the day before.
     */
    private long dayStart(LocalDate day) {
        return day.toEpochDay() * 86400 - offset;
    }

    /**
     * Appends one record per minute from start. Each run {minutes, steps, points, variance} adds
     * run[0] records spanning start..start+59 with the run's per-minute values. start advances 60
     * s per record, so each later part picks up where the earlier one stopped.
     */
    private static void minutes(ArrayList<com.obladex.ble.shine.result.Activity> records, long start, int[][]... parts) {
        for (int[][] runs : parts) {
            for (int[] run : runs) {
                for (int i = 0; i < run[0]; i++, start += 60) {
                    records.add(new com.obladex.ble.shine.result.Activity(start, start + 59, run[1], run[2], run[3]));
                }
            }
        }
    }

    /**
     * Signs in through the app's screens and checks that they lead on to MainActivity.
     */
    private void signIn() {
        assertEquals(MainActivity.class.getName(), Screens.signIn(EMAIL, "secret12").getComponent().getClassName());
    }

    /** Starts the app as the launcher does; a signed-in user gets the global load, then the home. */
    private void openHome() {
        // Destroys any earlier home first, so each call leaves exactly one home alive.
        leaveHome();
        // MainActivity runs as a launcher start would. Screens.started yields the intent it fired,
        // which must be for the home.
        Intent next = Screens.started(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(HomeStoryActivity.class.getName(), next.getComponent().getClassName());
        // The home is built from that very intent, so whatever MainActivity put in it reaches the
        // home.
        homeScreen = Robolectric.buildActivity(HomeStoryActivity.class, next).setup();
        home = homeScreen.get();
        // Lets posted loads and the first layout run before anything is read.
        idle();
    }

    /** The user leaves the app: the home goes away with its fragments. */
    private void leaveHome() {
        if (homeScreen != null) {
            homeScreen.pause().stop().destroy();
            homeScreen = null;
        }
    }

    /** Lets the main thread run a few frames: posted work, then measure and layout. */
    private static void idle() {
        // Advances the paused main looper by 100 ms of fake time, running whatever falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Gson gives null for a day the backend has not stored, and steps and expectedRows count that
     * as zero. The user state is parsed afresh on every call, so it sees writes made since the
     * last one.
     */
    private JsonObject stored(String kind, String date) {
        return new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject().getAsJsonObject(kind).getAsJsonObject(date);
    }

    /** The stored session of a day that starts at this time. */
    private JsonObject session(String kind, String date, String startKey, long start) {
        // Linear search; returns null when no session of that day starts at the given second.
        for (JsonElement e : stored(kind, date).getAsJsonArray("sessions")) {
            if (e.getAsJsonObject().get(startKey).getAsLong() == start) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The points the app shows for a stored day, using the app's own conversion; the tests expect,
     * for example, 1200 stored to read as 480.
     */
    private static int display(JsonObject day) {
        return AlgorithmUtil.convertRealPointToDisplayPoint(day.get("points").getAsInt());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts under a view, top down. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    /**
     * Walks depth-first in child order. A hidden view drops its whole subtree, and a TextView with
     * empty text adds nothing, so list positions count only the texts on screen.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The action bar's date chooser text, such as "Today", "Yesterday" or "This week".
     */
    private String dateLabel() {
        return home.getCustomActionBar().getChooseDateTv().getText().toString();
    }

    /** The page of this date in one of the day pagers (rings, activity bars, stories). */
    private View page(int pagerId, String date) {
        // Each day pager caches its fragments keyed by ISO date. The adapter's class picks the
        // lookup, and any adapter not of the first two kinds is taken to be the story adapter.
        Object adapter = ((LinkedViewPager) home.findViewById(pagerId)).getAdapter();
        Fragment fragment = adapter instanceof HomeProgressPagerAdapter ? ((HomeProgressPagerAdapter) adapter).getItemFromCache(date)
                : adapter instanceof ActivityBarGraphPagerAdapter ? ((ActivityBarGraphPagerAdapter) adapter).getItemFromCache(date)
                : ((DailyStoryAdapter) adapter).getCacheItem(date);
        return fragment.getView();
    }

    /** What the ring of a day reads: its number and goal, or "No data". */
    private List<String> ring(String date) {
        return texts(page(R.id.home_progress_vp, date));
    }

    /** The cards of a day's story, top down, each as its first four texts. */
    private List<String> cards(String date) {
        // Only the story pager's pages hold a story_container.
        ViewGroup container = page(R.id.home_story_vp, date).findViewById(R.id.story_container);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            List<String> texts = texts(container.getChildAt(i));
            // Keeps up to four texts per card, joined with " | ". A card with fewer gives only
            // those, for example the summary "0h | 0h | 0h".
            cards.add(String.join(" | ", texts.subList(0, Math.min(4, texts.size()))));
        }
        return cards;
    }

    /** The story card of a day whose subtitle reads so. */
    private AbstractStoryCardView card(String date, String subtitle) {
        ViewGroup container = page(R.id.home_story_vp, date).findViewById(R.id.story_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View card = container.getChildAt(i);
            // The trimmed subtitle must match exactly and the first match wins. If none matches,
            // the error lists the day's cards.
            if (card instanceof AbstractStoryCardView && subtitle.equals(text(card, R.id.story_card_subtitle_tv).trim())) {
                return (AbstractStoryCardView) card;
            }
        }
        throw new AssertionError("no card " + subtitle + " in " + cards(date));
    }

    /** Taps through the first-run tutorial overlay until it is gone; returns how many taps it took. */
    private int passTutorial() {
        // A tap may swap the overlay for the next step. The loop ends only when no visible
        // TutorialView is left, so the count equals the steps shown, 3 on a first run.
        int taps = 0;
        for (View overlay; (overlay = tutorial()) != null; taps++) {
            overlay.performClick();
            idle();
        }
        return taps;
    }

    private View tutorial() {
        // Looks only at the decor view's direct children.
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TutorialView && decor.getChildAt(i).getVisibility() == View.VISIBLE) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger drawn across the view from left to right, toward the day before. */
    private void swipeRight(View view) {
        // Starts at a fifth of the width and moves 60% of the width to the right, with no vertical
        // movement.
        drag(view, 0.2f, view.getWidth() * 0.6f, 0);
    }

    /** A finger put on the view (at this part of its width, half its height) and drawn by dx, dy. */
    private void drag(View view, float across, float dx, float dy) {
        // Touch points are in window coordinates because the events are dispatched from the decor
        // view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() / 2f;
        View root = home.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // One DOWN, then ten MOVEs 20 ms apart that each cover a tenth of the distance, then an UP
        // at 220 ms on the final point.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The screen's frames: each draw lets the pagers scroll on until they rest.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            computeScroll(root);
        }
    }

    /**
     * Recurses over every view in the tree, visible or not.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void dayViewShowsTheStoredDaysRingsAndGraphSwipesBackAndSwitchesToSleep() throws IOException {
        // Both days are read before the home opens; the screen must match these stored values.
        JsonObject todayStored = stored("activity_days", today);
        JsonObject yesterdayStored = stored("activity_days", yesterday);
        // 14000 is the 3000 + 5400 + 5600 steps built in setUp, so today's upload reached the
        // backend.
        assertEquals(14000, todayStored.get("steps").getAsInt());
        openHome();
        passTutorial();
        View numbers = home.findViewById(R.id.misfitx_number_card);
        assertEquals("Today", dateLabel());
        assertEquals(Arrays.asList(String.valueOf(display(todayStored)), "Goal: 400 points"), ring(today));
        assertEquals(Arrays.asList("5.4", "miles", "476", "calories", "14000", "steps"), texts(numbers));
        // Writes a PNG of the natively rendered screen for a person to look at; nothing compares
        // it.
        saveScreen("home");

        // The graph icon swaps the rings for the day's bars: the tallest stands at the 10:00 run.
        home.findViewById(R.id.action_right_imageview).performClick();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.home_progress_vp).getVisibility());
        View bars = page(R.id.home_bar_graph_vp, today);
        assertEquals(String.valueOf(display(todayStored)), text(bars, R.id.activity_point_tv));
        assertEquals("of 400", text(bars, R.id.activity_goal_tv));
        // The fraction across the graph times 24 gives an hour, taking the graph's width as the
        // whole day. The run's column must fall between 10:00 and 10:45.
        float peak = tallestColumnAt(bars.findViewById(R.id.misfitx_activity_graph_view)) * 24;
        assertTrue("tallest bar at " + peak + "h", peak >= 10 && peak < 10.75);
        // A second tap swaps the bars back for the rings, which the swipe below acts on.
        home.findViewById(R.id.action_right_imageview).performClick();
        idle();

        // Moves the rings back one day; the date label and the number card follow.
        swipeRight(home.findViewById(R.id.home_progress_vp));
        assertEquals("Yesterday", dateLabel());
        assertEquals(Arrays.asList(String.valueOf(display(yesterdayStored)), "Goal: 400 points"), ring(yesterday));
        // Text 31 is the steps figure: 12000 from yesterday's runs.
        assertEquals("12000", text(numbers, R.id.misfitx_number_card_text_31));

        // The sleep tab turns the ring and the numbers to the night that ended yesterday.
        home.findViewById(R.id.sleep_tab).performClick();
        idle();
        // 18120 s is 302 minutes, the 5h2m on the ring, which the number card splits into 12m
        // light and 4h50m restful.
        assertEquals(18120, stored("sleep_days", yesterday).get("sleep_duration").getAsInt());
        assertEquals(Arrays.asList("5h2m", "Goal: 8 hrs"), ring(yesterday));
        assertEquals(Arrays.asList("-", "Awake", "12m", "Light", "4h50m", "Restful"), texts(numbers));
    }

    @Test
    public void weekAndMonthShowTheSummariesOfTheStoredDays() {
        LocalDate day = LocalDate.parse(today);
        // Weeks start on Sunday here. getValue is 1 for Monday up to 7 for Sunday, so % 7 gives
        // the days since Sunday, 0 on a Sunday itself.
        LocalDate weekStart = day.minusDays(day.getDayOfWeek().getValue() % 7);
        LocalDate monthStart = day.withDayOfMonth(1);
        openHome();
        passTutorial();
        View numbers = home.findViewById(R.id.misfitx_number_card);
        Spinner dateType = home.findViewById(R.id.action_choose_graph_type_spinner);

        // Spinner position 1 is the week and position 2 the month, as the date labels confirm.
        dateType.setSelection(1);
        idle();
        assertEquals("This week", dateLabel());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_weekly_summary_vp).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_progress_vp).getVisibility());
        // The week's steps are summed over every stored day from Sunday through today.
        assertEquals(String.valueOf(steps(weekStart, day)), text(numbers, R.id.misfitx_number_card_text_31));
        assertEquals(expectedRows(weekStart, weekStart.plusDays(6), false), rows(R.id.home_story_week_activity_vp));

        home.findViewById(R.id.sleep_tab).performClick();
        idle();
        assertEquals(expectedRows(weekStart, weekStart.plusDays(6), true), rows(R.id.home_story_week_sleep_vp));
        // Both nights are alike, so the week's average night is each night's.
        assertEquals(Arrays.asList("0h", "Awake", "12m", "Light", "4h50m", "Restful"), texts(numbers));

        // Switches back to activity before choosing month, so the month rows checked are the
        // activity ones.
        home.findViewById(R.id.activity_tab).performClick();
        dateType.setSelection(2);
        idle();
        assertEquals("This month", dateLabel());
        assertEquals(String.valueOf(steps(monthStart, day)), text(numbers, R.id.misfitx_number_card_text_31));
        // Rows run from the first to the last day of the month, and days not yet come count as 0.
        assertEquals(expectedRows(monthStart, monthStart.plusMonths(1).minusDays(1), false), rows(R.id.home_story_month_activity_vp));
    }

    /** Steps the backend stored for the days from start to end. */
    private int steps(LocalDate start, LocalDate end) {
        int steps = 0;
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            JsonObject stored = stored("activity_days", d.toString());
            steps += stored == null ? 0 : stored.get("steps").getAsInt();
        }
        return steps;
    }

    /** A summary row per day: the points (or hours asleep) the backend stored, 0 for a day without. */
    private List<String> expectedRows(LocalDate start, LocalDate end, boolean sleep) {
        List<String> rows = new ArrayList<>();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            // Dates read like "Mar 05": the month abbreviated in US English, then a two-digit day.
            String date = d.format(DateTimeFormatter.ofPattern("MMM dd", Locale.US));
            JsonObject stored = stored(sleep ? "sleep_days" : "activity_days", d.toString());
            if (sleep) {
                int minutes = stored == null ? 0 : stored.get("sleep_duration").getAsInt() / 60;
                // Hours, then zero-padded minutes; 18120 s, for example, is 302 minutes and gives
                // "5h:02m hrs".
                rows.add(String.format("%s %dh:%02dm hrs", date, minutes / 60, minutes % 60));
            } else {
                // Activity rows show display points, with 0 for a day without data.
                rows.add(date + " " + (stored == null ? 0 : display(stored)) + " points");
            }
        }
        return rows;
    }

    /** The day rows of the current page of a week or month story pager: "date value unit" each. */
    private List<String> rows(int pagerId) {
        LinkedViewPager pager = home.findViewById(pagerId);
        // Reads rows only from the fragment of the pager's current page.
        ViewGroup container = ((StorySummaryAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView()
                .findViewById(R.id.story_container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            // Children without a date view, such as headers, are skipped.
            if (row.findViewById(R.id.remaining_card_item_date) != null) {
                rows.add(text(row, R.id.remaining_card_item_date) + " " + text(row, R.id.remaining_card_item_number) + " "
                        + text(row, R.id.remaining_card_item_unit));
            }
        }
        return rows;
    }

    @Test
    public void storyCardsListTheDaysSessionsATimezoneChangeAndTheTutorialShowsOnce() {
        openHome();
        // The first start of the home shows the tutorial without any user action.
        assertEquals("Swipe to see your activity and sleep", texts(tutorial()).get(0));
        assertEquals(3, passTutorial());
        // Newest first; the sessions' points (1200, 1080 and 600 stored) add up to the ring's 1152.
        assertEquals(Arrays.asList("0h | 0h | 0h", "Today's Story",
                "Intense activity | 10:00am for 40m | 480 | points",
                "Goal met! | You hit your activity goal today. | 7:32 AM",
                "Intense activity | 6:02am for 1h 30m | 432 | points",
                "Sleep | 1:00am - 6:01am | 5:02 | hours",
                "Moderate activity | 12:00am for 1h 00m | 240 | points"), cards(today));

        // An hour west, the app opens without the tutorial and tells of the change in today's story.
        int west = offset - 3600;
        // Moving the default zone back an hour before reopening plays the user travelling west.
        setZone(west);
        // openHome destroys the first home, so the second start reads the new zone.
        openHome();
        assertEquals(null, tutorial());
        // With an offset of +5 h, for example, this gives "GMT+5 --> GMT+4 | ..."; %+d prints the
        // sign with no padding.
        String change = String.format("GMT%+d --> GMT%+d | Your time zone changed: the clock moved back 1 hour.", offset / 3600, west / 3600);
        // The card appears after loading, so this polls. It lands at index 2, after the summary
        // card and the "Today's Story" header.
        Await.until("the timezone card", () -> cards(today).get(2).startsWith(change));
        // The new card pushes the 10:00 run from index 2 to index 3.
        assertEquals(3, cards(today).indexOf("Intense activity | 10:00am for 40m | 480 | points"));
        JsonObject state = new JsonParser().parse(backend.userState(EMAIL)).getAsJsonObject();
        JsonObject stored = state.getAsJsonArray("timezone_changes").get(0).getAsJsonObject();
        assertEquals(Arrays.asList(offset, west), Arrays.asList(stored.get("before_timezone_offset").getAsInt(),
                stored.get("after_timezone_offset").getAsInt()));
        JsonArray settings = state.getAsJsonArray("settings");
        // The newest settings entry carries the new offset.
        assertEquals(west, settings.get(settings.size() - 1).getAsJsonObject().get("timezone_offset").getAsInt());
    }

    @Test
    public void editedAndDeletedSessionsAreSavedOnTheBackendAndTheDayShowsThem() {
        // Session starts are matched as UTC seconds counted from this local midnight.
        long midnight = dayStart(LocalDate.parse(today));
        openHome();
        passTutorial();

        // The 10:00 run becomes cycling from 10:10 to the minute of 10:35.
        Activity edit = edit(card(today, "10:00am for 40m"));
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.intensity_seeker).getVisibility());
        tagged(edit.findViewById(R.id.activity_type_selector), 3).performClick();
        pickTime(edit, R.id.edit_session_start, 10, 10);
        pickTime(edit, R.id.edit_session_end, 10, 35);
        // Save goes through the options menu, as a tap on the action bar would.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        Await.until("the edit saved", edit::isFinishing);
        // 10:10 is 600 s past 10:00, and 1560 s is 26 minutes, from 10:10 through the end of
        // 10:35.
        JsonObject ride = session("activity_days", today, "start_time", midnight + 10 * 3600 + 600);
        assertEquals(Arrays.asList(2, 1560), Arrays.asList(ride.get("activity_type").getAsInt(), ride.get("duration").getAsInt()));
        idle();
        // The ring follows the day's new stored total.
        assertEquals(String.valueOf(display(stored("activity_days", today))), ring(today).get(0));
        // The edited session keeps its place as the third card.
        assertEquals("Cycling | 10:10am for 26m | " + AlgorithmUtil.convertRealPointToDisplayPoint(ride.get("points").getAsInt())
                + " | points", cards(today).get(2));

        // Deleting the morning walk takes its points, its card and the goal it reached.
        edit = edit(card(today, "6:02am for 1h 30m"));
        edit.findViewById(R.id.delete).performClick();
        Await.until("the delete saved", edit::isFinishing);
        // 362 minutes is 6:02, the walk's start. A deleted session stays stored with is_deleted
        // set.
        assertTrue(session("activity_days", today, "start_time", midnight + 362 * 60).get("is_deleted").getAsBoolean());
        idle();
        assertEquals(String.valueOf(display(stored("activity_days", today))), ring(today).get(0));
        // Of the seven cards, the walk and its "Goal met!" card are gone, so the sleep and the
        // first hour now sit at indices 3 and 4 of 5.
        assertEquals(Arrays.asList("Sleep | 1:00am - 6:01am | 5:02 | hours", "Moderate activity | 12:00am for 1h 00m | 240 | points"),
                cards(today).subList(3, 5));
        assertEquals(5, cards(today).size());

        // The night ends at 5:30 instead, then goes.
        edit = edit(card(today, "1:00am - 6:01am"));
        pickTime(edit, R.id.edit_session_end, 5, 30);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        Await.until("the sleep edit saved", edit::isFinishing);
        // 330 minutes is 5:30. Sleep sessions are found by real_start_time, 3600 s after midnight,
        // and the edit lands in edited_end_time.
        assertEquals(midnight + 330 * 60, session("sleep_days", today, "real_start_time", midnight + 3600).get("edited_end_time").getAsLong());
        idle();
        home.findViewById(R.id.sleep_tab).performClick();
        idle();
        assertEquals(Arrays.asList("4h30m", "Goal: 8 hrs"), ring(today));
        assertEquals("Sleep | 1:00am - 5:30am | 4:30 | hours", cards(today).get(3));

        edit = edit(card(today, "1:00am - 5:30am"));
        edit.findViewById(R.id.delete).performClick();
        Await.until("the sleep delete saved", edit::isFinishing);
        assertTrue(session("sleep_days", today, "real_start_time", midnight + 3600).get("is_deleted").getAsBoolean());
        idle();
        // With its only night deleted, today's sleep ring reads "No data" and the sleep card is
        // gone, leaving 4 cards.
        assertEquals(Arrays.asList("No data"), ring(today));
        assertEquals(4, cards(today).size());
    }

    @Test
    public void aDayWithoutDataSaysSoAndAnOlderDayIsFetchedWhenSwipedTo() {
        // Five days ago another phone synced a walk; this phone has never stored that day.
        LocalDate older = LocalDate.parse(today).minusDays(5);
        // The session is written straight to the backend, so this phone can learn of it only by
        // fetching.
        backend.call(EMAIL, "POST", "activity/batch_insert", "{\"date\":\"" + older + "\",\"activity_sessions\":[{\"start_time\":"
                + (dayStart(older) + 8 * 3600) + ",\"duration\":1800,\"points\":500,\"raw_points\":500,\"steps\":2500}]}");
        openHome();
        passTutorial();
        View numbers = home.findViewById(R.id.misfitx_number_card);
        LinkedViewPager rings = home.findViewById(R.id.home_progress_vp);
        // Two swipes reach the day before yesterday, which setUp never synced.
        swipeRight(rings);
        swipeRight(rings);
        String empty = LocalDate.parse(today).minusDays(2).toString();
        assertEquals(Arrays.asList("No data"), ring(empty));
        // Dashes stand in for missing values.
        assertEquals(Arrays.asList("-", "miles", "-", "calories", "-", "steps"), texts(numbers));
        // Three more swipes reach the fifth day back.
        for (int i = 0; i < 3; i++) {
            swipeRight(rings);
        }
        // 500 stored points read as 200 on the ring. The ring fills only after the fetch, so this
        // polls.
        Await.until("the older day", () -> ring(older.toString()).equals(Arrays.asList("200", "Goal: 400 points")));
        assertEquals("2500", text(numbers, R.id.misfitx_number_card_text_31));
    }

    @Test
    public void anEditSavesOnlyAChangeOfMoreThanTwoMinutesAndStaysOpenWhenTheBackendIsDown() {
        openHome();
        passTutorial();
        Activity edit = edit(card(today, "10:00am for 40m"));
        // The save item starts disabled because nothing has changed yet.
        MenuItem save = shadowOf(edit).getOptionsMenu().findItem(R.id.menu_save);
        assertEquals(false, save.isEnabled());
        // Ending at 10:01 leaves a two-minute session, which save rejects with the too-short
        // alert.
        pickTime(edit, R.id.edit_session_end, 10, 1);
        assertEquals(true, save.isEnabled());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // The alert is read from the visible texts of the newest dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(edit.getString(R.string.alert_duration_too_short)));

        // A valid end of 10:30 is set before the backend goes down, so the only failure left is
        // the network's.
        pickTime(edit, R.id.edit_session_end, 10, 30);
        backend.stop();
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        Await.until("the network error", () -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(edit.getString(R.string.alert_network_error_msg)));
        // The screen stays open and the day keeps its old card, so nothing changed locally.
        assertEquals(false, edit.isFinishing());
        assertEquals("Intense activity | 10:00am for 40m | 480 | points", cards(today).get(2));
    }

    @Test
    public void pullingTheNumberCardDownSyncsTheTrackerAndTheDayShowsItsMinutes() throws Exception {
        // Ann's tracker holds ten minutes of a walk at 13:00, 100 steps and 20 points each.
        FakeTracker tracker = tracker();
        // Ten {steps, points} pairs, one per minute: 10 × 100 = 1000 steps and 10 × 20 = 200
        // points.
        int[] minutes = new int[20];
        for (int i = 0; i < 20; i += 2) {
            minutes[i] = 100;
            minutes[i + 1] = 20;
        }
        // 13:00 local time today: after the imported minutes, which end at noon, and before the
        // local 14:xx now.
        tracker.addActivity(dayStart(LocalDate.parse(today)) + 13 * 3600, minutes);
        openHome();
        passTutorial();
        View numbers = home.findViewById(R.id.misfitx_number_card);
        // The pull starts the sync, which takes the day from 14000 to 15000 steps.
        pullDown(numbers);
        Await.until("the synced day", () -> "15000".equals(text(numbers, R.id.misfitx_number_card_text_31)));
        // The sync leaves no file on the tracker.
        assertEquals(0, tracker.fileCount());
        // Waits separately for the upload, since the screen can update before the backend does.
        Await.until("the day uploaded", () -> stored("activity_days", today).get("steps").getAsInt() == 15000);
        JsonObject day = stored("activity_days", today);
        // The day's 2880 points and the walk's 200.
        assertEquals(2880 + 200, day.get("points").getAsInt());
        assertEquals(Arrays.asList(String.valueOf(display(day)), "Goal: 400 points"), ring(today));
    }

    @Test
    public void aPullWithTheTrackerOutOfRangeEndsInTheSyncFailedMessage() throws Exception {
        // Registers the tracker on the account and gives the phone BLE before the radio is set up
        // again.
        tracker();
        // The tracker is out of range.
        TrackerRadio.install();
        openHome();
        passTutorial();
        View numbers = home.findViewById(R.id.misfitx_number_card);
        pullDown(numbers);
        // The scan's 20 s pass (the session's watchdog ticks once a second).
        Screens.endTimeout(SyncShineCommunicator.getInstance(), 20000);
        Await.until("the failed sync's message", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.sync_try_again)));
        // The failed sync leaves the day's steps at the imported 14000.
        assertEquals("14000", text(numbers, R.id.misfitx_number_card_text_31));
    }

    /** A finger pulls the screen down from this view. */
    private void pullDown(View view) throws ReflectiveOperationException {
        // Drags 200 dp down from the middle of the view, converted to pixels with the screen
        // density.
        drag(view, 0.5f, 0, 200 * view.getResources().getDisplayMetrics().density);
        // The pull leaves the refresh spinner going; Robolectric runs its move into place without telling the
        // view it ended (a drawn frame would), and the layout waits for that to call its listener.
        SwipeRefreshLayout layout = home.findViewById(R.id.home_story_fragment_container);
        assertTrue(layout.isRefreshing());
        // The protected View hook is reached only through setAccessible, and it is invoked on
        // every ImageView child of the layout.
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                ended.invoke(layout.getChildAt(i));
            }
        }
        idle();
    }

    /** Ann's tracker: on her account and in range of a phone with Bluetooth LE. */
    private FakeTracker tracker() {
        // The BLE feature flag, the backend's pedometer record and the radio's device all refer to
        // the same serial, SH0AZ00001.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        backend.call(EMAIL, "POST", "pedometers/create", "{\"pedometer\":{\"serialNumberString\":\"SH0AZ00001\",\"deviceModel\":\"shine\","
                + "\"firmwareRevisionString\":\"1.2.3\",\"deviceType\":1,\"isCurrent\":true}}");
        TrackerRadio.install();
        return TrackerRadio.add("SH0AZ00001", "SH01", "1.2.3");
    }

    /** Taps the card's Edit button and opens the edit screen it starts. */
    private Activity edit(AbstractStoryCardView card) {
        // The card's edit button only starts the activity. Robolectric records the intent, which
        // is then checked, built and set up here.
        card.findViewById(R.id.misfitx_story_card_action_edit).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditSessionActivity.class.getName(), intent.getComponent().getClassName());
        // The edit screen is set up outside the home's controller, so the test drives both side by
        // side.
        Activity edit = Robolectric.buildActivity(EditSessionActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    /** Taps a time row of the edit screen, sets the picker and confirms. */
    private static void pickTime(Activity edit, int rowId, int hour, int minute) {
        // Tapping the row opens a dialog holding the picker, and the newest dialog is taken to be
        // that one.
        edit.findViewById(rowId).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        // The hour is on the 24-hour scale, as setHour expects.
        picker.setHour(hour);
        picker.setMinute(minute);
        Screens.pressDialogButton(dialog, 1);
        idle();
    }

    /**
     * Searches depth-first, checking the view itself before its children; returns the first match,
     * or null when no view carries the tag.
     */
    private static View tagged(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the screen into target/screens/NAME.png. */
    private void saveScreen(String name) throws IOException {
        View root = home.getWindow().getDecorView();
        // The decor view must be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // PNG ignores the quality argument, and each run overwrites the file of the same name.
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Where the tallest column of a bar graph stands, as a fraction of its width. */
    private static float tallestColumnAt(View graph) {
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        // Bars are found by exact pixel colour, so a blended edge pixel does not count.
        int color = graph.getResources().getColor(R.color.story_red);
        int bestX = -1;
        int bestTop = graph.getHeight();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Each column is scanned only above the best top so far, so a later column wins only
            // if it is strictly taller, and ties go to the leftmost column.
            for (int y = 0; y < bestTop; y++) {
                if (bitmap.getPixel(x, y) == color) {
                    bestTop = y;
                    bestX = x;
                }
            }
        }
        // With no pixel of that colour, bestX stays -1 and the result is a small negative
        // fraction.
        return bestX / (float) graph.getWidth();
    }
}
