/*
 * Turns a day's activity records into timeline items. Activities are grouped into sessions by
 * ActivitySessionBuilder and each group is turned into session data by TimelineItemImporter. The
 * activity type is then relabelled from the triple-tap type change in force at the latest bookmark
 * inside the session, and sessions below their type's raw-point threshold are dropped. When saving
 * is allowed, each kept session is stored as an active item, preceded by an inactive item for the
 * activities between it and the previous stored session. Within one call, a bookmark cursor and
 * the index of the last covered activity carry from group to group, so groups, bookmarks and type
 * changes must all be in ascending time order.
 */
package com.obladex.prometheus.tagging;

import android.annotation.SuppressLint;
import android.util.Log;

import com.obladex.prometheus.enums.ActivityTypeOptions;
import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.services.syncing.TimelineItemImporter;
import com.obladex.prometheus.settings.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Holds no instance fields, so the single instance from defaultBuilder can be shared by all
 * callers.
 */
public class TimelineItemSessionBuilder {
	private static final String LOG_TAG = "TimelineItemImporter";
	
	/**
	 * Created lazily under the class lock in defaultBuilder.
	 */
	private static TimelineItemSessionBuilder builder;

	/**
	 * Upper bound on the adjusted point of each single activity, not of the whole session.
	 */
	private static final int MAX_ADJUSTED_POINT_FOR_NON_WALKING = 162;
	private static final int SECOND_TO_IGNORE_BOOKMARK_MINUTE = 15;
	/**
	 * The time window, converted to seconds: a session starting this long or longer after a
	 * bookmark ignores that bookmark's type.
	 */
	private static final int SECOND_TO_IGNORE_BOOKMARK = UnitConverter.convertMinuteToSecond(SECOND_TO_IGNORE_BOOKMARK_MINUTE);

	private TimelineItemSessionBuilder() {
		
	}
	
	/**
	 * Walks the changes in list order and keeps the last one at or before the timestamp, stopping
	 * at the first later one, so the list must be ascending. Returns 0 for a null or empty list,
	 * or when every change is later. Example: changes at 100 (type 2) and 200 (type 5) give 2 for
	 * 150, 5 for 200 and 0 for 50.
	 */
	private int activityTypeAtBookmarkTime(long timestamp, List<TripleTapTypeChanges> activityTypeChanges) {
		int activityType = 0;
		
		int count = activityTypeChanges == null ? 0 : activityTypeChanges.size();
		for (int i = 0; i < count; i++) {
			TripleTapTypeChanges change = activityTypeChanges.get(i);
			if (change.getTimestamp() > timestamp) {
				break;
			}
			activityType = change.getActivityType();
		}
		
		return activityType;
	}

	/**
	 * Expects at least two events, a tag-in at index 0 and a tag-out at index 1. It overwrites the
	 * session's start and length, so tag-in 1000 and tag-out 1600 give timestamp 1000 and duration
	 * 600.
	 */
	private void addTagInAndOutRang(TimeLineData session, TagEvent[] event) {
		session.setTimestamp(event[0].getTaggedTimestamp());
		session.setDuration(event[1].getTaggedTimestamp() - event[0].getTaggedTimestamp());
	}
	
	@SuppressLint("Assert")
	private int adjustPointForNonWalkingTimelineItem(TimeLineData session, List<Activity> activityList, ActivityTypeInfo activityTypeInfo) {
		int totalAdjustedPoint = 0;
		if (activityTypeInfo.isPointAdjustmentSupported) {
			assert activityTypeInfo.adjustedPointPerStep > 0;
			
			int sessionAdjustedPoint = 0;
			for (Activity activity : activityList) {
				int adjustedPoint = (int) Math.min(activityTypeInfo.adjustedPointPerStep * activity.getBipedalCount(), MAX_ADJUSTED_POINT_FOR_NON_WALKING);
				activity.setPoint(adjustedPoint);
				sessionAdjustedPoint += adjustedPoint;
				totalAdjustedPoint += adjustedPoint;
			}
			
			session.setPoint(sessionAdjustedPoint);
		}
		
		return totalAdjustedPoint;
	}
	
	public static TimelineItemSessionBuilder defaultBuilder() {
		// The check and the creation share the class lock, so concurrent first calls create one
		// instance.
		synchronized (TimelineItemSessionBuilder.class) {
			if (builder == null) {
				builder = new TimelineItemSessionBuilder();
			}
		}
		
		return builder;
	}
	
	/**
	 * Returns only the items it saved, so with canSaveInDatabase false the list is empty, but
	 * totalSessionPoint still gains the adjusted points of every kept session. The bookmark list
	 * is read as ascending timestamps.
	 */
	public List<TimeLineItem> buildTimelineItems(List<Activity> activityList, List<Long> bookmarkList, List<TripleTapTypeChanges> activityTypeChanges, 
			Profile profile, MutableInt totalSessionPoint, boolean canSaveInDatabase) {
		List<TimeLineItem> timelineItemList = new ArrayList<TimeLineItem>();
		
		List<ActivityGroup> activityGroups = ActivitySessionBuilder.defaultBuilder().groupActivities(activityList);
		
		// The bookmark cursor is never rewound, so each bookmark is scanned by one group at most.
		// activityProcessedIndex is the last activity index covered by a saved item; -1 means none
		// yet.
		int lastBookmarkIndex = 0;
		int activityProcessedIndex = -1;
		
		for (ActivityGroup activityGroup : activityGroups) {
			TimeLineData session = TimelineItemImporter.timelineItemSessionFromActivities(activityGroup.getActivities(), profile);
			if (session == null) {
				continue;
			}
			
			boolean shouldWriteDatabase = true;
			
			// The +1 makes the session end inclusive: start 1000 and duration 300 give 1301, so a
			// bookmark at 1300 still belongs to this session.
			long sessionEndNotIncludingTimestamp = session.getTimestamp() + session.getIntDuration() + 1;
			long latestBookmark = -1;
			int startBookmarkIndex = lastBookmarkIndex;
			// Bookmarks before the session start are consumed too, so a bookmark that falls in a
			// gap counts toward the next session, subject to the time window. Only the last one
			// read is kept.
			while (startBookmarkIndex < bookmarkList.size() && bookmarkList.get(startBookmarkIndex) < sessionEndNotIncludingTimestamp) {
				latestBookmark = bookmarkList.get(startBookmarkIndex);
				startBookmarkIndex++;
			}
			lastBookmarkIndex = startBookmarkIndex;
			
			// -1 is the no-bookmark marker; real timestamps are taken as non-negative.
			if (latestBookmark >= 0) {
				updateActivityTagForSessionData(session, latestBookmark, activityTypeChanges);
			}
			ActivityTypeInfo activityTypeInfo = ActivityTypeInfo.createActivityTypeInfoFromType(session.getActivityType());
			
			// Compares the raw point before any adjustment. A skipped session leaves
			// activityProcessedIndex unchanged, so its activities fall into the next inactive gap
			// item.
			if (session.getPoint() < activityTypeInfo.timelineThresholdRawPoint) {
				Log.d(LOG_TAG, "Session points < threshold raw point, not save this session");
				shouldWriteDatabase = false;
			}
			
			if (shouldWriteDatabase) {
				totalSessionPoint.add(adjustPointForNonWalkingTimelineItem(session, activityGroup.getActivities(), activityTypeInfo));
				if (canSaveInDatabase) {
					// Activities from just after the last saved group up to just before this
					// group's start become one inactive item. It is added ahead of the active
					// item, keeping the list in time order.
					if (activityGroup.getStartIndex() > activityProcessedIndex) {
						List<Activity> unknownSessionActivityList = new ArrayList<Activity>();
						for (int i = activityProcessedIndex + 1; i < activityGroup.getStartIndex(); i++) {
							unknownSessionActivityList.add(activityList.get(i));
						}
						TimeLineData unknownSession = TimelineItemImporter.timelineItemSessionFromActivities(unknownSessionActivityList, profile);
						if (unknownSession != null) {
							TimeLineItem timelineItem = new TimeLineItem(unknownSession, TimelineItemTypeOptions.SESSION_INACTIVE);
							TimeLineItemService.getInstance().saveItem(timelineItem);
							timelineItemList.add(timelineItem);
						}
					}
					
					// Recorded before saving so that the next group's gap starts after this
					// group's end index.
					activityProcessedIndex = activityGroup.getEndIndex();
					TimeLineItem timelineItem = new TimeLineItem(session, TimelineItemTypeOptions.SESSION_ACTIVE);
					TimeLineItemService.getInstance().saveItem(timelineItem);
					timelineItemList.add(timelineItem);
				}
			}
		}
		
		// Activities after the last saved group become a final inactive item. For example, with 10
		// activities and index 6 processed, indices 7 to 9 are used.
		if (canSaveInDatabase && activityList.size() - 1 > activityProcessedIndex) {
			List<Activity> unknownSessionActivityList = new ArrayList<Activity>();
			for (int i = activityProcessedIndex + 1; i < activityList.size(); i++) {
				unknownSessionActivityList.add(activityList.get(i));
			}
			
			TimeLineData unknownSession = TimelineItemImporter.timelineItemSessionFromActivities(unknownSessionActivityList, profile);
			if (unknownSession != null) {
				TimeLineItem timelineItem = new TimeLineItem(unknownSession, TimelineItemTypeOptions.SESSION_INACTIVE);
				TimeLineItemService.getInstance().saveItem(timelineItem);
				timelineItemList.add(timelineItem);
			}
		}
		
		return timelineItemList;
	}
	
	/**
	 * A variant where each bookmark is a tag-in and tag-out pair. Groups from
	 * buildTagSessionsFromActivities may carry their own tag events. A tagged group skips the
	 * threshold test and is kept, with its start and length taken from the tags. An untagged group
	 * follows the same bookmark and threshold rules as buildTimelineItems.
	 */
	public List<TimeLineItem> buildTimelineItemsForFlash(List<Activity> activityList, List<TagEvent[]> bookmarkList, List<TripleTapTypeChanges> activityTypeChanges, 
			Profile profile, MutableInt totalSessionPoint, boolean canSaveInDatabase) {
		List<TimeLineItem> timelineItemList = new ArrayList<TimeLineItem>();
		
		List<ActivityGroup> activityGroups = ActivitySessionBuilder.defaultBuilder().buildTagSessionsFromActivities(activityList, bookmarkList);
		
		int lastBookmarkIndex = 0;
		int activityProcessedIndex = -1;

		for (ActivityGroup activityGroup : activityGroups) {
			TimeLineData session;
			boolean shouldWriteDatabase = true;
			ActivityTypeInfo activityTypeInfo;
			
			if (activityGroup.getTagEvents() != null) {
				if (activityGroup.getActivities() != null && activityGroup.getActivities().size() != 0) {
					session = TimelineItemImporter.timelineItemSessionFromActivities(activityGroup.getActivities(), profile);
				} else {
					// With no activities, the session starts as empty data at the tag-in time, so
					// it passes the time window test.
					session = TimeLineData.buildEmptyData(activityGroup.getTagEvents()[0].getTaggedTimestamp());
				}
				
				// Runs before addTagInAndOutRang, so the time window is measured from the
				// session's own timestamp, not yet from the tag-in.
				updateActivityTagForFlashSessionData(session, activityGroup.getTagEvents()[0].getTaggedTimestamp(), activityTypeChanges);
				addTagInAndOutRang(session, activityGroup.getTagEvents());
				activityTypeInfo = ActivityTypeInfo.createActivityTypeInfoFromType(session.getActivityType());
			} else {
				session = TimelineItemImporter.timelineItemSessionFromActivities(activityGroup.getActivities(), profile);
				if (session == null) {
					continue;
				}
				
				long sessionEndNotIncludingTimestamp = session.getTimestamp() + session.getIntDuration() + 1;
				TagEvent[] latestBookmark = null;
				int startBookmarkIndex = lastBookmarkIndex;
				// A pair is consumed only if its tag-out isFixed. The scan stops at the first
				// unfixed pair, so later pairs wait for a later group. Tagged groups do not move
				// this cursor, so their pairs stay open to the next untagged group's scan.
				while (startBookmarkIndex < bookmarkList.size() 
						&& bookmarkList.get(startBookmarkIndex)[0].getTaggedTimestamp() < sessionEndNotIncludingTimestamp
						&& bookmarkList.get(startBookmarkIndex)[1].isFixed()) {
					latestBookmark = bookmarkList.get(startBookmarkIndex);
					startBookmarkIndex++;
				}
				lastBookmarkIndex = startBookmarkIndex;
				
				if (latestBookmark != null) {
					updateActivityTagForFlashSessionData(session, latestBookmark[0].getTaggedTimestamp(), activityTypeChanges);
				}
				activityTypeInfo = ActivityTypeInfo.createActivityTypeInfoFromType(session.getActivityType());
				
				if (session.getPoint() < activityTypeInfo.timelineThresholdRawPoint) {
					Log.d(LOG_TAG, "Session points < threshold raw point, not save this session");
					shouldWriteDatabase = false;
				}
			}
			
			
			if (shouldWriteDatabase) {
				// For tagged groups, the adjustment and save steps below are shared with untagged
				// groups.
				totalSessionPoint.add(adjustPointForNonWalkingTimelineItem(session, activityGroup.getActivities(), activityTypeInfo));
				if (canSaveInDatabase) {
					if (activityGroup.getStartIndex() > activityProcessedIndex) {
						List<Activity> unknownSessionActivityList = new ArrayList<Activity>();
						for (int i = activityProcessedIndex + 1; i < activityGroup.getStartIndex(); i++) {
							unknownSessionActivityList.add(activityList.get(i));
						}
						TimeLineData unknownSession = TimelineItemImporter.timelineItemSessionFromActivities(unknownSessionActivityList, profile);
						if (unknownSession != null) {
							TimeLineItem timelineItem = new TimeLineItem(unknownSession, TimelineItemTypeOptions.SESSION_INACTIVE);
							TimeLineItemService.getInstance().saveItem(timelineItem);
							timelineItemList.add(timelineItem);
						}
					}
					
					activityProcessedIndex = activityGroup.getEndIndex();
					TimeLineItem timelineItem = new TimeLineItem(session, TimelineItemTypeOptions.SESSION_ACTIVE);
					TimeLineItemService.getInstance().saveItem(timelineItem);
					timelineItemList.add(timelineItem);
				}
			}
			
		}
		
		if (canSaveInDatabase && activityList.size() - 1 > activityProcessedIndex) {
			List<Activity> unknownSessionActivityList = new ArrayList<Activity>();
			for (int i = activityProcessedIndex + 1; i < activityList.size(); i++) {
				unknownSessionActivityList.add(activityList.get(i));
			}
			
			TimeLineData unknownSession = TimelineItemImporter.timelineItemSessionFromActivities(unknownSessionActivityList, profile);
			if (unknownSession != null) {
				TimeLineItem timelineItem = new TimeLineItem(unknownSession, TimelineItemTypeOptions.SESSION_INACTIVE);
				TimeLineItemService.getInstance().saveItem(timelineItem);
				timelineItemList.add(timelineItem);
			}
		}
		
		return timelineItemList;
	}
	
	/**
	 * Applies the type that was in force at the bookmark unless it equals SLEEPING, or the session
	 * starts SECOND_TO_IGNORE_BOOKMARK seconds or more after the bookmark. A bookmark later than
	 * the session start gives a negative difference and always passes the time test. When no
	 * change precedes the bookmark, the type applied is 0.
	 */
	public void updateActivityTagForFlashSessionData(TimeLineData sessionData, long bookmark, List<TripleTapTypeChanges> activityTypeChanges) {
		int activityType = activityTypeAtBookmarkTime(bookmark, activityTypeChanges);

		if (activityType != ActivityTypeOptions.SLEEPING && sessionData.getTimestamp() - bookmark < SECOND_TO_IGNORE_BOOKMARK) {
			sessionData.setActivityType(activityType);
		}
	}
	
	/**
	 * Same rule as updateActivityTagForFlashSessionData, using a plain timestamp bookmark.
	 */
	public void updateActivityTagForSessionData(TimeLineData sessionData, long bookmark, List<TripleTapTypeChanges> activityTypeChanges) {
		int activityType = activityTypeAtBookmarkTime(bookmark, activityTypeChanges);

		if (activityType != ActivityTypeOptions.SLEEPING && sessionData.getTimestamp() - bookmark < SECOND_TO_IGNORE_BOOKMARK) {
			sessionData.setActivityType(activityType);
		}
	}
}
