/*
 * Stores and reads sleep days, their sessions and queued sleep session requests through ORMLite
 * DAOs obtained from the inherited databaseHelper, and callers use the single instance returned by
 * getInstance. Every SleepDay, SleepSession or SleepSessionRequest that is loaded has buildObj
 * called on it before it is returned, except a day newly created by findSleepDayByDay. Every
 * session has buildJson called on it before it is saved. Replacing writes first look up the stored
 * row by date or by server id, delete it, and then save the new one.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obladex.prometheus.model.SleepDay;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.story.model.SleepSessionRequest;
import com.obladex.prometheus.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SleepDayQueryManager extends EvlariaXQueryManager<SleepDay> {
    private static final String TAG = "SleepDayQueryManager";

    private static SleepDayQueryManager sharedInstance;

    private SleepDayQueryManager() {
    }

    /**
     * Creates the single instance lazily while holding the class lock.
     */
    public static SleepDayQueryManager getInstance() {
        synchronized (SleepDayQueryManager.class) {
            if (null == sharedInstance) {
                sharedInstance = new SleepDayQueryManager();
            }
            return sharedInstance;
        }
    }

    /**
     * For each incoming day, deletes any stored day with the same date and saves the new day.
     * Then, for each of its sessions, it deletes any stored session with the same serverId, links
     * the session to the day, serialises it with buildJson and saves it.
     */
    public void batchSaveSleepDayToLocal(List<SleepDay> SleepDayList) {
        for (SleepDay sleepDay : SleepDayList) {
            SleepDay existSleepDay = findSleepDayByDay(sleepDay.getDate(), false);
            if (null != existSleepDay) {
                databaseHelper.delete(existSleepDay);
            }

            databaseHelper.save(sleepDay);
            List<SleepSession> sessions = sleepDay.getSessions();
            for (SleepSession session : sessions) {
                // Matching on serverId means a session received again from the server replaces its
                // stored copy instead of being added a second time.
                SleepSession existSession = findSleepSessionByServerId(session.getServerId());
                if (null != existSession) {
                    databaseHelper.delete(existSession);
                }

                session.setSleepDay(sleepDay);
                session.buildJson();
                databaseHelper.save(session);
            }
        }
    }

    /**
     * Removes every request whose timestamp equals this value exactly.
     */
    public void deleteSleepSessionRequest(long timestamp) {
        Log.d(TAG, "deleteSleepSessionRequest " + timestamp);
        try {
            Dao<SleepSessionRequest, Integer> dao = databaseHelper.getDao(SleepSessionRequest.class);
            DeleteBuilder<SleepSessionRequest, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("timestamp", timestamp);
            deleteBuilder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
        }
    }

    /**
     * Deletes all sessions whose sleep_day_id equals day_id. updateSleepDay runs this before it
     * deletes the day itself.
     */
    public void deleteSleepSessionsByDayId(int day_id) {
        try {
            DeleteBuilder<SleepSession, ?> builder = databaseHelper.getDao(SleepSession.class).deleteBuilder();
            builder.where().eq("sleep_day_id", day_id);
            builder.delete();
        } catch (SQLException sqle) {
            Log.e(getClass().getName(), "SQL DELETE ERROR", sqle);
        }
    }

    /**
     * Loads all days through the inherited queryAllDataWithType and calls buildObj on each. A null
     * or empty result is returned unchanged.
     */
    public List<SleepDay> findAllQueryDays() {
        List<SleepDay> result = queryAllDataWithType(SleepDay.class);
        if (CollectionUtils.isNotEmpty(result)) {
            for (SleepDay sleepDay : result) {
                sleepDay.buildObj();
            }
        }
        return result;
    }

    /**
     * Returns all queued requests, oldest timestamp first, each rebuilt with buildObj, or null on
     * an SQL error.
     */
    public List<SleepSessionRequest> findAllSleepSessionRequests() {
        List<SleepSessionRequest> sessionRequests = null;
        try {
            Dao<SleepSessionRequest, Integer> dao = databaseHelper.getDao(SleepSessionRequest.class);
            QueryBuilder<SleepSessionRequest, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("timestamp", true);
            sessionRequests = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isNotEmpty(sessionRequests)) {
            for (SleepSessionRequest request : sessionRequests) {
                request.buildObj();
            }
        }

        return sessionRequests;
    }

    /**
     * The result starts as an empty list, so if the query throws the caller gets an empty list
     * rather than null. Otherwise it returns the days with formDate <= date <= toDate in ascending
     * order, each after buildObj.
     */
    public List<SleepDay> findSleepDay(String formDate, String toDate) {
        List<SleepDay> query = new ArrayList<SleepDay>();
        try {
            Dao<SleepDay, Integer> dao = databaseHelper.getDao(SleepDay.class);
            QueryBuilder<SleepDay, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().le("date", toDate).and().ge("date", formDate);
            queryBuilder.orderBy("date", true);
            query = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isNotEmpty(query)) {
            for (SleepDay sleepDay : query) {
                sleepDay.buildObj();
            }
        }
        return query;
    }

    /**
     * A lookup that never creates a new day.
     */
    public SleepDay findSleepDayByDate(String day) {
        return findSleepDayByDay(day, false);
    }

    /**
     * Returns the first stored day for the date after calling buildObj. When none is stored and
     * createIfNotExist is set, it saves a new empty day that carries the date and the sleep goal
     * from the current settings; otherwise it returns null. A newly created day is returned
     * without buildObj.
     */
    public SleepDay findSleepDayByDay(String day, boolean createIfNotExist) {
        List<SleepDay> query = null;
        try {
            Dao<SleepDay, Integer> sleepDayDao = databaseHelper.getDao(SleepDay.class);
            QueryBuilder<SleepDay, Integer> queryBuilder = sleepDayDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("date", day);
            query = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(query)) {
            if (createIfNotExist) {
                SleepDay sleepDay = SleepDay.createEmptyInstance();
                sleepDay.setDate(day);
                sleepDay.setGoal(Settings.currentSettings().getSleepGoal());
                databaseHelper.save(sleepDay);
                Log.d(TAG, "create new empty sleep day");
                return sleepDay;
            }
            return null;
        } else {
            SleepDay sleepDay = query.get(0);
            sleepDay.buildObj();
            return sleepDay;
        }
    }

    /**
     * Returns the first session with this serverId after calling buildObj, or null when none is
     * found.
     */
    public SleepSession findSleepSessionByServerId(String serverId) {
        List<SleepSession> sessions = null;
        try {
            Dao<SleepSession, Integer> sessionDao = databaseHelper.getDao(SleepSession.class);
            QueryBuilder<SleepSession, Integer> queryBuilder = sessionDao.queryBuilder();
            Where where = queryBuilder.where();
            where.eq("serverId", serverId);
            sessions = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(sessions)) {
            return null;
        }

        SleepSession session = sessions.get(0);
        session.buildObj();
        return session;
    }

    /**
     * Returns the requests tagged with this date, each rebuilt with buildObj, or null on an SQL
     * error.
     */
    public List<SleepSessionRequest> findSleepSessionRequestsByDate(String date) {
        List<SleepSessionRequest> sleepSessionRequests = null;
        try {
            Dao<SleepSessionRequest, Integer> dao = databaseHelper.getDao(SleepSessionRequest.class);
            QueryBuilder<SleepSessionRequest, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("date", date);
            sleepSessionRequests = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isNotEmpty(sleepSessionRequests)) {
            for (SleepSessionRequest request : sleepSessionRequests) {
                request.buildObj();
            }
        }
        return sleepSessionRequests;
    }

    public void saveSleepDay(SleepDay sleepDay) {
        databaseHelper.save(sleepDay);
    }

    public void saveSleepSessionRequest(SleepSessionRequest sessionRequest) {
        databaseHelper.save(sessionRequest);
    }

    /**
     * Links each session to the given day, serialises it and saves it. Unlike updateSleepDay, it
     * neither looks up nor removes stored sessions.
     */
    public void saveSleepSessions(SleepDay sleepDay, List<SleepSession> sessions) {
        for (SleepSession session : sessions) {
            session.setSleepDay(sleepDay);
            session.buildJson();
            databaseHelper.save(session);
        }
    }

    /**
     * Replaces the stored day for the same date. It deletes that day's sessions by the old id,
     * then the day, then saves the new day followed by each of its sessions linked to it.
     */
    public void updateSleepDay(SleepDay sleepDay) {

        String day = sleepDay.getDate();
        SleepDay existSleepDay = findSleepDayByDay(day, false);
        if (null != existSleepDay) {
            Log.d(TAG, "delete local sleep day " + day);
            deleteSleepSessionsByDayId(existSleepDay.getId());
            databaseHelper.delete(existSleepDay);
        }
        databaseHelper.save(sleepDay);
        List<SleepSession> sessions = sleepDay.getSessions();
        for (SleepSession session : sessions) {
            session.setSleepDay(sleepDay);
            session.buildJson();
            databaseHelper.save(session);
        }
    }

}
