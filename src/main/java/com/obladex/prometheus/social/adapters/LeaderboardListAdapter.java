/*
 * Fills a ListView with leaderboard rows, reusing recycled row views through a ViewHolder stored
 * in each view's tag. Each row shows the rank (taken from its list position), the handle,
 * formatted points and an avatar loaded through the disk image cache.
 */
package com.obladex.prometheus.social.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obladex.prometheus.R;
import com.obladex.prometheus.cache.EvlariaImageCacheManager;
import com.obladex.prometheus.models.LeaderboardItem;
import com.obladex.prometheus.widgets.ShineNetworkImageView;

import java.util.List;

public class LeaderboardListAdapter extends BaseAdapter {

  private Context context;
  private List<LeaderboardItem> leaderboardItems;

  public LeaderboardListAdapter(final Context context, List<LeaderboardItem> leaderboardItems) {
    this.leaderboardItems = leaderboardItems;
    this.context = context;
  }

  @Override
  public int getCount() {
    return leaderboardItems.size();
  }

  @Override
  public LeaderboardItem getItem(int position) {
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
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                                                              .LAYOUT_INFLATER_SERVICE);
      // With a null parent the row root's layout parameters from the XML are not applied.
      convertView = inflater.inflate(R.layout.social_leaderboard_item, null);
      holder = new ViewHolder();
      holder.avatarImg = (ShineNetworkImageView) convertView.findViewById(R.id.leaderboard_item_avatar_img);
      holder.avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
      holder.positionTv = (TextView) convertView.findViewById(R.id.leaderboard_item_position_tv);
      holder.handleTv = (TextView) convertView.findViewById(R.id.leaderboard_item_handle_tv);
      holder.pointTv = (TextView) convertView.findViewById(R.id.leaderboard_item_point_tv);
      // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    LeaderboardItem leaderboardItem = leaderboardItems.get(position);
    if (leaderboardItem != null) {
      holder.handleTv.setText(leaderboardItem.getHandle());
      // The displayed points are inserted into the number_of_pts_uppercase format string.
      holder.pointTv.setText(String.format(context.getString(R.string.number_of_pts_uppercase),
                                           leaderboardItem.getDisplayedPoints()));

      holder.avatarImg.setImageUrl(leaderboardItem.getAvatar(),
                                   EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK)
                                       .getImageLoader());
      // The rank is derived from the position, so the list must already be in rank order: position
      // 0 shows "1".
      holder.positionTv.setText(String.valueOf(position + 1));
    }
    return convertView;
  }

  /**
   * Only swaps the list reference; notifyDataSetChanged must still be called for the ListView to
   * redraw.
   */
  public void setLeaderboardItems(List<LeaderboardItem> leaderboardItems) {
    this.leaderboardItems = leaderboardItems;
  }

  public class ViewHolder {
    TextView positionTv;
    ShineNetworkImageView avatarImg;
    TextView handleTv;
    TextView pointTv;
  }

}
