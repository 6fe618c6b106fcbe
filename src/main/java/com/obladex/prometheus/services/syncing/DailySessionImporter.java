/*
 * Turns synced device data (per-minute activities, tag or triple-tap events and auto-sleep
 * records) into per-day sessions and home-data requests. The flash import pairs tag-in/tag-out
 * events, while the shine import uses bookmark timestamps. Each import first calls a
 * groupActivities overload to bucket activities into local-day ranges, using the timezone in
 * effect at each activity, and to attach that day's events and sleep records. It then runs the
 * day, sleep and graph builders per day in ascending day order, saves every request through
 * HomeDataUploader before starting the three uploads, and returns a SessionImportInfo debug
 * summary. The remaining static helpers convert raw device events into alternating tag events or
 * bookmark timestamps, build a manual-input timeline, or produce random mock data.
 */
package com.obladex.prometheus.services.syncing;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.SparseArray;

import com.obladex.algorithm.model.SleepRawData;
import com.obladex.ble.shine.result.SessionEvent;
import com.obladex.ble.shine.result.TapEventSummary;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.DayRange;
import com.obladex.prometheus.models.DistanceFactor;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.TimezoneService;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.story.service.HomeDataUploader;
import com.obladex.prometheus.tagging.ActivitySessionBuilder;
import com.obladex.prometheus.tagging.DaySessionBuilder;
import com.obladex.prometheus.tagging.SleepSessionBuilder;
import com.obladex.prometheus.tagging.TimelineItemSessionBuilder;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.FactorManager;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang3.mutable.MutableInt;

@SuppressLint("UseSparseArrays")
public class DailySessionImporter {
	private static final String TAG = "DailySessionImporter";
	/**
	 * Orders tag events by tagged timestamp, ascending; used by sortTagEventsByAsc and so by
	 * reOrganizeTagPairs before pairing.
	 */
	private static Comparator<TagEvent> tagAscComparator;
	/**
	 * Shared random source used only by mockTimelineData.
	 */
	private static Random rand;
	static {
		tagAscComparator = new Comparator<TagEvent>() {

			@Override
			public int compare(TagEvent lhs, TagEvent rhs) {
				// Compares explicitly rather than subtracting, because a long difference cast to
				// int could overflow and flip the sign; equal timestamps return 0, so
				// Collections.sort keeps their input order.
				if (lhs.getTaggedTimestamp() > rhs.getTaggedTimestamp()) {
					return 1;
				}
				if (lhs.getTaggedTimestamp() < rhs.getTaggedTimestamp()) {
					return -1;
				}
				return 0;
			}

		};
		rand = new Random();
	}

	/**
	 * Sums raw points, bipedal steps and per-activity distance over the list into one session of
	 * type 0; returns null for a null or empty list and expects the activities to be in time
	 * order, since span and start come from the first and last elements.
	 */
	public static ActivitySession activitySessionFromActivities(
			List<Activity> activities, Profile profile) {
		Log.d(TAG, "activity session from activities");
		int totalPoints = 0;
		int steps = 0;
		int n = activities != null ? activities.size() : 0;
		if(n == 0) return null;
		long timestamp = activities.get(0).getStartTime();
		// The end time is inclusive, hence the +1: first start 1000 and last end 1599 give a
		// duration of 600.
		int duration = (int) (activities.get(n - 1).getEndTime() + 1 - timestamp);
		double distance = 0;
		double height = profile.getHeight();
		DistanceFactor distanceFactor = FactorManager
				.readDistanceFactorsFromPreferences();
		CalorieFactor calorieFactor = FactorManager
				.readCalorieFactorsFromPreferences();
		// Distance is accumulated in feet per activity using the profile height and the stored
		// distance factor, then converted to miles once when stored.
		for (Activity a : activities) {
			totalPoints += a.getRawPoint();
			steps += a.getBipedalCount();
			distance += AlgorithmUtil.calculateDistanceInFeetFromActivity(a,
					height, distanceFactor);
		}

		// Calories come from the total points and body weight in kilograms, not from steps or
		// distance.
		double calories = AlgorithmUtil.scaledAreeFromPoint(totalPoints,
				profile.getWeightInKilogram(), calorieFactor);

		ActivitySession session = new ActivitySession();
		// The session stores the start time as an int, so the long timestamp is narrowed here.
		session.setStartTime((int) timestamp);
		session.setActivityType(0);
		session.setDuration(duration);
		session.setPoints(totalPoints);
		// No scaling is applied in this path, so points and raw points hold the same total.
		session.setRawPoints(totalPoints);
		session.setDistance(UnitConverter.convertFeetToMile(distance));
		session.setCalories(calories);
		session.setSteps(steps);
		return session;
	}

	/**
	 * Turns a flat, already alternating tag-event list into consecutive two-element pairs; null or
	 * empty input yields an empty list, never null.
	 */
	private static List<TagEvent[]> buildPairTagEventArray(
			List<TagEvent> tagEvents) {
		List<TagEvent[]> tagEventPairs = new ArrayList<TagEvent[]>();
		if (tagEvents == null || tagEvents.size() == 0)
			return tagEventPairs;
		int n = tagEvents.size();
		// An odd trailing event has no partner, so it is removed from the caller's list itself
		// before pairing; five events give two pairs.
		if (n % 2 != 0) {
			tagEvents.remove(tagEvents.size() - 1);
		}
		for (int i = 0; i < tagEvents.size(); i += 2) {
			TagEvent[] pair = new TagEvent[2];
			pair[0] = tagEvents.get(i);
			pair[1] = tagEvents.get(i + 1);
			tagEventPairs.add(pair);
		}
		return tagEventPairs;
	}

	/**
	 * Delegates to the default sleep builder to convert the SDK's auto-sleep records into sleep
	 * sessions.
	 */
	public static List<SleepSession> convertSleepSessionsFromSDK(
			List<SleepRawData> autoSleepSessions) {
		Log.d(TAG, "convertSleepSessionsFromSDK");
		SleepSessionBuilder builder = SleepSessionBuilder.defaultBuilder();
		return builder.createSleepSession(autoSleepSessions);
	}
	
	/**
	 * Flash path: activities are grouped per day with tag pairs and auto-sleep records, and
	 * auto-sleep is always used. An empty SessionImportInfo is returned when nothing is synced or
	 * grouped, and in that case nothing is saved or uploaded.
	 */
	public static SessionImportInfo importFlashSessionsFromSyncResult(ArrayList<Activity> activities,
			List<TagEvent> tagEvents, List<SleepRawData> autoSleepSessions,
			long goal, String caloriesFactor) {
		Log.d(TAG, "Import flash sessions from sync result");
		SessionImportInfo info;
		if (activities == null || activities.size() <= 0) {
			Log.d(TAG,"Nothing to import, synced activity size = 0");
			info = new SessionImportInfo();
			return info;
		}

		info = new SessionImportInfo();
		Map<Long, DailyActivityGroup> results = groupActivities(activities, tagEvents,
				autoSleepSessions);

		if (results == null || results.size() <= 0) {
			return info;
		}
		
		ProfileService ps = ProfileService.getInstance();
		Profile profile = ps.getCurrentProfile();
		
		Log.d(TAG, "Build timeline items");
		
		// HashMap keys have no order, so day start times are sorted to build and log the requests
		// oldest day first.
		List<Long> keySet = new ArrayList<Long>(results.keySet());
		Collections.sort(keySet);
		
		List daysRequests = new ArrayList();
		List sleepDayRequests = new ArrayList();
		List graphDayRequests = new ArrayList();
		
		for (Long key : keySet) {
			DailyActivityGroup group = results.get(key);
			
			List<Activity> activitiesInDay = group.activities;
			List<TagEvent[]> tagpairsInDay = group.tagEventPairs;
			// Receives the point adjustment the day builder computes; here it is only logged.
			MutableInt adjustPoints = new MutableInt(0);
			List<ActivitySession> sessions = DaySessionBuilder.defaultBuilder().buildActivitySessionsForFlash(activitiesInDay,
					tagpairsInDay, profile, adjustPoints, goal);
			int adjustPointValue = adjustPoints.getValue();
			Log.d(TAG, "Adjust point:" + adjustPointValue);
			List<SleepSession> sleepsessions = convertSleepSessionsFromSDK(group.autoSleepSessions);
			
			sleepDayRequests.add(SleepSessionBuilder.defaultBuilder().buildSleepDayRequest(sleepsessions, goal, group.dayRange, caloriesFactor));
			
			daysRequests.add(ActivitySessionBuilder.defaultBuilder().buildActivitySessionRequest(group.activities, sessions, group.dayRange, caloriesFactor));
			
			graphDayRequests.add(ActivitySessionBuilder.defaultBuilder().buildGraphDayRequest(group.activities, group.dayRange));
			
			SessionItemInfoEntry entry = new SessionItemInfoEntry();
			entry.goalStartTime = key;
			// The flash path always treats auto-sleep as enabled and builds no manual sleep
			// sessions, so the manual count is fixed at zero.
			entry.autoSleepState = true;
			entry.nAutoSleep = group.autoSleepSessions != null ? group.autoSleepSessions.size() : 0;
			entry.nManualSleep = 0;
			entry.tagEventsInfo = group.tagEventPairs;
			int nSessions = sessions != null ? sessions.size() : 0;
			StringBuffer buf = new StringBuffer();
			entry.nSession = nSessions;
			// Each session is inserted at the front, so the text lists the day's sessions from
			// last to first.
			for(int i = 0; i < nSessions ; i++) {
				ActivitySession session = sessions.get(i);
				buf.insert(0, "\nTimelineItem type: " + session.getActivityType() + " " + PrometheusUtils.gson.toJson(session));
			}
			entry.detailActivityInfo = buf.toString();
			info.addInfo(entry);
		}
		
		// save the day requests, then upload them
		HomeDataUploader.getDefault().saveActivityDay(daysRequests);
		
		// All three request kinds are saved for every day before any upload starts, so each upload
		// sees the complete batch from this sync.
		HomeDataUploader.getDefault().saveSleepDay(sleepDayRequests);
		
		HomeDataUploader.getDefault().saveGraphDay(graphDayRequests);
		
		Log.d(TAG, "save daily session finished");
				
		// Uploads are started only after all saves; the shine path uses the same order.
		HomeDataUploader.getDefault().uploadActivitySessions();
		
		HomeDataUploader.getDefault().uploadSleepSessions();
		
		HomeDataUploader.getDefault().uploadGraphSessions();
		return info;
	}

	/**
	 * Collects everything that belongs to one local day: its activities plus the bookmarks (shine
	 * path) or tag pairs (flash path) and auto-sleep records that fall inside its range.
	 */
	public static class DailyActivityGroup {
		public List<Activity> activities = new ArrayList<Activity>();
		public List<TagEvent[]> tagEventPairs = new ArrayList<TagEvent[]>();
		public List<Long> bookmarks = new ArrayList<Long>();
		/**
		 * The day range that defines membership; its start time is also the group's key in the
		 * grouping map.
		 */
		public DayRange dayRange;
		public List<SleepRawData> autoSleepSessions = new ArrayList<SleepRawData>();

		public DailyActivityGroup(DayRange dayRange) {
			this.dayRange = dayRange;
		}
	}

	/**
	 * Builds a timeline from a manual entry of steps over a number of minutes, saving the
	 * generated activities and bookmark only after the timeline builds without an exception.
	 */
	@SuppressLint("Assert")
	public static List<TimeLineItem> importManualInputData(long startTime,
			int steps, int duration, List<TripleTapTypeChanges> typeChangesList) {
		ProfileService ps = ProfileService.getInstance();
		Profile profile = ps.getCurrentProfile();
		List<Activity> activities = new ArrayList<Activity>();
		List<Long> bookmarks = new ArrayList<Long>();
		MutableInt adjustPoints = new MutableInt();
		// A single bookmark just before the start time marks where the manual entry begins.
		bookmarks.add(startTime - 1);
		float myHeight = (float) profile.getHeight();
		int n = duration;
		// Integer division spreads steps evenly and drops the remainder: 100 steps over 30 minutes
		// give 3 per minute, 90 in total. A duration of 0 throws ArithmeticException.
		int aveStep = steps / duration;
		// one activity per minute, steps spread evenly
		for (int i = 0; i < n; i++) {
			Activity activity = new Activity();
			activity.setStartTime(startTime + i * 60);
			activity.setEndTime(activity.getStartTime() + 60);
			activity.setBipedalCount(aveStep);
			// Intensity and points are derived per minute from the step count and the profile
			// height.
			activity.updateIntensityLevelAndPointWithHeightInInches(myHeight);
			activities.add(activity);
		}
		try {
			List<TimeLineItem> timeLineItems = TimelineItemSessionBuilder
					.defaultBuilder().buildTimelineItems(activities, bookmarks,
							typeChangesList, profile, adjustPoints, true);
			ActivityService.getInstance().batchSaveActivities(activities);
			ActivityService.getInstance().batchSaveBookmarks(bookmarks);
			return timeLineItems;
		} catch (Exception e) {
			e.printStackTrace();
			// Assertions are normally disabled on Android, so a failure here falls through to
			// returning null after the stack trace is printed.
			assert false;
		}
		return null;
	}

	/**
	 * Debug summary for one imported day, holding session details, sleep counts and the events
	 * used.
	 */
	public static class SessionItemInfoEntry {
		public String detailActivityInfo; 
		public List<TagEvent[]> tagEventsInfo = new ArrayList<TagEvent[]>();
		/**
		 * Filled only by the shine path; the flash path leaves it as this empty list.
		 */
		public List<Long> bookmarksInfo = new ArrayList<Long>();
		public int nSession;
		public int nManualSleep;
		public int nAutoSleep;
		public long goalStartTime;
		public boolean autoSleepState;
		
		/**
		 * Renders each pair as {timestamp,type,fixed}{timestamp,type,fixed}; every array must hold
		 * two events, and a null list throws.
		 */
		public static String convertTagEventsToText(List<TagEvent[]> list) {
			StringBuilder builder = new StringBuilder();
			for (TagEvent[] tagEvents : list) {
				builder.append("{")
				.append(tagEvents[0].getTaggedTimestamp())
				.append(",")
				.append(tagEvents[0].getTagType())
				.append(",")
				.append(tagEvents[0].isFixed())
				.append("}")
				.append("{")
				.append(tagEvents[1].getTaggedTimestamp())
				.append(",")
				.append(tagEvents[1].getTagType())
				.append(",")
				.append(tagEvents[1].isFixed())
				.append("}");	
			}
			return builder.toString();
		}
		@Override
         public String toString() {
			// Every part is inserted at the front, so the output reads in reverse: detail text
			// first, then auto-sleep flag, tags, bookmarks, session and sleep counts, and the goal
			// time last.
			StringBuffer buf = new StringBuffer();
			buf.insert(0, "\nGoal - " + String.valueOf(goalStartTime));
			buf.insert(0, "\nnAutoSleep = " + nAutoSleep);
			buf.insert(0, "\nnManualSleep - " + nManualSleep);
			buf.insert(0, "\nnSession - " + nSession);
			buf.insert(0, "\nBookmarks - " + bookmarksInfo.toString());
			buf.insert(0, "\nTagEvents - " + convertTagEventsToText(tagEventsInfo));
			buf.insert(0, "\nisEnabledAutoSleep - " + String.valueOf(autoSleepState));
			buf.insert(0, "\n" + String.valueOf(detailActivityInfo));
			return buf.toString();
		}
	}

	/**
	 * Accumulates one entry per imported day; a sync with nothing to import returns it with no
	 * entries.
	 */
	public static class SessionImportInfo {
		public List<SessionItemInfoEntry> infos = new ArrayList<SessionItemInfoEntry>();

		public void addInfo(SessionItemInfoEntry entry) {
			infos.add(entry);
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			// Front insertion prints the entries in reverse order of addition, so the newest day
			// appears first.
			for(SessionItemInfoEntry entry : infos) {
				buf.insert(0 , entry.toString() + "\n");
			}
			return buf.toString();
		}
	}

	/**
	 * Shine grouping: buckets activities into local days and attaches bookmarks and auto-sleep
	 * records by day range. Returns null when there are no activities, and only days with at least
	 * one activity get a group.
	 */
	private static Map<Long, DailyActivityGroup> groupActivities(
			List<Activity> activities, List<Long> bookmarks,
			List<SleepRawData> autoSleepSessions) {
		Map<Long, DailyActivityGroup> results = null;
		int nActivities = activities != null ? activities.size() : 0;
		int nBookmarks = bookmarks != null ? bookmarks.size() : 0;
		int nAutoSleepSesssion = autoSleepSessions != null ? autoSleepSessions
				.size() : 0;
		Log.d(TAG, "nBookmarks = " + nBookmarks);
		Log.d(TAG, "nAutoSleepSesssion = " + nAutoSleepSesssion);
		Log.d(TAG, "Start group activities");
		Log.d(TAG, "nActivities = " + nActivities);
		if (nActivities == 0) {
			return results;
		}
		results = new HashMap<Long, DailyActivityGroup>();

		DayRange currentDayRange = null;
		int startIndex = 0;
		long rangeStart = 0, rangeEnd = 0;

		// Timezone changes are keyed by change time, starting from the first activity; the index
		// into them only moves forward, so activities are expected in ascending start-time order.
		SparseArray<TimeZone> timezones = TimezoneService.getInstance()
				.getTimezoneChanges(activities.get(0).getStartTime());

		for (Activity activity : activities) {
			long baseTime = activity.getStartTime();

			// The day range is recomputed only when an activity falls outside the current one; the
			// initial 0..0 range forces a lookup for the first activity.
			if (baseTime < rangeStart || baseTime > rangeEnd) {
				// advance to the timezone in effect at this activity
				while (startIndex + 1 < timezones.size()
						&& baseTime > timezones.keyAt(startIndex + 1))
					startIndex++;
				currentDayRange = DateUtil.getSpecificDayRange(
						baseTime, timezones.valueAt(startIndex));

				rangeStart = currentDayRange.startTime;
				rangeEnd = currentDayRange.endTime;
			}
			if (currentDayRange != null) {
				// Days are keyed by their range start, so activities from the same local day share
				// a group even when they are not adjacent.
				Long tKey = currentDayRange.startTime;
				if (!results.containsKey(tKey)) {
					Log.d(TAG, "Result map for key " + tKey
									+ " is not existing, create new DailyActivityGroup");
					DailyActivityGroup group = new DailyActivityGroup(currentDayRange);
					results.put(tKey, group);
				}
					Log.d(TAG,
							"Put activity " + activity.getStartTime()
									+ " to group " + tKey);
					results.get(tKey).activities.add(activity);
			}
		}
		// Bookmarks and sleep records are scanned in full for each group, so ones outside every
		// activity day are dropped.
		for (Long key : results.keySet()) {
			DailyActivityGroup group = results.get(key);
			DayRange dayRange = group.dayRange;
			int j = 0;
			for (; j < nBookmarks; j++) {
				// A null bookmark is treated as 0 before the range test.
				Long b = bookmarks.get(j) != null ? bookmarks.get(j) : 0;
				if (b >= dayRange.startTime && b <= dayRange.endTime) {
					group.bookmarks.add(b);
				}
			}
			j = 0;
			while (j < nAutoSleepSesssion) {
				SleepRawData session = autoSleepSessions.get(j);
				Log.d(TAG,"group sleep session");
				// Sleep records belong to the day in which they end, so a night crossing midnight
				// goes to the next day.
				if (session.mEndTime >= dayRange.startTime && session.mEndTime <= dayRange.endTime) {
					group.autoSleepSessions.add(session);
					Log.d(TAG,"sleep session start time: " + session.mStartTime);
				}
				j++;
			}
		}

		return results;
	}
	
	

	/**
	 * Flash grouping: same day bucketing as the bookmark overload, but tag events are first paired
	 * and the pairs are attached instead of bookmarks.
	 */
	private static Map<Long, DailyActivityGroup> groupActivities(
			ArrayList<Activity> activities, List<TagEvent> tagEvents,
			List<SleepRawData> autoSleepSessions) {
		Map<Long, DailyActivityGroup> results = null;
		// Pairing happens before grouping, so an odd trailing event is dropped from the caller's
		// list even when there are no activities.
		List<TagEvent[]> tagEventPairList = buildPairTagEventArray(tagEvents);
		int nActivities = activities != null ? activities.size() : 0;
		int nTagPairs = tagEventPairList.size();
		int nAutoSleepSesssion = autoSleepSessions != null ? autoSleepSessions
				.size() : 0;
		Log.d(TAG, "nTagPairs = " + nTagPairs);
		Log.d(TAG, "nAutoSleepSesssion = " + nAutoSleepSesssion);
		Log.d(TAG, "Start group activities");
		Log.d(TAG, "nActivities = " + nActivities);
		if (nActivities == 0) {
			return results;
		}
		results = new HashMap<Long, DailyActivityGroup>();

		DayRange currentDayRange = null;
		int startIndex = 0;
		long rangeStart = 0, rangeEnd = 0;

		SparseArray<TimeZone> timezones = TimezoneService.getInstance()
				.getTimezoneChanges(activities.get(0).getStartTime());

		for (Activity activity : activities) {
			long baseTime = activity.getStartTime();

			if (baseTime < rangeStart || baseTime > rangeEnd) {
				// advance to the timezone in effect at this activity
				while (startIndex + 1 < timezones.size()
						&& baseTime > timezones.keyAt(startIndex + 1))
					startIndex++;
				currentDayRange = DateUtil.getSpecificDayRange(
						baseTime, timezones.valueAt(startIndex));

				rangeStart = currentDayRange.startTime;
				rangeEnd = currentDayRange.endTime;
			}
			if (currentDayRange != null) {
				Long tKey = currentDayRange.startTime;
				if (!results.containsKey(tKey)) {
					Log.d(TAG, "Result map for key " + tKey
									+ " is not existing, create new DailyActivityGroup");
					DailyActivityGroup group = new DailyActivityGroup(currentDayRange);
					results.put(tKey, group);
				}
					Log.d(TAG,
							"Put activity " + activity.getStartTime()
									+ " to group " + tKey);
					results.get(tKey).activities.add(activity);
			}
		}
		for (Long key : results.keySet()) {
			DailyActivityGroup group = results.get(key);
			DayRange dayRange = group.dayRange;
			for (TagEvent[] pair : tagEventPairList) {
				// A pair is kept only if it starts and ends inside the day and its end is strictly
				// after its start; a pair spanning midnight or with equal timestamps joins no
				// group.
				if (pair[0].getTaggedTimestamp() >= dayRange.startTime
						&& pair[1].getTaggedTimestamp() <= dayRange.endTime
						&& pair[1].getTaggedTimestamp()
								- pair[0].getTaggedTimestamp() > 0) {
					group.tagEventPairs.add(pair);
				}
			}
			int j = 0;
			while (j < nAutoSleepSesssion) {
				SleepRawData session = autoSleepSessions.get(j);
				if (session.mEndTime >= dayRange.startTime && session.mEndTime <= dayRange.endTime) {
					group.autoSleepSessions.add(session);
				}
				j++;
			}
		}

		return results;
	}

	
	/**
	 * Shine path: activities are grouped with bookmarks, and sleep for each day comes from
	 * auto-sleep records or from manual sessions depending on the current settings. An empty
	 * SessionImportInfo is returned when nothing is synced or grouped.
	 */
	public static SessionImportInfo importShineSessionsFromSyncResult(ArrayList<Activity> activities,
			List<Long> bookmarks, List<SleepRawData> autoSleepSessions,
			long goal, String caloriesFactor) {
		Log.d(TAG, "Start import shine sessions from sync result");
		SessionImportInfo info;
		if (activities == null || activities.size() <= 0) {
			Log.d(TAG,"Nothing to import, synced activity size = 0");
			info = new SessionImportInfo();
			return info;
		}

		info = new SessionImportInfo();
		Map<Long, DailyActivityGroup> results = groupActivities(activities, bookmarks,
				autoSleepSessions);
		
		List daysRequests = new ArrayList();
		List sleepDayRequests = new ArrayList();
		List graphDayRequests = new ArrayList();

		if (results == null || results.size() <= 0) {
			return info;
		}
		
		ProfileService ps = ProfileService.getInstance();
		Profile profile = ps.getCurrentProfile();
		
		Log.d(TAG, "Build timeline items");
		
		
		// Manual sleep sessions are built once from all synced activities and bookmarks and are
		// filtered per day below.
		List<SleepSession> sleepSessionsTotal = SleepSessionBuilder.defaultBuilder().createSleepSession(activities,  bookmarks);
		
		int nSleepSessions = sleepSessionsTotal != null ? sleepSessionsTotal.size() : 0;
		
		List<Long> keySet = new ArrayList<Long>(results.keySet());
		Collections.sort(keySet);
		
		
		
		for (Long key : keySet) {
			DailyActivityGroup group = results.get(key);
			
			DayRange dayRange = group.dayRange;
			
			Settings settings = Settings.currentSettings();
			List<Activity> activitiesInDay = group.activities;
			List<Long> bookmarksInday = group.bookmarks;
			MutableInt adjustPoints = new MutableInt(0);
			// Points are summed before and after building sessions so that any change the builder
			// makes to activity points in place shows up in the log.
			float sumPoints = 0;
			for(Activity activity : activitiesInDay) {
				sumPoints += activity.getPoint();
			}
			Log.d(TAG, group.dayRange.day + " sum points before scale:"+ sumPoints);
			List<ActivitySession> sessions = DaySessionBuilder.defaultBuilder().buildActivitySessions(activitiesInDay,
					bookmarksInday, profile, adjustPoints, goal);
			sumPoints = 0;
			for(Activity activity : activitiesInDay) {
				sumPoints += activity.getPoint();
			}
			
			Log.d(TAG, group.dayRange.day + " sum points after scale:"+ sumPoints);
			
			// Settings are read for every day, so the auto-sleep choice reflects their current
			// state at that point in the loop.
			boolean autoSleepState = settings.isAutoSleepState();
			int adjustPointValue = adjustPoints.getValue();
			Log.d(TAG, "Adjust point:" + adjustPointValue);
			List<SleepSession> sleepsessions = new ArrayList<SleepSession>();
			if(autoSleepState) {
				sleepsessions = convertSleepSessionsFromSDK(group.autoSleepSessions);
				Log.d(TAG, "Autosleep is on, import sleep sessions from SDK");
			} else {
				Log.d(TAG, "Autosleep is off, import sleep sessions manually");
				// Manual sessions are assigned to the day that contains their real end time.
				for(int i = 0; i < nSleepSessions ; i++) {
					SleepSession session = sleepSessionsTotal.get(i);
					long time = session.getRealEndTime();
					if(time >= dayRange.startTime && time <= dayRange.endTime) {
						sleepsessions.add(session);
					}
				}
			}
			
			sleepDayRequests.add(SleepSessionBuilder.defaultBuilder().buildSleepDayRequest(sleepsessions, goal, group.dayRange, caloriesFactor));
			
			daysRequests.add(ActivitySessionBuilder.defaultBuilder().buildActivitySessionRequest(group.activities, sessions, group.dayRange, caloriesFactor));
			
			graphDayRequests.add(ActivitySessionBuilder.defaultBuilder().buildGraphDayRequest(group.activities, group.dayRange));
			
			SessionItemInfoEntry entry = new SessionItemInfoEntry();
			entry.goalStartTime = key;
			entry.autoSleepState = autoSleepState;
			entry.nAutoSleep = group.autoSleepSessions != null ? group.autoSleepSessions.size() : 0;
			// This counts every manual session from the whole sync, not only this day's, and it is
			// filled even when auto-sleep is on.
			entry.nManualSleep = sleepSessionsTotal != null ? sleepSessionsTotal.size() : 0;
			entry.bookmarksInfo = group.bookmarks;
			int nSessions = sessions != null ? sessions.size() : 0;
			StringBuffer buf = new StringBuffer();
			entry.nSession = nSessions;
			for(int i = 0; i < nSessions ; i++) {
				ActivitySession session = sessions.get(i);
				buf.insert(0, "\nTimelineItem type: " + session.getActivityType() + " " + PrometheusUtils.gson.toJson(session));
			}
			entry.detailActivityInfo = buf.toString();
			info.addInfo(entry);
		}
		
		// save the day requests, then upload them
		HomeDataUploader.getDefault().saveActivityDay(daysRequests);
		
		HomeDataUploader.getDefault().saveSleepDay(sleepDayRequests);
		
		HomeDataUploader.getDefault().saveGraphDay(graphDayRequests);
		
		HomeDataUploader.getDefault().uploadActivitySessions();
		
		HomeDataUploader.getDefault().uploadSleepSessions();
		
		HomeDataUploader.getDefault().uploadGraphSessions();
		return info;
	}

	/**
	 * Returns random timeline data for today: 1 to 5 entries, spaced one hour apart from the start
	 * of today.
	 */
	public static List<TimeLineData> mockTimelineData() {
		List<TimeLineData> datas = new ArrayList<TimeLineData>();
		long today = PrometheusUtils.TODAY.startTime;
		int count = (1 + rand.nextInt(5));

		for (int i = 0; i < count; i++) {
			TimeLineData timeLineData = new TimeLineData();
			// Type is 0..7, points are 100..1099 and duration is 600..1599.
			timeLineData.setActivityType(rand.nextInt(8));
			timeLineData.setPoint(100 + rand.nextInt(1000));
			timeLineData.setTimestamp(today + 3600 * (i + 1));
			timeLineData.setDuration(600 + rand.nextInt(1000));
			datas.add(timeLineData);
		}

		return datas;
	}

	/**
	 * Maps session events of type 0 to tag-in (1) and type 1 to tag-out (2), skips any other type,
	 * then makes the tags alternate. Returns null for null or empty input, or when no event maps.
	 */
	public static List<TagEvent> importTaginTagoutBookmarks(
			List<SessionEvent> taginBookmarks) {
		if (taginBookmarks == null || taginBookmarks.size() == 0)
			return null;
		List<TagEvent> taggedBookmarks = new ArrayList<TagEvent>();
		for (SessionEvent session : taginBookmarks) {
			if (session.mType == 0) {
				taggedBookmarks.add(new TagEvent(session.mTimestamp, 1));
			} else if (session.mType == 1) {
				taggedBookmarks.add(new TagEvent(session.mTimestamp, 2));
			}
		}
		return reOrganizeTagPairs(taggedBookmarks);
	}

	/**
	 * Keeps only timestamps of tap events of type 2. Returns null for null or empty input, and an
	 * empty list when no event matches.
	 */
	public static List<Long> importTripleTapBookmarks(List<TapEventSummary> events) {
		List<Long> bookmarks = null;
		if (events != null && events.size() > 0) {
			bookmarks = new ArrayList<Long>();
			for (TapEventSummary event : events) {
				if (event.mTapType == 2)
					bookmarks.add(event.mTimestamp);
			}
		}
		return bookmarks;
	}

	// Keeps tag-in/tag-out events alternating; a tag-in followed by another
	// tag-in gets a fixed tag-out inserted before the second one.
	private static List<TagEvent> reOrganizeTagPairs(List<TagEvent> tagEvents) {
		List<TagEvent> result = null;
		if (tagEvents == null || tagEvents.size() == 0)
			return result;
		result = new ArrayList<TagEvent>();
		// Sorts the caller's list in place so pairing follows time order.
		sortTagEventsByAsc(tagEvents);
		// The expected type starts at tag-in, so a leading tag-out is dropped; later tag-outs that
		// arrive while a tag-in is expected are dropped the same way.
		int lastType = 1;
		long lastTs = 0;
		for (TagEvent event : tagEvents) {
			if (event.getTagType() == lastType) {
				// Only tag-in times are remembered, because they bound the inserted tag-out.
				if (lastType == 1)
					lastTs = event.getTaggedTimestamp();
				result.add(event);
				// Flips the expected type: 1 becomes 2 and 2 becomes 1.
				lastType = 1 + lastType % 2;
			} else {
				if (lastType == 2) {
					// The inserted tag-out lands at the earlier of the value DateUtil.getMidNight
					// gives for the open tag-in's time and one second before the new tag-in, so it
					// always precedes the new event: a new tag-in at 500 caps it at 499.
					long createdTs = Math.min(DateUtil.getMidNight(lastTs),
							event.getTaggedTimestamp() - 1);
					TagEvent fixedEvent = new TagEvent(createdTs, 2);
					fixedEvent.setFixed(true);
					result.add(fixedEvent);
					result.add(event);
					lastTs = event.getTaggedTimestamp();
					lastType = 2;
				}
			}
		}

		return result;
	}

	/**
	 * Sorts in place by tagged timestamp ascending; ties keep their order.
	 */
	public static void sortTagEventsByAsc(List<TagEvent> tagEvents) {
		Collections.sort(tagEvents, tagAscComparator);
	}

}
