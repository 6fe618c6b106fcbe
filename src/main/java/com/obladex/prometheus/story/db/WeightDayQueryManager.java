/*
 * Reads weight days through ORMLite using the inherited databaseHelper and calls buildObj on each
 * loaded WeightDay before returning it. Callers reach it through the single instance from
 * getInstance, which is created lazily under the class lock.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obladex.prometheus.model.WeightDay;
import com.obladex.prometheus.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WeightDayQueryManager extends EvlariaXQueryManager<WeightDay> {

    private static WeightDayQueryManager sharedInstance;

    private WeightDayQueryManager() {
    }

    public static WeightDayQueryManager getInstance() {
        synchronized (WeightDayQueryManager.class) {
            if (null == sharedInstance) {
                sharedInstance = new WeightDayQueryManager();
            }
            return sharedInstance;
        }
    }

    /**
     * Loads every stored day through the inherited queryAllDataWithType and rebuilds each one with
     * buildObj.
     */
    public List<WeightDay> findAllQueryDays() {
        List<WeightDay> result = queryAllDataWithType(WeightDay.class);
        for (WeightDay weightDay : result) {
            weightDay.buildObj();
        }

        return result;
    }

    /**
     * The result starts as an empty list, so a failed query returns an empty list rather than
     * null. Otherwise it returns the days with formDate <= date <= toDate in ascending order, each
     * after buildObj.
     */
    public List<WeightDay> findWeightDay(String formDate, String toDate) {
        List<WeightDay> query = new ArrayList<WeightDay>();
        try {
            Dao<WeightDay, Integer> dao = databaseHelper.getDao(WeightDay.class);
            QueryBuilder<WeightDay, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().le("date", toDate).and().ge("date", formDate);
            queryBuilder.orderBy("date", true);
            query = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (CollectionUtils.isNotEmpty(query)) {
            for (WeightDay weightDay : query) {
                weightDay.buildObj();
            }
        }
        return query;
    }

}
