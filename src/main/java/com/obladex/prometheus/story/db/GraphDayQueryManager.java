/*
 * Stores graph days and graph session requests locally through one shared instance on top of the
 * generic query manager. Saving a day first deletes any stored day with the same date. Days are
 * given buildJson before each save and buildObj after each load. Requests are read oldest first
 * and deleted by exact timestamp. Range reads use inclusive date bounds in ascending order, and
 * database errors are logged and give null, an empty list or zero.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obladex.prometheus.model.GraphDay;
import com.obladex.prometheus.story.model.GraphSessionRequest;
import com.obladex.prometheus.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GraphDayQueryManager extends EvlariaXQueryManager<GraphDay> {
    private static final String TAG = "GraphDayQueryManager";

    private static GraphDayQueryManager sharedInstance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static GraphDayQueryManager getInstance() {
        synchronized (GraphDayQueryManager.class) {
            if (sharedInstance == null) {
                sharedInstance = new GraphDayQueryManager();
            }

            return sharedInstance;
        }
    }

    private GraphDayQueryManager() {
        super();
    }

    /**
     * graphDays must be non-null, since its size is logged before the loop. Each day replaces any
     * stored day for the same date: the old row is deleted first, then the new day gets buildJson
     * and is saved.
     */
    public void batchSaveGraphDayToLocal(List<GraphDay> graphDays) {
        Log.d(TAG, "batchSaveGraphDayToLocal graph day size " + graphDays.size());
        for (GraphDay day : graphDays) {
            // delete old
            Log.d(TAG, "graph date " + day.getDate());
            GraphDay old = findGraphDayByDate(day.getDate());
            if (old != null) {
                Log.d(TAG, "delete exist graph day " + old.getDate());
                databaseHelper.delete(old);
            }

            day.buildJson();
            databaseHelper.save(day);
        }
    }

    /**
     * Inclusive on both ends, so equal start and end count only that date's rows. A start after
     * the end, or a failed query, gives 0.
     */
    public int daysCount(String startDay, String endDay) {
        long count = 0;
        try {
            QueryBuilder<GraphDay, ?> queryBuilder = databaseHelper.getDao(GraphDay.class).queryBuilder();
            queryBuilder.where().le("date", endDay).and().ge("date", startDay);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return (int) count;
    }

    /**
     * Deletes every request row with exactly this timestamp, duplicates included; errors are only
     * logged.
     */
    public void deleteGraphSessionRequest(long timestamp) {
        Log.d(TAG, "deleteGraphSessionRequest " + timestamp);
        try {
            DeleteBuilder<GraphSessionRequest, ?> builder = databaseHelper.getDao(GraphSessionRequest.class).deleteBuilder();
            builder.where().eq("timestamp", timestamp);
            builder.delete();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
    }

    /**
     * Ascending timestamp order puts the oldest request first; each gets buildObj, and the result
     * is null if the query throws.
     */
    public List<GraphSessionRequest> findAllGraphSessionRequests() {
        List<GraphSessionRequest> responses = null;
        try {
            QueryBuilder<GraphSessionRequest, ?> queryBuilder = databaseHelper.getDao(GraphSessionRequest.class).queryBuilder();
            queryBuilder.orderBy("timestamp", true);

            responses = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(responses)) {
            for (GraphSessionRequest response : responses) {
                response.buildObj();
            }
        }

        return responses;
    }

    /**
     * Null when the base query fails; otherwise every stored day, each with buildObj applied.
     */
    public List<GraphDay> findAllQueryDays() {
        List<GraphDay> days = queryAllDataWithType(GraphDay.class);

        if (CollectionUtils.isNotEmpty(days)) {
            for (GraphDay day : days) {
                day.buildObj();
            }
        }
        return days;
    }

    /**
     * The initial empty list survives a failed query, so callers never get null from this method.
     */
    public List<GraphDay> findGraphDay(String startDay, String endDay) {
        List<GraphDay> arrayList = new ArrayList<GraphDay>();
        try {
            QueryBuilder<GraphDay, ?> queryBuilder = databaseHelper.getDao(GraphDay.class).queryBuilder();
            queryBuilder.where().le("date", endDay).and().ge("date", startDay);
            queryBuilder.orderBy("date", true);

            arrayList = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(arrayList)) {
            for (GraphDay day : arrayList) {
                day.buildObj();
            }
        }

        return arrayList;
    }

    /**
     * Returns null when no row has that date or the query fails; if several rows match, only the
     * first is used.
     */
    public GraphDay findGraphDayByDate(String date) {
        List<GraphDay> result = null;

        try {
            QueryBuilder<GraphDay, ?> queryBuilder = databaseHelper.getDao(GraphDay.class).queryBuilder();
            queryBuilder.where().eq("date", date);
            result = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        GraphDay day = result.get(0);
        day.buildObj();
        return day;
    }

    /**
     * buildJson runs before the save, the same order the batch path uses.
     */
    public void saveGraphDay(GraphDay graphDay) {
        graphDay.buildJson();
        databaseHelper.save(graphDay);
    }

    public void saveGraphSessionRequest(GraphSessionRequest request) {
        databaseHelper.save(request);
    }
}
