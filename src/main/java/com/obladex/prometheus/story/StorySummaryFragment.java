/*
 * Shows one week's or month's summary as a vertical list of per-day rows, either activity points
 * or sleep duration, under a title naming the period. The factory packs the period's date string,
 * the period kind and the activity kind into the arguments, and initialize reads them back, sets
 * the title and builds the rows. Rows come from the SummaryGraphData that the SummaryService
 * singleton keeps per period date, and each day becomes an inflated list item appended to
 * storyContainer. The context saved in onAttach is needed to inflate rows, and hasBuild is set
 * only once a non-empty day list has been rendered.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.enums.ActivityType;
import com.obladex.prometheus.story.enums.SummaryViewType;
import com.obladex.prometheus.story.model.ui.DailyActivityUIData;
import com.obladex.prometheus.story.model.ui.DailySleepUIData;
import com.obladex.prometheus.story.model.ui.SummaryGraphData;
import com.obladex.prometheus.story.service.SummaryService;
import com.obladex.prometheus.utils.CollectionUtils;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.widgets.SimpleProgressView;

import java.util.Date;
import java.util.List;

public class StorySummaryFragment extends StoryFragment {
    private static final String TAG = "StorySummaryFragment";

    private Context context;
    /**
     * Replaced on every build with whatever the service map holds for the date, so it becomes null
     * when there is no entry.
     */
    private SummaryGraphData summaryGraphData;

    private int dateType;
    private int activityType;

    @Override
    protected void initialize() {
        // The arguments are read with get() and unboxed, so both keys must be present as the ints
        // create() stores; a missing key fails here.
        dateType = (int) getArguments().get("dateType");
        activityType = (int) getArguments().get("activityType");
        setSummaryTextTitle(date, dateType);
        // The pager asks for the rows before the page has its view; the page of the current
        // period gets no later request, so the rows are built here once the view exists.
        buildStoryList();
    }

    @Override
    protected void buildStoryList() {
        // Uses the kinds copied from the arguments, which are still 0 until initialize has run.
        buildStoryList(dateType, activityType);
    }

    // activityType 0 is activity, anything else sleep; dateType 1 is week, anything else month
    protected void buildStoryList(int dateType, int activityType) {
           Log.d(TAG, "build story list " + date);
           // Both kinds read the same weekly or monthly map keyed by the date string; one
           // SummaryGraphData carries both activity and sleep day values, and the kind only picks
           // which list is rendered. A missing entry returns before any row is added.
           if (activityType == ActivityType.ACTIVITY) {
               if (dateType == SummaryViewType.WEEK) {
                   this.summaryGraphData = SummaryService.getInstance().getWeeklySummaryGraphDatasHashMap().get(date);
                   if(this.summaryGraphData == null) {
                       Log.d(TAG, "no week activity summary graph data now");
                       return;
                   }
               }
               else {
                   this.summaryGraphData = SummaryService.getInstance().getMonthlySummaryGraphDatasHashMap().get(date);
                   if (this.summaryGraphData == null) {
                       Log.d(TAG, "no month activity summary graph data now");
                       return;
                   }
               }
               // An empty day list builds nothing and leaves hasBuild as it was.
               if (CollectionUtils.isNotEmpty(this.summaryGraphData.getDailyActivityValues())) {
                   buildActivityList(this.summaryGraphData.getDailyActivityValues());
               }
           } else {
               if (dateType == SummaryViewType.WEEK) {
                   this.summaryGraphData = SummaryService.getInstance().getWeeklySummaryGraphDatasHashMap().get(date);
                   if(this.summaryGraphData == null) {
                       Log.d(TAG, "no week sleep summary graph data now");
                       return;
                   }
               }
               else {
                   this.summaryGraphData = SummaryService.getInstance().getMonthlySummaryGraphDatasHashMap().get(date);
                   if (this.summaryGraphData == null) {
                       return;
                   }
               }
               if (CollectionUtils.isNotEmpty(this.summaryGraphData.getDailySleepValues())) {
                   buildSleepList(this.summaryGraphData.getDailySleepValues());
               }
           }

       }

    /**
     * Adds one row per day, in list order. Without an attached context it returns before touching
     * the container or hasBuild; rows are only appended, never removed, so a second successful
     * call adds a second set.
     */
    private void buildActivityList(List<DailyActivityUIData> activityUIDatas) {
        Log.d(TAG, "build activity list " + date);
        if(this.context == null) {
            Log.d(TAG, "no attach yet");
            return;
        }
        for (DailyActivityUIData activityData : activityUIDatas) {

            // Inflated with no parent, so the row joins the screen only through the addView below.
            View layout = LayoutInflater.from(this.context).inflate(R.layout.misfitx_summary_list_item, null);
            SimpleProgressView simpleProgressView = (SimpleProgressView) layout.findViewById(R.id.remaining_card_item_progress);
            TextView dayNameTv = (TextView) layout.findViewById(R.id.remaining_card_item_day_name);
            TextView dateTv = (TextView) layout.findViewById(R.id.remaining_card_item_date);
            TextView valueTv = (TextView) layout.findViewById(R.id.remaining_card_item_number);
            TextView valueUnitTv = (TextView) layout.findViewById(R.id.remaining_card_item_unit);

            // The (int) casts drop any fraction before the values reach the bar and the label, so
            // 812.9 points against a goal of 1000 would show as 812.
            simpleProgressView.setProgressData((int)activityData.getPoints(), (int)activityData.getActivityGoalValue());
            dayNameTv.setText(activityData.getDayName());
            dateTv.setText(activityData.getDate());
            valueTv.setText(String.valueOf((int)activityData.getPoints()));
            valueUnitTv.setText(this.context.getString(R.string.points));
            storyContainer.addView(layout);
            Log.d(TAG, "add view");
        }
        hasBuild = true;
    }

    /**
     * Same row layout as buildActivityList, but with a purple bar, and the raw duration goes both
     * to the bar and to DateUtil.convertMinutesToHoursAndMinutes for the label.
     */
    private void buildSleepList(List<DailySleepUIData> sleepUIDatas) {
        Log.d(TAG, "build sleep list: " + date);
        if(this.context == null) {
            Log.d(TAG, "no attach yet");
            return;
        }
        for (DailySleepUIData sleepData : sleepUIDatas) {

            View layout = LayoutInflater.from(this.context).inflate(R.layout.misfitx_summary_list_item, null);
            SimpleProgressView simpleProgressView = (SimpleProgressView) layout.findViewById(R.id.remaining_card_item_progress);
            TextView dayNameTv = (TextView) layout.findViewById(R.id.remaining_card_item_day_name);
            TextView dateTv = (TextView) layout.findViewById(R.id.remaining_card_item_date);
            TextView valueTv = (TextView) layout.findViewById(R.id.remaining_card_item_number);
            TextView valueUnitTv = (TextView) layout.findViewById(R.id.remaining_card_item_unit);

            simpleProgressView.setProgressData(sleepData.getDuration(), sleepData.getSleepGoalValue(), R.color.story_purple);
            dayNameTv.setText(sleepData.getDayName());
            dateTv.setText(sleepData.getDate());
            valueTv.setText(DateUtil.convertMinutesToHoursAndMinutes(sleepData.getDuration()));
            valueUnitTv.setText(this.context.getString(R.string.hrs));
            storyContainer.addView(layout);
        }
        hasBuild = true;
    }

    /**
     * The date is stored under "date"; it is also the key into SummaryService's maps and the input
     * to the title.
     */
    public static StorySummaryFragment create(String date, int dateType, int activityType) {

        StorySummaryFragment fragment = new StorySummaryFragment();
        Bundle args = new Bundle();
        args.putString("date", date);
        args.putInt("dateType", dateType);
        args.putInt("activityType", activityType);
        fragment.setArguments(args);
        return fragment;
    }

    public int getActivityType() {
        return activityType;
    }

    /**
     * Compares the parsed date with today: the current or previous week or month gets a fixed
     * string plus "'s Story", and any other period gets a label from
     * DateUtil.getSpecificMonthWeekDay (1 for weeks, 2 for months). A dateType that is neither
     * WEEK nor MONTH leaves the title untouched.
     */
    private void setSummaryTextTitle(String date, int dateType) {
        Date formatDate = DateUtil.toDate(date);

        if (dateType == SummaryViewType.WEEK) {
            if (DateUtil.isSameWeekWithToday(formatDate)) {
                storyTitleTv.setText(getResources().getString(R.string.this_week) + "'s Story");
            } else if (DateUtil.isLastWeekWithToday(formatDate)) {
                storyTitleTv.setText(getResources().getString(R.string.last_week) + "'s Story");
            } else {
                storyTitleTv.setText(String.format("Week of %s's story", DateUtil.getSpecificMonthWeekDay(date, 1)));
            }
        } else if (dateType == SummaryViewType.MONTH) {
            if (DateUtil.isSameMonthWithToday(formatDate)) {
                storyTitleTv.setText(getResources().getString(R.string.this_month) + "'s Story");
            } else if (DateUtil.isLastMonthWithToday(formatDate)) {
                storyTitleTv.setText(getResources().getString(R.string.last_month) + "'s Story");
            } else {
                storyTitleTv.setText(String.format("%s's story", DateUtil.getSpecificMonthWeekDay(date, 2)));
            }
        }
    }

    /**
     * Until this runs, context is null and both row builders return without adding anything.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }
}
