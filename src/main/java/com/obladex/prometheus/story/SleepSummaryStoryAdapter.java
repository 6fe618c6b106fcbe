/*
 * Backs a list of daily sleep rows. Each row shows day name, date, a progress bar of duration
 * against the sleep goal, and the duration as hours and minutes with an "hrs" unit. Rows are
 * recycled through a ViewHolder stored as the view's tag. setSleepDatas replaces the list without
 * notifying, so the list refreshes only after notifyDataSetChanged. createMockData is a separate
 * static helper that builds activity, not sleep, entries from a raw resource.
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
import com.obladex.prometheus.story.model.ui.DailySleepUIData;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.widgets.SimpleProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SleepSummaryStoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * getCount and getItem read this list directly, so it must not be null.
     */
    private List<DailySleepUIData> activityDatas;

    public SleepSummaryStoryAdapter(Context context, List<DailySleepUIData> activityDatas) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activityDatas = activityDatas;
        this.mContext = context;
    }

    /**
     * Reads the whole raw resource as one token, using the \A delimiter, then splits it into rows
     * on newlines and each row on commas into date, day name, points and goal. For example,
     * "x,Mon,120.5,300" gives date "x", day "Mon", points 120.5 and goal 300.0. A row with fewer
     * than four columns, or with non-numeric values in the last two, throws. An empty resource
     * makes next throw NoSuchElementException.
     */
    public static List<DailyActivityUIData> createMockData(Context context) {
        Scanner s = new Scanner(context.getResources().openRawResource(R.raw.mock_summary_data), "UTF-8").useDelimiter("\\A");
        String content;
        try {
            // The finally block closes the scanner, and with it the resource stream, even when
            // next throws.
            content = s.next();
        } finally {
            s.close();
        }
        List<DailyActivityUIData> datas = new ArrayList<>();
        String[] rows = content.split("\n");
        int i = 1;
        for (String row : rows) {
            DailyActivityUIData data = new DailyActivityUIData();
            String[] cols = row.split(",");
            data.setDate(cols[0]);
            data.setDayName(cols[1]);
            data.setPoints(Double.valueOf(cols[2]));
            data.setActivityGoalValue(Double.valueOf(cols[3]));
            datas.add(data);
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
        // The row id is simply its position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child lookups happen only when a row is first inflated, and recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.misfitx_summary_list_item, null);
            holder = new ViewHolder();
            holder.progressView = (SimpleProgressView) convertView.findViewById(R.id.remaining_card_item_progress);
            holder.dayNameTv = (TextView) convertView.findViewById(R.id.remaining_card_item_day_name);
            holder.dateTv = (TextView) convertView.findViewById(R.id.remaining_card_item_date);
            holder.pointsTv = (TextView) convertView.findViewById(R.id.remaining_card_item_number);
            holder.unitTv = (TextView) convertView.findViewById(R.id.remaining_card_item_unit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DailySleepUIData data = activityDatas.get(position);
        // Duration is in minutes, as the same value is formatted from minutes below, and it is
        // drawn against the day's sleep goal in purple.
        holder.progressView.setProgressData(data.getDuration(), data.getSleepGoalValue(), R.color.story_purple);
        holder.dayNameTv.setText(data.getDayName());
        holder.dateTv.setText(data.getDate());
        holder.pointsTv.setText(DateUtil.convertMinutesToHoursAndMinutes(data.getDuration()));
        holder.unitTv.setText(mContext.getString(R.string.hrs));
        
        return convertView;
    }

    public void setSleepDatas(List<DailySleepUIData> activityDatas) {
        this.activityDatas = activityDatas;
    }

    /**
     * Caches a row's child views so that a recycled row skips findViewById.
     */
    class ViewHolder {
        public SimpleProgressView progressView;
        public TextView dateTv;
        public TextView dayNameTv;
        public TextView pointsTv;
        public TextView unitTv;
    }
}
