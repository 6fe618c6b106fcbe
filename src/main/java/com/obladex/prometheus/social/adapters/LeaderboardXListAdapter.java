/*
 * Fills a ListView with leaderboard rows like the plain leaderboard adapter, and also draws a bar
 * behind each row scaled against the first entry's points. Recycled row views carry their
 * ViewHolder in the tag. setLeaderboardItems swaps the list without notifying, so the caller
 * triggers the redraw.
 */
package com.obladex.prometheus.social.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.models.LeaderboardItem;
import com.obladex.prometheus.widgets.LeaderBoardProgressBar;
import com.obladex.prometheus.widgets.ShineNetworkImageView;

import java.util.List;

/**
 * Reads index 0 on every bind, which assumes the list is non-empty whenever rows are drawn;
 * getView is only called for positions below getCount.
 */
public class LeaderboardXListAdapter extends BaseAdapter {

  private static final String TAG = "LeaderboardXListAdapter";

  private Context mContext;
  private List<LeaderboardItem> leaderboardItems;
  /**
   * Not read by the code shown in this adapter.
   */
  private LeaderboardItem mFirstItem;

  public LeaderboardXListAdapter(final Activity context, List<LeaderboardItem> leaderboardItems) {
    this.mContext = context;
    this.leaderboardItems = leaderboardItems;
  }

  @Override
  public int getCount() {
    return leaderboardItems.size();
  }

  @Override
  public LeaderboardItem getItem(int position) {
    LeaderboardItem item = leaderboardItems.get(position);
    return leaderboardItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.social_leaderboard_item, null);
      // Every row view is looked up inside the bar container, so each must be a descendant of it
      // in the layout.
      FrameLayout barWrapper = (FrameLayout) convertView.findViewById(R.id.leaderinfo_bar_container);
      holder = new ViewHolder();
      holder.positionTv = (TextView) barWrapper.findViewById(R.id.leaderboard_item_position_tv);
      holder.avatarImg = (ShineNetworkImageView) barWrapper.findViewById(R.id.leaderboard_item_avatar_img);
      holder.avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
      holder.handleTv = (TextView) barWrapper.findViewById(R.id.leaderboard_item_handle_tv);
      holder.pointTv = (TextView) barWrapper.findViewById(R.id.leaderboard_item_point_tv);
      holder.backBar = (LeaderBoardProgressBar) barWrapper.findViewById(R.id.leaderinfo_bar);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    LeaderboardItem leaderboardItem = leaderboardItems.get(position);
    // The top entry's points set the bar's full range
    LeaderboardItem top = leaderboardItems.get(0);
    if (leaderboardItem != null && top != null) {
      holder.handleTv.setText(leaderboardItem.getHandle());
      // Points are shown as a bare number through string concatenation rather than a format
      // resource.
      holder.pointTv.setText(leaderboardItem.getDisplayedPoints() + "");
      holder.avatarImg.setImageUrl(leaderboardItem.getAvatar(),
                                   EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK)
                                       .getImageLoader());
      holder.positionTv.setText(String.valueOf(position + 1));
      // Example: top has 200 points and this item 50, so the bar gets range 0 to 200 and current
      // value 50. With rank order, no item exceeds the top's value.
      holder.backBar.setRangeValues(0, top.getDisplayedPoints());
      holder.backBar.setAbsoluteCurrentValue(leaderboardItem.getDisplayedPoints());
    }
    return convertView;
  }

  /**
   * Only swaps the list reference; the top entry used for scaling is re-read from the new list on
   * the next bind.
   */
  public void setLeaderboardItems(List<LeaderboardItem> leaderboardItems) {
    this.leaderboardItems = leaderboardItems;
  }

  public class ViewHolder {
    TextView positionTv;
    ShineNetworkImageView avatarImg;
    TextView handleTv;
    TextView pointTv;
    LeaderBoardProgressBar backBar;
  }

}
