/*
 * Feeds synthetic one-minute tracker records through the sync importers and the session builders,
 * then checks the resulting activity sessions, sleep sessions and stored days against
 * hand-computed numbers. minutes() turns run tables into consecutive records.
 * ShineActivityImporter converts them to stored activity models, which DaySessionBuilder, the
 * tagging SleepSessionBuilder or DailySessionImporter then work on; the algorithm module's
 * auto-sleep builder takes the raw records directly. Settings rows saved first decide the
 * triple-tap type and the timezone each record is judged in. summary() flattens activity sessions
 * into one string that can be compared.
 */
package com.obladex.prometheus.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obladex.algorithm.model.SleepRawData;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.services.syncing.DailySessionImporter;
import com.obladex.prometheus.services.syncing.ShineActivityImporter;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.GraphDayQueryManager;
import com.obladex.prometheus.story.model.GraphItem;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Minute records made into days, activity sessions and sleep sessions, as a sync imports them. */
@RunWith(RobolectricTestRunner.class)
public class SessionBuilderTest {
    private static final long T0 = 1433116800L; // 2015-06-01 00:00 UTC
    // Runs of {minutes, steps, points, variance}: awake, three sleep stretches with one restless
    // minute between them, awake again.
    private static final int[][] NIGHT = {{60, 50, 10, 100}, {100, 0, 0, 10}, {1, 0, 0, 100},
            {100, 0, 0, 10}, {1, 0, 0, 100}, {100, 0, 0, 10}, {90, 60, 12, 100}};
    /**
     * Given default info in setUp and passed to every activity session builder call.
     */
    private final Profile profile = new Profile();

    /**
     * Builds one record per minute, from start to start + 59, with the steps, points and variance
     * of its run. start advances 60 s per record across all tables, so tables passed together
     * follow each other with no gap: minutes(T0, NIGHT, NIGHT) gives 904 records, and the second
     * copy's first minute is at T0 + 452 * 60.
     */
    private static ArrayList<com.obladex.ble.shine.result.Activity> minutes(long start, int[][]... parts) {
        ArrayList<com.obladex.ble.shine.result.Activity> records = new ArrayList<>();
        for (int[][] runs : parts) {
            for (int[] run : runs) {
                for (int i = 0; i < run[0]; i++, start += 60) {
                    records.add(new com.obladex.ble.shine.result.Activity(start, start + 59, run[1], run[2], run[3]));
                }
            }
        }
        return records;
    }

    /** Start minute, type (or "gap") and points of each session. */
    private static String summary(List<ActivitySession> sessions) {
        StringBuilder text = new StringBuilder();
        for (ActivitySession s : sessions) {
            // A session starting 65 minutes after T0 with type 5, 2430 points and a tracking
            // method other than 4 prints as "65 type5 2430; ".
            text.append((s.getStartTime() - T0) / 60).append(s.isGapSession() ? " gap " : " type" + s.getActivityType() + " ")
                    .append(s.getPoints()).append(s.getTrackingMethod() == 4 ? " tagged" : "").append("; ");
        }
        return text.toString();
    }

    private static void saveSettings(long timestamp, int timezoneOffset, int tripleTap) {
        Settings settings = Settings.defaultSettings();
        settings.setTimestamp(timestamp);
        settings.setTimezoneOffset(timezoneOffset);
        settings.setDefaultTripleTap(tripleTap);
        settings.saveOrUpdate();
    }

    @Before
    public void setUp() {
        // Every test starts from reset tables, so settings rows saved by one test take no part in
        // the next.
        DatabaseHelper.getHelper().resetDatabase();
        profile.setDefaultInfo();
    }

    @Test
    public void activitySessionsKeepGapsDropLowPointsAndTakeTheBookmarkedType() {
        // Triple-tap type 5, in force from a minute before the first record, is the type the
        // bookmarked session is expected to take.
        saveSettings(T0 - 60, 0, 5);
        // Minutes 20-39 give 20 × 25 = 500 points and minutes 50-54 only 100. Minutes 65-79 are
        // the stretch that the bookmark at minute 57 precedes.
        ArrayList<com.obladex.prometheus.models.Activity> records = ShineActivityImporter.importShineActivity(minutes(T0,
                new int[][] {{20, 0, 0, 100}, {20, 120, 25, 100}, {10, 0, 0, 100}, {5, 120, 20, 100},
                        {10, 0, 0, 100}, {15, 140, 30, 100}, {5, 0, 0, 100}}));
        MutableInt adjusted = new MutableInt(0);
        // The first bookmark is 20 minutes before its session, the second 8 minutes: only it tags
        // (tennis, 1.25 points a step, at most 162 a minute).
        List<ActivitySession> sessions = DaySessionBuilder.defaultBuilder().buildActivitySessions(records,
                Arrays.asList(T0, T0 + 57 * 60), profile, adjusted, T0);
        // The 100 points of minutes 50-54 make no session of their own and land in the gap from
        // minute 40. The tagged stretch has 140 steps a minute: 140 × 1.25 = 175, capped to 162,
        // and 162 × 15 = 2430 replaces its raw 15 × 30 = 450.
        assertEquals("0 gap 0; 20 type0 500; 40 gap 100; 65 type5 2430; 80 gap 0; ", summary(sessions));
        // The counter ends at 2430, the points of the one tagged session.
        assertEquals(2430, adjusted.intValue());
    }

    @Test
    public void flashTagPairMakesASessionOfItsRangeWhateverItsPoints() {
        // Triple-tap type 1 here, which the tagged session is expected to carry.
        saveSettings(T0 - 60, 0, 1);
        ArrayList<com.obladex.prometheus.models.Activity> records = ShineActivityImporter.importShineActivity(minutes(T0,
                new int[][] {{10, 0, 0, 100}, {20, 60, 5, 100}, {15, 0, 0, 100}, {15, 140, 30, 100}, {5, 0, 0, 100}}));
        // One pair bounding minutes 10 to 30, which covers exactly the twenty 5-point minutes.
        List<TagEvent[]> tags = Collections.singletonList(new TagEvent[] {new TagEvent(T0 + 600, 1), new TagEvent(T0 + 1800, 2)});
        List<ActivitySession> sessions = DaySessionBuilder.defaultBuilder().buildActivitySessionsForFlash(records, tags,
                profile, new MutableInt(0), T0);
        // The tagged range holds only 20 × 5 = 100 points yet still becomes a session, whereas the
        // first test folded a 100-point stretch into a gap. The untagged 15 × 30 = 450 stretch
        // keeps type 0.
        assertEquals("0 gap 0; 10 type1 100 tagged; 31 gap 0; 45 type0 450; 60 gap 0; ", summary(sessions));
        // 1200 s is the 1800 - 600 span between the two tag times.
        assertEquals(1200, sessions.get(1).getDuration());
    }

    @Test
    public void autoSleepFindsTheNightThatABookmarkFinds() {
        ArrayList<com.obladex.ble.shine.result.Activity> night = minutes(T0, NIGHT);
        // The same records go through the algorithm module's auto-detection and, separately,
        // through the tagging builder with one bookmark at minute 30 of the awake first hour.
        List<SleepSession> auto = DailySessionImporter.convertSleepSessionsFromSDK(
                com.obladex.algorithm.sleep.SleepSessionBuilder.buildAutoSleepSessions(night));
        List<SleepSession> tapped = SleepSessionBuilder.defaultBuilder().createSleepSession(
                ShineActivityImporter.importShineActivity(night), Collections.singletonList(T0 + 1800));
        assertEquals(1, auto.size());
        assertEquals(1, tapped.size());
        SleepSession a = auto.get(0);
        SleepSession b = tapped.get(0);
        // Minute 60 is the first still minute. The night ends in second 59 of minute 60 + 302 - 1
        // = 361, and its 302 minutes (100 + 1 + 100 + 1 + 100) count both restless minutes as
        // sleep.
        assertEquals(T0 + 60 * 60, a.getRealStartTime());
        assertEquals(T0 + 361 * 60 + 59, a.getRealEndTime());
        assertEquals(302 * 60, a.getSleepSecs());
        assertTrue(a.isAutoDetected());
        assertEquals(Arrays.asList(b.getRealStartTime(), b.getRealEndTime(), b.getSleepSecs(), b.getDeepSleepSecs()),
                Arrays.asList(a.getRealStartTime(), a.getRealEndTime(), a.getSleepSecs(), a.getDeepSleepSecs()));
        // State changes are lists of arrays, whose equals is identity, so they are compared as
        // deep strings.
        assertEquals(Arrays.deepToString(b.getSleepStateChanges().toArray()), Arrays.deepToString(a.getSleepStateChanges().toArray()));
    }

    @Test
    public void autoSleepSplitsTwoNightsAndSkipsANap() {
        List<SleepRawData> nights = com.obladex.algorithm.sleep.SleepSessionBuilder.buildAutoSleepSessions(minutes(T0, NIGHT, NIGHT));
        assertEquals(2, nights.size());
        // Each NIGHT is 452 minutes, so the second night starts after the whole first copy plus
        // the second copy's 60 awake minutes.
        assertEquals(T0 + (452 + 60) * 60, nights.get(1).mStartTime);
        // This nap has 100 + 1 + 40 = 141 still or restless minutes between two awake stretches
        // and is expected to give no session.
        assertEquals(0, com.obladex.algorithm.sleep.SleepSessionBuilder.buildAutoSleepSessions(minutes(T0,
                new int[][] {{60, 50, 10, 100}, {100, 0, 0, 10}, {1, 0, 0, 100}, {40, 0, 0, 10}, {90, 60, 12, 100}})).size());
    }

    @Test
    public void syncedMinutesAreSplitIntoDaysByTheTimezoneInForce() {
        long day = 1432339200L; // 2015-05-23 00:00 UTC: flying from GMT+8 to GMT-7 at 16:00 UTC
        // The first row, dated a day earlier, keeps GMT+8 in force until the second row takes over
        // at 16:00 UTC with GMT-7.
        saveSettings(day - 86400, 8 * 3600, 0);
        saveSettings(day + 16 * 3600, -7 * 3600, 0);
        ArrayList<com.obladex.ble.shine.result.Activity> records = new ArrayList<>();
        // Five-minute blocks of 20 points, so 100 points each, at 07:00, 15:30 and 17:00 UTC of
        // the first day and 08:00 UTC of the next.
        for (long time : new long[] {7 * 3600, 15 * 3600 + 1800, 17 * 3600, 32 * 3600}) {
            records.addAll(minutes(day + time, new int[][] {{5, 120, 20, 100}}));
        }
        DailySessionImporter.importShineSessionsFromSyncResult(ShineActivityImporter.importShineActivity(records),
                new ArrayList<Long>(), new ArrayList<SleepRawData>(), day, "SN");
        List<ActivityDay> days = ActivityDayQueryManager.getInstance().findActivityDay("2015-05-22", "2015-05-25");
        // Each block is judged by the offset in force at its time. 07:00 and 15:30 UTC are 15:00
        // and 23:30 at GMT+8, and 17:00 UTC is 10:00 at GMT-7, all on the first day (300 points);
        // 08:00 UTC next day is 01:00 there (100 points). Both days record the later offset, -7 ×
        // 3600 = -25200.
        assertEquals(2, days.size());
        assertEquals(Arrays.asList("2015-05-23", 300, -25200, "2015-05-24", 100, -25200), Arrays.<Object>asList(
                days.get(0).getDate(), days.get(0).getPoints(), days.get(0).getTimezoneOffset(),
                days.get(1).getDate(), days.get(1).getPoints(), days.get(1).getTimezoneOffset()));
        List<Long> graphed = new ArrayList<>();
        for (GraphItem item : GraphDayQueryManager.getInstance().findGraphDayByDate("2015-05-23").getItems()) {
            if (item.getValue() > 0) {
                graphed.add((item.getTimestamp() - day) / 60L);
            }
        }
        // Graph timestamps stay in UTC: the blocks show as minutes 420, 930 and 1020 after
        // midnight UTC, one nonzero item each, and the next day's block is not in this graph.
        assertEquals(Arrays.asList(420L, 930L, 1020L), graphed);

        // The zone changes before the current-day values are reset, so the today range and day
        // string checked below are expected in GMT-7.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
        PrometheusUtils.resetTheCurrentDayValues();
        long now = System.currentTimeMillis() / 1000;
        assertEquals(-25200, DateUtil.getCurrentTimezoneOffset());
        assertTrue(PrometheusUtils.TODAY.startTime <= now && now <= PrometheusUtils.TODAY.endTime);
        assertEquals(DateUtil.dateFormat(java.util.Calendar.getInstance()), DateUtil.getCurrentDayString());
    }
}
