/*
 * Data-access singleton over ORMLite DAOs that it gets from DatabaseHelper. It reads and writes
 * goals, friends, activities, feed items, weekly and monthly aggregates, timeline items, graph
 * items, third parties and sleep goal progress. Callers obtain it through getInstance, which
 * attaches the shared helper; every query method then builds its query on that helper's DAO for
 * the model class. Nearly every method catches SQLException, logs it and falls back to null, an
 * empty list, 0 or false rather than throwing. Goal rows are keyed by startTime/endTime in
 * seconds, and the merge methods carry the needUpdate flag forward so pending uploads are not
 * lost.
 */
package com.obladex.prometheus.utils;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalLevel;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.MonthlyAggregate;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Requestable;
import com.obladex.prometheus.models.SleepGoalProgress;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.WeeklyAggregate;
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.models.intensitylevel.IntensityLevelInfo;
import com.obladex.prometheus.models.intensitylevel.IntensityLevelInfoManager;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.social.models.Friend;
import com.obladex.prometheus.social.models.SocialProfile;
import com.obladex.prometheus.social.models.ThirdParty;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class QueryManager {
	
	/**
	 * Lazily created singleton; only assigned inside the class-level lock in getInstance.
	 */
	private static QueryManager instance;
	
	/**
	 * Creation and helper wiring happen together under the class lock, so two threads racing here
	 * still get one instance whose databaseHelper is already set.
	 */
	public static QueryManager getInstance()
	{
		
		synchronized (QueryManager.class) {
			if(instance == null)
			{
				instance = new QueryManager();
				instance.databaseHelper = DatabaseHelper.getHelper();
			}
		}
		
		return instance;
	}
	
	private QueryManager()
	{
		
	}
	
	/**
	 * Set once by getInstance right after construction; every query goes through it, so it must
	 * not be used before getInstance has run.
	 */
	private DatabaseHelper databaseHelper;
	
	/**
	 * Get single instance of given class type
	 * @param classType
	 * @return first instance in database, null if no instance exists
	 */
	@SuppressWarnings("unchecked")
	private <T extends Requestable> T getSingleInstance(Class<? extends Requestable> classType)
	{
		// Stays null only on the error path; queryForAll otherwise returns a list, possibly empty.
		List<T> list = null;
		
		try {
			
			list = (List<T>) databaseHelper.getDao(classType).queryForAll();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "Query database error!", e);
			
			return null;
		}
		
		// More than one row is logged as a warning but tolerated; the first row returned by
		// queryForAll wins.
		int size = list != null ? list.size() : 0;
		
		if(size > 1)
		{
			Log.w(getClass().getName(), String.format("BUG!!! MORE THAN ONE %s: %d", classType.toString(), size));
		}
		
		return size == 0 ? null : list.get(0);
	}
	
	
	public Profile currentProfile()
	{
		return getSingleInstance(Profile.class);
	}
	
	public void save(Object res)
	{
		databaseHelper.save(res);
	}
	
	/**
	 * Find goal right before given date
	 * @param date
	 * @return the latest goal ending before the beginning of the date, null if none
	 */
	private Goal mostRecentGoalBeforeDate(Date date) {
		
		// The cutoff is midnight at the start of the date, converted below to seconds to match the
		// goal columns.
		Calendar calendar = PrometheusUtils.getBeginningOfDate(date);
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			
			// Any goal ending at or before that midnight qualifies, so yesterday's goal ending
			// 23:59:59 is included.
			qb.where().le("endTime", calendar.getTimeInMillis() / 1000);
			
			// Sorted by ascending start, so the last element taken below is the latest earlier
			// goal.
			qb.orderBy("startTime", true);
			
			List<Goal> list = qb.query();
			
			return list.size() > 0 ? list.get(list.size() - 1) : null;
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			return null;
		}
	}
	
	
	/**
	 * Find the goal lying within the given date, creating one if needed
	 * @param date
	 * @return the goal of the date, null if none exists and none is created
	 */
	public Goal findOrCreateGoal(Date date) 
	{
		// The window runs from midnight to the last second of the date. On a 24-hour day that is
		// start to start + 86399 seconds. Because the end is computed with calendar arithmetic, a
		// 23- or 25-hour day gets its real length.
		Calendar calendarForDate = PrometheusUtils.getBeginningOfDate(date);
		
		long startTimeInSeconds = calendarForDate.getTimeInMillis() / 1000;
		
		Calendar endTimeCalendar = new GregorianCalendar();
		endTimeCalendar.setTime(calendarForDate.getTime());
		
		endTimeCalendar.add(Calendar.DATE, 1);
		endTimeCalendar.add(Calendar.SECOND, -1); // last second of date
		
		long endTimeInSeconds = endTimeCalendar.getTimeInMillis() / 1000;
		
		Goal goal = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			
			// Only goals lying entirely inside the date match; the first match is taken without
			// ordering.
			qb.where().ge("startTime", startTimeInSeconds).and().le("endTime", endTimeInSeconds);
			
			List<Goal> list = qb.query();
			
			goal = list.size() > 0 ? list.get(0) : null;
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		} 
		
		Calendar today = PrometheusUtils.getBeginningOfDate(new Date());
		
		// Compares both midnights in milliseconds, so this is true only when the requested date is
		// the current local date.
		boolean thatDayIsToday = today.getTimeInMillis() == calendarForDate.getTimeInMillis();
		
		if(goal != null)
		{
			return goal;
		}
		else 
		{
			Goal mostRecentGoal = mostRecentGoalBeforeDate(date);
			
			// If counting fails this reports false, which the branch below treats as an empty
			// table and so creates a goal.
			boolean anyGoalExist = isExistingAnyGoal();
			
			// A goal is built when a previous goal can supply a value, when the table is empty, or
			// when the date is today. Otherwise goal stays null and null is returned, so past
			// dates with no earlier goal get no row.
			if(mostRecentGoal != null || !anyGoalExist || thatDayIsToday)
			{// create a new goal spanning the whole date
				
				goal = new Goal();
				
				goal.setStartTime(calendarForDate.getTimeInMillis() / 1000);
				
				// last second of date, even it's daylight saving time
				goal.setEndTime(endTimeInSeconds);
				
				// The offset includes daylight saving in effect at the start of the date, so UTC+8
				// stores 28800 all year and a zone on summer time stores its summer offset.
				int timezoneOffset = TimeZone.getDefault().getOffset(calendarForDate.getTimeInMillis()) / 1000;
				goal.setTimeZoneOffsetInSeconds(timezoneOffset);
			}
			
			
			if(mostRecentGoal != null)
			{
				// Copies the value of the nearest earlier goal, so a new day keeps the user's last
				// chosen target.
				goal.setGoalValue(mostRecentGoal.getGoalValue());
				
				save(goal);
			}
			else if(!anyGoalExist || thatDayIsToday)
			{// use level's default value as goal base
				
				// With no earlier goal, the value comes from the profile's goal level via
				// GoalLevel; this path needs a stored Profile row.
				int level = ((Profile)getSingleInstance(Profile.class)).getGoalLevel();
					
				goal.setGoalValue(GoalLevel.getGoalValueForLevel(level));
				
				save(goal);
			}
		}
		
		return goal;
	}
	
	public void deleteGoalByLocalId(String id)
	{
		try {
			
			// Removes every goal row whose localId equals id; no match deletes nothing.
			DeleteBuilder<Goal, ?> db = databaseHelper.getDao(Goal.class).deleteBuilder();
			
			db.where().eq("localId", id);
			
			db.delete();
		} 
		catch (SQLException e) 
		{
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public Goal getLatestGoal(){
		Goal goal = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// Descending start order puts the goal with the latest start first.
			qb.orderBy("startTime", false);
			
			List<Goal> goals = qb.query();
			
			goal = goals.size() > 0 ? goals.get(0) : null;
			
			if(goal != null){
				// Fills the object fields from the stored data; other finders in this class do the
				// same before returning a goal.
				goal.buildObjectFields();
			}
			
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return goal;
	}
	
	public List<Goal> allDetalGoals(){
		try {
			// Returns every goal row as stored, without buildObjectFields, and null on error.
			return databaseHelper.getDao(Goal.class).queryForAll();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return null;
	}
	
	/**
	 * Merges newGoal into the goal rows sharing its start time. No row means it is saved as new.
	 * One row has its values updated in place. Several rows keep the one with newGoal's localId
	 * and delete the rest. In every path needUpdate ends up true if either side had it set.
	 */
	public void replaceGoal(final Goal newGoal){
		
		List<Goal> goals = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			qb.where().eq("startTime", newGoal.getStartTime());
			goals = qb.query();
			
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		// The query failing and finding nothing are handled alike: newGoal is inserted.
		if(goals == null || goals.size() == 0){
			newGoal.buildJsonFields();
			databaseHelper.save(newGoal);
			return;
		}
		
		if(goals.size() == 1){
			boolean needUpdate = newGoal.isNeedUpdate();
			// The flag is OR-ed so a stored row that still awaits upload keeps that state after
			// the merge.
			if (goals.get(0).isNeedUpdate()) {
				needUpdate = true;
			}
			goals.get(0).updateGoalValuesFromGoal(newGoal);
			goals.get(0).setNeedUpdate(needUpdate);
			goals.get(0).buildJsonFields();
			databaseHelper.save(goals.get(0));
			return;
		}
		
		// several goals share the start time: keep the one with the same localId, delete the rest
		boolean needUpdate = newGoal.isNeedUpdate();

		Goal goalWithID = null;
		
		for (Goal temp : goals) {
			if (temp.isNeedUpdate()){
				needUpdate = true;
			}
			// getLocalId is dereferenced on each stored row, so rows here are expected to carry a
			// localId.
			if (temp.getLocalId().equals(newGoal.getLocalId())) {
				goalWithID = temp;
			} else {
				databaseHelper.delete(temp);
			}
		}
		
		// None of the rows had the same localId; all were deleted above and newGoal replaces them
		// with the merged flag.
		if(goalWithID == null) {
			newGoal.setNeedUpdate(needUpdate);
			newGoal.buildJsonFields();
			databaseHelper.save(newGoal);
			return;
		} 
		
		goalWithID.updateGoalValuesFromGoal(newGoal);
		goalWithID.setNeedUpdate(needUpdate);
		goalWithID.buildJsonFields();
		databaseHelper.save(goalWithID);
	}
	
	/**
	 * Last-writer-wins merge keyed on start time. The incoming goal replaces all rows with the
	 * same start only if it is strictly newer than the first stored row.
	 */
	public void replaceGoalByUpdateAt(final Goal newGoal){
		
		List<Goal> goals = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			qb.where().eq("startTime", newGoal.getStartTime());
			goals = qb.query();
			
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		boolean needUpdate = newGoal.isNeedUpdate();
		
		if(goals != null && goals.size() > 0){
			
			// Only the first matching row's updatedAt is compared, even when several rows share
			// the start time.
			long oldUpdateAt = goals.get(0).getUpdatedAt();
			
			long newUpdateAt = newGoal.getUpdatedAt();
			
			// Equal timestamps keep the stored data. For example stored 100 and incoming 100
			// returns here, and incoming 101 replaces it.
			if(oldUpdateAt >= newUpdateAt){
				return;
			}
			
			for (Goal temp : goals) {
				if (temp.isNeedUpdate()){
					needUpdate = true;
				}
				// Every row with that start time is removed before the incoming goal is saved,
				// leaving one row for the day.
				databaseHelper.delete(temp);
			}
		}
		
		newGoal.setNeedUpdate(needUpdate);
		newGoal.buildJsonFields();
		databaseHelper.save(newGoal);
	}

	public List<Goal> searchAllGoalsNeedSynced(boolean isAsc) {
		List<Goal> goalsList = null;
		try {
			QueryBuilder<Goal, ?> qb;
			qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// Selects goals never uploaded, with no serverId, plus goals flagged as changed since
			// upload.
			qb.where().isNull("serverId").or().eq("needUpdate", true);
			qb.orderBy("startTime", isAsc);
			goalsList = qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		// Never returns null; a failed query yields an empty list.
		return goalsList == null ? new ArrayList<Goal>() : goalsList;
	}
	
	/**
	 * Returns up to number goals whose start is at or after time, ordered by ascending end time,
	 * with object fields built.
	 */
	public List<Goal> searchGoalStartFrom(long time, long number) {
		List<Goal> goalsList = null;
		try {
			QueryBuilder<Goal, ?> qb;
			qb = databaseHelper.getDao(Goal.class).queryBuilder();
			qb.where().ge("startTime", time);
			qb.orderBy("endTime", true);
			qb.limit(number);
			goalsList = qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		if (goalsList != null) {
			for (Goal goal : goalsList) {
				goal.buildObjectFields();
			}
		} else {
			goalsList = new ArrayList<Goal>();
		}
		
		return goalsList;
	}
	
	public Goal findGoalByTime(long time) {
		Goal goal = null;
		
		try {
			QueryBuilder<Goal, ?> qb;
			qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// Selects the goal whose start-to-end span contains time. Goal times here are in
			// seconds, so time must be too.
			qb.where().le("startTime", time).and().ge("endTime", time);
			
			List<Goal> goals = qb.query();
			
			goal = (goals.size() > 0) ? goals.get(0) : null;
			
			if (goal != null) {
				goal.buildObjectFields();
			}
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return goal;
	}
	
	public Goal findGoalById(String id) {
		List<Goal> goals = null;
		
		try {
			QueryBuilder<Goal, ?> qb;
			qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// localId should be unique; duplicates are logged below and the first row is used.
			qb.where().eq("localId", id);
			
			goals = qb.query();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		Goal goal = null;
		
		if (goals != null && goals.size() != 0) {
			
			if (goals.size() > 1) {
				Log.w(getClass().getName(), "BUG!!! MORE THAN ONE GOAL WITH SAME TIME: " + goals.size());
			}
			
			goal = goals.get(0);
			goal.buildObjectFields();
		}
		
		return goal;
	}
	
	public Friend findFriendsWithId(String uid) {
		List<Friend> friends = null;
		
		try {
			QueryBuilder<Friend, ?> qb;
			qb = databaseHelper.getDao(Friend.class).queryBuilder();
			// Looks up by uid; no match or a query error gives null, and duplicates are logged
			// with the first returned.
			qb.where().eq("uid", uid);
			
			friends = qb.query();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		int size = friends != null ? friends.size() : 0;
		
		if (size == 0) {
			
			return null;
		}
		
		if (size > 1) {
			Log.w(getClass().getName(), String.format("BUG!!! MORE THAN ONE FRIEND FOR %s: %d", uid, size));
		}
		
		return friends.get(0);
	}
	
	public List<Friend> findFriendsWithStatus(int status) {
		List<Friend> friends = null;
		try {
			QueryBuilder<Friend, ?> fQb;
			fQb = databaseHelper.getDao(Friend.class).queryBuilder();
			// Returns null, not an empty list, when the query fails.
			fQb.where().eq("status", status);
			friends = fQb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return friends;
	}
	
	public void batchSaveFriends(final List<Friend> friendsToInsert) {
		try {
			final Dao<Friend, Integer> activityDao = databaseHelper.getDao(Friend.class);
			// callBatchTasks runs all creates as one ORMLite batch. An exception from a create
			// leaves the loop, and the method logs it or prints its stack trace instead of
			// throwing.
			activityDao.callBatchTasks(new Callable<Void>() {  
			    public Void call() throws Exception {  
			        for (Friend activity : friendsToInsert) {
			        	activityDao.create(activity);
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
	
	public void batchInsertActivities(final List<Activity> activitiesToInsert) {
		try {
			final Dao<Activity, Integer> activityDao = databaseHelper.getDao(Activity.class);
			// Same batch pattern as the friends insert: each activity is created as a new row,
			// with no check for existing duplicates.
			activityDao.callBatchTasks(new Callable<Void>() {

			    public Void call() throws Exception {

			        for (Activity activity : activitiesToInsert) {

			        	activityDao.create(activity);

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
	
	public void batchSaveFeeds(final List<WorldFeedItem> feedsToInsert) {
		try {
			final Dao<WorldFeedItem, Integer> feedDao = databaseHelper.getDao(WorldFeedItem.class);
			// Every feed item is created as a new row; callers wanting a replacement clear the
			// table first, for example with deleteWorldFeedItemInfo.
			feedDao.callBatchTasks(new Callable<Void>() {  
			    public Void call() throws Exception {  
			        for (WorldFeedItem item : feedsToInsert) {
			        	feedDao.create(item);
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
	
	public void deleteFriendsByUid(String uid) {
		try {
			DeleteBuilder<Friend, ?> tb;
			tb = databaseHelper.getDao(Friend.class).deleteBuilder();
			tb.where().eq("uid", uid);
			tb.delete();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void changeFriendsStatusByUid(String uid, int status) {
		try {
			UpdateBuilder<Friend, ?> tb;
			tb = databaseHelper.getDao(Friend.class).updateBuilder();
			// Sets status on every friend row with this uid; the update count is only logged.
			tb.updateColumnValue("status", status).where().eq("uid", uid);
			int rowNum = tb.update();
			Log.d(getClass().getName(), String.format("%d column is updated", rowNum));
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL UPDATE ERROR", e);
		}
	}
	
	public void deleteFriends(int status) {
		try {
			DeleteBuilder<Friend, ?> tb;
			tb = databaseHelper.getDao(Friend.class).deleteBuilder();
			// Deletes every friend whose status equals the given value.
			tb.where().eq("status", status);
			tb.delete();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public double fetchTotalActivityPoints(Goal goal) {
		try {
			String tempQuery = "select sum(point) from activity where";
			
			// Counts only activities that lie fully inside the goal's window; an activity crossing
			// midnight is left out on both days.
			String sql = String.format(" startTime >= %d and endTime <= %d", goal.getStartTime(), goal.getEndTime());
			
			GenericRawResults<String[]> sumPointsResult = databaseHelper.getDao(Activity.class).queryRaw(tempQuery + sql);
			
			// because if no rows found, it'll return one row of null, not an empty list...
			String pointInString = sumPointsResult.getResults().get(0)[0];
			
			// SUM over no rows yields a single null cell, which becomes 0 here.
			return pointInString == null ? 0 : Double.valueOf(pointInString);
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			return 0.0;
		}
	}
	
	/**
	 * Produces one value per intensity level, in the order IntensityLevelInfoManager lists them.
	 * Each value is the total activity duration in minutes at that level inside the goal window. A
	 * SQLException mid-loop returns the values collected so far.
	 */
	public ArrayList<Double> progressValuesInMinutes(Goal goal) {
		
		ArrayList<Double> progressValues = new ArrayList<Double>();
		
		try {
			for (IntensityLevelInfo levelInfo : IntensityLevelInfoManager.allIntensityLevelInfos()) {
				
				// Summing start and end times separately and subtracting equals the sum of
				// durations. For example activities 0–600 and 1000–1300 give 1900 − 1000 = 900
				// seconds, and 900 / 60 = 15 minutes.
				String tempQuery = "select sum(startTime) from activity where";
				
				int level = levelInfo.getLevel();
				
				String sql = String.format(" startTime >= %d and endTime <= %d and intensityLevel = %d", goal.getStartTime(), goal.getEndTime(), level);
				
				GenericRawResults<String[]> sumPointsResult = databaseHelper.getDao(Activity.class).queryRaw(tempQuery + sql);
				
				// because if no rows found, it'll return one row of null, not an empty list...
				String startTimeInString = sumPointsResult.getResults().get(0)[0];
				
				double startTime = startTimeInString == null ? 0 : Double.valueOf(startTimeInString);
				
				tempQuery = "select sum(endTime) from activity where";
				
				sql = String.format(" startTime >= %d and endTime <= %d and intensityLevel = %d", goal.getStartTime(), goal.getEndTime(), level);
				
				sumPointsResult = databaseHelper.getDao(Activity.class).queryRaw(tempQuery + sql);
				
				// because if no rows found, it'll return one row of null, not an empty list...
				String endTimeInString = sumPointsResult.getResults().get(0)[0];
				
				double endTime = endTimeInString == null ? 0 : Double.valueOf(endTimeInString);
				
				// Division by 60 turns the seconds-based goal and activity times into minutes.
				progressValues.add((endTime - startTime) / 60);
			}
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return progressValues;
	}
	
	/**
	 * Methods for Weekly Aggregate and Monthly Aggregate
	 */
	public List<MonthlyAggregate> queryMonthlyAggregate(long dateMilliseconds) {
		try {
			QueryBuilder<MonthlyAggregate, ?> qb = databaseHelper.getDao(MonthlyAggregate.class).queryBuilder();
			// 0 means no cutoff. Any other value returns only aggregates strictly older than it,
			// newest first, so the oldest timestamp of one page can serve as the cutoff for the
			// next.
			if (dateMilliseconds != 0) {
				qb.where().lt("dateMilliseconds", dateMilliseconds);
			}
			
			qb.orderBy("dateMilliseconds", false);
			
			return qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY WeeklyAggregate ERROR", e);
			
			return new ArrayList<MonthlyAggregate>();
		}
	}
	
	public MonthlyAggregate querySpecificMonthlyAggregate(String date) {
		try {
			QueryBuilder<MonthlyAggregate, ?> qb = databaseHelper.getDao(MonthlyAggregate.class).queryBuilder();
			
			// Exact match on the date string; the first of any duplicates is returned.
			qb.where().eq("date", date);
			
			List<MonthlyAggregate> aggregates = qb.query();
			
			if (aggregates.size() == 0) {
				
				return null;
			}
			
			return aggregates.get(0);
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY WeeklyAggregate ERROR", e);
			
			return null;
		}
	}
	
	public WeeklyAggregate querySpecificWeeklyAggregate(String date) {
		try {
			QueryBuilder<WeeklyAggregate, ?> qb = databaseHelper.getDao(WeeklyAggregate.class).queryBuilder();
			
			qb.where().eq("date", date);
			
			List<WeeklyAggregate> aggregates = qb.query();
			
			// An empty result gives null, as does a query error.
			if (aggregates.size() == 0) {
				
				return null;
			}
			
			return aggregates.get(0);
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY WeeklyAggregate ERROR", e);
			
			return null;
		}
	}
	
	public List<WeeklyAggregate> queryWeeklyAggregate(long dateMilliseconds) {
		try {
			QueryBuilder<WeeklyAggregate, ?> qb = databaseHelper.getDao(WeeklyAggregate.class).queryBuilder();
			// Same paging rule as the monthly query: 0 lists all, otherwise only rows strictly
			// before the cutoff.
			if (dateMilliseconds != 0) {
				qb.where().lt("dateMilliseconds", dateMilliseconds);
			}
			
			qb.orderBy("dateMilliseconds", false);
			
			return qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY WeeklyAggregate ERROR", e);
			
			return new ArrayList<WeeklyAggregate>();
		}
	}
	
	/**
	 * Deletes every monthly row with the same date string, then saves the given one. If the lookup
	 * fails, nothing is deleted and the save still runs.
	 */
	public void saveOrReplaceMonthly(MonthlyAggregate weeklyAggregate) {
		List<MonthlyAggregate> existing = null;
		try {
			QueryBuilder<MonthlyAggregate, ?> qb = databaseHelper.getDao(MonthlyAggregate.class).queryBuilder();
			qb.where().eq("date", weeklyAggregate.getDate());
			
			existing = qb.query();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		if (existing != null && existing.size() > 0) {
			
			for (MonthlyAggregate ag : existing) {
				databaseHelper.delete(ag);
			}
		}
		
		databaseHelper.save(weeklyAggregate);
	}
	
	/**
	 * Delete-then-save keeps one weekly row per date string; the pair is not run in a transaction.
	 */
	public void saveOrReplaceWeekly(WeeklyAggregate weeklyAggregate) {
		List<WeeklyAggregate> existing = null;
		try {
			QueryBuilder<WeeklyAggregate, ?> qb = databaseHelper.getDao(WeeklyAggregate.class).queryBuilder();
			qb.where().eq("date", weeklyAggregate.getDate());
			
			existing = qb.query();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		if (existing != null && existing.size() > 0) {
			
			for (WeeklyAggregate ag : existing) {
				databaseHelper.delete(ag);
			}
		}
		
		databaseHelper.save(weeklyAggregate);
	}
	
	/**
	 * Methods for TimeLineItem
	 */
	public void createNewOrUpdateExistingTimelineItemByServerItem(TimeLineItem itemFromServer) {
		
		// The lock is this singleton, so this method and forceClientUpdateTimelineItem never
		// interleave. Other timeline methods do not take it.
		synchronized (this) {
			
			try {
				String serverId = itemFromServer.getServerId();
				String localId  = itemFromServer.getLocalId();
				// Items without a server id are ignored, since the merge below is driven by
				// serverId.
				if (TextUtils.isEmpty(serverId)) {
					return;
				}
				
				QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
				
				if (!TextUtils.isEmpty(localId)) {
					// Matches on either id, so a locally created item that was uploaded and came
					// back with a serverId is found by its localId.
					qb.where().eq("serverId", serverId).or().eq("localId", localId);
				}
				else {
					qb.where().eq("serverId", serverId);
				}
				
				List<TimeLineItem> existing = qb.query();
				
				int size = existing != null ? existing.size() : 0;
				if (size > 0) {
					
					// Only the first matching row is examined; other rows matched by the OR are
					// left untouched.
					TimeLineItem exist = existing.get(0);
					
					boolean sameLocalId = false;
					
					boolean sameServerId= false;
					
					String existLocalId = exist.getLocalId();
					if ((existLocalId != null) && existLocalId.equals(localId)) {
						sameLocalId = true;
					}
					
					String existServerId = exist.getServerId();
					if ((existServerId != null) && existServerId.equals(serverId)) {
						sameServerId = true;
					}
					
					if (sameLocalId || sameServerId) {
						
						// Only a strictly newer server copy is applied. Just serverId and
						// updatedAt are copied onto the stored row, which keeps its own local
						// data.
						if (exist.getUpdatedAt() < itemFromServer.getUpdatedAt()) {
							
							exist.setServerId(serverId);
							exist.setUpdatedAt(itemFromServer.getUpdatedAt());
							
							TimeLineItemService.getInstance().saveItem(exist);
							
							Log.d("QueryItem", "Update and save item " + existLocalId + " item type " + exist.getItemType() + " data " + exist.getTimeLineDataJson());
						}
					}
				}
				else {
					// No row has either id, so the server item is stored as a new row.
					saveServerTimelineItemWithLog(itemFromServer);
				}
			} catch (SQLException e) {
				
				Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			}
		}
	}
	
	public void forceClientUpdateTimelineItem(TimeLineItem it) {
		
		synchronized (this) {
			
			try {
				
				String serverId = it.getServerId();
				String localId  = it.getLocalId();
				if (TextUtils.isEmpty(serverId)) {
					return;
				}
				
				QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
				
				if (!TextUtils.isEmpty(localId)) {
					// Matches by server id, local id or identical timestamp; every match is
					// deleted so the server copy fully replaces any local version.
					qb.where().eq("serverId", serverId).or().eq("localId", localId).or().eq("timestamp", it.getTimestamp());
				}
				else {
					qb.where().eq("serverId", serverId).or().eq("timestamp", it.getTimestamp());
				}
				
				List<TimeLineItem> existing = qb.query();
				
				if (existing != null) {
					
					for (TimeLineItem item : existing) {
						
						// just delete
						delete(item);
					}
				}
				
				// Runs even when nothing matched, so this method also inserts new items.
				saveServerTimelineItemWithLog(it);
			} catch (SQLException e) {
				
				Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			}
		}
	}
	
	private void saveServerTimelineItemWithLog(TimeLineItem itemToSave) {
		
		// Saves through TimeLineItemService rather than the helper directly, unlike
		// saveServerTimeLineItem.
		TimeLineItemService.getInstance().saveItem(itemToSave);
		
		Log.d("QueryItem", "Create and save item " + itemToSave.getLocalId() + " item type " + itemToSave.getItemType() + " data " + itemToSave.getTimeLineDataJson());
	}
	
	public void updateTimeLineItem(TimeLineItem it) {
		
		// Null items and blank localIds are ignored, since the row is looked up by localId.
		if (it == null || StringUtils.isBlank(it.getLocalId())) {
			return;
		}
		
		try {
			QueryBuilder<TimeLineItem, ?> qb;
			qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
			qb.where().eq("localId", it.getLocalId());
		
			List<TimeLineItem> itemInDbList = qb.query();
			
			int size = itemInDbList.size();
			
			// Updates only an existing row, copying its serverId and updatedAt; nothing is
			// inserted when no row has this localId.
			if(size > 0) {
				
				TimeLineItem existing = itemInDbList.get(0);
				
				existing.setServerId(it.getServerId());
				existing.setUpdatedAt(it.getUpdatedAt());
				
				databaseHelper.save(existing);
			}
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void deleleAllDataWithType(Class<? extends Requestable> dataType) {
		
		try {
			
			// Raw DAO and builder types let one method serve any Requestable class.
			Dao dao = databaseHelper.getDao(dataType);
			
			DeleteBuilder builder = dao.deleteBuilder();
			
			// A delete builder with no where clause removes every row of the table.
			builder.delete();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public Pedometer currentPedometer() {
		return getSingleInstance(Pedometer.class);
	}
	
	public SocialProfile currentSocialProfile() {
		return getSingleInstance(SocialProfile.class);
	}
	
	public int goalCount() {
		
		long rowsInGoalTable = 0;
		try {
			// Counts rows without loading them; the long count is narrowed to int on return.
			rowsInGoalTable = databaseHelper.getDao(Goal.class).countOf();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			return 0;
		}
		
		return (int)rowsInGoalTable;
	}
	
	public List<TimeLineItem> queryTimeLineItems(long startTime, long endTime) {
		
		try {
			QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
			// Inclusive timestamp range, newest first; rows with state 1 are left out.
			qb.where().ge("timestamp", startTime).and().le("timestamp", endTime).and().ne("state", 1);
			qb.orderBy("timestamp", false);
			return qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			return new ArrayList<TimeLineItem>();
		}
	}
	
	public List<TimeLineItem> queryUnUploadedTimeLineItems(boolean isAsc) {
		
		try {
			QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
			// Rows with no serverId have not been uploaded; state-1 rows are again skipped.
			qb.where().ne("state", 1).and().isNull("serverId");
			qb.orderBy("timestamp", isAsc);
			return qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			return new ArrayList<TimeLineItem>();
		}
	}
	
	public List<TimeLineItem> queryTimeLineItemsByType(long startTime, long endTime, int itemType, boolean isAsc) {
		
		List<TimeLineItem> list = null;
		
		try {
			QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
			qb.where().ge("timestamp", startTime).and().le("timestamp", endTime).and().eq("itemType", itemType).and().ne("state", 1);
			qb.orderBy("timestamp", isAsc);
			list = qb.query();
			
			// Rebuilds each item's data object from its stored JSON before returning.
			for (TimeLineItem it : list) {
				it.buildDataFromJson();
			}
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			list = new ArrayList<TimeLineItem>();
		}
		
		return list;
	}
	
	public List<TimeLineItem> queryUnUploadedTimeLineItemsByType(long startTime, long endTime, int itemType, boolean isAsc) {
		
		List<TimeLineItem> list = null;
		
		try {
			QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
			// Same filter as queryTimeLineItemsByType, restricted to rows without a serverId.
			qb.where().ge("timestamp", startTime).and().le("timestamp", endTime).and().eq("itemType", itemType).and().ne("state", 1)
				.and().isNull("serverId");
			qb.orderBy("timestamp", isAsc);
			list = qb.query();
			
			for (TimeLineItem it : list) {
				it.buildDataFromJson();
			}
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			list = new ArrayList<TimeLineItem>();
		}
		
		return list;
	}
	
	
	public boolean isExistTimeLineItem(long startTime) {
		
		try {
			QueryBuilder<TimeLineItem, ?> qb = databaseHelper.getDao(TimeLineItem.class).queryBuilder();
			qb.where().eq("timestamp", startTime);
			// Loads the matching rows only to test whether any exist; the item type is ignored.
			return qb.query().size() > 0;
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			return false;
		}
	}
	
	public void deleteTimelineByTimestamp(long timestamp, int itemType) {
		try {
			DeleteBuilder<TimeLineItem, ?> tb;
			tb = databaseHelper.getDao(TimeLineItem.class).deleteBuilder();
			// Removes only rows matching both the exact timestamp and the type.
			tb.where().eq("timestamp", timestamp).and().eq("itemType", itemType);
			tb.delete();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void deleteTimelineItemFromStartTimeToEndTimeWithItemType(long startTime, long endTime, int type) {
		try {
			DeleteBuilder<TimeLineItem, ?> tb;
			tb = databaseHelper.getDao(TimeLineItem.class).deleteBuilder();
			tb.where().ge("timestamp", startTime).and().le("timestamp", endTime).and().eq("itemType", type);
			int n = tb.delete();
			
			Log.d(getClass().getName(), "Deleted rows: " + n);
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void deleteTimelineItemsFromLocalByType(long startTime, long endTime, int type) {
		try {
			DeleteBuilder<TimeLineItem, ?> tb;
			tb = databaseHelper.getDao(TimeLineItem.class).deleteBuilder();
			// Rows without a serverId survive, so items not yet uploaded are not lost when server
			// data for the range is reloaded.
			tb.where().ge("timestamp", startTime).and().le("timestamp", endTime)
					  .and().eq("itemType", type)
					  .and().isNotNull("serverId");
			tb.delete();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void deleteThirdParties() {
		try {
			DeleteBuilder<ThirdParty, ?> tb;
			tb = databaseHelper.getDao(ThirdParty.class).deleteBuilder();
			// No where clause, so every ThirdParty row is deleted.
			tb.delete();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void deleteGraphItemsFromStartTimeToEndTime(long startTime, long endTime) {
		try {
			DeleteBuilder<GraphItem, ?> tb;
			tb = databaseHelper.getDao(GraphItem.class).deleteBuilder();
			// Inclusive on both ends; every graph item in the range is removed regardless of other
			// fields.
			tb.where().ge("timestamp", startTime).and().le("timestamp", endTime);
			tb.delete();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void batchSaveGraphItems(final List<GraphItem> graphItems) {
		try {
			final Dao<GraphItem, Integer> tpDao = databaseHelper.getDao(GraphItem.class);
			tpDao.callBatchTasks(new Callable<Void>() {  
			    public Void call() throws Exception {  
			        for (GraphItem param : graphItems) {
			        	// Items whose average value is -1 are skipped and never stored.
			        	if (param.getAverageValue() != -1) {
			        		tpDao.create(param);
			        	}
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
	
	public List<GraphItem> findGraphItems(long startTime, long endTime) {
		List<GraphItem> graphItems = null;
		
		try {
			QueryBuilder<GraphItem, ?> qb = databaseHelper.getDao(GraphItem.class).queryBuilder();
			qb.where().ge("timestamp", startTime).and().le("timestamp", endTime);

			qb.orderBy("timestamp", true);
			graphItems = qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			graphItems = new ArrayList<GraphItem>();
		}
		
		return graphItems;
	}
	
	public List<ThirdParty> findAllThirdPartyService() {
		List<ThirdParty> thirdParties = null;
		try {
			// Null on error, an empty list when no rows exist.
			thirdParties = databaseHelper.getDao(ThirdParty.class).queryForAll();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return thirdParties;
	}
	
	public void deleteWorldFeedItemInfo() {
		deleleAllDataWithType(WorldFeedItem.class);
	}
	
	public List<WorldFeedItem> queryWorldFeedItem() {
		
		// Unchecked cast of the wildcard list; the result is null when the query fails.
		return (List<WorldFeedItem>)queryAllDataWithType(WorldFeedItem.class);
	}
	
	public void deleteSocialProfile()
	{
		try {
			Dao dao = databaseHelper.getDao(SocialProfile.class);
			
			DeleteBuilder db = dao.deleteBuilder();
			
			// Deletes every SocialProfile row, leaving currentSocialProfile to return null.
			db.delete();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	/**
	 * 
	 * @param dataType
	 * @return all rows of the given type, null on error
	 */
	public List<? extends Requestable> queryAllDataWithType(Class<? extends Requestable> dataType) {
		
		try {
			return databaseHelper.getDao(dataType).queryBuilder().query();
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			return null;
		}
	}


	public boolean hasGoalBeforeTimestamp(long timestamp) {
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			
			// True if any goal ended at or before timestamp, which must be in the goal tables'
			// seconds.
			qb.where().le("endTime", timestamp);
			
			return qb.query().size() > 0;
		} catch (SQLException e) {
			
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			
			return false;
		}
	}


	public Goal getLatestRightGoal(long currentStartTime) {
		Goal goal = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// Strictly later start, ascending, so this is the next goal after currentStartTime, or
			// null.
			qb.where().gt("startTime", currentStartTime);
			qb.orderBy("startTime", true);
			
			List<Goal> goals = qb.query();
			
			goal = goals.size() > 0 ? goals.get(0) : null;
			
			if(goal != null){
				goal.buildObjectFields();
			}
			
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		return goal;
	}
	
	public void deleteSleepGoalProgress(long startTime, long endTime) {
		try {
			
			DeleteBuilder<SleepGoalProgress, ?> db = databaseHelper.getDao(SleepGoalProgress.class).deleteBuilder();
			
			// Inclusive timestamp range; all progress rows in it are deleted.
			db.where().ge("timestamp", startTime).and().le("timestamp", endTime);
			
			db.delete();
		} 
		catch (SQLException e) 
		{
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
	}
	
	public void forceUpdateGoal(Goal updateGoal){
		
		// The rows are matched by serverId, so goals without one are ignored.
		if (StringUtils.isBlank(updateGoal.getServerId())) {
			return;
		}
		
		List<Goal> goals = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			qb.where().eq("serverId", updateGoal.getServerId());
			goals = qb.query();
			
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		boolean needUpdate = updateGoal.isNeedUpdate();
		
		// Every row with this serverId is deleted and the incoming goal saved in its place, with
		// needUpdate OR-ed from the deleted rows.
		if(goals != null){
			for (Goal temp : goals) {
				if (temp.isNeedUpdate()){
					needUpdate = true;
				}
				databaseHelper.delete(temp);
			}
		}
		
		updateGoal.setNeedUpdate(needUpdate);
		updateGoal.buildJsonFields();
		databaseHelper.save(updateGoal);
	}

	public boolean isExistingAnyGoal(){
		long rowsInGoalTable = 0;
		try {
			rowsInGoalTable = databaseHelper.getDao(Goal.class).countOf();
		} catch (SQLException e) {
			
			// Unlike most handlers here, the exception is not passed to the log.
			Log.e(getClass().getName(), "SQL QUERY ERROR");
			
			return false;
		}
		
		return rowsInGoalTable>0;
	}

	public void saveSleepGoalProgress(SleepGoalProgress progress) {
		
		// Serializes the progress to its JSON field before saving; getSleepProgressesInRange
		// reverses this with buildObj.
		progress.buildJson();
		
		// The cast selects the save(Object) overload.
		save((Object)progress);
	}

	public List<SleepGoalProgress> getSleepProgressesInRange(long start, long end) {
		List<SleepGoalProgress> progresses;
		try {
			QueryBuilder<SleepGoalProgress, ?> qb = databaseHelper.getDao(SleepGoalProgress.class).queryBuilder();
			
			qb.where().ge("timestamp", start).and().le("timestamp", end);
			
			progresses = qb.query();
			
			for(SleepGoalProgress progress : progresses){
				progress.buildObj();
			}
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
			progresses = new ArrayList<SleepGoalProgress>();
		}
		
		return progresses;
	}

	public void delete(Object delete) {
		
		databaseHelper.delete(delete);
	}

	/**
	 * Like replaceGoal, but the stored rows' needUpdate flags are not OR-ed in: the single-row
	 * path takes the flag from goal alone, and so does the multi-row path.
	 */
	public void updateLocalGoal(Goal goal) {
		List<Goal> goals = null;
		
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			qb.where().eq("startTime", goal.getStartTime());
			goals = qb.query();
			
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		// Missing rows or a failed query both lead to inserting goal as given.
		if(goals == null || goals.size() == 0){
			goal.buildJsonFields();
			databaseHelper.save(goal);
			return;
		}
		
		if(goals.size() == 1){
			goals.get(0).updateGoalValuesFromGoal(goal);
			goals.get(0).setNeedUpdate(goal.isNeedUpdate());
			goals.get(0).buildJsonFields();
			databaseHelper.save(goals.get(0));
			return;
		}

		// several goals share the start time: keep the one with the same localId, delete the rest
		boolean needUpdate = goal.isNeedUpdate();
		Goal goalWithID = null;
		for (Goal temp : goals) {
			// Rows with another localId are deleted, leaving at most the one sharing goal's
			// localId.
			if (temp.getLocalId().equals(goal.getLocalId())) {
				goalWithID = temp;
			} else {
				databaseHelper.delete(temp);
			}
		}
		
		if(goalWithID == null) {
			goal.buildJsonFields();
			databaseHelper.save(goal);
			return;
		} 
		
		goalWithID.updateGoalValuesFromGoal(goal);
		goalWithID.setNeedUpdate(needUpdate);
		goalWithID.buildJsonFields();
		databaseHelper.save(goalWithID);
	}

	public List<Goal> searchGoalIn(long startTimestamp, long endTimestamp) {
		List<Goal> goals = null;
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// Only goals lying fully inside the range, ascending by start, with object fields
			// built.
			qb.where().ge("startTime", startTimestamp).and().le("endTime", endTimestamp);
			qb.orderBy("startTime", true);
			goals = qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		if (goals != null) {
			for (Goal goal : goals) {
				goal.buildObjectFields();
			}
		} else {
			goals = new ArrayList<Goal>();
		}
		
		return goals;
	}

	public List<Goal> searchGoalsByDesc(long endTimestamp, Long limit) {
		List<Goal> goals = null;
		try {
			QueryBuilder<Goal, ?> qb = databaseHelper.getDao(Goal.class).queryBuilder();
			// Goals ending at or before endTimestamp, latest end first, capped at limit.
			qb.where().le("endTime", endTimestamp);
			qb.orderBy("endTime", false);
			qb.limit(limit);
			goals = qb.query();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "SQL QUERY ERROR", e);
		}
		
		if (goals != null) {
			for (Goal goal : goals) {
				goal.buildObjectFields();
			}
		} else {
			goals = new ArrayList<Goal>();
		}
		
		return goals;
	}

	public void saveServerTimeLineItem(TimeLineItem newItem) {
		// Converts the item's data to JSON before saving directly through the helper, bypassing
		// TimeLineItemService.
		newItem.buildDataToJson();
		databaseHelper.save(newItem);
	}
}
