/*
 * Keeps weekly and monthly aggregates in a local store through QueryManager, refreshes them from
 * the remote API through APIClient.DataAPI, and reports each outcome to at most one registered
 * handler per kind. A search reads local rows first and either posts them at once or starts a
 * remote load. On a remote response, each item is saved, and then all local rows are read again
 * and posted. On an error, the local rows are posted with a failure code. Daily sleep loads hand
 * the timeline items to TimeLineItemService and post only a status. Two update methods add sleep
 * seconds or goal points to the stored week and month totals.
 */
package com.obladex.prometheus.services;

import com.android.volley.VolleyError;
import com.obladex.prometheus.core.APIClient;
import com.obladex.prometheus.core.RequestListener;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.MonthlyAggregate;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.WeeklyAggregate;
import com.obladex.prometheus.request.MonthlyRequest;
import com.obladex.prometheus.request.TimeLineItemRequest;
import com.obladex.prometheus.request.WeeklyRequest;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.QueryManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class AggregateService {
	/**
	 * Lazily created singleton; only getDefault assigns it, inside a lock on the class.
	 */
	private static AggregateService sDefaultInstance;
	private final QueryManager queryManager;
	/**
	 * One handler slot per result kind, so each setter replaces the previous handler. While a slot
	 * is null, results of that kind are dropped by the post methods.
	 */
	private SearchWeeklyResultHandler searchWeeklyResultHandler;
	private SearchMonthlyResultHandler searchMonthlyResultHandler;
	private SearchDailySleepResultHandler searchDailySleepResultHandler;
	private RequestListener<TimeLineItemRequest> sleepTimelineSearchListener;
	/**
	 * On error, the handler still gets whatever weekly rows are cached locally, with the failure
	 * code 0. On success, every downloaded item is saved or replaced before the reload, so the
	 * posted list is the full local set and not just the downloaded items.
	 */
	private RequestListener<WeeklyRequest> weeklyRequestListener = new RequestListener<WeeklyRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// An empty string makes searchWeeklyFromLocal query with timestamp 0.
			List<WeeklyAggregate>  weeklyAggregates = searchWeeklyFromLocal("");
			postLoadWeeklyFinishedEvent(weeklyAggregates,WeeklyEventResult.WEEKLY_SEARCH_RESULT_FAILED);
		}

		@Override
		public void onResponse(WeeklyRequest response) {
			List<WeeklyAggregate> weeklyAggregateItems = response.exportWeeklyAggregateItem();
			for (WeeklyAggregate weeklyAggregate : weeklyAggregateItems) {
				queryManager.saveOrReplaceWeekly(weeklyAggregate);
			}
			List<WeeklyAggregate>  weeklyAggregates = searchWeeklyFromLocal("");
			postLoadWeeklyFinishedEvent(weeklyAggregates,WeeklyEventResult.WEEKLY_SEARCH_RESULT_SUCESSFUL);			
		}
	};

	/**
	 * Follows the same save-then-reload flow as the weekly listener. Success posts code 1 and
	 * failure posts code 0.
	 */
	private RequestListener<MonthlyRequest> monthlyRequestListener = new RequestListener<MonthlyRequest>() {

		@Override
		public void onErrorResponse(VolleyError error) {
			List<MonthlyAggregate>  monthlyAggregates = searchMonthlyFromLocal("");
			postLoadMonthlyFinishedEvent(monthlyAggregates,MonthlyEventResult.WEEKLY_SEARCH_RESULT_FAILED);			
		}

		@Override
		public void onResponse(MonthlyRequest response) {
			List<MonthlyAggregate> monthlyAggregateItems = response.exportMonthlyAggregateItem();
			for (MonthlyAggregate monthlyAggregate : monthlyAggregateItems) {
				queryManager.saveOrReplaceMonthly(monthlyAggregate);
			}
			List<MonthlyAggregate>  monthlyAggregates = searchMonthlyFromLocal("");
			postLoadMonthlyFinishedEvent(monthlyAggregates,MonthlyEventResult.WEEKLY_SEARCH_RESULT_SUCESSFUL);			
		}
	};
	
	private AggregateService() {
		// Built in the constructor and shared by every loadDailySleepFromRemote call. A success
		// replaces the stored server sleep sessions before the status is posted, so a handler
		// reading local data afterwards sees the new items.
		sleepTimelineSearchListener = new RequestListener<TimeLineItemRequest>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				postLoadDailySleepFinishedEvent(DailySleepEventResult.DAILY_SEARCH_RESULT_FAILED);
			}

			@Override
			public void onResponse(TimeLineItemRequest response) {
				List<TimeLineItem>  itemList =  response.timeLineItems;
				TimeLineItemService.getInstance().replaceSleepSessionsServerItems(itemList);
				postLoadDailySleepFinishedEvent(DailySleepEventResult.DAILY_SEARCH_RESULT_SUCESSFUL);
			}			
		};
		// Assigned here because the field is final, so it is set before any listener callback can
		// use it.
		queryManager = QueryManager. getInstance();
	}

	/**
	 * Parses a "yyyy-MM-dd" day through DateUtil's GMT0 conversion and returns the milliseconds
	 * from Date.getTime().
	 */
	public static long changeDayStringToMilliseconds(String day) {
		Date d = DateUtil.convertToDateInGMT0(day, "yyyy-MM-dd");
		return d.getTime();
	}

	/**
	 * The whole check-and-create runs under the class lock, so concurrent first calls still
	 * produce a single instance.
	 */
	public static AggregateService getDefault() {
		synchronized (AggregateService.class)
		{
			if (sDefaultInstance == null)
			{
				sDefaultInstance = new AggregateService();
			}
			return sDefaultInstance;
		}
	}
	
	/**
	 * Passes the reference date through unchanged. Callers send "" when there is no second local
	 * row to anchor on.
	 */
	private void loadMonthlyFromRemote(String date) {
		APIClient.DataAPI.loadMonthlyReport(date, monthlyRequestListener);	
	}

	private void loadWeeklyFromRemote(String date) {
		APIClient.DataAPI.loadWeeklyReport(date, weeklyRequestListener);		
	}

	/**
	 * The handler is read at post time, so a handler set or cleared while a request is in flight
	 * decides who, if anyone, gets the result.
	 */
	private void postLoadDailySleepFinishedEvent(int result) {
		if (searchDailySleepResultHandler != null) {
			DailySleepEventResult searchDailySleepEventResult = new DailySleepEventResult();
			searchDailySleepEventResult.setResult(result);
			searchDailySleepResultHandler.onReceiveResult(searchDailySleepEventResult);
		}
	}
	
	
	private void postLoadMonthlyFinishedEvent(List<MonthlyAggregate> monthlyAggregates,int result) {
		if (searchMonthlyResultHandler != null) {
			MonthlyEventResult searchWeeklyEventResult = new MonthlyEventResult();
			searchWeeklyEventResult.setResult(result);
			searchWeeklyEventResult.setMonthlyAggregates(monthlyAggregates);
			searchMonthlyResultHandler.onReceiveResult(searchWeeklyEventResult);
		}		
	}

	private void postLoadWeeklyFinishedEvent(List<WeeklyAggregate> weeklyAggregates,int result) {
		if (searchWeeklyResultHandler != null) {
			WeeklyEventResult searchWeeklyEventResult = new WeeklyEventResult();
			searchWeeklyEventResult.setResult(result);
			searchWeeklyEventResult.setWeeklyAggregates(weeklyAggregates);
			searchWeeklyResultHandler.onReceiveResult(searchWeeklyEventResult);
		}
	}

	/**
	 * Only the result handlers are cleared; requests already sent still complete and save their
	 * data, but their events are discarded.
	 */
	public void clearListeners() {
		searchWeeklyResultHandler = null;
		searchMonthlyResultHandler = null;
		searchDailySleepResultHandler = null;
	}

	/**
	 * The outcome arrives later through sleepTimelineSearchListener, not as a return value.
	 */
	public void loadDailySleepFromRemote(Goal goal) {	
		// 5: timeline item type of sleep sessions
		APIClient.DataAPI.downloadTimelineItemsWithType(goal, 5, sleepTimelineSearchListener);
	}

	/**
	 * Uses the date of the second local row (index 1) as the remote reference. For example, rows
	 * [A, B, C] send B.getDate(). With zero or one row it sends "".
	 */
	public void pullToRefreshMonthly(){
		List<MonthlyAggregate> results = searchMonthlyFromLocal("");
		if (results.size() > 1) {
			MonthlyAggregate monthlyAggregate = results.get(1);
			loadMonthlyFromRemote(monthlyAggregate.getDate());
		} else {
			loadMonthlyFromRemote("");
		}
	}

	public void pullToRefreshWeekly(){
		List<WeeklyAggregate> results = searchWeeklyFromLocal("");
		if (results.size() > 1) {
			WeeklyAggregate weeklyAggregate = results.get(1);
			loadWeeklyFromRemote(weeklyAggregate.getDate());
		} else {
			loadWeeklyFromRemote("");
		}
	}

	/**
	 * Local results are posted directly only when onlyLocalFlag is false, the list is non-empty
	 * and the first row's date equals DateUtil's current month start. Any other case, including a
	 * true onlyLocalFlag, takes the remote path. Because of short-circuiting, get(0) runs only on
	 * a non-empty list.
	 */
	public void searchMonthlyAggregate(String currentMonthStartDate,boolean onlyLocalFlag) {
		List<MonthlyAggregate> results =  searchMonthlyFromLocal( currentMonthStartDate);
		if (onlyLocalFlag || (results.size() == 0)|| !DateUtil.getCurrentMonthStartDay().equals(results.get(0).getDate())) {
			if (results.size() > 1) {
				MonthlyAggregate monthlyAggregate = results.get(1);
				loadMonthlyFromRemote(monthlyAggregate.getDate());
			} else {
				loadMonthlyFromRemote("");
			}
		} else {
			postLoadMonthlyFinishedEvent(results,MonthlyEventResult.WEEKLY_SEARCH_RESULT_SUCESSFUL);	
		}
	}

	/**
	 * A null, empty or whitespace-only date leaves the timestamp at 0. Otherwise the day is turned
	 * into epoch milliseconds for the query.
	 */
	public List<MonthlyAggregate> searchMonthlyFromLocal(String currentMonthStartDate) {
		long timeStamp = 0 ;
		if (StringUtils.isNotBlank(currentMonthStartDate)) {
			timeStamp = changeDayStringToMilliseconds(currentMonthStartDate);
		}
		return queryManager.queryMonthlyAggregate(timeStamp);
	}

	/**
	 * Uses the same decision as searchMonthlyAggregate, but compares against DateUtil's current
	 * week start day.
	 */
	public void searchWeeklyAggregate(String currentWeekStartDate,boolean onlyLocalFlag) {
		List<WeeklyAggregate> results =  searchWeeklyFromLocal( currentWeekStartDate);
		if (onlyLocalFlag || (results.size() == 0)|| !DateUtil.getCurrenWeekStartDay().equals(results.get(0).getDate())) {
			if (results.size() > 1) {
				WeeklyAggregate weeklyAggregate = results.get(1);
				loadWeeklyFromRemote(weeklyAggregate.getDate());
			} else {
				loadWeeklyFromRemote("");
			}
		} else {
			postLoadWeeklyFinishedEvent(results,WeeklyEventResult.WEEKLY_SEARCH_RESULT_SUCESSFUL);
		}
	}

	/**
	 * A blank or null date queries with timestamp 0, which is what the listeners and
	 * pull-to-refresh use.
	 */
	public List<WeeklyAggregate>  searchWeeklyFromLocal(String currentWeekStartDate) {
		long timeStamp = 0 ;
		if (StringUtils.isNotBlank(currentWeekStartDate)) {
			timeStamp = changeDayStringToMilliseconds(currentWeekStartDate);
		}
		return queryManager.queryWeeklyAggregate(timeStamp);
	}

	public void setSearchDailySleepResultHandler(SearchDailySleepResultHandler searchDailySleepResultHandler) {
		this.searchDailySleepResultHandler = searchDailySleepResultHandler;
	}

	public void setSearchMonthlyResultHandler(SearchMonthlyResultHandler searchMonthlyResultHandler) {
		this.searchMonthlyResultHandler = searchMonthlyResultHandler;
	}
	
	public void setSearchWeeklyResultHandler(
			SearchWeeklyResultHandler searchWeeklyResultHandler) {
		this.searchWeeklyResultHandler = searchWeeklyResultHandler;
	}

	public interface SearchWeeklyResultHandler {
		public void onReceiveResult(WeeklyEventResult weeklyEventResult);
	}

	public interface SearchMonthlyResultHandler {
		public void onReceiveResult(MonthlyEventResult weeklyEventResult);
	}
	
	public interface SearchDailySleepResultHandler {
		public void onReceiveResult(DailySleepEventResult dailySleepEventResult);
	}

	/**
	 * Adds each session's real sleep to the stored week total and then to the month total.
	 * Sessions with null data are skipped, and a null list does nothing. For example, 450 real
	 * sleep minutes add 60 * 450 = 27000 seconds. The product is computed as a long and then cast
	 * to int.
	 */
	public void updateLocalWeeklyAndMonthLySleepSeconds(List<TimeLineItem> sleepSessionServerItems) {
		if (sleepSessionServerItems != null) {
			for (TimeLineItem timeLineItem : sleepSessionServerItems) {
				if (timeLineItem.getData() != null) {
					// The cast assumes every item with data carries sleep-session data. Any other
					// type would throw ClassCastException and stop the loop.
					TimelimeItemSleepSessionData  sleepSessionData = (TimelimeItemSleepSessionData) timeLineItem.getData();
					// The real end time is in seconds and is scaled to milliseconds. The Calendar
					// uses the device's default time zone, so the week and month keys follow local
					// dates.
					long endTime = 1000L * sleepSessionData.getRealEndTime();
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(endTime);
					String weekStartday = DateUtil.getSpecificWeekStartDay(calendar);
					WeeklyAggregate weeklyAggregate = queryManager.querySpecificWeeklyAggregate(weekStartday);
					if (weeklyAggregate != null) {
						weeklyAggregate.setTotalSleepSeconds(weeklyAggregate.getTotalSleepSeconds() + (int)(60L * sleepSessionData.getRealSleepTimeInMinutes()) );
						queryManager.save(weeklyAggregate);
					} else {
						// Skipping here leaves this session's month untouched as well; the remaining
						// sessions are still applied.
						continue;
					}
					// Reached only when the week row existed, because a missing week continues the
					// loop first.
					String monthStartday = DateUtil.getSpecificMonthStartDay(calendar);
					MonthlyAggregate monthlyAggregate = queryManager.querySpecificMonthlyAggregate(monthStartday);
					if (monthlyAggregate != null) {
						monthlyAggregate.setTotalSleepSeconds(monthlyAggregate.getTotalSleepSeconds() + (int)(60L * sleepSessionData.getRealSleepTimeInMinutes()) );
						queryManager.save(monthlyAggregate);
					} else {
						continue;
					}
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Adds the goal's points to the stored week and month that contain its start time. A null goal
	 * is a no-op.
	 */
	public void updateLocalWeeklyAndMonthlyPoints(Goal goal) {
		if (goal!= null) {
			// Adds the goal's own zone offset before reading the time in a GMT Calendar, so the
			// fields show the goal's local wall-clock date. For example, a start of 1000 s with an
			// offset of 3600 s gives 4600000 ms.
			long endTime = 1000L * (goal.getStartTime() + goal.getTimeZoneOffsetInSeconds());
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(endTime);

			String weekStartday = DateUtil.getSpecificWeekStartDay(calendar);
			WeeklyAggregate weeklyAggregate = queryManager.querySpecificWeeklyAggregate(weekStartday);
			if (weeklyAggregate != null) {
				weeklyAggregate.setTotalPoints(weeklyAggregate.getTotalPoints() + goal.getPoints() );
				queryManager.save(weeklyAggregate);
			} else {
				// Returning here also skips the month update, so a missing week row leaves both
				// totals unchanged.
				return;
			}
			
			String monthStartday = DateUtil.getSpecificMonthStartDay(calendar);
			MonthlyAggregate monthlyAggregate = queryManager.querySpecificMonthlyAggregate(monthStartday);
			if (monthlyAggregate != null) {
				monthlyAggregate.setTotalPoints(monthlyAggregate.getTotalPoints() + goal.getPoints());
				queryManager.save(monthlyAggregate);
			} else {
				return;
			}
		}
	}
	
	/**
	 * A non-static inner class, so instances need an enclosing AggregateService. The post methods
	 * create them. The result is 1 for success and 0 for failure, and the list is the local rows
	 * read at post time.
	 */
	public class WeeklyEventResult {
		public static final int WEEKLY_SEARCH_RESULT_SUCESSFUL = 1;
		public static final int WEEKLY_SEARCH_RESULT_FAILED = 0;
		private int result;
		private List<WeeklyAggregate> weeklyAggregates;
		
		public int getResult() {
			return result;
		}
		
		public List<WeeklyAggregate> getWeeklyAggregates() {
			return weeklyAggregates;
		}
		
		public void setResult(int result) {
			this.result = result;
		}
		
		public void setWeeklyAggregates(List<WeeklyAggregate> weeklyAggregates) {
			this.weeklyAggregates = weeklyAggregates;
		}
	}
	
	/**
	 * Same shape as WeeklyEventResult but carries monthly rows. Its success and failure constants
	 * are also 1 and 0.
	 */
	public class MonthlyEventResult {
		public static final int WEEKLY_SEARCH_RESULT_SUCESSFUL = 1;
		public static final int WEEKLY_SEARCH_RESULT_FAILED = 0;
		private int result;
		private List<MonthlyAggregate> monthlyAggregates;
		
		public int getResult() {
			return result;
		}
		
		public List<MonthlyAggregate> getMonthlyAggregates() {
			return monthlyAggregates;
		}
		
		public void setResult(int result) {
			this.result = result;
		}
		
		public void setMonthlyAggregates(List<MonthlyAggregate> monthlyAggregates) {
			this.monthlyAggregates = monthlyAggregates;
		}
	}
	
	/**
	 * Carries only a status code. Callers that need the sleep items must read them from the local
	 * store after a success.
	 */
	public class DailySleepEventResult {
		public static final int DAILY_SEARCH_RESULT_SUCESSFUL = 1;
		public static final int DAILY_SEARCH_RESULT_FAILED = 0;
		private int result;
		
		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}
	}
	
}
