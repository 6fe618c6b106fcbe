/*
 * Base activity with a support action bar that sends the Up button to back navigation, offers
 * window helpers for the screen-on flag and soft keyboard, and reports pause and resume to
 * PrometheusApplication and ShakeFeedbackService. It also holds an event lock that subclasses
 * claim with trylockEvent and release with unlockEvent, and that onResume always clears.
 */
package com.obladex.prometheus;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.obladex.prometheus.services.ShakeFeedbackService;
import com.obladex.prometheus.wrapper.ActionBarActivityWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseActionBarActivity extends ActionBarActivityWrapper {

    private static final String TAG = "BaseActionBarActivity";

	protected boolean isUIVisible = false;
	private Toolbar mActionBarToolbar;
    /**
     * Shared by trylockEvent, unlockEvent and onResume; compareAndSet keeps each claim and release
     * atomic.
     */
    private AtomicBoolean lockEvent = new AtomicBoolean(false);

	public void allowAutoLockWhileScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	protected Context getContext() {
		return this;
	}

    public MenuInflater getSupportMenuInflater() {
        return getMenuInflater();
    }

    public void hideKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// Shows the Up arrow, whose taps arrive below as android.R.id.home.
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isUIVisible = false;
		// Mirrors onResume: the application is told of the pause and the shared shake service
		// instance is stopped while the activity is hidden.
		PrometheusApplication.activityPaused();
		ShakeFeedbackService.getInstance().stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isUIVisible = true;
		PrometheusApplication.activityResumed();
		ShakeFeedbackService.getInstance().initShakeFeedbackService(this);
        // Clears a lock left claimed before the pause, so event handling is open again on return.
        lockEvent.compareAndSet(true, false);
	}

	public void showKeyboard() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Returns true only to the first caller while unlocked; a second tap before unlockEvent or the
	 * next onResume gets false.
	 */
	public boolean trylockEvent() {
	    Log.i("LockEvent", this.getClass().getName() + " try lock");
        return lockEvent.compareAndSet(false, true);
    }
    
    public void unlockEvent() {
        Log.i("LockEvent", this.getClass().getName() + " unlock");
        lockEvent.compareAndSet(true, false);
    }
    
}
