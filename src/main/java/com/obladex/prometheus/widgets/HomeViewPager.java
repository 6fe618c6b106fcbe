/*
 * Day-by-day pager over goals from a HomePagerAdapter, with calls that jump to today, yesterday or
 * a given time. Each call reports whether the caller must load more goals first. moveToToday and
 * moveToYesterday return 1 on success, and moveToSpecificDate returns the page index. Each returns
 * NEED_TO_LOAD_MORE_GOALS when the needed goals are not loaded, and moveToYesterday or
 * moveToSpecificDate can also return CAN_NOT_FIND_GOAL. Switching swiping off makes both touch
 * handlers ignore events.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.services.GoalUtil;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.obladex.prometheus.widgets.adapters.HomePagerAdapter;

public class HomeViewPager extends ViewPager {
    /**
     * Negative codes, so they cannot clash with a valid page index.
     */
    public static final short CAN_NOT_FIND_GOAL = -1;
    public static final short NEED_TO_LOAD_MORE_GOALS = -2;
    private boolean enabledSwipe = true;

    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    private HomePagerAdapter getHomePagerAdater() {
        return (HomePagerAdapter)this.getAdapter();
    }

    /**
     * Yesterday is taken to be the page before the last one, which is only done when the last page
     * holds today's goal.
     */
    public int moveToYesterday() {
        HomePagerAdapter homePagerAdapter = getHomePagerAdater();
        int returnValue = CAN_NOT_FIND_GOAL;
        if (homePagerAdapter != null) {
            int actualCount = homePagerAdapter.getCount();
            if (!isLastFragmentIsTodayFragment()) {
                //load more data and move backward
                returnValue = NEED_TO_LOAD_MORE_GOALS;
            } else {
                // With fewer than two pages it returns CAN_NOT_FIND_GOAL without moving.
                if (actualCount >= 2) {
                    setCurrentItem(actualCount-2);
                    returnValue = 1;
                }
            }
        }

        return returnValue;
    }

    public int moveToToday() {
        // Starts as NEED_TO_LOAD_MORE_GOALS, so a missing adapter also yields that code, unlike
        // moveToYesterday.
        int returnValue = NEED_TO_LOAD_MORE_GOALS;
        HomePagerAdapter homePagerAdapter = getHomePagerAdater();
        if (homePagerAdapter != null) {
            if (!isLastFragmentIsTodayFragment()) {
                //load more data and move backward
                returnValue = NEED_TO_LOAD_MORE_GOALS;
            } else {
                int actualCount = homePagerAdapter.getCount();
                setCurrentItem(actualCount-1);
                returnValue = 1;
            }
        }

        return returnValue;
    }

    /**
     * Walks the goals from index 0 and relies on ascending start times. For example, with goals
     * for days 1, 2 and 3, a time on day 2 returns 1 and moves there, while a time before day 1
     * returns NEED_TO_LOAD_MORE_GOALS at the first goal.
     */
    public  int moveToSpecificDate(long specificTime){
        HomePagerAdapter homePagerAdapter = getHomePagerAdater();
        int count = 0;
        if (homePagerAdapter != null) {
           count = homePagerAdapter.getCount();
        }

        int indexFound = CAN_NOT_FIND_GOAL;

        for (int i = 0; i < count; i++) {
            Goal g = ((HomePagerAdapter) this.getAdapter()).getGoal(i);
            long startTime = g.getStartTime();
            long endTime = g.getEndTime();

            if (specificTime < startTime) {
                //need to load more data
                indexFound = NEED_TO_LOAD_MORE_GOALS;
                break;

            }
            else if (startTime <= specificTime && endTime >= specificTime) {
                indexFound =  i;
                break;
            }
        }

        // Only a found index moves the pager.
        if (indexFound >= 0) {
          setCurrentItem(indexFound);
        } else if (indexFound == CAN_NOT_FIND_GOAL && count > 0){
            //if the latest goal ends before today, more goals need to be loaded
            long lastGoalEndTime = ((HomePagerAdapter) this.getAdapter()).getGoal(count-1).getEndTime();
            // The time lies past every loaded goal. If the last goal ends before the end of today,
            // the caller is told to load more; otherwise CAN_NOT_FIND_GOAL is returned.
            if (lastGoalEndTime < PrometheusUtils.TODAY.endTime) {
                //load more data
                indexFound = NEED_TO_LOAD_MORE_GOALS;
            } else {
                return indexFound;//do nothing
            }
        }

        return indexFound;
    }

    /**
     * Today's goal is expected on the last page, so only that page is checked.
     */
    public boolean isLastFragmentIsTodayFragment() {
        boolean isToday = false;
        HomePagerAdapter homePagerAdapter = getHomePagerAdater();
        if (homePagerAdapter != null) {
            int actualCount = homePagerAdapter.getCount();
            Goal todayGoal = homePagerAdapter.getGoal(actualCount - 1);
            isToday = GoalUtil.isTodayGoal(todayGoal);
        }

        return isToday;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabledSwipe) {
            // An IllegalArgumentException from the pager's touch handling is logged, and the event
            // is reported as unhandled.
            try {
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabledSwipe) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public boolean isEnabledSwipe() {
        return enabledSwipe;
    }

    /**
     * When false, touches neither page nor get intercepted, so child views still receive them; the
     * move methods still change pages.
     */
    public void setEnabledSwipe(boolean enabledSwipe) {
        this.enabledSwipe = enabledSwipe;
    }
}
