/*
 * Adapts a list of daily activity entries to list rows that show a progress bar of points against
 * goal, the day name, the date and the points as a whole number. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag, so child lookups happen only when a row is first
 * inflated. createMockData builds such a list from a bundled raw resource. setActivityDatas swaps
 * the list without calling notifyDataSetChanged.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.story.model.ui.DailyActivityUIData;
import com.obladex.prometheus.widgets.SimpleProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Summary Detail ListView Adapter
 */
public class ActivitySummaryStoryAdapter extends BaseAdapter {
    /**
     * Kept as the row's tag so that a recycled row can skip findViewById.
     */
    class ViewHolder {
        public SimpleProgressView progressView;
        public TextView dayNameTv;
        public TextView dateTv;
        public TextView pointsTv;
        public TextView unitTv;
    }

    /**
     * Held by reference; the count, the items and the row content all come straight from this
     * list.
     */
    private List<DailyActivityUIData> activityDatas;
    private LayoutInflater inflater;
    private Context mContext;

    public ActivitySummaryStoryAdapter(Context context, List<DailyActivityUIData> activityDatas) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activityDatas = activityDatas;
        mContext = context;
    }

    public static List<DailyActivityUIData> createMockData(Context context) {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string. An empty resource makes next() throw NoSuchElementException.
        Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.mock_summary_data), "UTF-8").useDelimiter("\\A");
        String content;
        try {
            content = scanner.next();
        } finally {
            scanner.close();
        }
        final List<DailyActivityUIData> datas = new ArrayList<DailyActivityUIData>();
        int i = 1;
        // Each line holds a date, a day name, points and a goal separated by commas; for example,
        // "a,Mon,420,1000" gives points 420.0 and goal 1000.0. A line with fewer than four fields
        // throws ArrayIndexOutOfBoundsException, and a non-numeric points or goal value throws
        // NumberFormatException.
        String[] rows = content.split("\n");
        for(String rawData : rows){
            String[] data = rawData.split(",");

            DailyActivityUIData dailyActivityData = new DailyActivityUIData();
            dailyActivityData.setDate(data[0]);
            dailyActivityData.setDayName(data[1]);
            dailyActivityData.setPoints(Double.valueOf(data[2]));
            dailyActivityData.setActivityGoalValue(Double.valueOf(data[3]));
            datas.add(dailyActivityData);
            i++;
        }


        return datas;
    }

    @Override
    public int getCount() {
        return activityDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return activityDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.misfitx_summary_list_item, null);

            vh = new ViewHolder();
            vh.progressView = (SimpleProgressView)convertView.findViewById(R.id.remaining_card_item_progress);
            vh.dayNameTv = (TextView)convertView.findViewById(R.id.remaining_card_item_day_name);
            vh.dateTv = (TextView)convertView.findViewById(R.id.remaining_card_item_date);
            vh.pointsTv = (TextView)convertView.findViewById(R.id.remaining_card_item_number);
            vh.unitTv = (TextView)convertView.findViewById(R.id.remaining_card_item_unit);

            convertView.setTag(vh);
        }
        else {
            vh = (ViewHolder)convertView.getTag();
        }

        DailyActivityUIData d = activityDatas.get(position);

        // The casts truncate, so 420.9 points both show and fill as 420.
        vh.progressView.setProgressData((int)d.getPoints(),(int)d.getActivityGoalValue());

        vh.dayNameTv.setText(d.getDayName());
        vh.dateTv.setText(d.getDate());
        vh.pointsTv.setText(String.valueOf((int)d.getPoints()));
        vh.unitTv.setText(mContext.getString(R.string.points));


        return convertView;
    }


    /**
     * Replaces only the reference; the rows show the new list once notifyDataSetChanged is called.
     */
    public void setActivityDatas(List<DailyActivityUIData> activityDatas) {
        this.activityDatas = activityDatas;
    }
}
