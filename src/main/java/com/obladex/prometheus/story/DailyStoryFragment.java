/*
 * Renders one day's story as a vertical stack of cards in the inherited storyContainer. create
 * stores the date in the arguments, and initialize sets the title and fetches the shared card
 * makers. buildStoryList reads the day's items from HomeDataLoader's map and adds one card per
 * item. For today it also inserts a remaining-points card at the top. rebuildStoryList strips the
 * card views past the leading one or two children and adds them again. Both builds return early
 * unless onAttach has run and onDetach has not; activity and sleep cards get edit listeners
 * bounded by the neighbouring sessions.
 */
package com.obladex.prometheus.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.obladex.prometheus.R;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.services.AggregateService;
import com.obladex.prometheus.story.model.ui.ActivityUIData;
import com.obladex.prometheus.story.model.ui.FoodUIData;
import com.obladex.prometheus.story.model.ui.NotableEventUIData;
import com.obladex.prometheus.story.model.ui.ProgressData;
import com.obladex.prometheus.story.model.ui.SleepUIData;
import com.obladex.prometheus.story.model.ui.StoryItem;
import com.obladex.prometheus.story.model.ui.TimezoneChangeUIData;
import com.obladex.prometheus.story.service.HomeDataLoader;
import com.obladex.prometheus.utils.DateUtil;
import com.obladex.prometheus.utils.Log;
import com.obladex.prometheus.view.activity.EditSessionActivity;
import com.obladex.prometheus.widgets.AbstractStoryCardView;
import com.obladex.prometheus.widgets.EvlariaXActivityRemainingCard;
import com.obladex.prometheus.widgets.NotableEventCardView;

import java.util.Calendar;
import java.util.List;

public class DailyStoryFragment extends StoryFragment {
    private final static String TAG = "DailyStoryFragment";
    /**
     * Stays null until a build finds data for this date. The adapter reads it through
     * getStoryItems.
     */
    List<StoryItem> storyItems;
    private ActivityCardMaker activityCardMaker;
    private SleepCardMaker sleepCardMaker;
    private NotableEventCardMaker notableEventCardMaker;
    private NoStoryCardMaker noStoryCardMaker;
    private FoodStoryCardMaker foodCardMaker;
    private Context context;
    /**
     * Set in onAttach and cleared in onDetach; both build methods do nothing while it is false.
     */
    private boolean isAttached = false;
    /**
     * Created only by buildStoryList for today's date; while it is null, refreshRemainingCard
     * changes nothing.
     */
    private EvlariaXActivityRemainingCard evlariaXActivityRemainingCard;

    public static DailyStoryFragment create(String date) {
        Log.d(TAG, "DailyStoryFragment create");

        DailyStoryFragment fragment = new DailyStoryFragment();
        Bundle args = new Bundle();
        // The date string travels in the arguments under the key "date".
        args.putString("date", date);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Automatically calculate daily goals according to progress card
     */
    private void refreshRemainingCard(int goal, int actualPoints) {
        // Integer division truncates, and a goal already met leaves all three at zero. For
        // example, goal 300 and actual 80 give 220 remaining: biking 220/10 = 22, running 220/22 =
        // 10, walking 220/30 = 7.
        int remainingPoints = goal - actualPoints;
        int bikingMinutes = 0, runningMinutes = 0, walkingMinutes = 0;
        if (remainingPoints > 0) {
            bikingMinutes = remainingPoints / 10;
            runningMinutes = remainingPoints / 22;
            walkingMinutes = remainingPoints / 30;
        }

        if (evlariaXActivityRemainingCard != null) {
            evlariaXActivityRemainingCard.setRemains(bikingMinutes, runningMinutes, walkingMinutes);
        }
    }
    @Override
    protected void initialize() {
        // The title is set before the card makers are fetched and uses only the date and
        // storyTitleTv.
        setStoryTitle();
        Log.d(TAG, "initialize " + date);
        activityCardMaker = ActivityCardMaker.getDefault();
        sleepCardMaker = SleepCardMaker.getDefault();
        notableEventCardMaker = NotableEventCardMaker.getDefault();
        noStoryCardMaker = NoStoryCardMaker.getDefault();
        foodCardMaker = FoodStoryCardMaker.getDefault();
    }

    private void setStoryTitle() {
        // Both days are turned into millisecond values so that their difference picks the title.
        long dateMilliSecond = AggregateService.changeDayStringToMilliseconds(date);

        // today's time
        String todayDateString = DateUtil.dateFormat(DateUtil.getTimesOfCurrentMorning(),
                DateUtil.FT_DATE);
        long todayMilliSecond = AggregateService.changeDayStringToMilliseconds(todayDateString);
        // A difference of 0 gives today's title and exactly one day gives yesterday's. Any other
        // difference, including a date after today, falls through to the month and weekday form.
        if (todayMilliSecond - dateMilliSecond == 0) { // the summary is for today's data
            storyTitleTv.setText(getResources().getString(R.string.todays_story));
        } else if (todayMilliSecond - dateMilliSecond == DateUtil.MILLSECONDS_OF_A_DAY) { // the summary is for yesterday's data
            storyTitleTv.setText(getResources().getString(R.string.yesterday) +
                    getResources().getString(R.string.prefex_story_title));
        } else {
            String title = String.format("%s", DateUtil.getSpecificMonthWeekDay(date, 0));
            storyTitleTv.setText(title + getResources().getString(R.string.prefex_story_title));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach " + date);
        // The context is saved here because card views are built with it and both builds return
        // when it is null.
        this.context = activity;
        isAttached = true;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
        Log.d(TAG, "onDetach " + date);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void buildStoryList() {
        Log.d(TAG, "buildStoryList");
        // A detached fragment has no usable context for new card views, so the build is skipped.
        if (!isAttached) {
            Log.d(TAG, "is not attached, no need to build");
            return;
        }
        // When the loader has no list for this date, nothing is added and hasBuild keeps its
        // previous value.
        storyItems = HomeDataLoader.getDefault().getStoryDataHashMap().get(date);
        if (storyItems == null || context == null) {
            Log.d(TAG, "no story items");
            return;
        }
        Log.d(TAG, "got items");
        hasBuild = true;
        // This default object is used when the list holds no progress item.
        ProgressData progressData = new ProgressData();
        for (int i = 0; i < storyItems.size(); i++) {
            StoryItem storyItem = storyItems.get(i);
            // The progress item gets no card; its data feeds the remaining card, and if several
            // progress items appear the last one wins.
            if (storyItem.getItemType() == StoryItem.STORY_ITEM_REMAING_CARD) { // progress
                progressData = (ProgressData)storyItem.getData();
            } else {
                // Passing the index into the full list means the size-2 checks in addStoryCard
                // count the progress item too.
                addStoryCard(storyItem, i);
            }
        }

        //We only create remaining card for today.
        String todayDate = DateUtil.dateFormat(Calendar.getInstance());
        if (todayDate.equals(date)) {
            evlariaXActivityRemainingCard = new EvlariaXActivityRemainingCard(context);
            refreshRemainingCard(progressData.getActivityGoal(),
                    progressData.getActivityPoints());
            // Inserting at index 0 puts the remaining card above the cards already added in the
            // loop.
            storyContainer.addView(evlariaXActivityRemainingCard, 0);

        }

        // if only show progress and nostory card
        if (storyItems.size() == 1) {
            AbstractStoryCardView card = new AbstractStoryCardView(context);
            noStoryCardMaker.renderNoActivityCard(context, card, null, false);
            storyContainer.addView(card);
        }
    }

    public void rebuildStoryList() {
        Log.d(TAG, "rebuildStoryList");
        if (!isAttached) {
            Log.d(TAG, "is not attached, no need to build");
            return;
        }
        storyItems = HomeDataLoader.getDefault().getStoryDataHashMap().get(date);
        if (storyItems == null || context == null) {
            Log.d(TAG, "no story items");
            return;
        }
        Log.d(TAG, "got items");
        // Builds and rebuilds mark the fragment built in the same way, but only after data is
        // found.
        hasBuild = true;


        // Children before startIndex are kept and the rest are removed. For example, today with 7
        // children keeps indices 0 and 1 and removes 5 views; another day with 7 children keeps
        // index 0 and removes 6.
        if (DateUtil.dateFormat(Calendar.getInstance()).equals(date)) {
            int startIndex = 2;
            int count = storyContainer.getChildCount() - 2;
            storyContainer.removeViews(startIndex, count);
        } else {
            int startIndex = 1;
            int count = storyContainer.getChildCount() - 1;
            storyContainer.removeViews(startIndex, count);
        }

        // The rebuild re-adds the cards as buildStoryList adds them, and progress comes from the
        // progress map below.
        for (int i = 0; i < storyItems.size(); i++) {
            // Unlike buildStoryList, every item goes through addStoryCard here, so the progress
            // item gets a card only if its type matches a case.
            addStoryCard(storyItems.get(i), i);
        }
        // if only show progress and nostory card
        if (storyItems.size() == 1) {
            AbstractStoryCardView card = new AbstractStoryCardView(context);
            noStoryCardMaker.renderNoActivityCard(context, card, null, true);
            storyContainer.addView(card);
        }

        // The card exists only if an earlier buildStoryList ran for today's date. It is refreshed
        // in place rather than recreated.
        if (evlariaXActivityRemainingCard != null) {
            // refresh remaining card, data may have changed
            ProgressData progressData = HomeDataLoader.getDefault().getProgressDataHashMap().get
                    (date);
            refreshRemainingCard(progressData);
        }
    }

    /**
     * Adds the card of one story item at the end of the container. Only types 0, 1, 3, 5 and 6
     * get a card; any other type is skipped.
     */
    private void addStoryCard(StoryItem storyItem, int i) {
        // There is no default branch, so types with no matching case add nothing.
        switch (storyItem.getItemType()) {
            case StoryItem.STORY_ITEM_TYPE_ACTIVITY: {
                AbstractStoryCardView card = new AbstractStoryCardView(context);
                // The true flag goes only to the item at index size-2.
                if(i==(storyItems.size()-2)) {
                    activityCardMaker.renderActivityCard(context, card,
                            (ActivityUIData)storyItem.getData(), true);
                } else {
                    activityCardMaker.renderActivityCard(context, card,
                            (ActivityUIData)storyItem.getData(), false);
                }
                // Only activity and sleep cards get edit listeners; food, notable-event and
                // timezone cards do not.
                setupEditRequestListener(card, i);
                storyContainer.addView(card);
                Log.d(TAG, "add item story card");
                break;
            }

            case StoryItem.STORY_ITEM_TYPE_SLEEP: {
                AbstractStoryCardView card = new AbstractStoryCardView(context);

                // Sleep cards follow the same size-2 rule; their first two flags are always true.
                if(i==(storyItems.size()-2)) {
                    sleepCardMaker.renderSleepCard(context, card,
                            (SleepUIData)storyItem.getData(), true, true, true);
                } else {
                    sleepCardMaker.renderSleepCard(context, card,
                            (SleepUIData)storyItem.getData(), true, true, false);
                }

                setupEditRequestListener(card, i);
                storyContainer.addView(card);
                Log.d(TAG, "add item sleep card");
                break;
            }

            case StoryItem.STORY_ITEM_TYPE_NOTABLE_EVENT: {
                NotableEventCardView card = new NotableEventCardView(context);
                notableEventCardMaker.renderNotableEventCard(context, card,
                        (NotableEventUIData)storyItem.getData());
                storyContainer.addView(card);
                Log.d(TAG, "add item notable card");
                break;
            }
            case StoryItem.STORY_ITEM_TYPE_TIMEZONE: {
                // This card is built with getActivity() rather than the saved context.
                NotableEventCardView timezoneChangeCard = new NotableEventCardView(getActivity());
                notableEventCardMaker.renderTimezoneChangeCard(timezoneChangeCard,
                        (TimezoneChangeUIData) storyItem.getData());
                storyContainer.addView(timezoneChangeCard);
                Log.d(TAG, "add item timezone card");
                break;
            }
            case StoryItem.STORY_ITEM_TYPE_FOOD: {
                AbstractStoryCardView card = new AbstractStoryCardView(context);
                if(i==(storyItems.size()-2)) {
                    foodCardMaker.renderFoodCard(context, card,
                            (FoodUIData)storyItem.getData(), true);
                } else {
                    foodCardMaker.renderFoodCard(context, card,
                            (FoodUIData)storyItem.getData(), false);
                }

                storyContainer.addView(card);
                Log.d(TAG, "add item food card");
                break;
            }
        }
    }

    /**
     * Public entry point that unpacks goal and points for the private overload.
     */
    public void refreshRemainingCard(ProgressData progressData) {
        refreshRemainingCard(progressData.getActivityGoal(),
                progressData.getActivityPoints());
    }
    /**
     * Returns the list from the last build that found data, or null if none has yet.
     */
    public List<StoryItem> getStoryItems() {
        return storyItems;
    }

    private void setupEditRequestListener(AbstractStoryCardView card, final int index) {
        // A bound stays 0 when no neighbouring activity or sleep item exists, and a 0 bound is
        // later left out of the intent.
        long tempStartTime = 0;
        long tempEndTime = 0;
        // nearest following session gives the end time bound
        for(int i=index+1, size = storyItems.size(); i < size; i++) {
            StoryItem storyItem = storyItems.get(i);
            int itemType = storyItem.getItemType();
            if (itemType == StoryItem.STORY_ITEM_TYPE_ACTIVITY) {
                ActivityUIData activity = (ActivityUIData) storyItem.getData();
                if(activity!=null) {
                    tempEndTime = activity.getStartTime() + activity.getDuration();
                }
                // The scan stops at the first session-type item even when its data is null,
                // leaving the bound at 0.
                break;
            } else if (itemType == StoryItem.STORY_ITEM_TYPE_SLEEP) {
                SleepUIData sleep = (SleepUIData)storyItem.getData();
                if(sleep!=null) {
                    tempEndTime = sleep.getEndTime();
                }
                break;
            }
        }

        // nearest preceding session gives the start time bound
        for(int i=index-1; i >= 0; i--) {
            StoryItem storyItem = storyItems.get(i);
            int itemType = storyItem.getItemType();
            if (itemType == StoryItem.STORY_ITEM_TYPE_ACTIVITY) {
                ActivityUIData activity = (ActivityUIData) storyItem.getData();
                if(activity!=null) {
                    tempStartTime = activity.getStartTime();
                }
                break;
            } else if (itemType == StoryItem.STORY_ITEM_TYPE_SLEEP) {
                SleepUIData sleep = (SleepUIData)storyItem.getData();
                if(sleep!=null) {
                    tempStartTime = sleep.getStartTime();
                }
                break;
            }
        }
        // The bounds are copied into final locals so the anonymous listener can capture them.
        final long startTime = tempStartTime;
        final long endTime = tempEndTime;

        card.setOnEditRequestedListener(new AbstractStoryCardView.OnEditRequestedListener() {
            @Override
            public void onEditRequested(Object data) {
                Intent intent = new Intent(DailyStoryFragment.this.getActivity(), EditSessionActivity.class);
                // Only positive bounds are added, so a missing bound and a bound of exactly 0 are
                // treated the same.
                if(startTime > 0) {
                    intent.putExtra("com.obladex.prometheus.extra.session.starttime", startTime);
                }
                if(endTime > 0) {
                    intent.putExtra("com.obladex.prometheus.extra.session.endtime", endTime);
                }

                Object session = null;
                // The edit screen opens only for activity or sleep data that carries a session;
                // any other data or a null session returns without starting anything.
                if(data instanceof ActivityUIData) {
                    session = ((ActivityUIData) data).getActivitySession();
                    if(session == null) {
                        return;
                    }

                    intent.putExtra("com.obladex.prometheus.extra.session", (ActivitySession) session);
                    getActivity().startActivity(intent);
                }
                else if(data instanceof SleepUIData) {
                    session = ((SleepUIData) data).getSleepSession();
                    if(session == null) {
                        return;
                    }

                    intent.putExtra("com.obladex.prometheus.extra.session", (SleepSession) session);
                    getActivity().startActivity(intent);
                }
            }
        });

    }
}
