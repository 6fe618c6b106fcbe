/*
 * Converts a list of activity records, bookmarks and tag events into the per-minute arrays and
 * minute offsets that Gson serializes. The long constructor does all the work: it sorts tags into
 * fixed and unfixed sets and builds three parallel per-activity lists with zero padding for gaps.
 * It then turns timestamps into minute offsets from startTime less duration. With a null or empty
 * activity list every array stays null.
 */
package com.obladex.prometheus.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RawActivity {

    private static int DEFAULT_ACTIVITY_VALUE = 0;

    /**
     * points, steps and variances always have the same length: one slot per activity plus one zero
     * slot per padded gap minute.
     */
    @SerializedName("points")
    @Expose
    private Integer[] points;
    @SerializedName("steps")
    @Expose
    private Integer[] steps;
    @SerializedName("variances")
    @Expose
    private Integer[] variances;
    @SerializedName("triple_tap_minutes")
    @Expose
    private Integer[] triple_tap_minutes;
    /**
     * Each row is a pair, with the in minute at index 0 and the out minute at index 1.
     */
    @SerializedName("tag_in_out_minutes")
    @Expose
    private Integer[][] tag_in_out_minutes;

    public RawActivity() {
        // default constructor
    }

    public RawActivity(long startTime, int duration, List<Activity> originalActivities,
                       List<BookmarkData> bookmarks, List<TagEvent> tags){

        int originalActCnt = 0;
        if (originalActivities != null) {
            originalActCnt = originalActivities.size();
        }
        int bookmarkCnt = 0;
        if (bookmarks != null) {
            bookmarkCnt = bookmarks.size();
        }

        List<TagEvent> unfixedTags = new ArrayList<TagEvent>();
        List<TagEvent> fixedTags = new ArrayList<TagEvent>();

        TagEvent lastTagEvent = null;
        // Removes an odd trailing event from the caller's list itself, shortening it; that event
        // later counts as a fixed tag.
        if (tags != null && tags.size() % 2 != 0) {
            lastTagEvent = tags.get(tags.size() - 1);
            tags.remove(tags.size() - 1);
        }

        // in, out is a pair
        if (tags != null) {
            for (int j = 0; j < tags.size(); j += 2) {
                // Pairs are read as (in, out) at j and j+1. A fixed out event keeps only the in
                // event, as a fixed tag; otherwise both go to unfixedTags, which keeps that list
                // even-sized.
                if (tags.get(j+1).isFixed()) {
                    fixedTags.add(tags.get(j));
                }
                else {
                    unfixedTags.add(tags.get(j));
                    unfixedTags.add(tags.get(j+1));
                }
            }
        }

        if (lastTagEvent != null) {
            fixedTags.add(lastTagEvent);
        }

        int unfixedTagsCnt = unfixedTags.size();
        int fixedTagsCnt = fixedTags.size();
        int tagsIoCount = unfixedTagsCnt / 2;

        if (originalActCnt > 0) {
            List<Integer> newPoints = new ArrayList<>();
            List<Integer> newSteps = new ArrayList<>();
            List<Integer> newVariances = new ArrayList<>();

            long prevEndTime = originalActivities.get(0).getEndTime();
            long diff = 0;
            newPoints.add((int) originalActivities.get(0).getRawPoint());
            newSteps.add((int) originalActivities.get(0).getBipedalCount());
            newVariances.add(originalActivities.get(0).getSleepVariance());

            for (int i = 1; i < originalActCnt; i++){
                Activity curActivity = originalActivities.get(i);
                // The gap from the previous end to this start, less one, plus the carried
                // remainder, becomes whole 60-unit padding blocks, and the rest carries on.
                // Example: end 1000 and start 1181 with no carry give 180, so 3 zero slots and
                // carry 0; start 1090 gives 89, so 1 slot and carry 29. A negative gap rounds to 0
                // slots and carries its negative remainder.
                long cdiff = diff + (curActivity.getStartTime() - prevEndTime - 1);

                long newmins = cdiff / 60;
                diff = cdiff - newmins * 60;

                if (newmins > 0){
                    addDefaultActivityToList(newPoints, newSteps, newVariances, newmins);
                }

                newPoints.add((int) curActivity.getRawPoint());
                newSteps.add((int) curActivity.getBipedalCount());
                newVariances.add(curActivity.getSleepVariance());

                prevEndTime = curActivity.getEndTime();
            }

            int newActSize = newPoints.size();
            if(newActSize > 0) {
                points = new Integer[newActSize];
                steps = new Integer[newActSize];
                variances = new Integer[newActSize];

                for(int i=0; i<newActSize; i++){
                    points[i] = newPoints.get(i);
                    steps[i] = newSteps.get(i);
                    variances[i] = newVariances.get(i);
                }
            }

            // Bookmarks take priority, and fixed tags fill triple_tap_minutes only when there are
            // no bookmarks. Each offset is (timestamp - startTime) / 60 - duration; for startTime
            // 1000, timestamp 1600 and duration 5 that is 10 - 5 = 5.
            if (bookmarkCnt > 0) {
                triple_tap_minutes = new Integer[bookmarkCnt];
                for (int i = 0; i < bookmarkCnt; i++){
                    int triple_mins = (int) ((Long.valueOf(bookmarks.get(i).getBookmarkTimestamp()) - startTime) / 60) - duration;

                    // negative minutes are clamped to zero
                    if (triple_mins < 0) {
                        triple_mins = 0;
                    }
                    triple_tap_minutes[i] = triple_mins;
                }
            }
            else if (fixedTagsCnt > 0) {
                triple_tap_minutes = new Integer[fixedTagsCnt];
                for (int i = 0; i < fixedTagsCnt; i++) {
                    int triple_mins = (int) ((Long.valueOf(fixedTags.get(i).getTaggedTimestamp()) - startTime) / 60) - duration;
                    // negative minutes are clamped to zero
                    if (triple_mins < 0) {
                        triple_mins = 0;
                    }
                    triple_tap_minutes[i] = triple_mins;
                }
            }

            if (tagsIoCount > 0) {
                tag_in_out_minutes = new Integer[tagsIoCount][2];
                int newTagIdx = 0;
                for (int x = 0; x < unfixedTagsCnt; x+=2) {
                    long tagInTs = unfixedTags.get(x).getTaggedTimestamp();
                    long tagOutTs = unfixedTags.get(x+1).getTaggedTimestamp();

                    int newInMins = (int) ((tagInTs - startTime) / 60) - duration;
                    int newOutMins = (int) ((tagOutTs - startTime) / 60) - duration;

                    // negative minutes are clamped to zero
                    if (newInMins < 0) {
                        newInMins = 0;
                    }

                    if (newOutMins < 0) {
                        newOutMins = 0;
                    }

                    // An out minute strictly after its in minute is pushed one further, so in 3
                    // and out 7 store [3, 8]. Equal minutes, such as both clamped to 0, stay
                    // equal.
                    if (newOutMins > newInMins) {
                        newOutMins++;
                    }
                    tag_in_out_minutes[newTagIdx][0] = newInMins;
                    tag_in_out_minutes[newTagIdx][1] = newOutMins;
                    newTagIdx++;
                }
            }
        }
    }

    /**
     * Rejects a non-positive length or a null list with IllegalArgumentException; the constructor
     * calls it only when the count is positive.
     */
    private void addDefaultActivityToList(List<Integer> newPoints, List<Integer> newSteps, List<Integer> newVariances, long length){
        if (length <= 0 || newPoints == null || newSteps == null || newVariances == null)
            throw new IllegalArgumentException("Illegal exception while creating default activity");

        for (int i=0; i<length; i++){
            newPoints.add(DEFAULT_ACTIVITY_VALUE);
            newSteps.add(DEFAULT_ACTIVITY_VALUE);
            newVariances.add(DEFAULT_ACTIVITY_VALUE);
        }
    }

    /**
     * Returns the internal array itself, which is null when the instance was built with no
     * activities.
     */
    public Integer[] getPoints() {
        return points;
    }
}
