/*
 * Binds a list of history entries to list rows, choosing the row layout and the row color from the
 * view type given at construction. getView inflates a new row or reuses a recycled one, and fills
 * its two text views from each entry's left and right strings. It shows the indicator only when
 * the right string is non-empty, and colors the row through getColorForItem, which also switches
 * on viewType. A ViewHolder stored in each row's tag carries the looked-up child views between
 * reuses.
 */
package com.obladex.prometheus.widgets.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.HomeHistoryViewOptions;
import com.obladex.prometheus.models.ui.HomeHistoryItemInfo;
import com.obladex.prometheus.utils.HistoryViewColorUtils;

import java.util.List;

public class HomeHistoryArrayAdapter<T> extends ArrayAdapter<T> {

    // Day views (activity 0, sleep 3) use the layout with an indicator
    private static int getItemLayoutId(int viewType) {
        if(viewType == HomeHistoryViewOptions.DAILY_ACTIVITY || viewType == HomeHistoryViewOptions.DAILY_SLEEP) {
            return R.layout.home_history_item_with_indicator_layout;
        } else {
            return R.layout.home_history_item_layout;
        }
    }

    /**
     * getCount and getView read this field rather than the superclass's storage.
     */
    private List<T> itemInfos;
    private int layoutId;
    private int viewType;

    public HomeHistoryArrayAdapter(Context context, List<T> itemInfos, int viewType) {
        // getItemLayoutId is static, so it can run inside the super call before any field is
        // assigned.
        super(context, getItemLayoutId(viewType), itemInfos);
        this.itemInfos = itemInfos;
        this.viewType = viewType;
        // This uses the same helper as the super call, so the layout inflated in getView matches
        // the one given to the superclass.
        this.layoutId = getItemLayoutId(this.viewType);
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list yields zero rows instead of an exception.
        if(itemInfos != null) {
            count = itemInfos.size();
        }
        return count;
    }

    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder holder;
        // A null itemView means there is no recycled row, so the row is inflated, its child views
        // are looked up once and the holder is stored in the tag; a recycled row gets its holder
        // back from the tag.
        if(itemView == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            holder = new ViewHolder();
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row to it.
            itemView = inflater.inflate(this.layoutId, parent, false);
            holder.leftInfoTv = (TextView) itemView.findViewById(R.id.history_item_left_info_tv);
            holder.rightInfoTv = (TextView) itemView.findViewById(R.id.history_item_right_info_tv);
            // findViewById returns null when the inflated layout has no view with this id, and the
            // null check below relies on that.
            holder.indicatorView = (FrameLayout) itemView.findViewById(R.id.history_item_indicator_layout);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        // Each item is cast to HomeHistoryItemInfo whatever T is, so the list must hold only that
        // type.
        HomeHistoryItemInfo itemInfo = (HomeHistoryItemInfo) itemInfos.get(position);
        String rightInfoString = itemInfo.getRightInfoString();
        if(holder.indicatorView != null) {
            if(TextUtils.isEmpty(rightInfoString)) {
                holder.indicatorView.setVisibility(View.GONE);
            } else {
                holder.indicatorView.setVisibility(View.VISIBLE);
            }
        }
        holder.leftInfoTv.setText(itemInfo.getLeftInfoString());
        holder.rightInfoTv.setText(itemInfo.getRightInfoString());
        // The background color comes from the numeric right info, not from its string.
        itemView.setBackgroundColor(getColorForItem(itemInfo.getRightInfo()));
        return itemView;
    }

    /**
     * Maps the numeric right value to a color with the HistoryViewColorUtils routine for the
     * current view type; any view type that no case matches, unknown values included, gets the
     * monthly sleep color.
     */
    private int getColorForItem(int rightInfo) {
        int color;
        switch(this.viewType) {
            case HomeHistoryViewOptions.DAILY_ACTIVITY:
                color = HistoryViewColorUtils.getDayColorForActivity(rightInfo);
                break;
            case HomeHistoryViewOptions.WEEKLY_ACTIVITY:
                color = HistoryViewColorUtils.getWeekColorForActivity(rightInfo);
                break;
            case HomeHistoryViewOptions.MONTHLY_ACTIVITY:
                color = HistoryViewColorUtils.getMonthColorForActivity(rightInfo);
                break;
            case HomeHistoryViewOptions.DAILY_SLEEP:
                color = HistoryViewColorUtils.getDayColorForSleep(rightInfo);
                break;
            case HomeHistoryViewOptions.WEEKLY_SLEEP:
                color = HistoryViewColorUtils.getWeekColorForSleep(rightInfo);
                break;
            default:
                color = HistoryViewColorUtils.getMonthColorForSleep(rightInfo);
                break;
        }
        return color;
    }

    public static class ViewHolder {
        public TextView leftInfoTv;
        public TextView rightInfoTv;
        public FrameLayout indicatorView;

        /**
         * This is true only when the row has an indicator and it is shown, which happens when the
         * entry's right string is non-empty.
         */
        public boolean shouldReceiveTouchEvent() {
            if(this.indicatorView != null && this.indicatorView.getVisibility() == View.VISIBLE) {
                return true;
            }
            return false;
        }
    }


}
