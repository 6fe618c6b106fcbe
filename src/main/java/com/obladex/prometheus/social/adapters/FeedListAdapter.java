/*
 * Binds a list of feed items to rows that show an avatar, a message and an elapsed-time label.
 * Rows are recycled through a ViewHolder stored in the view tag. Each row's time text is
 * currentTimestamp minus the item's timestamp, so callers update the reference time with
 * setCurrentTimestamp. The list passed in, or set later, is used directly: addWorldFeeds appends
 * to that same list.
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
import com.obladex.prometheus.models.WorldFeedItem;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.ShineNetworkImageView;

import java.util.List;

public class FeedListAdapter extends BaseAdapter {
	public class ViewHolder {
		ShineNetworkImageView avatarImg;
		TextView messageTv;
		TextView timeTv;
	}

	private Context context;
	private List<WorldFeedItem> worldFeedItems;
	/**
	 * The reference time from which every row's elapsed time is measured. It comes from the
	 * constructor or setCurrentTimestamp, not from the clock.
	 */
	private long currentTimestamp;

	public FeedListAdapter(Context context, List<WorldFeedItem> worldFeedItems, long current_timestamp) {
		this.worldFeedItems = worldFeedItems;
		this.context = context;
		this.currentTimestamp = current_timestamp;

	}

	/**
	 * Appends in place to the current list and does nothing if either list is null. It does not
	 * notify observers, so callers must call notifyDataSetChanged for the rows to refresh.
	 */
	public void addWorldFeeds(List<WorldFeedItem> worldFeeds) {
		if (worldFeedItems != null && worldFeeds != null) {
			worldFeedItems.addAll(worldFeeds);
		}
	}

	@Override
	public int getCount() {
		return worldFeedItems.size();
	}

	public long getCurrentTimestamp() {
		return currentTimestamp;
	}

	@Override
	public WorldFeedItem getItem(int position) {
		return worldFeedItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the timestamp of the last item in list order, or 0 when the list is empty.
	 */
	public long getTimestampOfLastItem() {
		int count = getCount();
		if (count > 0) {
			return worldFeedItems.get(count - 1).getTimestamp();
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates and caches the child views only for a new row. A recycled row reuses the holder
		// saved in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.social_feed_item, null);
			viewHolder.avatarImg = (ShineNetworkImageView) convertView
					.findViewById(R.id.feed_item_avatar_img);
			viewHolder.avatarImg.setDefaultImageResId(R.drawable.ic_avatar_default);
			viewHolder.messageTv = (TextView) convertView
					.findViewById(R.id.feed_item_message_tv);
			viewHolder.timeTv = (TextView) convertView
					.findViewById(R.id.feed_item_time_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		WorldFeedItem worldFeedItem = worldFeedItems.get(position);
		if (worldFeedItem != null) {
			viewHolder.messageTv.setText(worldFeedItem.getMessage(context));
			// The elapsed time is the difference between the adapter's reference time and the
			// item's timestamp. For example, a reference time of 5000 and an item timestamp of
			// 2000 pass 3000 to the formatter.
			viewHolder.timeTv.setText(PrometheusUtils.convertElapsedTimeToNonLocalizedString(currentTimestamp
					- worldFeedItem.getTimestamp()));
			viewHolder.avatarImg.setImageUrl(worldFeedItem.getAvatar(),
					EvlariaImageCacheManager.getInstance(EvlariaImageCacheManager.CacheType.DISK).getImageLoader());
		}
		return convertView;
	}

	public List<WorldFeedItem> getWorldFeedItems() {
		return worldFeedItems;
	}

	public void setCurrentTimestamp(long currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}

	public void setWorldFeedItems(List<WorldFeedItem> worldFeedItems) {
		this.worldFeedItems = worldFeedItems;
	}
}
