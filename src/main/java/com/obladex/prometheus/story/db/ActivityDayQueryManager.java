/*
 * Keeps the local store of activity days, their sessions and pending session requests in step,
 * through one shared instance built on the generic query manager. An incoming day replaces any
 * stored day with the same date. The old day's session rows are deleted by day id, then the old
 * day itself. The new day is then saved, and each of its sessions is linked back to it, given
 * buildJson and saved. Range reads use inclusive date bounds and call buildObj on the loaded days
 * and requests, and database errors are logged and turned into null, empty or zero results rather
 * than thrown.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obladex.prometheus.model.ActivityDay;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.story.model.ActivitySessionRequest;
import com.obladex.prometheus.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivityDayQueryManager extends EvlariaXQueryManager<ActivityDay> {

    private static final String TAG = "ActivityDayQueryManager";

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance the
     * class hands out.
     */
    private static ActivityDayQueryManager sharedInstance;

    /**
     * Synchronizing on the class makes the null check and the construction one step, so two
     * threads calling this first at once still get the same instance.
     */
    public static ActivityDayQueryManager getInstance() {
        synchronized (ActivityDayQueryManager.class) {
            if (sharedInstance == null) {
                sharedInstance = new ActivityDayQueryManager();
            }

            return sharedInstance;
        }
    }

    private ActivityDayQueryManager() {
        super();
    }

    public void batchSaveActivityDayToLocal(List<ActivityDay> days) {
        // Read once before the loop. When no session requests are stored at all, every incoming
        // day is flagged as updated; if any exist, each day keeps the flag it arrived with.
        List<ActivitySessionRequest> requests = findAllActivitySessionRequests();
        for (ActivityDay activityDay : days) {
            // delete old
            ActivityDay oldActivityDay = findActivityDayByDay(activityDay.getDate());
            if (oldActivityDay != null) {
                Log.d(TAG, "delete local activity day " + oldActivityDay.getDate());
                // Sessions are removed first, by the old day's id, so no session rows are left
                // pointing at a day row that is about to be deleted.
                deleteActivitySessionsByDayId(oldActivityDay.getId());
                databaseHelper.delete(oldActivityDay);
            }

            if (CollectionUtils.isEmpty(requests)) {
                activityDay.setUpdate(true);
            }

            // The day is saved before its sessions so each session can be linked to the stored
            // day; getSessions must not return null here.
            databaseHelper.save(activityDay);
            List<ActivitySession> saveActivitySessions = activityDay.getSessions();
            for (ActivitySession session : saveActivitySessions) {
                session.setActivityDay(activityDay);
                session.buildJson();
                databaseHelper.save(session);
            }
        }
    }

    /**
     * Both bounds are inclusive, so equal start and end count only the rows for that one date, and
     * a start after the end counts 0. A failed query also gives 0, and the long count is narrowed
     * to int.
     */
    public int daysCount(String startDay, String endDay) {
        long count = 0;
        try {
            QueryBuilder<ActivityDay, ?> queryBuilder = databaseHelper.getDao(ActivityDay.class).queryBuilder();
            queryBuilder.where().le("date", endDay).and().ge("date", startDay);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return (int) count;
    }

    /**
     * Removes every request row whose timestamp equals the argument, so duplicates with that
     * timestamp all go; errors are only logged.
     */
    public void deleteActivitySessionRequest(long timestamp) {
        Log.d(TAG, "deleteActivitySessionRequest " + timestamp);
        try {
            DeleteBuilder<ActivitySessionRequest, ?> builder = databaseHelper.getDao(ActivitySessionRequest.class).deleteBuilder();
            builder.where().eq("timestamp", timestamp);
            builder.delete();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
    }

    /**
     * Deletes all sessions whose activity_day_id matches; a day with no sessions deletes nothing
     * and raises no error.
     */
    public void deleteActivitySessionsByDayId(int dayId) {
        DeleteBuilder<ActivitySession, ?> deleteBuilder = null;
        try {
            deleteBuilder = databaseHelper.getDao(ActivitySession.class).deleteBuilder();
            deleteBuilder.where().eq("activity_day_id", dayId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL DELETE ERROR", e);
        }

    }

    /**
     * Starts from an empty list, so a failed query returns an empty list rather than null. Results
     * come in ascending date order, and each one gets buildObj.
     */
    public List<ActivityDay> findActivityDay(String startDay, String endDay) {
        List<ActivityDay> arrayList = new ArrayList<>();
        try {
            QueryBuilder<ActivityDay, ?> queryBuilder = databaseHelper.getDao(ActivityDay.class).queryBuilder();
            queryBuilder.where().le("date", endDay).and().ge("date", startDay);

            queryBuilder.orderBy("date", true);

            arrayList = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(arrayList)) {
            for (ActivityDay day : arrayList) {
                day.buildObj();
            }
        }

        return arrayList;
    }

    public ActivityDay findActivityDayByDay(String day) {
        return findActivityDayByDay(day, false);
    }

    /**
     * With create false, a missing date yields null. With create true, an empty day is made for
     * that date with the goal from the current settings, saved and returned without buildObj. If
     * several rows share the date, only the first returned is used.
     */
    public ActivityDay findActivityDayByDay(String day, boolean create) {
        List<ActivityDay> arrayList = null;
        try {
            QueryBuilder<ActivityDay, ?> queryBuilder = databaseHelper.getDao(ActivityDay.class).queryBuilder();
            queryBuilder.where().eq("date", day);

            arrayList = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(arrayList)) {
            if (create) {
                ActivityDay activityDay = ActivityDay.createEmptyInstance();
                activityDay.setDate(day);
                activityDay.setGoal(Settings.currentSettings().getActivityGoal());
                databaseHelper.save(activityDay);

                Log.d(TAG, "create new empty activity day");

                return activityDay;
            } else {
                return null;
            }

        }

        ActivityDay activityDay = arrayList.get(0);
        activityDay.buildObj();

        return activityDay;
    }

    /**
     * Unlike findActivityDay, this returns null when the query throws.
     */
    public List<ActivitySessionRequest> findActivitySessionRequestsByDate(String date) {
        List<ActivitySessionRequest> responses = null;
        try {
            QueryBuilder<ActivitySessionRequest, ?> queryBuilder = databaseHelper.getDao(ActivitySessionRequest.class).queryBuilder();
            queryBuilder.where().eq("date", date);

            responses = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(responses)) {
            for (ActivitySessionRequest response : responses) {
                response.buildObj();
            }
        }

        return responses;
    }

    /**
     * Ordered by timestamp ascending, so the oldest request comes first; null when the query
     * fails.
     */
    public List<ActivitySessionRequest> findAllActivitySessionRequests() {
        List<ActivitySessionRequest> responses = null;
        try {
            QueryBuilder<ActivitySessionRequest, ?> queryBuilder = databaseHelper.getDao(ActivitySessionRequest.class).queryBuilder();
            queryBuilder.orderBy("timestamp", true);

            responses = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(responses)) {
            for (ActivitySessionRequest response : responses) {
                response.buildObj();
            }
        }

        return responses;
    }

    /**
     * May return null, since queryAllDataWithType returns null on a database error.
     */
    public List<ActivityDay> findAllQueryDays() {
        List<ActivityDay> days = queryAllDataWithType(ActivityDay.class);

        if (CollectionUtils.isNotEmpty(days)) {
            for (ActivityDay day : days) {
                day.buildObj();
            }
        }
        return days;
    }

    /**
     * Returns days inside the inclusive range whose isUpdate flag is false, without calling
     * buildObj on them; null on error.
     */
    public List<ActivityDay> findNotUpdateActivityDay(String startDate, String endDate) {
        Log.d(TAG, "find not update activity date " + startDate + " " + endDate);

        List<ActivityDay> results = null;

        try {
            QueryBuilder<ActivityDay, ?> queryBuilder = databaseHelper.getDao(ActivityDay.class).queryBuilder();
            queryBuilder.where().ge("date", startDate).and().le("date", endDate).and().eq("isUpdate", false);

            results = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return results;
    }

    /**
     * Matches startTime exactly and takes the first row found; null when none matches or the query
     * fails.
     */
    public ActivitySession queryActivitySession(long originStartTime) {
        ActivitySession session = null;
        try {
            QueryBuilder<ActivitySession, ?> queryBuilder = databaseHelper.getDao(ActivitySession.class).queryBuilder();
            queryBuilder.where().eq("startTime", originStartTime);

            session = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return session;
    }

    /**
     * Rows are ordered by startTime ascending, so this is the later row closest in time.
     */
    public ActivitySession queryNextActivitySession(long startTime) {
        ActivitySession session = null;
        try {
            QueryBuilder<ActivitySession, ?> queryBuilder = databaseHelper.getDao(ActivitySession.class).queryBuilder();
            // Strictly greater, so a session starting exactly at startTime is never returned as
            // its own next session.
            queryBuilder.where().gt("startTime", startTime);
            queryBuilder.orderBy("startTime", true);

            session = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return session;
    }

    /**
     * Rows are ordered by startTime descending, so this is the earlier row closest in time.
     */
    public ActivitySession queryPreviousActivitySession(long startTime) {
        ActivitySession session = null;
        try {
            QueryBuilder<ActivitySession, ?> queryBuilder = databaseHelper.getDao(ActivitySession.class).queryBuilder();
            // Strictly less, so the session starting exactly at startTime is skipped.
            queryBuilder.where().lt("startTime", startTime);
            queryBuilder.orderBy("startTime", false);

            session = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return session;
    }

    public void saveActivityDay(ActivityDay day) {
        databaseHelper.save(day);
    }

    public void saveActivitySessionRequest(ActivitySessionRequest request) {
        databaseHelper.save(request);
    }

    /**
     * Links each session to the given day and runs buildJson before saving it; the day itself is
     * not saved here.
     */
    public void saveActivitySessions(ActivityDay day, List<ActivitySession> sessions) {
        for (ActivitySession session : sessions) {
            session.setActivityDay(day);
            session.buildJson();
            databaseHelper.save(session);
        }
    }

    /**
     * Replaces the stored day for the same date while keeping its isUpdate flag. If the stored day
     * had true, the replacement is saved with true. When no day is stored for that date, the
     * replacement is saved with false, whatever flag it carried.
     */
    public void updateActivityDay(ActivityDay day) {
        String date = day.getDate();

        boolean isUpdateValue = false;
        // delete old
        ActivityDay oldDay = findActivityDayByDay(date);
        if (oldDay != null) {
            isUpdateValue = oldDay.isUpdate();

            Log.d(TAG, "delete local activity day " + date);
            deleteActivitySessionsByDayId(oldDay.getId());
            databaseHelper.delete(oldDay);
        }

        day.setUpdate(isUpdateValue);

        databaseHelper.save(day);
        List<ActivitySession> saveActivitySessions = day.getSessions();
        for (ActivitySession session : saveActivitySessions) {
            session.setActivityDay(day);
            session.buildJson();
            databaseHelper.save(session);
        }
    }
}
