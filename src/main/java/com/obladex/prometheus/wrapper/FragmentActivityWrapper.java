package com.obladex.prometheus.wrapper;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that use support fragments with the platform action bar of their theme
 * (getActionBar), or with none.
 */
public class FragmentActivityWrapper extends FragmentActivity {
}
