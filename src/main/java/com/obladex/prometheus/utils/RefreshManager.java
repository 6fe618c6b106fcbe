/*
 * Keeps one pending refresh level for the home screen, plus day-change and time-zone-change flags,
 * all in static state. Callers raise the level with setRefreshType. refresh then performs the work
 * for that level on a HomeScreenActivity and resets the level to none.
 */
package com.obladex.prometheus.utils;

import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.loadingmodules.NetworkRequestHandler;
import com.obladex.prometheus.loadingmodules.SynchronizedCacheHelper;
import com.obladex.prometheus.services.GoalProvider;
import com.obladex.prometheus.services.GoalService;

import java.util.Calendar;
import java.util.TimeZone;

public class RefreshManager {
	/**
	 * Levels are compared numerically by setRefreshType, so a higher value replaces a lower
	 * pending one.
	 */
	public static int REFRESH_TYPE_NONE = 0;
	public static int REFRESH_SIMPLE = 1;
	public static int REFRESH_TYPE_LOCAL = 2;
	public static int REFRESH_TYPE_NEED_CLREA = 3;
	public static int REFRESH_TYPE_REMOTE = 4;
	
	private static int type = REFRESH_TYPE_NONE;
	private static boolean isTimezoneChanged = false;
	private static boolean isDayChanged = false;

	public static void dayChangeDetect() {
		// Compares the end time of the interval computed for now with the cached
		// PrometheusUtils.TODAY end time; any difference sets the flag.
		if (DateUtil.getTimeIntervalSince1970(Calendar.getInstance()).endTime != PrometheusUtils.TODAY.endTime) {
			isDayChanged = true;
		} else {
			isDayChanged = false;
		}
	}
	
	public static int getRefreshType() {
		return type;
	}
	
	public static boolean isDayChanged() {
		return isDayChanged;
	}
	
	public static boolean isTimezoneChanged() {
		return isTimezoneChanged;
	}
	
	public static void refresh(HomeScreenActivity homeScreenActivity) {
		if (type == REFRESH_TYPE_NONE) {
			return;
		} else if (type == REFRESH_SIMPLE) {
			homeScreenActivity.refreshCurrentFragment();
		} else if (type == REFRESH_TYPE_LOCAL) {
			GoalService.getInstance().clear();
			homeScreenActivity.attempLoadGoals(false);
		} else if (type == REFRESH_TYPE_NEED_CLREA) {
			GoalService.getInstance().clear();
			homeScreenActivity.getCurrentFragment().clearFragmentCache();
			SynchronizedCacheHelper.sharedHelper().clear();
			homeScreenActivity.attempLoadGoals(false);
			NetworkRequestHandler.sharedHandler().clearSessionLoadingHistory();
		} else if (type == REFRESH_TYPE_REMOTE) {
			GoalService.getInstance().clear();
			homeScreenActivity.getCurrentFragment().clearFragmentCache();
			SynchronizedCacheHelper.sharedHelper().clear();
			NetworkRequestHandler.sharedHandler().clearAllHistory();
			homeScreenActivity.loadFromRemote();
		}
		// Reached only after a refresh branch ran; the early return for none leaves the state
		// unchanged.
		type = REFRESH_TYPE_NONE;
	}
	
	// only raises the pending refresh type, never lowers it
	public static void setRefreshType(int refreshType) {
		// Example: a pending LOCAL (2) followed by SIMPLE (1) keeps 2; a later REMOTE (4) replaces
		// it.
		if (refreshType <= type) {
			return;
		}
		type = refreshType;
	}
	
	public static void timezoneDetect() {
		String timezoneId = GoalService.getLatestTimezoneId();
		// On a change the new id is saved before the flag is set, so the next call reports no
		// change unless the zone moves again.
		if (timezoneId.equals(TimeZone.getDefault().getID())) {
			isTimezoneChanged = false;
			return;
		}
		GoalService.saveLatestTimezoneId(TimeZone.getDefault().getID());
		GoalProvider.getDefault().resetTimezoneDetect();
		isTimezoneChanged = true;
	}
}
