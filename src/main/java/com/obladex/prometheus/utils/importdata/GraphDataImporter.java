/*
 * Builds the data for an activity graph over a goal's time span: one point per GRAPH_RESOLUTION
 * slot, with item averages scaled up and zero points filling leading, in-between and trailing
 * gaps. It also builds five axis legends at the start, quarter, middle, three-quarter and end
 * times of the goal. Legends use the goal's own offset, or, when timezone timeline items are
 * given, the offset in force at each legend time, with the zone added wherever that offset
 * changes. Mock graph and sleep data are returned as fixed or random values; the shared Random is
 * the only static state.
 */
package com.obladex.prometheus.utils.importdata;

import android.util.Log;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GraphItem;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.TimelineItemTimezoneData;
import com.obladex.prometheus.models.ui.ActivityGraphData;
import com.obladex.prometheus.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GraphDataImporter {

    private static final String TAG = "GraphDataImporter";
    /**
     * Width of one graph point, in the same units as goal times and item timestamps; these are
     * compared against DateUtil.getCurrentTimeInSeconds, so the unit is seconds.
     */
    public static final int GRAPH_RESOLUTION = 2020;
    /**
     * Scales each item's average value into graph height; for example, an average of 0.25 becomes
     * 250.
     */
    private static final int GRAPH_HEIGHT_MULTIPLIER = 1000;
    /**
     * Used only by getMockGraphData.
     */
    private static Random randomHelper = new Random();

    public static ActivityGraphData createDefaultGraphData(Goal goal) {
        ActivityGraphData graphData = new ActivityGraphData();

        // The end time counts as part of the goal (+1) and integer division drops a partial slot:
        // start 0 and end 86399 give 86400 / 2020 = 42 elements, with the last 1560 seconds left
        // out.
        int goalDuration = (int) (goal.getEndTime() - goal.getStartTime() + 1);
        int numberOfElements = goalDuration / GRAPH_RESOLUTION;

        graphData.setNumberOfElements(numberOfElements);

        ArrayList<Float> unscaledPoints = new ArrayList<Float>();
        for (int i = 0; i < numberOfElements; ++i) {
            unscaledPoints.add(0f);
        }

        graphData.setUnscaledPoints(unscaledPoints);

        // Passing null for the timezone list makes every legend use the goal's default offset,
        // with no zone suffix.
        ArrayList<String> legends = mergeListTimestampsWithListTimezones(getListTimestampFromGoal(goal), getListTimezoneChangedTimestampFromGoal(goal,null), goal.getTimeZoneOffsetInSeconds());
        graphData.setLegends(legends);

        return graphData;
    }

    /**
     * Expects graphItems in ascending timestamp order, because leading zeros are taken from the
     * first item, gaps from each item and the next, and trailing zeros from the last. Null or
     * empty items fall back to zeros counted from the goal start.
     */
    public static ActivityGraphData getGraphData(Goal goal, List<GraphItem> graphItems, List<String> legends) {
        ActivityGraphData graphData = new ActivityGraphData();

        int goalDuration = (int) (goal.getEndTime() - goal.getStartTime() + 1);
        int numberOfElements = goalDuration / GRAPH_RESOLUTION;

        graphData.setNumberOfElements(numberOfElements);

        int len = 0;

        if (graphItems != null) {
            len = graphItems.size();
        }

        ArrayList<Float> unscaledPoints = new ArrayList<Float>();
        if (len > 0) {
            // If the first item is earlier than the goal start, this is zero or negative and no
            // leading zeros are added.
            int numberOfLeadingElements = (int) ((graphItems.get(0).getTimestamp()
                                        - goal.getStartTime()) / GRAPH_RESOLUTION);//e.g., data starts from 3rd point, 0-2
            if(numberOfLeadingElements > 0){
                for(int i = 0; i < numberOfLeadingElements; i++){
                    unscaledPoints.add(0f);
                }
            }

            //Fill missing datapoints with zero value
            for (int i = 0; i < len; ++i) {
                // Negative averages are clamped to zero before scaling.
                unscaledPoints.add(Math.max(0f, (float) graphItems.get(i).getAverageValue() * GRAPH_HEIGHT_MULTIPLIER));
                // Holds the slot right after item i; the loop below adds one zero for each slot
                // still before the next item.
                long timestamp = graphItems.get(i).getTimestamp()+GRAPH_RESOLUTION;
                // Items at 0 and 8080 get three zeros between them. Items 2020 or less apart get
                // none.
                while (i < len - 1 && timestamp < graphItems.get(i + 1).getTimestamp()) {
                    unscaledPoints.add(0f);
                    timestamp += GRAPH_RESOLUTION;
                    Log.d(TAG, "add a zero value graph item");
                }
            }
            // Pad with zeros up to the current time, without exceeding the number of elements
            int numberOfFollowingElements = (int)((DateUtil.getCurrentTimeInSeconds() - graphItems.get((len - 1)).getTimestamp()) / GRAPH_RESOLUTION);
            // Padding stops at numberOfElements. With 40 points already present out of 42 and
            // 10000 seconds since the last item, min(4, 2) adds 2. If the list already exceeds
            // numberOfElements, the result is negative and nothing is added.
            numberOfFollowingElements = Math.min(numberOfFollowingElements, numberOfElements - unscaledPoints.size());
            if(numberOfFollowingElements > 0) {
                for(int i = 0; i < numberOfFollowingElements; i++){
                    unscaledPoints.add(0f);
                }
            }
        } else {
            // Without items, adds one zero per full resolution since goal start, up to
            // numberOfElements. A goal starting in the future gets none.
            int numberOfFollowingElements = (int) ((DateUtil.getCurrentTimeInSeconds() - goal.getStartTime()) / GRAPH_RESOLUTION);
            numberOfFollowingElements = Math.min(numberOfFollowingElements, numberOfElements);
            if (len == 0 && numberOfFollowingElements > 0) {
                for (int i = 0; i < numberOfFollowingElements; i++) {
                    unscaledPoints.add(0f);
                }
            }
        }

        graphData.setUnscaledPoints(unscaledPoints);

        // Legends are stored as passed in; they are not derived from graphItems.
        graphData.setLegends(legends);

        return graphData;
    }

    public static ArrayList<String> getLegends(Goal goal, List<TimeLineItem> timeLineItems){
        // Same legend timestamps as the default graph, but labelled with the offsets recorded in
        // timeLineItems.
        return mergeListTimestampsWithListTimezones(getListTimestampFromGoal(goal), getListTimezoneChangedTimestampFromGoal(goal,timeLineItems), goal.getTimeZoneOffsetInSeconds());
    }

    /**
     * Returns five evenly spaced times, using integer halving. Start 0 and end 86399 give 0,
     * 21600, 43200, 64800 and 86400, so the last legend sits one second past the goal's end time.
     */
    public static ArrayList<Long> getListTimestampFromGoal(Goal goal) {
        ArrayList<Long> res = new ArrayList<Long>();
        long startTime = goal.getStartTime();
        long endTime = goal.getEndTime()+1;
        long startMidTime = (startTime+endTime)/2;
        res.add(startTime);
        res.add((startTime+startMidTime)/2);
        res.add(startMidTime);
        res.add((startMidTime+endTime)/2);
        res.add(endTime);
        return res;
    }

    /**
     * Returns {timestamp, offset} pairs in item order. The goal start is paired with the first
     * item's before-offset, then each item is paired with its after-offset. The result is null
     * when there are no items or the first item has no data. Later items with null data are
     * skipped. Every item's data must be a TimelineItemTimezoneData, and a null offset Integer
     * throws on unboxing into the long array.
     */
    public static ArrayList<long[]> getListTimezoneChangedTimestampFromGoal(Goal goal, List<TimeLineItem> timeLineItems) {
        if(timeLineItems == null || timeLineItems.size() == 0){
            return null;
        }
        ArrayList<long[]> timestampAndTimezones = new ArrayList<long[]>();
        TimeLineItem firstTimezone = timeLineItems.get(0);
        TimelineItemTimezoneData firstTimezoneData = (TimelineItemTimezoneData) firstTimezone.getData();
        if(firstTimezoneData == null){
            return null;
        }
        Integer beforeTimeZoneOffset = firstTimezoneData.getBeforeTimeZoneOffset();
        timestampAndTimezones.add(new long[]{goal.getStartTime(), beforeTimeZoneOffset});
        Integer afterTimeZoneOffset = firstTimezoneData.getAfterTimeZoneOffset();
        timestampAndTimezones.add(new long[]{firstTimezone.getTimestamp(), afterTimeZoneOffset});
        for(int i = 1; i < timeLineItems.size(); i++){
            TimeLineItem item = timeLineItems.get(i);
            TimelineItemTimezoneData data = (TimelineItemTimezoneData)item.getData();
            if(data != null){
                afterTimeZoneOffset = data.getAfterTimeZoneOffset();
                timestampAndTimezones.add(new long[]{item.getTimestamp(), afterTimeZoneOffset});
            }
        }
        return timestampAndTimezones;
    }

    public static ActivityGraphData getMockGraphData(){
        ActivityGraphData graphData = new ActivityGraphData();
        graphData.setNumberOfElements(48);
        ArrayList<Float> unscaledPoints = new ArrayList<Float>();
        // nextInt(38) gives 0 to 37, so 10 to 47 points, always below the 48 elements set above.
        int totalPoints = 10 + randomHelper.nextInt(20*2-2);//10-47
        // Up to 19 leading zeros; when this is not less than totalPoints, every point is zero.
        int zeroPoints = randomHelper.nextInt(20);
        for(int i = 0; i < totalPoints; i++){
            if(i < zeroPoints) {
                unscaledPoints.add(0f);
            }else{
                // Random heights from 0 to 349, already in scaled units.
                unscaledPoints.add((float)randomHelper.nextInt(350));
            }
        }
        graphData.setUnscaledPoints(unscaledPoints);

        ArrayList<String> legends = new ArrayList<String>();
        legends.add("0h\nUTC+7");
        legends.add("6h");
        legends.add("12h");
        legends.add("18h\nUTC+8");
        legends.add("24h\nUTC-11");
        graphData.setLegends(legends);

        return graphData;
    }

    /**
     * Returns a sleep session built entirely from fixed values, including ten state-change pairs
     * added in order.
     */
    public static TimelimeItemSleepSessionData getMockSleepSession(){
        TimelimeItemSleepSessionData res = new TimelimeItemSleepSessionData();
        ArrayList<long[]> sleepStateChanges = new ArrayList<long[]>();

        long startTime = 1394469353L;
        long bookmarkTime = 1394469293L;
        long end = 1394492753L;

        res.setRealStartTime(startTime);
        res.setRealEndTime(end);
        res.setBookmarkTime(bookmarkTime);

        res.setRealDeepSleepTimeInMinutes(121);
        res.setRealSleepTimeInMinutes(390);

        sleepStateChanges.add(new long[]{0, 2});
        sleepStateChanges.add(new long[]{23, 3});
        sleepStateChanges.add(new long[]{40, 2});
        sleepStateChanges.add(new long[]{69, 1});
        sleepStateChanges.add(new long[]{142, 2});
        sleepStateChanges.add(new long[]{189, 3});
        sleepStateChanges.add(new long[]{209, 2});
        sleepStateChanges.add(new long[]{245, 2});
        sleepStateChanges.add(new long[]{281, 3});
        sleepStateChanges.add(new long[]{292, 2});

        res.setSleepStateChanges(sleepStateChanges);
        return res;
    }

    /**
     * Scans the ascending pairs and keeps the offset of the last pair whose timestamp is at or
     * before the given one, stopping at the first later pair. Pair 0 applies regardless of its own
     * timestamp, so the list must not be empty.
     */
    public static double getTimezoneOffsetAtTimestamp(long timestamp, ArrayList<long[]> timestampAndTimezones){
        double offset = timestampAndTimezones.get(0)[1];
        for(int i = 1; i < timestampAndTimezones.size(); i++){
            if(timestamp >= timestampAndTimezones.get(i)[0]){
                // Each later match is nudged by about 0.01 times its index, away from zero for
                // positive offsets and downward otherwise. This keeps equal offsets from different
                // pairs distinct, so mergeListTimestampsWithListTimezones still marks them as
                // changes: pairs {0, 25200} and {1000, 25200} give about 25200.01 at time 1500.
                offset = timestampAndTimezones.get(i)[1] + 0.01f*i*(timestampAndTimezones.get(i)[1]>0? 1 : -1);
            }else{
                break;
            }
        }
        return offset;
    }


    /**
     * Produces one label per timestamp. Without timezone pairs, every label uses defaultTimezone
     * and none shows the zone. With pairs, a label shows the zone whenever its offset differs from
     * the previous label's.
     */
    private static ArrayList<String> mergeListTimestampsWithListTimezones(ArrayList<Long> listTimestamp, ArrayList<long[]> timestampAndTimezones, int defaultTimezone){
        ArrayList<String> merged = new ArrayList<String>();
        if(timestampAndTimezones == null || timestampAndTimezones.size() == 0) {
            for(int i = 0; i < listTimestamp.size(); i++) {
                Long timestamp = listTimestamp.get(i);
                merged.add(getTimeStringFromTimestampAndTimezone(timestamp,defaultTimezone,false));
            }
        }else{
            // Starts at a value no real offset reaches, so the first label always shows its zone.
            double prevTimezone = Float.MAX_VALUE;
            for(int i = 0; i < listTimestamp.size(); i++){
                Long timestamp = listTimestamp.get(i);
                double timezoneOffset = getTimezoneOffsetAtTimestamp(timestamp,timestampAndTimezones);
                String string;
                if(prevTimezone != timezoneOffset){
                    string = getTimeStringFromTimestampAndTimezone(timestamp, timezoneOffset,true);
                }else{
                    string = getTimeStringFromTimestampAndTimezone(timestamp, timezoneOffset,false);
                }
                prevTimezone = timezoneOffset;
                merged.add(string);
            }
        }
        return merged;
    }

    public static String getTimeStringFromTimestampAndTimezone(long timestamp, double timezoneOffset, boolean isTimezoneChanged){
        String timezoneString = DateUtil.getTimezoneStringFromTimezoneOffset(timezoneOffset);
        // The long cast truncates the fractional nudge from getTimezoneOffsetAtTimestamp, so the
        // shown time uses the whole offset.
        String hourAndMinute = DateUtil.convertTimestampToHourAndMinuteFormat(timestamp,(long)timezoneOffset);
        if(isTimezoneChanged) {
            return String.format("%s\n%s", hourAndMinute, timezoneString);
        }else{
            return hourAndMinute;
        }
    }

}
