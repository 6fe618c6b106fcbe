/*
 * Attaches one fragment per action bar tab. Selecting the tab creates a fragment of the given
 * class if none is held and puts it in the activity's content container under the tag; unselecting
 * the tab detaches it.
 */
package com.obladex.prometheus.widgets;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

public class TabListener<T extends Fragment> implements ActionBar.TabListener {
    private Fragment fragment;
    private final Activity activity;
    private final String tag;
    private final Class<T> klass;

    public TabListener(Activity activity, String tag, Class<T> klass) {
        this.activity = activity;
        this.tag = tag;
        this.klass = klass;
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, klass.getName());
        }
        ft.replace(android.R.id.content, fragment, tag);
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (fragment != null) {
            ft.detach(fragment);
            // Dropping the reference means the next selection instantiates a new fragment instead
            // of reattaching this one.
            fragment = null;
        }
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ftactivity) {
    }

}
