package com.obladex.prometheus.utils;

import com.obladex.prometheus.event.GoalSyncFinishedEvent;
import com.obladex.prometheus.event.PrometheusBus;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.services.GoalService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/*
* This enables you to search goals in an easy way.
* you can use the following code to search goals:
*   searchGoalInDuration(long startTime, long endTime)
*   searchLeftGoals(long endTime)
*   searchRightGoals(long startTime)
*   pullToRefreshGoal(long startTime, long endTime)
*   and centralized code to handle all searching results
*   SearchGoalHelper.SearchGoalDelegate includes 
*   all call backs of all APIs
```
    //Call these following API to initiate a goal query request:
    
    SearchGoalHelper.defaultHelper().searchLeftGoals(endTime);
    
    //Callbacks of the delegate
    //1.  query goals in the future, returned goals all locate in the future of endTime
    void onLeftGoalsReturned(List<Goal> goals, boolean result, String modelId);

    //2.  query goals in the past, returned goals all locate in the past of startTime
    void onRightGoalsReturned(List<Goal> goals, boolean result, String modelId);

    //3.  query goals between startTime and endTime
    void onDurationGoalsReturned(List<Goal> goals, boolean result, String modelId);
    
    //4.  pull down goal data
    void onPullToRefreshReturned(List<Goal> goals, Goal updatedGoal, boolean result, String modelId);


    //5. return goals of today
    void onTodayGoalsReturned(List<Goal> goals, boolean result, String modelId);

    //6. request goals has finished
    void onFinishedRequest();

```
 */
public class SearchGoalHelper {

    /**
     * Seconds in one day: 24 * 60 * 60 = 86400.
     */
    public static final long ONE_DAY_SECONDS = 24 * 60 * 60;
    /**
     * Seconds in one week: 86400 * 7 = 604800.
     */
    public static final long ONE_WEEK_SECONDS = 24 * 60 * 60 * 7;

    /**
     * Eviction in addRequestId only starts once the map already holds more than 5 ids, so up to 6
     * requests are tracked at once.
     */
    private static final short MAX_REQUEST_LIST_ELEMENT = 5;
    /**
     * Page size for left and right local searches.
     */
    public static final long MAX_NORMAL_SEARCHING_ELEMENTS = 15;
    /**
     * Page size for the today search, twice the normal page.
     */
    public static final long MAX_TODAY_SEARCHING_ELEMENTS = 30;
    private static SearchGoalHelper helper;

    private GoalService goalService;

    private SearchGoalDelegate delegate;

    /**
     * Request id to the query that produced it; the event handler looks the id up here to know
     * which search to rerun locally.
     */
    private HashMap<String, GoalEventModel> mapRequestId;
    /**
     * Ids in the order they were added, so eviction can drop the oldest first.
     */
    private ArrayList<String> listRequestId;

    /**
     * the main delegate to handle all data search results
     */
    public interface SearchGoalDelegate {

        /**
         * queries goals in the future, returned goals all locate in the future of endTime
         */
        public void onLeftGoalsReturned(List<Goal> goals, boolean result, String modelId);

        /**
         * query goals in the past, returned goals all locate in the past of startTime
         */
        public void onRightGoalsReturned(List<Goal> goals, boolean result, String modelId);

        /**
         * returns the goals between startTime and endTime after syncing to the latest goal
        */
        public void onPullToRefreshReturned(List<Goal> goals, Goal updatedGoal, boolean result, String modelId);

        /**
         * return all goals within the startTime and endTime
         */
        public void onDurationGoalsReturned(List<Goal> goals, boolean result, String modelId);

        /**
         * return all goals that end between today and endTime
         */
        public void onTodayGoalsReturned(List<Goal> goals, boolean result, String modelId);

        /**
         * called when a finished request is not tracked anymore
         */
        public void onFinishedRequest();
    }

    /**
     * the class to hold a search result
     */
    public class SearchGoalModel {
        public String modelId;
        public List<Goal> goals;
        /**
         * 1 means goals were found locally and are in goals; 2 means a remote request is pending
         * and the result arrives later through the delegate.
         */
        public short modelState;

        public SearchGoalModel(String modelId, List<Goal> goals, short modelState) {
            this.modelId = modelId;
            this.goals = goals;
            this.modelState = modelState;
        }
    }

    /**
     * the class to hold all request event
     */
    public class GoalEventModel {
        public long startTime;
        public long endTime;
        /**
         * 1 left, 2 right, 3 duration, 4 today, 5 pull to refresh; the event handler switches on
         * these codes.
         */
        public short eventType;

        public GoalEventModel(long startTime, long endTime, short eventType) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.eventType = eventType;
        }
    }

    /**
     * the event handler to deal with all request callbacks
     * @param syncGoalFinishedEvent
     */
    @Subscribe
    public void syncGoalFinishedEventHandle(GoalSyncFinishedEvent syncGoalFinishedEvent) {
        // Nothing happens while no delegate is set, and the request then stays tracked.
        Log.d("shine.evlaria.debug.goal.search", "GoalSyncFinishedEvent received");
        String requestId = syncGoalFinishedEvent.getRequestId();
        if (delegate != null) {
            // Untracked ids (evicted, already answered or never added) only get onFinishedRequest,
            // because the map lookup below returns null for them.
            if (!shouldKeepTrackingRequest(requestId)) {
                delegate.onFinishedRequest();
            }
            short eventType = syncGoalFinishedEvent.getEventType();
            boolean result = syncGoalFinishedEvent.getResult();
            GoalEventModel goalEventModel = mapRequestId.get(requestId);
            if (goalEventModel != null) {
                long m_startTime, m_endTime;
                List<Goal> localGoals = null;
                switch (eventType) {
                    // The bus event type picks the branch, but the stored event type decides which
                    // delegate call answers it.
                    case 1:
                        // a today request answered as a left-goals load
                        if (goalEventModel.eventType == 4) {
                            localGoals = goalService.searchLeftGoalsFromLocal(goalEventModel.endTime, MAX_TODAY_SEARCHING_ELEMENTS);
                            int countTodayGoals = localGoals.size();
                            m_startTime = 0;
                            m_endTime = 0;
                            int points = 0;
                            if (countTodayGoals > 0) {
                                // The last goal in the list is read only for the log line; values
                                // stay 0 when the list is empty.
                                m_startTime = localGoals.get(countTodayGoals - 1).getStartTime();
                                m_endTime = localGoals.get(countTodayGoals - 1).getEndTime();
                                points = localGoals.get(countTodayGoals - 1).getPoints();
                            }
                            Log.d("shine.evlaria.debug.goal.search", String.format("SearchGoalsFromToday: load finished, search local goals from end time[%d]: size: %d, the latest item is: [%d,%d], points:%d", goalEventModel.endTime, countTodayGoals, m_startTime, m_endTime, points));
                            delegate.onTodayGoalsReturned(localGoals, result, requestId);
                            break;
                        }
                        localGoals = goalService.searchLeftGoalsFromLocal(goalEventModel.endTime, MAX_NORMAL_SEARCHING_ELEMENTS);
                        delegate.onLeftGoalsReturned(localGoals, result, requestId);
                        break;
                    case 2:
                        localGoals = goalService.searchMoreRightGoalsFromLocal(goalEventModel.startTime, MAX_NORMAL_SEARCHING_ELEMENTS);
                        delegate.onRightGoalsReturned(localGoals, result, requestId);
                        break;
                    case 4: {
                        localGoals = goalService.searchLeftGoalsFromLocal(goalEventModel.endTime, MAX_TODAY_SEARCHING_ELEMENTS);
                        int countTodayGoals = localGoals.size();
                        m_startTime = 0;
                        m_endTime = 0;
                        int points = 0;
                        if (countTodayGoals > 0) {
                            m_startTime = localGoals.get(countTodayGoals - 1).getStartTime();
                            m_endTime = localGoals.get(countTodayGoals - 1).getEndTime();
                            points = localGoals.get(countTodayGoals - 1).getPoints();
                        }
                        Log.d("shine.evlaria.debug.goal.search", String.format("SearchGoalsFromToday: load finished, search local goals from end time[%d]: size: %d, the latest item is: [%d,%d], point:%d", goalEventModel.endTime, countTodayGoals, m_startTime, m_endTime, points));
                        delegate.onTodayGoalsReturned(localGoals, result, requestId);
                        break;
                    }
                    case 5:
                        // The whole stored range is reread after the sync, not just the newest
                        // goal.
                        localGoals = goalService.searchGoalsBetweenTimesFromLocal(goalEventModel.startTime, goalEventModel.endTime);
                        Goal lastGoal = null;
                        if (localGoals != null && localGoals.size() > 0) {
                            // The first goal of the list is passed as updatedGoal; it stays null
                            // when the list is null or empty.
                            lastGoal = localGoals.get(0);
                        }
                        delegate.onPullToRefreshReturned(localGoals, lastGoal, result, requestId);
                        break;
                    default:
                        // Covers type 3, the duration search.
                        localGoals = goalService.searchGoalsBetweenTimesFromLocal(goalEventModel.startTime, goalEventModel.endTime);
                        delegate.onDurationGoalsReturned(localGoals, result, requestId);
                        break;
                }
                // Removed after the callback so each id is answered at most once; a repeated event
                // for it only triggers onFinishedRequest.
                removeRequestId(requestId);
            }
        }
    }

    /**
     * add request id to the local cache system, so that the callback can perform even arrive out of order
     * @param requestId
     * @param model
     */
    private void addRequestId(String requestId, GoalEventModel model) {
        // When the map already holds more than 5 ids, the oldest id in the list is dropped before
        // the new one is added.
        if (mapRequestId.size() > MAX_REQUEST_LIST_ELEMENT) {
            String oldId = listRequestId.remove(0);
            mapRequestId.remove(oldId);
        }
        mapRequestId.put(requestId, model);
        listRequestId.add(requestId);
    }

    /**
     * @return return the single instance of the helper
     */
    public static SearchGoalHelper defaultHelper() {
        // Creation and bus registration happen once under the class lock, so the handler is never
        // registered twice.
        synchronized (SearchGoalHelper.class) {
            if (helper == null) {
                helper = new SearchGoalHelper();
                helper.goalService = GoalService.getInstance();
                helper.mapRequestId = new HashMap<String, SearchGoalHelper.GoalEventModel>();
                helper.listRequestId = new ArrayList<String>();
                // Registration is what lets syncGoalFinishedEventHandle receive
                // GoalSyncFinishedEvent.
                PrometheusBus.main.register(helper);
            }
        }
        return helper;
    }

    /**
     * remove the request
     *
     * @param requestId
     */
    public void removeRequestId(String requestId) {
        if (mapRequestId.containsKey(requestId)) {
            mapRequestId.remove(requestId);
            listRequestId.remove(requestId);
        }
    }

    private boolean shouldKeepTrackingRequest(String requestId) {
        return mapRequestId.containsKey(requestId);
    }

    /**
     * generate a request id
     * @return
     */
    private static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * For example 7 days gives 7 * 86400 = 604800 seconds.
     */
    public static long getSecondsFromNumberOfDays(long numberOfDays) {
        return numberOfDays * ONE_DAY_SECONDS;
    }

    /**
     * Only one delegate is kept; setting a new one replaces the old one for all pending requests.
     */
    public void setDelegate(SearchGoalDelegate searchDelegate) {
        delegate = searchDelegate;
    }

    /**
     * pull to refresh the goal within given duration
     * @param startTime
     * @param endTime
     * @return return a SearchModel with all returned goals, returned goals are released by eventBus, handled by the @see onPullToRefreshReturned
     */
    public SearchGoalModel pullToRefreshGoal(long startTime, long endTime) {
        String requestId = generateRequestId();
        // Always goes remote and returns state 2; the goals come later through
        // onPullToRefreshReturned.
        goalService.pullToRefreshGoals(requestId, endTime);
        addRequestId(requestId, new GoalEventModel(startTime, endTime, (short) 5));
        return new SearchGoalModel(requestId, null, (short) 2);
    }
    
    /**
     * search goals within given duration
     * @param startTime
     * @param endTime
     * @return return a SearchModel with all returned goals, returned goals are released by eventBus, handled by the @see onDurationGoalsReturned
     */
    public SearchGoalModel searchGoalInDuration(long startTime, long endTime) {
        String requestId = generateRequestId();

        // Local data comes first; when it is non-empty no remote request is made and the id is
        // never tracked.
        List<Goal> goals = goalService.searchGoalsBetweenTimesFromLocal(startTime, endTime);
        if (goals != null && goals.size() != 0) {
            return new SearchGoalModel(requestId, goals, (short) 1);
        }
        goalService.searchMoreGoalIn(requestId, startTime, endTime);
        addRequestId(requestId, new GoalEventModel(startTime, endTime, (short) 3));

        // goals here is null or empty; the real result comes through onDurationGoalsReturned.
        return new SearchGoalModel(requestId, goals, (short) 2);
    }

    /**
     * search goals in today
     * @param loadFromRemote
     * @return
     */
    public SearchGoalModel searchGoalsFromToday(boolean loadFromRemote) {
        long todayEndTime = PrometheusUtils.TODAY.endTime;
        String requestId = generateRequestId();
        Log.d("shine.evlaria.debug.goal.search", String.format("SearchGoalsFromToday: QueryEndTime: %d; LoadFromRemote: %s", todayEndTime, String.valueOf(loadFromRemote)));
        goalService.searchMoreLeftGoals(requestId, todayEndTime, (short) 4, loadFromRemote);
        // startTime is 0 because the today search is bounded only by today's end time.
        addRequestId(requestId, new GoalEventModel(0, todayEndTime, (short) 4));
        return new SearchGoalModel(requestId, null, (short) 2);
    }
    
   public SearchGoalModel searchLeftGoals(long endTime)
   {
	   return searchLeftGoals(endTime, MAX_NORMAL_SEARCHING_ELEMENTS);
   }

   public SearchGoalModel searchLeftGoals(long endTime, long max_searching_elements)
   {
	   String modelId = generateRequestId();
	   List<Goal> leftGoals = goalService.searchLeftGoalsFromLocal(endTime, max_searching_elements);
       if (leftGoals==null || leftGoals.size()==0)
       {
    	   goalService.searchMoreLeftGoals(modelId, endTime, (short) 1, true);
    	   // startTime is 0 because a left search only uses endTime.
    	   addRequestId(modelId, new GoalEventModel(0, endTime, (short) 1));
    	   return new SearchGoalModel(modelId, leftGoals, (short) 2);
       }
       return new SearchGoalModel(modelId, leftGoals, (short) 1);
   }
   
   public SearchGoalModel searchRightGoals(long startTime)
   {
	   String modelId = generateRequestId();
	   List<Goal> rightGoals = goalService.searchMoreRightGoalsFromLocal(startTime, MAX_NORMAL_SEARCHING_ELEMENTS);
       if (rightGoals==null || rightGoals.size()==0)
       {
   		   goalService.searchMoreRightGoals(modelId, startTime);
   		   // endTime is 0 because a right search only uses startTime.
   		   addRequestId(modelId, new GoalEventModel(startTime, 0, (short) 2));
   		   return new SearchGoalModel(modelId, rightGoals, (short) 2);
       }
       return new SearchGoalModel(modelId, rightGoals, (short) 1);
   }
}
