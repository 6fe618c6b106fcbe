/*
 * Singleton service over the local ORMLite database that saves, queries, updates and deletes
 * activity rows, bookmarks and tag events, and derives progress and graph data from activities.
 * Activity rows carry two flags: findActivitiesClear reads only status 0,
 * updateActivityStatusToUsed sets status 1, updateActivitiesUploadStatusBetween sets uploadStatus
 * 1, and deleteUselessActivities removes rows where both are 1. buildActivityGraphItems turns
 * clear activities into graph items through GoalUtil and merges them with those QueryManager
 * already stores. calculateActivitiesForProgressData sums DeltaGoalCalculationRunnable results
 * into a ProgressData. Most methods catch SQLException, log it and return an empty list, false or
 * nothing.
 */
package com.obladex.prometheus.services;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.obladex.prometheus.asynctasks.DeltaGoalCalculationRunnable;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.BookmarkData;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.ProgressData;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.utils.DatabaseHelper;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.utils.QueryManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ActivityService {
  public final static String TAG = "ActivityService";


  private DatabaseHelper databaseHelper;
  private QueryManager queryManager;

  /**
   * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
   * non-null reference also sees a fully constructed service.
   */
  private static volatile ActivityService service;

  /**
   * Chunk size for calculateActivitiesForProgressData: each DeltaGoalCalculationRunnable gets at
   * most this many activities.
   */
  public static final int CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD = 50;

  private ActivityService() {
    this.databaseHelper = DatabaseHelper.getHelper();
    queryManager = QueryManager.getInstance();
  }

  /**
   * The outer check skips the lock once the instance exists; the inner check stops two threads
   * that both passed the outer check from each creating a service.
   */
  public static ActivityService getInstance() {
    if (service == null) {
      synchronized (ActivityService.class) {
        if (service == null) {
          service = new ActivityService();
        }
      }
    }
    return service;
  }

  /**
   * Unlike batchSaveTagEvent, errors propagate to the caller. callBatchTasks runs every create
   * with auto-commit turned off, instead of committing row by row. A null or empty list returns
   * before any DAO is fetched.
   */
  public void batchSaveActivities(final List<Activity> activities) throws Exception {
    if (activities == null || activities.size() == 0) {
      return;
    }

    final Dao<Activity, Long> activityDao = databaseHelper.getDao(Activity.class);

    activityDao.callBatchTasks(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        for (Activity activity : activities) {
          activityDao.create(activity);
        }
        return null;
      }
    });

  }

  public void batchSaveBookmarks(final List<Long> bookmarksToInsert) throws Exception {
    if (bookmarksToInsert == null || bookmarksToInsert.size() == 0) {
      return;
    }

    final Dao<BookmarkData, Long> bookmarkDataDao = databaseHelper.getDao(BookmarkData.class);
    bookmarkDataDao.callBatchTasks(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // Each Long is unboxed into a BookmarkData row, so a null element throws
        // NullPointerException inside the batch.
        for (long bookmark : bookmarksToInsert) {
          BookmarkData bookmarkData = new BookmarkData(bookmark);
          bookmarkDataDao.create(bookmarkData);
        }
        return null;
      }
    });
  }

  /**
   * Same batch insert as batchSaveActivities, but every exception is logged or printed and
   * swallowed, so callers cannot tell whether rows were written.
   */
  public void batchSaveTagEvent(final List<TagEvent> tagEventToInsert) {
    if (tagEventToInsert == null || tagEventToInsert.size() == 0) {
      return;
    }

    final Dao<TagEvent, Long> tagEventDao;
    try {
      tagEventDao = databaseHelper.getDao(TagEvent.class);
      tagEventDao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          for (TagEvent tagEvent : tagEventToInsert) {
            tagEventDao.create(tagEvent);
          }
          return null;
        }
      });
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the stored graph items for the goal's time window. New items come from clear (status
   * 0) activities and are merged with stored ones; if there are no clear activities, stored items
   * are left untouched.
   */
  public void buildActivityGraphItems(Goal goal) {
    List<Activity> logItems = findActivitiesClear(goal.getStartTime(), goal.getEndTime());

    if (logItems.size() == 0) {
      return;
    }

    List<GraphItem> graphItems = GoalUtil.createGraphItemOfGoal(goal, logItems);

    List<GraphItem> storedItems = queryManager.findGraphItems(goal.getStartTime(), goal.getEndTime());
    if (storedItems.size() == 0) {
      // With nothing stored for the window, the new items are saved as they are and no merge is
      // done.
      queryManager.batchSaveGraphItems(graphItems);
      return;
    }

    List<GraphItem> graphItemsToInsertDB = new ArrayList<GraphItem>();
    for (GraphItem groupItem : graphItems) {
      // Each new item covers the half-open bucket [timestamp, timestamp + 2020), as 20 * 101 =
      // 2020; the same width is used again in the covered check below.
      long endTimestamp = groupItem.getTimestamp() + 20 * 101;
      // A bucket ending before the first stored timestamp overlaps no stored item, so its value is
      // kept as computed and the summing is skipped.
      if (endTimestamp < storedItems.get(0).getTimestamp()) {
        // insert data
        graphItemsToInsertDB.add(groupItem);
        continue;
      } else if (groupItem.getTimestamp() > storedItems.get(storedItems.size() - 1).getTimestamp()) {
        break;
      }
      double equalGraphItemValue = 0.;

      // Sums stored averages inside the bucket and stops at the first stored item at or past the
      // bucket end, which relies on storedItems being in ascending order. Example: bucket
      // 1000..3020, stored at 900, 1500 (avg 2), 3000 (avg 3), 3020: 900 is passed over, the sum
      // is 5 and 3020 ends the scan.
      for (GraphItem item : storedItems) {
        if (item.getTimestamp() >= groupItem.getTimestamp() && item.getTimestamp() < endTimestamp) {
          equalGraphItemValue += item.getAverageValue();
        } else if (item.getTimestamp() >= endTimestamp) {
          break;
        }
      }

      groupItem.setAverageValue(groupItem.getAverageValue() + equalGraphItemValue);
    }
    // The result holds every new item plus each stored item that falls in no bucket. A stored item
    // inside a bucket is dropped because its value was already added into that bucket above.
    List<GraphItem> mergedItems = new ArrayList<GraphItem>(graphItems);
    for (GraphItem item : storedItems) {
      boolean covered = false;
      for (GraphItem groupItem : graphItems) {
        if (item.getTimestamp() >= groupItem.getTimestamp()
            && item.getTimestamp() < groupItem.getTimestamp() + 20 * 101) {
          covered = true;
          break;
        }
      }
      if (!covered) {
        mergedItems.add(item);
      }
    }
    // The window's stored items are deleted and the merged list saved in their place, so uncovered
    // stored items survive by being written back.
    replaceLocalGraphItemFromStartTimeAndEndTime(goal.getStartTime(), goal.getEndTime(), mergedItems);
  }


  /**
   * Adds the activities' points, seconds, steps and distance onto progressData and returns that
   * same object, or onto a new ProgressData when null is passed. A null activities list throws at
   * size().
   */
  public ProgressData calculateActivitiesForProgressData(List<Activity> activities, ProgressData progressData) {

    if (progressData == null) {
      progressData = new ProgressData();
    }

    // Example: 120 activities give count 2 and remainder 20, producing chunks [0,50), [50,100) and
    // [100,120).
    int count = activities.size() / CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD;
    int remainder = activities.size() % CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD;

    // split activity list into groups, each calculated on its own thread
    List<List<Activity>> splitActivities = new ArrayList<List<Activity>>();

    for (int i = 0; i < count; i++) {
      // subList returns views backed by activities, so the list must not be structurally changed
      // while the chunks are in use.
      List<Activity> activityList = activities.subList(i * CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD,
          CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD * (i + 1));
      splitActivities.add(activityList);
    }

    if (remainder > 0) {
      List<Activity> list = activities
          .subList(count * CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD, remainder + count * CALCULATE_ACTIVITY_COUNT_IN_EACH_THREAD);
      splitActivities.add(list);
    }

    List<DeltaGoalCalculationRunnable> calculations = new ArrayList<DeltaGoalCalculationRunnable>();
    for (List<Activity> activityList : splitActivities) {
      DeltaGoalCalculationRunnable calculationRunnable = new DeltaGoalCalculationRunnable(activityList);

      calculations.add(calculationRunnable);
      Thread thread = new Thread(calculationRunnable);
      thread.start();

      try {
        // Each thread is joined before the next starts, so the chunks run one after another and
        // every result is complete before it is summed below.
        thread.join();
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage());
      }
    }

    // Distance is summed in feet over all chunks and converted to miles once, then added to any
    // distance already in progressData.
    double distanceInFeet = 0;

    for (DeltaGoalCalculationRunnable calculation : calculations) {
      progressData.setPoints(progressData.getPoints() + calculation.getProgressData().getPoints());
      progressData.setSeconds(progressData.getSeconds() + calculation.getProgressData().getSeconds());
      progressData.setSteps(progressData.getSteps() + calculation.getProgressData().getSteps());
      distanceInFeet += calculation.getDistanceInFeetInAll();
    }

    progressData.setDistanceMiles(progressData.getDistanceMiles().add(
        BigDecimal.valueOf(UnitConverter.convertFeetToMile(distanceInFeet))));

    calculations.clear();
    return progressData;
  }

  public void deleteBookmarksBetween(long startTime, long endTime) {
    try {
      Dao<BookmarkData, Long> bookmarkDataDao = this.databaseHelper.getDao(BookmarkData.class);
      DeleteBuilder<BookmarkData, Long> bookmarkDataDB = bookmarkDataDao.deleteBuilder();
      // Both bounds are inclusive, so bookmarks stamped exactly at startTime or endTime are
      // deleted.
      bookmarkDataDB.where().ge("bookmarkTimestamp", startTime).and().le("bookmarkTimestamp", endTime);
      int result = bookmarkDataDB.delete();

      Log.d(getClass().getName(), String.format("deleted %d bookmarks", result));
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }
  }

  public void deleteTagEventsBetween(long startTime, long endTime) {
    try {
      Dao<TagEvent, Long> tagEventDao = this.databaseHelper.getDao(TagEvent.class);
      DeleteBuilder<TagEvent, Long> tagEventDB = tagEventDao.deleteBuilder();
      tagEventDB.where().ge("taggedTimestamp", startTime).and().le("taggedTimestamp", endTime);
      int result = tagEventDB.delete();

      Log.d(getClass().getName(), String.format("deleted %d tag events", result));
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }
  }

  public void deleteUselessActivities() {
    try {
      Dao<Activity, Long> activityDao = this.databaseHelper.getDao(Activity.class);
      DeleteBuilder<Activity, Long> activityDB = activityDao.deleteBuilder();
      // Only rows with both status 1 (set by updateActivityStatusToUsed) and uploadStatus 1 (set
      // by updateActivitiesUploadStatusBetween) are removed.
      activityDB.where().eq("status", 1).and().eq("uploadStatus", 1);
      int result = activityDB.delete();

      Log.d(getClass().getName(), String.format("deleted %d activities", result));
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }
  }

  /**
   * Returns activities of any status whose startTime lies in [startTime, endTime], ordered by
   * startTime ascending. An endTime of 0 returns an empty list without querying.
   */
  public List<Activity> findActivities(long startTime, long endTime) {
    if (endTime == 0) {
      return new ArrayList<Activity>();
    }

    try {
      QueryBuilder<Activity, ?> qb = this.databaseHelper.getDao(Activity.class).queryBuilder();

      qb.where().ge("startTime", startTime).and().le("startTime", endTime);
      qb.orderBy("startTime", true);

      return qb.query();
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }

    return new ArrayList<Activity>();
  }

  /**
   * Like findActivities but limited to status 0 and without the endTime == 0 shortcut.
   * buildActivityGraphItems depends on this status filter.
   */
  public List<Activity> findActivitiesClear(long startTime, long endTime) {
    try {
      QueryBuilder<Activity, ?> qb = this.databaseHelper.getDao(Activity.class).queryBuilder();

      qb.where().ge("startTime", startTime).and().le("startTime", endTime)
          .and().eq("status", 0);
      qb.orderBy("startTime", true);

      return qb.query();
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }

    return new ArrayList<Activity>();
  }

  /**
   * Selects every row whose uploadStatus is anything other than 1, oldest startTime first.
   */
  public List<Activity> findActivitiesUnUploaded() {
    try {
      QueryBuilder<Activity, ?> qb = this.databaseHelper.getDao(Activity.class).queryBuilder();

      qb.where().ne("uploadStatus", 1);
      qb.orderBy("startTime", true);

      return qb.query();
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }

    return new ArrayList<Activity>();
  }

  /**
   * Inclusive range on bookmarkTimestamp, ascending. An endTime of 0 gives an empty list without a
   * query, the same convention as findActivities.
   */
  public List<BookmarkData> findBookmarks(long startTime, long endTime) {
    if (endTime == 0) {
      return new ArrayList<BookmarkData>();
    }

    try {
      QueryBuilder<BookmarkData, ?> qb = this.databaseHelper.getDao(BookmarkData.class).queryBuilder();

      qb.where().ge("bookmarkTimestamp", startTime).and().le("bookmarkTimestamp", endTime);
      qb.orderBy("bookmarkTimestamp", true);

      return qb.query();
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }

    return new ArrayList<BookmarkData>();
  }

  /**
   * Inclusive range on taggedTimestamp, ascending, with the same endTime == 0 shortcut.
   */
  public List<TagEvent> findTagEvents(long startTime, long endTime) {
    if (endTime == 0) {
      return new ArrayList<TagEvent>();
    }

    try {
      QueryBuilder<TagEvent, ?> qb = this.databaseHelper.getDao(TagEvent.class).queryBuilder();

      qb.where().ge("taggedTimestamp", startTime).and().le("taggedTimestamp", endTime);
      qb.orderBy("taggedTimestamp", true);

      return qb.query();
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }

    return new ArrayList<TagEvent>();
  }

  /**
   * Counts rows with startTime at or before timestamp, inclusive, instead of loading them. A
   * database error also yields false.
   */
  public boolean hasActivitiesBeforeTimestamp(long timestamp) {
    try {
      Dao<Activity, Long> activityDao = databaseHelper.getDao(Activity.class);
      QueryBuilder<Activity, Long> qb = activityDao.queryBuilder();
      qb.where().le("startTime", timestamp);
      qb.setCountOf(true);
      long count = activityDao.countOf(qb.prepare());

      return count > 0;
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    }
    return false;
  }

  /**
   * Deleting first matters: saving first would let the delete remove the newly written items in
   * the same window.
   */
  public void replaceLocalGraphItemFromStartTimeAndEndTime(long startTime, long endTime, List<GraphItem> graphItems) {
    queryManager.deleteGraphItemsFromStartTimeToEndTime(startTime, endTime);
    queryManager.batchSaveGraphItems(graphItems);
  }

  public void updateActivitiesUploadStatusBetween(long startTime, long endTime) {
    try {
      Dao<Activity, Long> activityDao = this.databaseHelper.getDao(Activity.class);
      UpdateBuilder<Activity, Long> activityDB = activityDao.updateBuilder();
      // Marks every activity with startTime in [startTime, endTime] as uploaded, whatever its
      // status.
      activityDB.updateColumnValue("uploadStatus", 1).where().ge("startTime", startTime).and()
          .le("startTime", endTime);
      int result = activityDB.update();

      Log.d(getClass().getName(), String.format("%d column is updated", result));
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL UPDATE ERROR", sqle);
    }
  }

  /**
   * Loads the window through findActivities, so an endTime of 0 updates nothing. It then sets
   * status 1 on each loaded row and updates them one by one inside a single batch.
   */
  public void updateActivityStatusToUsed(long startTime, long endTime) {
    final List<Activity> activities = this.findActivities(startTime, endTime);

    try {
      final Dao<Activity, Long> activityDao = this.databaseHelper.getDao(Activity.class);

      activityDao.callBatchTasks(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          for (Activity activity : activities) {
            activity.setStatus(1);
            activityDao.update(activity);
          }
          return null;
        }
      });
    } catch (SQLException sqle) {
      Log.e(getClass().getName(), "SQL QUERY ERROR", sqle);
    } catch(Exception e) {
      e.printStackTrace();
    }

  }
}
