/*
 * An abstract FragmentStatePagerAdapter that only forwards the fragment manager to its superclass.
 */
package com.obladex.prometheus.widgets.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class MyPagerAdapter extends FragmentStatePagerAdapter {

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
