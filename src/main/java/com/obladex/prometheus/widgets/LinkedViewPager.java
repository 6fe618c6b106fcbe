package com.obladex.prometheus.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that can drive a follower pager: while this pager is dragged or settles the follower
 * scrolls along with it, and once it rests the follower rests on the same index. Links may point
 * both ways; only the pager that moves on its own drives the other.
 *
 * Force drag gives this pager the horizontal drag before its children whenever it can move in
 * that direction itself (the home tabs take a swipe toward the next tab while the inner day
 * pager shows its newest page).
 */
public class LinkedViewPager extends ViewPager {

    private LinkedViewPager followViewPager;
    private boolean forceDrag = false;
    private int scrollState = SCROLL_STATE_IDLE;
    // Where the follower rested when this pager started to move: a pager's scroll offsets are
    // counted from the page it first showed, so the follower is moved relative to its own rest.
    private int followerRestScroll;
    private int followerRestItem;

    public LinkedViewPager(Context context) {
        super(context);
        init();
    }

    public LinkedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Added beside the listener set by setOnPageChangeListener, which does not replace it.
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (scrollState == SCROLL_STATE_IDLE || !canFollow(position)) {
                    return;
                }
                int pageWidth = followViewPager.getWidth() + followViewPager.getPageMargin();
                followViewPager.scrollTo(followerRestScroll + (int) (pageWidth * (position + positionOffset - followerRestItem)),
                        followViewPager.getScrollY());
            }

            @Override
            public void onPageSelected(int position) {
                // A selection made in code moves the follower at once; a dragged one when it rests.
                if (scrollState == SCROLL_STATE_IDLE) {
                    moveFollowerTo(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (scrollState == SCROLL_STATE_IDLE && followViewPager != null) {
                    followerRestScroll = followViewPager.getScrollX();
                    followerRestItem = followViewPager.getCurrentItem();
                }
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    moveFollowerTo(getCurrentItem());
                }
            }
        });
    }

    private boolean canFollow(int position) {
        return followViewPager != null && followViewPager.getAdapter() != null
                && position < followViewPager.getAdapter().getCount();
    }

    private void moveFollowerTo(int position) {
        if (canFollow(position) && followViewPager.getCurrentItem() != position) {
            followViewPager.setCurrentItem(position, false);
        }
    }

    public void setFollowViewPager(LinkedViewPager followViewPager) {
        this.followViewPager = followViewPager;
    }

    public boolean getForceDrag() {
        return forceDrag;
    }

    public void setForceDrag(boolean forceDrag) {
        this.forceDrag = forceDrag;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (forceDrag && canScrollHorizontally(-dx)) {
            return false;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
