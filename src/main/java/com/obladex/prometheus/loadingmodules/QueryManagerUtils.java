/*
 * Builds the data for one goal's detail view from the local timeline store. queryDetailData
 * fetches timeline items once, for a window reaching 36 hours before the goal start. It splits
 * that single list into activity sessions, type 5 (sleep) and type 6 lists, and per-meal food
 * calories. It then adds graph items with legends built from the sorted type 6 list. Each filter
 * calls buildDataFromJson on the items it keeps, so parsed data is ready before the lists go into
 * DetailData.
 */
package com.obladex.prometheus.loadingmodules;

import android.util.Log;

import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelineFoodData;
import com.obladex.prometheus.models.ui.ActivityGraphData;
import com.obladex.prometheus.models.ui.FoodCaloriesData;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.SleepCalculationManager;
import com.obladex.prometheus.utils.QueryManager;
import com.obladex.prometheus.utils.importdata.GraphDataImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryManagerUtils {
	
	public static Goal queryGoal(long timeStamp) {
		// Delegates to GoalCalculationManager, passing true for both of getDisplayGoal's flags.
		return GoalCalculationManager.getDefault().getDisplayGoal(timeStamp, true, true);
	}

	public static ActivityGraphData queryActivityGraphData() {
		return null;
	}

	public static GoalSettings querySleepGoal() {
		return null;
	}

	public static Integer querySleepProgress() {
		return null;
	}

	//get TimeLineItem list during current goal cycle
	public static List<TimeLineItem> queryUnfilteredTimelineItems(long startTimestamp, long endTimestamp) {
		// fetch an extra 24 hours before the start
		return QueryManager.getInstance().queryTimeLineItems(startTimestamp - 86400L, endTimestamp);
	}
	
	//filter TimeLineItem of the given type from TimeLineItem list
	private static List<TimeLineItem> filteredItem(List<TimeLineItem> items, long startTimestamp, long endTimestamp,
			int filterType) {
		// A null input or an unsupported type yields an empty list rather than null.
		List<TimeLineItem> filteredItems = new ArrayList<TimeLineItem>();
		if (items == null) {
			return filteredItems;
		}
		if (!TimeLineItem.isItemTypeSupported(filterType)) {
			return filteredItems;
		}
		// For types other than sleep only the lower bound is applied here; endTimestamp is used
		// only when sleep items go to SleepCalculationManager.
		for (TimeLineItem item : items) {
			if (item.getItemType() == filterType) {
				// sleep items (type 5) are kept regardless of their start time
				if (filterType != TimelineItemTypeOptions.SLEEP_SESSION) {
					if (item.getTimestamp() < startTimestamp) {
						continue;
					}
				}
				// Parsed before the item is added, so callers can read its data straight from the
				// returned list.
				item.buildDataFromJson();
				filteredItems.add(item);
			}
		}
		if (filterType == TimelineItemTypeOptions.SLEEP_SESSION) {
			// Sleep items skip the start-time test above, so this call, which gets both bounds,
			// decides which of them fall in the period.
			filteredItems = SleepCalculationManager.getDefault().filterTimelineItems(
					filteredItems, startTimestamp, endTimestamp);
		}
		return filteredItems;
	}
	
	//filter activity session items (types 2, 300 and 301)
	private static List<TimeLineItem> filteredActivitySessionItems(List<TimeLineItem> items,
			long startTimestamp, long endTimestamp) {
		// Keeps the three session types when they start at or after startTimestamp; for items
		// sharing a timestamp and type, the first in list order wins.
		List<TimeLineItem> filteredItems = new ArrayList<TimeLineItem>();
		Map<String, Boolean> processedKeys = new HashMap<String, Boolean>();

		for (TimeLineItem item : items) {
			if (item.getItemType() == TimelineItemTypeOptions.SESSION_ACTIVE || item.getItemType() == TimelineItemTypeOptions.RUN_KEEPER
					|| item.getItemType() == TimelineItemTypeOptions.MAP_MY_FITNESS) {
				if (item.getTimestamp() < startTimestamp) {
					continue;
				}

				// Filter out duplicate items with the same timestamp and type
				String key = String.format("%d_%d", item.getTimestamp(), item.getItemType());
				// Two type 2 items both at 1000 give the key "1000_2" twice, so the second is
				// skipped and not parsed.
				if (processedKeys.get(key) != null) {
					continue;
				}

				item.buildDataFromJson();
				processedKeys.put(key, true);
				filteredItems.add(item);
			}
		}
		return filteredItems;
	}

	//filter food calories from TimeLineItem list
	private static FoodCaloriesData filteredFood(List<TimeLineItem> items, long timestamp) {
		float kcalBreakfast = 0.0f;
		float kcalLunch = 0.0f;
		float kcalDinner = 0.0f;
		float kcalSnack = 0.0f;
		// Only food items at or after the goal start count; their data is cast to TimelineFoodData
		// after parsing.
		for (TimeLineItem item : items) {
			if (TimelineItemTypeOptions.SESSION_FOOD == item.getItemType()) {
				if (item.getTimestamp() < timestamp) {
					continue;
				}
				item.buildDataFromJson();
				TimelineFoodData timelineFoodData = (TimelineFoodData) item.getData();
				// Meal names match exactly and case-sensitively; an item with any other name adds
				// to no meal and to no total.
				if ("Breakfast".equals(timelineFoodData.getMealName())) {
					kcalBreakfast += timelineFoodData.getEnergyConsumed();
					continue;
				}
				if ("Lunch".equals(timelineFoodData.getMealName())) {
					kcalLunch += timelineFoodData.getEnergyConsumed();
					continue;
				}
				if ("Dinner".equals(timelineFoodData.getMealName())) {
					kcalDinner += timelineFoodData.getEnergyConsumed();
					continue;
				}
				if ("Snacks".equals(timelineFoodData.getMealName())) {
					kcalSnack += timelineFoodData.getEnergyConsumed();
				}
			}
		}
		// Each meal is rounded before summing, so 100.4 and 200.4 give 100 + 200 = 300, not the
		// rounded sum 301.
		int breakfast = Math.round(kcalBreakfast);
		int lunch = Math.round(kcalLunch);
		int dinner = Math.round(kcalDinner);
		int snack = Math.round(kcalSnack);
		int total = breakfast + lunch + dinner + snack;
		return new FoodCaloriesData(breakfast, lunch, dinner, snack, total);
	}

	//the return value will be show on Activity Detail page
	public static DetailData queryDetailData(Goal goal) {
		// Java assertions run only when enabled; otherwise a null goal fails at getStartTime
		// below.
		assert goal != null;

		DetailData detailData = new DetailData();
		long timestampTodayStart = goal.getStartTime();
		// Twelve hours before the goal start; queryUnfilteredTimelineItems goes back another 24
		// hours. A start of 1,000,000 gives a fetch from 870,400.
		long startTimestamp = timestampTodayStart - 43200L;
		long endTimestamp = goal.getEndTime();

		// One fetch feeds every filter below, each re-checking its own lower bound against
		// timestampTodayStart.
		List<TimeLineItem> unfilteredItemlist = queryUnfilteredTimelineItems(startTimestamp, endTimestamp);

		// Filter out timelineItems
		List<TimeLineItem> activitySessionList = filteredActivitySessionItems(unfilteredItemlist,
				timestampTodayStart, endTimestamp);

		List<TimeLineItem> sleepList = filteredItem(unfilteredItemlist, timestampTodayStart, endTimestamp,
				5);

		List<TimeLineItem> timezoneList = filteredItem(unfilteredItemlist, timestampTodayStart, endTimestamp,
				6);

		FoodCaloriesData foodCalorieData = filteredFood(unfilteredItemlist, timestampTodayStart);

		detailData.setActivityItems(activitySessionList);
		detailData.setSleepItems(sleepList);
		detailData.setTimezoneItems(timezoneList);
		detailData.setFoodCaloriesData(foodCalorieData);

		// Prepare the graph data
		List graphList = QueryManager.getInstance().findGraphItems(
				timestampTodayStart, endTimestamp);
		Log.d("LoadingModules", "Load success " + graphList.size() + "graph items from DB");
		if (timezoneList != null) {
			// Orders type 6 items by ascending timestamp before getLegends reads them.
			Collections.sort(timezoneList, new Comparator<TimeLineItem>() {
				@Override
				public int compare(TimeLineItem lhs, TimeLineItem rhs) {

					return (int) (lhs.getTimestamp() - rhs.getTimestamp());
				}

			});
		}

		// The graph combines the goal, its raw graph items and legends derived from the sorted
		// type 6 list.
		ActivityGraphData activityGraphData = GraphDataImporter.getGraphData(
				goal, graphList, GraphDataImporter.getLegends(goal, timezoneList));

		detailData.setActivityGraphData(activityGraphData);

		Log.d("LoadingModules", "Query activity, sleep, timezone...from local db");
		return detailData;
	}
}
