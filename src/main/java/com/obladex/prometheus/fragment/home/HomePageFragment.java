/*
 * Keeps one home page's list of cards in step with that page's cached goal data, for a single
 * goal's day. Cached data arrives through refreshFragmentWithCacheData, which decides which cards
 * should exist and records them in listCard. reloadViewState then picks the page state and adds or
 * drops the extra cards for today's page. relayoutAllCards reconciles the LinearLayout's children
 * with listCard: it adds, refreshes or removes views by card type tag. Expansion flags are static
 * and so shared by every instance. User actions on cards record dismissals in CardViewManager and
 * then run the same reconcile pass.
 */
package com.obladex.prometheus.fragment.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obladex.prometheus.HomeScreenActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.CardTypeOptions;
import com.obladex.prometheus.enums.PageFragmentStateOptions;
import com.obladex.prometheus.enums.TimelineItemTypeOptions;
import com.obladex.prometheus.loadingmodules.DataCacheModel;
import com.obladex.prometheus.loadingmodules.DataRequestHandler;
import com.obladex.prometheus.loadingmodules.DetailData;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.TimeLineItem;
import com.obladex.prometheus.models.TimelimeItemSleepSessionData;
import com.obladex.prometheus.models.ui.ActivityGraphData;
import com.obladex.prometheus.models.ui.FoodCaloriesData;
import com.obladex.prometheus.services.FirmwareDownloadService;
import com.obladex.prometheus.services.GoalCalculationManager;
import com.obladex.prometheus.services.GoalUtil;
import com.obladex.prometheus.services.PedometerService;
import com.obladex.prometheus.services.TimeLineItemService;
import com.obladex.prometheus.services.VersionCheckService;
import com.obladex.prometheus.utils.CardViewManager;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.AbstractCardView;
import com.obladex.prometheus.widgets.ActivityCardView;
import com.obladex.prometheus.widgets.CardWithButtonControlView;
import com.obladex.prometheus.widgets.FoodCardView;
import com.obladex.prometheus.widgets.NoActivityCardView;
import com.obladex.prometheus.widgets.SleepCardView;
import com.obladex.prometheus.widgets.TaggedActivitiesCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Two collections are kept apart: listCard holds the cards that should be shown, and
 * listCardLayout holds the cards that are shown; most methods edit the first and leave the second
 * to relayoutAllCards.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener, OnRefreshListener, AbstractCardView.AbstractCardDelegate{
	private final static String TAG = "HomePageFragment";
	
    /**
     * Set by create rather than by the arguments Bundle, so it survives recreation only through
     * onSaveInstanceState.
     */
    private Goal goal;

    /**
     * Overwritten by getPagerState whenever reloadViewState runs, so a value stored here from
     * outside lasts only until then.
     */
    private int pageFragmentState = PageFragmentStateOptions.NORMAL;
    
	private LinearLayout listCardLayout;
	private TextView noActivityTv;
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Null until the first cache arrives or after clearPageCache; onCreateView reloads when null
	 * and otherwise rebuilds from it.
	 */
	private DataCacheModel dataCacheModel;
	
	/**
	 * Set in onAttach and cleared in onDetach; methods that build cards or reach the activity
	 * return early or do nothing while it is null.
	 */
	private Context context;

	/**
	 * Card type tags are compared with getCustomTag; relayoutAllCards sorts this list by tag, so
	 * insertion positions in the layout follow tag order.
	 */
	private List<AbstractCardView> listCard;
	
	private int cardMargin;
    
	/**
	 * Static, so expanding a sleep card on one page also holds for every other page built later in
	 * the same process.
	 */
	private static boolean isSleepCardExpanded = false;
	
	private static boolean isActivityCardExpaned = false;
	
	private static boolean isTaggedActivityCardExpanded = false;

	/**
	 * Orders cards by ascending type tag by subtracting the tags; a negative result puts card1
	 * first.
	 */
	private static Comparator<AbstractCardView > cardComparator = new Comparator<AbstractCardView>() {
		@Override
		public int compare(AbstractCardView card1, AbstractCardView card2) {
			return card1.getCustomTag() - card2.getCustomTag();
		}
	};
	
	/**
	 * One snapshot of which card types exist, taken either from the layout or from listCard, so
	 * the relayout steps can compare the two.
	 */
	private class CardTrackingModel {
		public boolean isExistingCompatibleWarningCard = false;
		public boolean isExistingOTAAvailableCard = false;
		public boolean isExistingNoActivityCard = false;
		public boolean isExistingEnableSleepTrackingCard = false;
		public boolean isExistingActivityCard = false;
		public boolean isExistingTaggedActivityCard = false;
		public boolean isExistingFoodCard = false;
		/**
		 * Counts every card whose tag hits the default branch of either scan, plus the compatible
		 * warning card through its fall-through.
		 */
		public int numberOfSleepCards = 0;
	}

	/**
	 * Keeps the activity as the Context used to build cards and to call back into
	 * HomeScreenActivity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    context = activity;	    
	}
	@SuppressWarnings("deprecation")
	public void onDetach() {
		super.onDetach();
		context = null;
	}
	
	/**
	 * The goal is kept in a field rather than in the Bundle; the Bundle is attached empty.
	 */
	public static Fragment create(int position, Goal goal) {
		HomePageFragment fragment = new HomePageFragment();

		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		fragment.goal = goal;
		return fragment;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_page, container, false);
		
		listCardLayout = (LinearLayout) rootView.findViewById(R.id.home_card_list_layout);
		noActivityTv = (TextView) rootView.findViewById(R.id.home_no_activity_tv);
		pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		
		listCard = new ArrayList<AbstractCardView>();

		cardMargin = (int) getActivity().getResources().getDimension(R.dimen.card_medium_margin);
        
		// A restored goal is used only when the field is empty, so a goal set by create wins over
		// the saved one.
		if (savedInstanceState != null) {
			Object o = savedInstanceState.get("goal");
			if (o != null) {
				if (goal == null) {
				    goal = (Goal)o;
				}
			}
		}
			
		// A failure while setting up pull to refresh is only printed, and the page still builds
		// without it.
		try {
			ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(pullToRefreshLayout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupNoActivityTvSize();

		// goal must be non-null here, from create or from the saved state, or the log call throws.
		Log.d(TAG, String.format("onCreateView: load all layout for goal:%d", goal.getEndTime()));
		
		// With no cache a load request is queued and the loading text shown; with a cache the
		// cards are rebuilt from it at once.
		if (dataCacheModel == null) {
		    triggerReloadData(goal);
		} else {
		    refreshFragmentWithCacheData(dataCacheModel);
		}

		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both lists are emptied so a later onCreateView starts from an empty layout and an empty
		// listCard, then rebuilds them from dataCacheModel.
		listCard.clear();
		listCardLayout.removeAllViews();
	}

	/**
	 * Stores the goal so onCreateView can restore it after the fragment is recreated.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("goal", goal);
	    super.onSaveInstanceState(outState);
	}

    /**
     * The cache and goal are stored before the attach check, so a detached page still uses them
     * when its view is next created.
     */
    public void refreshFragmentWithCacheData(DataCacheModel cacheModel) {
    	dataCacheModel = cacheModel;
    	goal = cacheModel.getGoal();
		
		if (context == null || !isAdded()) {
			return;
		}
		
        if (needSyncServerData(dataCacheModel)) {
            triggerSyncServerData(dataCacheModel.getGoal());
        }

    	// An activity card is only added here, never removed; once the goal has points it stays in
    	// listCard.
    	if (goal.getPoints() > 0 && findCardFromSavedDataWithType(CardTypeOptions.ACTIVITY) == null) {
    		listCard.add(CardFactory.newActivityCardView(context, this));
    	}

        int numsOfSleepItems = 0;
        List<TimeLineItem> items = dataCacheModel.getDetailData().getSleepItems();
        if (items != null) {
            numsOfSleepItems = items.size();
        }

        // With zero sleep items the sleep cards are left as they are in both lists.
        if (numsOfSleepItems > 0) {
            List<AbstractCardView> cardViews = findMultipleCardsFromViewWithType(CardTypeOptions.SLEEP);

            int cardsCount = cardViews != null ? cardViews.size() : 0;

            // Counts cards in the layout, not in listCard; for example 3 sleep cards shown and 1
            // sleep item gives 2, so two cards are removed from both lists, while 1 card and 3
            // items gives -2 and two new cards are added to both.
            int difference = cardsCount - numsOfSleepItems;

            if (difference > 0) {
                for (int i = 0; i < difference; i++) {
                    removeCardViewFromLayout(CardTypeOptions.SLEEP);
                    removeCardViewFromSavedData(CardTypeOptions.SLEEP);
                }
            } else if (difference < 0) {
                int numsOfNewSleepCard = -difference;
                for (int i = 0; i < numsOfNewSleepCard; i++) {
                    // New sleep cards go into the layout at once so that relayoutSleepCard finds
                    // as many sleep views as sleep items and can pair them by index.
                    SleepCardView sleepCard = CardFactory.newSleepCardView(context, this);
                    listCard.add(sleepCard);
                    addCardToLayout(sleepCard);
                }

            }

        }


		int numsOfActivityItems = 0;
        List<TimeLineItem> timelineItems = dataCacheModel.getDetailData().getActivityItems();
        if (timelineItems != null) {
        	numsOfActivityItems = timelineItems.size();
        }
		
        // Like the activity card, the tagged activity card is only added here when activity items
        // exist.
        if (numsOfActivityItems > 0 && findCardFromSavedDataWithType(CardTypeOptions.TAGGED_ACTIVITY) == null) {
        	listCard.add(CardFactory.newTaggedActivityCardView(context, this));
        }

        FoodCaloriesData foodCaloriesData = dataCacheModel.getDetailData().getFoodCaloriesData();
        if(foodCaloriesData != null && !foodCaloriesData.noData()){
            if (findCardFromSavedDataWithType(CardTypeOptions.FOOD) == null) {
                listCard.add(CardFactory.newFoodCardView(context));
            }
        } else {
            // Removal here touches only listCard; relayoutFoodCard then sees the card still in the
            // layout and removes the view.
            removeCardViewFromSavedData(CardTypeOptions.FOOD);
        }
        refreshTestingModel();

        // reloadViewState may add or drop the extra and no-activity cards in listCard, so it has
        // to run before relayoutAllCards copies listCard into the layout.
        reloadViewState();
        
        relayoutAllCards();
    }
    
    /**
     * The value passed in only sticks while views are not inflated; otherwise reloadViewState
     * replaces it with getPagerState.
     */
    public void setPageFragmentState(int pageFragmentState) {
    	this.pageFragmentState = pageFragmentState;
		if (!isNotInflatedViews()) {
		    reloadViewState();
    	}
    }
    
    private int getPagerState() {
    	// NO_DATA means neither an activity card nor a sleep card is in listCard, i.e. there is no
    	// data for this page.
    	boolean noActivityData = findCardFromSavedDataWithType(CardTypeOptions.ACTIVITY) == null;
    	boolean noSleepData = findCardFromSavedDataWithType(CardTypeOptions.SLEEP) == null;

    	if (noActivityData && noSleepData) {
            return PageFragmentStateOptions.NO_DATA;
    	} else {
            return PageFragmentStateOptions.NORMAL;
    	}
    }
    
    /**
     * Only the enable sleep tracking and OTA cards count here; the warning and no-activity cards
     * do not.
     */
    private boolean hasExtraCards() {
    	boolean extraCards = findCardFromSavedDataWithType(CardTypeOptions.ENABLE_SLEEP_TRACKING) != null
    					 || findCardFromSavedDataWithType(CardTypeOptions.OTA_AVAILABLE) != null;
    	return extraCards;
    }
    
    private void setupNoActivityTvSize() {
        // Sizes the empty-page text to the content height minus one small card height.
        noActivityTv.getLayoutParams().height =  PrometheusUtils.getContentActivityHeight() - PrometheusUtils.getSmallCardHeight();
    }
    
    private boolean needSyncServerData(final DataCacheModel dataCacheModel) {
        // Only today's page triggers a background sync, and only for SESSION_ACTIVE items that
        // have no server id.
        if (GoalUtil.isTodayGoal(dataCacheModel.getGoal())) {
            final DetailData detailData = dataCacheModel.getDetailData();
            if (detailData != null) {
                List<TimeLineItem> items = detailData.getActivityItems();
                if (items != null) {
                    for (TimeLineItem item : items) {
                        // user activities not yet saved on the server
                        if (item.getItemType() == TimelineItemTypeOptions.SESSION_ACTIVE && StringUtils.isBlank(item.getServerId())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

	/**
	 * relayoutAllCards returns at once if no cache has arrived yet.
	 */
	public void stopRefreshing() {
		if (pullToRefreshLayout != null) {
			pullToRefreshLayout.setRefreshComplete();
		}
		// Once views exist, getPagerState replaces the state passed here.
		setPageFragmentState(PageFragmentStateOptions.NORMAL);
        relayoutAllCards();
	}

    /**
     * Returns the first card of the given tag in listCard order, or null; with several sleep cards
     * this is the first of them.
     */
    private AbstractCardView findCardFromSavedDataWithType(int type) {
        int cardCount = listCard != null ? listCard.size() : 0;
        for (int i = 0; i < cardCount; i++) {
            AbstractCardView card = listCard.get(i);
            if (card.getCustomTag() == type) {
                return card;
            }
        }
        return null;
    }

    /**
     * Same search as above but over the views in the layout, so it can differ from listCard until
     * relayoutAllCards has run.
     */
    private AbstractCardView findCardFromViewWithType(int type) {
        int childCount = listCardLayout != null ? listCardLayout.getChildCount() : 0;
        for (int i = 0; i < childCount; i++) {
            View child = listCardLayout.getChildAt(i);
            if (child instanceof AbstractCardView) {
                AbstractCardView card = (AbstractCardView) child;
                if (card.getCustomTag() == type) {
                    return card;
                }
            }
        }
        return null;
    }
    
    /**
     * Always returns a list, empty when nothing matches or the layout is not yet inflated.
     */
    private List<AbstractCardView> findMultipleCardsFromViewWithType(int type) {
    	List<AbstractCardView> result = new ArrayList<AbstractCardView>();
        if (listCardLayout != null) {
            int childCount = listCardLayout.getChildCount();
        	
        	for (int i = 0; i < childCount; i++) {
                View child = listCardLayout.getChildAt(i);
                if (child instanceof AbstractCardView) {
                    AbstractCardView card = (AbstractCardView) child;
                    if (card.getCustomTag() == type) {
                    	result.add(card);
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Removes only the first matching card; nothing happens when none is found.
	 */
	protected void removeCardViewFromSavedData(int type) {
		AbstractCardView card = findCardFromSavedDataWithType(type);
		removeCardViewFromSavedData(card);
	}

	protected void removeCardViewFromLayout(int type) {
		AbstractCardView card = findCardFromViewWithType(type);
		removeCardViewFromLayout(card);
	}

	
    protected void removeCardViewFromSavedData(View view) {
		if(view != null){
			listCard.remove(view);
		}
    }
    
    protected void removeCardViewFromLayout(View view) {
		if(view != null){
			listCardLayout.removeView(view);
		}
    }

	/**
	 * indexOf gives the card's place in the sorted listCard, clamped to the layout's child count;
	 * a card at index 3 with 2 children shown goes in at 2, and a card absent from listCard gives
	 * -1, which addView treats as append.
	 */
	private int getIndexForCard(AbstractCardView card) {
		int ret = listCard.indexOf(card);
		int viewCohildCount = listCardLayout.getChildCount();

		ret = ret > viewCohildCount ? viewCohildCount : ret;

		return ret;
	}

    private void addCardToLayout(AbstractCardView card) {
        // A card that already has a parent is left alone, so calling this twice for one card does
        // not add it twice.
        if (card.getParent() == null) {
            int index = getIndexForCard(card);
            listCardLayout.addView(card, index);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) card.getLayoutParams();
            // Half the margin above and below gives cardMargin between neighbouring cards; with a
            // 16px dimension each card gets 8 above and 8 below.
            layoutParams.setMargins(0, cardMargin / 2, 0, cardMargin / 2);
            card.setLayoutParams(layoutParams);

            listCardLayout.invalidate();
        }
    }
	
	/**
	 * Walks the layout's children; views that are not cards are skipped.
	 */
	private CardTrackingModel scanCurrentCardsFromView() {
		CardTrackingModel cardTrackingModel = new CardTrackingModel();
		
		int childCount = listCardLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = listCardLayout.getChildAt(i);
			if (child instanceof AbstractCardView) {
		        int cardType = ((AbstractCardView)child).getCustomTag();
		        switch (cardType) {
				case CardTypeOptions.ACTIVITY:
					cardTrackingModel.isExistingActivityCard = true;
					break;
				case CardTypeOptions.ENABLE_SLEEP_TRACKING:
					cardTrackingModel.isExistingEnableSleepTrackingCard = true;
					break;
				case CardTypeOptions.OTA_AVAILABLE:
					cardTrackingModel.isExistingOTAAvailableCard = true;
					break;
				case CardTypeOptions.NO_ACTIVITY:
					cardTrackingModel.isExistingNoActivityCard = true;
					break;
				case CardTypeOptions.TAGGED_ACTIVITY:
					cardTrackingModel.isExistingTaggedActivityCard = true;
					break;
				case CardTypeOptions.FOOD:
					cardTrackingModel.isExistingFoodCard = true;
					break;
				case CardTypeOptions.COMPATIABLE_WARNING:
					cardTrackingModel.isExistingCompatibleWarningCard = true;
					// falls through: counted like in the saved-data scan
				default:
					cardTrackingModel.numberOfSleepCards++;
				}
			}
		}
		
		return cardTrackingModel;
	}

    /**
     * Same classification as scanCurrentCardsFromView but over listCard, giving the data side of
     * the comparison.
     */
    private CardTrackingModel scanCurrentCardsFromSavedData() {
        CardTrackingModel cardTrackingModel = new CardTrackingModel();

        for (int i = 0; i < listCard.size(); i++) {
            int cardType = listCard.get(i).getCustomTag();
            switch (cardType) {
                case CardTypeOptions.ACTIVITY:
                    cardTrackingModel.isExistingActivityCard = true;
                    break;
                case CardTypeOptions.ENABLE_SLEEP_TRACKING:
                    cardTrackingModel.isExistingEnableSleepTrackingCard = true;
                    break;
                case CardTypeOptions.OTA_AVAILABLE:
                    cardTrackingModel.isExistingOTAAvailableCard = true;
                    break;
                case CardTypeOptions.NO_ACTIVITY:
                    cardTrackingModel.isExistingNoActivityCard = true;
                    break;
                case CardTypeOptions.TAGGED_ACTIVITY:
                    cardTrackingModel.isExistingTaggedActivityCard = true;
                    break;
                case CardTypeOptions.FOOD:
                    cardTrackingModel.isExistingFoodCard = true;
                    break;
                case CardTypeOptions.COMPATIABLE_WARNING:
                    cardTrackingModel.isExistingCompatibleWarningCard = true;
                    // falls through: counted like in the view scan
                default:
                    cardTrackingModel.numberOfSleepCards++;
            }
        }

        return cardTrackingModel;
    }
	
	/**
	 * Four cases: in both lists the card is refreshed; only in the layout it is removed; only in
	 * listCard it is added then refreshed; in neither nothing happens.
	 */
	private void relayoutActivityCard(CardTrackingModel cardTrackingModelFromView, CardTrackingModel cardTrackingModelFromData) {
		synchronized (this) {
			if (cardTrackingModelFromView.isExistingActivityCard) {
				if (cardTrackingModelFromData.isExistingActivityCard) {
					ActivityCardView activityCardView = (ActivityCardView)findCardFromSavedDataWithType(CardTypeOptions.ACTIVITY);
					ActivityGraphData activityGraphData = dataCacheModel.getActivityGraphData();
					// The shared static flag is reapplied after each refresh so the card keeps the
					// expansion chosen on any page.
					activityCardView.refreshActivityCard(goal, activityGraphData, true);
					activityCardView.showExpandedView(isActivityCardExpaned);
				} else {
					removeCardViewFromLayout(CardTypeOptions.ACTIVITY);
				}
			} else {
				if (cardTrackingModelFromData.isExistingActivityCard) {
					ActivityCardView activityCardView = (ActivityCardView)findCardFromSavedDataWithType(CardTypeOptions.ACTIVITY);
					addCardToLayout(activityCardView);
					ActivityGraphData activityGraphData = dataCacheModel.getActivityGraphData();
					activityCardView.refreshActivityCard(goal, activityGraphData, true);
					activityCardView.showExpandedView(isActivityCardExpaned);
				}
			}
		}
		
	}

	/**
	 * Uses the same four-case reconcile as relayoutActivityCard, for the tagged activity card.
	 */
	private void relayoutTaggedActivityCard(CardTrackingModel cardTrackingModelFromView, CardTrackingModel cardTrackingModelFromData) {
		synchronized (this) {
			if (cardTrackingModelFromView.isExistingTaggedActivityCard) {
				if (cardTrackingModelFromData.isExistingTaggedActivityCard) {
					TaggedActivitiesCardView activityCardView = (TaggedActivitiesCardView)findCardFromSavedDataWithType(CardTypeOptions.TAGGED_ACTIVITY);
					List<TimeLineItem> timelineItems = dataCacheModel.getDetailData().getActivityItems();
					
					List timeZones = dataCacheModel.getDetailData().getTimezoneItems();

					// Timezone offsets for the items come from the goal, the activity items and
					// the cached timezone items together.
					activityCardView.refreshWithTimelineItems(timelineItems, TimeLineItemService.getInstance().getTimezoneOffsetsForTimelineItems(goal, timelineItems, timeZones));
					activityCardView.showExpandedView(isTaggedActivityCardExpanded);
				} else {
					removeCardViewFromLayout(CardTypeOptions.TAGGED_ACTIVITY);
				}
			} else {
				if (cardTrackingModelFromData.isExistingTaggedActivityCard) {
					TaggedActivitiesCardView activityCardView = (TaggedActivitiesCardView)findCardFromSavedDataWithType(CardTypeOptions.TAGGED_ACTIVITY);
					addCardToLayout(activityCardView);
					List<TimeLineItem> timelineItems = dataCacheModel.getDetailData().getActivityItems();
					List timeZones = dataCacheModel.getDetailData().getTimezoneItems();
					
					activityCardView.refreshWithTimelineItems(timelineItems, TimeLineItemService.getInstance().getTimezoneOffsetsForTimelineItems(goal, timelineItems, timeZones));
					activityCardView.showExpandedView(isTaggedActivityCardExpanded);
				}
			}
		}
	}

	/**
	 * Reconciles the food card the same way and refreshes it with the cached food calories data.
	 */
	private void relayoutFoodCard(CardTrackingModel cardTrackingModelFromView, CardTrackingModel cardTrackingModelFromData) {
        synchronized (this) {
            if (cardTrackingModelFromView.isExistingFoodCard) {
                if (cardTrackingModelFromData.isExistingFoodCard) {
                    FoodCardView foodCardView = (FoodCardView)findCardFromSavedDataWithType(CardTypeOptions.FOOD);
                    foodCardView.refreshWithTimelineItems(dataCacheModel.getDetailData().getFoodCaloriesData());
                } else {
                    removeCardViewFromLayout(CardTypeOptions.FOOD);
                }
            } else {
                if (cardTrackingModelFromData.isExistingFoodCard) {
                    FoodCardView foodCardView = (FoodCardView)findCardFromSavedDataWithType(CardTypeOptions.FOOD);
                    addCardToLayout(foodCardView);
                    foodCardView.refreshWithTimelineItems(dataCacheModel.getDetailData().getFoodCaloriesData());
                }
            }
        }
	}

	/**
	 * Adds and removes no cards: refreshFragmentWithCacheData has already matched the sleep views
	 * to the sleep items. This pass refreshes the sleep view at each index with the sleep item at
	 * the same index.
	 */
	@SuppressLint("Assert")
	private void relayoutSleepCard(final CardTrackingModel cardTrackingModelFromView, final CardTrackingModel cardTrackingModelFromData) {
		synchronized (this) {
			final int numberOfSleepCardFromView = cardTrackingModelFromView.numberOfSleepCards;
			final int numberOfSleepCardFromData = cardTrackingModelFromData.numberOfSleepCards;
			
			assert(numberOfSleepCardFromView != numberOfSleepCardFromData);

			// Cards are taken in layout order, so with two sleep cards item 0 goes to the upper
			// card and item 1 to the lower one.
			List<AbstractCardView> cardViews = findMultipleCardsFromViewWithType(CardTypeOptions.SLEEP);
			
			if(dataCacheModel != null && dataCacheModel.getDetailData() != null){
				List<TimeLineItem> timeLineItems = dataCacheModel.getDetailData().getSleepItems();

                if (timeLineItems != null && timeLineItems.size() != 0) {
                    List<TimeLineItem> sleepTimelineItems = dataCacheModel.getDetailData().getSleepItems();

                    for(int i = 0; i < cardViews.size(); i++){
                        SleepCardView sleepCard = (SleepCardView)cardViews.get(i);
                        TimelimeItemSleepSessionData data = (TimelimeItemSleepSessionData) sleepTimelineItems.get(i).getData();
                        sleepCard.refreshSleepCard(goal, dataCacheModel.getDetailData().getSleepGoal(), data, true);
                        sleepCard.showExpandedView(isSleepCardExpanded);
                    }
                }
			}
		}
	}

	/**
	 * Each extra card in the layout is kept only when listCard has it and the page is today's, and
	 * is removed otherwise. A card found only in listCard is added without the today check.
	 */
	private void relayoutExtraCard(CardTrackingModel cardTrackingModelFromView, CardTrackingModel cardTrackingModelFromData) {

		synchronized (this) {
			boolean hasDataForThisPage = GoalUtil.isTodayGoal(goal);

			if (cardTrackingModelFromView.isExistingCompatibleWarningCard) {
                if (!(cardTrackingModelFromData.isExistingCompatibleWarningCard && hasDataForThisPage)) {
                    removeCardViewFromLayout(CardTypeOptions.COMPATIABLE_WARNING);
                }
            } else if (cardTrackingModelFromData.isExistingCompatibleWarningCard) {
                // The warning card is cast to ActivityCardView because newCompatWarningCard builds
                // it as one.
                ActivityCardView warningCard = (ActivityCardView) findCardFromSavedDataWithType(CardTypeOptions.COMPATIABLE_WARNING);
                addCardToLayout(warningCard);
            }

			if (cardTrackingModelFromView.isExistingOTAAvailableCard) {
				if (!(cardTrackingModelFromData.isExistingOTAAvailableCard && hasDataForThisPage)) {
					removeCardViewFromLayout(CardTypeOptions.OTA_AVAILABLE);
				}
			} else if (cardTrackingModelFromData.isExistingOTAAvailableCard) {
				CardWithButtonControlView otaCard = (CardWithButtonControlView) findCardFromSavedDataWithType(CardTypeOptions.OTA_AVAILABLE);
				addCardToLayout(otaCard);
			}

			if (cardTrackingModelFromView.isExistingNoActivityCard) {
				if (!(cardTrackingModelFromData.isExistingNoActivityCard && hasDataForThisPage)) {
					removeCardViewFromLayout(CardTypeOptions.NO_ACTIVITY);
				}
			} else if (cardTrackingModelFromData.isExistingNoActivityCard) {
				NoActivityCardView noActivityCard = (NoActivityCardView) findCardFromSavedDataWithType(CardTypeOptions.NO_ACTIVITY);
				addCardToLayout(noActivityCard);
			}

			if (cardTrackingModelFromView.isExistingEnableSleepTrackingCard) {
				if (!(cardTrackingModelFromData.isExistingEnableSleepTrackingCard && hasDataForThisPage)) {
					removeCardViewFromLayout(CardTypeOptions.ENABLE_SLEEP_TRACKING);
				}
			} else if (cardTrackingModelFromData.isExistingEnableSleepTrackingCard) {
				CardWithButtonControlView enableTrackingCard = (CardWithButtonControlView) findCardFromSavedDataWithType(CardTypeOptions.ENABLE_SLEEP_TRACKING);
				addCardToLayout(enableTrackingCard);
			}

            // When the layout ends up with no children, the text view shows the no-activity
            // message in place of the cards.
            showLoadingTextview(listCardLayout.getChildCount() == 0, false);
		}
	}

	/*
	 * Compare cards currently displayed and cards references about what card items should be in list view.
	 * Cards mappings:
	 * 	1. Activity card ---- 1, only can be existing or not;
	 * 	2. Sleep card ---- n, can be empty
	 * 	3. Extra cards (Using special re-layout logic)
	 *     --- Note: extra cards:
	 *         ---- enable auto sleep ---- only can be existing or not;
	 *         ---- firmware update (OTA available) ---- only can be existing or not;
	 *         ---- No activity card ---- only can be existing or not;
	 *
	 */
	private void relayoutAllCards() {
		// Does nothing until a cache exists; the five steps below then each reconcile one group of
		// card types.
		if (listCard == null || dataCacheModel == null) return;

		// sort cards
		Collections.sort(listCard, cardComparator);

		// Both snapshots are taken before any step edits the layout, so every step decides from
		// the same before-state.
		final CardTrackingModel cardTrackingModelFromView = scanCurrentCardsFromView();
		final CardTrackingModel cardTrackingModelFromData = scanCurrentCardsFromSavedData();

		relayoutActivityCard(cardTrackingModelFromView, cardTrackingModelFromData);

		relayoutTaggedActivityCard(cardTrackingModelFromView, cardTrackingModelFromData);

		relayoutFoodCard(cardTrackingModelFromView, cardTrackingModelFromData);

		relayoutSleepCard(cardTrackingModelFromView, cardTrackingModelFromData);

		relayoutExtraCard(cardTrackingModelFromView, cardTrackingModelFromData);
	}
	
	/**
	 * State comes from listCard, so it reflects the cards that refreshFragmentWithCacheData has
	 * just recorded.
	 */
	private void reloadViewState() {
		pageFragmentState = getPagerState();
		switch (pageFragmentState) {
		case PageFragmentStateOptions.NORMAL:
			pullToRefreshLayout.setVisibility(View.VISIBLE);
			// The text view is hidden for NORMAL only; for NO_DATA considerToEnabledNoActivityCard
			// decides whether it shows.
			showLoadingTextview(false, false);
			pullToRefreshLayout.setRefreshComplete();
			break;
		case PageFragmentStateOptions.NO_DATA:
			if (pullToRefreshLayout != null) {
				pullToRefreshLayout.setVisibility(View.VISIBLE);
				pullToRefreshLayout.setRefreshComplete();
			}
			break;

		default:
			break;
		}

        boolean showNoActivity = pageFragmentState == PageFragmentStateOptions.NO_DATA;
        // Extra cards are considered only on today's page, so other pages never gain them in
        // listCard here.
        if (GoalUtil.isTodayGoal(goal)) {
            considerAddOrRemoveExtraCard();
        }
        considerToEnabledNoActivityCard(showNoActivity);
	}
    
    /**
     * Expands or collapses only the card passed in, not every sleep card.
     */
    private void expandSleepCards(final AbstractCardView cardView, boolean isExpaned) {
    	if (cardView instanceof SleepCardView) {
    		SleepCardView sleepCardView = (SleepCardView)cardView;
    		sleepCardView.showExpandedView(isExpaned);
    	}
    }
    
	private void expandActivityCard(boolean isExpaned) {
        int listCardCount = listCard != null ? listCard.size() : 0;

        for (int i = 0; i < listCardCount; i++) {
            AbstractCardView card = listCard.get(i);
            // The tag check is needed because the compatible warning card is also an
            // ActivityCardView.
            if (card instanceof ActivityCardView && card.getCustomTag() == CardTypeOptions.ACTIVITY) {
            	ActivityCardView cardView = (ActivityCardView) card;
                cardView.showExpandedView(isExpaned);
                break;
            }
        }
        
	}

	private void expandTaggedActivityCard(boolean isExpaned) {
        int listCardCount = listCard != null ? listCard.size() : 0;

        for (int i = 0; i < listCardCount; i++) {
            AbstractCardView card = listCard.get(i);
            if (card instanceof TaggedActivitiesCardView) {
                TaggedActivitiesCardView cardView = (TaggedActivitiesCardView) card;
                cardView.showExpandedView(isExpaned);
                break;
            }
        }
	}

	/**
	 * A null goal keeps the current one; the request is keyed by the goal's start time.
	 */
	public void triggerReloadData(Goal goal) {
		if (goal != null) {
		    this.goal = goal;
		}
		triggerReloadData(this.goal.getStartTime());
	}
	
	/**
	 * Nothing is queued before the views exist, since the loading text cannot be shown yet.
	 */
	public void triggerReloadData(long time) {
		if (!isNotInflatedViews()) {
			showLoadingTextview(true, true);
			DataRequestHandler.sharedHandler().addNewRequest(time);
		}
	}
    
    /**
     * Queued as a background request and, unlike triggerReloadData, without any view check or
     * loading text.
     */
    public void triggerSyncServerData(Goal goal) {
        DataRequestHandler.sharedHandler().addNewBackgroundRequest(goal.getStartTime());
    }
    
	@Override
	public void onStateChanged(AbstractCardView card, boolean isExpaned, int type) {
		if (type == CardTypeOptions.SLEEP) {
			isSleepCardExpanded = isExpaned;
			expandSleepCards(card, isSleepCardExpanded);
		} else if (type == CardTypeOptions.ACTIVITY) {
			isActivityCardExpaned = isExpaned;
			expandActivityCard(isActivityCardExpaned);
		} else if (type == CardTypeOptions.TAGGED_ACTIVITY) {
			isTaggedActivityCardExpanded = isExpaned;
			expandTaggedActivityCard(isTaggedActivityCardExpanded);
		} else if (type == CardTypeOptions.COMPATIABLE_WARNING) {
            CardViewManager.onUserDismissCompatibleWarningCard();
            removeCardViewFromSavedData(type);
            removeCardViewFromLayout(type);
            relayoutAllCards();
        }
	}
	
	/**
	 * Checks only the two fields set in onCreateView.
	 */
	public boolean isNotInflatedViews() {
		if (noActivityTv == null
				|| pullToRefreshLayout == null) {
			return true;
		}
		return false;
	}

	@Override
	public void onRefreshStarted(View view) {
		if (context instanceof HomeScreenActivity) {
            HomeScreenActivity homeScreenActivity = (HomeScreenActivity) context;
            // Sends this page's goal range to the host activity; with any other host a pull does
            // nothing here.
            homeScreenActivity.pullToRefresh(goal.getStartTime(), goal.getEndTime());
		}
		
	}

	/**
	 * show sets visibility and isLoading picks between the loading text and the no-activity text.
	 */
	private void showLoadingTextview(boolean show, boolean isLoading) {
		noActivityTv.setVisibility(show ? View.VISIBLE : View.GONE);

        noActivityTv.setText(isLoading ? R.string.loading_message : R.string.no_activity_for_this_day);
	}
	
	/**
	 * Edits only listCard; the layout follows on the next relayoutAllCards pass.
	 */
	private void considerAddOrRemoveCompatCard() {
        if (context == null) return;
        AbstractCardView compatCard = findCardFromSavedDataWithType(CardTypeOptions.COMPATIABLE_WARNING);

        if (!CardViewManager.hasUserRemovedCompatibleCheckingCard() && !VersionCheckService.hasBTLEAndOSSupport(context)){
            if (compatCard == null) {
                ActivityCardView compatCardView = CardFactory.newCompatWarningCard(context, this);
                listCard.add(compatCardView);
            }
        } else {
            if (compatCard != null) {
                removeCardViewFromSavedData(compatCard);
            }
        }
    }
	
	private void considerAddOrRemoveEnableSleepCard() {
        if (context == null) return;
        final PedometerService pedometerService = PedometerService.getInstance();
        AbstractCardView enableCard = findCardFromSavedDataWithType(CardTypeOptions.ENABLE_SLEEP_TRACKING);

        // The card is wanted only when a device is linked, the card was not dismissed, auto sleep
        // state is not 1, and triple tap is off or today's event type is not 100. With auto sleep
        // state 0, triple tap on and event type 100, it is removed.
        if (pedometerService.doesUserHaveLinkedDevice() && !CardViewManager.hasUserRemovedSleepTrackingCard()) {
        	
        	final Goal todayGoal = GoalCalculationManager.getDefault().getTodayGoal(true);
        	final int autoSleepState = todayGoal.getAutoSleepState();
        	final int todayGoalEventType = GoalCalculationManager.getDefault().getEventType(todayGoal);
        	final int uiBookmarkState = pedometerService.getCurrentPedometer().getBookmarkState();
            if (autoSleepState != 1 && (!Pedometer.isTripleTapIsOn(uiBookmarkState) || todayGoalEventType != 100)) {

                if (enableCard == null) {
                    CardWithButtonControlView enableSleepCard = CardFactory.newEnableSleepTrackingCard(context, this);
                    listCard.add(enableSleepCard);
                }
            } else {
                if (enableCard != null) {
                    removeCardViewFromSavedData(enableCard);
                }
            }
        } else {
            if (enableCard != null) {
                removeCardViewFromSavedData(enableCard);
            }
        }
		
    }
	
	/**
	 * Wanted only when a device is linked, the newest OTA card was not dismissed and
	 * FirmwareDownloadService says an update should be applied.
	 */
	private void considerAddOrRemoveOTACard() {
		if (context == null) return;
        PedometerService pedometerService = PedometerService.getInstance();
        AbstractCardView otaAvailableCard = findCardFromSavedDataWithType(CardTypeOptions.OTA_AVAILABLE);

        if (pedometerService.doesUserHaveLinkedDevice() && !CardViewManager.hasUserRemovedNewestOTACard()
                && FirmwareDownloadService.shouldOAD(context)) {
            if (otaAvailableCard == null) {
                CardWithButtonControlView otaCard = CardFactory.newOTAAvailableCard(context, this);
                listCard.add(otaCard);
            }
        } else {
            if (otaAvailableCard != null) {
                removeCardViewFromSavedData(otaAvailableCard);
            }
        }
	}
	
	/**
	 * The order here sets only the order in which cards are appended; relayoutAllCards sorts
	 * listCard by tag afterwards.
	 */
	private void considerAddOrRemoveExtraCard(){
		considerAddOrRemoveCompatCard();
		considerAddOrRemoveOTACard();
		considerAddOrRemoveEnableSleepCard();
	}

    /**
     * On today's page with a linked device last synced before the goal started, the text is hidden
     * and, when there is no data, a no-activity card is kept in listCard. Every other path removes
     * that card.
     */
    private void considerToEnabledNoActivityCard(boolean showNoActivityTv) {
        if (context == null) return;
        AbstractCardView noActivityCard = findCardFromSavedDataWithType(CardTypeOptions.NO_ACTIVITY);
        boolean hasLink  = PedometerService.getInstance().doesUserHaveLinkedDevice();

        long lastSyncedTime = PedometerService.getInstance().getCurrentPedometer().getLastSyncedTime();

    	if (GoalUtil.isTodayGoal(goal)) {
    		if (hasLink && lastSyncedTime < goal.getStartTime()) {
                boolean showTv = false;
                showLoadingTextview(showTv, false);

                if (showNoActivityTv) {
                    if (noActivityCard == null) {
                        NoActivityCardView noActivityCardView = CardFactory.newNoActivityCard(context);
                        listCard.add(noActivityCardView);
                    }
                    return;
                }
    		} else {

                // On today's page otherwise, the text shows only when there is no data and no OTA
                // or enable sleep tracking card.
                boolean noOtherCard = showNoActivityTv && !hasExtraCards();

                boolean showTv = noOtherCard;

                showLoadingTextview(showTv, false);
            }
    	} else {
    	    // On other days the text shows exactly when the page has no activity or sleep card.
    	    boolean showTV = false;
            if (showNoActivityTv) {
                showTV = true;
            }

            showLoadingTextview(showTV, false);
        }

        if (noActivityCard !=  null) {
            removeCardViewFromSavedData(noActivityCard);
        }
	}

    /**
     * The next onCreateView then requests fresh data in place of rebuilding from this cache.
     */
    public void clearPageCache() {
        dataCacheModel = null;
    }

	/**
	 * Applies the stored static flags; only the first sleep card in listCard is updated.
	 */
	public void expandCardViewWithPreviousUserData() {
		expandActivityCard(isActivityCardExpaned);
		
    	AbstractCardView cardView = findCardFromSavedDataWithType(CardTypeOptions.SLEEP);
    	if (cardView != null) {
    		expandSleepCards(cardView, isSleepCardExpanded);
    	}
	}

    /**
     * Reads the first sleep card in the layout; "-1" means none is shown.
     */
    public String getSleepProgressString() {
        List<AbstractCardView> viewList = findMultipleCardsFromViewWithType(CardTypeOptions.SLEEP);
        if (viewList != null && viewList.size() > 0) {
            return "" + ((SleepCardView)viewList.get(0)).getSleepProgress();
        }
        return "-1";
    }

    /**
     * Returns -1 when no activity card is in the layout or it is not visible.
     */
    public int getActivityProgress() {
        ActivityCardView activityCard = (ActivityCardView) findCardFromViewWithType(CardTypeOptions.ACTIVITY);
        if (activityCard != null && activityCard.getVisibility() == View.VISIBLE) {
            return activityCard.getActivityProgress();
        }
        return -1;
    }

    /**
     * Only the first sleep card in the layout is checked.
     */
    public void onClick(View v) {
        AbstractCardView cardView = findCardFromViewWithType(CardTypeOptions.SLEEP);
        if (cardView!= null) {
            // progress mode 1: the sleep card asks the user to set a sleep goal
            if (((SleepCardView)cardView).getSleepCardProgressMode() == 1) {
                if (context instanceof HomeScreenActivity) {
                    HomeScreenActivity activity = (HomeScreenActivity) context;
                    activity.navigationToGoalSettingsActivity(true);
                }
            }
        }
    }

    /**
     * Both known types record the dismissal before navigating, so the consider methods will not
     * add the card back. Any other id is still removed from both lists and followed by a
     * reconcile.
     */
    @Override
    public void onClickOnPositiveButton(int customId) {
        if (customId == CardTypeOptions.OTA_AVAILABLE) {
            CardViewManager.onUserRemovedNewestOTACard();
            if (context instanceof HomeScreenActivity) {
                HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
                homeScreenActivity.navigateToUpdateFirmwareActivity();
            }
        } else if (customId == CardTypeOptions.ENABLE_SLEEP_TRACKING) {
            CardViewManager.onUserRemovedSleepTrackingCard();
            if (context instanceof HomeScreenActivity) {
                HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
                homeScreenActivity.enabledAutoSleepTracking();
            }
        }
        removeCardViewFromSavedData(customId);
        removeCardViewFromLayout(customId);
        relayoutAllCards();
    }

    /**
     * Same dismissal and removal as the positive button, without navigating anywhere.
     */
    @Override
    public void onClickOnNegativeButton(int customId) {
        if (customId == CardTypeOptions.OTA_AVAILABLE) {
            CardViewManager.onUserRemovedNewestOTACard();
        } else if (customId == CardTypeOptions.ENABLE_SLEEP_TRACKING) {
            CardViewManager.onUserRemovedSleepTrackingCard();
        }
        removeCardViewFromSavedData(customId);
        removeCardViewFromLayout(customId);
        relayoutAllCards();
    }

    @Override
    public void onCardClick(AbstractCardView cardView, int customId) {
    }

    /**
     * Hands off to the host activity only when it is HomeScreenActivity.
     */
    private void refreshTestingModel() {
        if(context != null && context instanceof HomeScreenActivity){
            HomeScreenActivity homeSreenAcreen = (HomeScreenActivity)context;
            homeSreenAcreen.refreshTestingModel();
        }
    }

}
