/*
 * Turns synced device data (per-minute activities, bookmarks or tag-in/tag-out events, and
 * auto-sleep sessions) into timeline items grouped by goal day. Both sync import entry points
 * first call a groupActivities overload. It walks the activities, fetches the display goal
 * whenever an activity falls outside the cached goal's start/end range, and puts the activities,
 * bookmarks or tag pairs, and sleep sessions that fall in that goal into a DailyActivityGroup
 * keyed by goal start time. Each group is then handed, in ascending key order, to
 * TimelineItemSessionBuilder and SleepCalculationManager. A TimelineItemInfoEntry describing the
 * day is added to a TimelineItemImportInfo report. Helpers convert raw session and tap events into
 * tag events or bookmarks, and build one summary TimeLineData from a run of activities.
 */
package com.obladex.prometheus.services.syncing;

import android.annotation.SuppressLint;
import android.util.Log;

import com.obladex.algorithm.model.SleepRawData;
import com.obladex.ble.shine.result.SessionEvent;
import com.obladex.ble.shine.result.TapEventSummary;
import com.obladex.prometheus.models.Activity;
import com.obladex.prometheus.models.CalorieFactor;
import com.obladex.prometheus.models.DistanceFactor;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.TagEvent;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.TripleTapTypeChanges;
import com.obladex.prometheus.services.ActivityService;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.ProfileService;
import com.obladex.prometheus.services.SleepCalculationManager;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.settings.UnitConverter;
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

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Prepare timeline daily data.
 */
@SuppressLint("UseSparseArrays")
public class TimelineItemImporter {

    /**
     * True when assertions are disabled for this class. importManualInputData asserts this value,
     * so its assert fails only when assertions are enabled.
     */
    private static final boolean assertionsOff = !TimelineItemImporter.class.desiredAssertionStatus();
    private static final String LOG_TAG = "TimelineItemImporter";
    /**
     * Shared generator, used only by mockTimelineData.
     */
    private static Random rand = new Random();

    /**
     * Orders tag events by tagged timestamp, ascending. Equal timestamps compare as 0.
     */
    private static Comparator<TagEvent> tagAscComparator = new Comparator<TagEvent>() {

        @Override
        public int compare(TagEvent lhs, TagEvent rhs) {
            // Explicit comparisons avoid the int overflow that subtracting two long timestamps
            // could produce.
            if (lhs.getTaggedTimestamp() > rhs.getTaggedTimestamp()) {
                return 1;
            } else if (lhs.getTaggedTimestamp() < rhs.getTaggedTimestamp()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Pairs consecutive events in list order: indexes 0 and 1 form the first pair, 2 and 3 the
     * second, and so on. The input is expected to already alternate tag in / tag out, as
     * reOrganizeTagPairs produces. Null or empty input gives an empty list, never null.
     */
    private static List<TagEvent[]> buildPairTagEventArray(List<TagEvent> tagEvents) {
        List<TagEvent[]> tagEventPairs = new ArrayList<TagEvent[]>();

        if (tagEvents != null && tagEvents.size() != 0) {

            // assume the tag events are created in pairs; drop an unpaired last one
            if (tagEvents.size() % 2 != 0) {
                // This removes from the caller's own list. For example, five events give two
                // pairs, and the fifth event is gone from the caller's list afterwards.
                tagEvents.remove(tagEvents.size() - 1);
            }

            // Stepping by two is in bounds because the size is now even.
            for (int i = 0; i < tagEvents.size(); i = i + 2) {
                TagEvent[] tagEventPair = new TagEvent[2];
                tagEventPair[0] = tagEvents.get(i);
                tagEventPair[1] = tagEvents.get(i + 1);
                tagEventPairs.add(tagEventPair);
            }
        }

        return tagEventPairs;
    }

    /**
     * Delegates to SleepCalculationManager, passing through whether the sessions come from
     * auto-sleep.
     */
    public static List<TimeLineItem> convertSleepSessionsFromSDK(
            List<SleepRawData> sleepSessions, boolean isAutoSleep) {        
        return SleepCalculationManager.getDefault().createSleepTimelineItem(sleepSessions, isAutoSleep);
    }

    /**
     * Tag-event overload. Groups are found by key, so unsorted activities still land in the right
     * group. Consecutive activities of one goal day reuse the cached goal without another lookup.
     * Returns null, not an empty map, when there are no activities.
     */
    private static Map<Long, DailyActivityGroup> groupActivities(ArrayList<Activity> activities, List<TagEvent> importTagEvents, List<SleepRawData> importSleepSessions) {
        Goal goal = null;
        // Both bounds start at 0, so the first activity with a positive start time always triggers
        // a goal lookup.
        long goalStartTime = 0;
        long goalEndTime = 0;
        List<TagEvent[]> tagEventPairs = buildPairTagEventArray(importTagEvents);

        int nActivities = activities != null ? activities.size() : 0;
        int nTagPairs = tagEventPairs.size();
        int nAutoSleepSesssion = importSleepSessions != null ? importSleepSessions.size() : 0;

        Log.d(LOG_TAG, "nTagPairs = " + nTagPairs);
        Log.d(LOG_TAG, "nAutoSleepSesssion = " + nAutoSleepSesssion);
        Log.d(LOG_TAG, "Start group activities");
        Log.d(LOG_TAG, "nActivities = " + nActivities);

        if (nActivities == 0) return null;

        Map<Long, DailyActivityGroup> result = new HashMap<Long, DailyActivityGroup>();

        for (Activity activity : activities) {
            long timestamp = activity.getStartTime();
            // The cached range is inclusive at both ends.
            if (timestamp < goalStartTime || timestamp > goalEndTime) {
                // look up the goal only when the activity leaves the current goal's time range
                goal = GoalCalculationManager.getDefault().getDisplayGoal(timestamp, true, true);
                goalStartTime = goal.getStartTime();
                goalEndTime = goal.getEndTime();
            }
            if (goal != null) {
                Long key = goal.getStartTime();
                // Tag pairs and sleep sessions are scanned only when a goal day's group is first
                // created, so later activities of the same day do not rescan them.
                if (!result.containsKey(key)) {
                    // prepare data for synced group activitiess
                    Log.d(LOG_TAG, "Result map for key " + key + " is not existing, create new DailyActivityGroup");
                    result.put(key, new DailyActivityGroup(goal));
                    
                    // group tag event pairs within the goal day
                    List<TagEvent[]> validTapEvents = new ArrayList<TagEvent[]>();
                    
                    for (TagEvent[] t : tagEventPairs) {
                        // A pair is kept only if both ends lie inside this goal's range. A pair
                        // whose in and out fall in different goal days fails both days' tests.
                        if (t[0].getTaggedTimestamp() >= goalStartTime &&
                                t[1].getTaggedTimestamp() <= goalEndTime) {
                            // Zero-length or reversed pairs are left out, for example in at 1000
                            // and out at 1000.
                            if ((t[1].getTaggedTimestamp() - t[0].getTaggedTimestamp()) > 0) {
                                validTapEvents.add(t); 
                            }
                        }
                    }                    
                    result.get(key).tagEventPairs = validTapEvents;
                    
                    // group sleep session
                    for (int i = 0; i < nAutoSleepSesssion; i++) {
                        SleepRawData sleepRawData = importSleepSessions.get(i);              
                        // Sleep sessions are assigned by end time. A session that starts before
                        // the goal start but ends inside the range belongs to this goal day.
                        if (sleepRawData.mEndTime >= goal.getStartTime()
                                && sleepRawData.mEndTime <= goal.getEndTime()) {
                            result.get(key).autoSleepSessions.add(sleepRawData);
                        } 
                    }    
                }
                Log.d(LOG_TAG, "Put activity " + activity.getStartTime() + " to group " + key);
                result.get(key).activities.add(activity);
            }
        }
        
        return result;
    }

    /**
     * Bookmark overload with the same flow as the tag-event one, collecting bookmarks in place of
     * tag pairs. Returns null when there are no activities.
     */
    private static Map<Long, DailyActivityGroup> groupActivities(List<Activity> activities, List<Long> bookmarks_, List<SleepRawData> importSleepSessions) {
        Goal goal = null;
        long goalStartTime = 0;
        long goalEndTime = 0;

        int nActivities = activities != null ? activities.size() : 0;
        int nBookmarks = bookmarks_ != null ? bookmarks_.size() : 0;
        int nAutoSleepSesssion = importSleepSessions != null ? importSleepSessions.size() : 0;

        Log.d(LOG_TAG, "nBookmarks = " + nBookmarks);
        Log.d(LOG_TAG, "nAutoSleepSesssion = " + nAutoSleepSesssion);
        Log.d(LOG_TAG, "Start group activities");
        Log.d(LOG_TAG, "nActivities = " + nActivities);

        if (nActivities == 0) return null;

        Map<Long, DailyActivityGroup> result = new HashMap<Long, DailyActivityGroup>();


        for (Activity activity : activities) {
            long timestamp = activity.getStartTime();
            if (timestamp < goalStartTime || timestamp > goalEndTime) {
                // look up the goal only when the activity leaves the current goal's time range
                goal = GoalCalculationManager.getDefault().getDisplayGoal(timestamp, true, true);
                goalStartTime = goal.getStartTime();
                goalEndTime = goal.getEndTime();
            }
            if (goal != null) {
                Long key = goal.getStartTime();
                if (!result.containsKey(key)) {
                    // prepare data for synced group activitiess
                    Log.d(LOG_TAG, "Result map for key " + key + " is not existing, create new DailyActivityGroup");
                    result.put(key, new DailyActivityGroup(goal));
                    // group bookmarks
                    for (int i = 0; i < nBookmarks; i++) {
                        Long bookmark = bookmarks_.get(i);
                        if (bookmark == null) {
                            // A null bookmark becomes 0, so it is kept only if a goal range
                            // includes 0.
                            bookmark = 0l;
                        }
                        // Inclusive range test, the same as the one used for activities.
                        if (bookmark >= goalStartTime && bookmark <= goalEndTime) {
                            result.get(key).bookmarks.add(bookmark);
                        }
                    }
                    
                    // group sleep session
                    for (int i = 0; i < nAutoSleepSesssion; i++) {
                        SleepRawData sleepRawData = importSleepSessions.get(i);              
                        if (sleepRawData.mEndTime >= goal.getStartTime()
                                && sleepRawData.mEndTime <= goal.getEndTime()) {
                            result.get(key).autoSleepSessions.add(sleepRawData);
                        } 
                    }
    
                }
                Log.d(LOG_TAG, "Put activity " + activity.getStartTime() + " to group " + key);
                result.get(key).activities.add(activity);
            }
        }
        
        return result;
    }

    /**
     * Per-goal-day bucket stored under the goal's start time. All lists start empty and non-null,
     * so callers can add to them directly.
     */
    public static class DailyActivityGroup {
        public List<Activity> activities;
        public List<Long> bookmarks;
        public List<SleepRawData> autoSleepSessions;
        public List<TagEvent[]> tagEventPairs;
        public Goal goal;

        public DailyActivityGroup(Goal goal) {
            this.activities = new ArrayList<Activity>();
            this.bookmarks = new ArrayList<Long>();
            this.tagEventPairs = new ArrayList<TagEvent[]>();
            this.autoSleepSessions = new ArrayList<SleepRawData>();
            this.goal = null;

            this.goal = goal;
        }
    }

    /**
     * Flash import path, which uses tag pairs in place of bookmarks. Each goal day, oldest first,
     * gets activity items from buildTimelineItemsForFlash and sleep items built from its
     * auto-sleep sessions, then an entry in the report. Here autoSleepState is always true and
     * nManualSleep is always 0. The result is never null; with no activities it is an empty
     * report.
     */
    public static TimelineItemImportInfo importFlashTimelineItemsFromSyncResult(ArrayList<Activity> validActivities, List<TagEvent> validTagEvents, List<SleepRawData> autoSleepSessionModels) {
        TimelineItemImportInfo result = null;
        if (validActivities != null && validActivities.size() > 0) {
            result = new TimelineItemImportInfo();

            Map<Long, DailyActivityGroup> results = groupActivities(validActivities, validTagEvents, autoSleepSessionModels);

            // If grouping gives nothing, the result stays the empty report created above.
            if (results != null && results.size() > 0) {

                // get current profile
                Profile currentProfile = ProfileService.getInstance().getCurrentProfile();

                // create activity timeline session
                Log.d(LOG_TAG, "Build timeline items");
                // HashMap iteration order is unspecified, so the keys are sorted to add entries
                // oldest goal day first.
                List<Long> keysSorted = new ArrayList<Long>(results.keySet());
                Collections.sort(keysSorted);
                for (Long goalStartTime : keysSorted) {
                    DailyActivityGroup group = results.get(goalStartTime);
                    Goal goal = group.goal;
                    List<Activity> activities = group.activities;
                    List<TagEvent[]> tagEvents = group.tagEventPairs;

                    // get triple tap type changes
                    List<TripleTapTypeChanges> tripleTapTypeChanges = goal.getTripleTapTypeChanges();

                    // init timeLineItemSessionBuilder
                    TimelineItemSessionBuilder timelineItemSessionBuilder = TimelineItemSessionBuilder.defaultBuilder();
                    // Out-parameter that the builder fills in; here its value is only logged.
                    MutableInt adjustPoint = new MutableInt(0);

                    // create activity timeline item
                    List<TimeLineItem> activityTimelineItems = timelineItemSessionBuilder.buildTimelineItemsForFlash(activities,
                            tagEvents, tripleTapTypeChanges, currentProfile, adjustPoint, true);
                    int adjustPointValue = adjustPoint.getValue();
                    Log.d(LOG_TAG, "Adjust point:" + adjustPointValue);

                    // create sleep timeline item
                    convertSleepSessionsFromSDK(group.autoSleepSessions, true);

                    // collect import info for this goal day
                    TimelineItemInfoEntry entry = new TimelineItemInfoEntry();
                    entry.goalStartTime = goalStartTime;
                    entry.autoSleepState = true;
                    // Only the count of this day's auto-sleep sessions goes into the entry, not
                    // the items built from them.
                    entry.nAutoSleep = group.autoSleepSessions != null ? group.autoSleepSessions.size() : 0;
                    entry.nManualSleep = 0;
                    entry.tagEventsInfo = group.tagEventPairs;

                    int nActivityItems = activityTimelineItems != null ? activityTimelineItems.size() : 0;
                    StringBuffer detailActivityInfoBuffer = new StringBuffer();
                    entry.nSession = nActivityItems;
                    for (int i = 0; i < nActivityItems; i++) {
                        // Inserting at index 0 puts each later item first, so the text lists items
                        // in reverse of the builder's order.
                        detailActivityInfoBuffer.insert(0, "\nTimelineItem type: " + activityTimelineItems.get(i).getItemType() + " " + activityTimelineItems.get(i).getTimeLineDataJson());
                    }
                    entry.detailActivityInfo = detailActivityInfoBuffer.toString();

                    result.addInfo(entry);
                }
            }
        } else {
            Log.d(LOG_TAG, "Nothing to import, synced activity size = 0");
            result = new TimelineItemImportInfo();
        }
        return result;
    }
    
    /**
     * Creates one-minute activities for a manual entry and saves them with a single bookmark. The
     * count is split by integer division: count 100 over 3 minutes gives 33 steps a minute, and 1
     * step is lost. A minutes value of 0 throws ArithmeticException, because the division sits
     * outside the try block.
     */
    @SuppressLint("Assert")
    public static List<TimeLineItem> importManualInputData(long timestamp, int count, int minutes, List<TripleTapTypeChanges> tripleTapChanges) {
        List<TimeLineItem> result;
        Profile currentProfile = ProfileService.getInstance().getCurrentProfile();
        List<Activity> activityList = new ArrayList<Activity>();
        List<Long> bookmarks = new ArrayList<Long>();

        MutableInt adjustPoint = new MutableInt();

        // The bookmark sits one second before the first generated activity.
        bookmarks.add(timestamp - 1);
        // The profile height is used as inches in the intensity calculation below.
        float currentHeightInInches = (float) currentProfile.getHeight();

        // Generate activities
        int minuteCount = count / minutes;
        for (int i = 0; i < minutes; i++) {
            Activity activity = new Activity();
            // Times are in seconds. Activity i covers timestamp + 60i to timestamp + 60i + 60; for
            // example, i = 2 covers +120 to +180.
            activity.setStartTime(timestamp + i * 60);
            activity.setEndTime(activity.getStartTime() + 60);
            activity.setBipedalCount(minuteCount);
            activity.updateIntensityLevelAndPointWithHeightInInches(currentHeightInInches);
            activityList.add(activity);
        }
        try {
            // Activities and the bookmark are saved only after the items are built, so a failure
            // while building saves nothing.
            result = TimelineItemSessionBuilder.defaultBuilder().buildTimelineItems(
                    activityList, bookmarks, tripleTapChanges, currentProfile, adjustPoint, true);
            ActivityService.getInstance().batchSaveActivities(activityList);
            ActivityService.getInstance().batchSaveBookmarks(bookmarks);      
        } catch (Exception e) {
            e.printStackTrace();
            // With assertions enabled this throws AssertionError; otherwise the method returns
            // null.
            assert(assertionsOff);
            return null;
        }
        return result;
    }    

    /**
     * Maps session events of type 0 to tag-in events (tag type 1) and type 1 to tag-out events
     * (tag type 2), and skips any other type. The list is then sorted and repaired by
     * reOrganizeTagPairs. Returns null for null or empty input, and also when no event had type 0
     * or 1.
     */
    public static List<TagEvent> importTaginTagoutBookmarks(List<SessionEvent> importTaginTagout) {
        Log.d(LOG_TAG, "importTaginTagoutBookmarks");
        List<TagEvent> convertedTagEvents = null;
        
        if (importTaginTagout != null && importTaginTagout.size() != 0) {
            convertedTagEvents = new ArrayList<TagEvent>();
            for (SessionEvent sessionEvent : importTaginTagout) {
                if (sessionEvent.mType == 0) {
                    convertedTagEvents.add(new TagEvent(sessionEvent.mTimestamp, 1));
                    Log.d(LOG_TAG, "Add tag in event: " + sessionEvent.mTimestamp);
                } else if (sessionEvent.mType == 1) {
                    convertedTagEvents.add(new TagEvent(sessionEvent.mTimestamp, 2));
                    Log.d(LOG_TAG, "Add tag out event " + sessionEvent.mTimestamp);
                }
            }

            convertedTagEvents = reOrganizeTagPairs(convertedTagEvents);
        }

        return convertedTagEvents;
    }    
    
    /**
     * Bookmark-based sync import. The result is never null; with no activities it is an empty
     * report. Each goal day, oldest first, gets activity items from buildTimelineItems. If the
     * goal has auto-sleep on, it also gets the SDK sleep items. If not, it gets the manual sleep
     * items whose real end time falls in the goal range, and these are saved here.
     */
    public static TimelineItemImportInfo importTimelineItemsFromSyncResult(ArrayList<Activity> validActivities, List<Long> validBookMarks, List<SleepRawData> autoSleepSessionModels) {
        Log.d(LOG_TAG, "Start import timeline items");

        TimelineItemImportInfo result = null;
        if (validActivities != null && validActivities.size() > 0) {
            result = new TimelineItemImportInfo();

            // create sleep timeline session
            SleepCalculationManager calculationManager = SleepCalculationManager.getDefault();

            // group activities, bookmarks and sleep sessions by goal day
            Map<Long, DailyActivityGroup> results = groupActivities(validActivities, validBookMarks, autoSleepSessionModels);

            if (results != null && results.size() > 0) {

                // get current profile
                Profile currentProfile = ProfileService.getInstance().getCurrentProfile();
                
                // create sleep timeline session
                Log.d(LOG_TAG, "Build timeline items");
                // Manual sleep items are computed once over all valid activities and bookmarks,
                // not per group. They are filtered per goal day below.
                List<TimeLineItem> sleepTimelineItems = calculationManager.createSleepTimelineItem(validActivities, validBookMarks, false);
                int nSleepSession = sleepTimelineItems != null ? sleepTimelineItems.size() : 0;

                // create activity timeline session
                List<Long> keysSorted = new ArrayList<Long>(results.keySet());
                Collections.sort(keysSorted);
                for (Long goalStartTime : keysSorted) {
                    DailyActivityGroup group = results.get(goalStartTime);
                    Goal goal = group.goal;
                    List<TimeLineItem> startSleepItem = new ArrayList<TimeLineItem>();
                    List<Activity> activities = group.activities;
                    List<Long> bookmarks = group.bookmarks;

                    // get triple tap type changes
                    List<TripleTapTypeChanges> tripleTapTypeChanges = goal.getTripleTapTypeChanges();

                    // init timeLineItemSessionBuilder
                    TimelineItemSessionBuilder timelineItemSessionBuilder = TimelineItemSessionBuilder.defaultBuilder();
                    MutableInt adjustPoint = new MutableInt(0);

                    // create activity timeline item
                    List<TimeLineItem> activityTimelineItems = timelineItemSessionBuilder.buildTimelineItems(activities,
                            bookmarks, tripleTapTypeChanges, currentProfile, adjustPoint, true);
                    int adjustPointValue = adjustPoint.getValue();
                    Log.d(LOG_TAG, "Adjust point:" + adjustPointValue);

                    // create sleep timeline item
                    boolean isAutoSleep = goal.getAutoSleepState() == 1;
                    if (isAutoSleep) {
                        startSleepItem = convertSleepSessionsFromSDK(group.autoSleepSessions, true);
                        Log.d(LOG_TAG, "Autosleep is on, import sleep sessions from SDK");
                    } else {
                        Log.d(LOG_TAG, "Autosleep is off, import sleep sessions manually");
                        startSleepItem = new ArrayList<TimeLineItem>();
                        for (int i = 0; i < nSleepSession; i++) {
                            TimeLineItem sleepItem = sleepTimelineItems.get(i);
                            sleepItem.buildDataFromJson();
                            TimelimeItemSleepSessionData sleepSessionData = (TimelimeItemSleepSessionData) sleepItem.getData();
                            long sleepEndTime = sleepSessionData.getRealEndTime();
                            // Inclusive end-time test, matching how auto-sleep sessions were
                            // grouped.
                            if (sleepEndTime >= goal.getStartTime() && sleepEndTime <= goal.getEndTime()) {
                                TimeLineItemService.getInstance().saveItem(sleepItem);
                                startSleepItem.add(sleepItem);
                            }
                        }
                    }

                    // collect import info for this goal day
                    TimelineItemInfoEntry entry = new TimelineItemInfoEntry();
                    entry.goalStartTime = goalStartTime;
                    entry.autoSleepState = isAutoSleep;
                    entry.nAutoSleep = group.autoSleepSessions != null ? group.autoSleepSessions.size() : 0;
                    // This is the total manual sleep count for the whole import, so every day's
                    // entry shows the same number.
                    entry.nManualSleep = sleepTimelineItems != null ? sleepTimelineItems.size() : 0;
                    entry.bookmarksInfo = group.bookmarks;

                    int nActivityItems = activityTimelineItems != null ? activityTimelineItems.size() : 0;
                    StringBuffer detailActivityInfoBuffer = new StringBuffer();
                    entry.nSession = nActivityItems;
                    for (int i = 0; i < nActivityItems; i++) {
                        detailActivityInfoBuffer.insert(0, "\nTimelineItem type: " + activityTimelineItems.get(i).getItemType() + " " + activityTimelineItems.get(i).getTimeLineDataJson());
                    }
                    entry.detailActivityInfo = detailActivityInfoBuffer.toString();

                    result.addInfo(entry);
                }
            }
        } else {
            Log.d(LOG_TAG, "Nothing to import, synced activity size = 0");
            result = new TimelineItemImportInfo();
        }
        return result;
    }

    /**
     * Summary of one goal day's import. The list fields start empty and non-null;
     * detailActivityInfo stays null until it is set.
     */
    public static class TimelineItemInfoEntry {
        public long goalStartTime;
        public List<Long> bookmarksInfo;
        public List<TagEvent[]> tagEventsInfo;
        public String detailActivityInfo;
        public boolean autoSleepState;
        public int nSession;
        public int nAutoSleep;
        public int nManualSleep;

        public TimelineItemInfoEntry() {
                this.bookmarksInfo = new ArrayList<Long>();
                this.tagEventsInfo = new ArrayList<TagEvent[]>();
        }

        /**
         * Renders each pair as two braces of timestamp, tag type and fixed flag, for example
         * {1000,1,false}{2000,2,false}. A null list throws.
         */
        public static String convertTagEventsToText(List<TagEvent[]> tagEventsInfo) {
            StringBuilder result = new StringBuilder();
            for (TagEvent[] tagEventPair : tagEventsInfo) {
                result.append("{")
                        .append(tagEventPair[0].getTaggedTimestamp())
                        .append(",")
                        .append(tagEventPair[0].getTagType())
                        .append(",")
                        .append(tagEventPair[0].isFixed())
                        .append("}")
                        .append("{")
                        .append(tagEventPair[1].getTaggedTimestamp())
                        .append(",")
                        .append(tagEventPair[1].getTagType())
                        .append(",")
                        .append(tagEventPair[1].isFixed())
                        .append("}");
            }
            return result.toString();
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            
            // Every line is inserted at index 0, so the final text runs in reverse of these
            // statements: detail info first, goal start time last.
            result.insert(0, "\nGoal - " + String.valueOf(goalStartTime));
            result.insert(0, "\nnAutoSleep = " + nAutoSleep);           
            result.insert(0, "\nnManualSleep - " + nManualSleep);
            result.insert(0, "\nnSession - " + nSession);
            result.insert(0, "\nBookmarks - " + bookmarksInfo.toString());   
            result.insert(0, "\nTagEvents - " + convertTagEventsToText(tagEventsInfo));
            result.insert(0, "\nisEnabledAutoSleep - " + String.valueOf(autoSleepState));
            result.insert(0, "\n" + String.valueOf(detailActivityInfo));

            return result.toString();
        }
    }

    /**
     * Report of one import: one entry per goal day, added in ascending goal order.
     */
    public static class TimelineItemImportInfo {
        public List<TimelineItemInfoEntry> infos;
        public TimelineItemImportInfo() {   
            this.infos = new ArrayList<TimelineItemInfoEntry>();
        }

        public void addInfo(TimelineItemInfoEntry entry) {
            infos.add(entry);
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();

            for (TimelineItemInfoEntry entry : infos) {
                // Front insertion prints the latest goal day first.
                result.insert(0,  entry.toString() + "\n");
            }

            return result.toString();
        }
    }

    /**
     * Only taps of type 2 become bookmark timestamps. Returns null for null or empty input;
     * otherwise it returns a list, which may be empty.
     */
    public static List<Long> importTripleTapBookmarks(List<TapEventSummary> validTripleTapEvents) {
        List<Long> bookmarks = null;

        // only triple taps are imported as bookmarks
        if (validTripleTapEvents != null && validTripleTapEvents.size() > 0) {
            bookmarks = new ArrayList<Long>();
            for (TapEventSummary te : validTripleTapEvents) {
                if (te.mTapType == 2) {
                    bookmarks.add(Long.valueOf(te.mTimestamp));
                }
            }
        }

        return bookmarks;
    }

    /**
     * Sorts in place, ascending by tagged timestamp.
     */
    public static void sortTagEventsByAsc(List<TagEvent> tagEvents) {
        Collections.sort(tagEvents, tagAscComparator);
    }

    /**
     * Sorts the events in place, then walks them expecting tag in (1) and tag out (2) to
     * alternate, starting with tag in. A tag-out event seen while a tag in is expected is dropped.
     * A tag in seen while a tag out is expected gets a fixed tag-out event placed before it, and
     * the pair stays open. A trailing unpaired tag in is kept; buildPairTagEventArray drops it
     * later. Returns null for null or empty input.
     */
    private static List<TagEvent> reOrganizeTagPairs(List<TagEvent> convertedTagEvents) {
        List<TagEvent> resultList = null;

        if (convertedTagEvents != null && convertedTagEvents.size() != 0) {

            resultList = new ArrayList<TagEvent>();

            sortTagEventsByAsc(convertedTagEvents);
            int currEventFlag = 1;

            long lastTagInTimestamp = 0;
            for (TagEvent tagEvent : convertedTagEvents) {
                if (tagEvent.getTagType() == currEventFlag) {
                    if (currEventFlag == 1) {
                        lastTagInTimestamp = tagEvent.getTaggedTimestamp();
                    }
                    resultList.add(tagEvent);
                    // Toggles the expected type: 1 % 2 + 1 = 2, and 2 % 2 + 1 = 1.
                    currEventFlag = currEventFlag % 2 + 1;
                } else if (currEventFlag == 2) {
                    // a tag in without a tag out: close the open pair with a fixed tag out
                    long fixedOutTimestamp = Math.min(DateUtil.getMidNight(lastTagInTimestamp), tagEvent.getTaggedTimestamp() - 1);
                    TagEvent fakeTagOutEvent = new TagEvent(fixedOutTimestamp, 2);
                    fakeTagOutEvent.setFixed(true);
                    resultList.add(fakeTagOutEvent);
                    resultList.add(tagEvent);
                    // The flag stays 2 because the new tag in now waits for its own tag out.
                    lastTagInTimestamp = tagEvent.getTaggedTimestamp();
                }
            }
        }

        return resultList;
    }

	/**
	 * Returns 1 to 5 random entries, one per hour after today's start (+3600, +7200, and so on).
	 * Each has activity type 0-7, point 100-1099 and duration 600-1599.
	 */
	public static List<TimeLineData> mockTimelineData() {
        long todayStartTime = PrometheusUtils.TODAY.startTime;
        List<TimeLineData> timelineData = new ArrayList<TimeLineData>();
        int dataNum = 1 + rand.nextInt(5);
        for (int i = 0; i < dataNum; i++) {
            TimeLineData data = new TimeLineData();
            data.setActivityType(rand.nextInt(8));
            data.setPoint(100 + rand.nextInt(1000));
            data.setTimestamp(todayStartTime + (i + 1) * 3600);
            data.setDuration(600 + rand.nextInt(1000));
            timelineData.add(data);
        }
        return timelineData;
    }

    /**
     * Builds one session from all the activities: raw points and step counts are summed, and
     * distance is summed in feet, then converted to miles. The span runs from the first activity's
     * start to the last activity's end, so the list is expected in time order. Returns null for
     * null or empty input.
     */
    public static TimeLineData timelineItemSessionFromActivities(List<Activity> activities, Profile profile) {
        int nActivities = activities != null ? activities.size() : 0;
        if (nActivities == 0) {
            return null;
        }
        int points = 0;
        int bipedalCount = 0;
        double distance = 0;
        long startTime = activities.get(0).getStartTime();
        long endTime = activities.get(nActivities - 1).getEndTime();
        double weightInKg = profile.getWeightInKilogram();
        double heightInInches = profile.getHeight();
        DistanceFactor factor = FactorManager.readDistanceFactorsFromPreferences();
        CalorieFactor calorieFactor = FactorManager.readCalorieFactorsFromPreferences();
        for (Activity activity : activities) {
            points += activity.getRawPoint();
            bipedalCount += activity.getBipedalCount();
            distance += AlgorithmUtil.calculateDistanceInFeetFromActivity(activity, heightInInches, factor);
        }
        // Plus one makes the span inclusive: start 0 and end 600 give a duration of 601.
        long duration = endTime - startTime + 1;
        // Calories come from the summed raw points and the profile weight in kilograms.
        double calories = AlgorithmUtil.scaledAreeFromPoint(points, weightInKg, calorieFactor);
        TimeLineData data = new TimeLineData();
        data.setTimestamp(startTime);
        data.setActivityType(0);
        data.setDuration((int) duration);
        data.setPoint(points);
        data.setRawPoint(points);
        data.setDistance(UnitConverter.convertFeetToMile(distance));
        data.setCalories(calories);
        data.setSteps(bipedalCount);
        return data;
    }
}
