/*
 * Builds a collapsible card that lists timeline activities and coordinates its rows.
 * refreshWithTimelineItems turns each item into a row. Sessions become TaggedActivityRow
 * instances, kept in taggedActivityRowList with this card as their delegate. Integrated entries
 * become clickable IntegratedActivityRow views that open the matching external app. The first
 * three items go in the always-visible main view and the rest in the expandable view, while row
 * callbacks keep one tag editor open at a time and start the edit screen with neighbouring
 * sessions' times.
 */
package com.obladex.prometheus.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obladex.prometheus.EditSessionActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.utils.EditActivityTaggingUIData;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.util.ArrayList;
import java.util.List;

public class TaggedActivitiesCardView extends TogglableCardView implements TaggedActivityRow.RowItemEventDelegate{

    public static final int MIN_CARD_TO_SHOW_TOGGLE = 3;
    private ArrayList<TaggedActivityRow> taggedActivityRowList;
    private Context mContext;
    /**
     * Set by refreshWithTimelineItems; showExpandedView reads it to decide whether to animate.
     */
    public boolean hasMoreThan3Rows = false;

    public static class Builder extends TogglableCardView.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected TaggedActivitiesCardView newInstance()
        {
            return new TaggedActivitiesCardView(context);
        }

    }

    public TaggedActivitiesCardView(Context context)
    {
        super(context);
        taggedActivityRowList = new ArrayList<TaggedActivityRow>();
        mContext = context;
    }
    
    /**
     * Sends a broadcast with a fixed action instead of starting an activity, so the click has an
     * effect only if some receiver handles that action.
     */
    private View.OnClickListener runkeeperViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("com.fitnesskeeper.runkeeper.intent.action.MAIN");
            mContext.sendBroadcast(intent);
        }
    };
    
    private View.OnClickListener mapMyFitnessViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // getLaunchIntentForPackage returns null when that package is not installed, so the
            // click does nothing in that case.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.mapmyfitness.android2");
            if (intent != null) {
                mContext.startActivity(intent);
            }
        }
    };

    @Override
    public void onRowItemClick(int index) {
        // Each row calls this before it opens its editor, so at most one other row can be
        // expanded; collapsing the first match and stopping is enough.
        for(int i=0; i < taggedActivityRowList.size(); i++)
        {
            if(i != index && taggedActivityRowList.get(i).getIsExpand()){
                taggedActivityRowList.get(i).collapseTagEditor();
                break;
            }
        }
    }

    @Override
    public void onEditActivityTagged(int index, EditActivityTaggingUIData data) {
        // Row indices follow list order, so index + 1 and index - 1 are the neighbouring session
        // rows. Example: with three sessions and index 1, row 2's timestamp plus duration becomes
        // endTimeOfPreviousItem and row 0's timestamp becomes startTimeOfNextItem. Index 0 sets
        // only the first of these.
        if (index+1 < taggedActivityRowList.size()) {
            TimeLineItem item = taggedActivityRowList.get(index + 1).getTimeLineItem();
            data.endTimeOfPreviousItem = (long) (item.getTimestamp() + ((TimeLineData) item.getData()).getDuration());
        }

        if (index-1 >= 0) {
            TimeLineItem item = taggedActivityRowList.get(index - 1).getTimeLineItem();
            data.startTimeOfNextItem = item.getTimestamp();
        }
        
        Intent intent = new Intent(mContext,
                EditSessionActivity.class);
        // The cast needs the card's context to be an Activity; the result comes back to that
        // activity's onActivityResult.
        intent.putExtra("com.obladex.prometheus.data.timeline", data);
        ((Activity) mContext).startActivityForResult(intent, 6);
    }

    public void refreshWithTimelineItems(List<TimeLineItem> timelineItems, List<Integer> timezoneOffsets)
    {
        // Rows from an earlier refresh are dropped so that indices restart at zero and match the
        // new list.
        taggedActivityRowList.clear();
        View view = null;
        ViewGroup mainViewGroup = (ViewGroup) mainView;
        ViewGroup expandableViewGroup = (ViewGroup) expandableView;

        // A null list is treated as empty: both groups are cleared, the toggle is hidden and no
        // rows are built.
        int size = (timelineItems != null)?timelineItems.size():0;
        assert size>0;
        
        mainViewGroup.removeAllViews();
        expandableViewGroup.removeAllViews();
        
        if(size <= MIN_CARD_TO_SHOW_TOGGLE){
            hasMoreThan3Rows = false;
            cardToggle.setVisibility(GONE);
        }
        else{
            hasMoreThan3Rows = true;
            cardToggle.setVisibility(VISIBLE);
        }

        int lastIndex = size - 1;
        int expandableCount = 0;
        
        for(int i=0; i<size;i++) {
            // The split goes by position in timelineItems, so an item of an unhandled type still
            // takes one of the three main slots even though it adds no view.
            ViewGroup targetViewGroup = i<MIN_CARD_TO_SHOW_TOGGLE?mainViewGroup:expandableViewGroup;
            int itemType = timelineItems.get(i).getItemType();
            TimeLineData timeLineData = (TimeLineData) timelineItems.get(i).getData();
            long startTimestamp = timelineItems.get(i).getTimestamp();
            view = null;
            switch (itemType){
                case TimelineItemTypeOptions.SESSION_ACTIVE:
                    view = new TaggedActivityRow(getContext());
                    ((TaggedActivityRow) view).initViewWithTimelineData(timelineItems.get(i), timezoneOffsets.get(i), startTimestamp);
                    taggedActivityRowList.add(((TaggedActivityRow) view));
                    ((TaggedActivityRow) view).setRowItemEventDelegate(this);
                    ((TaggedActivityRow) view).setIndex(expandableCount);
                    expandableCount++;
                    ((TaggedActivityRow) view).setExpandable(true);
                    break;
                case TimelineItemTypeOptions.RUN_KEEPER:
                    view = new IntegratedActivityRow(getContext());
                    ((IntegratedActivityRow) view).initViewWithTimelineData(timeLineData,
                    		timezoneOffsets.get(i), startTimestamp, R.string.run_keeper, R.drawable.ic_activities_runkeeper);
                    view.setOnClickListener(runkeeperViewClickListener);
                    break;
                case TimelineItemTypeOptions.MAP_MY_FITNESS:
                	view = new IntegratedActivityRow(getContext());
                    ((IntegratedActivityRow) view).initViewWithTimelineData(timeLineData,
                    		timezoneOffsets.get(i), startTimestamp, R.string.map_my_fitness, R.drawable.ic_activities_mapmyfitness);
                    view.setOnClickListener(mapMyFitnessViewClickListener);
                    break;
                default:
                    break;
            }
            
            if(view != null){
                targetViewGroup.addView(view);
                // Separators go between views; the item at the last index gets none.
                if (i != lastIndex) {
                    targetViewGroup.addView(PrometheusUtils.getHorizontalLineView(getContext()));
                }
            }
        }
    }

	@Override
	public void showExpandedView(boolean useAnimation) {
		// With three or fewer rows the expanded view is shown without animation.
		if (hasMoreThan3Rows) {
			super.showExpandedView(useAnimation);
		} else {
			super.showExpandedView(false);
		}
	}
}
