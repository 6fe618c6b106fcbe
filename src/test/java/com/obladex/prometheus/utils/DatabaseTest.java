/*
 * Exercises the local SQLite database through the shared DatabaseHelper. The tests check the table
 * set against the shipped ORMLite config and upgrade a version-12 file. They also save and read
 * goals, activity and sleep days, weekly and monthly summaries and graph items through the older
 * QueryManager, the newer per-type query managers and the services that write to them. Each test
 * starts from tables reset by resetDatabase on the helper captured with the test instance. The
 * upgrade test swaps the helper's static singleton by reflection and puts the captured helper back
 * in finally, so later tests keep using the same database.
 */
package com.obladex.prometheus.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.table.TableUtils;
import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.models.UserX;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.story.db.ActivityDayQueryManager;
import com.obladex.prometheus.story.db.QueryManagerX;
import com.obladex.prometheus.story.db.SleepDayQueryManager;
import com.obladex.prometheus.story.model.MonthlySummary;
import com.obladex.prometheus.story.model.WeeklySummary;
import com.obladex.prometheus.story.service.HomeDataUploader;
import com.obladex.prometheus.tagging.SleepSessionBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database through DatabaseHelper.getHelper() and the v1 and v2 query managers. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The upgrade test restores exactly this object into the singleton field.
     */
    private final DatabaseHelper helper = DatabaseHelper.getHelper();

    @Before
    public void clearTables() {
        helper.resetDatabase();
    }

    @Test
    public void createsATableForEveryEntityFromTheConfigTheClassesGenerate() throws Exception {
        ByteArrayOutputStream generated = new ByteArrayOutputStream();
        // The config generated in memory from the entity classes must equal the raw ormlite_config
        // resource, so an entity whose fields change without a regenerated resource fails here.
        OrmLiteConfigUtil.writeConfigFile(generated, DatabaseConfigUtils.classes);
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        String shipped = new Scanner(PrometheusApplication.getContext().getResources()
                .openRawResource(R.raw.ormlite_config), "UTF-8").useDelimiter("\\A").next();
        // The "# generated on" line differs on each write, so its first match is removed from both
        // sides before comparing.
        String dateLine = "# generated on .*\n";
        assertEquals(generated.toString("UTF-8").replaceFirst(dateLine, ""), shipped.replaceFirst(dateLine, ""));
        for (Class<?> clazz : DatabaseConfigUtils.classes) {
            // Each class needs a table in sqlite_master under the name DatabaseConfigUtils gives
            // it, and the assertion message is the class name.
            Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                    new String[] {DatabaseConfigUtils.getTableName(clazz)});
            assertTrue(clazz.getName(), cursor.moveToFirst());
            cursor.close();
        }
    }

    @Test
    public void upgradesAVersion12FileAddingTheUserColumnsAndCopyingTheToken() throws Exception {
        // The private static singleton field is cleared below so that the next getHelper() call is
        // expected to build a new helper, which opens the version-12 file.
        Field singleton = DatabaseHelper.class.getDeclaredField("helper");
        singleton.setAccessible(true);
        DatabaseHelper.isTest = true;
        File file = PrometheusApplication.getContext().getDatabasePath("shine_test.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (Class<?> clazz : new Class<?>[] {Profile.class, User.class}) {
            // Table SQL comes from the current Profile and User entities, produced with the
            // running helper's connection source.
            for (String sql : TableUtils.getCreateTableStatements(helper.getConnectionSource(), clazz)) {
                old.execSQL(sql);
            }
        }
        // Only the profile row holds the token; after the upgrade the current user is expected to
        // carry it.
        old.execSQL("INSERT INTO profile (authToken) VALUES ('token-12')");
        // Storing version 12 makes the next open see an older file; the test expects 13
        // afterwards.
        old.setVersion(12);
        old.close();
        singleton.set(null, null);
        try {
            assertEquals("token-12", UserX.getCurrentUser().getAuthToken());
            assertEquals(13, DatabaseHelper.getHelper().getReadableDatabase().getVersion());
        } finally {
            // Closes the upgraded helper and puts the original back, so later tests and their
            // resetDatabase calls use the first helper again.
            DatabaseHelper.getHelper().close();
            singleton.set(null, helper);
            DatabaseHelper.isTest = false;
        }
    }

    @Test
    public void v1GoalIsFoundOrCreatedPerDateAndCarriesTheLastValueForward() {
        QueryManager queryManager = QueryManager.getInstance();
        Profile profile = new Profile();
        profile.setDefaultInfo();
        // Goal level 1 on the saved profile is expected to give a 1500 goal to a date with no goal
        // yet.
        profile.setGoalLevel(1);
        queryManager.save(profile);
        // Calendar months count from 0, so month 5 here is the sixth month; this is 15:00 on its
        // first day.
        Goal first = queryManager.findOrCreateGoal(new GregorianCalendar(2015, 5, 1, 15, 0).getTime());
        assertEquals(1500, first.getGoalValue(), 0);
        first.setGoalValue(900);
        queryManager.save(first);

        // The same date at 08:00 gives the same stored goal, so goals are kept per date, not per
        // time of day.
        assertEquals(first.getLocalId(), queryManager.findOrCreateGoal(new GregorianCalendar(2015, 5, 1, 8, 0).getTime()).getLocalId());
        // A goal's end time still finds that goal, so the end is inclusive.
        assertEquals(first.getLocalId(), queryManager.findGoalByTime(first.getEndTime()).getLocalId());
        // Three days later has no goal yet. The new goal copies the 900 set on the last goal, not
        // the profile's 1500, and starts exactly 3 × 86400 s after the first.
        Goal later = queryManager.findOrCreateGoal(new GregorianCalendar(2015, 5, 4).getTime());
        assertEquals(900, later.getGoalValue(), 0);
        assertEquals(3 * 86400, later.getStartTime() - first.getStartTime());
        // A date before the earliest goal gets null instead of a new goal.
        assertNull(queryManager.findOrCreateGoal(new GregorianCalendar(2015, 4, 20).getTime()));
    }

    @Test
    public void v2DaysAreReplacedWithTheirSessionsAndReadByDate() {
        ActivityDayQueryManager activityDays = ActivityDayQueryManager.getInstance();
        // The same date is saved twice, each time with one session of a different start.
        for (int start : new int[] {1000, 2000}) {
            ActivityDay day = ActivityDay.createEmptyInstance();
            day.setDate("2015-06-01");
            ActivitySession session = ActivitySession.buildEmptyData(start);
            session.setTypeChanges(Collections.singletonList(new int[] {start, 5}));
            day.getSessions().add(session);
            activityDays.batchSaveActivityDayToLocal(Collections.singletonList(day));
        }
        List<ActivityDay> days = activityDays.findActivityDay("2015-05-31", "2015-06-02");
        assertEquals(1, days.size());
        assertEquals(1, days.get(0).getSessions().size());
        // Only the second save's session (start 2000) is left, so a save of an existing date
        // replaces the day and its sessions.
        assertArrayEquals(new int[] {2000, 5}, days.get(0).getSessions().get(0).getTypeChanges().get(0));
        // A date with no saved day reads as null.
        assertNull(activityDays.findActivityDayByDay("2015-06-02"));

        SleepDayQueryManager sleepDays = SleepDayQueryManager.getInstance();
        SleepDay night = SleepDay.createEmptyInstance();
        night.setDate("2015-06-01");
        SleepSession session = new SleepSession();
        session.setServerId("sleep-1");
        // Sleep state changes are long pairs and must come back unchanged after storing.
        session.setSleepStateChanges(Collections.singletonList(new long[] {1000, 3}));
        night.getSessions().add(session);
        sleepDays.batchSaveSleepDayToLocal(Collections.singletonList(night));
        SleepSession read = sleepDays.findSleepDay("2015-06-01", "2015-06-01").get(0).getSessions().get(0);
        assertArrayEquals(new long[] {1000, 3}, read.getSleepStateChanges().get(0));
        // Looking a session up by server id also brings back the day it belongs to.
        assertEquals("2015-06-01", sleepDays.findSleepSessionByServerId("sleep-1").getSleepDay().getDate());
    }

    @Test
    public void v2WeekAndMonthSummariesAreFoundByTheirStartDate() {
        QueryManagerX queryManager = QueryManagerX.getInstance();
        WeeklySummary week = new WeeklySummary();
        week.setWeekStart("2015-06-07");
        queryManager.saveWeeklySummary(Collections.singletonList(week));
        MonthlySummary month = new MonthlySummary();
        month.setMonthStart("2015-06-01");
        queryManager.saveMonthlySummary(Collections.singletonList(month));
        // The week starting on the 7th lies inside the month's range and is found by its start
        // date.
        assertEquals(1, queryManager.searchWeeklySummary("2015-06-01", "2015-06-30").size());
        assertEquals(1, queryManager.monthlySummaryCount("2015-01-01", "2015-12-01"));
        // A range whose two ends are equal still deletes the week starting on that date, so both
        // ends are inclusive.
        queryManager.deleteWeeklySummary("2015-06-07", "2015-06-07");
        assertEquals(0, queryManager.weeklySummaryCount("2015-06-01", "2015-06-30"));
    }

    @Test
    public void sleepOfTwoSyncsOfOneNightAddsUpInTheDay() {
        // A day takes its sleep goal from the stored settings; the defaults are stored here.
        Settings.currentSettings();
        DayRange range = new DayRange();
        range.day = "2015-06-01";
        // Two syncs of the same day, each with one one-hour session, go through the uploader's
        // save.
        for (int sync = 0; sync < 2; sync++) {
            SleepSession session = new SleepSession();
            session.setSleepDuration(3600);
            HomeDataUploader.getDefault().saveSleepDay(Collections.singletonList(SleepSessionBuilder.defaultBuilder()
                    .buildSleepDayRequest(new ArrayList<SleepSession>(Collections.singletonList(session)), 0, range, "SH0AZ00001")));
        }
        // 7200 means the second save added its 3600 to the day. With batchSaveActivityDayToLocal
        // above, a second save replaced the day's session instead.
        assertEquals(7200, SleepDayQueryManager.getInstance().findSleepDayByDate("2015-06-01").getSleepDuration());
    }

    @Test
    public void graphItemsOfLaterSlotsStayWhenNewActivityCoversOnlyAnEarlySlot() throws Exception {
        Goal goal = new Goal();
        // A goal of one 86400 s day; graph items come in 2020 s slots from its start, so 3 × 2020
        // = 6060 s starts the fourth slot.
        goal.setStartTime(1433116800L);
        goal.setEndTime(1433116800L + 86399);
        ActivityService activities = ActivityService.getInstance();
        // A first sync: a minute in the goal's first 2020 s slot and one in its fourth; a later sync: the first slot again.
        for (long[] starts : new long[][] {{0, 3 * 2020}, {60}}) {
            List<Activity> synced = new ArrayList<Activity>();
            for (long start : starts) {
                Activity activity = new Activity();
                activity.setStartTime(goal.getStartTime() + start);
                activity.setEndTime(goal.getStartTime() + start + 59);
                activity.setPoint(20);
                synced.add(activity);
            }
            // Each sync saves its minutes, rebuilds the goal's graph items, then marks the goal's
            // activities as used, in that order.
            activities.batchSaveActivities(synced);
            activities.buildActivityGraphItems(goal);
            activities.updateActivityStatusToUsed(goal.getStartTime(), goal.getEndTime());
        }
        List<GraphItem> items = QueryManager.getInstance().findGraphItems(goal.getStartTime(), goal.getEndTime());
        // Slots 0 to 3 exist, 1 and 2 without data, and there is none past the last slot that had
        // data.
        assertEquals(4, items.size());
        // Slot 0 holds both syncs' minutes: 20 + 20 = 40 points over 2020 s.
        assertEquals(40 / 2020.0, items.get(0).getAverageValue(), 1e-6);
        assertEquals(goal.getStartTime() + 3 * 2020, items.get(3).getTimestamp());
        // Slot 3 keeps its 20 points from the first sync, although the second sync touched only
        // slot 0.
        assertEquals(20 / 2020.0, items.get(3).getAverageValue(), 1e-6);
    }
}
