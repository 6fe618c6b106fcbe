/*
 * Hosts the editing screen for one session passed as a serializable intent extra. onCreate chooses
 * either the activity or the sleep editing fragment, plus a toolbar colour and title, based on the
 * session's runtime type. It hands the fragment a copy of all intent extras and adds the fragment
 * only on a fresh start. onPostCreate then applies the title to the toolbar that setupActionBar
 * found, so it relies on onCreate having completed both steps.
 */
package com.obladex.prometheus.view.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obladex.prometheus.BaseActionBarActivity;
import com.obladex.prometheus.R;
import com.obladex.prometheus.enums.Extra;
import com.obladex.prometheus.model.ActivitySession;
import com.obladex.prometheus.model.SleepSession;
import com.obladex.prometheus.view.fragment.EditActivitySessionFragment;
import com.obladex.prometheus.view.fragment.EditSessionFragment;
import com.obladex.prometheus.view.fragment.EditSleepSessionFragment;

import java.io.Serializable;

/**
 * Edit sleep session and activity session
 *
 */
public class EditSessionActivity extends BaseActionBarActivity {
    private Toolbar mToolbar;
    /**
     * Chosen in onCreate from the session type and read in onPostCreate.
     */
    private int mTitleId;
    /**
     * Setup the toolbar.
     *
     * @param backgroundRes toolbar background resource
     */
    private void setupActionBar(int backgroundRes) {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundResource(backgroundRes);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_up);
        // The up arrow behaves the same as the back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Any intent without this extra makes the activity fail with IllegalArgumentException.
        if (extras.containsKey(Extra.EXTRA_SESSION)) {
            Serializable s = getIntent().getSerializableExtra(Extra.EXTRA_SESSION);
            EditSessionFragment editSessionFragment;
            int backgroundRes;
            if (s instanceof ActivitySession) {
                editSessionFragment = new EditActivitySessionFragment();
                backgroundRes = R.color.story_red;
                mTitleId = R.string.edit_activity_session_title;
            } else if (s instanceof SleepSession) {
                editSessionFragment = new EditSleepSessionFragment();
                backgroundRes = R.color.story_purple;
                mTitleId = R.string.edit_sleep_session_title;
            } else {
                // Session types other than ActivitySession and SleepSession stop creation here.
                throw new IllegalArgumentException("Current only support ActivitySession and SleepSession");
            }

            // The fragment receives every extra, including the session under the same key.
            Bundle args = new Bundle(extras);
            editSessionFragment.setArguments(args);

            setContentView(R.layout.activity_edit_session_v2);

            // On recreation the fragment manager restores the existing fragment, so adding it
            // again would create a second copy; in that case the fragment built above goes unused.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, editSessionFragment, null);
                // Commits even if state has already been saved, accepting that this transaction
                // may not be restored later.
                ft.commitAllowingStateLoss();
            }
            // Must follow setContentView, because the toolbar is looked up in the inflated layout.
            setupActionBar(backgroundRes);
        } else {
            throw new IllegalArgumentException("Please pass a session in.");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so both mToolbar and mTitleId are set by this point.
        mToolbar.setTitle(mTitleId);
    }

}
