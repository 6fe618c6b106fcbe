/*
 * Shows one activity session as a row with its name, icon, points and time range, plus a tag
 * editor panel that expands beneath it. initViewWithTimelineData must run before any click, since
 * the click listeners read the item, the offset and the time text it sets. Tapping the row asks
 * the delegate to collapse other rows, then picks which hint or editor to show and toggles the
 * panel. Tapping the editor layout hands a newly built EditActivityTaggingUIData to the delegate.
 * The owning card supplies index and expandable.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.ActivityTypeOptions;
import com.obladex.prometheus.enums.IntensityLevelOptions;
import com.obladex.prometheus.models.TimeLineData;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.services.AlgorithmUtil;
import com.obladex.prometheus.tagging.ActivityTypeInfo;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.EditActivityTaggingUIData;
import com.obladex.prometheus.utils.PrometheusUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TaggedActivityRow extends RelativeLayout {
    /**
     * The owning card implements this. onRowItemClick arrives before this row expands or
     * collapses, and onEditActivityTagged carries the row index and a snapshot of the row's data.
     */
    public interface RowItemEventDelegate{
        public void onRowItemClick(int index);
        public void onEditActivityTagged(int index, EditActivityTaggingUIData data);
    }
    private static final int ANIMATION_DURATION = 350; // ms
	private TextView activityNameTv;
    private LinearLayout activityTagEditor;
    private View activityTagItem;
    private TextView activityTimeTv;
    private TextView activityPointTv;
    private RowItemEventDelegate rowItemEventDelegate;
    private View activityTagEditorLayout;
    private TimeLineItem timeLineItem;
    private int timezoneOffset;
    private int index = 0;
    private boolean isExpand = false;
    private boolean expandable = false;
    /**
     * Starts as the item's activity type but is replaced by running or walking for untagged
     * sessions, and convertSelection maps it when edit data is built.
     */
    private int selectActivityType;
    private View activityTagEditorHint;
    private View activityTagEditorInternetHint;
    
    public TaggedActivityRow(Context context) {
        super(context);
        init(context);
    }

    /**
     * The collapse argument goes unchanged to ExpandCollapseAnimation; collapseTagEditor and
     * expandTagEditor each pass their own value.
     */
    private void animateView(View view, int collapse) {
        Animation a = new ExpandCollapseAnimation(view, collapse);
        a.setDuration(ANIMATION_DURATION);
        view.startAnimation(a);
	}

    private EditActivityTaggingUIData bulidEditActivityUIData(){
        EditActivityTaggingUIData data = new EditActivityTaggingUIData();
        data.activityTaggingTypeSelection = convertSelection(selectActivityType);
        // Depends on the text set in initViewWithTimelineData, which holds the start and end times
        // joined by one hyphen; element 0 is the start and element 1 the end.
        String panelText[] = activityTimeTv.getText().toString().split("-");
        data.startTime = panelText[0];
        data.endTime = panelText[1];
        data.timezoneOffset = timezoneOffset;
        // The item and its data are rebuilt as new objects so the edit screen works on a separate
        // item from the one this row displays.
        TimeLineItem dupItem = new TimeLineItem();
        dupItem.updateInfoFromItem(timeLineItem);
        TimeLineData timeLineData = new TimeLineData((TimeLineData)timeLineItem.getData());
        dupItem.setData(timeLineData);

        // Copy the session changes so the duplicate does not share the original list
        if (timeLineData.getSessionChanges() != null) {
            List changes = new ArrayList();
            changes.addAll(timeLineData.getSessionChanges());
            timeLineData.setSessionChanges(changes);
        }
        data.timeLineItem = dupItem;
        return data;
     }

    // Maps an activity type to the index of the tagging type selection
    private int convertSelection(int type){
        // Example: a cycling session maps to 1, while running, walking and any type not listed map
        // to 0.
        switch(type){
            case ActivityTypeOptions.CYCLING:
                return 1;
            case ActivityTypeOptions.SWIMMING:
                return 2;
            case ActivityTypeOptions.TENNIS:
                return 3;
            case ActivityTypeOptions.BASKETBALL:
                return 4;
            case ActivityTypeOptions.FOOTBALL:
                return 5;
            default:
                return 0;
        }
    }

    private void init(Context context) {
  		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tagged_activity_row_layout, this, true);
        activityNameTv = (TextView)findViewById(R.id.tagged_activity_row_activity_name_tv);
        activityTimeTv = (TextView)findViewById(R.id.tagged_activity_row_activity_time_tv);
        activityPointTv = (TextView)findViewById(R.id.tagged_activity_row_activity_point_tv);
        activityTagItem = findViewById(R.id.tagged_activity_item);
        activityTagItem.setOnClickListener(this.showActivityTagEditorClickListener);
        activityTagEditor = (LinearLayout)findViewById(R.id.tagged_activity_row_tag_editor);
        activityTagEditorLayout = findViewById(R.id.tagged_activity_editor_layout);
        activityTagEditorLayout.setOnClickListener(showActivityTagEditDialogClickListener);
        activityTagEditorHint = findViewById(R.id.tagged_activity_editor_processing_hint);
        activityTagEditorInternetHint = findViewById(R.id.tagged_activity_editor_internet_hint);
    }

    private boolean isInToday(TimeLineItem timeLineItem) {
    	// Both bounds are inclusive, so a timestamp equal to today's end time still counts as
    	// today.
    	if (timeLineItem.getTimestamp() >= PrometheusUtils.TODAY.startTime && timeLineItem.getTimestamp() <= PrometheusUtils.TODAY.endTime) {
    		return true;
    	} else {
    		return false;
    	}
    }

    private OnClickListener showActivityTagEditorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored on rows not marked expandable and on sessions outside today.
            if (!expandable || !isInToday(timeLineItem)) {
                return;
            }
            if (rowItemEventDelegate != null) {
                // Called before expanding so the card can collapse any other open editor first.
                rowItemEventDelegate.onRowItemClick(index);
            }
            if (!isExpand) {
                // Without network only the internet hint shows. Otherwise a session with a blank
                // server id shows the processing hint, and one with a server id shows the editor
                // layout.
                if (!PrometheusUtils.isNetworkAvailable()) {
                    activityTagEditorInternetHint.setVisibility(View.VISIBLE);
                    activityTagEditorHint.setVisibility(View.GONE);
                    activityTagEditorLayout.setVisibility(View.GONE);
                } else {
                    activityTagEditorInternetHint.setVisibility(View.GONE);
                    if (StringUtils.isBlank(timeLineItem.getServerId())) {
                        showEditorHint(true);
                    } else {
                        showEditorHint(false);
                    }
                }
                expandTagEditor();
            } else {
                collapseTagEditor();
            }
        }
    };

    private OnClickListener showActivityTagEditDialogClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if(rowItemEventDelegate != null){
                // The data is built fresh on each tap, so it reflects the current time text and
                // selected type.
                rowItemEventDelegate.onEditActivityTagged(index, bulidEditActivityUIData());
            }
        }
    };

    /**
     * Keeps the processing hint and the editor layout mutually exclusive; the internet hint is
     * left as it is.
     */
    public void showEditorHint(boolean show) {
        if (show) {
            activityTagEditorHint.setVisibility(View.VISIBLE);
            activityTagEditorLayout.setVisibility(View.GONE);
        } else {
            activityTagEditorHint.setVisibility(View.GONE);
            activityTagEditorLayout.setVisibility(View.VISIBLE);
        }
    }

    public void collapseTagEditor() {
        // isExpand changes only when the editor view exists, and it is set as the animation
        // starts.
        if(activityTagEditor != null) {
            animateView(activityTagEditor, 1);
            isExpand = false;
        }
    }

    public void expandTagEditor() {
        if(activityTagEditor != null) {
            animateView(activityTagEditor, 0);
            isExpand = true;
        }
    }

    public boolean getIsExpand() {
        return isExpand;
    }
    public TimeLineItem getTimeLineItem() {
        return timeLineItem;
    }
    public void initViewWithTimelineData(TimeLineItem timeLineItem, int timezoneOffset, long startTimestamp) {
    	this.timeLineItem = timeLineItem;
        this.timezoneOffset = timezoneOffset;
        // A blank server id shows the processing hint in place of the editor; the check is
        // repeated when the editor is expanded with network available.
        if (StringUtils.isBlank(timeLineItem.getServerId())) {
            showEditorHint(true);
        } else {
            showEditorHint(false);
        }
        TimeLineData itemData = (TimeLineData)timeLineItem.getData();
        int type = itemData.getActivityType();
        int point = itemData.getPoint();
        // The end time comes from the passed start timestamp plus the integer duration, not from
        // the item's own timestamp. Example: a start of 1000 and a duration of 600 give an end of
        // 1600, in the timestamp's unit.
        long endTimestamp = startTimestamp + itemData.getIntDuration();
        int displayPoint = AlgorithmUtil.convertRealPointToDisplayPoint(point);

        String number_of_points_str = getContext().getString(R.string.number_of_pts_lowercase);
        String pointStr = String.format(number_of_points_str, displayPoint);
        SimpleDateFormat format;
        if (DateUtil.is24hFormat()) {
            format = DateUtil.DATE_FORMAT_24;
        } else {
            format = DateUtil.DATE_FORMAT;
        }
        // Both ends use the same offset and the 24-hour or 12-hour format chosen by
        // DateUtil.is24hFormat; the whole string is lowercased with the default locale.
        String timeStr = String.format("%s-%s",
                DateUtil.convertTimestampDateStringWithFormat(startTimestamp, timezoneOffset, format),
                DateUtil.convertTimestampDateStringWithFormat(endTimestamp, timezoneOffset, format)).toLowerCase(Locale.getDefault());
        activityPointTv.setText(pointStr);
        activityTimeTv.setText(timeStr);
        selectActivityType = type;
        // Soccer is the fallback, so FOOTBALL and any type not listed below keep this name and
        // icon.
        int name = R.string.soccer;
        int draw = R.drawable.shine_ic_activity_soccer;
        switch (type) {
            case ActivityTypeOptions.CYCLING:
                name = R.string.cycling;
                draw = R.drawable.shine_ic_activity_cycling;
                break;
            case ActivityTypeOptions.SWIMMING:
                name = R.string.swimming;
                draw = R.drawable.shine_ic_activity_swimming;
                break;
            case ActivityTypeOptions.TENNIS:
                name = R.string.tennis;
                draw = R.drawable.shine_ic_activity_tennis;
                break;
            case ActivityTypeOptions.BASKETBALL:
                name = R.string.basketball;
                draw = R.drawable.shine_ic_activity_basketball;
                break;
            case ActivityTypeOptions.UNKNOWN:
            case ActivityTypeOptions.RUNNING:
            case ActivityTypeOptions.WALKING:
                // Untagged activity: name and icon follow the intensity level
                int level = ActivityTypeInfo.getIntensityLevelForActivitySession(point);
                switch (level) {
                    case IntensityLevelOptions.ACTIVE:
                        name = R.string.intentity_active;
                        draw = R.drawable.shine_ic_activity_running;
                        selectActivityType = ActivityTypeOptions.RUNNING;
                        break;
                    case IntensityLevelOptions.MODERATE:
                        name = R.string.intentity_moderate;
                        draw = R.drawable.shine_ic_activity_jogging;
                        selectActivityType = ActivityTypeOptions.RUNNING;
                        break;
                    case IntensityLevelOptions.DORMANT:
                    case IntensityLevelOptions.MILD:
                        name = R.string.intentity_mild;
                        draw = R.drawable.shine_ic_activity_walking;
                        selectActivityType = ActivityTypeOptions.WALKING;
                        break;
                    default:
                        // Any other level uses the running icon.
                        name = R.string.intentity_active;
                        draw = R.drawable.shine_ic_activity_running;
                        selectActivityType = ActivityTypeOptions.RUNNING;
                }
                break;
        }
        activityNameTv.setText(name);
        activityNameTv.setCompoundDrawablesWithIntrinsicBounds(draw, 0, 0, 0);
    }

    public void setExpandable(boolean expandable) {
        // The card sets this to true for each session row; while it is false, taps on the row are
        // ignored.
        this.expandable = expandable;
    }

    public void setIndex(int index) {
        // Position among the card's session rows, passed back in both delegate callbacks.
        this.index = index;
    }

    public void setRowItemEventDelegate(RowItemEventDelegate rowItemEventDelegate) {
        this.rowItemEventDelegate = rowItemEventDelegate;
    }
}
