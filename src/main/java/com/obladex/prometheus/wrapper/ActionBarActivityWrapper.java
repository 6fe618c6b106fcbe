package com.obladex.prometheus.wrapper;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that carry their own Toolbar as action bar (setSupportActionBar). Their
 * theme has no window action bar.
 */
public class ActionBarActivityWrapper extends AppCompatActivity {
}
