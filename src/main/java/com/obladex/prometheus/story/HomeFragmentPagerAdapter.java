/*
 * Supplies four fixed top-level pages: home, social dashboard, device and profile dashboard.
 * getItem returns the cached fragment for a position while it is still reachable and creates a new
 * one otherwise, so a collected fragment is rebuilt on the next request.
 */
package com.obladex.prometheus.story;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held weakly by position, so cached fragments can still be garbage collected.
     */
    protected SparseArray<WeakReference<Fragment>> fragments = new SparseArray<WeakReference<Fragment>>();

    public HomeFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {

        WeakReference<Fragment> weakF = fragments.get(position);
        Fragment f = null;
        if ((weakF != null) && ((f = weakF.get()) != null)) {
            return f;
        }

        // A position outside 0 to 3 leaves f null, and that null is cached and returned.
        switch (position) {
            case 0:
                f = new HomeFragmentX();
                break;
            case 1:
                f = new SocialDashboardFragmentX();
                break;
            case 2:
                f = new DeviceFragment();
                break;
            case 3:
                f = ProfileDashboardFragment.newInstance();
                break;
            default:
                break;
        }

        fragments.put(position, new WeakReference(f));
        return f;

    }

}
