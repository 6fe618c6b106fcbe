/*
 * Stores, looks up and deletes daily, weekly and monthly summaries, timeline days with their
 * sessions, settings snapshots and failed post requests through ORMLite DAOs taken from one shared
 * DatabaseHelper. Callers get the single instance from getInstance, which also binds the helper
 * that every other method uses. Most methods catch SQLException, log or print it, and return null,
 * 0 or nothing, so a null list from a lookup can mean the query failed rather than that the table
 * was empty. Writes that replace a record, such as saveTimelineDayToLocal and updateDailySummary,
 * first delete the stored rows for the same date and then save the new object.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obladex.prometheus.model.TimelineDay;
import com.obladex.prometheus.model.TimelineSession;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.story.model.DailySummary;
import com.obladex.prometheus.story.model.FailedPostRequest;
import com.obladex.prometheus.story.model.MonthlySummary;
import com.obladex.prometheus.story.model.Requestable;
import com.obladex.prometheus.story.model.WeeklySummary;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class QueryManagerX {
    private final static String TAG = "QueryManagerX";

    /**
     * Created lazily in getInstance under the class lock, and never reset afterwards.
     */
    private static QueryManagerX instance;

    /**
     * Set once in getInstance, straight after construction and inside the same synchronized block.
     */
    private DatabaseHelper databaseHelper;

    private QueryManagerX() {
    }

    /**
     * Construction and binding of the helper both happen while the class lock is held, and every
     * read of the instance also goes through this lock. No caller can therefore receive an
     * instance whose helper is still unset.
     */
    public static QueryManagerX getInstance() {
        synchronized (QueryManagerX.class) {
            if (null == instance) {
                instance = new QueryManagerX();
                instance.databaseHelper = DatabaseHelper.getHelper();
            }
            return instance;
        }
    }

    /**
     * Marks each item as updated before inserting it, so these rows are not picked up later by
     * searchOldestUnUpdateDailySummary. It uses create rather than save. SQL errors are logged and
     * any other failure is printed, and in neither case is an exception passed on to the caller.
     */
    public void batchSaveDailySummary(final List<DailySummary> dailySummaryItems) {
        try {
            final Dao<DailySummary, Integer> dailySummaryDao = databaseHelper.getDao(DailySummary.class);
            // The loop runs as one DAO batch. An exception from any create leaves the loop and is
            // caught below, so the items after the failing one are not inserted.
            dailySummaryDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (DailySummary ds : dailySummaryItems) {
                        ds.setUpdate(true);
                        dailySummaryDao.create(ds);
                    }
                    return null;
                }
            });
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The DeleteBuilder has no where clause, so this empties the whole table for the given type.
     */
    public void deleleAllDataWithType(Class<? extends Requestable> type) {
        try {
            Dao<? extends Requestable, ?> dao = databaseHelper.getDao(type);
            DeleteBuilder deleteBuilder = dao.deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        }
    }

    /**
     * Removes rows whose date lies between from and to inclusive, compared as strings. Passing the
     * same value twice removes a single day, which is how updateDailySummary uses it.
     */
    public void deleteDailySummary(String from, String to) {
        try {
            DeleteBuilder<DailySummary, ?> deleteBuilder = databaseHelper.getDao(DailySummary.class).deleteBuilder();
            deleteBuilder.where().ge("date", from).and().le("date", to);
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        }
    }

    /**
     * Removes every stored failed request with this callId, whatever its type.
     */
    public void deleteFailedPostRequest(String callId) {
        try {
            DeleteBuilder<FailedPostRequest, ?> deleteBuilder = databaseHelper.getDao(FailedPostRequest.class).deleteBuilder();
            deleteBuilder.where().eq("callId", callId);
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        }
    }


    /**
     * Uses the same inclusive string range as deleteWeeklySummary, but on the monthStart column.
     */
    public void deleteMonthlySummary(String fromSummaryTime, String toSummaryTime) {
        try {
            DeleteBuilder<MonthlySummary, ?> deleteBuilder = databaseHelper.getDao(MonthlySummary.class).deleteBuilder();
            deleteBuilder.where().ge("monthStart", fromSummaryTime).and().le("monthStart", toSummaryTime);
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        }
    }

    /**
     * Removes settings rows whose timestamp is at or after the given value. Errors are only
     * printed.
     */
    public void deleteSettingsFrom(int timestamp) {
        try {
            DeleteBuilder<Settings, ?> deleteBuilder = databaseHelper.getDao(Settings.class).deleteBuilder();
            deleteBuilder.where().ge("timestamp", timestamp);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every session linked to one timeline day by its id. saveTimelineDayToLocal calls
     * this before it deletes the day itself.
     */
    public void deleteTimelineDaySession(int timelineDayId) {
        try {
            DeleteBuilder<TimelineSession, ?> deleteBuilder = databaseHelper.getDao(TimelineSession.class).deleteBuilder();
            deleteBuilder.where().eq("timeline_day_id", timelineDayId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteWeeklySummary(String fromSummaryTime, String toSummaryTime) {
        try {
            DeleteBuilder<WeeklySummary, ?> deleteBuilder = databaseHelper.getDao(WeeklySummary.class).deleteBuilder();
            deleteBuilder.where().ge("weekStart", fromSummaryTime).and().le("weekStart", toSummaryTime);
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        }
    }


    /**
     * Looks up at most one summary for the exact date. When none is found it returns null, or,
     * with createIfNotExist set, saves and returns a new summary that holds only the date.
     */
    public DailySummary findDailySummaryByDate(String date, boolean createIfNotExist) {
        Log.d(TAG, "findDailySummaryByDate " + date);

        List<DailySummary> dailySummaries = null;
        try {
            Dao<DailySummary, Integer> dailySummaryDao = databaseHelper.getDao(DailySummary.class);
            QueryBuilder<DailySummary, Integer> queryBuilder = dailySummaryDao.queryBuilder();
            queryBuilder.where().eq("date", date);
            queryBuilder.limit(1);
            dailySummaries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(dailySummaries)) {
            if (createIfNotExist) {
                DailySummary dailySummary = new DailySummary();
                dailySummary.setDate(date);
                save(dailySummary);
                return dailySummary;
            } else {
                return null;
            }
        } else {
            return dailySummaries.get(0);
        }
    }

    /**
     * Returns the first timeline day with this date, or null when none exists or the query throws.
     * Unlike the range overload, it does not call buildObj.
     */
    public TimelineDay findTimelineDay(String day) {
        try {
            Dao<TimelineDay, Integer> dao = databaseHelper.getDao(TimelineDay.class);
            QueryBuilder builder = dao.queryBuilder();
            Where where = builder.where();
            where.eq("date", day);
            return (TimelineDay) builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the days with formDate <= date <= toDate in ascending date order, calling buildObj
     * on each. If the query throws, it returns null rather than an empty list.
     */
    public List<TimelineDay> findTimelineDay(String formDate, String toDate) {
        List<TimelineDay> query = null;
        try {
            Dao<TimelineDay, Integer> dao = databaseHelper.getDao(TimelineDay.class);
            QueryBuilder<TimelineDay, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().le("date", toDate).and().ge("date", formDate);
            queryBuilder.orderBy("date", true);
            query = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isNotEmpty(query)) {
            for (TimelineDay timelineDay : query) {
                timelineDay.buildObj();
            }
        }
        return query;
    }

    /**
     * Returns the sessions of one day that have the given type, oldest timestamp first, or null on
     * an SQL error.
     */
    public List<TimelineSession> findTimelineSessionsWithType(int timelineDayId, int type) {
        try {
            Dao<TimelineSession, Integer> dao = databaseHelper.getDao(TimelineSession.class);
            QueryBuilder builder = dao.queryBuilder();
            Where where = builder.where();
            where.eq("timeline_day_id", timelineDayId).and().eq("type", type);
            builder.orderBy("timestamp", true);
            return builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sorts by timestamp descending and takes the first row, which is the settings row with the
     * largest timestamp. It returns null when the table is empty or the query fails.
     */
    public Settings getLastSettings() {
        try {
            Dao<Settings, Integer> settingsDao = databaseHelper.getDao(Settings.class);
            QueryBuilder<Settings, Integer> queryBuilder = settingsDao.queryBuilder();
            queryBuilder.orderBy("timestamp", false);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole table and returns its first row cast to the caller's type T, logging a
     * warning when more than one row exists. The cast is unchecked, so if T does not match type
     * the ClassCastException appears at the caller's assignment. For example, two stored rows give
     * a warning with count 2, and the first row is returned.
     */
    public <T extends Requestable> T getSingleInstance(Class<? extends Requestable> type) {
        List<? extends Requestable> allocations = null;
        try {
            Dao<? extends Requestable, ?> dao = databaseHelper.getDao(type);
            allocations = dao.queryForAll();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "Query database error!", e);
            return null;
        }
        // A null result is treated like an empty table, so count is 0 and the method returns null.
        int count = allocations != null ? allocations.size() : 0;
        if (count > 1) {
            Log.w(getClass().getName(), String.format("MORE THAN ONE ITEM ARE FOUND %s: %d", type.toString(), count));
        }
        return count == 0 ? null : (T)allocations.get(0);
    }

    /**
     * Counts rows whose monthStart lies in the inclusive range and narrows the long count to int.
     * It also returns 0 on an SQL error, so a failure looks the same as an empty range.
     */
    public int monthlySummaryCount(String fromSummaryTime, String toSummaryTime) {
        try {
            Dao<MonthlySummary, Integer> dao = databaseHelper.getDao(MonthlySummary.class);
            QueryBuilder<MonthlySummary, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().le("monthStart", toSummaryTime).and().ge("monthStart", fromSummaryTime);
            return (int) queryBuilder.countOf();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
            return 0;
        }
    }

    /**
     * Runs an unfiltered query on the given table and returns null on an SQL error.
     */
    public List<? extends Requestable> queryAllDataWithType(Class<? extends Requestable> type) {
        List<? extends Requestable> allocations = null;
        try {
            Dao<? extends Requestable, ?> dao = databaseHelper.getDao(type);
            allocations = dao.queryBuilder().query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return allocations;
    }

    /**
     * Returns the latest settings at or before timestamp: it filters with le, sorts descending and
     * takes the first row. For example, rows at 100, 200 and 300 with timestamp 250 give the row
     * at 200.
     */
    public Settings querySettingsBefore(long timestamp) {
        try {
            Dao<Settings, Integer> settingsDao = databaseHelper.getDao(Settings.class);
            QueryBuilder<Settings, Integer> queryBuilder = settingsDao.queryBuilder();
            queryBuilder.where().le("timestamp", timestamp);
            queryBuilder.orderBy("timestamp", false);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return null;
    }

    /**
     * Returns the settings rows strictly after timestamp, oldest first, or null on an SQL error.
     * Together with querySettingsBefore this splits the history at one instant, and a row exactly
     * at that instant falls on the before side.
     */
    public List<Settings> querySettingsChangesAfter(long timestamp) {
        try {
            Dao<Settings, Integer> settingsDao = databaseHelper.getDao(Settings.class);
            QueryBuilder<Settings, Integer> queryBuilder = settingsDao.queryBuilder();
            queryBuilder.where().gt("timestamp", timestamp);
            queryBuilder.orderBy("timestamp", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return null;
    }

    /**
     * Every single-object write in this class goes through the helper's save.
     */
    public void save(Object object) {
        databaseHelper.save(object);
    }

    /**
     * Saves the request unless a row with the same callId and type is already stored, so each call
     * and type pair is kept once. A null argument is ignored.
     */
    public void saveFailedPostRequestIfNotExist(FailedPostRequest failedPostRequest) {
        if (null == failedPostRequest) {
            return;
        }
        List<FailedPostRequest> failedPostRequests = null;
        try {
            Dao<FailedPostRequest, Integer> dao = databaseHelper.getDao(FailedPostRequest.class);
            QueryBuilder<FailedPostRequest, Integer> queryBuilder = dao.queryBuilder();
            Where<FailedPostRequest, Integer> where = queryBuilder.where();
            where.eq("callId", failedPostRequest.getCallId()).and().eq("type", failedPostRequest.getType());
            failedPostRequests = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(failedPostRequests)) {
            save(failedPostRequest);
        }
    }


    /**
     * Saves the items one at a time through save, not as a batch. A null list throws
     * NullPointerException.
     */
    public void saveMonthlySummary(List<MonthlySummary> monthlySummaryItems) {
        for (MonthlySummary monthlySummary : monthlySummaryItems) {
            save(monthlySummary);
        }
    }

    /**
     * Replaces any stored day that has the same date. It deletes the old day's sessions by the old
     * id, then the old day, then saves the new day before its sessions, so each session is linked
     * to a day that has already been saved.
     */
    public void saveTimelineDayToLocal(TimelineDay timelineDay) {
        TimelineDay existTimelineDay = findTimelineDay(timelineDay.getDate());
        if (null != existTimelineDay) {
            // The sessions are removed before the day, so none are left pointing at the deleted
            // day's id.
            deleteTimelineDaySession(existTimelineDay.getId());
            databaseHelper.delete(existTimelineDay);
        }
        databaseHelper.save(timelineDay);
        List<TimelineSession> sessions = timelineDay.getSessions();
        for (TimelineSession session : sessions) {
            session.setTimelineDay(timelineDay);
            databaseHelper.save(session);
        }
    }

    public void saveWeeklySummary(List<WeeklySummary> weeklySummaryItems) {
        for (WeeklySummary weeklySummary : weeklySummaryItems) {
            save(weeklySummary);
        }
    }

    /**
     * Returns every queued failed request, or null on an SQL error.
     */
    public List<FailedPostRequest> searchAllFailedPostRequests() {
        try {
            return databaseHelper.getDao(FailedPostRequest.class).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the summaries with date between from and to inclusive, compared as strings and not
     * sorted, or null on an SQL error.
     */
    public List<DailySummary> searchDailySummary(String from, String to) {
        Log.d(TAG, "search daily summary " + from + " " + to);
        List<DailySummary> dailySummaries = null;
        try {
            Dao<DailySummary, Integer> dailySummaryDao = databaseHelper.getDao(DailySummary.class);
            QueryBuilder<DailySummary, Integer> queryBuilder = dailySummaryDao.queryBuilder();
            queryBuilder.where().ge("date", from).and().le("date", to);
            dailySummaries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return dailySummaries;
    }

    public List<MonthlySummary> searchMonthlySummary(String fromSummaryTime, String toSummaryTime) {
        List<MonthlySummary> summaries = null;
        try {
            Dao<MonthlySummary, Integer> dao = databaseHelper.getDao(MonthlySummary.class);
            QueryBuilder<MonthlySummary, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().ge("monthStart", fromSummaryTime).and().le("monthStart", toSummaryTime);
            summaries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return summaries;
    }

    /**
     * Loads every summary whose isUpdate column is false, sorted by date ascending, and returns
     * the first one, which is the earliest date still waiting. It returns null when none remain.
     */
    public DailySummary searchOldestUnUpdateDailySummary() {
        Log.d(TAG, "search not updated daily summary ");
        List<DailySummary> dailySummaries = null;
        try {
            Dao<DailySummary, Integer> dailySummaryDao = databaseHelper.getDao(DailySummary.class);
            QueryBuilder<DailySummary, Integer> queryBuilder = dailySummaryDao.queryBuilder();
            queryBuilder.where().eq("isUpdate", false);
            queryBuilder.orderBy("date", true);
            dailySummaries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isNotEmpty(dailySummaries)) {
            DailySummary dailySummary = dailySummaries.get(0);
            Log.d(TAG, "Got the oldest not update daily summary: " + dailySummary.getDate());
            return dailySummary;
        } else {
            return null;
        }
    }

    public List<WeeklySummary> searchWeeklySummary(String fromSummaryTime, String toSummaryTime) {
        List<WeeklySummary> summaries = null;
        try {
            Dao<WeeklySummary, Integer> dao = databaseHelper.getDao(WeeklySummary.class);
            QueryBuilder<WeeklySummary, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().ge("weekStart", fromSummaryTime).and().le("weekStart", toSummaryTime);
            summaries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return summaries;
    }

    /**
     * Replaces the stored summary for this date: it deletes every row with that exact date, marks
     * the object as updated and saves it.
     */
    public void updateDailySummary(DailySummary dailySummary) {
        deleteDailySummary(dailySummary.getDate(), dailySummary.getDate());
        dailySummary.setUpdate(true);
        databaseHelper.save(dailySummary);
    }

    /**
     * Weekly counterpart of monthlySummaryCount, using the weekStart column; it also returns 0 on
     * an SQL error.
     */
    public int weeklySummaryCount(String fromSummaryTime, String toSummaryTime) {
        try {
            Dao<WeeklySummary, Integer> dao = databaseHelper.getDao(WeeklySummary.class);
            QueryBuilder<WeeklySummary, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().le("weekStart", toSummaryTime).and().ge("weekStart", fromSummaryTime);
            return (int) queryBuilder.countOf();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
            return 0;
        }
    }

}
