/*
 * Supplies the shared persistence helpers that each day-specific query manager extends, all
 * working through one DatabaseHelper fetched when the manager is constructed. Each method takes
 * the entity class, so the matching DAO is looked up per call. Failures are logged and reported as
 * null, false or no change rather than thrown.
 */
package com.obladex.prometheus.story.db;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.obladex.prometheus.story.model.Requestable;
import com.obladex.prometheus.utils.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class EvlariaXQueryManager <T extends Requestable> {

    protected DatabaseHelper databaseHelper;

    public EvlariaXQueryManager() {
        databaseHelper = DatabaseHelper.getHelper();
    }

    /**
     * All inserts run inside one callBatchTasks call on the DAO, with each item inserted through
     * create. SQL errors are logged, while any other exception is only printed.
     */
    public void batchSave(final List<T> itemsToInsert, Class<T> clazz) {
        try {
            final Dao<T, ?> dao = databaseHelper.getDao(clazz);
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (T item: itemsToInsert) {
                        dao.create(item);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleleAllDataWithType(Class<T> clazz) {
        try {
            databaseHelper.getDao(clazz).deleteBuilder().delete();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
    }

    /**
     * Expects at most one row of the type. With three rows it logs a warning giving 3 and still
     * returns the first. With none, or when the query fails, it returns null.
     */
    public T getSingleInstance(Class<T> clazz) {
        List<T> responses = queryAllDataWithType(clazz);
        int count = responses != null ? responses.size() : 0;
        if (count > 1) {
            Log.w(getClass().getName(), String.format("BUG!!! MORE THAN ONE %s: %d", clazz.toString(), count));
        }

        return count == 0 ? null : responses.get(0);
    }

    /**
     * Returns false both when the table is empty and when counting fails.
     */
    public boolean isExist(Class<T> clazz) {
        long count = 0;
        try {
            count = databaseHelper.getDao(clazz).countOf();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR");
            return false;
        }

        return count > 0;
    }

    public List<T> queryAllDataWithType(Class<T> clazz) {
        List<T> responses = null;
        try {
            responses = databaseHelper.getDao(clazz).queryForAll();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }

        return responses;
    }

    public void save(T item) {
        databaseHelper.save(item);
    }
}
