/*
 * Base class for the social fragments that gives subclasses shared fields for pull-to-refresh, a
 * dialog, a fragment manager and the host activity. Subclasses assign these fields. getFragment
 * searches the host activity's fragments for the SocialDashboardFragmentX instance.
 */
package com.obladex.prometheus.fragment.social;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.obladex.prometheus.HomeStoryActivity;
import com.obladex.prometheus.story.SocialDashboardFragmentX;
import com.obladex.prometheus.wrapper.DialogFragmentWrapper;

import java.util.List;

public abstract class AbstractSocialFragment extends Fragment {

    protected static final String DIALOG_TAG = "ProfileDetailDialogFragment";
    protected SwipeRefreshLayout pullToRefreshLayout;
    protected DialogFragmentWrapper dialogFragment;
    protected FragmentManager manager;
    protected Activity context;

    /**
     * 返回Fragment
     *
     * @return Fragment
     */
    protected Fragment getFragment() {

        // Returned as is when no fragment matches, so callers get a blank Fragment rather than
        // null. The cast below requires context to be a HomeStoryActivity.
        Fragment currentFragment = new Fragment();

        HomeStoryActivity activity = (HomeStoryActivity) context;
        List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragmentList) {

            // Compares exact class names, so subclasses of SocialDashboardFragmentX do not match.
            // If several instances match, the last one in the list wins.
            if (f.getClass().getName().equals(SocialDashboardFragmentX.class.getName())) {
                currentFragment = f;
            }

        }

        return currentFragment;
    }

    /**
     * 下拉刷新的方法封装
     */
    public void refresh() {
        // Only stops the refresh indicator. pullToRefreshLayout must already be assigned.
        pullToRefreshLayout.setRefreshing(false);
    }


    /**
     * 初始化fragment管理者
     *
     * @param manager fragment管理器
     */
    protected void setFragmentManager(FragmentManager manager) {
        this.manager = manager;
    }
}
