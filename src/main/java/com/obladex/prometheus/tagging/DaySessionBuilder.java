/*
 * Turns one sync's list of activities into the timeline sessions for a day. ActivitySessionBuilder
 * groups the activities, and each group becomes an ActivitySession. That session's type may be
 * replaced by the settings in force at a nearby bookmark or tag, sessions under their type's
 * raw-point threshold are dropped, and types that support it get their points rewritten from step
 * counts. Activities between kept sessions, and after the last one, are wrapped in gap sessions
 * where the importer yields one. Both build methods add the rewritten points to the caller's
 * MutableInt.
 */
package com.obladex.prometheus.tagging;

import android.annotation.SuppressLint;

import com.obladex.prometheus.enums.ActivityTypeOptions;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.Settings;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.syncing.DailySessionImporter;
import com.obladex.prometheus.settings.UnitConverter;
import com.obladex.prometheus.story.service.SettingsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class DaySessionBuilder {
    private static final String LOG_TAG = "DaySessionBuilder";
    /**
     * Window for applying a bookmark's type: a session keeps its own type when it starts this many
     * seconds or more after the bookmark.
     */
    private static final int SECOND_TO_IGNORE_BOOKMARK = UnitConverter
            .convertMinuteToSecond(15);
    private static DaySessionBuilder builder;

    /**
     * Upper bound for each activity's rewritten point value in
     * adjustPointForNonWalkingTimelineItem.
     */
    private static final int MAX_ADJUSTED_POINT_FOR_NON_WALKING = 162;

    private DaySessionBuilder() {
    }

    /**
     * Picks the default triple-tap type configured when the bookmark was made: the latest settings
     * if they were saved before the bookmark, otherwise the settings change in effect at the
     * bookmark time.
     */
    private int activityTypeAtBookmarkTime(long bookmarkTime) {
        Settings lastSettings = SettingsService.getInstance().getLastSettings();
        if (lastSettings.getTimestamp() < bookmarkTime)
            return lastSettings.getDefaultTripleTap();
        else {
            lastSettings = SettingsService.getInstance()
                    .getLatestSettingChange(bookmarkTime);
            return lastSettings.getDefaultTripleTap();
        }
    }

    /**
     * Overrides the session span with the tag pair: start from the first tag and duration from the
     * gap to the second, both truncated to int. Tags at 1000 and 1600 give start 1000 and duration
     * 600.
     */
    private void addTagInAndOutRang(ActivitySession activitySession, TagEvent[] event) {
        activitySession.setStartTime((int)event[0].getTaggedTimestamp());
        activitySession.setDuration((int)(event[1].getTaggedTimestamp()-event[0].getTaggedTimestamp()));
    }

    /**
     * Only for types that support adjustment: each activity's point becomes its bipedal count
     * times the type's per-step rate, truncated and capped at MAX_ADJUSTED_POINT_FOR_NON_WALKING,
     * and the session points become their sum. With tennis at 1.25, 100 steps give 125, and 200
     * steps give 162 instead of 250. Returns that sum, or 0 with the session untouched when
     * unsupported.
     */
    @SuppressLint("Assert")
    private int adjustPointForNonWalkingTimelineItem(
            ActivitySession activitySession,
            List<Activity> activities,
            ActivityTypeInfo info) {
        int addedPoints = 0;
        if (info.isPointAdjustmentSupported) {
            assert (info.adjustedPointPerStep > 0.0f);
            int sessionPoints = 0;

            for (Activity activity : activities) {
                int bipedalCount = (int) activity.getBipedalCount();
                int pointForNonWalking = (int) Math.min(
                        info.adjustedPointPerStep * bipedalCount,
                        MAX_ADJUSTED_POINT_FOR_NON_WALKING);
                activity.setPoint(pointForNonWalking);
                sessionPoints += pointForNonWalking;
                addedPoints+=pointForNonWalking;
            }

            activitySession.setPoints(sessionPoints);

        }
        return addedPoints;
    }

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls get the
     * same object.
     */
    public static DaySessionBuilder defaultBuilder() {
        synchronized (DaySessionBuilder.class) {
            if (builder == null) {
                builder = new DaySessionBuilder();
            }
            return builder;
        }
    }

    /**
     * Bookmark path: bookmarks must be sorted ascending, since one forward index consumes them
     * across all groups. activityProcessedIndex is the last activity index covered by a kept
     * session, and -1 means none yet.
     */
    public List<ActivitySession> buildActivitySessions(
            List<Activity> activities, List<Long> bookmarks, Profile profile,
            MutableInt adjustedPoint,
            long syncStartTime) {
        android.util.Log.d(LOG_TAG, "buildActivitySessions");

        List<ActivitySession> sessions = new ArrayList<ActivitySession>();
        int activityProcessedIndex = -1;
        List<ActivityGroup> activityGroups = ActivitySessionBuilder.defaultBuilder().groupActivities(activities);

        int bookmarkIndex = 0;
        for (ActivityGroup group : activityGroups) {
            // A null session skips the group without consuming bookmarks, so those bookmarks carry
            // over to the next group.
            ActivitySession activitySession = DailySessionImporter.activitySessionFromActivities(group.getActivities(), profile);
            // Ignore this session.
            if (activitySession == null) {
                continue;
            }

            // Adding 1 makes the end inclusive: start 1000 with duration 600 accepts bookmarks up
            // to 1600.
            long sessionEndExclusive = activitySession.getStartTime() + activitySession.getDuration() + 1L;
            long latestBookmarkTime = -1;
            // Consumes every remaining bookmark before the session end and keeps only the last.
            // Earlier ones are dropped even if they fall before the session start, and they stay
            // consumed if this session is later discarded.
            while (bookmarkIndex < bookmarks.size()) {
                if (bookmarks.get(bookmarkIndex) < sessionEndExclusive) {
                    latestBookmarkTime = bookmarks.get(bookmarkIndex);
                    bookmarkIndex++;
                } else {
                    break;
                }
            }

            if (latestBookmarkTime >= 0) {
                updateActivityTagForSessionData(activitySession, latestBookmarkTime);
            }

            ActivityTypeInfo typeInfo = ActivityTypeInfo
                    .createActivityTypeInfoFromType(activitySession.getActivityType());
            // A discarded session does not advance activityProcessedIndex, so its activities fall
            // into the next gap session.
            boolean tooShort = (activitySession.getPoints() < typeInfo.timelineThresholdRawPoint);
            if (tooShort) {
                android.util.Log.d(LOG_TAG, "Session points < threshold raw point, not save this session");
            }

            if (!tooShort) {
                adjustedPoint.add(adjustPointForNonWalkingTimelineItem(
                        activitySession,
                        group.getActivities(),
                        typeInfo));
                // Fills the span since the last kept group: with processed index 4 and a group
                // starting at 8, activities 5 to 7 become a gap session. Group indices are used as
                // positions in the activities list.
                if (group.getStartIndex() > activityProcessedIndex) {
                    List<Activity> gapActivities = new ArrayList<Activity>();
                    for (int i = activityProcessedIndex + 1; i < group.getStartIndex(); i++) {
                        gapActivities.add(activities.get(i));
                    }
                    ActivitySession gapSession = DailySessionImporter
                            .activitySessionFromActivities(gapActivities, profile);
                    if (gapSession != null) {
                        gapSession.setGapSession(true);
                        gapSession.setSyncStartTime((int) syncStartTime);
                        sessions.add(gapSession);
                    }
                }

                activityProcessedIndex = group.getEndIndex();

                activitySession
                        .setCalories(AlgorithmUtil
                                .calculateActivitySessionCalories(profile,
                                        activitySession));
                activitySession.setGapSession(false);
                // Sessions from grouped activity get tracking method 1, while tag-spanned sessions
                // in the flash path get 4.
                activitySession.setTrackingMethod(1);
                activitySession.setSyncStartTime((int) syncStartTime);
                sessions.add(activitySession);
            }
        }

        // Trailing activities after the last kept group form one final gap session. With 10
        // activities and processed index 6 that is 7 to 9, and if nothing was kept the whole list
        // becomes one gap session.
        if ((activities.size() - 1) > activityProcessedIndex) {
            List<Activity> gapActivities = new ArrayList<Activity>();
            for (int i = activityProcessedIndex + 1; i < activities.size(); i++) {
                gapActivities.add(activities.get(i));
            }

            ActivitySession gapSession = DailySessionImporter.activitySessionFromActivities(gapActivities, profile);
            if (gapSession != null) {
                gapSession.setGapSession(true);
                gapSession.setSyncStartTime((int) syncStartTime);
                sessions.add(gapSession);
            }
        }
        return sessions;
    }

    /**
     * Tag-event path: the groups come from buildTagSessionsFromActivities. Groups that carry a tag
     * pair become sessions spanning the tag times, with tracking method 4, and are never dropped
     * as too short. Other groups follow the bookmark logic but consume only tag pairs whose end is
     * fixed.
     */
    public List<ActivitySession> buildActivitySessionsForFlash(
            List<Activity> activities, List<TagEvent[]> tagEvents,
            Profile profile, MutableInt adjustedPoint, long syncStartTime) {
        List<ActivitySession> sessions = new ArrayList<ActivitySession>();
        int activityProcessedIndex = -1;
        List<ActivityGroup> activityGroups = ActivitySessionBuilder.defaultBuilder()
                .buildTagSessionsFromActivities(activities, tagEvents);

        int bookmarkIndex = 0;
        for (ActivityGroup group : activityGroups) {

            ActivitySession activitySession;
            ActivityTypeInfo typeInfo;
            boolean isTooShort = false;
            if(group.getTagEvents()!=null)
            {
                if(group.getActivities()!=null && group.getActivities().size()!=0)
                {
                    activitySession = DailySessionImporter.activitySessionFromActivities(group.getActivities(), profile);

                }
                else
                {
                    // A tag with no activity inside still yields a session, built empty at the
                    // tag's start time.
                    activitySession = ActivitySession.buildEmptyData(group.getTagEvents()[0].getTaggedTimestamp());

                }
                activitySession.setTrackingMethod(4);
                // Retagging runs before the span override, so the 15-minute check compares against
                // the session start as built above.
                updateActivityTagForFlashSessionData(activitySession, group.getTagEvents()[0].getTaggedTimestamp());
                addTagInAndOutRang(activitySession, group.getTagEvents());
                typeInfo = ActivityTypeInfo.createActivityTypeInfoFromType(activitySession.getActivityType());
            }
            else
            {
                activitySession = DailySessionImporter.activitySessionFromActivities(group.getActivities(), profile);
                // Ignore this session.
                if (activitySession == null) {
                    continue;
                }
                activitySession.setTrackingMethod(1);

                long sessionEndExclusive = activitySession.getStartTime() + activitySession.getDuration() + 1L;
                TagEvent[] latestBookmark = null;
                // Stops at the first tag that is past the session end or not fixed.
                while (bookmarkIndex < tagEvents.size()
                        && tagEvents.get(bookmarkIndex)[0].getTaggedTimestamp() < sessionEndExclusive
                        && tagEvents.get(bookmarkIndex)[1].isFixed()) {
                    latestBookmark = tagEvents.get(bookmarkIndex);
                    bookmarkIndex++;
                }
                if (latestBookmark != null) {
                    updateActivityTagForFlashSessionData(activitySession, latestBookmark[0].getTaggedTimestamp());
                }
                typeInfo = ActivityTypeInfo.createActivityTypeInfoFromType(activitySession.getActivityType());
                isTooShort  = (activitySession.getPoints() < typeInfo.timelineThresholdRawPoint);
                if(isTooShort)
                {
                    android.util.Log.d(LOG_TAG, "Session points < threshold raw point, not save this session");
                }
            }
            if (!isTooShort) {
                adjustedPoint.add(adjustPointForNonWalkingTimelineItem(
                        activitySession,
                        group.getActivities(),
                        typeInfo));
                if (group.getStartIndex() > activityProcessedIndex) {
                    List<Activity> gapActivities = new ArrayList<Activity>();
                    for (int i = activityProcessedIndex + 1; i < group.getStartIndex(); i++) {
                        gapActivities.add(activities.get(i));
                    }
                    ActivitySession gapSession = DailySessionImporter.activitySessionFromActivities(gapActivities, profile);
                    if(gapSession!=null)
                    {
                        gapSession.setGapSession(true);
                        gapSession.setSyncStartTime((int) syncStartTime);
                        sessions.add(gapSession);
                    }
                }

                activityProcessedIndex = group.getEndIndex();

                activitySession.setCalories(AlgorithmUtil
                                .calculateActivitySessionCalories(profile,
                                        activitySession));
                activitySession.setGapSession(false);
                activitySession.setSyncStartTime((int) syncStartTime);
                sessions.add(activitySession);
            }
        }

        if ((activities.size() - 1) > activityProcessedIndex) {
            List<Activity> gapActivities = new ArrayList<Activity>();
            for (int i = activityProcessedIndex + 1; i < activities.size(); i++) {
                gapActivities.add(activities.get(i));
            }

            ActivitySession gapSession = DailySessionImporter.activitySessionFromActivities(gapActivities, profile);
            if (gapSession != null) {
                gapSession.setGapSession(true);
                gapSession.setSyncStartTime((int) syncStartTime);
                sessions.add(gapSession);
            }
        }
        return sessions;
    }

    /**
     * Applies the bookmark-time default type unless it is sleeping, which leaves the session type
     * as it is. The difference is signed, so a bookmark after the session start always applies.
     * One made 20 minutes before the start does not apply, and one made 5 minutes before does.
     */
    public void updateActivityTagForFlashSessionData(ActivitySession session, long bookmarkTime) {
        int actType = activityTypeAtBookmarkTime(bookmarkTime);
        if (actType == ActivityTypeOptions.SLEEPING) {
            return;
        }

        // apply custom tag if bookmark is pretty close (within 15min) to start time.
        if (session.getStartTime() - bookmarkTime < SECOND_TO_IGNORE_BOOKMARK) {
            session.setActivityType(actType);
        }
    }

    /**
     * Same rule as the flash variant, used by the bookmark path with its latest bookmark.
     */
    public void updateActivityTagForSessionData(ActivitySession session, long bookmarkTime) {
        android.util.Log.d(LOG_TAG, "update activity type tag for session data");
        int actType = activityTypeAtBookmarkTime(bookmarkTime);
        if (actType == ActivityTypeOptions.SLEEPING) {
            return;
        }

        if (session.getStartTime() - bookmarkTime < SECOND_TO_IGNORE_BOOKMARK) {
            session.setActivityType(actType);
        }
    }
}
