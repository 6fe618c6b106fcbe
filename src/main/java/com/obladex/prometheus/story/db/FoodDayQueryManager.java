/*
 * Stores food days and food session requests locally through one shared instance on top of the
 * generic query manager. Each incoming day replaces any stored day with the same date. Days are
 * given buildJson before being saved and buildObj after being loaded. Range reads use inclusive
 * date bounds in ascending order, and database errors are logged and give null, an empty list or
 * zero.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obladex.prometheus.story.model.FoodDay;
import com.obladex.prometheus.story.model.FoodSessionRequest;
import com.obladex.prometheus.story.model.GraphSessionRequest;
import com.obladex.prometheus.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FoodDayQueryManager extends EvlariaXQueryManager<FoodDay> {
    private static final String TAG = "FoodDayQueryManager";

    private static FoodDayQueryManager sharedInstance;

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static FoodDayQueryManager getInstance() {
        synchronized (FoodDayQueryManager.class) {
            if (sharedInstance == null) {
                sharedInstance = new FoodDayQueryManager();
            }

            return sharedInstance;
        }
    }

    private FoodDayQueryManager() {
        super();
    }

    /**
     * A null or empty list saves nothing. For each day, an existing row with the same date is
     * deleted before the new one is saved, so saving a date again replaces it rather than adding a
     * second row.
     */
    public void batchSaveFoodDayToLocal(List<FoodDay> foodDays) {

        if (CollectionUtils.isNotEmpty(foodDays)) {
            for (FoodDay day : foodDays) {
                // delete old
                Log.d(TAG, "food date " + day.getDate());
                FoodDay old = findFoodDayByDate(day.getDate());
                if (old != null) {
                    Log.d(TAG, "delete exist food day " + old.getDate());
                    databaseHelper.delete(old);
                }

                day.buildJson();
                databaseHelper.save(day);
            }
        }
    }

    /**
     * Inclusive on both ends: equal start and end count only the rows for that one date. A start
     * after the end gives 0, as does a failed query.
     */
    public int daysCount(String startDay, String endDay) {
        long count = 0;
        try {
            QueryBuilder<FoodDay, ?> queryBuilder = databaseHelper.getDao(FoodDay.class).queryBuilder();
            queryBuilder.where().le("date", endDay).and().ge("date", startDay);
            count = queryBuilder.countOf();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return (int) count;
    }

    /**
     * Returns food session requests with the oldest timestamp first, each given buildObj; null if
     * the query throws.
     */
    public List<FoodSessionRequest> findAllGraphSessionRequests() {
        List<FoodSessionRequest> responses = null;
        try {
            QueryBuilder<FoodSessionRequest, ?> queryBuilder = databaseHelper.getDao(FoodSessionRequest.class).queryBuilder();
            queryBuilder.orderBy("timestamp", true);

            responses = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(responses)) {
            for (FoodSessionRequest response : responses) {
                response.buildObj();
            }
        }

        return responses;
    }

    /**
     * Null when the base query fails; otherwise every stored day, each with buildObj applied.
     */
    public List<FoodDay> findAllQueryDays() {
        List<FoodDay> days = queryAllDataWithType(FoodDay.class);

        if (CollectionUtils.isNotEmpty(days)) {
            for (FoodDay day : days) {
                day.buildObj();
            }
        }
        return days;
    }

    /**
     * A failed query leaves the initial empty list in place, so callers get an empty list, not
     * null.
     */
    public List<FoodDay> findFoodDay(String startDay, String endDay) {
        List<FoodDay> arrayList = new ArrayList<FoodDay>();
        try {
            QueryBuilder<FoodDay, ?> queryBuilder = databaseHelper.getDao(FoodDay.class).queryBuilder();
            queryBuilder.where().le("date", endDay).and().ge("date", startDay);
            queryBuilder.orderBy("date", true);

            arrayList = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        if (CollectionUtils.isNotEmpty(arrayList)) {
            for (FoodDay day : arrayList) {
                day.buildObj();
            }
        }

        return arrayList;
    }

    /**
     * Returns null when no row has that date or the query fails; if several rows match, the first
     * is used.
     */
    public FoodDay findFoodDayByDate(String date) {
        List<FoodDay> result = null;

        try {
            QueryBuilder<FoodDay, ?> queryBuilder = databaseHelper.getDao(FoodDay.class).queryBuilder();
            queryBuilder.where().eq("date", date);
            result = queryBuilder.query();

        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        FoodDay day = result.get(0);
        day.buildObj();
        return day;
    }

    /**
     * buildJson runs before the save, the same order the batch path uses.
     */
    public void saveFoodDay(FoodDay foodDay) {
        foodDay.buildJson();
        databaseHelper.save(foodDay);
    }

    public void saveGraphSessionRequest(FoodSessionRequest request) {
        databaseHelper.save(request);
    }
}
