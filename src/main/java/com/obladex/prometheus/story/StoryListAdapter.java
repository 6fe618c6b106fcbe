/*
 * Feeds a list of StoryItem cards. Each row holds both a session card and a notable-event card,
 * and getView shows one and hides the other by item type before handing rendering to the shared
 * card makers. For activity and sleep rows it also scans neighbouring rows for time bounds and
 * installs an edit listener that opens EditSessionActivity with the session and those bounds. The
 * list is held by reference and can be swapped through setStories.
 */
package com.obladex.prometheus.story;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obladex.prometheus.R;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.story.model.ui.ActivityUIData;
import com.obladex.prometheus.story.model.ui.NotableEventUIData;
import com.obladex.prometheus.story.model.ui.SleepUIData;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.model.ui.TimezoneChangeUIData;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.view.activity.EditSessionActivity;
import com.obladex.prometheus.widgets.AbstractStoryCardView;
import com.obladex.prometheus.widgets.NotableEventCardView;

import java.util.List;

public class StoryListAdapter extends BaseAdapter {
	
	private static final String TAG = "StoryListAdapter";
	private List<StoryItem> stories;
	private Context mContext;
	private LayoutInflater inflater;
	private ActivityCardMaker activityCardMaker;
	private SleepCardMaker sleepCardMaker;
	private NotableEventCardMaker notableEventCardMaker;
	
	/**
	 * The card makers are shared instances from getDefault; the list passed in is stored as given,
	 * not copied.
	 */
	public StoryListAdapter(Context context, List<StoryItem> datas) {
		stories = datas;
		mContext = context;
		inflater  = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        activityCardMaker = ActivityCardMaker.getDefault();
        sleepCardMaker = SleepCardMaker.getDefault();
        notableEventCardMaker = NotableEventCardMaker.getDefault();
	}
	
	/**
	 * Only replaces the reference; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setStories(List<StoryItem> stories) {		
		this.stories = stories;
	}
		
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view never asks getItem or getView for a
		// position.
		if (stories!=null) {
			return stories.size();
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return stories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever items are inserted or removed.
		return position;
	}
	
	/**
	 * Card views cached in the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public AbstractStoryCardView sessionCardView;
		public NotableEventCardView notableEventCardView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        Log.d(TAG, "getView");
        ViewHolder viewHolder;
        // A recycled row already carries the ViewHolder set as its tag below.
        if (view != null) {
            Log.d(TAG, "convertView is not null");
            viewHolder = (ViewHolder) view.getTag();
        } else {
            Log.d(TAG, "convertView is null");
            view = inflater.inflate(R.layout.misfitx_story_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.sessionCardView = (AbstractStoryCardView) view.findViewById(R.id.evlaria_list_story_item);
            viewHolder.notableEventCardView = (NotableEventCardView) view.findViewById(R.id.evlaria_list_story_item_notable);
            view.setTag(viewHolder);
        }
        final StoryItem model = stories.get(position);
        // Only the top row is passed to the card makers as first.
        boolean isFirst = position == 0;
        int itemType = model.getItemType();
        switch (itemType) {
            case StoryItem.STORY_ITEM_TYPE_ACTIVITY:
                // Both visibilities are set in each branch because a recycled row may last have
                // shown the other card type.
                viewHolder.notableEventCardView.setVisibility(View.GONE);
                viewHolder.sessionCardView.setVisibility(View.VISIBLE);
                activityCardMaker.renderActivityCard(mContext, viewHolder.sessionCardView, (ActivityUIData) model.getData(), isFirst);
                break;

            case StoryItem.STORY_ITEM_TYPE_SLEEP:
                viewHolder.notableEventCardView.setVisibility(View.GONE);
                viewHolder.sessionCardView.setVisibility(View.VISIBLE);
                sleepCardMaker.renderSleepCard(mContext, viewHolder.sessionCardView, (SleepUIData) model.getData(), true, true, isFirst);
                break;

            case StoryItem.STORY_ITEM_TYPE_NOTABLE_EVENT:
                viewHolder.notableEventCardView.setVisibility(View.VISIBLE);
                viewHolder.sessionCardView.setVisibility(View.GONE);
                notableEventCardMaker.renderNotableEventCard(mContext, viewHolder.notableEventCardView, (NotableEventUIData) model.getData());
                break;

            case StoryItem.STORY_ITEM_TYPE_TIMEZONE:
                viewHolder.notableEventCardView.setVisibility(View.VISIBLE);
                viewHolder.sessionCardView.setVisibility(View.GONE);
                notableEventCardMaker.renderTimezoneChangeCard(viewHolder.notableEventCardView, (TimezoneChangeUIData) model.getData());
                break;

            default:
                break;
        }

        // Calculate start, end time for activity and sleep session item
        if (itemType == StoryItem.STORY_ITEM_TYPE_ACTIVITY || itemType == StoryItem.STORY_ITEM_TYPE_SLEEP) {
            // Bounds come from the nearest activity or sleep row on each side, skipping other
            // types, and 0 means none was found. Example: for rows [sleep starting 5000, notable,
            // this activity, activity starting 1000 lasting 300], the forward scan gives
            // lastEndTime 1000 + 300 = 1300, and the backward scan skips the notable row and gives
            // nextStartTime 5000.
            long nextStartTime = 0;
            long lastEndTime = 0;
            int count = getCount();
            // Find last end time from the nearest activity or sleep session after this item
            for (int i = position + 1; i < count; i++) {
                StoryItem storyItem = stories.get(i);
                int type = storyItem.getItemType();
                if (type == StoryItem.STORY_ITEM_TYPE_ACTIVITY) {
                    ActivityUIData activityUIData = (ActivityUIData) storyItem.getData();
                    // Activity data is read as start plus duration to get its end time.
                    lastEndTime = activityUIData.getStartTime() + activityUIData.getDuration();
                    break;
                } else if (type == StoryItem.STORY_ITEM_TYPE_SLEEP) {
                    SleepUIData sleepUIData = (SleepUIData) storyItem.getData();
                    lastEndTime = sleepUIData.getEndTime();
                    break;
                }
            }
            // Find next start time
            for (int i = position - 1; i >= 0; i--) {
                StoryItem storyItem = stories.get(i);
                int type = storyItem.getItemType();
                if (type == StoryItem.STORY_ITEM_TYPE_ACTIVITY) {
                    ActivityUIData activityUIData = (ActivityUIData) storyItem.getData();
                    nextStartTime = activityUIData.getStartTime();
                    break;
                } else if (type == StoryItem.STORY_ITEM_TYPE_SLEEP) {
                    SleepUIData sleepUIData = (SleepUIData) storyItem.getData();
                    nextStartTime = sleepUIData.getStartTime();
                    break;
                }
            }
            // Copied into finals so the anonymous listener can capture them.
            final long nextStartTime1 = nextStartTime;
            final long lastEndTime1 = lastEndTime;

            // The listener is replaced on every bind, so a recycled card never keeps the bounds of
            // an earlier row.
            viewHolder.sessionCardView.setOnEditRequestedListener(new AbstractStoryCardView.OnEditRequestedListener() {

                @Override
                public void onEditRequested(Object data) {
                    Intent intent = new Intent(mContext, EditSessionActivity.class);
                    // A zero bound is left out of the intent, so the top session gets no start
                    // extra, the bottom one no end extra, and a lone session neither.
                    if (nextStartTime1 > 0) {
                        intent.putExtra("com.obladex.prometheus.extra.session.starttime", nextStartTime1);
                    }
                    if (lastEndTime1 > 0) {
                        intent.putExtra("com.obladex.prometheus.extra.session.endtime", lastEndTime1);
                    }
                    // Both session types go under the same extra key; a row whose UI data has no
                    // session opens nothing, and other data types are ignored.
                    if (data instanceof ActivityUIData) {
                        ActivitySession activitySession = ((ActivityUIData) data).getActivitySession();
                        if (activitySession == null) {
                            return;
                        }
                        intent.putExtra("com.obladex.prometheus.extra.session", activitySession);
                        mContext.startActivity(intent);
                    } else if (data instanceof SleepUIData) {
                        SleepSession sleepSession = ((SleepUIData) data).getSleepSession();
                        if (sleepSession == null) {
                            return;
                        }
                        intent.putExtra("com.obladex.prometheus.extra.session", sleepSession);
                        mContext.startActivity(intent);
                    }
                }
            });
        }

		return view;
	}
}
